// Stand-in for the fleet back end that Driver/API.txt points at, for running the app here. It
// serves, on 127.0.0.1, only the paths the services call: position stores, image stores and image
// links. JDK only.
//
//     java stubs/FleetApi.java PORT TOKEN DIR
//
// Requests whose Authorization is not "Bearer TOKEN" get 401. Positions are appended to
// DIR/positions.csv, images are written under DIR/images, links are appended to DIR/links.csv.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * main fills the shared token and dir before the server starts. Each request then goes through
 * handle, which checks the bearer token before anything else and picks a branch by method and
 * path, answering 404 when nothing matches. An image store answers with a relative name,
 * images/<store prefix>-<id>.txt. A camera or incident link succeeds only when its path names such
 * a file that already exists, so an image must be stored before it is linked. Bodies are parsed
 * with regular expressions: flat JSON for image stores, URL-encoded forms for camera links, and
 * multipart for positions and incident links.
 */
public class FleetApi {

    /** Image store path to the JSON field that holds the record id. */
    private static final Map<String, String> STORES = Map.of(
            "action-task-camera-image/store", "action_task_camera_id",
            "action-stage-camera-image/store", "action_stage_camera_id",
            "driver-incident-image-upload/store", "driver_incident_image_id",
            "task-incident-image-upload/store", "task_incident_image_id",
            "stage-incident-image-upload/store", "stage_incident_image_id",
            "trip-incident-image-upload/store", "trip_incident_image_id");

    /** Incident link path to the multipart field that holds the incident id. */
    private static final Map<String, String> INCIDENT_LINKS = Map.of(
            "driver-incident-images/store", "driver_incident_id",
            "task-incident-images/store", "task_incident_id",
            "stage-incident-images/store", "stage_incident_id",
            "trip-incident-images/store", "trip_incident_id");

    private static final Pattern CAMERA_LINK = Pattern.compile("(action-(?:task|stage)-cameras)/update/(\\d+)");

    private static String token;
    private static Path dir;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        token = args[1];
        dir = Paths.get(args[2]).toAbsolutePath();
        Files.createDirectories(dir.resolve("images"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", FleetApi::handle);
        server.start();
        System.out.println("FleetApi on http://127.0.0.1:" + port + "/ storing in " + dir);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int status = 200;
        String answer;
        String outcome;
        Matcher camera = CAMERA_LINK.matcher(path);
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = "{\"message\":\"Unauthenticated.\"}";
            outcome = "refused: wrong token";
        } else if (method.equals("POST") && path.equals("driver-positions/store")) {
            Map<String, String> fields = multipart(body, contentType);
            append("positions.csv", String.join(",", fields.values()));
            answer = "{\"success\":true}";
            outcome = "stored position " + fields;
        } else if (method.equals("POST") && STORES.containsKey(path)) {
            String id = jsonValue(body, STORES.get(path));
            String image = jsonValue(body, "image");
            if (id == null || image == null) {
                answer = "{\"success\":false,\"message\":\"id and image are required\"}";
                outcome = "refused: id or image missing";
            } else {
                String stored = "images/" + path.substring(0, path.indexOf('/')) + "-" + id + ".txt";
                Files.writeString(dir.resolve(stored), image);
                answer = "{\"success\":true,\"data\":\"" + stored + "\"}";
                outcome = "stored image " + stored;
            }
        } else if (method.equals("PUT") && camera.matches()) {
            outcome = link(camera.group(1), camera.group(2), form(body).get("path_image"));
            answer = linkAnswer(outcome);
        } else if (method.equals("POST") && INCIDENT_LINKS.containsKey(path)) {
            Map<String, String> fields = multipart(body, contentType);
            outcome = link(path.substring(0, path.indexOf('/')), fields.get(INCIDENT_LINKS.get(path)), fields.get("path"));
            answer = linkAnswer(outcome);
        } else {
            status = 404;
            answer = "{\"message\":\"Not found\"}";
            outcome = "refused: unknown path";
        }
        System.out.println(method + " " + path + " " + outcome);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Records that the image at path belongs to record id of kind, when it is an image stored here. */
    private static String link(String kind, String id, String path) throws IOException {
        if (id == null || path == null || !path.startsWith("images/") || !Files.isRegularFile(dir.resolve(path))) {
            return "refused: no stored image at " + path;
        }
        append("links.csv", kind + "," + id + "," + path);
        return "linked " + path + " to " + kind + " " + id;
    }

    private static String linkAnswer(String outcome) {
        return outcome.startsWith("linked") ? "{\"success\":true}" : "{\"success\":false,\"message\":\"" + outcome + "\"}";
    }

    private static void append(String file, String line) throws IOException {
        Files.writeString(dir.resolve(file), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The value of a string or number field of a flat JSON object. */
    private static String jsonValue(String json, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The fields of a multipart/form-data body, in the order they came. */
    private static Map<String, String> multipart(String body, String contentType) {
        Map<String, String> fields = new LinkedHashMap<>();
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return fields;
        }
        for (String part : body.split("--" + contentType.substring(at + 9).replace("\"", ""))) {
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            int start = part.indexOf("\r\n\r\n");
            if (name.find() && start >= 0 && part.endsWith("\r\n")) {
                fields.put(name.group(1), part.substring(start + 4, part.length() - 2));
            }
        }
        return fields;
    }
}
