package tapp.pasajero.Clases;

/**
 * A cost centre of a company (clientes/<id>/centroCostos/<id>).
 */
public class CentroCostos {

    public String id;
    public String nombre;

    public CentroCostos() {
    }
}
