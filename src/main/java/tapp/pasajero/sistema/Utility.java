package tapp.pasajero.sistema;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tapp.pasajero.Clases.Ubicacion;

/**
 * Static helpers for dates, distances, money and versions.
 *
 * Formats, all with English AM/PM text as ProgramarServicio writes it:
 * a date (fechaEnOrigen, fechaGeneracion) is "dd/MM/yyyy", e.g. "25/03/2024";
 * an hour (horaEnOrigen, horaGeneracion) is "h:mm a", e.g. "3:05 PM";
 * a stamp (getFechaHora: ultimoLogeo, fechaEn..., sanction dates) is "dd/MM/yyyy HH:mm:ss.SSS",
 * e.g. "25/03/2024 15:05:09.123".
 */
public class Utility {

    private static final Locale LOCALE = Locale.US;

    private static final String FORMATO_FECHA = "dd/MM/yyyy";
    private static final String FORMATO_HORA = "h:mm a";
    private static final String FORMATO_FECHA_HORA = FORMATO_FECHA + " " + FORMATO_HORA;
    private static final String FORMATO_FECHA_HORA_SEGUNDOS = "dd/MM/yyyy HH:mm:ss";
    private static final String FORMATO_FECHA_HORA_MILIS = "dd/MM/yyyy HH:mm:ss.SSS";

    private static String formatear(Date date, String formato) {
        return new SimpleDateFormat(formato, LOCALE).format(date);
    }

    /**
     * Reads text that starts with the pattern (what follows is ignored); null when it doesn't.
     */
    private static Date leer(String cadena, String formato) {
        try {
            return new SimpleDateFormat(formato, LOCALE).parse(cadena);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The current date and time to the millisecond, "dd/MM/yyyy HH:mm:ss.SSS". */
    public static String getFechaHora() {
        return formatear(new Date(), FORMATO_FECHA_HORA_MILIS);
    }

    /** The current hour, "h:mm a", e.g. "3:05 PM". */
    public static String getHora() {
        return formatear(new Date(), FORMATO_HORA);
    }

    /** The day of date, "dd/MM/yyyy". */
    public static String convertDateToString(Date date) {
        return formatear(date, FORMATO_FECHA);
    }

    /** A date "dd/MM/yyyy" and an hour "h:mm a" as one Date; null when they don't read. */
    public static Date convetirToDate(String fecha, String hora) {
        return convertStringConHoraToDate(fecha + " " + hora);
    }

    /**
     * Reads "dd/MM/yyyy h:mm a" (a date and an hour as the orders keep them), or a getFechaHora
     * stamp to the second, its milliseconds dropped. Null when the text is neither.
     */
    public static Date convertStringConHoraToDate(String cadena) {
        Date date = leer(cadena, FORMATO_FECHA_HORA);
        if (date == null) {
            date = leer(cadena, FORMATO_FECHA_HORA_SEGUNDOS);
        }
        if (date == null) {
            Log.i("Utility", "Fecha no valida: " + cadena);
        }
        return date;
    }

    /**
     * As convertStringConHoraToDate, for older records whose hour is missing or unreadable: those
     * read as the start of their day "dd/MM/yyyy".
     */
    public static Date convertStringConHoraToDateOld(String cadena) {
        Date date = leer(cadena, FORMATO_FECHA_HORA);
        if (date == null) {
            date = leer(cadena, FORMATO_FECHA_HORA_SEGUNDOS);
        }
        if (date == null) {
            date = leer(cadena, FORMATO_FECHA);
        }
        return date;
    }

    /** Reads a getFechaHora stamp with its milliseconds; null when it doesn't read. */
    public static Date convertStringConHoraMilisToDate(String cadena) {
        Date date = leer(cadena, FORMATO_FECHA_HORA_MILIS);
        if (date == null) {
            Log.i("Utility", "Fecha no valida: " + cadena);
        }
        return date;
    }

    public static Date addHorasAFecha(Date date, int horas) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.HOUR_OF_DAY, horas);
        return calendar.getTime();
    }

    public static Date addHorasAFechaActual(int horas) {
        return addHorasAFecha(new Date(), horas);
    }

    public static Date addMinutosAFecha(Date date, int minutos) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, minutos);
        return calendar.getTime();
    }

    public static Date addMinutosAFechaActual(int minutos) {
        return addMinutosAFecha(new Date(), minutos);
    }

    /** Metres between two points. */
    public static float getDistancia(Ubicacion uno, Ubicacion dos) {
        float[] resultado = new float[1];
        Location.distanceBetween(uno.latitud, uno.longitud, dos.latitud, dos.longitud, resultado);
        return resultado[0];
    }

    /** Metres between a point and a map position. */
    public static float getDistancia(Ubicacion uno, LatLng dos) {
        float[] resultado = new float[1];
        Location.distanceBetween(uno.latitud, uno.longitud, dos.latitude, dos.longitude, resultado);
        return resultado[0];
    }

    /** Pesos with a dot between thousands, e.g. 12300 gives "$12.300". */
    public static String convertToMoney(int valor) {
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols(LOCALE);
        simbolos.setGroupingSeparator('.');
        simbolos.setDecimalSeparator(',');
        return "$" + new DecimalFormat("#,##0", simbolos).format(valor);
    }

    /** An order number: the company's initials and its consecutive in six digits, e.g. "GEN000042". */
    public static String llenarCeros(String iniciales, int consecutivo) {
        return iniciales + String.format(LOCALE, "%06d", consecutivo);
    }

    /** The installed version as stored with the user and the orders, e.g. "1.0.45 (45)". */
    public static String getVersionParaUsuario(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (Exception e) {
            return "";
        }
    }
}
