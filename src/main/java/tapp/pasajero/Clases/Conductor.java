package tapp.pasajero.Clases;

/**
 * The driver of an order. nombre starts empty: Servicio.hasConductor reads an empty name as no
 * driver.
 */
public class Conductor {

    public String nombre = "";
    public String apellido;
    public String celular;
    public String correo;
    public String token;
    /** Plate of the driver's vehicle (empresa/vehiculos/<placa>). */
    public String placa;

    public Conductor() {
    }
}
