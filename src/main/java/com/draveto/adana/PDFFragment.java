/*
 * Loads the URL passed as the "link" argument into the layout's WebView when the view is created;
 * the fragment keeps no other state.
 */
package com.draveto.adana;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a bulletin's PDF, the "link" argument, in a WebView inside the app.
 */
public class PDFFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView = inflater.inflate(R.layout.fragment_pdf, container, false);
        WebView webView = (WebView) myFragmentView.findViewById(R.id.webView);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing URLs
        // to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        // The arguments must be set and hold "link"; without arguments this throws
        // NullPointerException.
        webView.loadUrl(getArguments().getString("link"));
        return myFragmentView;
    }
}
