/*
 * Checks that the app runs with GalnetoApplication and the home title, then presses each home
 * button in turn and builds the screen it started from that very Intent, so a wrong target or a
 * crash in its setup fails here. Galneto is last built in image mode.
 */
package br.com.galneto.galneto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeButtonsOpenEachScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GalnetoApplication);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Galneto", ((TextView) home.findViewById(R.id.home_titulo)).getText().toString());

        // Set before any screen is built, so image mode of Galneto has a bitmap to show.
        Public.imagemMostrada = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        int[] buttons = {R.id.home_escolherimagem, R.id.home_escolhervideo, R.id.home_abrirmao};
        Class<?>[] screens = {EscolherImagem.class, EscolherVideo.class, AbrirMao.class};
        // buttons and screens are parallel arrays: index i pairs a button with the screen it must
        // open.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // setup() runs create, start and resume with the started Intent.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup();
        }
        Robolectric.buildActivity(Galneto.class, new Intent().putExtra("isImagem", true)).setup();
    }
}
