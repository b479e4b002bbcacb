/*
 * Covers login: a successful login stores the user's keys in the "login" preferences and opens the
 * tabs. A stale token makes the console send the user back to the login screen with an error
 * toast. A wrong password or an empty field is refused with a toast, and no screen is started.
 */
package com.example.moniapplication;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {
    @Test
    public void loginStoresEveryKeyAndOpensTheTabs() throws Exception {
        MainFragmentActivity tabs = login();
        SharedPreferences login = tabs.getSharedPreferences("login", MODE_PRIVATE);
        assertEquals("demo", login.getString("userName", ""));
        assertEquals("demo123", login.getString("password", ""));
        assertEquals("1001", login.getString("userId", ""));
        assertEquals("moni_android", login.getString("clientId", ""));
        assertEquals("13800138000", login.getString("mobile", ""));
        // Only non-emptiness is checked for the token and socket key, since their values are
        // issued at login.
        assertFalse(login.getString("access_token", "").isEmpty());
        assertFalse(login.getString("websocket_key", "").isEmpty());
    }

    @Test
    public void staleTokenSendsTheConsoleBackToLogin() throws Exception {
        MainFragmentActivity tabs = login();
        // commit writes at once, so the console built next reads the stale token as it starts.
        tabs.getSharedPreferences("login", MODE_PRIVATE).edit().putString("access_token", "stale").commit();
        Intent intent = new Intent(tabs, ConsoleActivity.class).putExtra("deviceId", "2001").putExtra("deviceName", "综合监测站");
        ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class, intent).setup().get();
        waitFor(() -> shadowOf(console).peekNextStartedActivity() != null);
        Intent back = shadowOf(console).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP is tested by masking the flags, since other flags may be set
        // too.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ShadowToast.showedToast(string(R.string.error)));
    }

    @Test
    public void wrongPasswordOrEmptyFieldIsRefused() throws Exception {
        MainActivity main = launch();
        type(main, R.id.et_userName, "demo");
        type(main, R.id.et_password, "wrong");
        click(main.findViewById(R.id.btn_login));
        waitForToast(string(R.string.login_failed));
        // With the username still typed, only the emptied password triggers the empty-field toast.
        type(main, R.id.et_password, "");
        click(main.findViewById(R.id.btn_login));
        waitForToast(string(R.string.login_empty));
        // Neither refusal may start a screen or finish the login activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }
}
