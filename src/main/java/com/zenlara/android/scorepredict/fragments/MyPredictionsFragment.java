/*
 * Downloads per-team prediction statistics from the server on a worker thread and lists the teams
 * that have played at least a chosen number of matches. onViewCreated and pull-to-refresh both
 * call downloadData, which shows the indicator, fetches the data, stores it in teamStats, sets
 * loaded and then signals statsHandler. statsHandler rebuilds the list through buildMyPredictions
 * and clears the indicator. A spinner selection sets minimumMatches from the minimummatches string
 * array and rebuilds at once only after data has loaded; earlier, it just sets the filter used
 * when the data arrives.
 */
package com.zenlara.android.scorepredict.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.model.TeamPredictionStat;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.ListResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MyPredictionsFragment extends Fragment {

    private ArrayList<TeamPredictionStat> teamStats;
    private ListView predictionsList;
    private Spinner minMatchesSpinner;
    /**
     * Filter used until the spinner reports a selection.
     */
    private int minimumMatches = 10;
    /**
     * Set on the download thread after the first successful fetch; before that, spinner changes
     * only update minimumMatches.
     */
    private boolean loaded = false;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragmentmypredictions, container, false);
        try {
            // cache all listviews
            this.predictionsList = (ListView)v.findViewById(R.id.lvMyPredictions);
            minMatchesSpinner = (Spinner)v.findViewById(R.id.spTopPredictors);
            minMatchesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    // The position indexes the same string array that populateSpinners used to
                    // fill the spinner, so item n maps to the nth value.
                    minimumMatches = Integer.valueOf(MyPredictionsFragment.this.getResources().getStringArray(R.array.minimummatches)[pos]);
                    if (MyPredictionsFragment.this.loaded) {
                        buildMyPredictions(minimumMatches);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // refresh layout
            this.refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
            this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    downloadData();
                }
            });
            this.refreshLayout.setColorSchemeResources(
                    android.R.color.holo_red_light,
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light);

            // build views etc.
            buildHeaderViews();
            // The header is added before any adapter is set, and the spinner is filled after its
            // listener is attached.
            populateSpinners();
        }
        catch(Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMyPredictions - onCreateView", ex);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Data is fetched again each time the view is created, since onSaveInstanceState keeps
        // nothing.
        super.onViewCreated(view, savedInstanceState);

        // download the necessary data once the view is created
        this.downloadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void populateSpinners() {
        try {
            List<Map<String, String>> data = new ArrayList<>();
            // One map per array entry under the key "item", matched to R.id.spinnerTarget in the
            // row layout.
            for(String score : getResources().getStringArray(R.array.minimummatches)) {
                Map<String,String> mapdata = new HashMap<>();
                mapdata.put("item", score);
                data.add(mapdata);
            }
            String[] from = {"item"};
            int[] to = {R.id.spinnerTarget};
            SimpleAdapter sa = new SimpleAdapter(getActivity(), data, R.layout.spinnermatches, from, to);
            sa.setDropDownViewResource(R.layout.spinner2);
            minMatchesSpinner.setAdapter(sa);
        }
        catch(Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMyPredictions.populateSpinners", ex);
        }
    }

    private void downloadData() {
        // now show the refresh indicator while waiting for the results from the server
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        // in a thread, so we don't interupt the UI thread
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // get the user stats
                    ListResult result = WebInterface.getTeamPredictionStats(getActivity());
                    // arg1 stays 0 on failure, so the handler then only clears the indicator.
                    Message msg = statsHandler.obtainMessage();
                    if (result.error == ErrorCode.NoError) {
                        // Written on this worker thread and read on the main thread by
                        // buildMyPredictions once the message arrives.
                        teamStats = result.data;
                        msg.arg1 = 1;
                        loaded = true;
                    } else {
                        Tools.showErrorToast(getActivity(), result.error);
                    }
                    statsHandler.sendMessage(msg);
                }
                catch(Exception ex) {
                    Tools.logThrowable(getActivity(), "FragmentMyPredictions.downloadData", ex);
                }
            }
        });
        t.setName("GetMyPredictions");
        t.start();
    }

    private Handler statsHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (msg.arg1 == 1) {
                    buildMyPredictions(minimumMatches);
                }
                // The indicator is cleared whether or not the download succeeded.
                refreshLayout.setRefreshing(false);
            } catch(Exception ex) {
                Tools.logThrowable(getActivity(), "FragmentMyPredictions - statshandler", ex);
            }
        }
    };

    private void buildHeaderViews() {
        try {
            // The list is given as parent only for layout parameters; the header is not attached
            // until addHeaderView.
            ViewGroup headerView = (ViewGroup) (getActivity().getLayoutInflater().inflate(R.layout.lvuserstatsheader, predictionsList, false));
            TextView tv = (TextView) headerView.findViewById(R.id.Team);
            tv.setText(getResources().getString(R.string.Team));
            tv = (TextView) headerView.findViewById(R.id.Pts);
            tv.setText(getResources().getString(R.string.Pts));
            tv = (TextView) headerView.findViewById(R.id.Matches);
            tv.setText(getResources().getString(R.string.Matches));
            tv = (TextView) headerView.findViewById(R.id.Average);
            tv.setText(getResources().getString(R.string.Average));
            // Clears any adapter first, since older ListView versions accept header views only
            // before an adapter is set.
            predictionsList.setAdapter(null);
            predictionsList.addHeaderView(headerView);
        } catch(Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMyPredictions - BuildHeaderViews", ex);
        }
    }

    private void buildMyPredictions(int minimum) {
        try {
            // if we have no team stats, don't do anything
            if (teamStats == null) return;

            List<Map<String, String>> data = new ArrayList<>();
            if (teamStats != null) {

                DecimalFormat df = new DecimalFormat("0.000");
                for (TeamPredictionStat tps : teamStats) {
                    // only teams with at least the minimum number of matches
                    if (tps.matches >= minimum) {
                        Map<String,String> groupData = new HashMap<>();
                        groupData.put("team", tps.team);
                        groupData.put("pts", String.valueOf(tps.points));
                        groupData.put("matches", String.valueOf(tps.matches));
                        // Three decimal places, so an average of 1.5 is shown as "1.500".
                        groupData.put("average", df.format(tps.average));
                        data.add(groupData);
                    }
                }
            }
            String[] from = {"team", "pts", "matches", "average"};
            int[] to = {R.id.Team, R.id.Pts, R.id.Matches, R.id.Average};
            SimpleAdapter sa = new SimpleAdapter(getActivity(), data, R.layout.lvuserstats, from, to);
            // Each rebuild replaces the adapter; the header view added in buildHeaderViews stays
            // in the list.
            predictionsList.setAdapter(sa);
        }
        catch(Exception ex) {
            Tools.logThrowable(getActivity(), "buildMyPredictions", ex);
        }
    }
}
