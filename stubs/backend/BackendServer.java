/*
 * Stand-in for the app's own back-end server, which cannot be had here: a small working
 * replacement on this machine (com.sun.net.httpserver), with in-memory state that an optional seed
 * JSON file fills. It serves every URL of the app's *_URL strings, the device images it stored and
 * reverse geocoding. See README.md, "Stand-ins".
 */
package backend;

import com.daldatro.daldatro.add.device.Categories;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    /** Marks an unknown date or position in the device list. */
    static final String UNKNOWN = "unknoWn";
    /** Largest distance, in metres, at which a seeded place names a position. */
    static final double PLACE_RADIUS_METRES = 1000;

    static class User {
        String password;
        final Set<String> contacts = new LinkedHashSet<>();
    }

    static class Device {
        String name, owner, date = UNKNOWN, latitude = UNKNOWN, longitude = UNKNOWN, statut = "ok";
        byte[] image;
        final Set<String> sharedWith = new LinkedHashSet<>();
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final JSONArray places = new JSONArray();
    private final String key;
    private final HttpServer server;

    /** A server on localhost:port that takes requests carrying this key; seed may be null. */
    public BackendServer(int port, String key, File seed) throws IOException, JSONException {
        this.key = key;
        if (seed != null) {
            load(new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)), seed.getParentFile());
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void load(JSONObject seed, File dir) throws JSONException, IOException {
        JSONArray seedUsers = seed.optJSONArray("users");
        for (int i = 0; seedUsers != null && i < seedUsers.length(); i++) {
            JSONObject u = seedUsers.getJSONObject(i);
            User user = new User();
            user.password = u.getString("password");
            addAll(user.contacts, u.optJSONArray("contacts"));
            users.put(u.getString("email"), user);
        }
        JSONArray seedDevices = seed.optJSONArray("devices");
        for (int i = 0; seedDevices != null && i < seedDevices.length(); i++) {
            JSONObject d = seedDevices.getJSONObject(i);
            Device device = new Device();
            device.name = d.getString("name");
            device.owner = d.getString("owner");
            device.statut = d.optString("statut", "ok");
            if (d.has("latitude")) {
                device.date = d.getString("date");
                device.latitude = String.valueOf(d.getDouble("latitude"));
                device.longitude = String.valueOf(d.getDouble("longitude"));
            }
            if (d.has("image")) {
                device.image = Files.readAllBytes(new File(dir, d.getString("image")).toPath());
            }
            addAll(device.sharedWith, d.optJSONArray("sharedWith"));
            devices.put(d.getString("mac"), device);
        }
        JSONArray seedPlaces = seed.optJSONArray("places");
        for (int i = 0; seedPlaces != null && i < seedPlaces.length(); i++) {
            places.put(seedPlaces.getJSONObject(i));
        }
    }

    private static void addAll(Set<String> set, JSONArray values) throws JSONException {
        for (int i = 0; values != null && i < values.length(); i++) {
            set.add(values.getString(i));
        }
    }

    /** An answer: HTTP status and JSON body. */
    static class Answer {
        final int code;
        final JSONObject body;

        Answer(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    static Answer answer(int code, Object... keyValues) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                body.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new Answer(code, body);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] request = readAll(exchange.getRequestBody());
            if (path.startsWith("/images/")) {
                Device device = devices.get(path.substring("/images/".length()));
                if (device == null || device.image == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/jpeg", device.image);
                }
                return;
            }
            Answer answer;
            if (path.equals("/maps/api/geocode/json")) {
                answer = geocode(exchange.getRequestURI().getQuery());
            } else if (!key.equals(exchange.getRequestHeaders().getFirst("x-locatme-key"))) {
                answer = path.equals("/api/login") ? answer(200, "login", "refused") : answer(403, "msg", "Invalid key");
            } else if (path.startsWith("/api/device/add") || path.startsWith("/api/device/modify")) {
                answer = saveDevice(path.endsWith("add"), multipart(exchange.getRequestHeaders().getFirst("Content-Type"), request));
            } else {
                answer = api(path, new JSONObject(new String(request, StandardCharsets.UTF_8)));
            }
            send(exchange, answer.code, "application/json", answer.body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "application/json", answer(400, "msg", String.valueOf(e.getMessage())).body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private Answer api(String path, JSONObject in) throws JSONException {
        String username = in.optString("username");
        User user = users.get(username);
        switch (path) {
            case "/api/register": {
                String email = in.optString("email"), password = in.optString("password");
                if (email.isEmpty() || password.isEmpty()) {
                    return answer(200, "status", "KO", "msg", "Email and password are required");
                }
                if (users.containsKey(email)) {
                    return answer(401, "msg", "User already registered");
                }
                User created = new User();
                created.password = password;
                users.put(email, created);
                return answer(200, "status", "OK", "msg", "User created");
            }
            case "/api/login": {
                User known = users.get(in.optString("email"));
                boolean ok = known != null && known.password.equals(in.optString("password"));
                return answer(200, "login", String.valueOf(ok));
            }
            case "/api/forgot_password": {
                String email = in.optString("email");
                if (!users.containsKey(email)) {
                    return answer(401, "msg", "Email unknown");
                }
                System.out.println("Mail to " + email + ": your password is " + users.get(email).password);
                return answer(200, "email_password", email, "msg", "Password sent");
            }
            case "/api/change_password": {
                if (user == null) {
                    return answer(406, "msg", "User unknown");
                }
                if (!user.password.equals(in.optString("oldpassword"))) {
                    return answer(401, "msg", "Wrong password");
                }
                if (in.optString("newpassword").isEmpty()) {
                    return answer(200, "status", "KO", "msg", "The new password is empty");
                }
                user.password = in.getString("newpassword");
                return answer(200, "status", "OK", "msg", "Password changed");
            }
            case "/api/devices":
                return deviceList(in.optString("email"));
            case "/api/category": {
                String category = new Categories().getCategory(in.getString("device_brandname"));
                return category.equals("-1") ? answer(200, "status", "KO", "msg", "unknown brand")
                        : answer(200, "status", "OK", "category", category);
            }
            case "/api/device/status":
                return changeStatus(username, in.getJSONArray("devices_list_id"), in.getString("status"));
            case "/api/device/remove": {
                Device device = devices.get(in.optString("device_id"));
                if (user == null) {
                    return answer(401, "msg", "Unknown user");
                }
                if (device == null) {
                    return answer(401, "msg", "Can’t delete device");
                }
                if (!device.owner.equals(username)) {
                    return answer(401, "msg", "Device not owned by user");
                }
                devices.remove(in.getString("device_id"));
                return answer(200, "status", "OK", "msg", "Device deleted");
            }
            case "/api/device/share": {
                if (!in.has("device_id")) {
                    return answer(401, "msg", "No value for device shared");
                }
                Device device = devices.get(in.getString("device_id"));
                String with = in.optString("shared_with");
                if (user == null) {
                    return answer(401, "msg", "Unknown user");
                }
                if (device == null || !device.owner.equals(username)) {
                    return answer(401, "msg", "Device unknown");
                }
                if (!users.containsKey(with)) {
                    return answer(401, "msg", "Email unknown");
                }
                if (with.equals(username) || !device.sharedWith.add(with)) {
                    return answer(401, "msg", "Device already shared");
                }
                return answer(200, "Device shared", "OK");
            }
            case "/api/contacts":
                return user == null ? answer(401, "msg", "Unknown user") : answer(200, "contactlist", new JSONArray(user.contacts));
            case "/api/contacts/add": {
                String contact = in.optString("contact");
                if (user == null) {
                    return answer(401, "msg", "Unknown user");
                }
                if (contact.isEmpty()) {
                    return answer(400, "msg", "No contact");
                }
                return user.contacts.add(contact) ? answer(200, "status", "OK", "msg", "Contact saved")
                        : answer(200, "status", "KO", "msg", "Contact already saved");
            }
            case "/api/contacts/delete":
                if (user == null) {
                    return answer(401, "msg", "Unknown user");
                }
                return user.contacts.remove(in.optString("contact")) ? answer(200, "status", "OK", "msg", "Contact deleted")
                        : answer(400, "msg", "Unknown contact");
            default:
                return answer(404, "msg", "Unknown URL");
        }
    }

    /** Rows [name, mac, date, latitude, longitude, owner, imagePath, statut] of the user's own and shared devices. */
    private Answer deviceList(String email) {
        if (!users.containsKey(email)) {
            return answer(401, "msg", "Unknown user");
        }
        JSONArray rows = new JSONArray();
        for (boolean own : new boolean[] {true, false}) {
            for (Map.Entry<String, Device> entry : devices.entrySet()) {
                Device d = entry.getValue();
                if (own ? d.owner.equals(email) : d.sharedWith.contains(email)) {
                    rows.put(new JSONArray().put(d.name).put(entry.getKey()).put(d.date).put(d.latitude).put(d.longitude)
                            .put(own ? "owner" : d.owner).put("/images/" + entry.getKey()).put(d.statut));
                }
            }
        }
        return answer(200, "devices", rows);
    }

    private Answer changeStatus(String username, JSONArray ids, String status) throws JSONException {
        if (!status.equals("ok") && !status.equals("lost") && !status.equals("stolen")) {
            return answer(400, "msg", "Unknown status");
        }
        for (int i = 0; i < ids.length(); i++) {
            Device device = devices.get(ids.getString(i));
            if (device == null || !(device.owner.equals(username) || device.sharedWith.contains(username))) {
                return answer(401, "msg", "Device unknown");
            }
        }
        for (int i = 0; i < ids.length(); i++) {
            devices.get(ids.getString(i)).statut = status;
        }
        return answer(200, "status", "ok");
    }

    /** Adds (username, device, brand, model, name, image) or modifies (username, device, name, image) a device. */
    private Answer saveDevice(boolean add, Map<String, byte[]> parts) {
        String username = text(parts, "username"), mac = text(parts, "device"), name = text(parts, "name");
        Device device = devices.get(mac);
        if (!users.containsKey(username)) {
            return answer(401, "msg", "Unknown user");
        }
        if (mac.isEmpty()) {
            return answer(400, "msg", "No device");
        }
        if (add) {
            if (device != null) {
                return answer(401, "msg", "Device already registered");
            }
            device = new Device();
            device.owner = username;
            device.date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date());
            devices.put(mac, device);
        } else if (device == null) {
            return answer(401, "msg", "Device unknown");
        } else if (!device.owner.equals(username)) {
            return answer(401, "msg", "Device not owned by user");
        }
        if (name.isEmpty()) {
            return answer(200, "status", "KO", "msg", "The name is empty");
        }
        device.name = name;
        if (parts.containsKey("image")) {
            device.image = parts.get("image");
        }
        return answer(200, "status", "OK", "msg", add ? "Device registered" : "Device modified");
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : "";
    }

    /** Parts of a multipart body by name; the boundary comes from the content type, else from the body's first line. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = contentType != null && contentType.contains("boundary=")
                ? "--" + contentType.substring(contentType.indexOf("boundary=") + 9) : text.substring(0, text.indexOf("\r\n"));
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String content = part.substring(headersEnd + 4, part.length() - 2);
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** results[0].formatted_address: the nearest seeded place within PLACE_RADIUS_METRES. */
    private Answer geocode(String query) throws JSONException {
        // Only the latlng parameter of the query is read; a key parameter is ignored, whereas
        // Google's Geocoding API answers REQUEST_DENIED without a valid key. The reply holds at
        // most one result, which carries only formatted_address from the nearest seeded place
        // within PLACE_RADIUS_METRES, or else status ZERO_RESULTS. Google's service can return
        // several results, each with address components and geometry as well as formatted_address.
        String latlng = query.replaceAll(".*latlng=([^&]*).*", "$1");
        double lat = Double.parseDouble(latlng.split(",")[0]), lng = Double.parseDouble(latlng.split(",")[1]);
        JSONObject nearest = null;
        double best = PLACE_RADIUS_METRES;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double distance = metres(lat, lng, place.getDouble("latitude"), place.getDouble("longitude"));
            if (distance <= best) {
                best = distance;
                nearest = place;
            }
        }
        JSONArray results = new JSONArray();
        if (nearest != null) {
            results.put(new JSONObject().put("formatted_address", nearest.getString("address")));
        }
        return answer(200, "results", results, "status", nearest != null ? "OK" : "ZERO_RESULTS");
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
