/*
 * Loads the user preference screen and wires two of its entries. Clicking League opens a dialog
 * with a league spinner, preset to the stored league, and an apply-immediately checkbox. Save
 * starts a background thread that calls WebInterface.changeLeague and, on success, posts the
 * returned code and the new league id to messageHandler. The handler passes the league to
 * Tools.setLeague and sets the Settings activity's resultCode to 2 for code 0, or shows an error
 * dialog for codes 1 and 2. Clicking LinkUserToGoogleSignin opens FormLinkGoogleSignin for
 * registered users only.
 */
package com.zenlara.android.scorepredict.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormLinkGoogleSignin;
import com.zenlara.android.scorepredict.activities.Settings;
import com.zenlara.android.scorepredict.adapters.CountryAdapter;
import com.zenlara.android.scorepredict.model.Team;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.LoginResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import java.util.ArrayList;

public class FragmentSettingsUser extends PreferenceFragment {
    /**
     * Created with no looper argument, so it handles messages on the thread that constructs the
     * fragment. The worker thread below posts here, so the league update and the dialogs run on
     * that thread rather than on the worker.
     */
    final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Apply the league change, or show the error to the user
			try
			{
				// arg1 holds the code returned by changeLeague and arg2 the chosen league id.
				// Codes other than 0, 1 and 2 are ignored.
				switch (msg.arg1) {
				case 0: 
					Tools.setLeague(getActivity(), msg.arg2);
					((Settings) getActivity()).resultCode = 2;
					break;
				case 1: 
					final AlertDialog message = new AlertDialog.Builder(getActivity()).create();
					message.setTitle(R.string.Error);
			        message.setMessage(getResources().getString(R.string.ErrorIncorrectPassword));
			        message.show();
					break;
				case 2: 
					final AlertDialog message2 = new AlertDialog.Builder(getActivity()).create();
					message2.setTitle(R.string.Error);
			        message2.setMessage(getResources().getString(R.string.ErrorLeagueNotSelectable));
			        message2.show();
					break;
				}
			} catch (Exception ex) {
	            Tools.logThrowable(getActivity(), "savechangeleaguehandler", ex);
			}
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_user);
        
        ActionBar actionBar = ((Settings) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        
        // set up the 'default league' preference dialog
        Preference defaultLeaguePref = findPreference("League");
        defaultLeaguePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            public boolean onPreferenceClick(Preference preference) {
            	
            	// set up the dialog
            	LayoutInflater factory = getActivity().getLayoutInflater();
                final View textEntryView = factory.inflate(R.layout.dialogchangeleague, null, false);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.ChangeLeague));
                builder.setView(textEntryView);
                
                // get the list of leagues
                ArrayList<Team> countries = DataHelper.getInstance(getActivity()).getLeagues();
                
                // populate the data for the league spinner
				final Spinner leagueSpinner = (Spinner)textEntryView.findViewById(R.id.CLeague);
				final CheckBox immediateCheckBox = (CheckBox)textEntryView.findViewById(R.id.CLeagueImmediate);
				CountryAdapter countriesAdapter = new CountryAdapter(getActivity(), R.layout.spinnercountry, countries, R.layout.spinnercountry);
				leagueSpinner.setAdapter(countriesAdapter);
				
				// default the user's league
				int currentLeague = Tools.getLeague(getActivity());
				// Selects the league whose id matches the stored one. With no match the spinner
				// keeps its initial position, and with duplicate ids the last match wins.
				for (int counter=0;counter<countries.size();counter++)
					if (countries.get(counter).id == currentLeague)
						leagueSpinner.setSelection(counter);
                
                
                // Cancel has no listener, so it only closes the dialog.
                builder.setNegativeButton(getString(R.string.Cancel), null);
                builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
	    		    public void onClick(DialogInterface dialog, int whichButton) {
	    		    	// The server call runs on its own thread, and only its result travels
	    		    	// back, through messageHandler.
	    		    	Thread changeLeagueThread = new Thread(
	    						new Runnable(){
	    							public void run() {

	    						    	Team selectedItem = (Team) (leagueSpinner.getSelectedItem());
	    					    		int newLeague = selectedItem.id;
	    					    		boolean applyImmediately = immediateCheckBox.isChecked();
	    					    		
	    								LoginResult<Integer> result = WebInterface.changeLeague(getActivity(), newLeague, applyImmediately);
	    								// Only a NoError result reaches the handler. Any other
	    								// error is shown as a toast, and the local league is left
	    								// unchanged.
	    								if (result.error == ErrorCode.NoError) {
	    									Message message = new Message();
	    									message.arg1 = result.data;
	    									message.arg2 = newLeague;
	    									FragmentSettingsUser.this.messageHandler.sendMessage(message);
	    								} else {
	    									Tools.showErrorToast(getActivity(), result.error);
	    								}
	    							}
	    						}
	    				);
	    				changeLeagueThread.setName("Save Change League Thread");
	    				changeLeagueThread.start();
	                }
	            });
                builder.show();
                
                // Returning true tells the preference framework the click was handled.
                return true;
            }
        });
        
        // link users to a google signin
        Preference linkWithGooglePref = findPreference("LinkUserToGoogleSignin");
        linkWithGooglePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // For unregistered users the click is consumed with no action.
                if (Tools.isUserRegistered(getActivity())) {
                    Intent formLinkGoogleSignin = new Intent(getActivity(), FormLinkGoogleSignin.class);
                    startActivity(formLinkGoogleSignin);
                }

                return true;
            }

        });
    }
}
