/*
 * Shows one piece of content full screen: either a bitmap handed over through
 * Public.imagemMostrada, or a video played from a path given in the launching intent. It later
 * reveals viewLoser, after a delay in seconds taken from the intent or when the video ends.
 * Pressing the click area raises viewSuperior; a quick tap hides it again, while holding for two
 * seconds keeps it up and schedules the interstitial ad two seconds after that. Timer callbacks
 * run off the main thread, so each one posts its view changes through runOnUiThread, and onDestroy
 * cancels the timers that are still pending.
 */
package br.com.galneto.galneto;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class Galneto extends Activity {

    ImageView imagemMostrada;
    View viewLoser;
    VideoView videoView;
    String videoLink = "";
    /**
     * True shows the bitmap and false plays the video; it is read from the intent with true as the
     * default.
     */
    boolean isImagem = true;
    /**
     * Cleared once a press has been held for two seconds, which stops the click that ends that
     * press from hiding viewSuperior.
     */
    boolean tirarViewSuperior = true;
    Timer timerClique;
    Timer timerLoser;
    /**
     * Delay in seconds before viewLoser appears; zero or less schedules nothing.
     */
    int segundos;
    View viewSuperior,clickArea;
    boolean mostrarLoserFinalDoVideo = false;
    private InterstitialAd mInterstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.galneto);

        imagemMostrada = (ImageView) findViewById(R.id.galneto_imagem);
        viewLoser = findViewById(R.id.galneto_loser);
        viewSuperior = findViewById(R.id.galneto_upper);
        clickArea = findViewById(R.id.galneto_clickarea);
        videoView = (VideoView) findViewById(R.id.videoView);

        TextView textView = (TextView) findViewById(R.id.textView);
        Typeface typeface = TypefaceUtils.load(getAssets(), "fonts/Metropolis-SemiBold.otf");
        textView.setTypeface(typeface);


        // Missing extras give image mode and a delay of 0, so no loser timer is started.
        isImagem = getIntent().getBooleanExtra("isImagem",true);
        segundos = getIntent().getIntExtra("segundos",0);

        if(!isImagem) {
            videoLink = getIntent().getStringExtra("videoLink");
            // Only read in video mode; in image mode the flag stays false and no completion
            // listener is set.
            mostrarLoserFinalDoVideo = getIntent().getBooleanExtra("mostrarLoserFinalDoVideo",false);
        }

        System.out.println("GALNETO INIT WITH: " + isImagem + " | " + videoLink);


        if(isImagem) {
            // The bitmap must already be in Public.imagemMostrada before this activity starts,
            // because nothing here loads it.
            imagemMostrada.setImageBitmap(Public.imagemMostrada);
            videoView.setVisibility(View.INVISIBLE);
            imagemMostrada.setVisibility(View.VISIBLE);
        } else {
            videoView.setVisibility(View.VISIBLE);
            imagemMostrada.setVisibility(View.INVISIBLE);
            videoView.setVideoPath(videoLink);
            videoView.start();

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if(mostrarLoserFinalDoVideo){
                        viewLoser.setVisibility(View.VISIBLE);
                    }
                }
            });
        }


        // Both overlays start hidden; the completion listener and the loser timer only fire after
        // onCreate returns, so they act after these calls.
        viewLoser.setVisibility(View.INVISIBLE);
        viewSuperior.setVisibility(View.INVISIBLE);

        if(segundos > 0) {

            // The delay is converted to milliseconds, so segundos = 5 schedules the task at 5000
            // ms; the timer is kept in timerLoser so that onDestroy can cancel it.
            timerLoser = new Timer();
            timerLoser.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewLoser.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, segundos * 1000);
        }


        // segurar o toque por 2 segundos mantém a view superior e mostra o anúncio 2 segundos depois
        clickArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Every press starts out as a tap that will hide viewSuperior on release,
                    // until the two-second task below clears this flag.
                    tirarViewSuperior = true;
                    viewSuperior.setVisibility(View.VISIBLE);

                    // A new press cancels the hold timer of the press before.
                    if(timerClique != null) {
                        timerClique.cancel();
                    }
                    timerClique = new Timer();

                    TimerTask tarefaAtrasada = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // From here the release neither hides viewSuperior nor cancels
                                    // timerClique, so the view stays up.
                                    tirarViewSuperior = false;

                                    final Timer timerAnuncio = new Timer();
                                    timerAnuncio.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // A one-shot timer: ending it here frees its thread.
                                            timerAnuncio.cancel();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The ad loads asynchronously and this task can fire
                                                    // after the screen has closed, so the ad shows only
                                                    // when it is loaded and the activity is alive. For a
                                                    // press at t=0 held past 2 s, the ad comes at t=4 s.
                                                    if (mInterstitialAd.isLoaded() && !isDestroyed()) {
                                                        mInterstitialAd.show();
                                                    }
                                                }
                                            });
                                        }
                                    }, 2000);
                                }
                            });
                        }
                    };

                    timerClique.schedule(tarefaAtrasada, 2000);
                }

                // Returning false leaves the event unconsumed, so the view still delivers its
                // click, and the click listener below relies on that click to end a short press.
                return false;
            }
        });

        clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A press released before two seconds hides viewSuperior and cancels the pending
                // hold task; timerClique was set by the ACTION_DOWN that came before this click.
                if(tirarViewSuperior) {
                    viewSuperior.setVisibility(View.INVISIBLE);
                    timerClique.cancel();
                }
            }
        });


        // The ad object is assigned after the listeners are set, but touches are only handled once
        // onCreate has returned, so the hold task finds it assigned.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // After an ad is dismissed, a fresh one is requested so that a later long press
                // can show another.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    // Pending timers end with the screen, so no thread keeps it alive.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timerLoser != null) {
            timerLoser.cancel();
        }
        if (timerClique != null) {
            timerClique.cancel();
        }
    }
}
