/*
 * Hosts GoogleSignInFragment inside R.id.container under an action bar with an Up button. The
 * activity presets a cancelled result, so closing it reports cancellation to the caller unless the
 * result is replaced before it finishes.
 */
package com.zenlara.android.scorepredict.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.fragments.GoogleSignInFragment;
import com.zenlara.android.scorepredict.tools.Tools;

public class FormLinkGoogleSignin extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setting the result first gives a defined outcome for both the Up button and the back
        // button.
        setResult(Activity.RESULT_CANCELED);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        setContentView(R.layout.screen_signup);

        try
        {
            GoogleSignInFragment fragment = new GoogleSignInFragment();
            // The fragment can only be added after setContentView, because the transaction needs
            // R.id.container to exist.
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        } catch (Exception e)
        {
            Tools.logThrowable(this, "FormLinkGoogleSignin.onCreate", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Finishing here keeps the RESULT_CANCELED set in onCreate unless the result was
                // changed since.
                finish();
                return true;
        }
        return false;
    }
}
