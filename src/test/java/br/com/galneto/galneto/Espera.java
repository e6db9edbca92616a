package br.com.galneto.galneto;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper in real time, as the app's background tasks and timers need. */
final class Espera {

    /** Idles the main looper until the condition holds, failing after 15 s. */
    static void ate(Callable<Boolean> condicao) throws Exception {
        long fim = System.currentTimeMillis() + 15000;
        while (!condicao.call()) {
            assertTrue("timed out", System.currentTimeMillis() < fim);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper for that many milliseconds of real time. */
    static void por(long millis) throws Exception {
        final long fim = System.currentTimeMillis() + millis;
        ate(() -> System.currentTimeMillis() >= fim);
    }
}
