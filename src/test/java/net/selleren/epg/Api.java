package net.selleren.epg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import epgapi.EpgApiServer;

import org.robolectric.RuntimeEnvironment;

/**
 * Runs the stand-in EPG API once per test JVM, points the app at it (system property epg.api,
 * read by MyProperties) and starts each test's application as Android does (Picasso's content
 * provider created, no preferences left from an earlier test).
 */
final class Api {

    static EpgApiServer server;

    private Api() {
    }

    static synchronized void start() throws Exception {
        // Each test runs a new application, as a new process would: drop the stored preferences' singleton.
        Field preference = MyPreference.class.getDeclaredField("myPreference");
        preference.setAccessible(true);
        preference.set(null, null);
        if (server == null) {
            server = EpgApiServer.start(0);
            System.setProperty("epg.api", server.baseUrl());
        }
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("net.selleren.epg.de.com.squareup.picasso").close();
    }

    static void stop() {
        server.stop();
    }

    static void restart() throws Exception {
        server = EpgApiServer.start(server.port());
    }

    /** Runs the main looper, whose messages carry the network answers, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
