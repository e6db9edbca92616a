package br.com.galneto.galneto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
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
 * registration to reach the Parse server. The Pixabay stand-in serves the search screens. Run by
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        PixabayServer pixabay = new PixabayServer(new File("stubs/pixabay"));
        Public.PIXABAY_URL = pixabay.baseUrl();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = home.getWindow().getDecorView();
        System.out.println("Home screen shows:");
        print(screen);

        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        for (int i = 0; i < 300 && installation.getObjectId() == null; i++) {
            shadowOf(home.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Installation " + installation.getObjectId() + " saved with device token "
                + installation.getString("deviceToken"));
        pixabay.stop();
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
