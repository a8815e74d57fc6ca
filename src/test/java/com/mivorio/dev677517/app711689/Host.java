/*
 * Stands in for the Android system in tests. bound creates the real AudioService and
 * AudioCacheService and registers their binders for the intents the screens bind with. run keeps
 * taking the shadow application's started-service queue, skips binding intents and hands each one
 * to deliver. deliver passes the two bound services their intents through onStartCommand; any
 * other service is built fresh per intent, with an IntentService's onHandleIntent called directly
 * on the test thread. The main looper is drained after every delivery, so broadcasts and callbacks
 * land in the order the intents ran.
 */
package com.mivorio.dev677517.app711689;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests: binds the screens to the real services and runs the intents
 * they start through the real services, as the system would.
 */
final class Host {
    AudioService audio;
    AudioCacheService cache;
    /**
     * Every intent run has delivered, in order; CacheTest counts them by action or by class.
     */
    final List<Intent> started = new ArrayList<>();

    /** Creates the audio and cache services and answers the screens' bindService calls with them. */
    static Host bound() {
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        host.audio = Robolectric.buildService(AudioService.class).create().get();
        host.cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The START and PLAY intents both map to the one audio service instance, each with the
        // binder onBind returns for it.
        for (String action : new String[] {"START", "PLAY"}) {
            Intent intent = new Intent("com.mivorio.dev677517.app711689.audio.action." + action, null, app, AudioService.class);
            shadow.setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, AudioService.class), host.audio.onBind(intent));
        }
        // The cache is bound with a plain component intent and no action, which is how isBinding
        // recognises it.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), host.cache.onBind(cacheIntent));
        return host;
    }

    /** The entry with this title in the context menu that the row's view builds, or null. */
    static MenuItem menuEntry(Activity screen, int row, int title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolling plus an exact 480x800 layout make the row's view holder exist before its menu
        // is built.
        list.scrollToPosition(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matches on the displayed title text, so the lookup follows the current locale's
            // strings.
            if (screen.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void idle() {
        // Runs every task already queued on the main looper, including local broadcasts and posted
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every started intent through its service until none is left: IntentServices on this
     * thread, the bound services through onStartCommand. Local broadcasts are delivered between.
     */
    Host run() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        // Draining first lets anything just posted start its services before the queue is read.
        idle();
        for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
            // The host lists bound intents here too; those reach onBind, not onStartCommand.
            if (isBinding(intent)) {
                continue;
            }
            started.add(intent);
            deliver(intent);
            // Draining after each delivery lets its broadcasts and follow-up starts happen before
            // the next intent, and intents started meanwhile are picked up by this same loop.
            idle();
        }
        return this;
    }

    static boolean isBinding(Intent intent) {
        String name = intent.getComponent().getClassName();
        // && binds tighter than ||: either an action-less AudioCacheService intent, or any audio
        // START intent whatever its component.
        return intent.getAction() == null && name.equals(AudioCacheService.class.getName())
                || "com.mivorio.dev677517.app711689.audio.action.START".equals(intent.getAction());
    }

    void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // The bound instances receive every start with startId 1.
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else {
            try {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                // Other services are built anew for each intent, so no state carries over between
                // their intents.
                Service service = Robolectric.buildService(type, intent).create().get();
                String action = intent.getAction();
                // Services that are not IntentServices, and CANCEL actions, go through
                // onStartCommand. Every other IntentService intent has onHandleIntent called
                // directly, bypassing the worker thread.
                if (!(service instanceof IntentService) || (action != null && action.endsWith(".CANCEL"))) {
                    service.onStartCommand(intent, 0, 1);
                } else {
                    // The worker thread's part, run here so the test sees its results in order.
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                }
            } catch (ReflectiveOperationException e) {
                // A missing class or method, or an exception thrown inside onHandleIntent (wrapped
                // in InvocationTargetException), fails the test.
                throw new AssertionError(e);
            }
        }
    }
}
