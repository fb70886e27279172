package tapp.pasajero.Clases;

/**
 * A point on the map. Both coordinates are boxed: a point not set yet has null ones.
 */
public class Ubicacion {

    public Double latitud;
    public Double longitud;

    public Ubicacion() {
    }
}
