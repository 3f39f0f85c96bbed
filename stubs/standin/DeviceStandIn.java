package standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowCompanionDeviceManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The MyMe device stand-in's BLE side (test and start infrastructure, not the device's code). On
 * Robolectric's Bluetooth shadows it plays the peripheral the app's own BLE stack talks to: it
 * advertises the control service UUID with the "button pressed" byte to the app's scan, accepts
 * the GATT connection, MTU, service discovery and notification subscriptions, takes the time the
 * app sets, answers the ping read (battery level), the charger and device-information reads, and reassembles each REST-over-BLE request the
 * app writes on the control characteristic (a header byte, the total size as a little-endian int,
 * then gzip'd text "METHOD url\r\nheaders\r\n\r\nbody"). It routes each request by method and path
 * to a handler and notifies the answer ("status\r\nToken: ..\r\nContent-Type: ..\r\n\r\njson", gzip'd,
 * in MTU-sized chunks) on the control characteristic; pushed events go out on the event
 * characteristic. DeviceApiRoutes answers handshake, registration and WiFi; this class answers
 * config and system routes; other handlers (e.g. the document-sync one) are added with route().
 */
public class DeviceStandIn {

    /** Answers one request; null when it has no answer for it. */
    public interface Handler {
        DeviceApiRoutes.Answer answer(String method, String path, Map<String, String> params, String body);
    }

    public static final UUID CONTROL_SERVICE = UUID.fromString("A00A5BF6-F10B-42C7-B39B-07E059CAF556");
    public static final UUID CONTROL_RX = UUID.fromString("71000D2B-D14C-4805-B85F-D347BED16E80");
    public static final UUID EVENTS_RX = UUID.fromString("B9032140-67D1-419B-BA3D-E5AFF23BA4D8");
    public static final UUID TIME_SERVICE = UUID.fromString("C18094F9-2115-4371-AA97-123B881EE420");
    public static final UUID TIME_STATUS_RX = UUID.fromString("E810CEA7-5FC3-4E3E-955D-00506117B4A2");
    public static final UUID TIME_UPDATE_RX = UUID.fromString("473162AD-3668-4B86-BB93-D7086F3C12C9");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
    public static final UUID FOTA_SERVICE = UUID.fromString("FEC297BC-246B-4BF2-95BD-48353A86724D");
    public static final UUID FOTA_RX = UUID.fromString("F2208A8F-A3C3-4B27-BF8F-513CC9FD6365");
    /** device information: serial number, hardware and software revision strings */
    public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    public static final UUID SERIAL_NUMBER = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    public static final UUID HARDWARE_REVISION = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    public static final UUID SOFTWARE_REVISION = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /** the part of each request URL before the route path */
    private static final String API_BASE = "/api/v1";

    public final String macAddress;
    public final DeviceApiRoutes routes;

    // device state the connection routes answer from
    public boolean buttonPressed = true;
    public int batteryLevel = 87;
    public int rssi = -55;
    /** the last time text the app set ("ddMMyyyyHHmm[ss]#zone"), or null */
    public volatile String timeSet;
    public String serialNumber = "MYME-STANDIN-0001";
    public String firmwareVersion = "1.0.0";
    public String hardwareVersion = "2.0";
    /** charger state the FOTA characteristic reads and notifies: 0 none, 1 charging, 2 charged */
    public int chargerState = 1;
    public volatile boolean outOfRange;
    public final Map<String, String> configValues = new LinkedHashMap<>();
    public boolean rebooted;
    public boolean factoryReset;
    /** every request received, "METHOD path", in order */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** routes that get no answer at all, "METHOD path" (a device that stays silent) */
    public final java.util.Set<String> silent = Collections.synchronizedSet(new HashSet<String>());

    private final Application app;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "device stand-in radio");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> advertising;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback appCallback;
    private volatile int mtu = 23;
    private ByteArrayOutputStream incoming;
    private int incomingTotal;

    public DeviceStandIn(Application app, String macAddress) {
        this.app = app;
        this.macAddress = macAddress;
        this.routes = new DeviceApiRoutes(this::pushEvent);
        handlers.add((method, path, params, body) -> routes.answer(path, method, params, body));
        handlers.add(this::connectionRoutes);
    }

    /** Adds a handler that is asked after the ones already added. */
    public void route(Handler handler) {
        handlers.add(handler);
    }

    /** Adds a handler for one method and path, e.g. ("PUT", "/SyncManager/serverSync", ...). */
    public void route(String method, String path, Handler handler) {
        handlers.add((m, p, params, body) -> method.equalsIgnoreCase(m) && path.equals(p) ? handler.answer(m, p, params, body) : null);
    }

    /**
     * Turns the phone's Bluetooth and location on, makes the device known to the OS (bonded and
     * associated with the app), and starts advertising.
     */
    public DeviceStandIn start() {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // what the system tells the app when these come on
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF));
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));

        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName("MyMe");
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowAdapter.setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        shadowDevice.setGattConnectionInterceptor(this::accept);
        ShadowCompanionDeviceManager companion = shadowOf(app.getSystemService(CompanionDeviceManager.class));
        if (!app.getSystemService(CompanionDeviceManager.class).getAssociations().contains(macAddress)) {
            companion.addAssociation(macAddress);
        }

        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        advertising = radio.scheduleWithFixedDelay(() -> {
            if (gatt != null || outOfRange) return; // connected, or out of reach: not seen
            ScanResult result = new ScanResult(device, ScanRecord.class.cast(ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                    ReflectionHelpers.ClassParameter.from(byte[].class, advertisement()))), rssi, System.nanoTime());
            List<ScanCallback> callbacks;
            try {
                callbacks = new ArrayList<>(scanner.getScanCallbacks());
            } catch (RuntimeException busy) {
                return; // the scan set changed meanwhile; next time
            }
            for (ScanCallback callback : callbacks) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }, 50, 200, TimeUnit.MILLISECONDS);
        return this;
    }

    public void stop() {
        if (advertising != null) advertising.cancel(false);
        radio.shutdownNow();
    }

    /** Drops the connection from the device's side. */
    public void disconnect() {
        BluetoothGatt current = gatt;
        if (current != null) {
            shadowOf(current).notifyDisconnection(macAddress);
            gatt = null;
        }
    }

    /**
     * Walks out of the phone's reach: the link drops with status 8 (connection timeout), and the
     * device is neither seen nor reached after that.
     */
    public void goOutOfRange() {
        outOfRange = true;
        BluetoothGatt current;
        BluetoothGattCallback callback;
        synchronized (this) {
            current = gatt;
            callback = appCallback;
            gatt = null;
        }
        if (current != null) later(() -> callback.onConnectionStateChange(current, 8, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** Flags, then 128-bit service data: the service UUID (little-endian) and the button byte. */
    private byte[] advertisement() {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN)
                .putLong(CONTROL_SERVICE.getMostSignificantBits()).putLong(CONTROL_SERVICE.getLeastSignificantBits());
        byte[] uuidBytes = uuid.array();
        ByteBuffer record = ByteBuffer.allocate(3 + 2 + 16 + 1);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        record.put((byte) 18).put((byte) 0x21);
        for (int i = 15; i >= 0; i--) record.put(uuidBytes[i]);
        record.put(buttonPressed ? (byte) 0xff : 0);
        return record.array();
    }

    /** The app called connectGatt: offer the services and accept the connection shortly after. */
    private void accept(BluetoothGatt newGatt) {
        if (outOfRange) return; // the attempt waits, as a radio's does
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService control = service(shadowGatt, CONTROL_SERVICE);
        characteristic(shadowGatt, control, CONTROL_RX, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        characteristic(shadowGatt, control, EVENTS_RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        BluetoothGattService time = service(shadowGatt, TIME_SERVICE);
        characteristic(shadowGatt, time, TIME_STATUS_RX, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, false)
                .setValue(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (System.currentTimeMillis() / 1000)).array());
        characteristic(shadowGatt, time, TIME_UPDATE_RX, BluetoothGattCharacteristic.PROPERTY_WRITE, false);
        BluetoothGattService battery = service(shadowGatt, BATTERY_SERVICE);
        characteristic(shadowGatt, battery, BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true)
                .setValue(new byte[]{(byte) batteryLevel});
        characteristic(shadowGatt, service(shadowGatt, FOTA_SERVICE), FOTA_RX, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true)
                .setValue(new byte[]{(byte) chargerState});
        BluetoothGattService info = service(shadowGatt, DEVICE_INFO_SERVICE);
        characteristic(shadowGatt, info, SERIAL_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ, false).setValue(serialNumber.getBytes(StandardCharsets.US_ASCII));
        characteristic(shadowGatt, info, HARDWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ, false).setValue(hardwareVersion.getBytes(StandardCharsets.US_ASCII));
        characteristic(shadowGatt, info, SOFTWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ, false).setValue(firmwareVersion.getBytes(StandardCharsets.US_ASCII));
        shadowGatt.setRssi(rssi);

        BluetoothGattCallback callback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Peripheral(callback));
        radio.schedule(() -> {
            synchronized (this) {
                gatt = newGatt;
                appCallback = callback;
                incoming = null;
            }
            shadowGatt.notifyConnection(macAddress);
        }, 50, TimeUnit.MILLISECONDS);
    }

    private static BluetoothGattService service(ShadowBluetoothGatt shadowGatt, UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowGatt.addDiscoverableService(service);
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(ShadowBluetoothGatt shadowGatt, BluetoothGattService service, UUID uuid, int properties, boolean notifies) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notifies) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            shadowGatt.allowCharacteristicNotification(characteristic);
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * The app's callback as the shadow GATT calls it, seen first by the device. The shadow calls
     * back inside the app's request; a radio answers some milliseconds later, on its own thread, and so does this.
     */
    private class Peripheral extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Peripheral(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) gatt = null;
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = newMtu;
            later(() -> app.onMtuChanged(g, newMtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            later(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            later(() -> app.onCharacteristicRead(g, characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // the shadow reports reads this way from API 33; the app listens to the older form
            later(() -> app.onCharacteristicRead(g, characteristic, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            later(() -> app.onReadRemoteRssi(g, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            later(() -> app.onCharacteristicWrite(g, characteristic, status));
            UUID uuid = characteristic.getUuid();
            if (uuid.equals(TIME_UPDATE_RX)) {
                timeSet = new String(value, StandardCharsets.UTF_8);
            } else if (uuid.equals(TIME_STATUS_RX)) {
                timeSet = String.valueOf(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL);
            } else if (uuid.equals(CONTROL_RX)) {
                later(() -> receive(value));
            }
        }
    }

    /** What the radio reports to the app comes a few milliseconds after the app's request. */
    private void later(Runnable report) {
        radio.schedule(report, 20, TimeUnit.MILLISECONDS);
    }

    /** One written chunk of a request; the first carries the header byte and the total size. */
    private synchronized void receive(byte[] chunk) {
        if (incoming == null) {
            if (chunk.length < 5) return;
            incomingTotal = ByteBuffer.wrap(chunk, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() - 5;
            incoming = new ByteArrayOutputStream();
            incoming.write(chunk, 5, chunk.length - 5);
        } else {
            incoming.write(chunk, 0, chunk.length);
        }
        if (incoming.size() < incomingTotal) return;
        byte[] data = incoming.toByteArray();
        incoming = null;
        try {
            handle(gunzip(data));
        } catch (IOException e) {
            send(CONTROL_RX, "400\r\nContent-Type: application/json\r\n\r\n{\"name\":\"bad_request\",\"message\":\"unreadable packet\"}");
        }
    }

    private void handle(String request) {
        int headerEnd = request.indexOf("\r\n\r\n");
        String head = headerEnd < 0 ? request : request.substring(0, headerEnd);
        String body = headerEnd < 0 ? "" : request.substring(headerEnd + 4);
        if (body.startsWith("\r\n")) body = body.substring(2);
        String[] lines = head.split("\r\n");
        String[] requestLine = lines[0].split(" ", 2);
        String method = requestLine[0].toUpperCase();
        String url = requestLine.length > 1 ? requestLine[1] : "/";
        String token = null;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("Token")) {
                token = lines[i].substring(colon + 1).trim();
            }
        }
        String path = url.replaceFirst("^[a-zA-Z]+://[^/]*", "");
        Map<String, String> params = new LinkedHashMap<>();
        int query = path.indexOf('?');
        if (query >= 0) {
            for (String pair : path.substring(query + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            path = path.substring(0, query);
        }
        if (path.startsWith(API_BASE)) path = path.substring(API_BASE.length());
        received.add(method + " " + path);
        if (silent.contains(method + " " + path)) return;

        DeviceApiRoutes.Answer answer = null;
        for (Handler handler : handlers) {
            answer = handler.answer(method, path, params, body);
            if (answer != null) break;
        }
        if (answer == null) {
            JsonObject error = new JsonObject();
            error.addProperty("name", "not_found");
            error.addProperty("message", method + " " + path);
            answer = new DeviceApiRoutes.Answer("404", error.toString());
        }
        send(CONTROL_RX, answer.status + "\r\n" + (token == null ? "" : "Token: " + token + "\r\n")
                + "Content-Type: application/json\r\n\r\n" + answer.json);
    }

    /** The routes the connection itself needs: the device's config and system information. */
    private DeviceApiRoutes.Answer connectionRoutes(String method, String path, Map<String, String> params, String body) {
        switch (method + " " + path) {
            case "PUT /config/setValue":
                if (params.get("db_key") == null || params.get("db_val") == null) {
                    return new DeviceApiRoutes.Answer("400", "{\"name\":\"missing_parameter\",\"message\":\"db_key and db_val are required\"}");
                }
                configValues.put(params.get("db_key"), params.get("db_val"));
                return new DeviceApiRoutes.Answer("200", "\"ok\"");
            case "GET /system/getARMSeiralNumber":
                return new DeviceApiRoutes.Answer("200", new JsonPrimitive(serialNumber).toString());
            case "GET /system/info":
                JsonObject info = new JsonObject();
                info.addProperty("serial_number", serialNumber);
                info.addProperty("version", firmwareVersion);
                info.addProperty("battery", batteryLevel);
                info.addProperty("time", timeSet);
                return new DeviceApiRoutes.Answer("200", info.toString());
            case "GET /system/ping":
                return new DeviceApiRoutes.Answer("200", "\"pong\"");
            case "PUT /system/reboot":
                rebooted = true;
                return new DeviceApiRoutes.Answer("200", "\"ok\"");
            case "PUT /system/factoryReset":
                factoryReset = true;
                configValues.clear();
                return new DeviceApiRoutes.Answer("200", "\"ok\"");
            default:
                return null;
        }
    }

    /** Pushes an event (JSON carrying "event_name") on the event characteristic. */
    public void pushEvent(String eventName, String json) {
        radio.execute(() -> send(EVENTS_RX, json));
    }

    /** Notifies a plain characteristic's new value (e.g. the battery level or charger state) as the device does when it changes. */
    public void notifyValue(UUID characteristicUuid, byte[] value) {
        radio.execute(() -> {
            BluetoothGatt current = gatt;
            BluetoothGattCallback callback = appCallback;
            if (current == null || callback == null) return;
            BluetoothGattCharacteristic notified = new BluetoothGattCharacteristic(characteristicUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notified.setValue(value);
            callback.onCharacteristicChanged(current, notified);
        });
    }

    /** Notifies the text, gzip'd and framed, in chunks of the negotiated MTU less the ATT header. */
    private void send(UUID characteristicUuid, String text) {
        BluetoothGatt current = gatt;
        BluetoothGattCallback callback = appCallback;
        if (current == null || callback == null) return;
        byte[] data;
        try {
            data = gzip(text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] framed = ByteBuffer.allocate(data.length + 5).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0).putInt(data.length + 5).put(data).array();
        int chunkSize = Math.max(1, mtu - 3);
        BluetoothGattCharacteristic known = current.getService(CONTROL_SERVICE) == null ? null
                : current.getService(CONTROL_SERVICE).getCharacteristic(characteristicUuid);
        int properties = known == null ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : known.getProperties();
        for (int offset = 0; offset < framed.length; offset += chunkSize) {
            // a fresh characteristic per notification: the app reads the value later, on its own thread
            BluetoothGattCharacteristic notified = new BluetoothGattCharacteristic(characteristicUuid, properties, 0);
            notified.setValue(Arrays.copyOfRange(framed, offset, Math.min(framed.length, offset + chunkSize)));
            callback.onCharacteristicChanged(current, notified);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String gunzip(byte[] data) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) text.write(buffer, 0, read);
        }
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }
}
