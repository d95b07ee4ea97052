package com.synetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.BackendStub;

/**
 * Runs each test against a fresh backend stand-in on localhost, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub(0);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper, moving its clock on by step ms a round, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition, long step) throws Exception {
        // Wall-clock limit of 90 s (90_000_000_000 ns), whatever the looper clock does.
        long end = System.nanoTime() + 90_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not reached in time");
            }
            // Moving the looper clock by step lets delayed posts come due. A step of 0 runs only
            // what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            // The sleep gives background threads, such as network and broker work, time between
            // rounds.
            Thread.sleep(20);
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 0);
    }

    /** Runs what is due on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock moved on by ms, after a moment for background work. */
    public static void idleFor(long ms) throws InterruptedException {
        // The pause lets background work post its results before the looper runs.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for a shown dialog that is not a presenter's progress dialog. */
    public static AlertDialog awaitDialog() throws Exception {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so it has to be ruled out here.
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits until the presenter's progress dialog has been dismissed. */
    public static void awaitPresenter() throws Exception {
        // Also passes when no progress dialog has shown yet, so call this after the presenter has
        // started.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
