// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a
// message read from a Bundle. The keys from, to, message_id, message_type and collapse_key
// fill their getters; notification_title, notification_body and notification_color make the
// notification part (null when none is given); every other string extra is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteMessage {

    private static final List<String> PROPIAS = Arrays.asList("from", "to", "message_id",
            "message_type", "collapse_key", "notification_title", "notification_body",
            "notification_color");

    private final Bundle datos;

    public RemoteMessage(Bundle datos) {
        this.datos = datos;
    }

    public String getFrom() {
        return datos.getString("from");
    }

    public String getTo() {
        return datos.getString("to");
    }

    public String getMessageId() {
        return datos.getString("message_id");
    }

    public String getMessageType() {
        return datos.getString("message_type");
    }

    public String getCollapseKey() {
        return datos.getString("collapse_key");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String llave : datos.keySet()) {
            String valor = datos.getString(llave);
            // Only the keys listed above are left out here, so extras whose keys start with
            // google. or gcm. end up in the data map, unlike the Firebase library, whose getData
            // drops keys with those reserved prefixes.
            if (!PROPIAS.contains(llave) && valor != null) {
                data.put(llave, valor);
            }
        }
        return data;
    }

    public Notification getNotification() {
        if (datos.getString("notification_title") == null && datos.getString("notification_body") == null) {
            return null;
        }
        return new Notification(datos.getString("notification_title"),
                datos.getString("notification_body"), datos.getString("notification_color"));
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String color;

        Notification(String title, String body, String color) {
            this.title = title;
            this.body = body;
            this.color = color;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getColor() {
            return color;
        }
    }
}
