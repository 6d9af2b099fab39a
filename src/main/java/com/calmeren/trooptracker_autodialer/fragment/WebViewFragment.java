/*
 * Shows the page stored as "recording_url" in the "RecordingPath" preferences, loading it into two
 * WebViews with JavaScript enabled. Both use MyWebView, which shows the shared progress bar when a
 * page starts and hides it when one finishes, so the first finish hides it for both. onDestroy
 * steps the first WebView back one page, or clears its history when there is nothing to go back
 * to.
 */
package com.calmeren.trooptracker_autodialer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.calmeren.trooptracker_autodialer.R;

public class WebViewFragment extends Fragment {
    WebView webView;
    ProgressBar progressBar;
    View view;

    public WebViewFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_web_view, container, false);
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("RecordingPath", Context.MODE_PRIVATE);
        // An absent key yields an empty URL, and that empty URL is still passed to both loadUrl
        // calls.
        String recording_url = sharedPreferences.getString("recording_url", "");
        webView = view.findViewById(R.id.web_view_fragment);
        progressBar = view.findViewById(R.id.progress_bar);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(recording_url);

        webView.setWebViewClient(new MyWebView());
        // Hidden here and shown again at the end of this method, so the view is visible when it is
        // returned.
        webView.setVisibility(View.GONE);

        // A second WebView from the same layout loads the same URL, with a wide viewport, the
        // normal layout algorithm and light touch enabled.
        WebView webViewController = view.findViewById(R.id.web_view_controller);
        WebSettings settings = webViewController.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLightTouchEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setUseWideViewPort(true);
        webView.setSoundEffectsEnabled(true);
        webViewController.loadUrl(String.valueOf(recording_url));
        webViewController.setWebViewClient(new MyWebView());
        webView.setVisibility(View.VISIBLE);
        return view;
    }

    class MyWebView extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    progressBar.setVisibility(View.VISIBLE);

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.GONE);
                }
            }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView.canGoBack()) {
            webView.goBack();

        } else
            webView.clearHistory();
    }


}
