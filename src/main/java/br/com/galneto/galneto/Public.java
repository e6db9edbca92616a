package br.com.galneto.galneto;

import android.graphics.Bitmap;

/**
 * Shared static state. The bitmap shown by Galneto is passed through here rather than in the
 * intent.
 */
public class Public {
    public static String PIXABAY_KEY = "YOUR_PIXABAY_KEY";
    public static String PIXABAY_URL = "https://pixabay.com/api/";
    public static String PARSE_APPLICATION_ID = "galneto";
    public static String PARSE_CLIENT_KEY = "galneto-client-key";
    public static String PARSE_SERVER_URL = "http://127.0.0.1:1337/parse/";
    public static Bitmap imagemMostrada;
}
