/*
 * Carries one GPS point in private fields; lat and lon are boxed Doubles, so a coordinate not yet
 * set stays null, and only pasajero can be read back, while every other field has just a setter.
 */
package tapp.pasajero.Clases;

/**
 * A GPS point a passenger sent for an order (ordenes/.../ubicacion/<path>).
 */
public class UbicacionPasajero {

    private String pathUbicacion;
    private Double lat;
    private Double lon;
    private Long timestamp;
    private String pasajero;

    public UbicacionPasajero() {
    }

    public void setPathUbicacion(String pathUbicacion) {
        this.pathUbicacion = pathUbicacion;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getPasajero() {
        return pasajero;
    }

    public void setPasajero(String pasajero) {
        this.pasajero = pasajero;
    }
}
