package tapp.pasajero.Clases;

/**
 * A taximeter fare table, filled by the database from listados/opcionesGenerales (datosTaximetro,
 * or one entry of tablaTaximetro, whose key becomes id). Distances in metres, times in seconds,
 * amounts in pesos: a drop (caida) is charged for every whole caidaPorMetro metres and every whole
 * caidaPorSegundo seconds.
 */
public class Taximetro {

    public String id;
    public String ciudad;
    public int banderazo;
    public int carreraMinima;
    public int caidaPorMetro;
    public int costoCaidaPorMetro;
    public int caidaPorSegundo;
    public int costoCaidaPorSegundo;
    public int recargoNocturno;
    public boolean recargoNocturnoActivado;
    public int recargoDominicalFestivo;
    public boolean recargoDominicalFestivoActivado;
    public int recargoAeropuerto;
    public int recargoPuertaAPuerta;

    public Taximetro() {
    }
}
