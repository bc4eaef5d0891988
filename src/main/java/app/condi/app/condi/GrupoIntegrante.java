/*
 * Immutable holder for one group member's id, name, username, photo and group role, set once in
 * the constructor and only read back through getters.
 */
package app.condi.app.condi;

/**
 * A member of a group chat, as verInformacionPublicacionChat lists it.
 */
public class GrupoIntegrante {
    private String usuario_id;
    private String usuario_nombre;
    private String usuario_username;
    private String usuario_foto;
    /**
     * Kept exactly as given to the constructor; nothing in this class interprets the role value.
     */
    private String usuario_rol_grupo;

    public GrupoIntegrante(String usuario_id, String usuario_nombre, String usuario_username, String usuario_foto, String usuario_rol_grupo) {
        this.usuario_id = usuario_id;
        this.usuario_nombre = usuario_nombre;
        this.usuario_username = usuario_username;
        this.usuario_foto = usuario_foto;
        this.usuario_rol_grupo = usuario_rol_grupo;
    }

    public String getUsuario_id() {
        return usuario_id;
    }

    public String getUsuario_nombre() {
        return usuario_nombre;
    }

    public String getUsuario_username() {
        return usuario_username;
    }

    public String getUsuario_foto() {
        return usuario_foto;
    }

    public String getUsuario_rol_grupo() {
        return usuario_rol_grupo;
    }
}
