package br.com.galneto.galneto;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the screens as a person would: in real time, and through the delay dialog. */
final class Tela {

    /** Idles the main looper until the condition holds, failing after 15 s. */
    static void esperarAte(Callable<Boolean> condicao) throws Exception {
        long fim = System.currentTimeMillis() + 15000;
        while (!condicao.call()) {
            assertTrue("timed out", System.currentTimeMillis() < fim);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper for that many milliseconds of real time. */
    static void esperarPor(long millis) throws Exception {
        final long fim = System.currentTimeMillis() + millis;
        esperarAte(() -> System.currentTimeMillis() >= fim);
    }

    /**
     * Checks that the view stays hidden until about that many seconds after the moment given
     * (System.currentTimeMillis() before its screen was built), and shows then.
     */
    static void apareceApos(View view, long inicio, int segundos) throws Exception {
        final long antes = inicio + segundos * 1000 - 500;
        esperarAte(() -> System.currentTimeMillis() >= antes);
        assertEquals(View.INVISIBLE, view.getVisibility());
        esperarPor(antes + 1000 - System.currentTimeMillis());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    static void pressionar(View area) {
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    static void soltar(View area) {
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the open delay dialog offers the video-end option or not, presses one of its
     * buttons and returns the activity that choice started.
     */
    static Intent escolher(final AppCompatActivity tela, boolean comVideo, int botao) throws Exception {
        esperarAte(() -> !tela.getSupportFragmentManager().getFragments().isEmpty());
        Fragment dialogo = tela.getSupportFragmentManager().getFragments().get(0);
        assertEquals(comVideo ? View.VISIBLE : View.GONE,
                dialogo.getView().findViewById(R.id.a_d_quandovideoacabar).getVisibility());
        dialogo.getView().findViewById(botao).performClick();
        esperarAte(() -> tela.getSupportFragmentManager().getFragments().isEmpty());
        return shadowOf(tela).getNextStartedActivity();
    }
}
