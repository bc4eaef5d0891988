/*
 * Holds a user's id, name, photo, username and ingreso_estado. The first four are fixed at
 * construction, and ingreso_estado alone has a setter, so it is the only field that can change
 * after creation.
 */
package app.condi.app.condi;

public class SugerenciaIngresoGrupo {
    private String usuario_id;
    private String usuario_nombre;
    private String usuario_foto;
    private String usuario_username;
    private String ingreso_estado;

    public SugerenciaIngresoGrupo(String usuario_id, String usuario_nombre, String usuario_foto, String usuario_username, String ingreso_estado) {
        this.usuario_id = usuario_id;
        this.usuario_nombre = usuario_nombre;
        this.usuario_foto = usuario_foto;
        this.usuario_username = usuario_username;
        this.ingreso_estado = ingreso_estado;
    }

    public String getUsuario_id() {
        return usuario_id;
    }

    public String getUsuario_nombre() {
        return usuario_nombre;
    }

    public String getUsuario_foto() {
        return usuario_foto;
    }

    public String getUsuario_username() {
        return usuario_username;
    }

    public String getIngreso_estado() {
        return ingreso_estado;
    }

    /**
     * Stores the given value as is, with no check, so null or any other string is kept.
     */
    public void setIngreso_estado(String ingreso_estado) {
        this.ingreso_estado = ingreso_estado;
    }
}
