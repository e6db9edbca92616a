/*
 * Replaces Parse's default push handling. onReceive reads the JSON payload from the com.parse.Data
 * extra, works out a title and a message, and posts a big-text notification that opens
 * MainActivity. When the screen is off, it also takes two ten-second wake locks to light it. It
 * then vibrates briefly on devices that have a vibrator.
 */
package br.com.galneto.galneto;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushNotification extends ParsePushBroadcastReceiver {

    public static final String PARSE_DATA_KEY = "com.parse.Data";

    @SuppressWarnings("deprecation")
    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onReceive(Context context, Intent intent) {
        JSONObject data = getDataFromIntent(intent);
        System.out.println("DATA DO PUSH: " + data);

        String tituloPush = "Galneto", mensagem = "";

        // An alert object with title and body gives "title:" and the body. A plain string alert
        // becomes the message under the default title. If data is null, every lookup throws inside
        // these catches and the defaults are kept. An alert object without a title gives its body
        // under the default title.
        try {
            JSONObject alertDic = data.getJSONObject("alert");
            System.out.println("ALERT DIC: " + alertDic);
            tituloPush = alertDic.getString("title") + ":";

            // If the title is present but the body is missing, this fallback fetches the same
            // alert object again and succeeds, so the notification shows the title with empty
            // text; a title of News gives News:.
            try {
                mensagem = alertDic.getString("body");

            } catch (Exception e) {

                try {
                    alertDic = data.getJSONObject("alert");
                    System.out.println("ALERT DIC: " + alertDic);

                } catch (Exception e2) {
                    e2.printStackTrace();

                    try {
                        mensagem = data.getString("alert");

                    } catch (Exception e3) {
                        e3.printStackTrace();

                    }
                }
            }
        } catch (Exception e) {
            // optString gives an empty string for a missing body instead of throwing, so an alert
            // object without a title still reaches the string fallback only if the object lookup
            // itself fails.
            try {
                JSONObject alertDic = data.getJSONObject("alert");
                System.out.println("ALERT DIC: " + alertDic);
                mensagem = alertDic.optString("body");

            } catch (Exception e2) {
                e2.printStackTrace();

                try {
                    mensagem = data.getString("alert");

                } catch (Exception ee) {
                    ee.printStackTrace();

                }
            }
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(b);
        bigTextStyle.setBigContentTitle(tituloPush).bigText(mensagem).setSummaryText("Galneto");

        b.setStyle(bigTextStyle);

        b.setContentTitle(tituloPush);
        b.setContentText(mensagem);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.large_notification);
        b.setLargeIcon(icon);
        b.setSmallIcon(getNotificationIcon(b));
        b.setAutoCancel(true);

        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP reuses an
        // existing MainActivity by clearing the activities above it.
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every push reuse one pending intent, which
        // is updated in place.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentIntent(mainPendingIntent);
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        b.setPriority(NotificationCompat.PRIORITY_MAX);
        b.setDefaults(Notification.DEFAULT_ALL);

        // A fixed tag and id make each push replace the previous notification instead of adding
        // another.
        nm.notify("MyTag", 0, b.build());


        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Both locks carry a 10000 ms timeout, so they release themselves after ten seconds;
        // ON_AFTER_RELEASE lets the screen stay lit a little longer after that.
        if (!pm.isInteractive()) {
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    (PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE), "MyLock");
            wakeLock.acquire(10000);

            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
            wl.acquire(10000);
        }


        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(150);
        }

    }

    /**
     * Returns null when the extra is not valid JSON, and the parsing in onReceive then keeps its
     * defaults through its catches.
     */
    private JSONObject getDataFromIntent(Intent intent) {
        JSONObject data = null;

        try {
            data = new JSONObject(intent.getExtras().getString(PARSE_DATA_KEY));

        } catch (JSONException e) {

        }

        return data;
    }

    /**
     * Ignores the builder and returns the same small icon for every notification.
     */
    int getNotificationIcon(NotificationCompat.Builder builder) {
        return R.drawable.not_icon;
    }
}
