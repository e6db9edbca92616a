package br.com.galneto.galneto;

import android.graphics.Bitmap;

/**
 * Shared static state. The bitmap shown by Galneto is passed through here rather than in the
 * intent.
 */
public class Public {
    public static String PIXABAY_KEY = "YOUR_PIXABAY_KEY";
    public static Bitmap imagemMostrada;
}
