package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stub server for every host the app names (see stubs/hosts): one HTTPS listener on 127.0.0.1:443
 * whose routes answer from the request and the data files under stubs/data. It stands in for the
 * SDK's config server and its event-log and push-token receivers, which record what they get,
 * for the YoWin coins server (CoinsServer), and for the file host of the promoted app.
 * Run it alone with stubs/run-server.sh; tests start it in their own JVM with start().
 */
public class StubServer {
    public static final String KEYSTORE = "target/stub/stub.p12";
    public static final char[] PASSWORD = "changeit".toCharArray();

    private static StubServer running;

    private final HttpsServer server;
    private final JsonObject sdk;
    /** uuid given to each device id. */
    private final Map<String, String> uuids = new ConcurrentHashMap<>();
    /** What the receivers got: the event name (or "pt") and the JSON body. */
    public final List<Record> records = new CopyOnWriteArrayList<>();
    /** The Range header of each request for the promoted app's file ("" for none), oldest first. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /** The promoted app's file, made the same way at each start. */
    public final byte[] promoted = promotedFile();
    /** Set by a test: the next ranged answer for the file stops after this many bytes, as a dropped connection does. */
    public volatile int cutNextRange;
    /** The coins server (users, balances, offers and their states), kept in memory. */
    public final CoinsServer coins;

    public static class Record {
        public final String event;
        public final JsonObject body;

        Record(String event, JsonObject body) {
            this.event = event;
            this.body = body;
        }

        @Override
        public String toString() {
            return event + " " + body;
        }
    }

    /** Starts the server once per JVM, or returns the one already running. */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            running = new StubServer(Paths.get(System.getProperty("stub.root", ".")), 443);
        }
        return running;
    }

    public StubServer(Path root, int port) throws Exception {
        sdk = readJson(root.resolve("stubs/data/sdk.json"));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(root.resolve(KEYSTORE).toFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/init/v2", this::init);
        server.createContext("/lr", exchange -> record(exchange, query(exchange).get("e")));
        server.createContext("/pt", exchange -> record(exchange, "pt"));
        server.createContext("/v2/position/refresh", this::refresh);
        server.createContext("/ec/", exchange -> zipFolder(exchange, root.resolve("stubs/cdn/ec")));
        server.createContext("/creative/", exchange -> zipFolder(exchange, root.resolve("stubs/cdn/creative")));
        server.createContext("/promoted/", this::promoted);
        coins = new CoinsServer(root.resolve("stubs/data/offers.json"));
        coins.register(server);
        server.start();
    }

    /** The records of one event name, oldest first. */
    public List<Record> records(String event) {
        List<Record> found = new ArrayList<>();
        for (Record record : records) {
            if (event.equals(record.event)) {
                found.add(record);
            }
        }
        return found;
    }

    /** SDK config: the app's positions and end cards, and a uuid kept per device id. */
    private void init(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
        JsonElement app = sdk.getAsJsonObject("apps").get(query(exchange).get("k"));
        if (app == null) {
            send(exchange, 403, "{\"error\":\"unknown app key\"}");
            return;
        }
        JsonObject data = app.getAsJsonObject();
        String device = request.get("did").getAsString();
        if (device.isEmpty()) {
            device = request.get("androidId").getAsString();
        }
        JsonObject user = new JsonObject();
        user.addProperty("uuid", uuids.computeIfAbsent(device, d -> UUID.randomUUID().toString()));
        user.add("country", data.get("country"));
        user.add("abt", data.get("abt"));
        JsonObject api = new JsonObject();
        api.addProperty("log", sdk.get("host").getAsString() + "/lr");
        api.addProperty("pt", sdk.get("host").getAsString() + "/pt");
        JsonObject reply = new JsonObject();
        reply.addProperty("d", 0);
        reply.add("app", data.get("app"));
        reply.add("user", user);
        reply.add("api", api);
        reply.add("pos", data.get("pos"));
        reply.add("ecs", endCards(data));
        for (String key : new String[]{"ecData", "retries", "lazyPos"}) {
            if (data.has(key)) {
                reply.add(key, data.get(key));
            }
        }
        send(exchange, 200, reply.toString());
    }

    /** The app's end cards, each with its zip's URL on the CDN. */
    private JsonArray endCards(JsonObject app) {
        JsonArray ecs = new JsonArray();
        for (JsonElement element : app.getAsJsonArray("ecs")) {
            JsonObject ec = element.getAsJsonObject().deepCopy();
            JsonArray urls = new JsonArray();
            urls.add(sdk.get("cdn").getAsString() + "/ec/" + ec.get("id").getAsInt() + ".zip");
            ec.add("urls", urls);
            ecs.add(ec);
        }
        return ecs;
    }

    /** Position refresh: the requested positions of the app, each with its creative, and the end cards. */
    private void refresh(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
        JsonElement app = sdk.getAsJsonObject("apps").get(query(exchange).get("k"));
        if (app == null) {
            send(exchange, 403, "{\"error\":\"unknown app key\"}");
            return;
        }
        List<Integer> wanted = new ArrayList<>();
        for (JsonElement id : request.getAsJsonArray("positionId")) {
            wanted.add(id.getAsInt());
        }
        JsonArray positions = new JsonArray();
        for (JsonElement element : app.getAsJsonObject().getAsJsonArray("pos")) {
            JsonObject pos = element.getAsJsonObject();
            if (wanted.contains(pos.get("id").getAsInt())) {
                JsonObject creative = new JsonObject();
                for (String key : new String[]{"crid", "ecid", "url", "ecps", "ectype", "mpid", "cpid", "crps", "ecurl"}) {
                    if (pos.has(key)) {
                        creative.add(key, pos.get(key));
                    }
                }
                JsonArray crs = new JsonArray();
                crs.add(creative);
                JsonObject answer = new JsonObject();
                answer.add("key", pos.get("key"));
                answer.add("id", pos.get("id"));
                answer.add("type", pos.get("type"));
                answer.add("crs", crs);
                positions.add(answer);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("pos", positions);
        reply.add("ecs", endCards(app.getAsJsonObject()));
        send(exchange, 200, reply.toString());
    }

    /**
     * CDN: GET /ec/<id>.zip (or /creative/<name>.zip) answers the folder <dir>/<id> as a zip, made when asked, cached by the
     * client for an hour; a missing folder is 404.
     */
    private void zipFolder(HttpExchange exchange, Path dir) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceAll(".*/", "").replace(".zip", "");
        Path folder = dir.resolve(name);
        if (!Files.isDirectory(folder)) {
            send(exchange, 404, "{}");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = exchange.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    /** 3 MiB and a bit from a fixed seed, so that the download runs in four parts. */
    public static byte[] promotedFile() {
        byte[] file = new byte[3 * 1048576 + 200000];
        new Random(20261216L).nextBytes(file);
        return file;
    }

    /**
     * GET /promoted/<name>: the whole file (200), or the asked bytes=from-[to] (206), or 416 past its end.
     * small.apk is the file's first 300000 bytes; stream.apk is the file sent without a length (chunked).
     */
    private void promoted(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/promoted/".length());
        byte[] file = name.equals("small.apk") ? Arrays.copyOf(promoted, 300000) : promoted;
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        int from = 0;
        int to = file.length - 1;
        int status = 200;
        if (range != null) {
            String[] bounds = range.replace("bytes=", "").split("-", -1);
            from = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(bounds[1]));
            }
            if (from >= file.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                send(exchange, 416, "{\"error\":\"range not satisfiable\"}");
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        int length = to - from + 1;
        exchange.sendResponseHeaders(status, name.equals("stream.apk") ? 0 : length);
        if (status == 206 && cutNextRange > 0) {
            exchange.getResponseBody().write(file, from, cutNextRange);
            exchange.getResponseBody().flush();
            cutNextRange = 0;
            // thrown out of the handler, it makes the server drop the connection
            throw new IOException("answer cut short");
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file, from, length);
        } catch (IOException e) {
            // the client stopped reading: a first part reads only its own MiB of the whole file
        }
    }

    private void record(HttpExchange exchange, String event) throws IOException {
        Record record = new Record(event, JsonParser.parseString(body(exchange)).getAsJsonObject());
        records.add(record);
        System.out.println("stub server got " + event);
        send(exchange, 200, "{}");
    }

    static JsonObject readJson(Path path) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server listening on https://127.0.0.1:443 for the hosts in stubs/hosts");
    }
}
