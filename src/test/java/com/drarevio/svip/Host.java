package com.drarevio.svip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of Android under Robolectric, for the start and the tests: it launches the
 * screen as the launcher does, creates the services that started and bound intents name, hands
 * them those intents and binds, and runs the main looper, the services' workers and AsyncTasks.
 * MediaPlayer plays nothing here, so each data source is described to it: a live stream as an
 * hour, every other track as TRACK_MILLIS.
 */
final class Host {
    static final int TRACK_MILLIS = 4000;
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static PausedExecutorService asyncTasks;
    private static Application application;
    private static int startId;

    private Host() {
    }

    /**
     * Managed dialogs as Android shows them: each showDialog prepares the dialog again, where
     * Robolectric's prepares it only when it creates it. Named in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
                        ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }

    /**
     * Each test has a new application. The app's own static slots are cleared with it, as a new
     * process would have them.
     */
    private static Application app() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            Audio592384_PlaylistManager.setCurrentPlaylist(null);
            ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
            asyncTasks = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                    ReflectionHelpers.<String>getField(source, "dataSource").endsWith("/live") ? 3600000 : TRACK_MILLIS, 0));
        }
        return application;
    }

    /**
     * Starts the screen as Android does for the launcher intent.
     */
    static ActivityController<Audio592384> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), Audio592384.class.getName());
        bindable(AudioService.class, "com.drarevio.svip.audio.action.START", "com.drarevio.svip.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.drarevio.svip.AudioCache.action.START");
        ActivityController<Audio592384> controller = Robolectric.buildActivity(Audio592384.class, intent).setup();
        pump();
        return controller;
    }

    /**
     * A bind to cls with one of these actions is answered by the service's own binder.
     */
    private static void bindable(Class<? extends Service> cls, String... actions) {
        Service service = service(cls, new Intent(app(), cls));
        for (String action : actions) {
            Intent intent = new Intent(action, null, app(), cls);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls),
                    service.onBind(intent));
        }
    }

    /**
     * The live instance of cls, or null.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        app();
        return (T) services.get(cls);
    }

    private static Service service(Class<? extends Service> cls, Intent intent) {
        Service service = service(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create().get();
            services.put(cls, service);
        }
        return service;
    }

    /**
     * Destroys the service, as the system does when it ends it. A service the screen binds is
     * created again at once, as BIND_AUTO_CREATE makes Android do.
     */
    static void stop(Class<? extends Service> cls) {
        Service service = services.remove(cls);
        if (service != null) {
            service.onDestroy();
        }
        if (cls == AudioService.class) {
            bindable(AudioService.class, "com.drarevio.svip.audio.action.START", "com.drarevio.svip.audio.action.PLAY");
        } else if (cls == AudioCacheService.class) {
            bindable(AudioCacheService.class, "com.drarevio.svip.AudioCache.action.START");
        }
    }

    /**
     * Hands each started intent to its service without waiting for the service's worker.
     */
    static boolean deliverStarted() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls, intent).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            delivered = true;
        }
        return delivered;
    }

    /**
     * Runs everything that is due now until nothing is left: main looper, started intents,
     * service workers and AsyncTasks. An IntentService that has stopped itself is destroyed.
     */
    static void pump() {
        app();
        Looper mainLooper = Looper.getMainLooper();
        for (int round = 0; round < 1000; round++) {
            shadowOf(mainLooper).idle();
            boolean busy = deliverStarted();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != mainLooper && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            busy |= asyncTasks.runAll() > 0;
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                    services.remove(service.getClass());
                    service.onDestroy();
                    busy = true;
                }
            }
            if (!busy && shadowOf(mainLooper).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("the app does not settle");
    }

    /**
     * Recreates the screen as a rotation does, then pumps. Robolectric keeps the dialogs of
     * showDialog in the activity's shadow, out of the saved state, so the dialogs that show are
     * dismissed and shown again on the new screen, as Android's managed-dialog restore does.
     */
    static void recreate(ActivityController<? extends Activity> controller) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(controller.get()), "dialogForId");
        List<Integer> showing = new ArrayList<>();
        for (Map.Entry<Integer, Dialog> entry : dialogs.entrySet()) {
            if (entry.getValue().isShowing()) {
                showing.add(entry.getKey());
            }
        }
        controller.recreate();
        for (int id : showing) {
            dialogs.get(id).dismiss();
            controller.get().showDialog(id);
        }
        pump();
    }

    /**
     * Puts the device on a connected Wi-Fi network, or takes it off every network.
     */
    static void setOnline(boolean online) {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Lets the clock run on by millis, then pumps.
     */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /**
     * Pumps, with the clock running in small steps, until condition holds or the wall-clock time
     * is up; for work on threads of its own, such as a download.
     */
    static boolean pumpUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        pump();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            advance(20);
        }
        return true;
    }

    /**
     * Picks the item of group in the context menu of the row at position, then pumps.
     */
    static void contextItem(Audio592384 activity, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        pump();
    }

    static String text(View root, int id) {
        View view = root.findViewById(id);
        return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    static boolean shown(Audio592384 activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * What the screen shows: the toolbar's title, one line a row (title, then " - " and the
     * description where one shows, "> " before the current track), the visible controls, both
     * times and the title line.
     */
    static String screen(Audio592384 activity) {
        StringBuilder out = new StringBuilder();
        out.append("title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int n = 0; n < list.getChildCount(); n++) {
            View row = list.getChildAt(n);
            String description = text(row, R.id.item_description);
            out.append(row.isActivated() ? "> " : "  ").append(text(row, R.id.item_title))
                    .append(description != null ? " - " + description : "").append('\n');
        }
        out.append("controls:");
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        String[] names = {"shuffle", "prev", "play", "pause", "next", "repeat"};
        for (int n = 0; n < ids.length; n++) {
            if (shown(activity, ids[n])) {
                out.append(' ').append(names[n]);
            }
        }
        out.append("\ntimes: ").append(text(window, R.id.time_current)).append(" / ").append(text(window, R.id.time_total))
                .append("\nplaying: ").append(text(window, R.id.track_title)).append('\n');
        return out.toString();
    }
}
