package com.obvero.logicalpuzzle;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;

import server.PuzzleServer;

/** Shared by the tests: the web server stand-in, waiting for background work, going offline. */
final class TestSupport {

    private static PuzzleServer server;

    /** Starts the server stand-in once and points the app at it through the BaseUrl setting. */
    static PuzzleServer server() throws IOException {
        if (server == null) {
            server = new PuzzleServer(0, Paths.get("stubs/server/puzzles.txt"));
            server.start();
        }
        new SharedPrefMan(RuntimeEnvironment.getApplication()).setBaseUrl(server.baseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds, for work that ends on a background thread. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            Thread.sleep(20);
        }
    }

    /** Waits until every AsyncTask started so far has run its background work; they run one by one. */
    static void waitForTasks() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
    }

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
