/*
 * Supplies the rows of the confirmation screen's message list. Each row is inflated from
 * item_lista_mensaje and shows a message's text and time. setDatos only swaps the list, so the
 * caller must call notifyDataSetChanged afterwards, as procesarCambio does.
 */
package tapp.pasajero.servicio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tapp.pasajero.Clases.Mensajes;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.R;

class ListaMensajesAdapter extends BaseAdapter {
        private Context mContext;
    private LayoutInflater mInflater;

    ArrayList<Mensajes> mensajes;
    Modelo modelo = Modelo.getInstance();
    TextView mensaje;
    TextView hora;

    public ListaMensajesAdapter(Context context, ArrayList<Mensajes> mensaje) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mensajes = mensaje;

    }
    /**
     * The list is kept by reference and is not copied.
     */
    public void setDatos(ArrayList<Mensajes> mensaje) {
        mensajes = mensaje;
    }
    @Override
    public int getCount() {
            // The list must be non-null; a null one throws here.
            return mensajes.size();
    }

    @Override
    public Object getItem(int i) {
            return mensajes.get(i);
    }

    @Override
    public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable across setDatos.
            return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Obtenemos la vista de en la que se mostrara el item
        view = mInflater.inflate(R.layout.item_lista_mensaje, viewGroup, false);
        // These fields are overwritten on every call and only hold the views of the last row
        // built.
        mensaje = view.findViewById(R.id.mensaje);
        hora = view.findViewById(R.id.hora);
        Mensajes men = mensajes.get(i);

        mensaje.setText(men.getTexto());
        hora.setText(men.getHora());
        return view;
    }
}
