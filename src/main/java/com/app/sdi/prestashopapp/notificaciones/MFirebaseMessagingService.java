package com.app.sdi.prestashopapp.notificaciones;

import android.content.Context;

import androidx.annotation.NonNull;

import com.app.sdi.prestashopapp.models.Notificacion;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The app's push-message service: keeps the device token, which the app-info dialog shows, and
 * posts each message received as the app's notification.
 */
public class MFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE).edit().putString("tokenFirebase", token).apply();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // A data-only message has no notification part, and nothing to show.
        RemoteMessage.Notification notificacion = remoteMessage.getNotification();
        if (notificacion != null) {
            MNotificationManager.getInstance().notificate(this, new Notificacion(notificacion.getTitle(), notificacion.getBody()));
        }
    }
}
