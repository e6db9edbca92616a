/*
 * Shows a dialog of delay choices and hands the chosen number of seconds to a SegundosDelegate. A
 * caller uses one of the static show methods. Each sets the delegate, and the second also sets the
 * isVideo flag, on a new instance before showing it. onCreateView then styles and wires the
 * buttons, each of which dismisses the dialog and passes its fixed value. The "when the video
 * ends" button is visible only when isVideo is true. It reports 100, a marker value that
 * EscolherImagem turns into a zero delay plus the mostrarLoserFinalDoVideo extra.
 */
package br.com.galneto.galneto;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class AlertDialog extends DialogFragment {

    private SegundosDelegate delegate;
    /**
     * Defaults to false, so the overload without the flag never shows the video-end button.
     */
    private boolean isVideo=false;

    /**
     * For images: isVideo stays false and only the fixed delays are offered.
     */
    public static void show (SegundosDelegate delegate,
                             FragmentManager fragmentManager){
        AlertDialog alertDialog = new AlertDialog();
        alertDialog.delegate=delegate;
        alertDialog.show(fragmentManager,"");
    }

    public static void show (boolean isVideo,SegundosDelegate delegate,
                             FragmentManager fragmentManager){
        AlertDialog alertDialog = new AlertDialog();
        alertDialog.delegate=delegate;
        alertDialog.isVideo=isVideo;
        alertDialog.show(fragmentManager,"");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept through a rotation, so the delegate and isVideo stay set.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // Closing the old window on a rotation must not dismiss the retained fragment.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.proh_alert_dialog,container);
        // requestFeature must run before the window's content is set. DialogFragment sets that
        // content after onCreateView returns, so calling it here is early enough.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        LinearLayout holder = (LinearLayout)view.findViewById(R.id.proha_holder);
        // The window background is made transparent on the next line, so the holder's clipped
        // outline is what gives the dialog its visible shape.
        holder.setClipToOutline(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView titulo = (TextView)view.findViewById(R.id.a_d_titulo);
        TextView subtitulo = (TextView)view.findViewById(R.id.a_d_subtitulo);
        Button segundos3 = (Button)view.findViewById(R.id.a_d_3segundos);
        Button segundos5 = (Button)view.findViewById(R.id.a_d_5segundos);
        Button segundos10 = (Button)view.findViewById(R.id.a_d_10segundos);
        Button segundos30 = (Button)view.findViewById(R.id.a_d_30segundos);
        Button segundos60 = (Button)view.findViewById(R.id.a_d_60segundos);
        Button quandoVideoAcabar = (Button)view.findViewById(R.id.a_d_quandovideoacabar);

        titulo.setTypeface(TypefaceUtils.load(
                getActivity().getAssets(), "fonts/Metropolis-SemiBold.otf"));
        subtitulo.setTypeface(TypefaceUtils.load(
                getActivity().getAssets(), "fonts/Metropolis-Regular.otf"));

        segundos3.setTypeface(TypefaceUtils.load(
                getActivity().getAssets(), "fonts/Metropolis-SemiBold.otf"));
        segundos5.setTypeface(TypefaceUtils.load(
                getActivity().getAssets(), "fonts/Metropolis-SemiBold.otf"));
        segundos10.setTypeface(TypefaceUtils.load(
                getActivity().getAssets(), "fonts/Metropolis-SemiBold.otf"));
        segundos30.setTypeface(TypefaceUtils.load(
                getActivity().getAssets(), "fonts/Metropolis-SemiBold.otf"));
        segundos60.setTypeface(TypefaceUtils.load(
                getActivity().getAssets(), "fonts/Metropolis-SemiBold.otf"));
        quandoVideoAcabar.setTypeface(TypefaceUtils.load(
                getActivity().getAssets(), "fonts/Metropolis-SemiBold.otf"));

        // GONE, not INVISIBLE, so the hidden button takes no space in the layout.
        if (!isVideo){
            quandoVideoAcabar.setVisibility(View.GONE);
        }

        segundos3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss() runs before the callback, so the dialog is already closing when the
                // delegate starts the next activity.
                dismiss();
                delegate.onProsseguirPressed(3);
            }
        });
        segundos5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                delegate.onProsseguirPressed(5);
            }
        });
        segundos10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                delegate.onProsseguirPressed(10);
            }
        });
        segundos30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                delegate.onProsseguirPressed(30);
            }
        });
        segundos60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                delegate.onProsseguirPressed(60);
            }
        });
        quandoVideoAcabar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // 100 is a marker, not a delay; a receiver has to test for it before treating the
                // value as seconds.
                delegate.onProsseguirPressed(100);
            }
        });

        return view;
    }

    /**
     * Implemented by the caller. segundos is 3, 5, 10, 30 or 60, or 100 from the video-end button.
     */
    public interface SegundosDelegate{
        void onProsseguirPressed(int segundos);
    }
}
