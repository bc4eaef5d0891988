/*
 * Pairs an interest id with an int logo value; both are set once in the constructor and only read
 * through the getters.
 */
package app.condi.app.condi;

public class CambioInteres {

    private String id_interes;
    private int logo_interes;

    public CambioInteres(String id_interes, int logo_interes) {
        this.id_interes = id_interes;
        this.logo_interes = logo_interes;
    }

    public String getId_interes() {
        return id_interes;
    }

    public int getLogo_interes() {
        return logo_interes;
    }

}
