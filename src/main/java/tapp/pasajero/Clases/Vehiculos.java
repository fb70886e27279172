package tapp.pasajero.Clases;

/**
 * A vehicle type (idNombre is its key in listados/tiposVehiculo, nombre its display name), and the
 * vehicle of an assigned order (placa, color, referencia, marca).
 */
public class Vehiculos {

    public String idNombre;
    public String nombre;
    public String placa;
    public String color;
    public String referencia;
    public String marca;

    public Vehiculos() {
    }

    public String getIdNombre() {
        return idNombre;
    }

    public void setIdNombre(String idNombre) {
        this.idNombre = idNombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
