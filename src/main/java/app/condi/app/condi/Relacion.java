/*
 * Immutable holder for one related user's id, username, first name, surname and photo path, set
 * only by the constructor; RelacionAdapter shows it in a row and serializes it with Gson as the
 * extra passed to UsuarioActivity.
 */
package app.condi.app.condi;

public class Relacion {

    private String id_usuario;
    private String username;
    private String nombre;
    private String apellido;
    private String foto;

    public Relacion(String id_usuario, String username, String nombre, String apellido, String foto) {
        this.id_usuario = id_usuario;
        this.username = username;
        this.nombre = nombre;
        this.apellido = apellido;
        this.foto = foto;
    }

    public String getId_usuario() {
        return id_usuario;
    }

    public String getUsername() {
        return username;
    }

    public String getNombre() {
        return nombre;
    }

    public String getApellido() {
        return apellido;
    }

    public String getFoto() {
        return foto;
    }


}
