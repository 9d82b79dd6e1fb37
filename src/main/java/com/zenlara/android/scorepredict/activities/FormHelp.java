/*
 * Displays the bundled help page in a WebView under an action bar with an Up button. Pressing Up
 * closes the screen.
 */
package com.zenlara.android.scorepredict.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.tools.Tools;

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// Help screen - Displays a separate HTML page as a WebView
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
public class FormHelp extends AppCompatActivity
{
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        // These calls sit outside the try block, so any failure here is not caught by the handler
        // below.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        setContentView(R.layout.screenhelp);

        try
        {
            webView = (WebView) findViewById(R.id.webView);
            webView.loadUrl("file:///android_asset/help.htm");
        } catch (Exception e)
        {
            Tools.logThrowable(this, "FormHelp.onCreate", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up finishes the activity and returns true, which marks the item as handled.
                // Other items return false so they pass on.
                finish();
                return true;
        }
        return false;
    }
}
