/*
 * Holds one post for display: author id, name and photo, post id and type, date text, content, and
 * support and comment counts. Lombok generates getters for all fields but setters only for
 * boton_apoyado and num_apoyos, so only those two can change after the constructor sets them.
 */
package app.condi.app.condi;

import lombok.Getter;
import lombok.Setter;

@Getter
public class Publicacion {
    private String id_autor;
    private String id_publicacion;
    private String tipo_publicacion;
    private String nombre_autor;
    private String foto_autor;
    private String fecha;
    private String contenido;
    @Setter
    private boolean boton_apoyado;
    @Setter
    private int num_apoyos;
    private int num_comentarios;

    public Publicacion(String id_autor,String id_publicacion,String tipo_publicacion,String nombre_autor,String foto_autor,String fecha,String contenido,boolean boton_apoyado,int num_apoyos,int num_comentarios){
        this.id_autor = id_autor;
        this.id_publicacion = id_publicacion;
        this.tipo_publicacion = tipo_publicacion;
        this.nombre_autor = nombre_autor;
        this.foto_autor = foto_autor;
        this.fecha = fecha;
        this.contenido = contenido;
        this.boton_apoyado = boton_apoyado;
        this.num_apoyos = num_apoyos;
        this.num_comentarios = num_comentarios;
    }
}
