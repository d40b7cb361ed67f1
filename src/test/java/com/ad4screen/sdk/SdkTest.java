package com.ad4screen.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the SDK's tests: each test is a new process for the SDK, with Robolectric as its Android host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {

    protected static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the SDK, then runs the service that it started, as Android would.
     */
    protected static A4SService.A4SContext startSdk() {
        // A4S.get starts the service, but Robolectric only records that start. The recorded intent
        // is used here to create and start the service.
        A4S.get(context());
        Intent started = shadowOf(context()).getNextStartedService();
        Robolectric.buildService(A4SService.class, started).create().startCommand(0, 1);
        return A4SService.getA4SContext();
    }

    /**
     * Waits until the tasks queued on the service's background thread have run.
     */
    protected static void drain(A4SService.A4SContext a4sContext) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Fails the test if this marker task has not run within 10 seconds.
        a4sContext.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 25 ms, 400 times, about 10 s in all. The condition is checked once more, so
        // a late success still passes.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void endProcess() throws Exception {
        // Clearing the static instances lets the next test start the SDK as in a new process;
        // otherwise one test's state would carry into the next.
        clear(A4S.class, "sInstance");
        clear(A4SService.class, "sA4SContext");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets the static field be written whatever its access.
        field.setAccessible(true);
        field.set(null, null);
    }
}
