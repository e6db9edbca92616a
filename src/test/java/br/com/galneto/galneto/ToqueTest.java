/*
 * Presses and releases the screens' clickArea through Tela's helpers while real time passes. On
 * Galneto a half-second press hides viewSuperior on release, while a press held 2.3 s keeps it
 * shown, even 2 s later. On AbrirMao a hand held from creation brings the loser at about 3 s, and
 * releasing then leaves viewSuperior visible.
 */
package br.com.galneto.galneto;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Touch and timers of Galneto and AbrirMao, in real time as their java.util.Timer runs. */
@RunWith(RobolectricTestRunner.class)
public class ToqueTest {

    @Test
    public void galnetoQuickReleaseHidesTheUpperViewAndHoldKeepsIt() throws Exception {
        Galneto galneto = Robolectric.buildActivity(Galneto.class, new Intent().putExtra("isImagem", true)).setup().get();
        Tela.pressionar(galneto.clickArea);
        assertEquals(View.VISIBLE, galneto.viewSuperior.getVisibility());
        // 500 ms counts as a quick press, so the release hides the view.
        Tela.esperarPor(500);
        Tela.soltar(galneto.clickArea);
        assertEquals(View.INVISIBLE, galneto.viewSuperior.getVisibility());

        Tela.pressionar(galneto.clickArea);
        // 2.3 s counts as a hold, so the release keeps the view.
        Tela.esperarPor(2300);
        Tela.soltar(galneto.clickArea);
        assertEquals(View.VISIBLE, galneto.viewSuperior.getVisibility());
        // Still visible 2 s later: no delayed hide follows a hold.
        Tela.esperarPor(2000);
        assertEquals(View.VISIBLE, galneto.viewSuperior.getVisibility());
    }

    @Test
    public void abrirMaoShowsTheLoserAfterThreeSecondsAndKeepsAHeldHand() throws Exception {
        // Taken before AbrirMao is built, since apareceApos measures the 3 s from here.
        long inicio = System.currentTimeMillis();
        AbrirMao mao = Robolectric.buildActivity(AbrirMao.class).setup().get();
        Tela.pressionar(mao.clickArea);
        Tela.apareceApos(mao.viewLoser, inicio, 3);
        Tela.soltar(mao.clickArea);
        // Letting go after the loser appears leaves viewSuperior shown.
        assertEquals(View.VISIBLE, mao.viewSuperior.getVisibility());
    }
}
