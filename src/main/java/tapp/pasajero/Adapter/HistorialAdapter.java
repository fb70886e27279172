package tapp.pasajero.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.ComandoOrdenesPasajeroUltimosDiez;
import tapp.pasajero.R;

/**
 * Rows of the passenger's history: with filtro "DIEZ" the ten newest services
 * (modelo.getHistorial()), with "MES" those of fecha's month (modelo.filtrarPorFechaYCliente).
 * Building it starts loading the history, and the callback hears each load and refreshes the rows.
 */
public class HistorialAdapter extends BaseAdapter {

    /**
     * The screen that holds the list: it is told as the history loads.
     */
    public interface AdapterCallback extends ComandoOrdenesPasajeroUltimosDiez.OnOrdenesPasajeroHistorialChangeListener {
    }

    private LayoutInflater mInflater;
    Modelo modelo = Modelo.getInstance();
    String filtro;
    String fecha;
    ArrayList<Servicio> servicios;

    public HistorialAdapter(Context context, AdapterCallback callback, String filtro, String fecha) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.filtro = filtro;
        this.fecha = fecha;
        cargarLista();
        new ComandoOrdenesPasajeroUltimosDiez(callback).getTodasLasOrdenesPasajeroHistorial();
    }

    private void cargarLista() {
        if (filtro.equals("MES")) {
            servicios = modelo.filtrarPorFechaYCliente(fecha);
        } else {
            servicios = modelo.getHistorial();
        }
    }

    /**
     * Takes the filtered list again from the model before the rows are redrawn.
     */
    @Override
    public void notifyDataSetChanged() {
        cargarLista();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return servicios.size();
    }

    @Override
    public Object getItem(int i) {
        return servicios.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        view = mInflater.inflate(R.layout.item_historial, viewGroup, false);
        Servicio s = servicios.get(i);
        ((TextView) view.findViewById(R.id.numero)).setText("Servicio " + s.getCosecutivoOrden());
        ((TextView) view.findViewById(R.id.ciudades)).setText(s.getOrigen() + " - " + s.getDestino());
        ((TextView) view.findViewById(R.id.fecha)).setText(s.getFechaEnOrigen() + " " + s.horaEnOrigen);
        ((TextView) view.findViewById(R.id.estado)).setText(s.getEstadoLeible());
        return view;
    }
}
