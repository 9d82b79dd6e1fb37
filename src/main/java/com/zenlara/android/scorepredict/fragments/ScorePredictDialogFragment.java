/*
 * Lets the user pick a home and an away score for one match on two wheels and submits it to the
 * server. onCreate reads the match id and any earlier prediction from the arguments, onCreateView
 * sets the wheels to them, and the save button starts a worker thread. The worker posts its
 * outcome to one of two Handlers: resultHandler applies a valid prediction to the target
 * MatchesFragment and dismisses the dialog, while errorHandler only restores the save button. The
 * fragment needs a MatchesFragment as its target and FormMainPage as its host, since both are cast
 * without checks.
 */
package com.zenlara.android.scorepredict.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.tools.LoginResult;
import com.zenlara.android.scorepredict.tools.WebInterface.PredictionResult;
import com.zenlara.android.scorepredict.views.NumericWheelAdapter;
import com.zenlara.android.scorepredict.views.WheelView;

public class ScorePredictDialogFragment extends DialogFragment {

	private Button saveButton;
	private ProgressBar progressBar;
	private WheelView homeScoreWheel;
	private WheelView awayScoreWheel;
	/**
	 * Match id and earlier prediction, read from the arguments; the predictions stay 0 when the
	 * keys are absent, which places the wheels on their first item.
	 */
	private int matchId;	
	private int homePrediction;
	private int awayPrediction;
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (v.getId() == R.id.bSave) {
					// Swapping the button for the progress bar blocks a second submission until
					// one of the handlers restores it.
					progressBar.setVisibility(View.VISIBLE);
	        		saveButton.setVisibility(View.INVISIBLE);
	        		// Kept for the worker, which may run on after the dialog is dismissed.
	        		final FragmentActivity activity = getActivity();
					Thread scoreThread = new Thread(new Runnable() {
			        	public void run() {
	        				// The wheel's item index is sent as the score as it stands; this
	        				// relies on the adapters set in onCreateView starting at 0.
	        				int homeScore = homeScoreWheel.getCurrentItem();
	        				int awayScore = awayScoreWheel.getCurrentItem();
        					LoginResult<PredictionResult> result = com.zenlara.android.scorepredict.tools.WebInterface.submitMatchPrediction(activity, matchId, homeScore, awayScore);
        					
        					if (result.error == com.zenlara.android.scorepredict.tools.ErrorCode.NoError) {
        						// Only a Valid result refreshes the widgets and cancels
        						// notification 1 here; any other data value still goes to
        						// resultHandler, which turns it into a message box.
        						if (result.data == PredictionResult.Valid) {        							
        							((FormMainPage)activity).updateWidgets();
            						// Clear the notification
            						NotificationManager notifManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            						notifManager.cancel(1);  
        						}
       							// arg1 and arg2 carry the submitted scores and obj the result, so
       							// the handler can apply them on its own thread.
       							Message message = new Message();
        						message.arg1 = homeScore;
        						message.arg2 = awayScore;
        						message.obj = result.data;
        						resultHandler.sendMessage(message);
        					}
        					else {
        						// A server or transport error skips resultHandler, so the dialog
        						// stays open and errorHandler just re-enables saving.
        						com.zenlara.android.scorepredict.tools.Tools.showErrorToast(activity,  result.error);
        						Message message = new Message();
        						errorHandler.sendMessage(message);
        					}
			        	}
					});
					scoreThread.setName("Save Score Thread");
					scoreThread.start();
				}
			}
			catch (Exception ex) {
	            com.zenlara.android.scorepredict.tools.Tools.logThrowable(getActivity(), "FragmentPredictScore.saveocl", ex);
	        }
		}
	};
	
	/**
	 * Handlers made with the default constructor are bound to the looper of the thread that
	 * creates the fragment, which lets these callbacks update views the worker thread must not
	 * touch.
	 */
	final Handler resultHandler = new Handler() {
	    public void handleMessage(Message msg) {
		    try {
		    	PredictionResult result = (PredictionResult) msg.obj;
		    	if (result == PredictionResult.Valid) {
		    		((MatchesFragment) getTargetFragment()).applyScorePrediction(msg.arg1, msg.arg2);
		    		int reminderDays = com.zenlara.android.scorepredict.tools.Tools.getReminderDays(getActivity());
		    		// On this path the notification is cleared only when the local data shows no
		    		// match left without a prediction within the reminder window.
		    		if (com.zenlara.android.scorepredict.tools.DataHelper.getInstance(getActivity()).getMissingPredictionCount(reminderDays) == 0) {
		    			NotificationManager notifManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			    		notifManager.cancel(1);
		    		}
		    	}
		    	else
		    		showSaveError(result);
		    	progressBar.setVisibility(View.INVISIBLE);
		    	saveButton.setVisibility(View.VISIBLE);
		    }
		    catch (Exception ex) {
	            com.zenlara.android.scorepredict.tools.Tools.logThrowable(getActivity(), "FragmentPredictScore.savehandler", ex);
	            // After a failure above the dialog is left open instead of dismissed.
	            return;
		    }
		    try {
			    // Any exception from dismiss, for example after the host has gone away, is ignored
			    // because the prediction has already been applied.
			    dismiss();
		    }
		    catch (Exception ex2) { }
	    }
	};
	
	final Handler errorHandler = new Handler() {
	    public void handleMessage(Message msg) {
		    try {
		    	progressBar.setVisibility(View.INVISIBLE);
		    	saveButton.setVisibility(View.VISIBLE);
		    }
		    catch (Exception ex) {
	            com.zenlara.android.scorepredict.tools.Tools.logThrowable(getActivity(), "FragmentPredictScore.saveerrorhandler", ex);
		    }
	    }
	};
	    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		// setStyle has to run before the dialog is created, which is why it sits in onCreate.
		this.setStyle(STYLE_NORMAL, R.style.DialogFragment);
		
		// read in the arguments passed to the Fragment
        Bundle arguments = getArguments();
        // The arguments bundle must carry MATCH_ID; HomePred and AwayPred are optional.
        matchId = arguments.getInt("MATCH_ID");
        if (arguments.containsKey("HomePred"))
        	homePrediction = arguments.getInt("HomePred");        
        if (arguments.containsKey("AwayPred"))
        	awayPrediction = arguments.getInt("AwayPred");        
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialogscore, container, false);
        try {
         	// Set the title
        	getDialog().setTitle(getString(R.string.ChoosePrediction));
        	        	
        	// Load the Controls
         	saveButton = (Button) rootView.findViewById(R.id.bSave);			 
        	progressBar = (ProgressBar) rootView.findViewById(R.id.savescoreprogress);    	    	
           	
            homeScoreWheel = (WheelView) rootView.findViewById(R.id.homescoren);
            awayScoreWheel = (WheelView) rootView.findViewById(R.id.awayscoren);
        	homeScoreWheel.setVisibleItems(3);
        	awayScoreWheel.setVisibleItems(3);
        	// Both wheels offer 0 to 9 with three rows visible, so each side of a prediction is a
        	// single digit.
        	homeScoreWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 9));
        	awayScoreWheel.setViewAdapter(new NumericWheelAdapter(getActivity(), 0, 9));        	

        	// Now add the click handlers
        	saveButton.setOnClickListener(saveClickListener);

        	// Set after the adapters are attached so the stored prediction selects an existing
        	// item.
        	homeScoreWheel.setCurrentItem(homePrediction);
        	awayScoreWheel.setCurrentItem(awayPrediction);
        	
        } catch (Exception ex) {
            com.zenlara.android.scorepredict.tools.Tools.logThrowable(getActivity(), "FragmentPredictScore.onCreateView", ex);
        }
        return rootView;
    }
    
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Maps a rejected prediction to a message box; result values without a case show nothing.
	 */
	private void showSaveError(PredictionResult result) {
		switch (result) {
			case DeadlinePassed:
				com.zenlara.android.scorepredict.tools.Tools.showMessageBox(getActivity(), getResources().getString(R.string.ErrorScoreSubmitFailed), 
						getResources().getString(R.string.ErrorDeadlinePassed));
				break;
			case GeneralError:
				com.zenlara.android.scorepredict.tools.Tools.showMessageBox(getActivity(), getResources().getString(R.string.ErrorScoreSubmitFailed), 
						getResources().getString(R.string.ErrorGeneralError));
				break;
		}
	}
}
