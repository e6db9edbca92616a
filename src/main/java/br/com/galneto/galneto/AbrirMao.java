/*
 * Runs a timed screen built from viewLoser, viewSuperior and a touch area. viewLoser appears 3
 * seconds after creation. A press on the touch area shows viewSuperior and starts a 2-second hold
 * timer. If the finger lifts before that timer fires, the click listener hides viewSuperior again
 * and cancels the timer; the click arrives because the touch listener returns false. A hold past 2
 * seconds clears tirarViewSuperior, so the release leaves viewSuperior in place, and 2 seconds
 * later an interstitial ad shows if one is loaded. The ad is loaded in onCreate and reloaded each
 * time it closes.
 */
package br.com.galneto.galneto;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class AbrirMao extends AppCompatActivity {
    View viewLoser;
    View viewSuperior;
    View clickArea;
    Timer timer;
    Timer timerClique;
    /**
     * True while the current press is younger than 2 seconds. The click listener hides
     * viewSuperior and cancels the hold timer only while this is true.
     */
    boolean tirarViewSuperior = true;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abrirmao);

        viewLoser = findViewById(R.id.galneto_loser);
        viewSuperior = findViewById(R.id.galneto_upper);
        clickArea = findViewById(R.id.galneto_clickarea);
        TextView title = (TextView) findViewById(R.id.textView);
        Typeface typeface = TypefaceUtils.load(getAssets(), "fonts/Metropolis-SemiBold.otf");
        title.setTypeface(typeface);

        // Both views start hidden: viewLoser waits for the 3000 ms timer below, and viewSuperior
        // waits for a press.
        viewLoser.setVisibility(View.INVISIBLE);
        viewSuperior.setVisibility(View.INVISIBLE);

        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the Timer's own thread, so the view change is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewLoser.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        timer.schedule(task, 3000);

        // Ao tocar, mostra a mao superior; apos 2 segundos ela fica fixa e, 2 segundos depois, mostra o anuncio.
        clickArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Reset on every press, so a press after an earlier completed hold can again
                    // be undone by an early release.
                    tirarViewSuperior = true;
                    viewSuperior.setVisibility(View.VISIBLE);

                    // A new press cancels the hold timer of the press before.
                    if (timerClique != null) {
                        timerClique.cancel();
                    }
                    timerClique = new Timer();

                    TimerTask tarefa = new TimerTask() {
                        @Override
                        public void run() {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // From here on a release leaves viewSuperior visible. Example:
                                    // a press at 0 s fires this at 2 s, and the ad check below
                                    // runs at 4 s.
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

                                                    // timerAnuncio is not among the timers cancelled in
                                                    // onDestroy, so isDestroyed() keeps show() from
                                                    // running once the screen has closed.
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
                    timerClique.schedule(tarefa, 2000);
                }
                // Returning false lets the view keep handling the touch, which is how the release
                // reaches the click listener below.
                return false;
            }
        });

        clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tirarViewSuperior) {
                    viewSuperior.setVisibility(View.INVISIBLE);
                    // timerClique was created by the ACTION_DOWN that came before this click.
                    timerClique.cancel();
                }
            }
        });

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // The next completed hold then finds a freshly loaded ad.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    // Pending timers end with the screen, so no thread keeps it alive.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        if (timerClique != null) {
            timerClique.cancel();
        }
    }
}
