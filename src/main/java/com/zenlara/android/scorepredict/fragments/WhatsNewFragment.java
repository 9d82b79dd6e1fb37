/*
 * Shows a dialog titled from string resources with a WebView that loads a bundled HTML page.
 * onCreate sets the dialog style, onCreateView inflates the layout and titles the dialog, and
 * onViewCreated loads the page.
 */
package com.zenlara.android.scorepredict.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenlara.android.scorepredict.R;

public class WhatsNewFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is created, which happens after onCreate, so it
        // is set here.
        setStyle(STYLE_NORMAL, R.style.DialogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_whats_new, container, false);

        // getDialog returns null when the fragment is not shown as a dialog, so this relies on the
        // fragment being shown that way.
        getDialog().setTitle(getString(R.string.whatsnew));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The page is loaded on first creation and again when recreated with saved state, as a
        // new WebView starts empty.
        WebView webView = (WebView) view.findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/whatsnew.htm");
    }
}
