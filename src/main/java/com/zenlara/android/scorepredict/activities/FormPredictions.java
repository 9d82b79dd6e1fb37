/*
 * Shows one match's score heading above a list of users' predictions for that match, loaded off
 * the main thread. onCreate reads the match and user ids from the launching intent, fills the
 * heading from the locally stored match, then calls loadPredictions. Its worker thread fetches the
 * predictions through WebInterface, stores them in the shared predictions field and posts an empty
 * message. predictionsHandler then hands that field to showPredictions and clears it.
 * showPredictions turns each Prediction into a string map for PredictionAdapter, which also picks
 * a star image from the points value, and a tapped row opens FormUserDetails with that row's user
 * name.
 */
package com.zenlara.android.scorepredict.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.model.Match;
import com.zenlara.android.scorepredict.model.Prediction;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.ListResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * Shows predictions for a particular match
 */

public class FormPredictions extends AppCompatActivity {

	/**
	 * Both ids come from the "MatchID" and "UserID" extras, read before the try block, so the
	 * launching intent must carry extras or onCreate throws.
	 */
	private int matchId;
	private int userId;
	/**
	 * Written by the worker thread in loadPredictions, then read and reset to null by
	 * predictionsHandler; it holds a list only between those two steps.
	 */
	private ArrayList<Prediction> predictions = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

		setContentView(R.layout.screenprediction);
		
		matchId = getIntent().getExtras().getInt("MatchID");
		userId = getIntent().getExtras().getInt("UserID");

    	try {
    		DataHelper dataHelper = DataHelper.getInstance(this);
    		Match match = dataHelper.getMatch(matchId);
    		
    		// The heading shows only teams and scores, so the favourite markers and points image
    		// are hidden and Time is set to "-".
    		findViewById(R.id.imgHomeFavourite).setVisibility(View.GONE);
    		findViewById(R.id.imgAwayFavourite).setVisibility(View.GONE);
    		findViewById(R.id.imgAwayFavourite).setVisibility(View.GONE);
    		findViewById(R.id.Points).setVisibility(View.GONE);
    		
    		// If the match is not in local data, the heading keeps the layout's default text, but
    		// predictions are still loaded.
    		if (match!=null) {
				((TextView)findViewById(R.id.Time)).setText("-");
				((TextView)findViewById(R.id.HomeTeam)).setText(match.homeTeam);
				((TextView)findViewById(R.id.AwayTeam)).setText(match.awayTeam);
				((TextView)findViewById(R.id.HomeScore)).setText(String.valueOf(match.homeScore));
				((TextView)findViewById(R.id.AwayScore)).setText(String.valueOf(match.awayScore));
    		}
    		
	        // Inside the try, so an exception from DataHelper or the heading views skips the load
	        // and is only logged.
	        loadPredictions();
			
    	} catch (Exception e) {
    		Tools.logThrowable(this, "FormPredictions.onCreate", e);
    	}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        return true;
	    }
	    return false;
	}
	
    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * may touch views. The message carries nothing; the data arrives through the predictions
     * field.
     */
    private Handler predictionsHandler = new Handler() {

    	// Show Predictions in ListView
        	
		@Override
        public void handleMessage(Message msg) {
			try {
	        	showPredictions(predictions);
	        	findViewById(R.id.lvprediction).setVisibility(View.VISIBLE);
	        	// Dropped once the adapter holds its own maps built from the list.
	        	predictions = null;
	        	
			} catch (Exception e) {
				Tools.logThrowable(FormPredictions.this, "FormPredictions - predictionshandler", e);
			}
        }						
    };
	
    // Load Predictions

    private void loadPredictions() {
	        
		Thread thread = new Thread(new Runnable() {
			public void run() {
				
				try {
					// Network call, made on this worker thread so the main thread is not blocked.
					ListResult result = WebInterface.getUserPredictions(FormPredictions.this, userId, matchId);
			        // On any error code no message is sent, so the list is never filled and the
			        // error goes to Tools.showErrorToast.
			        if (result.error == ErrorCode.NoError) {
			        	// Set before sendMessage so the handler finds the list when it runs.
			        	predictions = result.data;
			        	Message msg = predictionsHandler.obtainMessage();
			        	predictionsHandler.sendMessage(msg);
			        
			        } else {
			        	Tools.showErrorToast(FormPredictions.this, result.error);
			        }
		            
				} catch (Exception e) {
    				Tools.logThrowable(FormPredictions.this, "FormPredictions.refreshData", e);
				}
			}
		});
		thread.setName("GetUserPredictions");
		thread.start();			
    }

	/**
	 * The parameter hides the field of the same name; a null list gives an adapter with no rows.
	 */
	private void showPredictions(ArrayList<Prediction> predictions) {

		try {
			List<Map<String,?>> predMaps = new ArrayList<Map<String,?>>();
			
			if (predictions != null) {
				for (Prediction p : predictions) {			
					HashMap<String,String> m = new HashMap<String,String>();
					// String.valueOf turns a null user name into the text "null".
					m.put("UserName", String.valueOf(p.userName));
					m.put("homepred", String.valueOf(p.homeScore));
					m.put("awaypred", String.valueOf(p.awayScore));
					// "points" is not in the from array, so SimpleAdapter does not bind it;
					// PredictionAdapter.getView reads it to choose the star image.
					m.put("points", String.valueOf(p.points));
					predMaps.add(m);
				}
			}
	        
	        // create the resource, from, and to variables
	        int[] resource = {R.id.UserName, R.id.HomePred, R.id.AwayPred};
	        // Paired by index with resource: "UserName" to R.id.UserName, "homepred" to
	        // R.id.HomePred, "awaypred" to R.id.AwayPred.
	        String[] from = {"UserName", "homepred", "awaypred"};
	        
	        // create and set the adapter   	
	        PredictionAdapter adapter = new PredictionAdapter(this, predMaps, R.layout.lvprediction, from, resource);
	        ListView lv = ((ListView)findViewById(R.id.lvprediction));
	        lv.setAdapter(adapter);
		        
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					Intent i=new Intent();
					i.setClass(FormPredictions.this, FormUserDetails.class); 
					// Takes the name from the tapped row's TextView rather than the data list, so
					// it passes exactly what the row shows.
					i.putExtra("UserName", ((TextView)view.findViewById(R.id.UserName)).getText());
					startActivity(i);
				}
	        });
	        		        
		} catch (Exception e) {
			Tools.logThrowable(this, "FormPredictions.showPredictions", e);
		}
	}
	
	/**
	 * SimpleAdapter fills the text views, and this subclass adds the points image for each row.
	 */
	private class PredictionAdapter extends SimpleAdapter {

	    public PredictionAdapter(Context context, List<? extends Map<String,?>> data, int resource, String[] from, int[] to) {
	        super(context, data, resource, from, to);
	    } 
	               
	    @SuppressWarnings("unchecked")
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        
	    	View v = super.getView(position, convertView, parent);
	    	
	    	try {
		        // The cast holds because showPredictions puts only HashMap<String,String> items in
		        // the data list.
		        HashMap<String, String> h =  (HashMap<String, String>)getItem(position);
				
		    	ImageView imgPoints = (ImageView)v.findViewById(R.id.Points);
		    	
		    	// For example points "3" sets star3; a value with no case, such as 2, sets no
		    	// image here, and a non-numeric string makes parseInt throw, which is logged while
		    	// the row is still returned.
		    	switch (Integer.parseInt(h.get("points"))) {
		    	case 0:
		    		imgPoints.setImageResource(R.drawable.star0);
		    		break;
		    	
		    	case 1:
		    		imgPoints.setImageResource(R.drawable.star1);
		    		break;
		    	
		    	case 3:
		    		imgPoints.setImageResource(R.drawable.star3);
		    		break;

		    	case 4:
		    		imgPoints.setImageResource(R.drawable.star4);
		    		break;
		    	
		    	case 5:
		    		imgPoints.setImageResource(R.drawable.star5);
		    		break;
		    	}
				
	        } catch (Exception e) {
	            Tools.logThrowable(FormPredictions.this, "FormPredictions.PredictionAdapter.getView", e);
	        }
	    	
	        return v;
	    }
	}
}
