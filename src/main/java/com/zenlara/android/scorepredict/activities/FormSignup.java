/*
 * Runs the signup flow as a chain of fragments swapped in one container. onCreate marks the result
 * as cancelled and, only on first creation, adds the consent fragment. Each public move method
 * replaces the container's fragment with the next screen and records the step on the back stack,
 * so onBackPressed steps back one screen at a time. finishWithResult is the only place that sets
 * RESULT_OK; leaving by the home button or by backing out from the consent screen reports
 * RESULT_CANCELED.
 */
package com.zenlara.android.scorepredict.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.fragments.ConsentFragment;
import com.zenlara.android.scorepredict.fragments.ExistingUserChooseFragment;
import com.zenlara.android.scorepredict.fragments.ExistingUserFragment;
import com.zenlara.android.scorepredict.fragments.GoogleSignupFragment;
import com.zenlara.android.scorepredict.fragments.NewUserChooseFragment;
import com.zenlara.android.scorepredict.fragments.SignupChoiceFragment;
import com.zenlara.android.scorepredict.fragments.StandardSignupFragment;
import com.zenlara.android.scorepredict.tools.Tools;

public class FormSignup extends AppCompatActivity {

    /**
     * Each move method gives its fragment one of these tags and also passes the tag of the screen
     * it came from. signupTag marks the signup choice screen, which comes after the untagged
     * consent screen.
     */
    private final String signupTag = "FORM_SIGNUP";

    private final String newChooseTag = "FORM_NEW_CHOOSE";
    private final String newGoogleTag = "FORM_NEW_GOOGLE";
    private final String newStandardTag = "FORM_NEW_STANDARD";

    private final String existingChooseTag = "FORM_EXISTING_CHOOSE";
    private final String existingStandardTag = "FORM_EXISTING_STANDARD";

    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Set first so that every exit other than finishWithResult reports cancelled.
        setResult(Activity.RESULT_CANCELED);
        ActionBar actionBar = getSupportActionBar();
        // Java assertions are off unless enabled, so a null bar would normally fail at the next
        // line instead.
        assert(actionBar != null);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

		setContentView(R.layout.screen_signup);

    	try {

            // The consent screen comes first in R.id.container. Every later screen goes into the
            // same container. A recreated activity gets its screens back from the saved state.
            if (savedInstanceState == null) {
                ConsentFragment fragment = new ConsentFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, fragment).commit();
            }

    	} catch (Exception e) {
    		Tools.logThrowable(this, "FormSignup.onCreate", e);
    	}
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home finishes the whole activity at once, unlike back, which steps through the fragment
	    // screens.
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        return true;
	    }
	    return false;
	}

    @Override
    public void onBackPressed() {

        // popBackStackImmediate returns false when the back stack is empty. The consent fragment
        // is added without addToBackStack, so back on that screen falls through to the default and
        // finishes.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    /**
     * Leads on from the signup choice screen, so its back-stack entry is named signupTag.
     */
    public void moveToNewUserChoose() {

        try {
            NewUserChooseFragment fragment = new NewUserChooseFragment();
            // enter and exit play going forward; pop_enter and pop_exit play when back pops this
            // step.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                    .replace(R.id.container, fragment, newChooseTag)
                    .addToBackStack(signupTag)
                    .commit();

        } catch (Exception e) {
            Tools.logThrowable(this, "FormSignup.moveToNewUserChoose", e);
        }
    }

    /**
     * Leads on from the new-user choose screen, so the entry is named newChooseTag; the standard
     * branch below does the same.
     */
    public void moveToNewUserGoogle() {

        try {
            GoogleSignupFragment fragment = new GoogleSignupFragment();
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                    .replace(R.id.container, fragment, newGoogleTag)
                    .addToBackStack(newChooseTag)
                    .commit();

        } catch (Exception e) {
            Tools.logThrowable(this, "FormSignup.moveToNewUserGoogle", e);
        }
    }

    public void moveToNewUserStandard() {

        try {
            StandardSignupFragment fragment = new StandardSignupFragment();
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                    .replace(R.id.container, fragment, newStandardTag)
                    .addToBackStack(newChooseTag)
                    .commit();

        } catch (Exception e) {
            Tools.logThrowable(this, "FormSignup.moveToNewUserStandard", e);
        }
    }

    /**
     * Mirrors the new-user branch: leads on from the signup choice screen under signupTag.
     */
    public void moveToExistingUserChoose() {

        try {
            ExistingUserChooseFragment fragment = new ExistingUserChooseFragment();
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                    .replace(R.id.container, fragment, existingChooseTag)
                    .addToBackStack(signupTag)
                    .commit();

        } catch (Exception e) {
            Tools.logThrowable(this, "FormSignup.moveToExistingUserChoose", e);
        }
    }

    /**
     * Leads on from the existing-user choose screen, so the entry is named existingChooseTag.
     */
    public void moveToExistingUserStandard() {

        try {
            ExistingUserFragment fragment = new ExistingUserFragment();
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                    .replace(R.id.container, fragment, existingStandardTag)
                    .addToBackStack(existingChooseTag)
                    .commit();

        } catch (Exception e) {
            Tools.logThrowable(this, "FormSignup.moveToExistingUserStandard", e);
        }
    }

    /**
     * Leads from consent to the signup choice screen with no animations and an unnamed back-stack
     * entry; back from here returns to consent.
     */
    public void moveToSignupFragment() {

        try {

            SignupChoiceFragment fragment = new SignupChoiceFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, signupTag)
                    .addToBackStack(null)
                    .commit();

        } catch (Exception e) {
            Tools.logThrowable(this, "FormSignup.moveToSignupFragment", e);
        }
    }

    /**
     * Returning RESULT_OK tells the launching activity that signup finished.
     */
    public void finishWithResult() {
        setResult(Activity.RESULT_OK);
        finish();
    }
}
