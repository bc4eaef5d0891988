/*
 * Holds one search result row: user id, photo path, display name and username. Gson uses these
 * field names as JSON keys when a row is passed on as an intent extra, so renaming them changes
 * that payload.
 */
package app.condi.app.condi;

public class Busqueda {
    String id_usuario, foto_usuario, nombre_usuario, username;

    public Busqueda(String id_usuario, String foto_usuario, String nombre_usuario, String username) {
        this.id_usuario = id_usuario;
        this.foto_usuario = foto_usuario;
        this.nombre_usuario = nombre_usuario;
        this.username = username;
    }

    public String getId_usuario() {
        return id_usuario;
    }

    public String getFoto_usuario() {
        return foto_usuario;
    }

    public String getNombre_usuario() {
        return nombre_usuario;
    }

    public String getUsername() {
        return username;
    }
}
