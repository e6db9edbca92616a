/*
 * Searches videos against the same local server: "red" lists one video with a thumbnail drawn from
 * its frames, while "forest" checks that a cover picture wins over the first frame. Tapping the
 * red row twice tries both delay modes: video end, where the loser appears only once the VideoView
 * reports completion, and 3 seconds, where completion alone must not show it before the timer.
 * setUp builds a fresh screen and looks up the search box and list that both tests use.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EscolherVideoTest {

    private PixabayServer pixabay;
    private EscolherVideo tela;
    private EditText procurador;
    private ListView lista;

    @Before
    public void setUp() throws Exception {
        pixabay = new PixabayServer(new File("stubs/pixabay"));
        // Must be set before the screen is built below, so its searches reach this server.
        Public.PIXABAY_URL = pixabay.baseUrl();
        tela = Robolectric.buildActivity(EscolherVideo.class).setup().get();
        procurador = tela.findViewById(R.id.digitar);
        lista = tela.findViewById(R.id.lista);
    }

    @After
    public void tearDown() {
        pixabay.stop();
    }

    @Test
    public void searchListsMatchingVideosWithFramesAndVideoEndShowsTheLoser() throws Exception {
        procurador.setText("red");
        Tela.esperarAte(() -> tela.videos.size() == 1 && tela.videos.get(0).isLoaded);
        assertEquals(View.VISIBLE, lista.getVisibility());
        // The link is the server's base URL plus files/red-car.mp4.
        assertEquals(pixabay.baseUrl() + "files/red-car.mp4", tela.videos.get(0).link);
        int pixel = tela.videos.get(0).imagem.getPixel(32, 32);
        // Ranges, not Color.RED, since a frame taken from a compressed video is only close to pure
        // red.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 40 && Color.blue(pixel) < 40);

        lista.performItemClick(null, 0, 0);
        Intent intent = Tela.escolher(tela, true, R.id.a_d_quandovideoacabar);
        assertFalse(intent.getBooleanExtra("isImagem", true));
        assertEquals(pixabay.baseUrl() + "files/red-car.mp4", intent.getStringExtra("videoLink"));
        // With video end chosen, segundos stays 0.
        assertEquals(0, intent.getIntExtra("segundos", -1));
        assertTrue(intent.getBooleanExtra("mostrarLoserFinalDoVideo", false));

        Galneto galneto = Robolectric.buildActivity(Galneto.class, intent).setup().get();
        assertEquals(View.INVISIBLE, galneto.viewLoser.getVisibility());
        // Calls the listener directly, as the VideoView would at the end of playback.
        shadowOf(galneto.videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, galneto.viewLoser.getVisibility());

        lista.performItemClick(null, 0, 0);
        intent = Tela.escolher(tela, true, R.id.a_d_3segundos);
        assertEquals(3, intent.getIntExtra("segundos", -1));
        assertFalse(intent.getBooleanExtra("mostrarLoserFinalDoVideo", false));
        long inicio = System.currentTimeMillis();
        galneto = Robolectric.buildActivity(Galneto.class, intent).setup().get();
        // Completion here comes before the 3 s are up; apareceApos checks the loser stays hidden
        // until then.
        shadowOf(galneto.videoView).getOnCompletionListener().onCompletion(null);
        Tela.apareceApos(galneto.viewLoser, inicio, 3);

        procurador.setText("");
        assertEquals(View.VISIBLE, tela.viewInicial.getVisibility());
        assertEquals(View.INVISIBLE, lista.getVisibility());
    }

    @Test
    public void coverPictureIsPreferredToTheFirstFrame() throws Exception {
        procurador.setText("forest");
        Tela.esperarAte(() -> tela.videos.size() == 1 && tela.videos.get(0).isLoaded);
        int pixel = tela.videos.get(0).imagem.getPixel(32, 32);
        // High red and green with low blue, a yellowish pixel, comes from the cover picture rather
        // than the first frame.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) < 60);
    }
}
