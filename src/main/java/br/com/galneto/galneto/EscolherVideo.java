/*
 * Lets the user pick a video to pass to the Galneto screen, from three sources: a typed search
 * against a remote video API, the device gallery, or a new camera recording. Typing cancels any
 * running search request, sends a new one, and fills the shared videos list and linkForPosition
 * map, which the nested adapter reads. Each row loads its own thumbnail in the background the
 * first time it is drawn. Gallery and camera requests first ask for runtime permissions, and the
 * flow then continues in onRequestPermissionsResult and onActivityResult. Every path ends in a
 * seconds dialog whose choice goes into the Intent extras.
 */
package br.com.galneto.galneto;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialcamera.MaterialCamera;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Holds the search state and the request codes that tie the permission callbacks and activity
 * results back to the menu choice that started them.
 */
public class EscolherVideo extends AppCompatActivity {

    /**
     * Request code for the gallery pick, matched in onActivityResult.
     */
    static final int RESULT_LOAD_IMAGE = 108;
    /**
     * Request code for the gallery permission request. It is only matched in
     * onRequestPermissionsResult.
     */
    static final int REQUEST_GALLERY_AUTHO = 110;
    /**
     * Used both as the camera permission request code and as the MaterialCamera activity request
     * code. These come back through different callbacks, so they do not clash.
     */
    private static final int CAMERA_RQ = 6969;

    String mCurrentPhotoPath;
    EditText procurador;
    ListView lista;
    Button procurarGaleriaTirarFoto;
    AVLoadingIndicatorView loader;
    LinearLayout viewInicial;
    /**
     * Holds the last chosen path or URI string. It is written by the camera result and the gallery
     * result, and read later inside their dialog callbacks.
     */
    String galleryPhotoPath;
    /**
     * The search request in flight, kept so the next keystroke can cancel it.
     */
    JSONApi jsonAPIAtual;

    /**
     * Shared with the adapter: each row's position is its index here.
     */
    List<Video> videos = new LinkedList<>();
    /**
     * Maps a hit URL to its index in videos, so a thumbnail task can find its entry. If a URL
     * appears twice, the later index wins.
     */
    Map<String, Integer> linkForPosition = new HashMap<>();
    AdapterEscolherVideo adapterEscolherVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.escolher_imagem);

        procurador = findViewById(R.id.digitar);
        lista = findViewById(R.id.lista);
        procurarGaleriaTirarFoto = findViewById(R.id.home_escolherimagem2);
        loader = findViewById(R.id.indicador);
        viewInicial = findViewById(R.id.viewInicial);
        TextView aviso = findViewById(R.id.aviso);
        aviso.setText(R.string.texto1);

        procurador.setTypeface(TypefaceUtils.load(getAssets(), "fonts/Metropolis-Light.otf"));
        aviso.setTypeface(TypefaceUtils.load(getAssets(), "fonts/Metropolis-Regular.otf"));
        procurarGaleriaTirarFoto.setTypeface(TypefaceUtils.load(getAssets(), "fonts/Metropolis-Medium.otf"));

        procurarGaleriaTirarFoto.setText(R.string.texto2);
        procurador.setHint(R.string.texto3);

        // Start state: only the intro view shows, until text is typed.
        viewInicial.setVisibility(View.VISIBLE);
        lista.setVisibility(View.INVISIBLE);
        loader.setVisibility(View.INVISIBLE);
        adapterEscolherVideo = new AdapterEscolherVideo(EscolherVideo.this);
        lista.setAdapter(adapterEscolherVideo);
        lista.setDivider(null);

        procurador.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The old results are cleared before the empty check, so erasing the text also
                // drops the previous hits.
                videos.clear();
                linkForPosition.clear();
                viewInicial.setVisibility(View.INVISIBLE);
                lista.setVisibility(View.INVISIBLE);
                loader.setVisibility(View.VISIBLE);

                // Empty text is a reset rather than a search: the loader is hidden again, the
                // intro view comes back, and no request is sent.
                if (s.toString().length() == 0) {
                    loader.setVisibility(View.INVISIBLE);
                    lista.setVisibility(View.INVISIBLE);
                    viewInicial.setVisibility(View.VISIBLE);
                    return;
                }

                // Uri.encode escapes the query for the URL, so "cat video" becomes "cat%20video".
                String literal = Uri.encode(s.toString());
                String link = Public.PIXABAY_URL + "videos/?key=" + Public.PIXABAY_KEY + "&q=" + literal + "&per_page=200";

                // Cancels the previous request so an older, slower reply is less likely to land
                // after a newer one. Each keystroke therefore replaces the one before it.
                if (jsonAPIAtual != null)
                    jsonAPIAtual.cancel(true);

                HashMap<String, Object> postParameters = new HashMap<>();
                jsonAPIAtual = new JSONApi(link, null, postParameters, JSONApi.METODO_GET, new JSONApi.JSONApiResponse() {
                    @Override
                    public void JSONApiResponse(JSONObject json) {
                        try {
                            // The reply's hits array is parsed. If any expected key is missing, a
                            // JSONException is thrown, the loop stops and the UI update below is
                            // skipped, so the loader stays visible.
                            JSONArray jsonArray = json.getJSONArray("hits");
                            videos.clear();
                            // Cleared again because the lists may have changed since the keystroke
                            // that started this request.
                            linkForPosition.clear();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject hit = jsonArray.getJSONObject(i);
                                // Each hit contributes only its medium-size video URL. The row
                                // starts unloaded, with no bitmap, so the adapter will fetch its
                                // thumbnail.
                                String hit_link = hit.getJSONObject("videos").getJSONObject("medium").getString("url");
                                Video video = new Video(hit_link, false, null);
                                // The index is recorded before the add, so it equals the new
                                // element's index: the first hit maps to 0, the second to 1.
                                linkForPosition.put(hit_link, videos.size());
                                videos.add(video);
                            }

                            // runOnUiThread makes sure the view changes and the adapter refresh
                            // run on the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loader.setVisibility(View.GONE);
                                    lista.setVisibility(View.VISIBLE);
                                    viewInicial.setVisibility(View.GONE);
                                    adapterEscolherVideo.reloadData();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                jsonAPIAtual.execute();
            }
        });

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Rows whose thumbnail has not loaded ignore clicks. Once a row is loaded, its
                // link holds the resolved address written by the thumbnail task.
                if (videos.get(position).isLoaded) {
                    AlertDialog.show(true, new AlertDialog.SegundosDelegate() {
                        @Override
                        public void onProsseguirPressed(int segundos_escolhido) {
                            Intent intent = new Intent(EscolherVideo.this, Galneto.class);
                            intent.putExtra("isImagem", false);
                            intent.putExtra("videoLink", videos.get(position).link);

                            // The dialog value 100 is sent as 0 seconds together with the
                            // mostrarLoserFinalDoVideo flag. Any other value is passed through
                            // unchanged.
                            if (segundos_escolhido == 100) {
                                intent.putExtra("segundos", 0);
                                intent.putExtra("mostrarLoserFinalDoVideo", true);
                            } else {
                                intent.putExtra("segundos", segundos_escolhido);
                            }

                            EscolherVideo.this.startActivity(intent);
                        }
                    }, getSupportFragmentManager());
                }
            }
        });

        procurarGaleriaTirarFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(EscolherVideo.this, v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.escolherGaleria:

                                // From Android M on, the picker opens only after the user grants
                                // the permission, in onRequestPermissionsResult. Older versions
                                // grant permissions at install, so the picker opens at once,
                                // without the MIME extra that the other path adds.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_GALLERY_AUTHO);
                                } else {
                                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                                }

                                return true;
                            case R.id.tirarNovaFoto:

                                // Same split as the gallery case. On M and later, the camera
                                // starts from onRequestPermissionsResult once the camera and audio
                                // permissions are granted.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, CAMERA_RQ);
                                } else {
                                    // The recording comes back through onActivityResult with
                                    // CAMERA_RQ.
                                    new MaterialCamera(EscolherVideo.this)
                                            .allowRetry(false) // whether or not 'Retry' is visible during playback
                                            .autoSubmit(false) // whether or not user is allowed to playback videos after recording
                                            .primaryColorAttr(R.attr.colorPrimary) // theme color attribute value used for toolbar, control background, etc.
                                            .showPortraitWarning(false) // whether or not a warning is displayed if the user presses record in portrait orientation
                                            .defaultToFrontFacing(false) // whether or not the camera will initially show the front facing camera
                                            .retryExits(false) // if true, the 'Retry' button in the playback screen will exit Material Camera instead of retrying (use data returned in the resulting Intent)
                                            .restartTimerOnRetry(false) // if true, the capture timer is restarted when 'Retry' is pressed
                                            .continueTimerInPlayback(false) // if true, the countdown timer will continue to go down during playback, rather than pausing.
                                            .videoEncodingBitRate(1024000) // set a custom bit rate for video recording.
                                            .audioEncodingBitRate(50000) // set a custom bit rate for audio recording.
                                            .videoFrameRate(30) // set a custom frame rate (FPS) for video recording.
                                            .qualityProfile(6)
                                            .videoPreferredHeight(720)
                                            .videoPreferredAspect(4f / 3f)
                                            .maxAllowedFileSize(1024 * 1024 * 6) // Sets a custom maximum file size (in bytes), stopping recording if exceeded.
                                            .iconRecord(R.drawable.mcam_action_capture)
                                            .iconStop(R.drawable.mcam_action_stop)
                                            .iconFrontCamera(R.drawable.mcam_camera_front)
                                            .iconRearCamera(R.drawable.mcam_camera_rear)
                                            .iconPlay(R.drawable.evp_action_play)
                                            .iconPause(R.drawable.evp_action_pause)
                                            .iconRestart(R.drawable.evp_action_restart)
                                            .labelRetry(R.string.cancelar)
                                            .labelConfirm(R.string.enviarvideo)
                                            .audioDisabled(false)
                                            .start(CAMERA_RQ);
                                }

                                return true;
                            default:
                                return false;
                        }
                    }
                });
                // The menu must be inflated before show, otherwise the popup has no items.
                popup.inflate(R.menu.tirar_foto_popup);
                popup.show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("RECEBIDO AUTORIZACAO NA MEU PERFIL FRAG");
        System.out.println(requestCode);
        System.out.println(grantResults);

        // Only grantResults[0] is checked, which is READ_EXTERNAL_STORAGE because it comes first
        // in the array built for this request.
        if (requestCode == REQUEST_GALLERY_AUTHO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            System.out.println("Recebido a autorização");
            // ACTION_PICK on the images URI, which is narrowed to images and videos through the
            // type and extra below.
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // A MIME type holds one kind, so the video kind goes in the extra.
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            startActivityForResult(i, RESULT_LOAD_IMAGE);
        }

        // The camera is started once the camera and microphone permissions are granted.
        if (requestCode == CAMERA_RQ && checkPermission(Manifest.permission.CAMERA)
                && checkPermission(Manifest.permission.RECORD_AUDIO)) {
            // Uses the same settings as the pre-M branch in onCreate. The maximum file size is
            // 1024 * 1024 * 6 = 6,291,456 bytes.
            new MaterialCamera(this)
                    .allowRetry(false) // whether or not 'Retry' is visible during playback
                    .autoSubmit(false) // whether or not user is allowed to playback videos after recording
                    .primaryColorAttr(R.attr.colorPrimary) // theme color attribute value used for toolbar, control background, etc.
                    .showPortraitWarning(false) // whether or not a warning is displayed if the user presses record in portrait orientation
                    .defaultToFrontFacing(false) // whether or not the camera will initially show the front facing camera
                    .retryExits(false) // if true, the 'Retry' button in the playback screen will exit Material Camera instead of retrying (use data returned in the resulting Intent)
                    .restartTimerOnRetry(false) // if true, the capture timer is restarted when 'Retry' is pressed
                    .continueTimerInPlayback(false) // if true, the countdown timer will continue to go down during playback, rather than pausing.
                    .videoEncodingBitRate(1024000) // set a custom bit rate for video recording.
                    .audioEncodingBitRate(50000) // set a custom bit rate for audio recording.
                    .videoFrameRate(30) // set a custom frame rate (FPS) for video recording.
                    .qualityProfile(6)
                    .videoPreferredHeight(720)
                    .videoPreferredAspect(4f / 3f)
                    .maxAllowedFileSize(1024 * 1024 * 6) // Sets a custom maximum file size (in bytes), stopping recording if exceeded.
                    .iconRecord(R.drawable.mcam_action_capture)
                    .iconStop(R.drawable.mcam_action_stop)
                    .iconFrontCamera(R.drawable.mcam_camera_front)
                    .iconRearCamera(R.drawable.mcam_camera_rear)
                    .iconPlay(R.drawable.evp_action_play)
                    .iconPause(R.drawable.evp_action_pause)
                    .iconRestart(R.drawable.evp_action_restart)
                    .labelRetry(R.string.cancelar)
                    .labelConfirm(R.string.enviarvideo)
                    .audioDisabled(false)
                    .start(CAMERA_RQ);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A finished recording goes straight to the dialog. The result's data string is read only
        // when the user confirms.
        if (requestCode == CAMERA_RQ && resultCode == Activity.RESULT_OK) {
            AlertDialog.show(true, new AlertDialog.SegundosDelegate() {
                @Override
                public void onProsseguirPressed(int segundos_escolhido) {
                    galleryPhotoPath = data.getDataString();
                    Intent intent = new Intent(EscolherVideo.this, Galneto.class);
                    intent.putExtra("isImagem", false);
                    intent.putExtra("videoLink", galleryPhotoPath);
                    if (segundos_escolhido == 100) {
                        intent.putExtra("segundos", 0);
                        intent.putExtra("mostrarLoserFinalDoVideo", true);
                    } else {
                        intent.putExtra("segundos", segundos_escolhido);
                    }
                    EscolherVideo.this.startActivity(intent);
                }
            }, getSupportFragmentManager());
        }

        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            // Moves to the single row the query returns, before any column is read.
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            galleryPhotoPath = cursor.getString(columnIndex);
            cursor.close();

            // Images are decoded, rotated and shown in the dialog. Videos are handed on by their
            // file path.
            if (selectedImage.toString().contains("image")) {
                try {
                    setPic(galleryPhotoPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (selectedImage.toString().contains("video")) {
                System.out.println("Handling video..." + galleryPhotoPath);
                AlertDialog.show(true, new AlertDialog.SegundosDelegate() {
                    @Override
                    public void onProsseguirPressed(int segundos_escolhido) {

                        Intent intent = new Intent(EscolherVideo.this, Galneto.class);
                        intent.putExtra("isImagem", false);
                        intent.putExtra("videoLink", galleryPhotoPath);
                        if (segundos_escolhido == 100) {
                            intent.putExtra("segundos", 0);
                            intent.putExtra("mostrarLoserFinalDoVideo", true);
                        } else {
                            intent.putExtra("segundos", segundos_escolhido);
                        }
                        EscolherVideo.this.startActivity(intent);
                    }
                }, getSupportFragmentManager());
            }
        }
    }

    /**
     * Decodes the picked image downsampled toward about 1000 px, turns it upright according to its
     * EXIF orientation, and hands it to Galneto after the dialog.
     */
    private void setPic(String imagePath) throws IOException {

        final int targetW = 1000;
        final int targetH = 1000;

        // SE FOR TROCAR DE PONTO, MITIGAR A ROTACAO PELO ExifInterface
        System.out.println("TARGET W: " + targetW);
        System.out.println("TARGET H: " + targetH);

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();

        // The first pass reads only the dimensions, with no pixel memory allocated.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Integer division, with the smaller factor winning. A 4000x3000 photo gives min(4, 3) =
        // 3, which the decoder rounds down to a power of two, 2, giving 2000x1500. An 800x600
        // photo gives 0, which the decoder treats as 1, so it is decoded at full size.
        int ratio = Math.min(photoW / targetW, photoH / targetH);

        // The second pass decodes the pixels, using the sample size computed above.
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = ratio;
        bmOptions.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);

        ExifInterface ei = new ExifInterface(imagePath);
        // A missing tag reads as UNDEFINED. That value, like normal and mirrored orientations,
        // matches no case below, so the bitmap is kept as decoded.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotateImage(bitmap, 90.0f);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotateImage(bitmap, 180.0f);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotateImage(bitmap, 270.0f);
                break;
        }
        // The bitmap variable is reassigned above, so a final copy is needed for the anonymous
        // delegate to capture it.
        final Bitmap bitmapFINAL = bitmap;

        // Uses the show overload without the leading boolean that the video paths pass.
        AlertDialog.show(new AlertDialog.SegundosDelegate() {
            @Override
            public void onProsseguirPressed(int segundos_escolhido) {
                // The bitmap reaches Galneto through the static Public.imagemMostrada field, not
                // through the Intent. Only the isImagem flag and the seconds go in extras.
                Public.imagemMostrada = bitmapFINAL;
                Intent intent = new Intent(EscolherVideo.this, Galneto.class);
                intent.putExtra("isImagem", true);
                intent.putExtra("segundos", segundos_escolhido);
                EscolherVideo.this.startActivity(intent);
            }
        }, getSupportFragmentManager());
    }

    /**
     * Returns a new bitmap rotated by angle degrees, using filtering. For 90 and 270 the width and
     * height swap, so 4000x3000 becomes 3000x4000.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * True only when the permission is currently granted to this app's process.
     */
    private boolean checkPermission(String permission) {
        return checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * One search result row. link starts as the hit URL and becomes the resolved address after
     * loading. isLoading stops a second thumbnail task from starting when the row is drawn again
     * before the first task ends.
     */
    class Video {
        String link;
        boolean isLoaded;
        Bitmap imagem;
        boolean isLoading;

        Video(String link, boolean isLoaded, @Nullable Bitmap bitmap) {
            this.link = link;
            this.isLoaded = isLoaded;
            this.imagem = bitmap;
            isLoading = false;
        }
    }

    /**
     * Draws the shared videos list. Rows with no thumbnail yet start a background load and show a
     * spinner until the list is refreshed.
     */
    public class AdapterEscolherVideo extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public AdapterEscolherVideo(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Makes the list view call getView again for the visible rows. It is used after a search
         * and after each thumbnail load.
         */
        public void reloadData() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int i) {
            // Items are never looked up through the adapter. Clicks index videos directly by
            // position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            System.out.println(i);
            ViewHolder holder;
            // Reuses a recycled row only if it carries this adapter's holder. Otherwise a new row
            // is inflated and its child views are cached in a holder.
            if (view != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.adapter_escolher_video, viewGroup, false);
                holder = new ViewHolder();
                holder.imagem = (ImageView) view.findViewById(R.id.adapter_escolher_image);
                holder.holder = (RelativeLayout) view.findViewById(R.id.adapter_escolher_holder);
                holder.loader = (AVLoadingIndicatorView) view.findViewById(R.id.adapter_escolher_indicador);
                holder.viewVideo = (RelativeLayout) view.findViewById(R.id.adapter_escolher_video);

                view.setTag(holder);
            }

            // Clips the row's children to the outline of the holder view, so the image follows the
            // shape of its background.
            holder.holder.setClipToOutline(true);

            if (videos.get(i).isLoaded) {
                holder.imagem.setImageBitmap(videos.get(i).imagem);
                holder.loader.setVisibility(View.INVISIBLE);
                holder.imagem.setVisibility(View.VISIBLE);
                holder.viewVideo.setVisibility(View.VISIBLE);
            } else {
                // Clears any bitmap left from the row this view showed before it was recycled.
                holder.imagem.setImageBitmap(null);
                holder.loader.setVisibility(View.VISIBLE);
                holder.imagem.setVisibility(View.INVISIBLE);
                holder.viewVideo.setVisibility(View.INVISIBLE);

                // Only the first draw of an unloaded row starts a task. If the task throws before
                // isLoaded is set, isLoading stays true, so that row keeps its spinner and no new
                // task starts for it.
                if (!videos.get(i).isLoading) {
                    videos.get(i).isLoading = true;
                    final String link = videos.get(i).link;
                    // The hit URL is still the key here because link is replaced only after
                    // loading. Unboxing the Integer needs the URL to be in the map, which holds
                    // for every link put in by the search callback.
                    final int positionLink = linkForPosition.get(link);
                    final Video video = videos.get(positionLink);
                    // doInBackground runs off the main thread and onPostExecute runs on it. With
                    // execute(), tasks run one after another, so thumbnails load in order of first
                    // display.
                    new AsyncTask<Void, Void, Void>() {
                        Bitmap bitmap;

                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                // Read the redirect target instead of following it
                                URL v_url = new URL(link);
                                // getHeaderField opens the connection implicitly. With redirects
                                // off it returns the Location of the redirect response, or null
                                // when there is none.
                                HttpURLConnection huc = (HttpURLConnection) v_url.openConnection();
                                huc.setInstanceFollowRedirects(false);
                                System.out.println("REDIRECTED URL: " + huc.getHeaderField("Location"));

                                FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
                                mmr.setDataSource(huc.getHeaderField("Location"));

                                // The embedded cover art is tried first. If there is none, or it
                                // does not decode, a frame chosen by the retriever is used
                                // instead.
                                byte[] data = mmr.getEmbeddedPicture();
                                if (data != null) {
                                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                }
                                if (bitmap == null) {
                                    bitmap = mmr.getFrameAtTime();
                                }

                                mmr.release();

                                // Written to the entry taken above: if a newer search replaced the
                                // list while this ran, the new result at positionLink is left alone.
                                video.imagem = bitmap;
                                video.isLoaded = true;
                                // The resolved address replaces the hit URL, so a click on this
                                // row sends that address to Galneto.
                                video.link = huc.getHeaderField("Location");
                                huc.disconnect();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // The list is refreshed even after a failure, so rows that did load
                            // show their bitmap and the rest keep their spinner.
                            reloadData();
                        }
                    }.execute();
                }
            }

            return view;
        }

        /**
         * Caches a row's child views so findViewById runs only when a row is first inflated.
         */
        private class ViewHolder {
            public ImageView imagem;
            public RelativeLayout holder;
            public RelativeLayout viewVideo;
            public AVLoadingIndicatorView loader;
        }
    }
}
