/*
 * Posts local notifications that reopen CargaDatosTiendaActivity with the received Notificacion,
 * and sets up the notification channel group and channel they are posted to. On Android 8.0 and
 * later, configurarNotificacionesApp has to have run before notificate, because a notification
 * posted to a channel that does not exist is not shown there. notificate packs the Notificacion
 * into a back-stack PendingIntent and hands it, with a random id, to generateNotification, which
 * builds and posts the notification. The class is a lazily created singleton with no per-call
 * state, and each method catches and logs its own exceptions, so callers never receive one.
 */
package com.app.sdi.prestashopapp.notificaciones;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.CargaDatosTiendaActivity;
import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.models.Notificacion;

import java.util.ArrayList;
import java.util.Random;

public class MNotificationManager {

    /**
     * Created by the first getInstance call and returned unchanged by every later call.
     */
    private static MNotificationManager instance;
    private static final String TAG = "MNotificationManager";
    private static final String GROUP_NOTIF_ID = "PRESTASHOP_APP";
    /**
     * Used as the channel id in both NotificationCompat.Builder and NotificationChannel, so the
     * two must stay equal; it is also shown to the user as the channel's name and description.
     */
    private static final String CHANNEL_NOTIF_ID = "CHANNEL_PRESTASHOP_APP";

    public static MNotificationManager getInstance() {

        if (instance == null)
            instance = new MNotificationManager();
        return instance;
    }

    public void notificate(Context context, Notificacion notificacion) {

        try {

            Intent notificationIntent = new Intent(context, CargaDatosTiendaActivity.class);
            // The Notificacion travels as an extra under the key "NOTIFICACION", so the activity
            // that opens has to read it back with that same key.
            notificationIntent.putExtra("NOTIFICACION", notificacion);
            // With both flags, an instance of the activity already on top of the task is reused
            // and receives this intent through onNewIntent instead of a second instance being
            // stacked.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adds the parent activities declared for CargaDatosTiendaActivity, so Back from the
            // opened screen walks through them instead of leaving the app.
            stackBuilder.addNextIntentWithParentStack(notificationIntent);
            // The id is random in 0..998, so new notifications normally stack instead of replacing
            // each other. It is also the request code of the PendingIntent, so each notification
            // keeps its own Notificacion; if two ids match, the later notification replaces the
            // earlier one.
            int idNotificacion = new Random().nextInt(999);
            // FLAG_UPDATE_CURRENT makes a PendingIntent with the same request code take this
            // intent's extras, which is how a repeated id ends up pointing at the newer
            // Notificacion.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(idNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);

            generateNotification(context, notificacion, resultPendingIntent, idNotificacion);

        } catch (Exception e) {
            Log.e(TAG, "ERROR: " + e);
        }
    }

    /**
     * Builds the notification on the shared channel with the Notificacion's title and body and
     * posts it under idNotificacion. Posting a second notification with the same id replaces the
     * first one in the shade.
     */
    private void generateNotification(Context context, Notificacion notificacion, PendingIntent resultPendingIntent, int idNotificacion) {

        try {

            // The small icon depends on which store the app is configured for; the accent colour
            // tints it on versions that support tinting.
            int icons = ConfiguracionTiendaPrestashop.esTiendaElectrosa() ? R.drawable.ic_notificacion_electrosa_blanco: R.drawable.ic_notificacion;

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_NOTIF_ID);
            mBuilder.setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .setSmallIcon(icons)
                    .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .setContentTitle(notificacion.getTitulo())
                    .setContentText(notificacion.getCuerpo())
                    .setPriority(Notification.PRIORITY_MAX);

            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(notificacion.getCuerpo());
            // BigTextStyle lets a long body expand to its full text, while setContentText shows
            // the single collapsed line.
            mBuilder.setStyle(bigText);

            Notification notification = mBuilder.build();
            // Has the same effect as setAutoCancel(true): tapping the notification removes it from
            // the shade.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(idNotificacion, notification);

        } catch (Exception e) {
            Log.e(TAG, "Exception (deleteDir), error: " + e.getMessage());
        }
    }

    /**
     * The group is created first because the channel refers to GROUP_NOTIF_ID through setGroup.
     */
    public void configurarNotificacionesApp(final Activity activity) {
        createNotificationGroups(activity);
        createNotificationChannels(activity);
    }

    private void createNotificationGroups(Activity activity) {

        try {

            // Channel groups and channels exist only from Android 8.0 (API 26); below that the
            // builder's channel id is ignored and nothing needs creating.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return;

            ArrayList<NotificationChannelGroup> groups = new ArrayList<>();
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

            // If the app already has any channel group, nothing is created, so a changed group
            // name is not applied to installs that already have a group.
            if (notificationManager != null && notificationManager.getNotificationChannelGroups() != null && notificationManager.getNotificationChannelGroups().size() != 0)
                return;

            String name = activity.getString(R.string.app_name);
            groups.add(new NotificationChannelGroup(GROUP_NOTIF_ID, name));

            for (NotificationChannelGroup group : groups)
                if (notificationManager != null)
                    notificationManager.createNotificationChannelGroup(group);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void createNotificationChannels(Activity activity) {

        try {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return;

            ArrayList<NotificationChannel> channels = new ArrayList<>();
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
            // Likewise, once any channel exists this returns early, so edits to the channel
            // settings below only reach installs with no channel yet.
            if (notificationManager != null && notificationManager.getNotificationChannels() != null && notificationManager.getNotificationChannels().size() != 0)
                return;

            String name = CHANNEL_NOTIF_ID;
            String description = CHANNEL_NOTIF_ID;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_NOTIF_ID, name, importance);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableLights(true);
            mChannel.setDescription(description);
            // The default notification sound is played with USAGE_NOTIFICATION attributes, so the
            // system routes it like other notification sounds.
            mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
            mChannel.enableVibration(true);
            mChannel.setGroup(GROUP_NOTIF_ID);
            channels.add(mChannel);

            for (NotificationChannel channel : channels)
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(channel);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
