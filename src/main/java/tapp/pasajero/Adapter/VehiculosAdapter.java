package tapp.pasajero.Adapter;

/**
 * Holds the callback that the vehicle screen implements. No caller asks anything of it yet.
 */
public class VehiculosAdapter {

    public interface AdapterCallback {
    }
}
