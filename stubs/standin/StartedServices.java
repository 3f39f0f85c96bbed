package standin;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start and test infrastructure, not the app's code: Robolectric only records the services the
 * app starts, so this stands in for the system's service start. It creates each started service
 * once and hands it every intent the app sends it (onStartCommand), and runs the main looper so
 * broadcasts reach their receivers. The app's BLE service, which holds the device's GATT
 * connection in its own process, runs this way beside the app.
 */
public class StartedServices {

    private final Application app;
    private final Map<String, Service> running = new HashMap<>();
    private int startId;

    public StartedServices(Application app) {
        this.app = app;
    }

    /** Hands out the intents started so far and runs what is due on the main looper. */
    public void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue;
            String name = intent.getComponent().getClassName();
            Service service = running.get(name);
            if (service == null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    service = Robolectric.buildService(type).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("no service " + name, e);
                }
                running.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers until the condition holds or the time is up; whether it holds. */
    public boolean runUntil(long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            deliver();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
