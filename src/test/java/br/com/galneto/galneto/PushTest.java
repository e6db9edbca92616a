/*
 * Tests push registration and display against a running Parse Server. The first test builds the
 * home screen, waits until the current installation gets an objectId, then reads that installation
 * back through the server's REST API with the master key and compares its fields with the Firebase
 * token. The others broadcast a Parse push Intent carrying a JSON payload, drain the main looper
 * so the receiver runs, and read the notification posted under tag "MyTag" and id 0 to check its
 * title, text, tap Intent and wake lock.
 */
package br.com.galneto.galneto;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Needs the Parse Server of server/run.sh. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void homeSavesTheInstallationOnTheParseServer() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        final ParseInstallation instalacao = ParseInstallation.getCurrentInstallation();
        // The objectId is filled in only after the save succeeds on the server.
        Tela.esperarAte(() -> instalacao.getObjectId() != null);

        // The path is joined directly, so PARSE_SERVER_URL must end with a slash.
        HttpURLConnection conexao = (HttpURLConnection) new URL(Public.PARSE_SERVER_URL
                + "installations/" + instalacao.getObjectId()).openConnection();
        conexao.setRequestProperty("X-Parse-Application-Id", Public.PARSE_APPLICATION_ID);
        // With the master key, the REST read returns the installation regardless of its ACL.
        conexao.setRequestProperty("X-Parse-Master-Key", "galneto-master-key");
        try (InputStream in = conexao.getInputStream()) {
            // The "\\A" delimiter makes Scanner return the whole stream as one token.
            JSONObject salva = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            assertEquals(FirebaseInstanceId.getInstance().getToken(), salva.getString("deviceToken"));
            assertEquals("gcm", salva.getString("pushType"));
            assertEquals("YOUR_GCM_SENDER_ID", salva.getString("GCMSenderId"));
        }
    }

    @Test
    public void pushWithTitleAndBodyPostsNotificationThatOpensHome() {
        Notification notificacao = receber("{\"alert\":{\"title\":\"T\",\"body\":\"B\"}}");
        // A given title "T" comes back as "T:", with a colon appended.
        assertEquals("T:", notificacao.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", notificacao.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent returns the Intent wrapped inside the PendingIntent.
        Intent toque = shadowOf(notificacao.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());
    }

    @Test
    public void alertWithoutTitleKeepsTheDefaultTitleAndScreenOffTakesWakeLocks() {
        // No wake lock exists yet, so the one checked later comes from this push.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        // A non-interactive screen is the case in which the receiver takes a wake lock.
        shadowOf(contexto().getSystemService(PowerManager.class)).setIsInteractive(false);

        Notification notificacao = receber("{\"alert\":\"Oi\"}");
        // A plain string alert has no title, so the default title stays.
        assertEquals("Galneto", notificacao.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Oi", notificacao.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // An object alert without a title also keeps the default.
        notificacao = receber("{\"alert\":{\"body\":\"Só o corpo\"}}");
        assertEquals("Galneto", notificacao.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Só o corpo", notificacao.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static Notification receber(String dados) {
        // setPackage limits the broadcast to this app's receivers.
        contexto().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .setPackage(contexto().getPackageName())
                .putExtra("com.parse.Data", dados));
        // Runs the receiver queued on the main looper before the notification is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) contexto().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null if nothing was posted under that tag and id, so the callers' later reads
        // then fail.
        return shadowOf(nm).getNotification("MyTag", 0);
    }

    private static Context contexto() {
        return RuntimeEnvironment.getApplication();
    }
}
