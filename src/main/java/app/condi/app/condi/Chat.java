/*
 * Holds one entry of the chat list that ChatAdapter shows. Nine values come from the constructor.
 * The publication id, description and hidden-author flag start as "", "" and false, and are filled
 * in afterwards through setters. ChatAdapter turns the whole object into JSON with Gson to open a
 * chat, so each field name is also a JSON key.
 */
package app.condi.app.condi;

public class Chat {
    private String id_chat;
    /**
     * ChatAdapter compares this value with "NORMAL", "PERFIL_OCULTO" and "GRUPO_NORMAL". Any other
     * value shows the update message, and the row takes no clicks.
     */
    private String tipo_chat;
    private String id_usuario;
    /**
     * A path, not a full URL: ChatAdapter appends it to the host address before downloading the
     * photo.
     */
    private String foto_usuario;
    private String nombre_usuario;
    private String ultimo_mensaje_autor;
    private String ultimo_mensaje_contenido;
    private String ultimo_mensaje_fecha;
    /**
     * When this is 0, ChatAdapter hides the badge and uses normal grey text. Any other value shows
     * the number and makes the name and message bold.
     */
    private int num_mensajes_pendientes;
    private String id_publicacion_chat;
    /**
     * ChatAdapter shows this text in place of the user name for hidden-profile chats, group chats
     * and chats whose author has a hidden profile.
     */
    private String descripcion_chat;
    private boolean autor_perfil_oculto;

    public Chat(String id_chat, String tipo_chat, String id_usuario, String foto_usuario,
                String nombre_usuario, String ultimo_mensaje_autor, String ultimo_mensaje_contenido,
                String ultimo_mensaje_fecha, int num_mensajes_pendientes) {
        this.id_chat = id_chat;
        this.tipo_chat = tipo_chat;
        this.id_usuario = id_usuario;
        this.foto_usuario = foto_usuario;
        this.nombre_usuario = nombre_usuario;
        this.ultimo_mensaje_autor = ultimo_mensaje_autor;
        this.ultimo_mensaje_contenido = ultimo_mensaje_contenido;
        this.ultimo_mensaje_fecha = ultimo_mensaje_fecha;
        this.num_mensajes_pendientes = num_mensajes_pendientes;

        /*
         * Estos datos se quedan vacíos por defecto y se asignan con sus setters
         */
        this.id_publicacion_chat = "";
        this.descripcion_chat = "";

        /*
         * Indica si el autor del chat tiene perfil oculto
         */
        this.autor_perfil_oculto = false;
    }

    /**
     * Changes only the stored count. The visible badge is updated separately, through the Integer
     * payload that ChatAdapter's partial onBindViewHolder handles.
     */
    public void setNum_mensajes_pendientes(int num) {
        num_mensajes_pendientes = num;
    }

    public String getId_chat() { return id_chat; }

    public String getTipo_chat() { return tipo_chat; }

    public String getId_usuario() {
        return id_usuario;
    }

    public String getFoto_usuario() {
        return foto_usuario;
    }

    public String getNombre_usuario() {
        return nombre_usuario;
    }

    public String getUltimo_mensaje_autor() {
        return ultimo_mensaje_autor;
    }

    public String getUltimo_mensaje_contenido() {
        return ultimo_mensaje_contenido;
    }

    public String getUltimo_mensaje_fecha() {
        return ultimo_mensaje_fecha;
    }

    public int getNum_mensajes_pendientes() {
        return num_mensajes_pendientes;
    }

    public void setId_publicacion_chat(String id_publicacion_chat) { this.id_publicacion_chat = id_publicacion_chat; }

    public String getId_publicacion_chat() { return id_publicacion_chat; }

    public void setDescripcion_chat(String descripcion_chat) { this.descripcion_chat = descripcion_chat; }

    public String getDescripcion_chat() { return descripcion_chat; }

    public boolean isAutor_perfil_oculto() { return autor_perfil_oculto; }

    public void setAutor_perfil_oculto(boolean autor_perfil_oculto) { this.autor_perfil_oculto = autor_perfil_oculto; }
}
