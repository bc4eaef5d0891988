package app.condi.app.condi;

/**
 * One row of the settings list. tipo is the value SettingContenidoActivity switches on.
 */
public class Setting {
    private String titulo;
    private String tipo;

    public Setting(String titulo, String tipo) {
        this.titulo = titulo;
        this.tipo = tipo;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getTipo() {
        return tipo;
    }
}
