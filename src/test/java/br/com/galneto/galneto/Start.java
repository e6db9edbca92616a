package br.com.galneto.galneto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import pixabay.PixabayServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: launches the manifest's launcher activity, prints what the
 * home screen shows, writes its screenshot to target/home.png and waits for the push
 * registration to reach the Parse server. Then, as a person would, it opens the image and the
 * video screen from the home buttons and searches "red" on each (the Pixabay stand-in answers),
 * printing the rows found and writing screenshots. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        PixabayServer pixabay = new PixabayServer(new File("stubs/pixabay"));
        Public.PIXABAY_URL = pixabay.baseUrl();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Home screen shows:");
        print(home.getWindow().getDecorView());
        screenshot(home.getWindow().getDecorView(), "home");

        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        Tela.esperarAte(() -> installation.getObjectId() != null);
        System.out.println("Installation " + installation.getObjectId() + " saved with device token "
                + installation.getString("deviceToken"));

        final EscolherImagem imagens = (EscolherImagem) search(home, R.id.home_escolherimagem, EscolherImagem.class);
        Tela.esperarAte(() -> !imagens.images.isEmpty() && imagens.images.stream().allMatch(i -> i.isLoaded));
        for (EscolherImagem.Imagem imagem : imagens.images) {
            System.out.println("  image " + imagem.link + " loaded " + imagem.imagem.getWidth() + "x" + imagem.imagem.getHeight());
        }
        screenshot(imagens.getWindow().getDecorView(), "imagens");

        final EscolherVideo videos = (EscolherVideo) search(home, R.id.home_escolhervideo, EscolherVideo.class);
        Tela.esperarAte(() -> !videos.videos.isEmpty() && videos.videos.stream().allMatch(v -> v.isLoaded));
        for (EscolherVideo.Video video : videos.videos) {
            System.out.println("  video " + video.link + " thumbnail " + video.imagem.getWidth() + "x" + video.imagem.getHeight());
        }
        screenshot(videos.getWindow().getDecorView(), "videos");
        pixabay.stop();
    }

    /** Presses a home button, opens the screen it started and types "red" in its search box. */
    private static android.app.Activity search(MainActivity home, int button, Class<? extends android.app.Activity> screen) {
        home.findViewById(button).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        android.app.Activity activity = Robolectric.buildActivity(screen, started).setup().get();
        System.out.println(screen.getSimpleName() + ", search \"red\":");
        ((EditText) activity.findViewById(R.id.digitar)).setText("red");
        return activity;
    }

    private static void screenshot(View screen, String name) throws Exception {
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
