/*
 * Drives the image and video screens through their popup menu, permission prompt and camera or
 * gallery result, then checks the Intent the delay dialog starts and what Galneto shows. The
 * gallery is a provider under the MediaStore authority that answers every query with one row
 * holding the static path, so a picked content Uri resolves to whatever file the test chose. setUp
 * writes a 40x20 JPEG tagged to turn 90°, so a correctly turned photo comes out 20 wide and 40
 * high. Each flow keeps the order menu, permitir, responder, Tela.escolher, matching the order in
 * which the screen starts its requests.
 */
package br.com.galneto.galneto;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera's answer and the gallery's media provider are the host's part: the tests give them
 * as a device would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraGaleriaTest {

    /** The gallery: every item's DATA column holds the path set here. */
    public static class Galeria extends ContentProvider {
        /**
         * Static so a test can set it before the screen queries; it is shared by every provider
         * instance and stays set between tests, so each gallery pick sets it first.
         */
        static String caminho;

        /**
         * Returning true marks the provider as loaded so queries reach it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] colunas, String selecao, String[] args, String ordem) {
            // Ignores uri, projection, selection and order: any query gets one row whose single
            // DATA column holds caminho, or null if no test set it.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{caminho});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selecao, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selecao, String[] args) {
            return 0;
        }
    }

    /**
     * A new temp JPEG per test, written and tagged in setUp.
     */
    private File foto;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildContentProvider(Galeria.class).create(MediaStore.AUTHORITY);
        foto = File.createTempFile("foto", ".jpg");
        try (FileOutputStream out = new FileOutputStream(foto)) {
            // 40 wide and 20 high; the EXIF turn below swaps these when the photo is shown
            // correctly.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(foto.getPath());
        // ORIENTATION_ROTATE_90 tells readers to turn the image a quarter; saveAttributes rewrites
        // the file with the tag.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    @Test
    public void photoTurnedByExifReachesGalneto() throws Exception {
        // setup() runs create, start and resume, so the menu button is laid out and clickable.
        EscolherImagem tela = Robolectric.buildActivity(EscolherImagem.class).setup().get();
        menu(tela, R.id.tirarNovaFoto);
        permitir(tela, PackageManager.PERMISSION_GRANTED);
        // The camera's answer carries the tagged JPEG's file Uri as data.
        responder(tela, MediaStore.ACTION_IMAGE_CAPTURE, Uri.fromFile(foto));

        // false means the dialog must hide the video-end option for an image; the 3-second button
        // is pressed.
        Intent intent = Tela.escolher(tela, false, R.id.a_d_3segundos);
        assertTrue(intent.getBooleanExtra("isImagem", false));
        Galneto galneto = Robolectric.buildActivity(Galneto.class, intent).setup().get();
        Bitmap mostrada = ((BitmapDrawable) galneto.imagemMostrada.getDrawable()).getBitmap();
        // Width 20 and height 40, the reverse of the 40x20 written, prove the EXIF turn was
        // applied before showing.
        assertEquals(20, mostrada.getWidth());
        assertEquals(40, mostrada.getHeight());
    }

    @Test
    public void galleryImageAndVideoReachGalnetoInTheirModes() throws Exception {
        EscolherImagem tela = Robolectric.buildActivity(EscolherImagem.class).setup().get();
        // Set before the pick, so the provider's row points at the tagged JPEG.
        Galeria.caminho = foto.getPath();
        menu(tela, R.id.escolherGaleria);
        permitir(tela, PackageManager.PERMISSION_GRANTED);
        responder(tela, Intent.ACTION_PICK, Uri.parse("content://media/external/images/media/1"));
        Intent intent = Tela.escolher(tela, false, R.id.a_d_10segundos);
        assertTrue(intent.getBooleanExtra("isImagem", false));
        // Height 40, the file's width, shows the gallery image is turned by its EXIF tag just as
        // the camera photo is.
        assertEquals(40, Public.imagemMostrada.getHeight());

        // The same screen now gets a video Uri whose DATA path ends in .mp4; the dialog must then
        // offer the video-end option.
        Galeria.caminho = "/sdcard/DCIM/video.mp4";
        menu(tela, R.id.escolherGaleria);
        permitir(tela, PackageManager.PERMISSION_GRANTED);
        responder(tela, Intent.ACTION_PICK, Uri.parse("content://media/external/video/media/2"));
        intent = Tela.escolher(tela, true, R.id.a_d_quandovideoacabar);
        assertFalse(intent.getBooleanExtra("isImagem", true));
        // The link is the DATA path the provider answered, not the content Uri.
        assertEquals("/sdcard/DCIM/video.mp4", intent.getStringExtra("videoLink"));
        // Pressing the video-end button sets this flag.
        assertTrue(intent.getBooleanExtra("mostrarLoserFinalDoVideo", false));
        Galneto galneto = Robolectric.buildActivity(Galneto.class, intent).setup().get();
        // Galneto takes the link unchanged from the Intent's videoLink extra.
        assertEquals("/sdcard/DCIM/video.mp4", galneto.videoLink);
    }

    @Test
    public void deniedPermissionsOpenNeitherPickerNorCamera() {
        EscolherImagem imagem = Robolectric.buildActivity(EscolherImagem.class).setup().get();
        EscolherVideo video = Robolectric.buildActivity(EscolherVideo.class).setup().get();
        // Every screen with every menu item: four denial cases.
        for (AppCompatActivity tela : new AppCompatActivity[]{imagem, video}) {
            for (int item : new int[]{R.id.escolherGaleria, R.id.tirarNovaFoto}) {
                menu(tela, item);
                permitir(tela, PackageManager.PERMISSION_DENIED);
                // permitir already popped the entry left by the permission request, so null means
                // nothing was started after the denial.
                assertNull(shadowOf(tela).getNextStartedActivityForResult());
            }
        }
    }

    @Test
    public void recordedVideoReachesGalnetoWithTheResultDataAfterARotation() throws Exception {
        // The controller is kept so the activity can later be recreated as on a rotation.
        ActivityController<EscolherVideo> controle = Robolectric.buildActivity(EscolherVideo.class).setup();
        menu(controle.get(), R.id.tirarNovaFoto);
        permitir(controle.get(), PackageManager.PERMISSION_GRANTED);
        Uri gravado = Uri.parse("file:///sdcard/DCIM/gravado.mp4");
        responder(controle.get(), MediaStore.ACTION_VIDEO_CAPTURE, gravado);

        // Waits for the delay dialog to be shown before recreating, so the rebuilt screen must
        // restore both dialog and recorded Uri from saved state.
        Tela.esperarAte(() -> !controle.get().getSupportFragmentManager().getFragments().isEmpty());
        // recreate() destroys and rebuilds the activity like a configuration change.
        EscolherVideo tela = controle.recreate().get();
        Intent intent = Tela.escolher(tela, true, R.id.a_d_30segundos);
        assertFalse(intent.getBooleanExtra("isImagem", true));
        assertEquals(gravado.toString(), intent.getStringExtra("videoLink"));
        // The 30-second button gives segundos 30.
        assertEquals(30, intent.getIntExtra("segundos", 0));
    }

    /**
     * Clicks home_escolherimagem2, takes the popup it opened from Robolectric's latest popup and
     * calls its item listener directly with the chosen item.
     */
    private static void menu(AppCompatActivity tela, int item) {
        tela.findViewById(R.id.home_escolherimagem2).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Answers the screen's permission request as the system would. */
    private static void permitir(Activity tela, int resultado) {
        // The screen must have asked for permission by now; otherwise pedido is null and reading
        // its permissions throws.
        ShadowActivity.PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();
        // Pops the entry the permission request left among activities started for result, so later
        // reads see only what the screen starts after the answer.
        shadowOf(tela).getNextStartedActivityForResult();
        int[] resultados = new int[pedido.requestedPermissions.length];
        Arrays.fill(resultados, resultado);
        // Grants only on success, so later permission checks agree with the answer given.
        if (resultado == PackageManager.PERMISSION_GRANTED) {
            shadowOf(tela.getApplication()).grantPermissions(pedido.requestedPermissions);
        }
        // Every requested permission gets the same result.
        tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, resultados);
    }

    /** Answers the camera or picker the screen started, with that item. */
    private static void responder(Activity tela, String acao, Uri item) {
        // Takes the next activity started for result; the action check proves it is the camera or
        // picker expected.
        ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
        assertEquals(acao, pedido.intent.getAction());
        // Delivers RESULT_OK with the item as data to onActivityResult, under the request code of
        // the Intent that was started.
        shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(item));
    }
}
