package tapp.pasajero.Clases;

/**
 * A city of listados/colombia with the department it belongs to.
 */
public class Ciudad {

    public String nombre;
    public String departamento;

    public Ciudad() {
    }
}
