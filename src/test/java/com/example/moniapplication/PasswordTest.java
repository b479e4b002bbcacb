/*
 * Tests the change-password screen opened from the "my" tab. Requesting a code hides the button
 * behind a countdown until it runs out. A wrong code is refused, and the right code changes the
 * password, confirmed by a dialog. The new password then counts as the old one and works for a
 * fresh login. Local checks refuse a wrong old password or a mismatched confirmation straight
 * away, and no request is made for them.
 */
package com.example.moniapplication;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PasswordTest extends AppTestBase {
    /**
     * Logs in, switches to the "my" tab, and taps the change-password entry. The screen must show
     * the logged-in username.
     */
    private UpdatePasswordActivity open() throws Exception {
        MainFragmentActivity tabs = login();
        ((BottomNavigationView) tabs.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.mMy);
        shadowOf(Looper.getMainLooper()).idle();
        click(tabs.findViewById(R.id.tv_update_password));
        UpdatePasswordActivity screen = next(tabs, UpdatePasswordActivity.class);
        assertEquals("demo", ((TextView) screen.findViewById(R.id.tv_userName_edit)).getText().toString());
        return screen;
    }

    @Test
    public void codeStartsTheCountdownAndTheNewPasswordThenLogsIn() throws Exception {
        UpdatePasswordActivity screen = open();
        click(screen.findViewById(R.id.btn_code));
        waitForToast("获取成功，3分钟内有效！");
        TextView countdown = screen.findViewById(R.id.tv_count_down_timer);
        assertEquals(View.GONE, screen.findViewById(R.id.btn_code).getVisibility());
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // Worked countdown: after 60 of its seconds the text reads 110 to 129 seconds left, and
        // 121 more seconds end it and bring the code button back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("1[12]\\d秒后重试"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_code).getVisibility());

        type(screen, R.id.et_oldPassword, "demo123");
        type(screen, R.id.et_password, "secret99");
        type(screen, R.id.et_password_again, "secret99");
        // Picks a code that surely differs from the last one issued for user 1001: 000001 if the
        // server issued 000000, otherwise 000000.
        type(screen, R.id.et_code, "000000".equals(server.lastCode("1001")) ? "000001" : "000000");
        click(screen.findViewById(R.id.btn_commit));
        waitForToast("验证码错误");
        // Typing the code the server last issued for user 1001 makes the commit succeed.
        type(screen, R.id.et_code, server.lastCode("1001"));
        click(screen.findViewById(R.id.btn_commit));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修改密码成功", shadowOf(done).getMessage().toString());
        // Confirming the success dialog finishes the screen.
        click(done.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(screen.isFinishing());
        // a second change in the same session takes the new password as the old one
        UpdatePasswordActivity again = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
        type(again, R.id.et_oldPassword, "secret99");
        type(again, R.id.et_password, "x1");
        type(again, R.id.et_password_again, "x2");
        click(again.findViewById(R.id.btn_commit));
        assertEquals("确认密码不对", ShadowToast.getTextOfLatestToast());

        MainActivity main = launch();
        type(main, R.id.et_userName, "demo");
        type(main, R.id.et_password, "secret99");
        click(main.findViewById(R.id.btn_login));
        // Logging in with the new password must start the next screen.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
    }

    @Test
    public void wrongOldPasswordOrDifferentConfirmIsRefusedBeforeAnyRequest() throws Exception {
        UpdatePasswordActivity screen = open();
        type(screen, R.id.et_oldPassword, "nope");
        type(screen, R.id.et_password, "a1");
        type(screen, R.id.et_password_again, "a1");
        click(screen.findViewById(R.id.btn_commit));
        // The toast is read right after the click with no wait, so this refusal happens before any
        // network round trip.
        assertEquals("原密码不对", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_oldPassword, "demo123");
        type(screen, R.id.et_password_again, "a2");
        click(screen.findViewById(R.id.btn_commit));
        // Even with the old password now correct, the differing confirmation a2 is refused.
        assertEquals("确认密码不对", ShadowToast.getTextOfLatestToast());
    }
}
