/*
 * Holds one passenger trip request as a mutable record and derives readiness checks, display
 * strings and fare estimates from it. Callers fill the public fields, toggle passengers and route
 * stops through the add/remove methods, then ask origenEstaFull, destinoEstaFull and
 * hasDestinoDefinido whether the request is complete. Fares read their rates from the shared
 * Modelo instance held in modelo. getValorAproximado picks a per-kilometre rule or a taximeter
 * table from modelo.params, and the taximeter methods write the rounded result back into
 * costoServicio. Messages, ratings and passenger GPS points live in lists that the lookup methods
 * search linearly by id.
 */
package tapp.pasajero.Clases;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import tapp.pasajero.sistema.Utility;

public class Servicio {
    public boolean modoResureccion=false;
    public boolean yaCalificado=false;
    public Ubicacion ubiDestino;
    public Ubicacion ubiOrigen;
    /**
     * Epoch milliseconds, compared with new Date().getTime() in origenEstaFull; while it is null
     * the origin never expires.
     */
    public Long origenTimestamp;
    public String hora;
    public String direccionOrigen;
    public String direccionDestino;
    public String origen;
    public String destino;
    /**
     * Starts as NoAsignado, one of the codes getEstadoLeible shows as "No asignado"; any code not
     * listed there reads as "Desconocido".
     */
    public String estado="NoAsignado";
    public String ultimoEstado="";
    public String fechaEnOrigen;
    public String horaEnOrigen;
    public String fechaEnDestino;
    public String horaEnDestino;
    public String horaGeneracion;
    public String solicitadoPor;
    public String asignadoPor;
    public String idCliente;
    public String matricula = "";
    public String cosecutivoOrden;
    public String fechaGeneracion;
    public String id;
    /**
     * Shared state from Modelo.getInstance(): the fare methods read rates from modelo.params and
     * modelo.empresa, and the rating lookups compare against modelo.uid.
     */
    Modelo modelo = Modelo.getInstance();
    public Conductor conductor = new Conductor();
    public Long timeStamp;
    public String idConductor;
    public String tarifa;
    public String observaciones;
    /**
     * Not read by getRuta or hasSetParadasAdicionales, which rebuild the route from trayectos;
     * reset sets it back to empty.
     */
    public String ruta = "";
    /**
     * Driving distance in metres, since the per-kilometre rates divide it by 1000; the estimate
     * methods treat 0 and -1 as not yet known and return an empty string.
     */
    public long distanciaConduciendo=0;
    public long tiempoConduciendoEnSegudos=0;
    /**
     * Set by the two getValorTaximetro methods to the total rounded down to hundreds, and zeroed
     * on modelo.currentService by getValorAproximado when the addresses are incomplete.
     */
    public long costoServicio=0;
    /**
     * Holds the last label built by a getValorTextoTaximetro method.
     */
    public String recargosAplicados="";
    /**
     * Stops in insertion order, placed between origen and destino by getRutaCompleta;
     * addEliminarTrayecto toggles entries, so a string added that way appears at most once.
     */
    public ArrayList<String> trayectos=new ArrayList<>();
    /**
     * When true the estimate methods return empty, and getDuracionCadena reports a duration taken
     * from indefinido, horasServicio or diasServicio.
     */
    public boolean abierto=false;
    public String horasServicio="";
    public String diasServicio="";
    public boolean indefinido=false;
    /**
     * Sin preferencia is the sentinel that hasSetVehiculo reads as no choice; getTipoVehiculo
     * prefers a non-empty tipoVehiculoAsignado over it.
     */
    private String tipoVehiculo="Sin preferencia";
    public Vehiculos vehiculo = new Vehiculos();
    public ArrayList<Pasajero> pasajerosEmp=new ArrayList<>();
    public ArrayList<Pasajero> pasajerosPart=new ArrayList<>();
    public ArrayList<Mensajes> notificaciones=new ArrayList<>();
    public ArrayList<Calificacion> calificaciones=new ArrayList<>();
    public ArrayList<UbicacionPasajero> ubicacionPasajeroGPsses=new ArrayList<>();
    public ArrayList<Mensajes> mensajes=new ArrayList<>();
    private String tipoVehiculoAsignado;
    public boolean dragOrigen=false;
    public boolean dragDestino=false;
    public boolean envioPuntoRecogida=false;
    public boolean pedirYa=false;

    public Servicio(){}
    /**
     * Checks, in order, that origen is non-empty, that origenTimestamp (if set) is no more than
     * five minutes old, that direccionOrigen is non-empty and that ubiOrigen has a non-null,
     * non-zero longitude; the first failing check returns false. Example: a timestamp 300001 ms
     * old fails even with every other field set, while 300000 ms passes.
     */
    public boolean origenEstaFull(){
        if (origen!=null) {
            if (origen.equals("")){
                return false;
            }
        } else{
            return false;
        }
        if (origenTimestamp!=null){
            Long curretime=new Date().getTime();
            Long difTime=curretime-origenTimestamp;
            long minutes= (difTime/1000)/60;
            // The origin expires after five minutes
            if (difTime>(1000*60*5)){
                Log.i("TTT","Salio en false");
                return false;
            }
        }
        if (direccionOrigen!=null) {
            if (direccionOrigen.equals("")){
                return false;
            }
        } else{
            return false;
        }
        if (ubiOrigen==null){
            return false;
        }
        if (ubiOrigen.longitud==null) return false;
        // A zero longitude counts as an unset location, the same test the destination and fare
        // checks use.
        if (ubiOrigen.longitud==0) return false;
        Log.i("TTT","Salio en true");
        return true;
    }
    /**
     * Mirrors origenEstaFull for the destination fields, but with no time limit.
     */
    public boolean destinoEstaFull(){
        if (destino!=null) {
            if (destino.equals("")) return false;
        } else{
            return false;
        }
        if (direccionDestino!=null) {
            if (direccionDestino.equals("")) return false;
        }else {
            return false;
        }
        if (ubiDestino==null) return false;
        if (ubiDestino.longitud==null) return false;
        if (ubiDestino.longitud==0) return false;
        return true;
    }
    public void repasarPasajeros(){
    }

    /**
     * Clears the destination, open-service settings, passengers, stops, driver and notes so a new
     * request can start from the same origin; destino is set to origen, while the origin fields,
     * estado, ids, costs and message lists are kept.
     */
    public void reset(){
        this.ubiDestino = null;
        this.direccionDestino = null;
        abierto=false;
        conductor=new Conductor();
        pasajerosEmp.clear();
        pasajerosPart.clear();
        observaciones=null;
        ruta = "";
        horasServicio="";
        diasServicio="";
        indefinido=false;
        tipoVehiculo="Sin preferencia";
        modoResureccion=false;
        trayectos.clear();
        destino=origen;
    }

     /**
      * Returns a new list with the empresarial passengers first, then the particular ones; the
      * Pasajero objects themselves are the same ones held in the source lists.
      */
     public ArrayList<Pasajero> getFullPasajeros(){
        ArrayList<Pasajero> pasajeros=new ArrayList<>();
        for (Pasajero p:pasajerosEmp){
            pasajeros.add(p);
        }
         for (Pasajero p:pasajerosPart){
             pasajeros.add(p);
         }
         return pasajeros;
     }

    /**
     * True when at least one stop is in trayectos, judged through the joined string from getRuta
     * rather than the ruta field.
     */
    public boolean hasSetParadasAdicionales(){
        if (getRuta().equals("")) return false;
        else return true;
    }
    public boolean hasSetVehiculo(){
        if (tipoVehiculo.equals("Sin preferencia")) return false;
        else return true;
    }
    public boolean hasPasajeros(){
        if (pasajerosPart.size()<=0 && pasajerosEmp.size()<=0) return false;
        else return true;
    }
    public boolean hasObservaciones(){
        if (observaciones==null){
            return false;
        }else {
            return true;
        }
    }
    public boolean hasConductor(){
        if (conductor.nombre.equals("")){
            return false;
        }else {
            return true;
        }
    }
    /**
     * True only for an open service with no duration yet: not indefinite and both horasServicio
     * and diasServicio empty. A closed service always gives false.
     */
    public boolean faltaConfigurarAbierto(){
        if (!abierto) return false;
        else{
            if (indefinido) return false;
            if (!horasServicio.equals("")) return false;
            if (!diasServicio.equals("")) return false;
            return true;
        }
    }
    /**
     * Builds the labelled fare estimate. It returns an empty string for an open service, for
     * missing or empty addresses, for the destination text Sin definir, for missing or
     * zero-longitude coordinates and while distanciaConduciendo is 0 or -1; the address failures
     * also zero costoServicio on modelo.currentService. Otherwise one of three pricing rules is
     * chosen from modelo.params.
     */
    public String getValorAproximado(){
        if (abierto) return "";
        if (direccionOrigen!=null && direccionDestino!=null) {
            if (!direccionDestino.equals("") && !direccionOrigen.equals("") && !direccionDestino.equals("Sin definir")) {
            }else {
                modelo.currentService.costoServicio=0;
                return "";
            }
        }else {
            modelo.currentService.costoServicio=0;
            return "";
        }
        if (ubiOrigen==null || ubiDestino==null){
            return "";
        }
        if (ubiOrigen.longitud==null || ubiDestino.longitud==null || ubiOrigen.longitud==0 || ubiDestino.longitud==0){
            return "";
        }
        if (distanciaConduciendo == -1 || distanciaConduciendo == 0){
            return "";
        }
        // When hasRegistroInmediato is set and aplicarTaximetro is not: company price per km times
        // kilometres, floored at the company minimum. Example: precioKm 1200 over 3500 m gives
        // 4200; with tarifaMinima 5000 the label shows 5000.
        if (modelo.params.hasRegistroInmediato && !modelo.params.aplicarTaximetro){
            int tarifa=(int)Math.max(modelo.empresa.precioKm*distanciaConduciendo/1000.0F,modelo.empresa.tarifaMinima);
            return ("Tarifa aprox.  "+Utility.convertToMoney(tarifa));
        }else if (modelo.params.aplicarTaximetro){
            return getValorTaximetro(origen);
        }else {
            // Plain per-kilometre estimate with no minimum, truncated to int. Example:
            // precioKilometro 1500 over 2400 m gives 3600.
            float valor=(modelo.params.precioKilometro*distanciaConduciendo)/1000;
            int tarifa = (int)valor;
            return "Tarifa estimada: "+Utility.convertToMoney(tarifa);
        }

    }
    /**
     * Computes the fare from the default table in modelo.params.taximetro. Only full units count,
     * because the long divisions truncate. Example: 2350 m with caidaPorMetro 100 and costo 80
     * gives 23 drops, 1840; 400 s with caidaPorSegundo 60 and costo 80 gives 6 drops, 480; with
     * banderazo 2000 the meter reads 4320.
     */
    public String getValorTaximetro(){
        Long costoCaidaPorMetro=(distanciaConduciendo/modelo.params.taximetro.caidaPorMetro)*modelo.params.taximetro.costoCaidaPorMetro;
        Long costoCaidaPorTiempo=(tiempoConduciendoEnSegudos/modelo.params.taximetro.caidaPorSegundo)*modelo.params.taximetro.costoCaidaPorSegundo;
        long recargoNocturno=modelo.params.taximetro.recargoNocturno;
        if (!modelo.params.taximetro.recargoNocturnoActivado) recargoNocturno=0;
        long recargoDominicalFestivo=modelo.params.taximetro.recargoDominicalFestivo;
        if (!modelo.params.taximetro.recargoDominicalFestivoActivado) recargoDominicalFestivo=0;
        long recargoAeropuerto=0;
        // The airport surcharge applies when the destination address contains aeropuerto in any
        // letter case.
        if (direccionDestino.toLowerCase().contains("aeropuerto")){
            recargoAeropuerto=modelo.params.taximetro.recargoAeropuerto;
        }else {
          recargoAeropuerto=0;
        }
        Long costoaPagar= modelo.params.taximetro.banderazo +costoCaidaPorMetro+costoCaidaPorTiempo;
        // The minimum fare is applied to the meter part alone, before surcharges. Example: a meter
        // of 4320 with carreraMinima 5000 becomes 5000, and a door-to-door surcharge of 300 then
        // makes 5300.
        costoaPagar=costoaPagar<modelo.params.taximetro.carreraMinima?modelo.params.taximetro.carreraMinima:costoaPagar;
        // The whole total: the meter part, the night, Sunday/holiday and airport surcharges, and
        // the door-to-door surcharge. The long sum is cast to int.
        int costoTotal = (int) (costoaPagar+recargoNocturno+recargoDominicalFestivo+recargoAeropuerto+modelo.params.taximetro.recargoPuertaAPuerta);
        costoServicio=costoTotal;
        // Round down to whole hundreds
        int centavos=(int)(costoServicio%100);
        costoServicio=costoServicio-centavos;
        // The label shows the same rounded value that is stored in costoServicio.
        String recargos="Tarifa servicio: "+Utility.convertToMoney(costoTotal-centavos);
        return recargos;
    }
    /**
     * Builds the surcharge label for the default table and stores it in recargosAplicados; it
     * returns text, not an amount. Puerta a puerta is always listed, followed by each active
     * surcharge.
     */
    public String getValorTextoTaximetro(){
        Long costoCaidaPorMetro=(distanciaConduciendo/modelo.params.taximetro.caidaPorMetro)*modelo.params.taximetro.costoCaidaPorMetro;
        Long costoCaidaPorTiempo=(tiempoConduciendoEnSegudos/modelo.params.taximetro.caidaPorSegundo)*modelo.params.taximetro.costoCaidaPorSegundo;
        long recargoNocturno=modelo.params.taximetro.recargoNocturno;
        String cadenaNocturno="";
        if (!modelo.params.taximetro.recargoNocturnoActivado) {
            recargoNocturno=0;
        }else{
            cadenaNocturno="-Nocturno";
        }
        long recargoDominicalFestivo=modelo.params.taximetro.recargoDominicalFestivo;
        String cadenaDominicaFestivo="";
        if (!modelo.params.taximetro.recargoDominicalFestivoActivado) {
            recargoDominicalFestivo=0;
        }else{
            cadenaDominicaFestivo="-Dominical Festivo";
        }
        long recargoAeropuerto=0;
        String cadenaAeropuerto="";
        if (direccionDestino.toLowerCase().contains("aeropuerto")){
            recargoAeropuerto=modelo.params.taximetro.recargoAeropuerto;
            cadenaAeropuerto="-Aeropuerto";
        }else {
           recargoAeropuerto=0;
        }
        Long costoaPagar= costoCaidaPorMetro+costoCaidaPorTiempo+modelo.params.taximetro.banderazo;
        String recargos="Recargos: "+"Puerta a puerta"+cadenaNocturno+cadenaDominicaFestivo+cadenaAeropuerto;
        // Here the minimum test uses the meter plus every surcharge; when that sum is below
        // carreraMinima the surcharge list is replaced by the minimum-fare message.
        if (costoaPagar+modelo.params.taximetro.recargoPuertaAPuerta+recargoNocturno+recargoDominicalFestivo+recargoAeropuerto<modelo.params.taximetro.carreraMinima){
            recargos="Se cobra la carrera mínima.";
        }
        recargosAplicados=recargos;
        return recargos;
    }
    /**
     * Same calculation as getValorTaximetro() but with the table that getTablaTax returns for the
     * given name, so the rates can differ per table; it also overwrites costoServicio.
     */
    public String getValorTaximetro(String nombreTax){
        Taximetro taximetroActual=modelo.params.getTablaTax(nombreTax);
        Long costoCaidaPorMetro=(distanciaConduciendo/taximetroActual.caidaPorMetro)*taximetroActual.costoCaidaPorMetro;
        Long costoCaidaPorTiempo=(tiempoConduciendoEnSegudos/taximetroActual.caidaPorSegundo)*taximetroActual.costoCaidaPorSegundo;
        long recargoNocturno=taximetroActual.recargoNocturno;
        if (!taximetroActual.recargoNocturnoActivado) recargoNocturno=0;
        long recargoDominicalFestivo=taximetroActual.recargoDominicalFestivo;

        if (!taximetroActual.recargoDominicalFestivoActivado) recargoDominicalFestivo=0;
        long recargoAeropuerto=0;
        if (direccionDestino.toLowerCase().contains("aeropuerto")){
            recargoAeropuerto=taximetroActual.recargoAeropuerto;
        }else {
            recargoAeropuerto=0;
        }
        Long costoaPagar= taximetroActual.banderazo +costoCaidaPorMetro+costoCaidaPorTiempo;
        costoaPagar=costoaPagar<taximetroActual.carreraMinima?taximetroActual.carreraMinima:costoaPagar;
        int costoTotal = (int) (costoaPagar+recargoNocturno+recargoDominicalFestivo+recargoAeropuerto+taximetroActual.recargoPuertaAPuerta);
        costoServicio=costoTotal;
        // Round down to whole hundreds
        int centavos=(int)(costoServicio%100);
        costoServicio=costoServicio-centavos;
        String recargos="Tarifa servicio: "+Utility.convertToMoney(costoTotal-centavos);
        return recargos;
    }
    /**
     * Label version for a named table. Unlike getValorTextoTaximetro(), the surcharge names depend
     * only on the activation flags, the minimum test compares the meter part alone with
     * carreraMinima, and the minimum case keeps the surcharge list after a Carrera mínima prefix.
     */
    public String getValorTextoTaximetro(String nombreTax){
        Taximetro taxActual=modelo.params.getTablaTax(nombreTax);
        Long costoCaidaPorMetro=(distanciaConduciendo/taxActual.caidaPorMetro)*taxActual.costoCaidaPorMetro;
        Long costoCaidaPorTiempo=(tiempoConduciendoEnSegudos/taxActual.caidaPorSegundo)*taxActual.costoCaidaPorSegundo;
        int recargoNocturno=taxActual.recargoNocturno;
        String cadenaNocturno="";
        if (!taxActual.recargoNocturnoActivado) {
        }else{
            cadenaNocturno="-Nocturno";
        }
        int recargoDominicalFestivo=taxActual.recargoDominicalFestivo;
        String cadenaDominicaFestivo="";
        if (!taxActual.recargoDominicalFestivoActivado) {
        }else{
            cadenaDominicaFestivo="-Dominical Festivo";
        }
        int recargoAeropuerto=0;
        String cadenaAeropuerto="";
        if (direccionDestino.toLowerCase().contains("aeropuerto")){
            recargoAeropuerto=taxActual.recargoAeropuerto;
            cadenaAeropuerto="-Aeropuerto";
        }
        Long costoaPagar= costoCaidaPorMetro+costoCaidaPorTiempo+taxActual.banderazo;
        String recargos;
        int recargoPuertaAPuerta=taxActual.recargoPuertaAPuerta;
        if (costoaPagar<taxActual.carreraMinima){
            recargos="Carrera mínima. Recargos: "+"Puerta a puerta"+cadenaNocturno+cadenaDominicaFestivo+cadenaAeropuerto;
        }else{
            recargos="Recargos: "+"Puerta a puerta"+cadenaNocturno+cadenaDominicaFestivo+cadenaAeropuerto;
        }
        recargosAplicados=recargos;
        return recargos;
    }
    /**
     * Bare money amount from the per-kilometre rule in modelo.params, with the same guards as
     * getValorAproximado except that Sin definir is not rejected and costoServicio is never
     * touched.
     */
    public String getValorAproximadoSinEtiqueta(){
        if (abierto) return "";
        if (direccionOrigen!=null && direccionDestino!=null) {
            if (direccionDestino.equals("") || direccionOrigen.equals("")) {
                return "";
            }
        }else {
            return "";
        }
        if (ubiOrigen==null || ubiDestino==null){
            return "";
        }
        if (ubiOrigen.longitud==null || ubiDestino.longitud==null || ubiOrigen.longitud==0 || ubiDestino.longitud==0){
            return "";
        }
        if (distanciaConduciendo == -1 || distanciaConduciendo == 0){
            return "";
        }
        float valor=(modelo.params.precioKilometro*distanciaConduciendo)/1000;
        int tarifa = (int)valor;
        return  Utility.convertToMoney(tarifa);
    }
    /**
     * Duration text for an open service; indefinido wins over hours, and hours win over days.
     * Returns empty for a closed service or when no duration is set, which hasDestinoDefinido
     * relies on.
     */
    public String getDuracionCadena(){
        if (!abierto) return "";
        String data="";
        if (indefinido){
            data="Duración indefinida";
            return data;
        }
        if (!horasServicio.equals("")) {data="Duración "+horasServicio+" horas"; return data;}
        if (!diasServicio.equals("")) {data="Duración "+diasServicio+" días"; return data;}
        return data;
    }
    /**
     * Joins trayectos with dashes in list order, so [A, B, C] gives A-B-C; an empty list gives an
     * empty string.
     */
    public String getRuta(){
        String ruta="";
        for (String trayecto:trayectos){
            if (ruta.equals("")){
                ruta=trayecto;
            }else {
                ruta=ruta+"-"+trayecto;
            }
        }
        return ruta;
    }
    /**
     * Places the joined stops between origen and destino, or gives origen-destino when there are
     * no stops.
     */
    public String getRutaCompleta(){
        String ruta="";
        for (String trayecto:trayectos){
            if (ruta.equals("")){
                ruta=trayecto;
            }else {
                ruta=ruta+"-"+trayecto;
            }
        }
        if (ruta.equals("")) return origen+"-"+destino;
        else return origen+"-"+ruta+"-"+destino;
    }
    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }
    public Long getTimeStamp() {
        return timeStamp;
    }
    public void setOrigen(String origen) {
        this.origen = origen;
    }
    public String getOrigen() {
        return origen;
    }
    public void setEstado(String estado) {
        this.estado = estado;
    }
    public String getEstado() {
        return estado;
    }
    public void setDestino(String destino) {
        this.destino = destino;
    }
    public String getDestino() {
        return destino;
    }
    public String getDireccionDestino() {
        return direccionDestino;
    }
    public void setDireccionDestino(String direccionDestino) {
        this.direccionDestino = direccionDestino;
    }
    public String getHora() {
        return hora;
    }
    public void setHora(String hora) {
        this.hora = hora;
    }
    public void setFechaEnOrigen(String fechaEnOrigen) {
        this.fechaEnOrigen = fechaEnOrigen;
    }
    public String getFechaEnOrigen() {
        return fechaEnOrigen;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }
    public void setAsignadoPor(String asignadoPor) {
        this.asignadoPor = asignadoPor;
    }
    public String getAsignadoPor() {
        return asignadoPor;
    }
    public void setCosecutivoOrden(String cosecutivoOrden) {
        this.cosecutivoOrden = cosecutivoOrden;
    }
    public String getCosecutivoOrden() {
        return cosecutivoOrden;
    }
    public void setDireccionOrigen(String direccionOrigen) {
        this.direccionOrigen = direccionOrigen;
    }
    public String getDireccionOrigen() {
        return direccionOrigen;
    }
    public String getIdConductor() {
        return idConductor;
    }
    public void setIdConductor(String idConductor) {
        this.idConductor = idConductor;
    }
    public void setFechaEnDestino(String fechaEnDestino) {
        this.fechaEnDestino = fechaEnDestino;
    }
    public String getFechaEnDestino() {
        return fechaEnDestino;
    }
    public void setHoraEnDestino(String horaEnDestino) {
        this.horaEnDestino = horaEnDestino;
    }
    public String getHoraEnDestino() {
        return horaEnDestino;
    }
    public void setHoraGeneracion(String horaGeneracion) {
        this.horaGeneracion = horaGeneracion;
    }
    public String getHoraGeneracion() {
        return horaGeneracion;
    }
    public void setIdCliente(String idCliente) {
        this.idCliente = idCliente;
    }
    public String getIdCliente() {
        return idCliente;
    }
    public void setMatricula(String matricula) {
        this.matricula = matricula;
    }
    public String getMatricula() {
        return matricula;
    }
    public void setSolicitadoPor(String solicitadoPor) {
        this.solicitadoPor = solicitadoPor;
    }
    public String getSolicitadoPor() {
        return solicitadoPor;
    }
    public void setTarifa(String tarifa) {
        this.tarifa = tarifa;
    }
    public String getTarifa() {
        return tarifa;
    }
    /**
     * Returns the first notification whose id equals idMensaje, or null when none matches.
     */
    public Mensajes getNotificaciones(String idMensaje){
        for (Mensajes m:notificaciones){
            if (m.getId().equals(idMensaje)){
                return m;
            }
        }
        return null;
    }
    /**
     * Removes any notification with the same id, then appends the new one at the end, so adding
     * only through this method keeps one entry per id and moves an updated message last.
     */
    public void adicionarNuevoMensaje(Mensajes mensaje){
        for (Iterator<Mensajes> iterator = notificaciones.iterator(); iterator.hasNext(); ) {
            Mensajes m = iterator.next();
            if (m.getId().equals(mensaje.getId())) {
                // Remove the current element from the iterator and the list.
                iterator.remove();
            }
        }
        notificaciones.add(mensaje);
    }
    public Calificacion getCalificacion(String idCalificacion){
        for (Calificacion calificacion:this.calificaciones){
            if (calificacion.getId().equals(idCalificacion)) return calificacion;
        }
        return null;
    }
    /**
     * Counts the ratings made by the current user, modelo.uid. A null list gives 0, and any
     * exception during the scan, such as a rating whose getPasajero() is null, also yields 0
     * rather than propagating.
     */
    public int contarMisCalificaciones(){
        try {
            int calificadas=0;
            if (this.calificaciones==null) return calificadas;
            for (int i=0;i<this.calificaciones.size();i++){
                if (this.calificaciones.get(i).getPasajero().equals(this.modelo.uid)) calificadas++;
            }
            return calificadas;
        }catch (Exception e){
            return 0;
        }

    }
    /**
     * Returns the first rating whose pasajero equals modelo.uid, or null.
     */
    public Calificacion getMiCalificacion(){
        for (int i=0;i<this.calificaciones.size();i++){
            if (this.calificaciones.get(i).getPasajero().equals(this.modelo.uid)){
                return this.calificaciones.get(i);
            }
        }
        return null;
    }
    /**
     * Linear search by passenger id; returns null when that passenger has no recorded position.
     */
    public UbicacionPasajero getUbicaionGps(String idPasajaero){
        for (UbicacionPasajero ubicacionPasajeroGPs:ubicacionPasajeroGPsses){
            if (ubicacionPasajeroGPs.getPasajero().equals(idPasajaero)){
                return ubicacionPasajeroGPs;
            }
        }
        return null;
    }
    /**
     * Keeps one position per passenger: earlier entries for the same passenger are removed before
     * the new one is appended.
     */
    public void adicionarUbicaionGps(UbicacionPasajero ubicacionPasajeroGPs){
        for (Iterator<UbicacionPasajero> iterator = ubicacionPasajeroGPsses.iterator(); iterator.hasNext(); ) {
            UbicacionPasajero ubicacion = iterator.next();
            if (ubicacion.getPasajero().equals(ubicacionPasajeroGPs.getPasajero())) {
                // Remove the current element from the iterator and the list.
                iterator.remove();
            }
        }
        ubicacionPasajeroGPsses.add(ubicacionPasajeroGPs);
    }
    /**
     * Maps internal state codes to display text. Three unassigned codes collapse to No asignado,
     * Anulado and Cancelado both read Cancelado, and any other value, including one in a different
     * letter case, gives Desconocido.
     */
    public String getEstadoLeible(){
        if (estado.equals("SinConfirmar") || estado.equals("NoAsignado") || estado.equals("Cotizar")){
            return "No asignado";
        }else if (estado.equals("Asignado")){
            return "Confirmado";
        }else if (estado.equals("En Camino")){
            return "En camino";
        }else if (estado.equals("Transportando")){
            return "Transportando";
        }else if (estado.equals("Finalizado")){
            return "Finalizado";
        }else if (estado.equals("Anulado") || estado.equals("Cancelado")){
            return "Cancelado";
        }else {
            return "Desconocido";
        }
    }
    /**
     * Only the exact string EMPRESARIAL selects the company list; any other value gives the
     * particular list.
     */
    public String getListaPasajeros(String tipoEmpresa){
        if (tipoEmpresa.equals("EMPRESARIAL")){
            return getListaPasajerosEmp();
        }else {
            return getListaPasajerosPart();
        }
    }
    /**
     * Particular names come first, then empresarial ones, joined with a comma; when either list is
     * empty only the other is returned, so no stray separator appears.
     */
    public String getListaPasajerosCompleta(){
        String cadena="";
        cadena=getListaPasajerosPart();
        if (cadena.equals("")){
            return getListaPasajerosEmp();
        }else {
            String cadena2=getListaPasajerosEmp();
            if (cadena2.equals("")) return getListaPasajerosPart();
            else return cadena+", "+cadena2;
        }
    }
    /**
     * Joins first and last names with commas in list order; an empty list gives an empty string.
     */
    public String getListaPasajerosEmp(){
        String cadena="";
        for (Pasajero pasajero:pasajerosEmp){
            if (cadena.equals("")){
                cadena=pasajero.getNombre()+" "+pasajero.getApellido();
            }else{
                cadena=cadena+", "+pasajero.getNombre()+" "+pasajero.getApellido();
            }
        }
        return cadena;
    }
    public String getListaPasajerosPart(){
        String cadena="";
        for (Pasajero pasajero:pasajerosPart){
            if (cadena.equals("")){
                cadena=pasajero.getNombre()+" "+pasajero.getApellido();
            }else{
                cadena=cadena+", "+pasajero.getNombre()+" "+pasajero.getApellido();
            }
        }
        return cadena;
    }
    /**
     * Toggles a passenger by uid in the list chosen by tipoEmpresa: a present uid is removed, an
     * absent one appended. Values other than EMPRESARIAL and PARTICULAR change nothing.
     */
    public void addEliminarPasajero(String tipoEmpresa,Pasajero pasajero){
        int index;
        if (tipoEmpresa.equals("EMPRESARIAL")) {
            index=getIndexPasajeroEmp(pasajero);
            if (index>=0) {
                pasajerosEmp.remove(index);
            } else{
                pasajerosEmp.add(pasajero);
            }
        }
        if (tipoEmpresa.equals("PARTICULAR")) {
            index=getIndexPasajeroPart(pasajero);
            if (index >= 0) {
                pasajerosPart.remove(index);
            } else {
                pasajerosPart.add(pasajero);
            }
        }
    }
    /**
     * Toggles a stop by string equality: an existing entry is removed, a new one is appended at
     * the end of the route.
     */
    public void addEliminarTrayecto(String trayecto){
        int index=getIndexTrayecto(trayecto);
        if (index >= 0) {
            trayectos.remove(index);
        } else {
            trayectos.add(trayecto);
        }
    }
    /**
     * Index of the first equal stop, or -1 as the not-found signal that addEliminarTrayecto tests.
     */
    private int getIndexTrayecto(String tray){
        int i=0;
        for (String t:this.trayectos){
            if (t.equals(tray)){
                return i;
            }
            i++;
        }
        return -1;
    }
    /**
     * Matches by uid, not object identity, so a different Pasajero instance with the same uid
     * counts as present.
     */
    private int getIndexPasajeroEmp(Pasajero pasajero){
        int i=0;
        for (Pasajero p:pasajerosEmp){
            if (p.uid.equals(pasajero.uid)){
                return i;
            }
            i++;
        }
        return -1;
    }
    private int getIndexPasajeroPart(Pasajero pasajero){
        int i=0;
        for (Pasajero p:pasajerosPart){
            if (p.uid.equals(pasajero.uid)){
                return i;
            }
            i++;
        }
        return -1;
    }
    public void eliminarPasajeros(){
        this.pasajerosEmp.clear();
        this.pasajerosPart.clear();
    }
    public void eliminarTrayectos(){
        this.trayectos.clear();
    }
    /**
     * Decides whether the destination is complete. When modelo.params.esDestinoOpcional is set it
     * always returns true. Otherwise a null direccionDestino fails first; an ABIERTO destination
     * then passes only if getDuracionCadena is non-empty, which needs abierto and a duration; any
     * other destination passes when its address is non-empty.
     */
    public boolean hasDestinoDefinido(){
        if (modelo.params.esDestinoOpcional){
            return true;
        }
        if (direccionDestino==null) return false;
        if (this.destino.equals("ABIERTO") && this.getDuracionCadena().equals("")){
            return false;
        }
        if (this.destino.equals("ABIERTO")) return true;
        if (direccionDestino.equals("")) return false;
        else return true;
    }
    public void setTipoVehiculo(String tipoVehiculo) {
        this.tipoVehiculo = tipoVehiculo;
    }
    public void setTipoVehiculoAsigando(String tipoVehiculoAsignado) {
        this.tipoVehiculoAsignado = tipoVehiculoAsignado;
    }
    /**
     * A non-empty assigned type overrides the requested one; null or empty falls back to
     * tipoVehiculo.
     */
    public String getTipoVehiculo() {
        if (tipoVehiculoAsignado!=null){
            if (!tipoVehiculoAsignado.equals("")){
                return tipoVehiculoAsignado;
            }else {
                return tipoVehiculo;
            }
        }else {
            return tipoVehiculo;
        }

    }
    /**
     * Collects the tokens of empresarial passengers only, skipping null or empty tokens;
     * duplicates are kept.
     */
    public ArrayList<String> getListaTokensEmpresariales(){
        ArrayList<String>tokens=new ArrayList<>();
        for (Pasajero pasajero:this.pasajerosEmp){
            if (pasajero.token!=null){
                if (!pasajero.token.equals("")){
                    tokens.add(pasajero.token);
                }
            }
        }
        return tokens;
    }
}
