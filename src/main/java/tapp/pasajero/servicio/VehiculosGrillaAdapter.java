/*
 * Adapter that shows each vehicle type as a grid cell labelled with its idNombre, with a verdeLima
 * background when it matches the current service's vehicle type and grisClaro otherwise.
 */
package tapp.pasajero.servicio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Vehiculos;
import tapp.pasajero.R;

/**
 * Grid cells of VehiculosActivity: one per vehicle type of the company, named by its idNombre, the
 * value the screen stores. The type already chosen for modelo.currentService is marked.
 */
public class VehiculosGrillaAdapter extends BaseAdapter {
    private Context context;
    private List<Vehiculos> vehiculos;

    public VehiculosGrillaAdapter(Context context, List<Vehiculos> vehiculos) {
        this.context = context;
        this.vehiculos = vehiculos;
    }

    @Override
    public int getCount() {
        return vehiculos.size();
    }

    @Override
    public Object getItem(int position) {
        return vehiculos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; the list has no ids of its own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused; both colours are set on every call, so a reused cell never
        // keeps an old mark.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_vehiculo, parent, false);
        }
        TextView nombre = (TextView) convertView.findViewById(R.id.nombreVehiculo);
        String idNombre = vehiculos.get(position).getIdNombre();
        nombre.setText(idNombre);
        // The mark is read from the model on each call, so redrawing the grid is enough to move it
        // after a new choice.
        if (idNombre.equals(Modelo.getInstance().currentService.getTipoVehiculo())) {
            nombre.setBackgroundColor(context.getResources().getColor(R.color.verdeLima));
        } else {
            nombre.setBackgroundColor(context.getResources().getColor(R.color.grisClaro));
        }
        return convertView;
    }
}
