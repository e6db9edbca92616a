/*
 * Runs JSONApi against a MockWebServer on loopback, queuing one reply per request and reading back
 * what was sent. It covers three constructors: headers with listener, params with listener, and
 * params alone. POST and PUT must send params as a JSON body and hand the parsed reply both to
 * execute().get() and to the listener; GET sends no body but keeps the JSON content type; a reply
 * that is not a JSON object yields null and leaves the listener uncalled.
 */
package br.com.galneto.galneto;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JSONApiTest {

    private MockWebServer servidor;
    private JSONObject recebida;

    /**
     * Keeps the last object delivered, so tests can compare it with what get() returned.
     */
    private final JSONApi.JSONApiResponse ouvinte = new JSONApi.JSONApiResponse() {
        @Override
        public void JSONApiResponse(JSONObject resposta) {
            recebida = resposta;
        }
    };

    @Before
    public void setUp() throws Exception {
        servidor = new MockWebServer();
        // Port 0 lets the system pick any free port; loopback keeps traffic on this machine.
        servidor.start(java.net.InetAddress.getLoopbackAddress(), 0);
    }

    @After
    public void tearDown() throws Exception {
        // Shuts the server down so no queued reply or port carries over to the next test.
        servidor.shutdown();
    }

    @Test
    public void postAndPutSendParamsAsJsonBodyWithHeadersLowercased() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("nome", "Galneto");
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", "abc");

        // Enqueued before the call, because MockWebServer answers requests in queue order.
        servidor.enqueue(new MockResponse().setBody("{\"ok\":1}"));
        JSONObject resultado = new JSONApi(url(), headers, params, JSONApi.METODO_POST, ouvinte).execute().get();
        RecordedRequest pedido = servidor.takeRequest();
        assertEquals("POST", pedido.getMethod());
        // A single-key map keeps the serialized body to this one exact string.
        assertEquals("{\"nome\":\"Galneto\"}", pedido.getBody().readUtf8());
        assertTrue(pedido.getHeaders().names().contains("x-token"));
        assertEquals(1, resultado.getInt("ok"));
        assertEquals(1, recebida.getInt("ok"));

        servidor.enqueue(new MockResponse().setBody("{\"ok\":2}"));
        resultado = new JSONApi(url(), params, JSONApi.METODO_PUT, ouvinte).execute().get();
        pedido = servidor.takeRequest();
        assertEquals("PUT", pedido.getMethod());
        assertEquals("{\"nome\":\"Galneto\"}", pedido.getBody().readUtf8());
        // A prefix check, so a charset parameter after the type still passes.
        assertTrue(pedido.getHeader("Content-Type").startsWith("application/json"));
        assertEquals(2, resultado.getInt("ok"));
    }

    @Test
    public void getSendsNoBodyWithTheDefaultJsonHeader() throws Exception {
        servidor.enqueue(new MockResponse().setBody("{\"hits\":[]}"));
        JSONObject resultado = new JSONApi(url(), new HashMap<String, Object>(), JSONApi.METODO_GET).execute().get();
        RecordedRequest pedido = servidor.takeRequest();
        assertEquals("GET", pedido.getMethod());
        // Zero body bytes shows GET wrote no params.
        assertEquals(0, pedido.getBodySize());
        assertTrue(pedido.getHeaders().names().contains("content-type"));
        assertEquals("application/json", pedido.getHeader("content-type"));
        assertEquals(0, resultado.getJSONArray("hits").length());
    }

    @Test
    public void replyThatIsNotAJsonObjectGivesNullWithoutCallingTheListener() throws Exception {
        // A JSON array is valid JSON but not an object.
        servidor.enqueue(new MockResponse().setBody("[1, 2]"));
        assertNull(new JSONApi(url(), new HashMap<String, Object>(), JSONApi.METODO_POST, ouvinte).execute().get());
        // JUnit makes a new instance per test, so recebida starts null and staying null means the
        // listener never ran.
        assertNull(recebida);
    }

    private String url() {
        // Full http URL of this server with path /api.
        return servidor.url("/api").toString();
    }
}
