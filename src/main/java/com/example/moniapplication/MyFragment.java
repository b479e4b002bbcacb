/*
 * Fills the My tab from the "login" preferences written by a successful login: the typed user name
 * and the mobile returned by the server. Tapping the password entry opens UpdatePasswordActivity
 * above the hosting activity.
 */
package com.example.moniapplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import static android.content.Context.MODE_PRIVATE;

/**
 * My tab: the logged-in user's name and mobile, and the entry to the password change.
 */
public class MyFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_fragment_my, container, false);
        // Read only when the view is built, so values stored later show after the view is
        // recreated.
        SharedPreferences spf = getActivity().getSharedPreferences("login", MODE_PRIVATE);
        ((TextView) view.findViewById(R.id.tv_userName)).setText(spf.getString("userName", ""));
        ((TextView) view.findViewById(R.id.tv_mobile)).setText(spf.getString("mobile", ""));
        view.findViewById(R.id.tv_update_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UpdatePasswordActivity.class));
            }
        });
        return view;
    }
}
