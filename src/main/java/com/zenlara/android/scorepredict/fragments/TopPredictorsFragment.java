/*
 * Fetches a list of predictors on a background thread and shows those that meet two filters: a
 * minimum match count and, optionally, the user's own league. Each filter has its own spinner.
 * onCreateView wires the spinners, list and pull-to-refresh, and adds a header, and onViewCreated
 * starts the first fetch. refreshData stores a successful result in predictors, sets dataLoaded
 * and messages statsHandler, which calls buildTopPredictors with the current minMatches and
 * leagueOnly. Spinner changes rebuild the rows from the stored list without fetching again, and
 * tapping a row opens FormUserDetails for that user.
 */
package com.zenlara.android.scorepredict.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormUserDetails;
import com.zenlara.android.scorepredict.adapters.AdapterStatistics;
import com.zenlara.android.scorepredict.model.PredictorEntry;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.ListResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class TopPredictorsFragment extends Fragment {

    private ListView listView;
    private Spinner minMatchesSpinner, leagueSpinner;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Starts at 10 and is replaced by the value the match spinner selects.
     */
    private int minMatches = 10;
    /**
     * Set only after a successful fetch. Both spinner listeners check it before building rows.
     */
    private boolean dataLoaded = false;
    private boolean leagueOnly = false;
    /**
     * Read from the "Prefs" preferences key "League", falling back to -1 when the key is absent.
     */
    private int userLeagueId;

    /**
     * Written by the worker thread and read by buildTopPredictors on the main thread. A failed
     * refresh keeps the previous list.
     */
    private ArrayList<PredictorEntry> predictors;

    //----------------------------------------------------------------------------------------------

    private Handler statsHandler = new Handler() {
        // The handler is bound to the looper of the thread that constructs the fragment, so
        // building rows and stopping the indicator happen there and not on the worker thread.
        @Override
        public void handleMessage(Message msg) {

            try {
                // Only a successful fetch sets arg1 to 1. After an error arg1 is 0, so rows are
                // not rebuilt and only the indicator is stopped.
                if (msg.arg1 == 1)
                    buildTopPredictors(minMatches, leagueOnly);

                swipeRefresh.setRefreshing(false);

            } catch (Exception ex) {
                Tools.logThrowable(getActivity(), "FragmentTopPredictors - statshandler", ex);
            }
        }
    };

    //----------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated before the try so the view is returned even if later setup throws.
        View view = inflater.inflate(R.layout.fragmenttoppredictors, container, false);

        try {

            userLeagueId = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("League", -1);

            listView = (ListView) view.findViewById(R.id.lvTopPredictors);
            minMatchesSpinner = (Spinner) view.findViewById(R.id.spTopPredictors);
            leagueSpinner = (Spinner) view.findViewById(R.id.spTopPredictorsLeague);

            minMatchesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // The spinner's position indexes the same string array that populateSpinners
                    // used to build its items, so each entry must parse as an integer. For
                    // example, if the entry at the chosen position is "20", predictors with fewer
                    // than 20 matches are hidden.
                    minMatches = Integer.valueOf(getResources().getStringArray(R.array.minimummatches)[position]);

                    if (dataLoaded)
                        buildTopPredictors(minMatches, leagueOnly);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            leagueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Position 0 shows every league and position 1 only userLeagueId. Other
                    // positions leave leagueOnly unchanged.
                    switch (position){
                        case 0:
                            leagueOnly = false;
                            break;
                        case 1:
                            leagueOnly = true;
                            break;
                    }

                    if (dataLoaded)
                        buildTopPredictors(minMatches, leagueOnly);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    // do nothing
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Because of the header row, position 0 maps to the header, whose item is null
                    // and is skipped by the check below. Data rows start at position 1.
                    HashMap<String, String> hashMap = (HashMap<String, String>) parent.getAdapter().getItem(position);

                    if (hashMap != null) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), FormUserDetails.class);
                        // uid holds String.valueOf of the user id, so parseInt restores the int
                        // extra.
                        intent.putExtra("UserID", Integer.parseInt(hashMap.get("uid")));
                        intent.putExtra("UserName", hashMap.get("username"));
                        startActivity(intent);
                    }
                }
            });

            swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipeContainer);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshData();
                }
            });

            // set refresh icon colours..
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_red_light, android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light, android.R.color.holo_orange_light);

            // The header is attached before any real adapter is set, which older ListView versions
            // require, and then both spinners receive their adapters.
            buildHeaderViews();
            populateSpinners();

        } catch (Exception ex) {
            Tools.logThrowable(getActivity(),"FragmentTopPredictors - onCreateView", ex);
        }

        return view;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // swipeRefresh has been assigned by onCreateView by the time this runs.
        refreshData();
    }

    //----------------------------------------------------------------------------------------------
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the base state is saved. Fields such as predictors are not kept, so a recreated
        // fragment fetches again from onViewCreated.
        super.onSaveInstanceState(savedInstanceState);
    }

    //----------------------------------------------------------------------------------------------

    private void populateSpinners(){

        try {

            // The league filter reuses the topscorers string array, whose positions 0 and 1 the
            // league listener maps to leagueOnly.
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter(getActivity(),
                    R.layout.spinner, getResources().getStringArray(R.array.topscorers));
            adapter.setDropDownViewResource(R.layout.spinner2);
            leagueSpinner.setAdapter(adapter);

            // Each minimum-matches value is wrapped in a map under "item" so SimpleAdapter can
            // bind it to spinnerTarget. Item order follows the array, which is what lets the
            // listener index the array by position.
            List<HashMap<String, String>> listData = new ArrayList<>();

            for (String val : getResources().getStringArray(R.array.minimummatches)){
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("item", val);
                listData.add(hashMap);
            }

            SimpleAdapter adapter2 = new SimpleAdapter(getActivity(), listData,
                    R.layout.spinnermatches, new String[]{"item"}, new int[]{R.id.spinnerTarget});
            adapter2.setDropDownViewResource(R.layout.spinner2);
            minMatchesSpinner.setAdapter(adapter2);

        } catch (Exception ex){
            Tools.logThrowable(getActivity(), "FragmentTopPredictors.populateSpinners", ex);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void refreshData(){

        try {

            // Posted so the indicator is switched on from the view's queue on the main thread.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });

            // The fetch runs on its own thread, and results return to the views only through
            // statsHandler.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    // If the call throws, this catch logs it and no message is sent, so
                    // statsHandler does not run for that refresh.
                    try {

                        ListResult result = WebInterface.getTopPredictors(getActivity());
                        Message msg = statsHandler.obtainMessage();

                        // On an error predictors and dataLoaded keep their previous values.
                        if (result.error == ErrorCode.NoError) {
                            predictors = result.data;
                            msg.arg1 = 1;
                            dataLoaded = true;
                        } else
                            Tools.showErrorToast(getActivity(), result.error);

                        // The message goes out for both outcomes so the handler can stop the
                        // indicator.
                        statsHandler.sendMessage(msg);

                    } catch (Exception ex) {
                        Tools.logThrowable(getActivity(), "FragmentTopPredictors.refreshData2", ex);
                    }
                }
            });
            t.setName("GetTopPredictors");
            t.start();

        } catch (Exception ex){
            Tools.logThrowable(getActivity(), "FragmentTopPredictors.refreshData", ex);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void buildHeaderViews() {

        try {

            ViewGroup headerView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.lvtoppredictorheader, listView, false);

            // The header's Name and Average labels are filled in code from string resources.
            TextView mTeam = (TextView)headerView.findViewById(R.id.Name);
            mTeam.setText(getResources().getString(R.string.Team));

            TextView mAverage = (TextView)headerView.findViewById(R.id.Average);
            mAverage.setText(getResources().getString(R.string.Average));

            listView.setAdapter(null);
            listView.addHeaderView(headerView);

        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentTopPredictors.buildHeaderViews", ex);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void buildTopPredictors(int min, boolean league){

        try {

            // Returns before any successful fetch has set predictors.
            if (predictors == null) return;

            ArrayList<HashMap<String, String>> data = new ArrayList<>();

            if (predictors != null){

                // Averages are shown with exactly three decimals, for example 1.5 becomes "1.500".
                DecimalFormat df = new DecimalFormat("0.000");

                int pos = 1;
                for (PredictorEntry predictor: predictors){

                    // An entry must pass both filters to be listed, and pos counts only the
                    // entries that pass. For example, with min at 10 and matches of 12, 8 and 15,
                    // the first and third entries get positions 1 and 2.
                    if (predictor.matches < min) continue;
                    if (league && (userLeagueId != predictor.league)) continue;

                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("position", String.valueOf(pos));
                    hashMap.put("uid", String.valueOf(predictor.userId));
                    hashMap.put("username", predictor.userName);
                    // suspended, league and leaguename are stored in the map but are not among the
                    // from keys, so these arrays bind them to no view.
                    hashMap.put("suspended", String.valueOf(predictor.suspended));
                    hashMap.put("league", String.valueOf(predictor.league));
                    hashMap.put("leaguename", predictor.leagueName);
                    hashMap.put("average", df.format(predictor.average));
                    data.add(hashMap);
                    pos++;

                }
            }

            // Keys and view ids pair by index, so "average" fills R.id.Average.
            String[] from = new String[]{
                    "position",
                    "uid",
                    "username",
                    "average"
            };

            int[] to = new int[]{
                    R.id.Position,
                    R.id.UID,
                    R.id.tTeam,
                    R.id.Average
            };

            // A new adapter is built for every rebuild and replaces the old one. It also receives
            // the current user's id.
            AdapterStatistics adapter = new AdapterStatistics(
                    getActivity(),
                    data,
                    R.layout.lvtoppredictor,
                    from,
                    to,
                    Tools.getUserId(getActivity()));

            listView.setAdapter(adapter);

        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentTopPredictors.buildTopPredictors", ex);
        }
    }

    //----------------------------------------------------------------------------------------------
}
