/*
 * Home screen: it initialises Mobile Ads, applies asset fonts to the title and to three buttons,
 * and wires each button to start its own activity. It also registers this device's Parse
 * installation for push, storing the sender ID, the Firebase instance token and the push type
 * before saving in the background. The banner ad is requested again on every onResume, including
 * the first one after onCreate.
 */
package br.com.galneto.galneto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.ParseInstallation;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class MainActivity extends Activity {

    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, ahead of inflating the AdView that the layout contains.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        setContentView(R.layout.activity_main);

        final TextView titulo = (TextView) findViewById(R.id.home_titulo);
        final Button imagem = (Button) findViewById(R.id.home_escolherimagem);
        final Button video = (Button) findViewById(R.id.home_escolhervideo);
        final Button mao = (Button) findViewById(R.id.home_abrirmao);

        mAdView = (AdView) findViewById(R.id.adView);

        titulo.setTypeface(TypefaceUtils.load(getAssets(), "fonts/Exo-Medium.otf"));
        imagem.setTypeface(TypefaceUtils.load(getAssets(), "fonts/Metropolis-Medium.otf"));
        video.setTypeface(TypefaceUtils.load(getAssets(), "fonts/Metropolis-Medium.otf"));
        mao.setTypeface(TypefaceUtils.load(getAssets(), "fonts/Metropolis-Medium.otf"));

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent escolherVideoActivity = new Intent(MainActivity.this, EscolherVideo.class);
                startActivity(escolherVideoActivity);
            }
        });

        imagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent escolherImagemActivity = new Intent(MainActivity.this, EscolherImagem.class);
                startActivity(escolherImagemActivity);
            }
        });

        mao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent abrirMaoActivity = new Intent(MainActivity.this, AbrirMao.class);
                startActivity(abrirMaoActivity);
            }
        });

        // Every call here changes the same current installation; nothing is sent until
        // saveInBackground at the end, which does not block onCreate.
        ParseInstallation.getCurrentInstallation().put("GCMSenderId", "YOUR_GCM_SENDER_ID");
        ParseInstallation.getCurrentInstallation().setDeviceToken(FirebaseInstanceId.getInstance().getToken());
        ParseInstallation.getCurrentInstallation().setPushType("gcm");
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }


    @Override
    protected void onResume() {
        super.onResume();

        AdRequest adRequest =new AdRequest.Builder().build();
        // Reloading here fetches a new banner each time the user comes back to this screen;
        // mAdView is set in onCreate, which always runs first.
        mAdView.loadAd(adRequest);
    }
}
