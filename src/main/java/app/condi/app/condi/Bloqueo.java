/*
 * Holds one blocked user for the blocked-users list: id, display name, photo path and username,
 * all fixed at construction. It defines no equals or hashCode, so set and list lookups match by
 * instance.
 */
package app.condi.app.condi;

public class Bloqueo {

    private String id_usuario;
    private String nombre_usuario;
    private String foto_usuario;
    private String username;

    public Bloqueo(String id_usuario, String nombre_usuario, String foto_usuario, String username) {
        this.id_usuario = id_usuario;
        this.nombre_usuario = nombre_usuario;
        this.foto_usuario = foto_usuario;
        this.username = username;
    }

    public String getId_usuario() {
        return id_usuario;
    }

    public String getNombre_usuario() {
        return nombre_usuario;
    }

    public String getFoto_usuario() {
        return foto_usuario;
    }

    public String getUsername() {
        return username;
    }
}
