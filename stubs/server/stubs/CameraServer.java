// Stand-in for the two servers the app calls and that can't be had here: the camera service
// (www.camera-service.example/4ZeroCheck.cfm) and the product server at a fixed address
// (/ppl_products/info/<model>, /ppl_products_firmware/info/<model>/_and_<release>). The app reaches
// it through the JVM's standard proxy setting, which start() points at this machine. Its cameras
// and products come from cameras.csv and products.txt beside it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CameraServer {
    private final HttpServer server;
    private final Set<String> registered = ConcurrentHashMap.newKeySet();

    private CameraServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static CameraServer start() throws IOException {
        return new CameraServer();
    }

    /** Registers a serial; only a test's own call does this. */
    public void register(String serial) {
        registered.add(serial);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/4ZeroCheck.cfm")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            body = registered.contains(query.get("s")) ? cameras(query.get("c")) : "Serial not recognised";
        } else if (path.startsWith("/ppl_products/info/")) {
            String record = product(path.substring("/ppl_products/info/".length()));
            if (record != null) body = Base64.getEncoder().encodeToString(record.getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static List<String> data(String file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server", file))) {
            if (!line.isEmpty() && !line.startsWith("#")) lines.add(line);
        }
        return lines;
    }

    private static String product(String model) throws IOException {
        for (String line : data("products.txt")) {
            if (line.startsWith(model + " ")) return line.substring(model.length() + 1);
        }
        return null;
    }

    /** The cameras of the regions in c, numbered as CameraDbBuilder.buildUrl writes them. */
    private static String cameras(String c) throws IOException {
        List<String> wanted = Arrays.asList(c == null ? new String[0] : c.split(","));
        List<String> lines = new ArrayList<>();
        for (String camera : data("cameras.csv")) {
            String[] f = camera.split(",", 14);
            int region = Integer.parseInt(f[0]);
            if (wanted.contains(String.valueOf(region == 0 ? 0 : region + 1))) lines.add(encode(f));
        }
        return String.join("\r\n", lines);
    }

    /**
     * One camera in the column layout CameraDbBuilder.EncodedCamera.readFields decodes: LatSec is
     * the key, 100 plus the latitude seconds; every other column holds key = 255 - seconds minus
     * its value, and 0xFF stands for a zero degree, minute or speed.
     */
    private static String encode(String[] f) {
        int seconds = Integer.parseInt(f[4]);
        int key = 255 - seconds;
        return String.join(",",
                String.valueOf(key - (f[1].equals("N") ? 78 : 83)), zeroIsFF(key, f[2]), zeroIsFF(key, f[3]),
                String.valueOf(100 + seconds),
                String.valueOf(key - (f[5].equals("E") ? 69 : 87)), zeroIsFF(key, f[6]), zeroIsFF(key, f[7]),
                minus(key, f[8]), minus(key, f[9]), minus(key, f[10]), String.valueOf(key),
                zeroIsFF(key, f[11]), minus(key, f[12]), f[13]);
    }

    private static String minus(int key, String value) {
        return String.valueOf(key - Integer.parseInt(value));
    }

    private static String zeroIsFF(int key, String value) {
        return Integer.parseInt(value) == 0 ? "255" : minus(key, value);
    }
}
