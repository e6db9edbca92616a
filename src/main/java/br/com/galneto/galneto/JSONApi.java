/*
 * Runs one HTTP request with OkHttp on the AsyncTask background thread. Params are serialised to a
 * JSON body with Gson, the header map is copied onto the request, and the response text is parsed
 * into a JSONObject. That object goes to the optional listener, still on the background thread,
 * and is also the task's result; a failure yields null and skips the listener.
 */
package br.com.galneto.galneto;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class JSONApi extends AsyncTask<Void, Void, JSONObject> {

    public interface JSONApiResponse {
        public void JSONApiResponse(JSONObject resposta);
    }

    private JSONApiResponse listener;
    private String urlChamada;
    private Map<String, String> header;
    private int metodo;
    private Map<String, Object> params;

    /**
     * Only these three codes pick a verb; any other value leaves the builder at OkHttp's default
     * of GET.
     */
    public static int METODO_GET = 100, METODO_POST = 101, METODO_PUT = 102;

    public JSONApi(String urlChamada, Map<String,Object> params, int metodo, JSONApiResponse listener) {

        this(urlChamada,null, params, metodo, listener);
    }

    public JSONApi(String urlChamada, Map<String,String> header, Map<String,Object> params, int metodo, JSONApiResponse listener) {
        // Without a header map, the request carries only Content-Type: application/json.
        if(header == null) {
            HashMap<String, String> headerLocal = new HashMap<>();

            headerLocal.put("Content-Type", "application/json");

            if (listener != null) {
                this.listener = listener;
            }

            this.urlChamada = urlChamada;
            this.header = headerLocal;
            this.metodo = metodo;
            this.params = params;
        } else {
            if (listener != null) {
                this.listener = listener;
            }

            this.urlChamada = urlChamada;
            this.metodo = metodo;
            this.header = header;
            this.params = params;
        }
    }

    public JSONApi(String urlChamada, Map<String,Object> params, int metodo) {
        this(urlChamada, params, metodo, null);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        OkHttpClient client = new OkHttpClient();

        // The body is built for every method but is only attached for POST and PUT.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                new Gson().toJson(this.params).getBytes());

        Request.Builder builder = new Request.Builder();
        builder.url(urlChamada);

        if(metodo == METODO_GET) {
            builder.get();
        } else if(metodo == METODO_POST) {
            builder.post(body);
        } else if(metodo == METODO_PUT) {
            builder.put(body);
        }

        for (Iterator<Map.Entry<String, String>> it = header.entrySet().iterator();
             it.hasNext();) {
            Map.Entry<String, String> item = it.next();
            // Keys are lowercased, so Content-Type becomes content-type.
            builder.addHeader(String.valueOf(item.getKey()).toLowerCase(),String.valueOf(item.getValue()));

            // Each entry is removed after it is added, so the map that was passed in is empty once
            // the request is built.
            it.remove();
        }

        Request request = builder.build();

        try {

            Response response = client.newCall(request).execute();

            String responseString = response.body().string();

            // The listener receives its own parse of the text, separate from the object that is
            // returned.
            if(listener != null)
                listener.JSONApiResponse(new JSONObject(responseString));

            return new JSONObject(responseString);

        } catch (Exception e) {
            // Network errors and response bodies that are not JSON both end here, giving a null
            // result.
            e.printStackTrace();
        }

        return null;
    }
}
