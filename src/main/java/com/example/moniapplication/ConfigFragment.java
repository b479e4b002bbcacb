package com.example.moniapplication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Config tab: the HMI configuration screens that users build on the cloud's website, in a web view.
 */
public class ConfigFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the site's links inside this tab instead of handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://www.tlink.io");
        return webView;
    }
}
