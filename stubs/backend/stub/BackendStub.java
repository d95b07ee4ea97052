/*
 * Stand-in for the company backend that manages the fleet of reading phones, which can't be had
 * here. It answers the app's JSON posts from what the app sent and from settings.json beside it
 * (users, ids, RabbitMQ on localhost, beacon conditions, periods, flags), keeps registrations and
 * company settings in memory, records what the app reports, and logs each request (passwords left
 * out) to standard output. Run it with
 *   mvn -q test-compile exec:java -Dexec.mainClass=stub.BackendStub -Dexec.classpathScope=test -Dexec.args=8080
 * and enter http://127.0.0.1:8080 as the server address in the app.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStub {
    public static final String SETTINGS = "stubs/backend/settings.json";

    /** Settings read from settings.json; tests may change them while the stand-in runs. */
    public final JSONObject settings;
    private final HttpServer server;
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, JSONObject> companies = new HashMap<>();
    private final List<String[]> received = new ArrayList<>();
    private int nextDeviceId;

    public BackendStub(int port) throws IOException, JSONException {
        settings = new JSONObject(new String(Files.readAllBytes(Paths.get(SETTINGS)), StandardCharsets.UTF_8));
        nextDeviceId = settings.getInt("first_device_id");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies the app posted to paths ending with this one, oldest first. */
    public synchronized List<JSONObject> requests(String path) throws JSONException {
        List<JSONObject> res = new ArrayList<>();
        for (String[] r : received) {
            if (r[0].endsWith(path)) {
                res.add(new JSONObject(r[1]));
            }
        }
        return res;
    }

    private void handle(HttpExchange exchange) throws IOException {
        long start = System.currentTimeMillis();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject reply;
        try {
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONObject logged = new JSONObject(in.toString());
            logged.remove("password");
            System.out.println("backend: " + path + " " + logged);
            synchronized (this) {
                received.add(new String[]{path, in.toString()});
                reply = answer(path, in, start);
            }
        } catch (Exception e) {
            reply = error(e.toString());
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String path, JSONObject in, long start) throws JSONException {
        String name = path.substring(path.lastIndexOf('/'));
        switch (name) {
            case "/advance_login":
                String url = in.optString("url");
                if (url.isEmpty() || !"advance".equals(in.optString("action"))) {
                    return error("Unknown server address");
                }
                return ok().put("url", url + "/readappv2");
            case "/read_app_login":
                return login(in);
            case "/insert_device":
                return insertDevice(in);
            case "/replace_device":
                JSONObject moved = devices.remove(in.optString("app_token_old"));
                if (moved == null) {
                    return error("No device registered under the old app token");
                }
                devices.put(in.getString("app_token"), moved);
                return ok();
            case "/read_device":
                JSONObject device = devices.get(in.optString("app_token"));
                return device == null ? error("Device not registered") : deviceSettings(device);
            case "/rabbitmq_connection_settings":
                company(in.getString("company_id")).put("rabbit_notification_email", in.getString("rabbit_notification_email"))
                        .put("rabbit_notification_minute", Integer.parseInt(in.getString("rabbit_notification_minute")))
                        .put("correction_value", in.getString("correction_value"));
                return ok();
            case "/beacon_synchronized":
                company(in.getString("company_id")).put("data_transfer_period_to_amqp", in.getString("data_transfer_period_to_amqp"));
                return ok().put("holding_time", 5);
            case "/change_battery_settings":
                company(in.getString("company_id")).put("battery_settings", in.getString("battery_settings_status"));
                return ok();
            case "/version":
                return ok().put("version", settings.getString("version"));
            case "/version_details":
                return ok().put("message", settings.getJSONArray("version_details"));
            case "/pingpong":
                return ok().put("servertime", System.currentTimeMillis()).put("processtime", System.currentTimeMillis() - start);
            case "/beacons_portable":
                return ok().put("beacons", settings.getJSONArray("beacons_portable"));
            case "/beacons_static":
                return ok().put("beacons", settings.getJSONArray("beacons_static"));
            case "/generate_esl_image":
                JSONObject eslData = new JSONObject(in.getString("esl_data"));
                int bytes = eslData.getInt("width") * eslData.getInt("height") / 8;
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < bytes; i++) {
                    hex.append("00");
                }
                return ok().put("picthex", hex.toString());
            case "/update_battery_status":
            case "/device_tracking":
            case "/device_status":
            case "/device_is_alive":
            case "/monitoring_device_restart":
            case "/set_device_location":
            case "/push_receive_ack":
                return ok();
            default:
                return error("Unknown path " + path);
        }
    }

    private JSONObject login(JSONObject in) throws JSONException {
        JSONArray users = settings.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(in.optString("username")) && user.getString("password").equals(in.optString("password"))) {
                JSONObject res = ok().put("layout_list", settings.getJSONArray("layout_list"));
                for (String key : new String[]{"user_id", "company_id", "slave_company_id", "portable_reading_device"}) {
                    res.put(key, user.getString(key));
                }
                for (Map.Entry<String, JSONObject> device : devices.entrySet()) {
                    if (device.getValue().getString("user_id").equals(user.getString("user_id")) && !device.getKey().equals(in.optString("app_token"))) {
                        res.put("app_token_old", device.getKey());
                    }
                }
                return res;
            }
        }
        return error("Wrong username or password");
    }

    private JSONObject insertDevice(JSONObject in) throws JSONException {
        JSONObject device = new JSONObject(in.toString());
        device.put("device_id", String.valueOf(nextDeviceId++));
        device.put("slave_device_id", String.valueOf(nextDeviceId++));
        device.put("data_transfer_period_to_amqp", in.getString("data_transfer_period"));
        devices.put(in.getString("app_token"), device);
        return deviceSettings(device);
    }

    /** Settings file values, overridden by the registration, then by the company's stored values. */
    private JSONObject deviceSettings(JSONObject device) throws JSONException {
        JSONObject res = ok();
        for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
            String key = it.next();
            res.put(key, settings.get(key));
        }
        JSONObject rabbit = settings.getJSONObject("rabbitmq");
        for (Iterator<String> it = rabbit.keys(); it.hasNext(); ) {
            String key = it.next();
            res.put(key, rabbit.get(key));
        }
        for (String key : new String[]{"user_id", "company_id", "slave_company_id", "device_id", "slave_device_id",
                "portable_reading_device", "location", "description", "layout_id", "min_distance", "max_distance",
                "data_transfer_period_to_amqp", "scan_period"}) {
            if (!device.optString(key).isEmpty()) {
                res.put(key, device.getString(key));
            }
        }
        JSONObject company = company(device.getString("company_id"));
        for (Iterator<String> it = company.keys(); it.hasNext(); ) {
            String key = it.next();
            res.put(key, company.get(key));
        }
        for (String key : new String[]{"users", "layout_list", "rabbitmq", "beacons_portable", "beacons_static", "version_details"}) {
            res.remove(key);
        }
        return res;
    }

    private JSONObject company(String companyId) {
        if (!companies.containsKey(companyId)) {
            companies.put(companyId, new JSONObject());
        }
        return companies.get(companyId);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("is_error", 0);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("is_error", 1).put("err_msg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on " + stub.address() + " (server address for the app)");
        Thread.currentThread().join();
    }
}
