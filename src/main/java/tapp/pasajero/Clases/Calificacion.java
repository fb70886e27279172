/*
 * Holds one rating as public fields with a few accessors; the service detail screen fills valor,
 * obervacion and pasajero after a rating is sent, then reads valor and obervacion back to show
 * them read only.
 */
package tapp.pasajero.Clases;

/**
 * A passenger's rating of an order: stars (valor), remark (obervacion) and who gave it.
 */
public class Calificacion {

    public String id;
    public float valor;
    public String obervacion;
    public String pasajero;
    public Long timestamp;

    public Calificacion() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setObervacion(String obervacion) {
        this.obervacion = obervacion;
    }

    public String getPasajero() {
        return pasajero;
    }

    public void setPasajero(String pasajero) {
        this.pasajero = pasajero;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
