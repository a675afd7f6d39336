// Stand-in for the app's backend (R.string.app_server_address), because the real server can't be reached here:
// serves every path the data managers call from seed.json, keeps what each registered token posts, computes
// distances, stamps, reminder counts and serviceable hours, serves the placeholder images, the URL shortener and
// the web geocoding fallback. A test can make it answer a request with an error, as a failing server does.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer
{
    public static final int PORT = 47811;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    private static HttpServer server;
    private static JSONObject seed;
    private static final Map<String, JSONObject> states = new HashMap<>();
    private static final Map<String, String> shortLinks = new HashMap<>();
    private static final Map<String, Integer> failing = new HashMap<>();
    private static final Map<String, Integer> failed = new HashMap<>();
    private static String lastToken;
    private static int userCount = 0;

    /** An error reply: the envelope's code and message. */
    private static class Fail extends RuntimeException
    {
        final int code;

        Fail(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    /** Starts the server once per JVM; returns quietly when the port is already served (e.g. by another classloader). */
    public static synchronized void ensureStarted()
    {
        if (server != null)
        {
            return;
        }
        try
        {
            seed = new JSONObject(new String(resource("/server/seed.json"), StandardCharsets.UTF_8).replace("{server}", BASE));
            HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            created.createContext("/", BackendServer::handle);
            created.setExecutor(Executors.newFixedThreadPool(4, runnable ->
            {
                Thread thread = new Thread(runnable, "backend-server");
                thread.setDaemon(true);
                return thread;
            }));
            // Started from a daemon thread, so the dispatcher thread is a daemon too and never keeps the JVM alive.
            Thread starter = new Thread(created::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = created;
        }
        catch (BindException alreadyServed)
        {
            // Another classloader (e.g. another Robolectric sandbox) already listens on the port.
        }
        catch (Exception error)
        {
            throw new IllegalStateException("Backend server failed to start", error);
        }
    }

    /** Stops serving (the tokens' states are kept); ensureStarted() serves again. */
    public static synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws InterruptedException
    {
        ensureStarted();
        if (server == null)
        {
            System.err.println("Port " + PORT + " is already in use");
            System.exit(1);
        }
        System.out.println("Backend server listening on " + BASE);
        Thread.currentThread().join();
    }

    /** The live state kept for a token (user, garage, reminders, loyalty, parking, bookings, ...), or null. */
    public static synchronized JSONObject state(String token)
    {
        return states.get(token);
    }

    public static synchronized String lastToken()
    {
        return lastToken;
    }

    /** Forgets every token, so the app's next request gets code 401. */
    public static synchronized void forgetTokens()
    {
        states.clear();
    }

    /**
     * Answers every later "METHOD /path" request with the error code, as a failing server does (0: serves it
     * again); returns how many such requests it failed since the last call.
     */
    public static synchronized int fail(String request, int code)
    {
        failing.put(request, code);
        Integer count = failed.remove(request);
        return count == null ? 0 : count;
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
            {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

            if (path.matches("/images/[a-z_]+\\.png"))
            {
                byte[] image = resource("/server" + path);
                send(exchange, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
            }
            else if (path.startsWith("/web/"))
            {
                JSONObject page = seed.getJSONObject("pages").optJSONObject(path.substring(5));
                String html = page == null ? "<html><body>Not found</body></html>"
                        : "<html><body><h1>" + page.getString("title") + "</h1><p>" + page.getString("text") + "</p></body></html>";
                send(exchange, page == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
            else if (path.equals("/api.php"))
            {
                String shortLink = shorten(query.get("longurl"));
                send(exchange, shortLink == null ? 400 : 200, "text/plain", (shortLink == null ? "Missing longurl" : shortLink).getBytes(StandardCharsets.UTF_8));
            }
            else if (path.equals("/maps/api/geocode/json"))
            {
                String[] latLng = query.get("latlng").split(",");
                // The reply carries only "results", each with formatted_address and an extra
                // distance field, and no "status" field, unlike the Google Geocoding API, which
                // also returns a status such as OK or ZERO_RESULTS and fuller result objects; only
                // latlng is read here and no key is checked.
                byte[] json = new JSONObject().put("results", addresses(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])))
                        .toString().getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "application/json", json);
            }
            else if (path.startsWith("/s/"))
            {
                String longLink;
                synchronized (BackendServer.class)
                {
                    longLink = shortLinks.get(path.substring(3));
                }
                if (longLink != null)
                {
                    exchange.getResponseHeaders().set("Location", longLink);
                }
                send(exchange, longLink == null ? 404 : 302, "text/plain", new byte[0]);
            }
            else
            {
                String token = exchange.getRequestHeaders().getFirst("Authorization");
                token = token != null && token.startsWith("Bearer ") ? token.substring(7) : null;
                Object data;
                try
                {
                    data = route(method, path, query, body.trim().isEmpty() ? new JSONObject() : new JSONObject(body), token);
                }
                catch (JSONException error)
                {
                    throw new Fail(400, "Bad request: " + error.getMessage());
                }
                reply(exchange, 200, data, "OK");
            }
        }
        catch (Fail fail)
        {
            reply(exchange, fail.code, null, fail.getMessage());
        }
        catch (Exception error)
        {
            reply(exchange, 500, null, "Server error: " + error);
        }
    }

    private static synchronized Object route(String method, String path, Map<String, String> query, JSONObject in, String token) throws JSONException
    {
        if (method.equals("POST") && path.equals("/register"))
        {
            if (!seed.getString("api_key").equals(in.optString("api_key")) || in.optString("uuid").isEmpty())
            {
                throw new Fail(400, "Unknown api_key or missing uuid");
            }
            JSONObject state = copy(seed.getJSONObject("new_user"));
            state.getJSONObject("user").put("id", ++userCount);
            state.put("uuid", in.getString("uuid")).put("os_type", in.opt("os_type")).put("density", in.opt("density"));
            lastToken = UUID.randomUUID().toString().replace("-", "");
            states.put(lastToken, state);
            return lastToken;
        }
        if (failing.getOrDefault(method + " " + path, 0) != 0)
        {
            failed.merge(method + " " + path, 1, Integer::sum);
            throw new Fail(failing.get(method + " " + path), "Service unavailable");
        }
        JSONObject state = token == null ? null : states.get(token);
        if (state == null)
        {
            throw new Fail(401, "Unknown or missing access token");
        }
        if (method.equals("GET") && path.startsWith("/page/"))
        {
            String slug = path.substring(6);
            JSONObject page = seed.getJSONObject("pages").optJSONObject(slug);
            if (page == null)
            {
                throw new Fail(404, "No page " + slug);
            }
            return new JSONObject().put("title", page.getString("title")).put("url", BASE + "/web/" + slug).put("popup", page.getBoolean("popup"));
        }
        if (method.equals("GET") && path.startsWith("/car/plate/lookup/"))
        {
            JSONObject car = seed.getJSONObject("plates").optJSONObject(plate(path.substring(18)));
            return car == null ? null : new JSONObject().put("car_type_information", car);
        }

        // Number segments become "#"; the first one is the path's id.
        int id = 0;
        for (String segment : path.split("/"))
        {
            if (segment.matches("\\d{1,9}"))
            {
                id = Integer.parseInt(segment);
                break;
            }
        }
        JSONObject user = state.getJSONObject("user");
        switch (method + " " + path.replaceAll("/\\d+(?=/|$)", "/#"))
        {
            case "GET /config/#":
                return copy(seed.getJSONObject("config")).put("device_token", state.has("device_token"));
            case "POST /register/devicetoken":
                state.put("device_token", need(in, "device_token"));
                return true;
            case "GET /departments":
                return departments(query);
            case "GET /department/options":
                return new JSONObject().put("brands", seed.getJSONArray("brands"));
            case "POST /user/department":
                state.put("department_id", department(in.getInt("department_id")).getInt("id"));
                return true;
            case "GET /department/config/#":
            {
                JSONObject department = chosenDepartment(state);
                JSONObject config = copy(seed.getJSONObject("department_config"));
                for (String key : keys(department))
                {
                    config.put(key, department.get(key));
                }
                // A token's "config_timestamp" stands for the dealer having changed its config since.
                config.put("timestamp", state.optLong("config_timestamp", config.getLong("timestamp")));
                return config;
            }
            case "GET /reminders/count":
                return state.getJSONArray("reminders").length();
            case "GET /reminders":
                return state.getJSONArray("reminders");
            case "DELETE /reminder/#":
                remove(state.getJSONArray("reminders"), id, "reminder");
                return true;
            case "GET /info/message/#":
                return state.has("message") ? new JSONObject().put("message", state.getString("message")) : null;
            case "GET /contact/menu":
                return seed.getJSONArray("contact_menu");
            case "GET /contact/info/phones":
                return chosenDepartment(state).getJSONArray("phones");
            case "GET /contact/info/emails":
                return chosenDepartment(state).getJSONArray("emails");
            case "GET /contact/info/locations":
            {
                JSONObject department = chosenDepartment(state);
                JSONObject address = new JSONObject().put("address", department.getString("address"))
                        .put("zip", department.getString("zip")).put("city", department.getString("city"));
                return new JSONObject().put("address", address).put("position", department.getJSONObject("location"));
            }
            case "GET /info/services":
            case "GET /info/services/#":
                return services(id == 0 ? chosenDepartment(state) : department(id));
            case "POST /book":
            {
                department(in.getInt("department_id"));
                find(state.getJSONArray("garage"), in.getInt("car_id"), "car");
                if (in.getJSONArray("services").length() == 0 || in.getLong("date") <= 0)
                {
                    throw new Fail(400, "A booking needs services and a date");
                }
                state.getJSONArray("bookings").put(in);
                return true;
            }
            case "GET /user":
                return user;
            case "POST /user":
                for (String key : new String[] {"name", "email", "phone", "email_news", "push_news", "push_reminders"})
                {
                    if (in.has(key) && !in.isNull(key))
                    {
                        user.put(key, in.get(key));
                    }
                }
                return true;
            case "DELETE /user":
                states.remove(token);
                return true;
            case "GET /garage":
                return state.getJSONArray("garage");
            case "GET /garage/car/#":
                return find(state.getJSONArray("garage"), id, "car");
            case "POST /garage/car":
            {
                String plateNumber = need(in, "reg_number");
                JSONObject known = seed.getJSONObject("plates").optJSONObject(plate(plateNumber));
                JSONObject car = known == null ? new JSONObject() : copy(known);
                int carId = state.optInt("next_car_id", 1);
                state.put("next_car_id", carId + 1);
                car.put("id", carId).put("plate_number", plateNumber).put("status", 1);
                state.getJSONArray("garage").put(updateCar(car, in));
                return true;
            }
            case "POST /garage/car/#":
            case "POST /garage/car/#/serviceinfo":
                updateCar(find(state.getJSONArray("garage"), id, "car"), in);
                return true;
            case "DELETE /garage/car/#":
                remove(state.getJSONArray("garage"), id, "car");
                return true;
            case "GET /loyalty":
                return state.getJSONArray("loyalty");
            case "POST /loyalty/stamp":
                return new JSONObject().put("card", stamp(state.getJSONArray("loyalty"), need(in, "qr_code")));
            case "GET /storyline":
            {
                JSONArray items = new JSONArray();
                for (JSONObject item : objects(seed.getJSONArray("storyline")))
                {
                    if (item.optLong("expiry_date", Long.MAX_VALUE) > now())
                    {
                        items.put(item);
                    }
                }
                return items;
            }
            case "GET /storyline/item/#":
                return find(seed.getJSONArray("storyline"), id, "story");
            case "GET /parking":
                return state.optJSONObject("parking");
            case "POST /parking":
                if (!in.optString("assistant_type").matches("parking|way"))
                {
                    throw new Fail(400, "assistant_type must be parking or way");
                }
                in.getDouble("latitude");
                in.getDouble("longitude");
                state.put("parking", in);
                return true;
            case "DELETE /parking":
                state.remove("parking");
                return true;
            default:
                throw new Fail(404, "Unknown path: " + method + " " + path);
        }
    }

    private static JSONArray departments(Map<String, String> query) throws JSONException
    {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject department : objects(seed.getJSONArray("departments")))
        {
            String brand = query.get("brand_id");
            if (brand != null && !contains(department.getJSONArray("brands"), Integer.parseInt(brand)))
            {
                continue;
            }
            JSONObject entry = new JSONObject();
            for (String key : new String[] {"id", "icon", "title", "address", "zip", "city", "location"})
            {
                entry.put(key, department.get(key));
            }
            if (query.containsKey("lat") && query.containsKey("lng"))
            {
                JSONObject location = department.getJSONObject("location");
                entry.put("distance", Math.round(distance(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")),
                        location.getDouble("latitude"), location.getDouble("longitude"))));
            }
            list.add(entry);
        }
        list.sort(Comparator.comparingLong(entry -> entry.optLong("distance")));
        return new JSONArray(list);
    }

    /** The web geocoding service's reverse lookup over the addresses the seed knows (the departments'): those within 250 m, nearest first. */
    private static JSONArray addresses(double lat, double lng) throws JSONException
    {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject department : objects(seed.getJSONArray("departments")))
        {
            JSONObject location = department.getJSONObject("location");
            double metres = distance(lat, lng, location.getDouble("latitude"), location.getDouble("longitude"));
            if (metres <= 250)
            {
                list.add(new JSONObject().put("formatted_address", department.getString("address") + ", " + department.getString("zip") + " "
                        + department.getString("city")).put("distance", metres));
            }
        }
        list.sort(Comparator.comparingDouble(entry -> entry.optDouble("distance")));
        return new JSONArray(list);
    }

    /** Haversine distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2)
    {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The department's services, and its serviceable hours: weekdays from today on. */
    private static JSONObject services(JSONObject department) throws JSONException
    {
        JSONArray services = new JSONArray();
        for (JSONObject service : objects(seed.getJSONArray("services")))
        {
            if (contains(service.getJSONArray("departments"), department.getInt("id")))
            {
                services.put(service);
            }
        }
        JSONObject hours = seed.getJSONObject("hours");
        JSONArray slots = new JSONArray();
        LocalDate day = LocalDate.now();
        for (int index = 0; index < hours.getInt("days"); index++, day = day.plusDays(1))
        {
            if (day.getDayOfWeek().getValue() <= 5)
            {
                slots.put(new JSONObject().put("date", day.toString()).put("from", hours.getString("from")).put("until", hours.getString("until")));
            }
        }
        return new JSONObject().put("services", services).put("serviceable_hours", slots);
    }

    /** Applies reminder options and service info posted for a car, and recomputes its next service and rust dates. */
    private static JSONObject updateCar(JSONObject car, JSONObject in) throws JSONException
    {
        boolean remindService = in.optBoolean("remind_service");
        boolean remindRust = in.optBoolean("remind_rust");
        car.put("options", new JSONObject().put("service_reminder", remindService).put("rust_reminder", remindRust));
        JSONObject info = car.optJSONObject("service_info");
        if (info == null)
        {
            car.put("service_info", info = new JSONObject());
        }
        String[][] fields = {{"current_km", "odometer"}, {"expected_km_year", "expected_driving_needs"},
                {"km_since_last_service", "km_since_last_service"}, {"last_service_date", "last_service_date"}};
        for (String[] field : fields)
        {
            if (in.has(field[0]) && !in.isNull(field[0]))
            {
                info.put(field[1], in.get(field[0]));
            }
        }
        car.remove("next_service_date");
        car.remove("next_rust_date");
        if (remindService && info.has("last_service_date") && car.optInt("service_interval_mth") > 0)
        {
            car.put("next_service_date", plusMonths(info.getLong("last_service_date"), car.getInt("service_interval_mth")));
        }
        if (remindRust && car.has("registration") && car.optInt("rust_control_interval") > 0)
        {
            long date = car.getLong("registration");
            while (date < now())
            {
                date = plusMonths(date, car.getInt("rust_control_interval"));
            }
            car.put("next_rust_date", date);
        }
        return car;
    }

    /** A card's QR code stamps its next stamp (1 empty, 2 unfinished, 3 finished); a finished card's code marks it used (4). */
    private static JSONObject stamp(JSONArray cards, String code) throws JSONException
    {
        for (JSONObject card : objects(cards))
        {
            if (!code.equals(card.optString("code")))
            {
                continue;
            }
            int status = card.getInt("status");
            if (status == 3)
            {
                card.put("status", 4).put("used_on", now());
            }
            else if (status == 1 || status == 2)
            {
                List<JSONObject> open = new ArrayList<>();
                for (JSONObject stamp : objects(card.getJSONArray("stamps")))
                {
                    if (!stamp.optBoolean("stamped"))
                    {
                        open.add(stamp);
                    }
                }
                if (!open.isEmpty())
                {
                    open.get(0).put("stamped", true);
                }
                boolean finished = open.size() <= 1;
                card.put("status", finished ? 3 : 2);
                if (finished)
                {
                    card.put("expiry", now() + card.optInt("validity", 30) * 86400L);
                }
            }
            else
            {
                throw new Fail(400, "The card can no longer be stamped");
            }
            return card;
        }
        throw new Fail(400, "Unknown QR code");
    }

    private static synchronized String shorten(String longLink)
    {
        if (longLink == null || longLink.isEmpty())
        {
            return null;
        }
        String code = null;
        for (Map.Entry<String, String> entry : shortLinks.entrySet())
        {
            if (entry.getValue().equals(longLink))
            {
                code = entry.getKey();
            }
        }
        while (code == null || (shortLinks.containsKey(code) && !shortLinks.get(code).equals(longLink)))
        {
            code = UUID.randomUUID().toString().substring(0, 5);
        }
        shortLinks.put(code, longLink);
        return BASE + "/s/" + code;
    }

    private static JSONObject department(int id) throws JSONException
    {
        return find(seed.getJSONArray("departments"), id, "department");
    }

    private static JSONObject chosenDepartment(JSONObject state) throws JSONException
    {
        if (!state.has("department_id"))
        {
            throw new Fail(400, "No department chosen");
        }
        return department(state.getInt("department_id"));
    }

    private static JSONObject find(JSONArray array, int id, String what) throws JSONException
    {
        for (JSONObject item : objects(array))
        {
            if (item.getInt("id") == id)
            {
                return item;
            }
        }
        throw new Fail(404, "No " + what + " " + id);
    }

    private static void remove(JSONArray array, int id, String what) throws JSONException
    {
        array.remove(objects(array).indexOf(find(array, id, what)));
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException
    {
        List<JSONObject> list = new ArrayList<>();
        for (int index = 0; index < array.length(); index++)
        {
            list.add(array.getJSONObject(index));
        }
        return list;
    }

    private static List<String> keys(JSONObject object)
    {
        List<String> list = new ArrayList<>();
        object.keys().forEachRemaining(list::add);
        return list;
    }

    private static boolean contains(JSONArray array, int value) throws JSONException
    {
        for (int index = 0; index < array.length(); index++)
        {
            if (array.getInt(index) == value)
            {
                return true;
            }
        }
        return false;
    }

    private static String need(JSONObject in, String key)
    {
        String value = in.optString(key);
        if (value.isEmpty())
        {
            throw new Fail(400, "Missing " + key);
        }
        return value;
    }

    private static String plate(String number)
    {
        return number.toUpperCase().replaceAll("[^A-Z0-9]", "");
    }

    private static JSONObject copy(JSONObject object) throws JSONException
    {
        return new JSONObject(object.toString());
    }

    private static long now()
    {
        return System.currentTimeMillis() / 1000;
    }

    private static long plusMonths(long seconds, int months)
    {
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).plusMonths(months).toEpochSecond();
    }

    private static byte[] resource(String name) throws IOException
    {
        try (InputStream stream = BackendServer.class.getResourceAsStream(name))
        {
            return stream == null ? null : stream.readAllBytes();
        }
    }

    private static void reply(HttpExchange exchange, int code, Object data, String message) throws IOException
    {
        try
        {
            String json = new JSONObject().put("code", code).put("data", data == null ? JSONObject.NULL : data).put("message", message).toString();
            send(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
        catch (JSONException error)
        {
            send(exchange, 500, "text/plain", error.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream stream = exchange.getResponseBody())
        {
            stream.write(body);
        }
    }
}
