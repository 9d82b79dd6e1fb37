/*
 * Shows a consent screen with accept and decline buttons. Either button stores the user's answer
 * through Tools.setConsentNeeded and then closes the activity, returning to whatever started it.
 */
package com.zenlara.android.scorepredict.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.tools.Tools;

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// Show form consent
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
public class FormAppConsent extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The button lookups below depend on this layout, so it must be set before findViewById is
        // called.
        setContentView(R.layout.fragment_consent);

        Button btnAcceptConsent = (Button) findViewById(R.id.btn_accept_consent);
        Button btnDeclineConsent = (Button) findViewById(R.id.btn_decline_consent);
        btnAcceptConsent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Accepting marks consent as no longer needed; declining leaves it needed, so the
                // screen comes back on the next start.
                Tools.setConsentNeeded(FormAppConsent.this, false);
                FormAppConsent.this.finish();
            }
        });
        btnDeclineConsent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Declining writes true explicitly rather than leaving the stored value alone, so
                // any earlier acceptance is overwritten.
                Tools.setConsentNeeded(FormAppConsent.this, true);
                FormAppConsent.this.finish();
            }
        });
    }
}
