package tapp.pasajero.Clases;

/**
 * A message of an order (ordenes/.../mensajes/<id>): its text, the hour it was written and its
 * timestamp.
 */
public class Mensajes {

    private String id;
    private String hora;
    private String texto;
    private Long timestamp;

    public Mensajes() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
