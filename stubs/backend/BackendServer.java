/*
 * Stand-in for the SDK's REST backend, which can't be had here: a small HTTP server on 127.0.0.1 that a test
 * or the example starts in-process on a free port, backed by the data file world.json beside it. It serves
 * every call the SDK's parsers read (see the project's README), computing each answer from the request and
 * its data. The SDK reaches it through IfinitySDK.changeDefaultServer(server.getAddress()).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class BackendServer {

    private static final double EARTH_RADIUS = 6371000;
    /** What a walk from one floor to the next counts, in metres. */
    private static final double FLOOR_CHANGE_COST = 20;

    private final JsonObject mWorld;
    private final HttpServer mServer;
    /** Issued access tokens, each with the client it was issued to. */
    private final Map<String, String> mAccessTokens = new ConcurrentHashMap<>();
    /** Issued refresh tokens, each with the client it was issued to. */
    private final Map<String, String> mRefreshTokens = new ConcurrentHashMap<>();
    private final List<JsonObject> mStatsEvents = new CopyOnWriteArrayList<>();

    /**
     * Starts the stand-in on a free port of 127.0.0.1 with the world of world.json.
     */
    public static BackendServer start() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("world.json")) {
            JsonObject world = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new BackendServer(world);
        }
    }

    private BackendServer(JsonObject world) throws IOException {
        mWorld = world;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The server's address, as IfinitySDK.changeDefaultServer takes it. */
    public String getAddress() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The usage statistics events received so far. */
    public List<JsonObject> getStatsEvents() {
        return mStatsEvents;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/images/")) {
                send(exchange, 200, "image/png", image());
            } else if (path.equals("/api/v1/oauth2/token")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                sendJson(exchange, token(params));
            } else if (!mAccessTokens.containsKey(String.valueOf(params.get("access_token")))) {
                sendJson(exchange, 401, error("invalid_token"));
            } else if (path.equals("/api/v1/stats")) {
                for (JsonElement event : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    mStatsEvents.add(event.getAsJsonObject());
                }
                sendJson(exchange, new JsonObject());
            } else {
                JsonObject answer = answer(path, params);
                sendJson(exchange, answer == null ? 404 : 200, answer == null ? error("not_found") : answer);
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 400, error("bad_request " + e));
        }
    }

    private JsonObject answer(String path, Map<String, String> params) {
        List<String> parts = Arrays.asList(path.replaceFirst("^/api/(v1/)?", "").split("/"));
        boolean current = path.startsWith("/api/v1/");
        String call = parts.get(0);
        if (current && call.equals("venue") && parts.size() == 1) {
            return venuesNear(params);
        } else if (current && call.equals("venue") && parts.get(1).equals("_search")) {
            return search(params);
        } else if (current && call.equals("venue")) {
            JsonObject venue = venue(Integer.parseInt(parts.get(1)));
            if (venue == null) return null;
            if (parts.size() == 2) return venueData(venue, params.getOrDefault("fields", ""));
            if (parts.size() == 3) return createBeacon(venue, params);
            return updateBeacon(venue, Integer.parseInt(parts.get(3)), params);
        } else if (current && call.equals("route")) {
            return route(params);
        } else if (current && call.equals("directions")) {
            return directions(params);
        } else if (current && call.equals("notification")) {
            JsonObject answer = new JsonObject();
            answer.add("notifications", mWorld.get("notifications"));
            return answer;
        } else if (!current && call.equals("area")) {
            return earlierAreas(params);
        } else if (!current && call.equals("beacon")) {
            JsonArray beacons = new JsonArray();
            for (JsonObject venue : venuesWithin(params)) beacons.addAll(venue.getAsJsonArray("beacons"));
            JsonObject answer = new JsonObject();
            answer.add("beacons", beacons);
            return answer;
        } else if (!current && call.equals("floorplan")) {
            return earlierFloorplans(params);
        }
        return null;
    }

    // --- login -------------------------------------------------------------------------------------------

    private JsonObject token(Map<String, String> params) {
        String clientId = params.get("client_id");
        if (!isClient(clientId, params.get("client_secret"))) return error("invalid_client");
        String grant = String.valueOf(params.get("grant_type"));
        boolean withRefresh;
        if (grant.equals("client_credentials")) {
            withRefresh = false;
        } else if (grant.equals("password")) {
            if (!isUser(params.get("username"), params.get("password"))) return error("invalid_grant");
            withRefresh = true;
        } else if (grant.equals("refresh_token")) {
            if (!clientId.equals(mRefreshTokens.remove(String.valueOf(params.get("refresh_token"))))) return error("invalid_grant");
            withRefresh = true;
        } else {
            return error("unsupported_grant_type");
        }
        JsonObject answer = new JsonObject();
        String accessToken = UUID.randomUUID().toString();
        mAccessTokens.put(accessToken, clientId);
        answer.addProperty("access_token", accessToken);
        answer.addProperty("expires_in", mWorld.get("expires_in").getAsInt());
        if (withRefresh) {
            String refreshToken = UUID.randomUUID().toString();
            mRefreshTokens.put(refreshToken, clientId);
            answer.addProperty("refresh_token", refreshToken);
        }
        return answer;
    }

    private boolean isClient(String id, String secret) {
        for (JsonElement client : mWorld.getAsJsonArray("clients")) {
            JsonObject c = client.getAsJsonObject();
            if (c.get("client_id").getAsString().equals(id) && c.get("client_secret").getAsString().equals(secret)) return true;
        }
        return false;
    }

    private boolean isUser(String username, String password) {
        for (JsonElement user : mWorld.getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            if (u.get("username").getAsString().equals(username) && u.get("password").getAsString().equals(password)) return true;
        }
        return false;
    }

    // --- venues ------------------------------------------------------------------------------------------

    private List<JsonObject> venues() {
        List<JsonObject> venues = new ArrayList<>();
        for (JsonElement v : mWorld.getAsJsonArray("venues")) venues.add(v.getAsJsonObject());
        return venues;
    }

    private JsonObject venue(int id) {
        for (JsonObject v : venues()) {
            if (v.get("venue_id").getAsInt() == id) return v;
        }
        return null;
    }

    /** The venues whose centre lies within params' distance (kilometres) of params' lat, lng. */
    private List<JsonObject> venuesWithin(Map<String, String> params) {
        double lat = Double.parseDouble(params.get("lat"));
        double lng = Double.parseDouble(params.get("lng"));
        double distance = Double.parseDouble(params.get("distance")) * 1000;
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject v : venues()) {
            if (distanceTo(v, lat, lng) <= distance) near.add(v);
        }
        return near;
    }

    private static double distanceTo(JsonObject venue, double lat, double lng) {
        JsonObject center = venue.getAsJsonObject("geo_area").getAsJsonObject("center");
        return distance(center.get("lat").getAsDouble(), center.get("lng").getAsDouble(), lat, lng);
    }

    private JsonObject venuesNear(Map<String, String> params) {
        JsonArray venues = new JsonArray();
        for (JsonObject v : venuesWithin(params)) venues.add(venueSummary(v));
        JsonObject answer = new JsonObject();
        answer.add("venues", venues);
        return answer;
    }

    private JsonObject search(Map<String, String> params) {
        String query = params.getOrDefault("query", "").toLowerCase();
        final double lat = Double.parseDouble(params.get("lat"));
        final double lng = Double.parseDouble(params.get("lng"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : venues()) {
            if (v.get("name").getAsString().toLowerCase().contains(query)) found.add(v);
        }
        found.sort((a, b) -> Double.compare(distanceTo(a, lat, lng), distanceTo(b, lat, lng)));
        int limit = Integer.parseInt(params.getOrDefault("limit", "" + found.size()));
        JsonArray venues = new JsonArray();
        for (JsonObject v : found.subList(0, Math.min(limit, found.size()))) venues.add(venueSummary(v));
        JsonObject answer = new JsonObject();
        answer.add("venues", venues);
        return answer;
    }

    /** A VENUE: the venue without its data lists, with its content when it has one. */
    private JsonObject venueSummary(JsonObject venue) {
        JsonObject v = venue.deepCopy();
        for (String list : new String[] { "floors", "beacons", "areas", "contents", "pushes" }) v.remove(list);
        if (v.has("content_id")) v.add("content", content(venue, v.get("content_id").getAsInt()));
        return v;
    }

    private static JsonObject content(JsonObject venue, int contentId) {
        for (JsonElement c : venue.getAsJsonArray("contents")) {
            if (c.getAsJsonObject().get("content_id").getAsInt() == contentId) return c.getAsJsonObject();
        }
        return null;
    }

    private JsonObject venueData(JsonObject venue, String fields) {
        JsonObject answer = new JsonObject();
        for (String field : fields.split(",")) {
            if (field.equals("pushes")) {
                JsonArray pushes = new JsonArray();
                for (JsonElement p : venue.getAsJsonArray("pushes")) {
                    JsonObject push = p.getAsJsonObject().deepCopy();
                    push.add("content", content(venue, push.remove("content_id").getAsInt()));
                    pushes.add(push);
                }
                answer.add("pushes", pushes);
            } else if (Arrays.asList("floors", "beacons", "areas", "contents").contains(field)) {
                answer.add(field, venue.get(field));
            }
        }
        return answer;
    }

    // --- beacons -----------------------------------------------------------------------------------------

    private JsonObject createBeacon(JsonObject venue, Map<String, String> params) {
        int id = 0;
        for (JsonObject v : venues()) {
            for (JsonElement b : v.getAsJsonArray("beacons")) id = Math.max(id, b.getAsJsonObject().get("beacon_id").getAsInt());
        }
        JsonObject beacon = new JsonObject();
        beacon.addProperty("beacon_id", id + 1);
        beacon.addProperty("venue_id", venue.get("venue_id").getAsInt());
        beacon.addProperty("active", true);
        setBeaconFields(beacon, params);
        synchronized (this) {
            venue.getAsJsonArray("beacons").add(beacon);
        }
        return beacon;
    }

    private JsonObject updateBeacon(JsonObject venue, int beaconId, Map<String, String> params) {
        for (JsonElement b : venue.getAsJsonArray("beacons")) {
            JsonObject beacon = b.getAsJsonObject();
            if (beacon.get("beacon_id").getAsInt() == beaconId) {
                setBeaconFields(beacon, params);
                return beacon;
            }
        }
        return null;
    }

    private static void setBeaconFields(JsonObject beacon, Map<String, String> params) {
        for (Map.Entry<String, String> p : params.entrySet()) {
            switch (p.getKey()) {
                case "name": case "uuid":
                    beacon.addProperty(p.getKey(), p.getValue());
                    break;
                case "lat": case "lng": case "floor_x": case "floor_y":
                    beacon.addProperty(p.getKey(), Double.parseDouble(p.getValue()));
                    break;
                case "floor_id": case "area_id": case "major": case "minor":
                    beacon.addProperty(p.getKey(), (int) Double.parseDouble(p.getValue()));
                    break;
                default:
            }
        }
    }

    // --- routes ------------------------------------------------------------------------------------------

    /** The shortest walk over the nodes, from the node nearest the start to the node nearest the end. */
    private List<JsonObject> walk(Map<String, String> params) {
        Map<Integer, JsonObject> nodes = new HashMap<>();
        for (JsonElement n : mWorld.getAsJsonArray("nodes")) nodes.put(n.getAsJsonObject().get("node_id").getAsInt(), n.getAsJsonObject());
        JsonObject from = nearestNode(nodes, params, "from_");
        JsonObject to = nearestNode(nodes, params, "to_");
        if (from == null || to == null) return null;
        int transport = (int) Double.parseDouble(params.getOrDefault("transport", "0"));
        Map<Integer, List<int[]>> links = new HashMap<>();
        for (JsonElement e : mWorld.getAsJsonArray("edges")) {
            JsonObject edge = e.getAsJsonObject();
            String via = edge.has("via") ? edge.get("via").getAsString() : "";
            if ((transport == 1 && via.equals("elevator")) || (transport == 2 && via.equals("stairs"))) continue;
            int a = edge.get("from").getAsInt();
            int b = edge.get("to").getAsInt();
            links.computeIfAbsent(a, k -> new ArrayList<>()).add(new int[] { b });
            links.computeIfAbsent(b, k -> new ArrayList<>()).add(new int[] { a });
        }
        Map<Integer, Double> cost = new HashMap<>();
        Map<Integer, Integer> previous = new HashMap<>();
        PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> Double.compare(x[1], y[1]));
        int start = from.get("node_id").getAsInt();
        cost.put(start, 0.0);
        queue.add(new double[] { start, 0 });
        while (!queue.isEmpty()) {
            double[] head = queue.poll();
            int id = (int) head[0];
            if (head[1] > cost.get(id)) continue;
            for (int[] link : links.getOrDefault(id, new ArrayList<>())) {
                double c = head[1] + step(nodes.get(id), nodes.get(link[0]));
                if (c < cost.getOrDefault(link[0], Double.MAX_VALUE)) {
                    cost.put(link[0], c);
                    previous.put(link[0], id);
                    queue.add(new double[] { link[0], c });
                }
            }
        }
        int end = to.get("node_id").getAsInt();
        if (!cost.containsKey(end)) return null;
        List<JsonObject> walk = new ArrayList<>();
        for (Integer id = end; id != null; id = previous.get(id)) walk.add(0, nodes.get(id));
        return walk;
    }

    private static double step(JsonObject a, JsonObject b) {
        double d = distance(a.get("lat").getAsDouble(), a.get("lng").getAsDouble(), b.get("lat").getAsDouble(), b.get("lng").getAsDouble());
        return a.get("floor_id").getAsInt() == b.get("floor_id").getAsInt() ? d : d + FLOOR_CHANGE_COST;
    }

    /** The node nearest the point given by prefix lat and lng, on its floor and venue when they are given. */
    private JsonObject nearestNode(Map<Integer, JsonObject> nodes, Map<String, String> params, String prefix) {
        double lat = Double.parseDouble(params.get(prefix + "lat"));
        double lng = Double.parseDouble(params.get(prefix + "lng"));
        String floor = params.get(prefix + "floor");
        String venue = params.get(prefix + "venue");
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonObject n : nodes.values()) {
            if (floor != null && n.get("floor_id").getAsInt() != (int) Double.parseDouble(floor)) continue;
            if (venue != null && n.get("venue_id").getAsInt() != Integer.parseInt(venue)) continue;
            double d = distance(lat, lng, n.get("lat").getAsDouble(), n.get("lng").getAsDouble());
            if (d < best) {
                best = d;
                nearest = n;
            }
        }
        return nearest;
    }

    private JsonObject route(Map<String, String> params) {
        List<JsonObject> walk = walk(params);
        if (walk == null) return error("no_route");
        JsonArray nodes = new JsonArray();
        for (JsonObject n : walk) nodes.add(node(n));
        JsonObject answer = new JsonObject();
        answer.add("nodes", nodes);
        return answer;
    }

    /** The route split where it changes floor, one segment a floor. */
    private JsonObject directions(Map<String, String> params) {
        List<JsonObject> walk = walk(params);
        if (walk == null) return error("no_route");
        JsonArray segments = new JsonArray();
        JsonArray nodes = null;
        int floor = Integer.MIN_VALUE;
        for (JsonObject n : walk) {
            if (n.get("floor_id").getAsInt() != floor) {
                floor = n.get("floor_id").getAsInt();
                nodes = new JsonArray();
                JsonObject segment = new JsonObject();
                segment.addProperty("segment_type", 0);
                segment.addProperty("venue_id", n.get("venue_id").getAsInt());
                segment.add("nodes", nodes);
                segments.add(segment);
            }
            nodes.add(node(n));
        }
        JsonObject answer = new JsonObject();
        answer.add("segments", segments);
        return answer;
    }

    private static JsonObject node(JsonObject n) {
        JsonObject node = n.deepCopy();
        node.remove("venue_id");
        return node;
    }

    // --- the earlier version's calls ---------------------------------------------------------------------

    private JsonObject earlierAreas(Map<String, String> params) {
        JsonArray areas = new JsonArray();
        JsonArray contents = new JsonArray();
        for (JsonObject venue : venuesWithin(params)) {
            for (JsonElement a : venue.getAsJsonArray("areas")) {
                JsonObject area = a.getAsJsonObject().deepCopy();
                for (JsonElement id : area.remove("content_ids").getAsJsonArray()) {
                    JsonObject content = new JsonObject();
                    content.addProperty("area_id", area.get("area_id").getAsInt());
                    content.addProperty("content_id", id.getAsInt());
                    content.add("name", content(venue, id.getAsInt()).get("name"));
                    contents.add(content);
                }
                for (JsonElement c : area.getAsJsonArray("coords")) {
                    c.getAsJsonObject().addProperty("floor_x", 0);
                    c.getAsJsonObject().addProperty("floor_y", 0);
                }
                areas.add(area);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("areas", areas);
        answer.add("contents", contents);
        return answer;
    }

    private JsonObject earlierFloorplans(Map<String, String> params) {
        JsonArray floorplans = new JsonArray();
        for (JsonObject venue : venuesWithin(params)) {
            for (JsonElement f : venue.getAsJsonArray("floors")) {
                JsonObject floor = f.getAsJsonObject();
                JsonObject plan = new JsonObject();
                plan.add("place_id", floor.get("venue_id"));
                for (String key : new String[] { "floor_id", "map_id", "name", "label", "path" }) plan.add(key, floor.get(key));
                floorplans.add(plan);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("floorplans", floorplans);
        return answer;
    }

    // --- helpers -----------------------------------------------------------------------------------------

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    /** A floor plan image: a grey square. */
    private static byte[] image() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, Color.LIGHT_GRAY.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        sendJson(exchange, json.has("error") ? 400 : 200, json);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
