package br.com.galneto.galneto;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;

/**
 * The app's start: sets up the image loader used by the search lists and the Parse client used
 * for push registration.
 */
public class GalnetoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(Public.PARSE_APPLICATION_ID)
                .clientKey(Public.PARSE_CLIENT_KEY)
                .server(Public.PARSE_SERVER_URL)
                .build());
    }
}
