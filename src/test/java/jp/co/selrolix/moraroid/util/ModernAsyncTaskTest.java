/*
 * Runs a recording ModernAsyncTask through its lifecycle under Robolectric and checks which
 * callbacks run, in what order, and on which thread. Each callback appends a name tagged with its
 * thread to a shared list. runToEnd starts the task, then alternately sleeps and drains the main
 * looper so that work posted back to the main thread gets delivered, and stops once three entries
 * exist. One test expects the normal path ending in onPostExecute. The other expects an exception
 * thrown in doInBackground to end in onCancelled instead.
 */
package jp.co.selrolix.moraroid.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The order and threads of the callbacks the WiFi-connect and web-store tasks rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class ModernAsyncTaskTest {

    /** Records each callback with whether it ran on the main thread; doInBackground throws when asked to. */
    private static class RecordingTask extends ModernAsyncTask<Void, Void, String> {
        /**
         * Synchronized because doInBackground adds from a worker thread while the test thread
         * polls the size in runToEnd.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        private final boolean fail;

        RecordingTask(boolean fail) {
            this.fail = fail;
        }

        private void record(String name) {
            // The worker thread has no looper, so myLooper() returns null there and the tag
            // becomes "@worker".
            calls.add(name + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@worker"));
        }

        @Override
        protected void onPreExecute() {
            record("pre");
        }

        @Override
        protected String doInBackground(Void... params) {
            record("background");
            if (fail) {
                throw new IllegalStateException("no network");
            }
            return "done";
        }

        @Override
        protected void onPostExecute(String result) {
            record("post:" + result);
        }

        @Override
        protected void onCancelled() {
            record("cancelled");
        }
    }

    /** Runs the main looper until the task has made three calls (or 5 s pass). */
    private static List<String> runToEnd(RecordingTask task) throws InterruptedException {
        task.execute();
        // This allows at most 500 rounds of 10 ms, about 5 s. Draining the main looper on each
        // round is what delivers the pre, post or cancelled callbacks, and the loop exits as soon
        // as both expected sequences reach three entries.
        for (int i = 0; i < 500 && task.calls.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return task.calls;
    }

    @Test
    public void preOnCallerThenBackgroundOnWorkerThenResultOnMain() throws Exception {
        RecordingTask task = new RecordingTask(false);
        assertEquals(Arrays.asList("pre@main", "background@worker", "post:done@main"), runToEnd(task));
    }

    @Test
    public void failingBackgroundEndsInCancelledOnMainWithoutResult() throws Exception {
        RecordingTask task = new RecordingTask(true);
        // The exception must not reach onPostExecute: no "post:" entry appears, and onCancelled
        // runs on the main thread instead.
        assertEquals(Arrays.asList("pre@main", "background@worker", "cancelled@main"), runToEnd(task));
    }
}
