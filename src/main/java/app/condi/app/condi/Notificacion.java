/*
 * A plain data holder for one notification: whether it is new, the author's id, name and photo,
 * its type and date, and a related publication id.
 */
package app.condi.app.condi;

public class Notificacion {

    private boolean nuevo;
    private String id_usuario_autor, nombre_usuario_autor, foto_usuario_autor, tipo, fecha;
    private String id_publicacion;

    public Notificacion(boolean nuevo, String id_usuario_autor, String nombre_usuario_autor, String foto_usuario_autor, String tipo, String fecha) {
        this.nuevo = nuevo;
        this.id_usuario_autor = id_usuario_autor;
        this.nombre_usuario_autor = nombre_usuario_autor;
        this.foto_usuario_autor = foto_usuario_autor;
        this.tipo = tipo;
        this.fecha = fecha;
        // The publication id is not a constructor argument; it starts as an empty string and is
        // set only through setId_publicacion.
        this.id_publicacion = "";
    }

    public boolean isNuevo() {
        return nuevo;
    }

    public String getId_usuario_autor() {
        return id_usuario_autor;
    }

    public String getNombre_usuario_autor() {
        return nombre_usuario_autor;
    }

    public String getFoto_usuario_autor() {
        return foto_usuario_autor;
    }

    public String getTipo() {
        return tipo;
    }

    public String getFecha() {
        return fecha;
    }

    public String getId_publicacion() {
        return id_publicacion;
    }

    public void setId_publicacion(String id_publicacion) {
        this.id_publicacion = id_publicacion;
    }
}
