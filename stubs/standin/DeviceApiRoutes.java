package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Part of the MyMe device stand-in (not the device's code): answers the handshake, registration,
 * EULA, WiFi, general-settings menu and social login routes of the REST-over-BLE API from state it keeps, and pushes the WiFi events the
 * app waits for. It knows no transport: the stand-in's BLE side hands it each request's path,
 * method and query parameters, and sends back the answer and the events.
 */
public class DeviceApiRoutes {

    /** Receives the events the device pushes; json carries "event_name" with the model class name. */
    public interface EventSink {
        void push(String eventName, String json);
    }

    /** A status ("200", "400", "404") and its JSON body. */
    public static class Answer {
        public final String status;
        public final String json;

        public Answer(String status, String json) {
            this.status = status;
            this.json = json;
        }
    }

    /** One network the device sees; password null for an open network. */
    public static class Network {
        final String ssid;
        final String password;
        final int strength;

        public Network(String ssid, String password, int strength) {
            this.ssid = ssid;
            this.password = password;
            this.strength = strength;
        }
    }

    // main API version and intents the device speaks
    public String apiVersion = "39.0.0";
    public final Map<String, String> intents = new LinkedHashMap<>();

    // registration: unregistered_unauthenticated, registered_unauthenticated or registered_authenticated
    public String registrationStatus = "unregistered_unauthenticated";
    public String email;
    public String verificationCode = "123456";
    /** how many times a verification code was sent */
    public int codesSent;
    public String pkValue = "standin-key";

    public String eulaUrl = "https://eula.example/myme";
    public String eulaVersion = "1";
    public boolean eulaAccepted;

    public boolean wifiEnabled;
    public final Map<String, Network> networksInRange = new LinkedHashMap<>();
    public final Set<String> knownNetworks = new LinkedHashSet<>();
    public String joinedSsid;

    /** user names the social networks accept (the password comes encoded and is not checked) */
    public final Set<String> socialUsers = new LinkedHashSet<>();
    /** social network type -> logged in, for each network the device serves ("facebook", "linkedin", "google_photos") */
    public final Map<String, Boolean> socialStatus = new LinkedHashMap<>();

    /** The general-settings menu as the device describes it: a JSON list of items ("type", "title", "id", "currentValue", "items"...). */
    public String menuConfig = "[]";

    private final EventSink events;

    public DeviceApiRoutes(EventSink events) {
        this.events = events;
        intents.put("PNR", "1.0.0");
        for (String type : new String[] {"facebook", "linkedin", "google_photos"}) {
            socialStatus.put(type, false);
        }
    }

    /** The answer to one request, or null when the route is not one of these. */
    public Answer answer(String path, String method, Map<String, String> params) {
        return answer(path, method, params, "");
    }

    /** The same, for routes that read the request body. */
    public Answer answer(String path, String method, Map<String, String> params, String body) {
        String route = method.toUpperCase() + " " + path;
        switch (route) {
            case "GET /handshake":
                return ok(handshake());
            case "POST /user/register":
                return register(params.get("email"));
            case "POST /user/confirm":
                return confirm(params.get("code"));
            case "POST /user/acceptedEula":
                if (eulaVersion.equals(params.get("version"))) {
                    eulaAccepted = true;
                }
                return ok("\"ok\"");
            case "GET /wifi/getState":
                return ok(wifiState().toString());
            case "PUT /wifi/enable":
                wifiEnabled = true;
                return ok("\"ok\"");
            case "PUT /wifi/scan":
                return scan();
            case "PUT /wifi/connect":
                return connect(params.get("ssid"), params.get("password"));
            case "PUT /wifi/forget":
                knownNetworks.remove(params.get("ssid"));
                if (params.get("ssid") != null && params.get("ssid").equals(joinedSsid)) {
                    disconnect();
                }
                return ok("\"ok\"");
            case "PUT /wifi/forgetAll":
                knownNetworks.clear();
                disconnect();
                return ok("\"ok\"");
            case "GET /config/getConfig":
            case "GET /config/getConfigprod":
                return ok(menuConfig);
            case "PUT /config/setValue":
                return setMenuValue(params.get("db_key"), params.get("db_val"));
            case "POST /social/connect":
                return socialConnect(JsonParser.parseString(body).getAsJsonObject());
            case "GET /social/status":
                return ok(new com.google.gson.Gson().toJson(socialStatus));
            case "DELETE /social/delete":
                socialStatus.put(JsonParser.parseString(body).getAsString(), false);
                return ok("\"ok\"");
            default:
                return null;
        }
    }

    /** A known user name logs the network in; any other gets invalid_password. */
    private Answer socialConnect(JsonObject params) {
        String type = params.get("social_type").getAsString();
        boolean known = params.has("user_name") && socialUsers.contains(params.get("user_name").getAsString());
        if (known) {
            socialStatus.put(type, true);
        }
        JsonObject status = new JsonObject();
        status.addProperty("type", type);
        status.addProperty("login_status", known ? "connected" : "invalid_password");
        status.addProperty("updated_at", System.currentTimeMillis() / 1000);
        return ok(status.toString());
    }

    private String handshake() {
        JsonObject eula = new JsonObject();
        eula.addProperty("url_string", eulaUrl);
        eula.addProperty("version", eulaVersion);
        eula.addProperty("accepted", eulaAccepted);
        JsonArray intentList = new JsonArray();
        for (Map.Entry<String, String> intent : intents.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("name", intent.getKey());
            item.addProperty("version", intent.getValue());
            intentList.add(item);
        }
        JsonObject registration = new JsonObject();
        registration.addProperty("email", hidden(email));
        registration.addProperty("status", registrationStatus);
        JsonObject result = new JsonObject();
        result.addProperty("is_wifi_connected", !knownNetworks.isEmpty());
        result.add("eula", eula);
        result.addProperty("pk_value", pkValue);
        result.addProperty("api_version", apiVersion);
        result.add("intents", intentList);
        result.add("registration_status", registration);
        return result.toString();
    }

    /** A null email sends the code again to the address already registered. */
    private Answer register(String newEmail) {
        if (newEmail != null) {
            email = newEmail;
            registrationStatus = "registered_unauthenticated";
        }
        if (email == null) {
            return error("400", "ARMErrorNoEmail", "no e-mail registered");
        }
        codesSent++;
        return ok("\"sent\"");
    }

    private Answer confirm(String code) {
        JsonObject result = new JsonObject();
        if (email != null && verificationCode.equals(code)) {
            registrationStatus = "registered_authenticated";
            result.addProperty("result", "success");
        } else {
            result.addProperty("result", "wrong_key");
        }
        return ok(result.toString());
    }

    /** Stores the value on the menu item with that id (null for another id); a JSON list value (selection lists) is kept as a list. */
    private Answer setMenuValue(String id, String value) {
        JsonArray menu = JsonParser.parseString(menuConfig).getAsJsonArray();
        JsonObject item = findMenuItem(menu, id);
        if (item == null) {
            return null; // not a menu item: the device's other settings (DeviceStandIn.configValues) take it
        }
        if (value != null && value.startsWith("[")) {
            item.add("currentValue", JsonParser.parseString(value));
        } else {
            item.addProperty("currentValue", value);
        }
        menuConfig = menu.toString();
        return ok("\"ok\"");
    }

    private static JsonObject findMenuItem(JsonArray items, String id) {
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            if (item.has("id") && item.get("id").getAsString().equals(id)) {
                return item;
            }
            if (item.has("items")) {
                JsonObject found = findMenuItem(item.getAsJsonArray("items"), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Answer scan() {
        if (!wifiEnabled) {
            return error("400", "ARMErrorWifiAlreadyDisabled", "Wifi must be enabled to run this command");
        }
        JsonArray results = new JsonArray();
        for (Network network : networksInRange.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("ssid", network.ssid);
            item.addProperty("encryption", network.password == null ? "not_encrypted" : "supported_encryption");
            item.addProperty("strength", network.strength);
            item.addProperty("is_known", knownNetworks.contains(network.ssid));
            results.add(item);
        }
        JsonObject event = new JsonObject();
        event.addProperty("event_name", "ARMWifiScanResultEvent");
        event.add("results", results);
        events.push("ARMWifiScanResultEvent", event.toString());
        return ok("\"ok\"");
    }

    private Answer connect(String ssid, String password) {
        Network network = networksInRange.get(ssid);
        if (!wifiEnabled) {
            return error("400", "ARMErrorWifiAlreadyDisabled", "Wifi must be enabled to run this command");
        }
        if (network == null || (network.password != null && !network.password.equals(password))) {
            return error("400", "wifi_failed", "can't join " + ssid);
        }
        knownNetworks.add(ssid);
        joinedSsid = ssid;
        pushState();
        return ok("\"ok\"");
    }

    private void disconnect() {
        joinedSsid = null;
        pushState();
    }

    private JsonObject wifiState() {
        JsonObject state = new JsonObject();
        state.addProperty("ssid", joinedSsid);
        state.addProperty("state", !wifiEnabled ? "disabled" : joinedSsid == null ? "disconnected" : "connected");
        return state;
    }

    private void pushState() {
        JsonObject event = new JsonObject();
        event.addProperty("event_name", "ARMWifiStateChangedEvent");
        event.add("value", wifiState());
        events.push("ARMWifiStateChangedEvent", event.toString());
    }

    /** "someone@mail.example" is shown as "s******@mail.example". */
    private static String hidden(String email) {
        if (email == null || email.indexOf('@') < 1) {
            return email;
        }
        int at = email.indexOf('@');
        StringBuilder hidden = new StringBuilder(email.substring(0, 1));
        for (int i = 1; i < at; i++) {
            hidden.append('*');
        }
        return hidden.append(email.substring(at)).toString();
    }

    private static Answer ok(String json) {
        return new Answer("200", json);
    }

    private static Answer error(String status, String name, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("name", name);
        error.addProperty("message", message);
        return new Answer(status, error.toString());
    }
}
