/*
 * Holds one user's id, display name, photo reference and username; values are set only through the
 * constructor and read through getters, with no setters.
 */
package app.condi.app.condi;

public class Solicitud {

    private String id_usuario;
    private String nombre_usuario;
    private String foto_usuario;
    private String username;

    /**
     * Arguments map in order to id, display name, photo and username.
     */
    public Solicitud(String id_us, String nom, String foto, String usr) {
        id_usuario = id_us;
        nombre_usuario = nom;
        foto_usuario = foto;
        username = usr;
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
