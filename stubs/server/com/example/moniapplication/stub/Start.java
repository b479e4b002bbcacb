// Stand-in for the Android device that would run the app: starts the stub server, launches the app
// at MainActivity under Robolectric, logs in as a user would and prints what the home screen shows.
// Run by `mvn -q test-compile exec:exec@start` (README); arguments: [userName password].
package com.example.moniapplication.stub;

import android.view.MenuItem;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.moniapplication.AppTestBase;
import com.example.moniapplication.MainActivity;
import com.example.moniapplication.MainFragmentActivity;
import com.example.moniapplication.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class Start extends AppTestBase {
    public static void main(String[] args) throws Exception {
        System.setProperty("start.user", args.length > 0 ? args[0] : "demo");
        System.setProperty("start.password", args.length > 1 ? args[1] : "demo123");
        Result result = new JUnitCore().run(Request.runner(new RobolectricTestRunner(Start.class)));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        MainActivity main = launch();
        type(main, R.id.et_userName, System.getProperty("start.user"));
        type(main, R.id.et_password, System.getProperty("start.password"));
        main.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
        if (shadowOf(main).peekNextStartedActivity() == null) {
            System.out.println("Login: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        MainFragmentActivity tabs = next(main, MainFragmentActivity.class);
        RecyclerView grid = tabs.findViewById(R.id.recyclerView_deviceF);
        NavigationView navigation = tabs.findViewById(R.id.navigation);
        // devices shown, a message, or a drawer with only the disabled and deleted lists (no groups)
        waitFor(() -> grid.getAdapter().getItemCount() > 0 || ShadowToast.getTextOfLatestToast() != null
                || navigation.getMenu().size() == 2);
        System.out.println("Drawer:");
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            MenuItem item = navigation.getMenu().getItem(i);
            System.out.println("  " + (item.isChecked() ? "* " : "  ") + item.getTitle());
        }
        System.out.println("Devices (" + grid.getAdapter().getItemCount() + " loaded):");
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Every loaded row is bound by hand and printed, where a device screen would show only
            // the rows that fit.
            RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, 0);
            grid.getAdapter().bindViewHolder(holder, i);
            TextView state = holder.itemView.findViewById(R.id.textView_cnt);
            String shown = state.getText().toString();
            // A row with empty state text shows its state only as a background drawable, which a
            // console cannot display, so the drawable's resource entry name is printed instead.
            if (shown.isEmpty() && state.getBackground() != null) {
                shown = tabs.getResources().getResourceEntryName(shadowOf(state.getBackground()).getCreatedFromResId());
            }
            System.out.println("  " + ((TextView) holder.itemView.findViewById(R.id.textView_device_deviceName)).getText() + "  [" + shown + "]");
        }
    }
}
