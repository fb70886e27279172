package tapp.pasajero.Clases;

import java.util.ArrayList;

/**
 * A passenger: the signed-in user, a company passenger or one of the user's friends
 * (misPasajeros). uid is the key of the node it was read from.
 */
public class Pasajero {

    public String uid;
    public String nombre;
    public String apellido;
    public String celular;
    public String correo;
    public String estado;
    public String categoria;
    public String centroCostos;
    public String token;
    public String idEmpresa;
    public String foto;

    public ArrayList<Pasajero> amigos = new ArrayList<>();

    public Pasajero() {
    }

    /**
     * The friend with this uid, or null when the passenger has none.
     */
    public Pasajero getPasajeroAmigoById(String id) {
        for (Pasajero amigo : amigos) {
            if (amigo.uid.equals(id)) {
                return amigo;
            }
        }
        return null;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getApellido() {
        return apellido;
    }

    public void setApellido(String apellido) {
        this.apellido = apellido;
    }

    public String getCelular() {
        return celular;
    }

    public void setCelular(String celular) {
        this.celular = celular;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }
}
