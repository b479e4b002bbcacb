package com.example.moniapplication;

import android.content.SharedPreferences;

import org.junit.Test;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
        assertFalse(login.getString("access_token", "").isEmpty());
        assertFalse(login.getString("websocket_key", "").isEmpty());
    }

    @Test
    public void wrongPasswordOrEmptyFieldIsRefused() throws Exception {
        MainActivity main = launch();
        type(main, R.id.et_userName, "demo");
        type(main, R.id.et_password, "wrong");
        click(main.findViewById(R.id.btn_login));
        waitForToast(string(R.string.login_failed));
        type(main, R.id.et_password, "");
        click(main.findViewById(R.id.btn_login));
        waitForToast(string(R.string.login_empty));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }
}
