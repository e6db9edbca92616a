/*
 * Searches images against a local Pixabay server that serves files from stubs/pixabay and whose
 * URL replaces Public.PIXABAY_URL before each test, waiting in real time until both "red" hits are
 * listed and decoded. A tap on the first row opens the delay dialog; the 5-second button must
 * start Galneto with that row's bitmap in Public.imagemMostrada and show the loser about five
 * seconds later. Clearing the text returns the screen to its initial view.
 */
package br.com.galneto.galneto;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import pixabay.PixabayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EscolherImagemTest {

    private PixabayServer pixabay;

    @Before
    public void setUp() throws Exception {
        pixabay = new PixabayServer(new File("stubs/pixabay"));
        // Set before any screen is built, so each search goes to this server.
        Public.PIXABAY_URL = pixabay.baseUrl();
    }

    @After
    public void tearDown() {
        // Stops the server so its port is freed between tests.
        pixabay.stop();
    }

    @Test
    public void searchShowsMatchingImagesAndTapOpensGalnetoAfterTheDelay() throws Exception {
        final EscolherImagem tela = Robolectric.buildActivity(EscolherImagem.class).setup().get();
        EditText procurador = tela.findViewById(R.id.digitar);
        final ListView lista = tela.findViewById(R.id.lista);

        procurador.setText("red");
        // Both rows must be decoded, not only listed, before the pixel and visibility checks.
        Tela.esperarAte(() -> tela.images.size() == 2 && tela.images.get(0).isLoaded && tela.images.get(1).isLoaded);
        assertEquals(View.VISIBLE, lista.getVisibility());
        assertEquals(View.GONE, tela.viewInicial.getVisibility());
        assertTrue(tela.images.get(0).link.endsWith("/red-apple.png"));
        assertTrue(tela.images.get(1).link.endsWith("/red-rose.png"));
        // Pure red at (10,10) proves the image bytes were fetched and decoded, not only the link
        // stored.
        assertEquals(Color.RED, tela.images.get(0).imagem.getPixel(10, 10));

        lista.performItemClick(null, 0, 0);
        Intent intent = Tela.escolher(tela, false, R.id.a_d_5segundos);
        assertEquals(Galneto.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isImagem", false));
        assertEquals(5, intent.getIntExtra("segundos", 0));
        // Reference equality: Galneto gets the very Bitmap of the row through Public, not a copy.
        assertTrue(Public.imagemMostrada == tela.images.get(0).imagem);

        // Taken before Galneto is built, since apareceApos measures the delay from this moment.
        long inicio = System.currentTimeMillis();
        Galneto galneto = Robolectric.buildActivity(Galneto.class, intent).setup().get();
        Tela.apareceApos(galneto.viewLoser, inicio, 5);

        // An empty query hides both list and loader and brings back the initial view.
        procurador.setText("");
        assertEquals(View.VISIBLE, tela.viewInicial.getVisibility());
        assertEquals(View.INVISIBLE, lista.getVisibility());
        assertEquals(View.INVISIBLE, tela.loader.getVisibility());
    }
}
