/*
 * Test fixture that builds AudioService and AudioCacheService under Robolectric and registers
 * their binders for the app's bind intents. It also delivers started services by hand. A test
 * builds one per simulated device, calls runServices after steps that start services, inspects
 * delivered, and calls close at the end. Start ids count up from 1 across both services together.
 */
package com.mivorio.dev614087.app991869;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the system under Robolectric, which neither binds nor starts an app's services by
 * itself: the screens' binds reach a running AudioService and AudioCacheService, and each service
 * start the app asks for is delivered.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;
    private final ServiceController<AudioService> playerService;
    private final ServiceController<AudioCacheService> cacheService;
    /** The service starts delivered, in order. */
    final List<Intent> delivered = new ArrayList<>();
    /** Robolectric records a bind as a start too; these are not delivered as starts. */
    private final List<Intent> binds = new ArrayList<>();
    /**
     * A shared counter, so the two services never see the same start id.
     */
    private int startId;

    AppHost() {
        try {
            // A process-wide singleton that Robolectric keeps between tests: a new device starts
            // without the receivers of earlier ones.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // create() runs onCreate, so both services are live before any screen binds to them.
        playerService = Robolectric.buildService(AudioService.class).create();
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        player = playerService.get();
        cache = cacheService.get();
        // The shadow matches a bind by its intent, so this action and component must equal what
        // the app passes to bindService.
        bindable(new Intent("com.mivorio.dev614087.app991869.audio.action.START", null, app, AudioService.class), player);
        bindable(new Intent(app, AudioCacheService.class), cache);
    }

    private void bindable(Intent intent, Service service) {
        binds.add(intent);
        // onBind is called once here, and every later matching bind gets this same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Ends the services, as the system does when the app's process goes. */
    void close() {
        // Runs onDestroy on both services.
        playerService.destroy();
        cacheService.destroy();
    }

    /** Delivers the service starts the app asked for, and those they lead to, until none is left. */
    void runServices() throws ClassNotFoundException {
        // Idling first runs any posted work that may itself start services.
        ShadowLooper.idleMainLooper();
        // Each pass idles the main looper, so work posted by the start just handled runs before
        // the next start is taken.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String name = intent.getComponent().getClassName();
            // filterEquals ignores extras, so a start equal to a bind intent in action, data,
            // type, class and categories is dropped.
            if (binds.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            // Intents are recorded before they are handled, so delivered keeps the order of the
            // starts.
            delivered.add(intent);
            if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, ++startId);
            } else {
                // Any other class is run as an IntentService through create, handle and destroy. A
                // name that is not an IntentService throws ClassCastException, and an unknown name
                // throws ClassNotFoundException.
                Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            }
        }
    }
}
