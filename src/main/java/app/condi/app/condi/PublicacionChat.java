/*
 * Holds one chat entry's data as plain fields. Nine values are fixed by the constructor and
 * exposed only through getters, while the two group fields alone can change later through their
 * setters.
 */
package app.condi.app.condi;

public class PublicacionChat {

    private String tipo_chat;

    private String id_publicacion_chat;
    private String id_usuario;
    private String foto_usuario;
    private String nombre_usuario;
    private String descripcion_chat;
    private String fecha_chat;
    private String id_interes;
    private boolean autor;
    /**
     * Starts as an empty string rather than null, so getGrupo_estado returns a non-null value
     * until setGrupo_estado stores something else; grupo_chat_id below follows the same rule.
     */
    private String grupo_estado = "";
    private String grupo_chat_id = "";

    /**
     * Takes every value except the two group fields, which keep their empty-string defaults until
     * set.
     */
    public PublicacionChat(String tipo_chat, String id_publicacion_chat, String id_usuario, String foto_usuario, String nombre_usuario, String descripcion_chat, String fecha_chat, String id_interes, boolean autor) {
        this.tipo_chat = tipo_chat;
        this.id_publicacion_chat = id_publicacion_chat;
        this.id_usuario = id_usuario;
        this.foto_usuario = foto_usuario;
        this.nombre_usuario = nombre_usuario;
        this.descripcion_chat = descripcion_chat;
        this.fecha_chat = fecha_chat;
        this.id_interes = id_interes;
        this.autor = autor;
    }

    public String getTipo_chat() {
        return tipo_chat;
    }

    public String getId_publicacion_chat() {
        return id_publicacion_chat;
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

    public String getDescripcion_chat() {
        return descripcion_chat;
    }

    public String getFecha_chat() {
        return fecha_chat;
    }

    public String getId_interes() {
        return id_interes;
    }

    public boolean isAutor() {
        return autor;
    }

    public String getGrupo_estado() {
        return grupo_estado;
    }

    /**
     * Stores the value as given with no check, so a null passed here is what the getter later
     * returns.
     */
    public void setGrupo_estado(String grupo_estado) {
        this.grupo_estado = grupo_estado;
    }

    public String getGrupo_chat_id() {
        return grupo_chat_id;
    }

    public void setGrupo_chat_id(String grupo_chat_id) {
        this.grupo_chat_id = grupo_chat_id;
    }
}
