package com.example.moniapplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.example.moniapplication.stub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stub server, and drives the app from MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    /** Runs the main looper until the condition holds, while OkHttp and WebSocket threads answer. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a second, so that replies still on their way are handled. */
    protected static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A second passes without running the main looper: replies and pushes must not change the state meanwhile. */
    protected static void assertUntouchedOffMainThread(Callable<Object> state) throws Exception {
        Object before = state.call();
        Thread.sleep(1000);
        assertEquals("changed off the main thread", before, state.call());
    }

    /** Scrolls to the last row, and at the bottom once more while the next page loads; then that page comes. */
    protected static void scrollForNextPage(RecyclerView list) throws Exception {
        int before = count(list);
        list.scrollToPosition(before - 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        assertUntouchedOffMainThread(() -> count(list));
        waitFor(() -> count(list) > before);
        settle();
    }

    protected static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The activity that the given one started last, created and shown as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return started(from, type).get();
    }

    protected static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected static MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Logs in with the data's account and returns the tabs screen that opens. */
    protected static MainFragmentActivity login() throws Exception {
        return loginAs("demo", "demo123").get();
    }

    protected static ActivityController<MainFragmentActivity> loginAs(String user, String password) throws Exception {
        MainActivity main = launch();
        type(main, R.id.et_userName, user);
        type(main, R.id.et_password, password);
        main.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return started(main, MainFragmentActivity.class);
    }

    /** The text of a view in the row at the given position, scrolled into view first. */
    protected static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
