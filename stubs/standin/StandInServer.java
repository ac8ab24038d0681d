/*
 * Stand-in for the app's four servers, which can't be had here. One HTTPS server on 127.0.0.1:443
 * answers for all their host names (stubs/hosts points them at this machine); its answers are
 * computed from stubs/standin-data.txt, which -Dstandin.data names. Its certificate is the keystore that
 * -Djavax.net.ssl.trustStore names, which the app's JVM also trusts.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static HttpsServer server;
    private static StandInServer running;

    /** The records of the data file, by kind: each a list of its fields after the kind. */
    private final Map<String, List<String[]>> data = new HashMap<>();
    /** What the servers keep: registered users and uploaded forms with their decoded images. */
    private final List<Map<String, String>> users = new ArrayList<>();
    private final List<Map<String, Object>> forms = new ArrayList<>();

    /** Starts the one server of this JVM, if it is not running yet. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        if (running == null) {
            running = new StandInServer(new File(System.getProperty("standin.data")));
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        // the JDK's own TLS, whatever provider a test has installed
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in");
            thread.setDaemon(true);
            // JDBC and ImageIO look up their parts through it: this JVM's, not a test sandbox's
            thread.setContextClassLoader(StandInServer.class.getClassLoader());
            return thread;
        }));
        server.createContext("/", running::handle);
        server.start();
    }

    /** Stops answering, as when the network is gone; start() answers again, with what was kept. */
    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    /** What the servers have kept, oldest first: the "users" or the "forms". */
    public static List<Map<String, ?>> kept(String what) {
        synchronized (running) {
            return new ArrayList<>(what.equals("users") ? running.users : running.forms);
        }
    }

    StandInServer(File dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] fields = line.split("\\|", -1);
                data.computeIfAbsent(fields[0], kind -> new ArrayList<>()).add(java.util.Arrays.copyOfRange(fields, 1, fields.length));
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
            }
            byte[] body = answer(host, path, params);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", body[0] == '{' ? "application/json" : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The body that a request gets, or null for 404. */
    byte[] answer(String host, String path, Map<String, String> params) throws Exception {
        String[] db = data.get("db").get(0);
        switch (host + path) {
            case "cwb.ngo-portal.example/api/check-db-update":
                return json("status", "true", "url", "https://cwb.ngo-portal.example/db/village_data_" + db[0] + ".zip", "version", db[0]);
            case "apps.ngo-portal.example/clart/api/get-ngo-list":
                if (params.getOrDefault("username", "").isEmpty() || params.getOrDefault("password", "").isEmpty()) {
                    return json("responseType", "0", "text", "[]");
                }
                StringBuilder list = new StringBuilder();
                for (String[] ngo : data.get("ngo")) {
                    list.append(list.length() == 0 ? "[" : ",").append(new String(json("id", ngo[0], "name", ngo[1]), StandardCharsets.UTF_8));
                }
                return json("responseType", "1", "text", list.append("]").toString());
            case "apps.ngo-portal.example/clart/api/register-user":
                return register(params);
            case "forms.example/clart/api/save-form":
                return saveForm(params);
            case "data.example/explore/php/getStateList.php":
                return json("responseTypegetStateList", "1", "getgnStateNameList", column("state", 1, -1, null), "getgnStateCodeList", column("state", 0, -1, null));
            case "data.example/explore/php/getPAList.php":
                return placeList(params);
            case "data.example/clart/getDownloadLink.php":
                String[] block = find("block", params.containsKey("block_code") ? params.get("block_code") : params.get("code"));
                if (block == null || !block[5].equals("yes")) {
                    return json("status", "false");
                }
                return json("status", "true", "link", "https://data.example/clart/mbtiles/" + block[0] + ".mbtiles");
        }
        if (host.equals("cwb.ngo-portal.example") && path.startsWith("/api/check-db-update/")) {
            // a newer DB only for a file older than the server's
            SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
            if (day.parse(db[1]).after(day.parse(path.substring(path.lastIndexOf('/') + 1)))) {
                return answer(host, "/api/check-db-update", params);
            }
            return json("status", "false");
        }
        if (host.equals("cwb.ngo-portal.example") && path.equals("/db/village_data_" + db[0] + ".zip")) {
            return villageDbZip();
        }
        if (host.equals("data.example") && path.startsWith("/clart/mbtiles/") && path.endsWith(".mbtiles")) {
            String[] block = find("block", path.substring("/clart/mbtiles/".length(), path.length() - ".mbtiles".length()));
            return block == null || block[3].isEmpty() ? null : mbtiles(block);
        }
        return null;
    }

    private synchronized byte[] register(Map<String, String> params) {
        for (String field : new String[]{"name", "lname", "phone", "orgname", "state", "district"}) {
            if (params.getOrDefault(field, "").trim().isEmpty()) {
                return json("status", "false", "user_id", "0", "msg", "Please give the " + field);
            }
        }
        users.add(params);
        return json("status", "true", "user_id", String.valueOf(users.size()), "msg", "Registered successfully");
    }

    private synchronized byte[] saveForm(Map<String, String> params) {
        // user ids start at 1: 0 is the app's own "not registered"
        if (params.getOrDefault("id", "").isEmpty() || params.getOrDefault("user_id", "0").matches("0?")) {
            return json("status", "false");
        }
        Map<String, Object> form = new LinkedHashMap<>(params);
        for (String image : new String[]{"photo", "screenshot"}) {
            if (params.containsKey(image)) {
                form.put(image, Base64.getMimeDecoder().decode(params.get(image)));
            }
        }
        forms.add(form);
        return json("status", "true");
    }

    /** A state's districts (sc), or a district's blocks (distCode). */
    private byte[] placeList(Map<String, String> params) {
        if (params.containsKey("distCode")) {
            String[] district = find("district", params.get("distCode"));
            if (district == null) {
                return json("responseTypegetgnPAList", "0", "message", "No block found");
            }
            List<Object> answer = new ArrayList<>(List.of("responseTypegetgnPAList", "1",
                    "getgnBlockNameList", column("block", 2, 1, district[0]), "getgnBlockCodeList", column("block", 0, 1, district[0])));
            if (find("state", district[1])[1].equals("Odisha")) {
                answer.addAll(List.of("getgnNonPoliceStationBlockName", column("block", 2, 1, district[0]),
                        "getgnNonPoliceStationBlockCode", column("block", 0, 1, district[0])));
            }
            return json(answer.toArray());
        }
        if (find("state", params.get("sc")) == null) {
            return json("responseTypegetgnPAList", "0", "message", "No district found");
        }
        return json("responseTypegetgnPAList", "1", "getgnDistNameList", column("district", 2, 1, params.get("sc")),
                "getgnDistCodeList", column("district", 0, 1, params.get("sc")));
    }

    /** Field `field` of every record of a kind, or only of those whose field `parent` is `parentCode`. */
    private List<String> column(String kind, int field, int parent, String parentCode) {
        List<String> values = new ArrayList<>();
        for (String[] record : data.get(kind)) {
            if (parent < 0 || record[parent].equals(parentCode)) {
                values.add(record[field]);
            }
        }
        return values;
    }

    private String[] find(String kind, String code) {
        for (String[] record : data.get(kind)) {
            if (record[0].equals(code)) {
                return record;
            }
        }
        return null;
    }

    /** village_data.db, made from the data file, zipped. */
    private byte[] villageDbZip() throws Exception {
        File file = File.createTempFile("village_data", ".db");
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            fill(db, "CREATE TABLE mst_states(id INTEGER, strState TEXT)", "state", 0, 1);
            fill(db, "CREATE TABLE rel_state_districts(id INTEGER, intStateId INTEGER, strDistrict TEXT)", "district", 0, 1, 2);
            fill(db, "CREATE TABLE rel_district_blocks(id INTEGER, intDistrictId INTEGER, strBlock TEXT)", "block", 0, 1, 2);
            fill(db, "CREATE TABLE rel_block_villages(id INTEGER, intBlockId INTEGER, strVillage TEXT)", "village", 0, 1, 2);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("village_data.db"));
            out.write(Files.readAllBytes(file.toPath()));
        }
        file.delete();
        return zip.toByteArray();
    }

    private void fill(Connection db, String create, String kind, int... fields) throws Exception {
        try (Statement statement = db.createStatement()) {
            statement.execute(create);
        }
        String table = create.split("[ (]")[2];
        try (PreparedStatement insert = db.prepareStatement("INSERT INTO " + table + " VALUES(?" + ", ?".repeat(fields.length - 1) + ")")) {
            for (String[] record : data.get(kind)) {
                for (int i = 0; i < fields.length; i++) {
                    insert.setString(i + 1, record[fields[i]]);
                }
                insert.executeUpdate();
            }
        }
    }

    /** An MBTiles file over the block's position: one-colour tiles, 3 by 3, at zoom 11 to 14. */
    private byte[] mbtiles(String[] block) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new java.awt.Color(0x8bc34a));
        graphics.fillRect(0, 0, 256, 256);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        double latitude = Double.parseDouble(block[3]);
        double longitude = Double.parseDouble(block[4]);
        File file = File.createTempFile("block", ".mbtiles");
        file.delete();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file); Statement statement = db.createStatement()) {
            statement.execute("CREATE TABLE metadata(name TEXT, value TEXT)");
            statement.execute("CREATE TABLE tiles(zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            String[][] metadata = {{"name", block[2]}, {"format", "png"}, {"minzoom", "11"}, {"maxzoom", "14"}};
            try (PreparedStatement insert = db.prepareStatement("INSERT INTO metadata VALUES(?, ?)")) {
                for (String[] row : metadata) {
                    insert.setString(1, row[0]);
                    insert.setString(2, row[1]);
                    insert.executeUpdate();
                }
            }
            try (PreparedStatement insert = db.prepareStatement("INSERT INTO tiles VALUES(?, ?, ?, ?)")) {
                for (int zoom = 11; zoom <= 14; zoom++) {
                    int tiles = 1 << zoom;
                    int x = (int) ((longitude + 180) / 360 * tiles);
                    double radians = Math.toRadians(latitude);
                    int y = (int) ((1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI) / 2 * tiles);
                    for (int column = x - 1; column <= x + 1; column++) {
                        for (int row = y - 1; row <= y + 1; row++) {
                            insert.setInt(1, zoom);
                            insert.setInt(2, column);
                            insert.setInt(3, tiles - 1 - row);   // MBTiles count rows from the south
                            insert.setBytes(4, png.toByteArray());
                            insert.executeUpdate();
                        }
                    }
                }
            }
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /** A JSON object of key, value pairs; a value is a string or a list of strings. */
    private static byte[] json(Object... pairs) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            json.append(i == 0 ? "" : ",").append(quote((String) pairs[i])).append(':');
            if (pairs[i + 1] instanceof List) {
                json.append('[');
                for (Object value : (List<?>) pairs[i + 1]) {
                    json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append(quote((String) value));
                }
                json.append(']');
            } else {
                json.append(quote((String) pairs[i + 1]));
            }
        }
        return json.append('}').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }
}
