/*
 * Fetches a points list of users on a background thread and shows it numbered under a header, with
 * a spinner that limits it to the user's own league and pull-to-refresh. onCreateView reads the
 * league from preferences, wires the views and adds the header, and onViewCreated starts the first
 * fetch. refreshData stores a successful result in scorers, sets dataLoaded and messages
 * statsHandler, which calls buildTopScorers and stops the indicator. Spinner changes rebuild rows
 * from the stored list, and tapping a row opens FormUserDetails for that user.
 */
package com.zenlara.android.scorepredict.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormUserDetails;
import com.zenlara.android.scorepredict.adapters.AdapterStatistics;
import com.zenlara.android.scorepredict.model.ScorerEntry;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.ListResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import java.util.ArrayList;
import java.util.HashMap;

public final class TopScorersFragment extends Fragment {

    private ListView listView;
    private Spinner filterSpinner;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the "Prefs" preferences, which are read once for the league id.
     */
    private SharedPreferences prefs;

    /**
     * Spinner position 0 clears this and position 1 sets it. buildTopScorers uses it to keep only
     * entries whose league matches leagueId.
     */
    private boolean leagueOnly = false;
    /**
     * True only once a fetch has succeeded. It stops the spinner listener from building rows from
     * an empty state.
     */
    private boolean dataLoaded = false;

    private int leagueId;
    /**
     * Set on the worker thread after a successful fetch and read on the main thread. A failed
     * fetch leaves the old list.
     */
    private ArrayList<ScorerEntry> scorers;

    //----------------------------------------------------------------------------------------------

    private Handler statsHandler = new Handler() {
        // The no-argument Handler is tied to the looper of the constructing thread, so view
        // updates triggered by the worker's message happen on that thread.
        @Override
        public void handleMessage(Message msg) {

            try {
                // arg1 is 1 only after a successful fetch. Otherwise the message is handled just
                // to stop the indicator.
                if (msg.arg1 == 1)
                    buildTopScorers(leagueOnly);

                swipeRefresh.setRefreshing(false);

            } catch (Exception ex) {
                Tools.logThrowable(getActivity(), "FragmentTopScorers.statshandler", ex);
            }
        }
    };

    //----------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        // Kept outside the try so a view is always returned, even if setup fails partway.
        View view = inflater.inflate(R.layout.fragmenttopscorers, container, false);

        try {

            prefs = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
            // Falls back to -1 if no league is stored.
            leagueId = prefs.getInt("League", -1);

            listView = (ListView) view.findViewById(R.id.lvTopScorers);
            filterSpinner = (Spinner) view.findViewById(R.id.spTopScorers);

            filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                    switch (pos){
                        case 0:
                            leagueOnly = false;
                            break;
                        case 1:
                            leagueOnly = true;
                            break;
                    }

                    // Re-filters the stored list without a new fetch.
                    if (dataLoaded)
                        buildTopScorers(leagueOnly);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    // do nothing
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The header occupies position 0, and its item is null, which the check below
                    // skips. Data rows begin at position 1.
                    HashMap<String, String> hashMap = (HashMap<String, String>) parent.getAdapter().getItem(position);

                    if (hashMap != null) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), FormUserDetails.class);
                        // uid was stored as String.valueOf of an int, so parseInt gives back the
                        // user id.
                        intent.putExtra("UserID", Integer.parseInt(hashMap.get("uid")));
                        intent.putExtra("UserName", hashMap.get("username"));
                        startActivity(intent);
                    }
                }
            });

            swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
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

            // The header is added before buildTopScorers sets a real adapter, as older ListView
            // versions require. populateSpinners has no catch of its own, so a failure there is
            // logged by this method's catch.
            buildHeaderViews();
            populateSpinners();

        } catch (Exception ex){
            Tools.logThrowable(getActivity(), "FragmentTopScorers - onCreateView", ex);
        }

        return view;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after swipeRefresh has been assigned, which refreshData needs.
        refreshData();
    }

    //----------------------------------------------------------------------------------------------

    private void populateSpinners() {
        // The entries come from the topscorers array, whose positions 0 and 1 the listener maps to
        // leagueOnly.
        ArrayAdapter<CharSequence> mTopScorerAdapter = new ArrayAdapter(getActivity(),
                R.layout.spinner, getResources().getStringArray(R.array.topscorers));
        mTopScorerAdapter.setDropDownViewResource(R.layout.spinner2);
        filterSpinner.setAdapter(mTopScorerAdapter);
    }

    //----------------------------------------------------------------------------------------------

    private void refreshData() {

        try {
            // Posted so the indicator is turned on from the view's queue on the main thread.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });

            // The fetch runs on a separate thread, and only the message to statsHandler carries
            // the result back to the views.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    ListResult result = WebInterface.getTopScorers(getActivity());
                    Message msg = statsHandler.obtainMessage();
                    // On an error scorers and dataLoaded keep their previous values, so a list
                    // already shown stays.
                    if (result.error == ErrorCode.NoError) {
                        scorers = result.data;
                        msg.arg1 = 1;
                        dataLoaded = true;
                    } else
                        Tools.showErrorToast(getActivity(), result.error);

                    // Sent in both cases so the handler always gets to stop the indicator.
                    statsHandler.sendMessage(msg);
                }
            });
            t.setName("GetTopScorers");
            t.start();

        } catch (Exception ex){
            Tools.logThrowable(getActivity(), "FragmentTopScorers.refreshData", ex);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void buildHeaderViews() {
        try {

            ViewGroup headerView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.lvtopscorerheader, listView, false);

            // The header's name and points labels are set in code from string resources.
            TextView mTeam = (TextView)headerView.findViewById(R.id.UserName);
            mTeam.setText(getResources().getString(R.string.Team));

            TextView mPts = (TextView)headerView.findViewById(R.id.Pts);
            mPts.setText(getResources().getString(R.string.Pts));

            // No adapter is set when the header is attached.
            listView.setAdapter(null);
            listView.addHeaderView(headerView);

        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentTopScorers - BuildHeaderViews", ex);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void buildTopScorers(boolean filter){

        try {

            // Returns when no fetch has succeeded yet.
            if (scorers == null) return;

            ArrayList<HashMap<String, String>> data = new ArrayList<>();

            if (scorers != null) {

                // Numbering counts only kept entries. With the filter on, entries at places 2 and
                // 5 of the full list are shown as 1 and 2.
                int pos = 1;
                for (ScorerEntry scorer : scorers) {

                    // league only?
                    if (filter && (leagueId != scorer.league)) continue;

                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("position", String.valueOf(pos));
                    hashMap.put("uid", String.valueOf(scorer.userId));
                    hashMap.put("username", scorer.userName);
                    // suspended, league and leaguename are stored in the map but are not among the
                    // from keys, so these arrays bind them to no view.
                    hashMap.put("suspended", String.valueOf(scorer.suspended));
                    hashMap.put("league", String.valueOf(scorer.league));
                    hashMap.put("leaguename", scorer.leagueName);
                    hashMap.put("pts", String.valueOf(scorer.points));
                    data.add(hashMap);
                    pos++;
                }
            }

            // from and to pair by index, so "pts" fills R.id.Pts.
            String[] from = new String[]{
                    "position",
                    "uid",
                    "username",
                    "pts"
            };

            int[] to = new int[]{
                    R.id.Position,
                    R.id.UID,
                    R.id.tTeam,
                    R.id.Pts
            };

            // Each build replaces the adapter with a new one over the fresh rows and passes the
            // current user's id.
            AdapterStatistics adapter = new AdapterStatistics(
                    getActivity(),
                    data,
                    R.layout.lvtopscorer,
                    from,
                    to,
                    Tools.getUserId(getActivity()));

            listView.setAdapter(adapter);

        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentTopScorers.buildTopScorers", ex);
        }
    }

    //----------------------------------------------------------------------------------------------
}
