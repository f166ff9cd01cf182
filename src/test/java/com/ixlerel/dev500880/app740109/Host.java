package com.ixlerel.dev500880.app740109;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: started intents reach the real service instance
 * (onStartCommand on the main looper, so an IntentService handles them on its own worker thread),
 * bindService answers with that instance's binder, a service that stopped itself and has no
 * binding is destroyed. Registered for ContextImpl in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class Host extends ShadowContextImpl {
    private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();
    private static int startIds;
    private static android.app.Application application;

    public static void reset() {
        services.clear();
        lastStartIds.clear();
        bindings.clear();
    }

    /** Robolectric runs no @Resetter of a shadow named in robolectric.properties, so a new test's application starts afresh here. */
    private static void forgetEarlierTests() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            reset();
        }
    }

    @Override
    @Implementation
    protected ComponentName startService(final Intent intent) {
        forgetEarlierTests();
        super.startService(intent);
        final ComponentName component = resolve(intent);
        post(() -> {
            int startId = ++startIds;
            lastStartIds.put(component, startId);
            service(component).onStartCommand(intent, 0, startId);
        });
        return component;
    }

    @Override
    @Implementation
    protected boolean stopService(Intent intent) {
        ComponentName component = resolve(intent);
        lastStartIds.remove(component);
        post(Host::reap);
        return services.containsKey(component);
    }

    @Override
    @Implementation
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        forgetEarlierTests();
        final ComponentName component = resolve(intent);
        bindings.put(connection, component);
        post(() -> {
            if (bindings.get(connection) == component) {
                connection.onServiceConnected(component, service(component).onBind(intent));
            }
        });
        return true;
    }

    @Override
    @Implementation
    protected void unbindService(ServiceConnection connection) {
        bindings.remove(connection);
        post(Host::reap);
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(new ComponentName(RuntimeEnvironment.getApplication(), serviceClass));
    }

    private static Service service(ComponentName component) {
        forgetEarlierTests();
        ServiceController<? extends Service> controller = services.get(component);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(component.toString(), e);
            }
            services.put(component, controller);
            // Any source "plays" for 1 s.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            // not controller.create(): that idles the main looper, which would run later starts first
            controller.get().onCreate();
        }
        return controller.get();
    }

    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        android.content.pm.ServiceInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(intent, 0).serviceInfo;
        return new ComponentName(info.packageName, info.name);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Destroys each service that is neither started nor bound, as the system does. */
    private static void reap() {
        for (ComponentName component : new ArrayList<>(services.keySet())) {
            if (!services.containsKey(component)) {
                continue; // destroyed by a nested reap: destroy() idles the main looper
            }
            Service service = services.get(component).get();
            Integer lastStartId = lastStartIds.get(component);
            if (lastStartId != null && shadowOf(service).isStoppedBySelf()
                    && (shadowOf(service).getStopSelfId() == lastStartId || shadowOf(service).getStopSelfId() <= 0
                    || shadowOf(service).getStopSelfResultId() == lastStartId)) {
                lastStartIds.remove(component);
            }
            if (!lastStartIds.containsKey(component) && !bindings.containsValue(component)) {
                services.remove(component).destroy();
            }
        }
    }

    /** Runs the main looper and every service worker until all are quiet. */
    public static void idle() {
        forgetEarlierTests();
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                Looper worker = workerLooper(controller.get());
                if (worker != null && !shadowOf(worker).isIdle()) {
                    busy = true;
                    shadowOf(worker).idle();
                }
            }
            reap();
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Idles until the condition holds, for work on threads the host does not own. */
    public static void idleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    private static Looper workerLooper(Service service) {
        if (!(service instanceof android.app.IntentService)) {
            return null;
        }
        try {
            java.lang.reflect.Field field = android.app.IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the local media server once for the whole test run; a second start finds it running. */
    public static void mediaServer() {
        try {
            new MediaServer(MediaServer.port(), new File("stubs/media")).start();
        } catch (java.net.BindException e) {
            // already serving
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches an activity as the launcher does and lets it settle. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        idle();
        return controller;
    }

    /** Launches the activity the given activity asked to start last. */
    public static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> target = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity next = Robolectric.buildActivity(target, intent).setup().get();
            idle();
            return next;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the playback notification as the system does: the activity intent it starts. */
    public static Intent tapNotification() throws android.app.PendingIntent.CanceledException {
        shadowOf(service(AudioService.class)).getLastForegroundNotification().contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Every text shown in a view tree, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** Draws the activity's window into a PNG file (needs GraphicsMode NATIVE). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * An activity's managed dialogs (showDialog, dismissDialog, removeDialog) as the framework runs
     * them: prepared before every showing, saved and restored with the activity, dismissed with it.
     * Robolectric's own prepares a dialog only once and keeps it out of the saved state.
     */
    @Implements(Activity.class)
    public static class ActivityHost extends org.robolectric.shadows.ShadowActivity {
        @org.robolectric.annotation.RealObject
        private Activity activity;

        @org.robolectric.util.reflector.ForType(Activity.class)
        interface Framework {
            @org.robolectric.util.reflector.Direct
            boolean showDialog(int id, android.os.Bundle args);

            @org.robolectric.util.reflector.Direct
            void dismissDialog(int id);

            @org.robolectric.util.reflector.Direct
            void removeDialog(int id);
        }

        private Framework framework() {
            return org.robolectric.util.reflector.Reflector.reflector(Framework.class, activity);
        }

        @Override
        @Implementation
        protected void showDialog(int id) {
            framework().showDialog(id, null);
        }

        @Override
        @Implementation
        protected boolean showDialog(int id, android.os.Bundle args) {
            return framework().showDialog(id, args);
        }

        @Override
        @Implementation
        protected void dismissDialog(int id) {
            framework().dismissDialog(id);
        }

        @Override
        @Implementation
        protected void removeDialog(int id) {
            framework().removeDialog(id);
        }
    }
}
