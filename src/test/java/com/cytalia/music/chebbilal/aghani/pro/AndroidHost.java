/*
 * Drives Robolectric for the cache tests. A test first calls reset, then listen, so that receivers
 * collect into plain lists. It starts a service with start and sends later intents to the same
 * instance with deliver. runStartedServices then drains the queue of services the app itself
 * started and runs each to completion. Every start id comes from the shared startId counter, and
 * serve, answer and url give the app a local HTTP server to fetch from.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests and the start: starts services with intents, runs each service
 * that the app starts, idles the main looper and records local broadcasts.
 */
final class AndroidHost {

    /**
     * Prefix of every action and extra name the app uses; EXTRA and the tests build full names by
     * appending to it.
     */
    static final String APP = "com.cytalia.music.chebbilal.aghani.pro.";
    static final String EXTRA = APP + "extra.";

    /**
     * Incremented before every startCommand, so no two starts made through this class share a
     * start id.
     */
    private static int startId;

    private AndroidHost() {
    }

    /** Each test starts with no receivers left from an earlier one in the same sandbox. */
    static void reset() throws ReflectiveOperationException {
        // The support library keeps its singleton in this private static field, and nulling it
        // makes the next getInstance build a fresh manager with no receivers; a renamed field
        // would fail here with NoSuchFieldException.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Records the local broadcasts of these actions, as the app's other parts receive them. */
    static List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent matches only if all its categories are in the filter, so the default category
        // is added to let intents that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main looper, so an intent appears in this
                // list only after idle runs.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        // Keeps the text after the last dot, so an action ending in
        // "AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED"; an intent with no action would
        // throw here.
        for (Intent intent : intents)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    static <T extends Service> ServiceController<T> start(Class<T> service, Intent intent) {
        return Robolectric.buildService(service, intent).create().startCommand(0, ++startId);
    }

    static <T extends Service> T deliver(ServiceController<T> controller, Intent intent) {
        // withIntent swaps the intent on the running instance, and idle then lets the main-thread
        // work and broadcasts the command caused run before the caller checks them.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
        return controller.get();
    }

    static Intent cacheIntent(String action) {
        return new Intent(APP + "AudioCache.action." + action, null, app(), AudioCacheService.class);
    }

    /** Runs every service the app has started, each to its end, and returns their names. */
    static List<String> runStartedServices() throws Exception {
        List<String> ran = new ArrayList<>();
        // Idling first lets pending main-thread work start its services before the queue is read.
        idle();
        Intent next;
        // getNextStartedService removes each intent it returns, and services started while one is
        // being run join the queue, so the loop also runs them.
        while ((next = shadowOf(app()).getNextStartedService()) != null)
            ran.add(run(next));
        return ran;
    }

    /** Runs the service that a started intent names to its end, as Android would. */
    @SuppressWarnings("unchecked")
    static String run(Intent started) throws Exception {
        // The class comes from the intent's component, so only explicit intents can be run; an
        // implicit one would throw on getComponent.
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
        ServiceController<? extends Service> controller = start(service, started);
        // An IntentService handles its intent on its own worker thread, so this waits until it
        // stops itself before destroying it; other services do their work inside startCommand.
        if (controller.get() instanceof IntentService) {
            until(() -> shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
        }
        idle();
        return service.getSimpleName();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while the app's worker threads run. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 20 seconds, checking every 5 ms and idling between checks so results posted
        // to the main looper arrive.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(5);
            idle();
        }
    }

    /** An HTTP server on 127.0.0.1 that answers path with the given type and bytes, else 404. */
    static HttpServer serve(String path, String type, byte[] body) throws IOException {
        // Port 0 makes the system choose a free port; url reads the chosen port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answer(server, path, type, body);
        server.start();
        return server;
    }

    static void answer(HttpServer server, String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length becomes the Content-Length; a path with no context gets the server's own
            // 404.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
