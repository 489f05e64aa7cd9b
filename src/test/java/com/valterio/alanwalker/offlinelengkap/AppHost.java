/*
 * Stands in for the Android host in Robolectric tests. The constructor creates one AudioService
 * and registers its binder, so every bindService to AudioService reaches that same instance.
 * running maps each service that is not an IntentService to the single instance started so far.
 * runStartedServices drains the shadow application's queue of started intents through run: each
 * IntentService intent gets a fresh controller that is destroyed afterwards, while other services
 * reuse or create their lasting instance. idle flushes the main looper after each step, so posted
 * work and broadcasts have happened before a test asserts.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part that Robolectric leaves out: it binds the screens to one AudioService and
 * runs the services that the app starts, as the system would.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /**
     * Seeded with audioService, so an intent started for AudioService reaches the same instance
     * the screens are bound to.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();

    AppHost() {
        audioService = Robolectric.buildService(AudioService.class).create().get();
        running.put(AudioService.class, audioService);
        // onBind is called once here, so all bound clients share this one service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Runs every intent started so far, and those that they start in turn. */
    void runStartedServices() throws Exception {
        // Idles first so that intents started from pending main-looper work are queued before the
        // first poll.
        idle();
        // The cap of 50 stops a chain in which handled intents keep starting new ones; reaching it
        // throws instead of hanging the test.
        for (int i = 0; i < 50; i++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
        throw new IllegalStateException("the app keeps starting services");
    }

    /** Hands one intent to its service: an IntentService handles it and stops, others keep running. */
    void run(Intent intent) throws Exception {
        // The intent must carry an explicit component; the class is loaded by that name.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (IntentService.class.isAssignableFrom(type)) {
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            // onHandleIntent is protected, so it is invoked by reflection, synchronously on the
            // test thread rather than on a worker thread.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            // The controller is destroyed after its single intent, as an IntentService stops
            // itself once its work is done.
            controller.destroy();
        } else {
            Service service = running.get(type);
            if (service == null) {
                // Created on the first intent and kept, so later intents reach the same state.
                running.put(type, service = Robolectric.buildService(type, intent).create().get());
            }
            service.onStartCommand(intent, 0, 1);
        }
        idle();
    }

    /** The running instance of a service that is not an IntentService, as a bound client holds it. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(running.get(type));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses row {@code position} of the screen's list and chooses the item titled {@code title} in its context menu. */
    static void chooseFromRowMenu(RecyclerView list, int position, String title) {
        list.scrollToPosition(position);
        idle();
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // is scrolled to and the looper idled first.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The context menu shows as the latest AlertDialog, and its list items are MenuItems,
        // which are matched by title.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
