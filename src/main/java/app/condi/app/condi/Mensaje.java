/*
 * Holds one chat message for display. The constructor sets the id, chat type, author id, incoming
 * flag, message type, content and date, and these have getters only. Full date, author name and
 * photo start as empty strings and can be changed later. The reply fields describe a quoted
 * message and stay null until their setters are called.
 */
package app.condi.app.condi;

public class Mensaje {

	/**
	 * The respuesta_ fields hold the author, photo, name, id, date and text of the message being
	 * answered; none of them is set by the constructor.
	 */
	private String id_mensaje,
		tipo_chat,
		autor_id,
		tipo_mensaje,
		contenido,
		fecha,
		fecha_completa,
		autor_nombre,
		autor_foto,
		respuesta_id_autor,
		respuesta_foto_autor,
		respuesta_nombre_autor,
		respuesta_id_contenido,
		respuesta_fecha_contenido,
		respuesta_contenido;
	/**
	 * True for a message received rather than sent; it is fixed at construction and has no setter.
	 */
	private boolean entrante;

	public Mensaje(String id_mensaje, String tipo_chat, String autor_id, boolean entrante, String tipo_mensaje, String contenido, String fecha) {
		this.id_mensaje = id_mensaje;
		this.tipo_chat = tipo_chat;
		this.autor_id = autor_id;
		this.entrante = entrante;
		this.tipo_mensaje = tipo_mensaje;
		this.contenido = contenido;
		this.fecha = fecha;
		// Empty defaults let callers read these three as text without a null check, unlike the
		// respuesta_ fields.
		fecha_completa = "";
		autor_nombre = "";
		autor_foto = "";
	}

	public String getId_mensaje() {
		return id_mensaje;
	}

	public String getTipo_chat() {
		return tipo_chat;
	}

	public String getAutor_id() {
		return autor_id;
	}

	public boolean isEntrante() {
		return entrante;
	}

	public String getTipo_mensaje() {
		return tipo_mensaje;
	}

	public String getContenido() {
		return contenido;
	}

	public String getFecha() {
		return fecha;
	}

	public String getFecha_completa() {
		return fecha_completa;
	}

	public void setFecha_completa(String fecha_completa) {
		this.fecha_completa = fecha_completa;
	}

	public String getAutor_nombre() {
		return autor_nombre;
	}

	public void setAutor_nombre(String autor_nombre) {
		this.autor_nombre = autor_nombre;
	}

	public String getAutor_foto() {
		return autor_foto;
	}

	public void setAutor_foto(String autor_foto) {
		this.autor_foto = autor_foto;
	}

	/**
	 * Returns null until a reply author is set, so a null here means no reply data has been
	 * attached to this message.
	 */
	public String getRespuesta_id_autor() {
		return respuesta_id_autor;
	}

	public void setRespuesta_id_autor(String respuesta_id_autor) {
		this.respuesta_id_autor = respuesta_id_autor;
	}

	public String getRespuesta_foto_autor() {
		return respuesta_foto_autor;
	}

	public void setRespuesta_foto_autor(String respuesta_foto_autor) {
		this.respuesta_foto_autor = respuesta_foto_autor;
	}

	public String getRespuesta_nombre_autor() {
		return respuesta_nombre_autor;
	}

	public void setRespuesta_nombre_autor(String respuesta_nombre_autor) {
		this.respuesta_nombre_autor = respuesta_nombre_autor;
	}

	public String getRespuesta_id_contenido() {
		return respuesta_id_contenido;
	}

	public void setRespuesta_id_contenido(String respuesta_id_contenido) {
		this.respuesta_id_contenido = respuesta_id_contenido;
	}

	public String getRespuesta_fecha_contenido() {
		return respuesta_fecha_contenido;
	}

	public void setRespuesta_fecha_contenido(String respuesta_fecha_contenido) {
		this.respuesta_fecha_contenido = respuesta_fecha_contenido;
	}

	public String getRespuesta_contenido() {
		return respuesta_contenido;
	}

	public void setRespuesta_contenido(String respuesta_contenido) {
		this.respuesta_contenido = respuesta_contenido;
	}

}
