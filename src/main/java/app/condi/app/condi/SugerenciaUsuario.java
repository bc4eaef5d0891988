/*
 * Holds one suggested user. The constructor sets every field and only getters follow, so an
 * instance can't be changed through this class. Gson serializes it into the JSON that
 * SugerenciaUsuarioAdapter sends to UsuarioActivity.
 */
package app.condi.app.condi;

public class SugerenciaUsuario {
    private String id_usuario;
    private String nombre_usuario;
    private String foto_usuario;
    private String username;
    private String descripcion;
    /**
     * SugerenciaUsuarioAdapter compares this with "ACEPTADO"; any other value, null included,
     * shows the add icon.
     */
    private String estado_relacion;

    public SugerenciaUsuario(String id_usuario, String nombre_usuario, String foto_usuario, String username, String descripcion, String estado_relacion) {
        this.id_usuario = id_usuario;
        this.nombre_usuario = nombre_usuario;
        this.foto_usuario = foto_usuario;
        this.username = username;
        this.descripcion = descripcion;
        this.estado_relacion = estado_relacion;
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

    public String getDescripcion() {
        return descripcion;
    }

    public String getEstado_relacion() {
        return estado_relacion;
    }
}
