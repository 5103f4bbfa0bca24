// CatalogServer: a replacement for the app's catalog server, because the real one can't be reached
// from this machine. A small HTTP server on 127.0.0.1 that answers the calls of the search and
// catalog screens (and the update check) from catalog/catalog.json on the class path. The data's
// placeholder info-hashes PEER_<n> become the n-th info-hash given, those of stubs.peer.LocalPeer,
// so that adding a catalog torrent downloads it from the local peer.
package stubs.catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogServer {

    private static final Pattern PEER_HASH = Pattern.compile("PEER_(\\d+)");

    private final int port;
    private final List<String> infoHashes;
    private final Set<String> posterPaths = new HashSet<>();
    private JSONObject data;
    private byte[] poster;
    private HttpServer server;

    public CatalogServer(int port, List<String> infoHashes) {
        this.port = port;
        this.infoHashes = infoHashes;
    }

    public void start() throws IOException {
        try {
            data = new JSONObject(new String(resource("catalog.json"), StandardCharsets.UTF_8));
            for (String section : new String[]{"movies", "serials"}) {
                JSONArray items = data.getJSONArray(section);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JSONObject posters = item.optJSONObject("poster");
                    for (Iterator<String> keys = posters.keys(); keys.hasNext(); )
                        posterPaths.add(posters.getString(keys.next()));
                    replaceHashes(item.optJSONArray("torrents"));
                    JSONArray seasons = item.optJSONArray("seasons");
                    for (int s = 0; seasons != null && s < seasons.length(); s++)
                        replaceHashes(seasons.getJSONObject(s).getJSONArray("torrents"));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        poster = resource("poster.png");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The raw request line: a catalog URL ending in "/" gives "//api/...", which URI would
            // read as a host.
            String path = exchange.getRequestURI().toString().replaceAll("[?#].*", "")
                    .replaceAll("/+", "/").replaceAll("^/|/$", "");
            Object answer = answer(Arrays.asList(path.split("/")), requestBody);
            if (answer instanceof byte[]) {
                type = "image/png";
                body = (byte[]) answer;
            } else if (answer == null) {
                status = 404;
                body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 400;
            body = "{\"error\":\"bad request\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to a request path (split at "/"): a JSON value, the poster bytes, or null for 404. */
    private Object answer(List<String> p, String requestBody) throws JSONException {
        int n = p.size();
        if (n == 1 && p.get(0).equals("search")) {
            JSONObject request = new JSONObject(requestBody.isEmpty() ? "{}" : requestBody);
            return search(request.optString("query"), request.optInt("limit", 20));
        }
        if (n == 2 && p.get(0).equals("app") && p.get(1).equals("update")) {
            JSONObject update = data.getJSONObject("update");
            String url = update.getString("url");
            return new JSONObject()
                    .put("version_code", update.getInt("version_code"))
                    .put("version_name", update.getString("version_name"))
                    .put("url", url.contains("://") ? url : url() + url);
        }
        if (n >= 2 && p.get(0).equals("media")) {
            return posterPaths.contains(String.join("/", p.subList(1, n))) ? poster : null;
        }
        if (n == 4 && p.get(0).equals("api") && p.get(1).equals("v1")) {
            JSONObject item = find(p.get(2), p.get(3));
            if (item == null) return null;
            JSONObject details = withoutTorrents(item);
            JSONArray seasons = item.optJSONArray("seasons");
            if (seasons != null) {
                JSONArray list = new JSONArray();
                for (int s = 0; s < seasons.length(); s++)
                    list.put(withoutTorrents(seasons.getJSONObject(s)));
                details.put("seasons", list);
            }
            return new JSONObject().put("data", details);
        }
        if ((n == 5 || n == 7) && p.subList(0, 3).equals(Arrays.asList("dht", "v1", "torrents"))) {
            JSONObject item = find(p.get(3), p.get(4));
            if (item == null) return null;
            JSONArray seasons = item.optJSONArray("seasons");
            JSONArray torrents = null;
            if (seasons == null) {
                if (n == 5) torrents = item.getJSONArray("torrents");
            } else if (n == 5) {
                // A serial without a season id: every season's torrents.
                torrents = new JSONArray();
                for (int s = 0; s < seasons.length(); s++) {
                    JSONArray list = seasons.getJSONObject(s).getJSONArray("torrents");
                    for (int t = 0; t < list.length(); t++) torrents.put(list.get(t));
                }
            } else if (p.get(5).equals("seasons")) {
                for (int s = 0; s < seasons.length(); s++)
                    if (seasons.getJSONObject(s).getString("id").equals(p.get(6)))
                        torrents = seasons.getJSONObject(s).getJSONArray("torrents");
            }
            return torrents == null ? null : new JSONObject().put("data", torrents);
        }
        return null;
    }

    private JSONArray search(String query, int limit) throws JSONException {
        JSONArray result = new JSONArray();
        String needle = query.toLowerCase(Locale.ROOT);
        for (String section : new String[]{"movies", "serials"}) {
            JSONArray items = data.getJSONArray(section);
            for (int i = 0; i < items.length() && result.length() < limit; i++) {
                JSONObject item = items.getJSONObject(i);
                if (!item.getString("name").toLowerCase(Locale.ROOT).contains(needle)) continue;
                result.put(new JSONObject()
                        .put("id", item.getString("id"))
                        .put("title", item.getString("name"))
                        .put("release_date", item.getString("release_date"))
                        .put("poster", item.getJSONObject("poster"))
                        .put("catalogue_url", "/" + section + "/" + item.getString("id")));
            }
        }
        return result;
    }

    /** The movie or serial with this id, or null for an unknown section or id. */
    private JSONObject find(String section, String id) throws JSONException {
        if (!section.equals("movies") && !section.equals("serials")) return null;
        JSONArray items = data.getJSONArray(section);
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString("id").equals(id)) return items.getJSONObject(i);
        return null;
    }

    private static JSONObject withoutTorrents(JSONObject source) throws JSONException {
        JSONObject copy = new JSONObject();
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("torrents")) copy.put(key, source.get(key));
        }
        return copy;
    }

    /**
     * PEER_n takes the n-th given info-hash. Without one (the server run alone) it takes a
     * well-formed hash of the placeholder's text, which no peer seeds.
     */
    private void replaceHashes(JSONArray torrents) throws JSONException {
        for (int t = 0; torrents != null && t < torrents.length(); t++) {
            JSONObject torrent = torrents.getJSONObject(t);
            Matcher matcher = PEER_HASH.matcher(torrent.getString("infohash"));
            if (!matcher.matches()) continue;
            int index = Integer.parseInt(matcher.group(1));
            torrent.put("infohash", index < infoHashes.size() ? infoHashes.get(index) : sha1Hex(matcher.group()));
        }
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = CatalogServer.class.getResourceAsStream("/catalog/" + name)) {
            if (in == null) throw new IOException("catalog/" + name + " is not on the class path");
            return in.readAllBytes();
        }
    }

    /** Args: port [infohashes...]. Prints the server's URL and runs until killed. */
    public static void main(String[] args) throws Exception {
        List<String> hashes = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
        CatalogServer server = new CatalogServer(Integer.parseInt(args[0]), hashes);
        server.start();
        System.out.println(server.url());
        System.out.flush();
    }
}
