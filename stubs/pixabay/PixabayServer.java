/*
 * Serves a search and file API on a loopback port chosen at start: a search matches words to file
 * names, and results point back at this server.
 */
package pixabay;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Pixabay API, which can't be reached here. It searches a catalogue of its own
 * files (the images and videos beside this file) by the words of their names and serves them:
 * {@code <base>?q=&per_page=} lists images as {@code hits[].webformatURL},
 * {@code <base>videos/?q=&per_page=} lists videos as {@code hits[].videos.medium.url}, a link
 * that redirects to the video's file.
 */
public class PixabayServer {

    private final File catalogue;
    private final HttpServer server;

    public PixabayServer(File catalogue) throws IOException {
        this.catalogue = catalogue;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The API's base URL, for Public.PIXABAY_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        // Any key parameter is read and ignored, unlike Pixabay, which refuses a request without a
        // valid key.
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.isEmpty()) {
            answer(exchange, 200, "application/json", search(query, ".png"));
        } else if (path.equals("videos/")) {
            answer(exchange, 200, "application/json", search(query, ".mp4"));
        } else if (path.startsWith("videos/link/")) {
            exchange.getResponseHeaders().set("Location",
                    baseUrl() + "files/" + path.substring("videos/link/".length()));
            answer(exchange, 302, "text/plain", new byte[0]);
        } else if (path.startsWith("files/") && new File(catalogue, path.substring(6)).isFile()) {
            File file = new File(catalogue, path.substring(6));
            answer(exchange, 200, file.getName().endsWith(".png") ? "image/png" : "video/mp4",
                    Files.readAllBytes(file.toPath()));
        } else {
            answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The files of one kind whose name holds every word asked for, as Pixabay's JSON. */
    private byte[] search(Map<String, String> query, String kind) {
        // An empty q splits to a single empty word that no file name holds, so it finds nothing,
        // unlike Pixabay, where an empty query lists everything.
        List<String> words = Arrays.asList(query.getOrDefault("q", "").toLowerCase().trim().split("\\s+"));
        // Pixabay limits per_page to 3–200; here any number is taken, and text that is not a
        // number throws.
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "20"));
        String[] names = catalogue.list();
        Arrays.sort(names);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (String name : names) {
            List<String> tags = Arrays.asList(name.replace(kind, "").split("-"));
            if (!name.endsWith(kind) || !tags.containsAll(words) || hits.size() == perPage) {
                continue;
            }
            Map<String, Object> hit = new HashMap<>();
            // The ids are positions in this answer, counting from 1, so the same file can get a
            // different id in another search.
            hit.put("id", hits.size() + 1);
            hit.put("tags", String.join(", ", tags));
            if (kind.equals(".png")) {
                hit.put("webformatURL", baseUrl() + "files/" + name);
            } else {
                hit.put("videos", Collections.singletonMap("medium",
                        Collections.singletonMap("url", baseUrl() + "videos/link/" + name)));
            }
            hits.add(hit);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("total", hits.size());
        answer.put("totalHits", hits.size());
        answer.put("hits", hits);
        return new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
