/*
 * Each edit of the search field clears the result list and, for non-empty text, sends one search
 * request. The request's hits become Imagem entries in images, with each hit's index recorded in
 * linkForPosition. The list adapter draws a spinner for each entry and starts a background
 * download the first time a row is drawn, then reloads the list when that task finishes. A tap on
 * a loaded row, a camera shot or a gallery pick each lead to AlertDialog. The chosen delay goes to
 * Galneto as an intent extra; a bitmap is passed through Public.imagemMostrada and a video as a
 * file path. images and linkForPosition are shared by the search callback, the adapter and the
 * download tasks.
 */
package br.com.galneto.galneto;

import android.Manifest;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Lets the user find an image on Pixabay, take a photo, or pick gallery media. Then it asks for a
 * delay and opens Galneto.
 */
public class EscolherImagem extends AppCompatActivity{
    /**
     * Request code for the camera permission request and for MaterialCamera's start and result.
     */
    private final static int CAMERA_RQ_PICTURES = 6970;

    ListView lista;
    EditText procurador;
    Button procurarGaleriaTirarFoto;

    String mCurrentPhotoPath;

    AVLoadingIndicatorView loader;
    LinearLayout viewInicial;

    // estruturas
    JSONApi jsonAPIAtual;
    AdapterEscolherImagem adapterEscolherImagem;

    /**
     * One entry per search hit, in hit order; a list row's position is its index here.
     */
    List<Imagem> images = new LinkedList<>();
    /**
     * Maps each hit's URL to its index in images. With duplicate URLs the later index overwrites
     * the earlier one, so both rows resolve to the same entry.
     */
    Map<String, Integer> linkForPosition = new HashMap<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.escolher_imagem);

        // basico
        procurador = (EditText)findViewById(R.id.digitar);
        lista = (ListView)findViewById(R.id.lista);
        procurarGaleriaTirarFoto = (Button) findViewById(R.id.home_escolherimagem2);
        loader = (AVLoadingIndicatorView) findViewById(R.id.indicador);
        viewInicial = (LinearLayout) findViewById(R.id.viewInicial);
        TextView aviso = (TextView) findViewById(R.id.aviso);

        // fontes
        procurador.setTypeface(TypefaceUtils.load(
                getAssets(),"fonts/Metropolis-Light.otf"));
        aviso.setTypeface(TypefaceUtils.load(
                getAssets(),"fonts/Metropolis-Regular.otf"));
        procurarGaleriaTirarFoto.setTypeface(TypefaceUtils.load(
                getAssets(),"fonts/Metropolis-Medium.otf"));

        // estados iniciais
        viewInicial.setVisibility(View.VISIBLE);
        lista.setVisibility(View.INVISIBLE);
        loader.setVisibility(View.INVISIBLE);

        // adapter
        adapterEscolherImagem = new AdapterEscolherImagem(EscolherImagem.this);
        lista.setAdapter(adapterEscolherImagem);
        lista.setDivider(null);

        // Ouvindo palavras-chave
        procurador.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // reset estruturas
                images.clear();
                linkForPosition.clear();

                // atualizar componentes UI
                viewInicial.setVisibility(View.INVISIBLE);
                lista.setVisibility(View.INVISIBLE);
                loader.setVisibility(View.VISIBLE);

                // Empty text restores the starting view and sends no request.
                if (editable.toString().length() == 0) {
                    loader.setVisibility(View.INVISIBLE);
                    lista.setVisibility(View.INVISIBLE);
                    viewInicial.setVisibility(View.VISIBLE);
                    return;
                }

                // montar URL
                String palavra;
                try {
                    // URLEncoder turns a space into '+', which is swapped for %20: "red car"
                    // becomes "red%20car". A literal plus is already encoded as %2B, so the
                    // replace leaves it alone.
                    palavra = URLEncoder.encode(editable.toString(), "UTF-8").replace("+", "%20");
                } catch (UnsupportedEncodingException e) {
                    // The fallback escapes spaces only.
                    palavra = editable.toString().replace(" ", "%20");
                }
                // Asks for up to 200 hits in one page; no further pages are requested.
                String url = Public.PIXABAY_URL + "?key=" + Public.PIXABAY_KEY +
                        "&q=" + palavra + "&per_page=200";

                // chamar api
                if (jsonAPIAtual != null){
                    jsonAPIAtual.cancel(true);
                }

                Map<String,Object> data = new HashMap<>();
                jsonAPIAtual = new JSONApi(url, null, data, JSONApi.METODO_GET, new JSONApi.JSONApiResponse() {
                    @Override
                    public void JSONApiResponse(JSONObject resposta) {

                        try {
                            // A response without a hits array throws JSONException. The loader
                            // then stays visible and the list stays hidden.
                            JSONArray arrayJson = resposta.getJSONArray("hits");

                            // Cleared again so the list is rebuilt from this response alone.
                            images.clear();
                            linkForPosition.clear();

                            for (int i = 0; i < arrayJson.length(); i++) {
                                JSONObject data = arrayJson.getJSONObject(i);
                                Imagem imagem = new Imagem(data.getString("webformatURL"),false,null);
                                // The index is read before add(), so it equals the new entry's
                                // position: the first hit maps to 0, the second to 1.
                                linkForPosition.put(data.getString("webformatURL"),images.size());
                                images.add(imagem);
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loader.setVisibility(View.GONE);
                                    lista.setVisibility(View.VISIBLE);
                                    viewInicial.setVisibility(View.GONE);
                                    // Every new entry has isLoaded false, so each row first shows
                                    // its spinner and starts its download.
                                    adapterEscolherImagem.reloadData();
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

        // Click diretamente na imagem
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // Rows still downloading ignore taps.
                if (images.get(i).isLoaded){
                    AlertDialog.show(new AlertDialog.SegundosDelegate() {
                        @Override
                        public void onProsseguirPressed(int segundos) {
                            // The bitmap goes to Galneto through the static
                            // Public.imagemMostrada, not through the intent.
                            Public.imagemMostrada=images.get(i).imagem;
                            Intent intent = new Intent(EscolherImagem.this,Galneto.class);
                            intent.putExtra("isImagem",true);
                            intent.putExtra("segundos",segundos);
                            startActivity(intent);
                        }
                    }, getSupportFragmentManager());
                }
            }
        });

        // Click no botao da camera
        procurarGaleriaTirarFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popupMenu = new PopupMenu(EscolherImagem.this,view);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.tirarNovaFoto:
                                // usar camera
                                if (Build.VERSION.SDK_INT >= 23){
                                    // New permissions system.
                                    requestPermissions(new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.CAMERA,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    },CAMERA_RQ_PICTURES);
                                }else{
                                    new MaterialCamera(EscolherImagem.this)
                                            .labelRetry(R.string.cancelar)
                                            .labelConfirm(R.string.enviarfoto)
                                            .qualityProfile(1)
                                            .stillShot()
                                            .start(CAMERA_RQ_PICTURES);
                                }
                                return true;
                            case R.id.escolherGaleria:
                                // escolher da galeria
                                if(Build.VERSION.SDK_INT >= 23){
                                    requestPermissions(new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    },REQUEST_GALLERY_AUTHO);
                                }else{
                                    // This direct path uses the images collection URI without the
                                    // image/video MIME extras that the post-permission path adds.
                                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
                                }
                                return true;
                            default:
                                return false;
                        }

                    }
                });
                popupMenu.inflate(R.menu.tirar_foto_popup2);
                popupMenu.show();
            }
        });
    }

    static final int REQUEST_GALLERY_AUTHO = 110;
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("RECEBIDO AUTORIZACAO NA MEU PERFIL FRAG");
        System.out.println(requestCode);
        System.out.println(grantResults);
        // grantResults[0] is the answer for READ_EXTERNAL_STORAGE, the first permission in the
        // gallery request; the write permission's answer is not checked.
        if (requestCode == REQUEST_GALLERY_AUTHO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            System.out.println("Recebido a autorização");
            Intent i = new Intent(
                    Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Both images and videos can be picked, and onActivityResult branches on the returned
            // URI. A MIME type holds one kind, so the video kind goes in the extra.
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            startActivityForResult(i, RESULT_LOAD_IMAGE);
        }
        // The camera opens for this code once the camera permission is granted.
        if (requestCode == CAMERA_RQ_PICTURES && checkPermission(Manifest.permission.CAMERA)){
            new MaterialCamera(this).labelRetry(R.string.cancelar)
                    .labelConfirm(R.string.enviarfoto)
                    .stillShot()
                    .qualityProfile(1).start(CAMERA_RQ_PICTURES);
        }
    }

    static final int RESULT_LOAD_IMAGE = 108;
    String galleryPhotoPath;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        if (requestCode == CAMERA_RQ_PICTURES && resultCode == RESULT_OK){
            // The URI's path is used as a file path, so setPic can both decode the image and read
            // its EXIF data from it.
            File photoFile = new File(data.getData().getPath());
            try {
                setPic(photoFile.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Handles both pictures and videos returned by the picker.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
                && null != data){
            Uri selectedImageUri = data.getData();
            String[] filePathColumn = {MediaStore.MediaColumns.DATA};
            Cursor cursor = getContentResolver().query(selectedImageUri,filePathColumn,null,null,null);
            // The path comes from the DATA column of the first row. setPic and Galneto use that
            // path, not the URI.
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String filePath = cursor.getString(columnIndex);
            cursor.close();
            // Kept in a field. The video delegate reads galleryPhotoPath when a delay is pressed,
            // not when the dialog opens.
            galleryPhotoPath = filePath;

            // The kind is read from the URI text, with "image" tested first. A URI containing
            // neither word leads to nothing.
            if (selectedImageUri.toString().contains("image")){
            try {
                setPic(galleryPhotoPath);
            } catch (IOException e) {
                e.printStackTrace();
            }}else if (selectedImageUri.toString().contains("video")){
                System.out.println("Handling video..."+galleryPhotoPath);
                AlertDialog.show(true, new AlertDialog.SegundosDelegate() {
                    @Override
                    public void onProsseguirPressed(int segundos) {
                        Intent intent = new Intent(EscolherImagem.this,Galneto.class);
                        intent.putExtra("isImagem",false);
                        intent.putExtra("videoLink",galleryPhotoPath);
                        // 100 comes only from the video-end button. The delay becomes 0 and
                        // mostrarLoserFinalDoVideo is set.
                        if (segundos==100){
                            intent.putExtra("segundos",0);
                            intent.putExtra("mostrarLoserFinalDoVideo",true);
                        }else{
                            intent.putExtra("segundos",segundos);
                        }

                        startActivity(intent);
                    }
                }, getSupportFragmentManager());
            }
        }
    }

    private void setPic(String mCurrentPhotoPath) throws IOException {

        // Target dimensions
        int targetW = 1000;
        int targetH = 1000;
        System.out.println("TARGET W: "+targetW);
        System.out.println("TARGET H: "+targetH);

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a scaled-down Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;


        Bitmap bm = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        // The decoder does not apply EXIF orientation, so the bitmap is turned here by the tag
        // read from the same file.
        ExifInterface ei = new ExifInterface(mCurrentPhotoPath);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);

        // Only the three plain rotations are handled; mirrored, normal or undefined orientations
        // keep the decoded bitmap.
        switch(orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bm = rotateImage(bm, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bm = rotateImage(bm, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bm = rotateImage(bm, 270);
                break;
        }
        final Bitmap bitmapFINAL = bm;


        AlertDialog.show(new AlertDialog.SegundosDelegate() {
            @Override
            public void onProsseguirPressed(int segundos) {
                // The bitmap is published only once a delay is chosen; closing the dialog leaves
                // Public.imagemMostrada as it was.
                Public.imagemMostrada=bitmapFINAL;
                Intent intent = new Intent(EscolherImagem.this,Galneto.class);
                intent.putExtra("isImagem",true);
                intent.putExtra("segundos",segundos);
                startActivity(intent);
            }
        }, getSupportFragmentManager());

    }

    /**
     * createBitmap fits the rotated result, so width and height swap for 90 and 270: 2000x1500
     * becomes 1500x2000. The true argument turns on filtering.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    private boolean checkPermission(String permission){
        // Outside an incoming IPC call, as here, checkCallingOrSelfPermission checks this app's
        // own permission.
        return checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // OBJETOS E ESTRUTURAS AUXILIARES
    class Imagem {
        String link;
        boolean isLoaded;
        Bitmap imagem;
        boolean isLoading;
        Imagem (String link, boolean isLoaded, @Nullable Bitmap imagem){
            this.link=link;
            this.isLoaded=isLoaded;
            this.imagem=imagem;
            this.isLoading=false;
        }
    }

    public class AdapterEscolherImagem extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null; the activity reads images directly by position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public void reloadData(){
            super.notifyDataSetChanged();
        }

        private LayoutInflater inflater;
        private Context context;
        public AdapterEscolherImagem (Context context){
            this.inflater = LayoutInflater.from(context);
            this.context=context;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            System.out.println(i);

            // iniciais
            ViewHolder holder;
            // Reuses a recycled row only if its tag is a ViewHolder; otherwise a new row is
            // inflated.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.adapter_escolher, parent, false);
                holder = new ViewHolder();
                holder.imagem = (ImageView)convertView.findViewById(R.id.adapter_escolher_image);
                holder.holder = (RelativeLayout) convertView.findViewById(R.id.adapter_escolher_holder);
                holder.loader = (AVLoadingIndicatorView) convertView.findViewById(R.id.adapter_escolher_indicador);
                convertView.setTag(holder);
            }

            // setar estados iniciais
            holder.holder.setClipToPadding(false);
            holder.holder.setClipToOutline(true);

            // setar a imagem
            if (images.get(i).isLoaded){
                holder.imagem.setImageBitmap(images.get(i).imagem);
                holder.loader.setVisibility(View.INVISIBLE);
                holder.imagem.setVisibility(View.VISIBLE);
            }else{
                // Cleared so a recycled row shows no bitmap from its earlier position while this
                // one loads.
                holder.imagem.setImageBitmap(null);
                holder.loader.setVisibility(View.VISIBLE);
                holder.imagem.setVisibility(View.INVISIBLE);

                // Prevents a second download when the row is drawn again before the first ends, so
                // each entry is fetched at most once.
                if (!images.get(i).isLoading){
                    images.get(i).isLoading = true;

                    // The entry is looked up through the URL map rather than by i; for unique URLs
                    // both give the same entry.
                    final int positionLink = linkForPosition.get(images.get(i).link);
                    final Imagem imagem = images.get(positionLink);
                    new AsyncTask<Void,Void,Void>(){
                        Bitmap bitmap;

                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                // loadImageSync blocks until the image is fetched, so it runs in
                                // doInBackground.
                                bitmap = ImageLoader.getInstance().loadImageSync(imagem.link);
                                // Written to the entry taken above: if a new search replaced the
                                // list during the download, the new result at positionLink is left alone.
                                imagem.imagem = bitmap;
                                imagem.isLoaded = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // onPostExecute runs on the UI thread. The reload redraws the visible
                            // rows, and after a successful download this row finds isLoaded true.
                            reloadData();
                        }
                    }.execute();
                }
            }

            // retornar view
            return convertView;
        }


        /**
         * Caches the row's three child views, so findViewById runs only when a row is inflated.
         */
        private class ViewHolder {
            public RelativeLayout holder;
            public ImageView imagem;
            public AVLoadingIndicatorView loader;
        }
    }
}
