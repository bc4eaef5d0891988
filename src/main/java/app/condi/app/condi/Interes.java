/*
 * Holds one interest for a selectable list: an id, a logo, a title, a description and a checked
 * flag. Only checked can change after construction, through setChecked.
 */
package app.condi.app.condi;

public class Interes {

    private String id_interes;
    /**
     * Resource id passed to ImageView.setImageResource when bound.
     */
    private int logo_interes;
    private String titulo_interes;
    private String descripcion_interes;
    private boolean checked;

    public Interes(String id_interes, int logo_interes, String titulo_interes, String descripcion_interes, boolean checked) {
        this.id_interes = id_interes;
        this.logo_interes = logo_interes;
        this.titulo_interes = titulo_interes;
        this.descripcion_interes = descripcion_interes;
        this.checked = checked;
    }

    public String getId_interes() {
        return id_interes;
    }

    public int getLogo_interes() {
        return logo_interes;
    }

    public String getTitulo_interes() {
        return titulo_interes;
    }

    public String getDescripcion_interes() {
        return descripcion_interes;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
