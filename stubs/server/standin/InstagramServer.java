package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Instagram's servers (not reachable here), for the tests: an HTTPS server on
 * 127.0.0.1:443 that serves, from the posts it is given, each post's page in the form the app
 * parses (a window._sharedData script and og: meta tags; a post that is not public has no
 * PostPage unless the request carries a session cookie), the media bytes, and
 * /api/v1/users/&lt;id&gt;/info. The build maps the app's host names to 127.0.0.1
 * (jdk.net.hosts.file) and trusts this server's certificate (javax.net.ssl.trustStore); its key
 * is the keystore named by the standin.keystore property.
 */
public final class InstagramServer {

    /** One media file of a post; a file with no bytes is not served. */
    public static final class Media {
        final String name;
        final boolean video;
        final byte[] bytes;

        public Media(String name, boolean video, byte[] bytes) {
            this.name = name;
            this.video = video;
            this.bytes = bytes;
        }

        /** Where the post page says the file is: the path carries a query string. */
        public String url() {
            return "https://www.instagram.com/media/" + name + "?se=7";
        }
    }

    private static InstagramServer instance;

    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final Map<String, String> privatePages = new ConcurrentHashMap<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> cutOff = ConcurrentHashMap.newKeySet();

    private InstagramServer() {
    }

    /** Starts the server once for this class loader and empties it. */
    public static synchronized InstagramServer start() throws Exception {
        if (instance == null) {
            KeyStore keys = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            instance = new InstagramServer();
            server.createContext("/", instance::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "instagram-standin");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        instance.pages.clear();
        instance.privatePages.clear();
        instance.media.clear();
        instance.users.clear();
        instance.requests.clear();
        instance.cutOff.clear();
        return instance;
    }

    /** Adds a post and returns its link; several files make a sidecar. */
    public String addPost(String code, boolean isPublic, Media... files) {
        StringBuilder edges = new StringBuilder();
        for (Media file : files) {
            if (file.bytes != null) {
                media.put(file.name, file.bytes);
            }
            edges.append(edges.length() == 0 ? "" : ",").append("{\"node\":").append(node(file)).append('}');
        }
        String first = node(files[0]);
        String shortcodeMedia = files.length == 1 ? first
                : first.substring(0, first.length() - 1) + ",\"edge_sidecar_to_children\":{\"edges\":[" + edges + "]}}";
        String meta = "<meta property=\"og:type\" content=\"" + (files[0].video ? "video" : "instapp:photo") + "\">"
                + "<meta property=\"og:image\" content=\"" + files[0].url() + "\">"
                + (files[0].video ? "<meta property=\"og:video\" content=\"" + files[0].url() + "\">" : "");
        String post = page(meta, "{\"entry_data\":{\"PostPage\":[{\"graphql\":{\"shortcode_media\":" + shortcodeMedia + "}}]}}");
        String path = "/p/" + code + "/";
        if (isPublic) {
            pages.put(path, post);
        } else {
            privatePages.put(path, post);
            pages.put(path, page("<meta property=\"og:type\" content=\"website\">",
                    "{\"entry_data\":{\"LoginAndSignupPage\":[{}]}}"));
        }
        return "https://www.instagram.com" + path;
    }

    /** Adds a user that /api/v1/users/&lt;id&gt;/info describes. */
    public void addUser(String id, String username, String fullName, String pictureUrl) {
        users.put("/api/v1/users/" + id + "/info", "{\"status\":\"ok\",\"user\":{\"pk\":\"" + id + "\",\"username\":\""
                + username + "\",\"full_name\":\"" + fullName + "\",\"biography\":\"\",\"hd_profile_pic_url_info\":{\"url\":\""
                + pictureUrl + "\"}}}");
    }

    /** Makes the named media file's transfer break off after its first byte. */
    public void cutOff(String name) {
        cutOff.add(name);
    }

    /** The paths asked for so far, query strings left out. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private static String node(Media file) {
        return "{\"is_video\":" + file.video + ",\"display_url\":\"" + file.url()
                + "\"" + (file.video ? ",\"video_url\":\"" + file.url() + "\"" : "") + "}";
    }

    private static String page(String meta, String sharedData) {
        return "<!DOCTYPE html><html><head>" + meta + "</head><body>"
                + "<script type=\"text/javascript\">window._sharedData = " + sharedData + ";</script></body></html>";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String cookie = String.valueOf(exchange.getRequestHeaders().get("Cookie"));
        // Any sessionid value counts as logged in; Instagram accepts only a valid session.
        boolean session = cookie.matches("(?s).*sessionid=[^;\\]\\s,]+.*");
        byte[] body;
        String type = "text/html; charset=utf-8";
        if (path.startsWith("/media/") && media.containsKey(path.substring(7))) {
            body = media.get(path.substring(7));
            type = "application/octet-stream";
        } else if (session && privatePages.containsKey(path)) {
            body = privatePages.get(path).getBytes(StandardCharsets.UTF_8);
        } else if (pages.containsKey(path)) {
            body = pages.get(path).getBytes(StandardCharsets.UTF_8);
        } else if (users.containsKey(path)) {
            body = users.get(path).getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (path.startsWith("/media/") && cutOff.contains(path.substring(7))) {
            // Chunked, and the connection dropped before the last chunk
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body, 0, 1);
            exchange.getResponseBody().flush();
            throw new IOException("cut off");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
