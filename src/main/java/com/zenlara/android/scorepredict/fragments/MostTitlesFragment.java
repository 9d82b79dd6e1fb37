/*
 * Fetches a list of users' title counts on a background thread and shows it as a numbered list
 * with a header row, a two-entry filter spinner and pull-to-refresh. onCreateView wires the views
 * and adds the header, and onViewCreated starts the first fetch. refreshData stores a successful
 * result in titles, sets dataLoaded and messages statsHandler, which builds the rows through
 * buildData and stops the refresh indicator. Changing the spinner also calls buildData, which
 * filters the stored list by leagueId when leagueOnly is set, so filtering needs no new fetch.
 * Tapping a row opens FormUserDetails for that user.
 */
package com.zenlara.android.scorepredict.fragments;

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
import android.widget.Spinner;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormUserDetails;
import com.zenlara.android.scorepredict.adapters.AdapterStatistics;
import com.zenlara.android.scorepredict.model.TitleEntry;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.ListResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import java.util.ArrayList;
import java.util.HashMap;

public final class MostTitlesFragment extends Fragment {

    private ListView listView;
    private Spinner filterSpinner;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Read once in onCreateView; each entry's league is compared with it while leagueOnly is set,
     * so a league changed elsewhere is not seen until the view is recreated.
     */
    private int leagueId;
    /**
     * Set from the spinner position: 0 clears it and 1 sets it. Any other position leaves the
     * previous value.
     */
    private boolean leagueOnly = false;
    /**
     * Becomes true only after a fetch succeeds. Spinner callbacks check it so they do not build
     * rows before titles has been filled.
     */
    private boolean dataLoaded = false;

    /**
     * Written on the worker thread in refreshData and read on the main thread in buildData. A
     * failed refresh leaves the last good list in place.
     */
    private ArrayList<TitleEntry> titles;

    //----------------------------------------------------------------------------------------------

    private Handler statsHandler = new Handler() {
        // A Handler built with no arguments binds to the looper of the thread that constructs the
        // fragment. Messages sent from the worker thread are therefore handled there, where the
        // list and refresh views are updated.
        @Override
        public void handleMessage(Message msg) {
            try {
               // arg1 is set to 1 only for a successful fetch. On an error the message keeps the
               // cleared arg1 of 0 from obtainMessage, so only the indicator is stopped.
               if (msg.arg1 == 1)
                    buildData(leagueOnly);

                // Runs for both outcomes, so the indicator started in refreshData stops even when
                // the fetch failed.
                swipeRefresh.setRefreshing(false);
            } catch (Exception ex) {
                Tools.logThrowable(getActivity(), "FragmentStatsMostTitles.statshandler", ex);
            }
        }
    };

    //----------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        // Inflated outside the try so a view is still returned if any wiring below throws.
        View view = inflater.inflate(R.layout.fragmentmosttitles, container, false);

        try {

            leagueId = Tools.getLeague(getActivity());

            listView = (ListView) view.findViewById(R.id.listview);
            filterSpinner = (Spinner) view.findViewById(R.id.spinner);

            filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {

                    switch (position){
                        case 0:
                            leagueOnly = false;
                            break;
                        case 1:
                            leagueOnly = true;
                            break;
                    }

                    // Re-filters the stored titles instead of fetching again. Before the first
                    // successful fetch this does nothing.
                    if (dataLoaded) buildData(leagueOnly);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    // do nothing
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The list has a header, so position counts it: position 0 is the header,
                    // whose item is null and is skipped, and position 1 is the first data row.
                    // Each data item is a map built in buildData.
                    HashMap<String, String> hashMap = (HashMap<String, String>) parent.getAdapter().getItem(position);

                    if (hashMap != null) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), FormUserDetails.class);
                        // uid was stored with String.valueOf of an int, so parseInt turns it back
                        // into the id passed to FormUserDetails.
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

            // The header is added here, before buildData sets a real adapter, because older
            // ListView versions reject a header added after an adapter is set. The spinner is
            // filled afterwards.
            buildHeaderViews();
            populateSpinners();

        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentStatsMostTitles.onCreateView", ex);
        }

        return view;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has assigned swipeRefresh, which refreshData uses straight away.
        refreshData();
    }

    //----------------------------------------------------------------------------------------------

    private void populateSpinners() {

        try {

            // The entries come from the same string array whose positions 0 and 1 the listener
            // maps to leagueOnly.
            ArrayAdapter<CharSequence> filterAdapter = new ArrayAdapter(getActivity(),
                    R.layout.spinner, getResources().getStringArray(R.array.topscorers));
            filterAdapter.setDropDownViewResource(R.layout.spinner2);
            filterSpinner.setAdapter(filterAdapter);

        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentStatsMostTitles.populateSpinners", ex);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void buildHeaderViews() {
        try {
            ViewGroup headerView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.lvmosttitlesheader, listView, false);
            // Clearing the adapter means no adapter is set when the header is attached.
            listView.setAdapter(null);
            listView.addHeaderView(headerView);
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentStatsMostTitles.buildHeaderViews", ex);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void refreshData(){

        // Posting defers the call to the view's message queue, so it runs on the main thread once
        // the current work has finished.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });

        // The network call runs off the main thread. Its result reaches the views only through
        // statsHandler, after titles and dataLoaded have been written.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                ListResult result = WebInterface.getMostTitles(getActivity());
                Message msg = statsHandler.obtainMessage();

                // On an error titles and dataLoaded keep their previous values, so a list already
                // on screen stays visible.
                if (result.error == ErrorCode.NoError) {
                    msg.arg1 = 1;
                    titles = result.data;
                    dataLoaded = true;
                } else
                    Tools.showErrorToast(getActivity(), result.error);

                // Sent in both cases, so the handler can clear the indicator.
                statsHandler.sendMessage(msg);
            }
        });
        t.setName("GetStatsMostTitles");
        t.start();
    }

    //----------------------------------------------------------------------------------------------

    private void buildData(boolean filter){

        try {

            // Nothing is built before a successful fetch has stored titles.
            if (titles == null) return;

            ArrayList<HashMap<String, String>> data = new ArrayList<>();

            if (titles != null) {

                // pos counts only entries that pass the filter. For example, if the user's league
                // holds the entries at places 1, 4 and 7 of the full list, the filtered rows are
                // numbered 1, 2 and 3.
                int pos = 1;
                for (TitleEntry title: titles){

                    // league only?
                    if (filter && (leagueId != title.league)) continue;

                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("position", String.valueOf(pos));
                    hashMap.put("uid", String.valueOf(title.userId));
                    // league is stored in the map but is not among the from keys below, so these
                    // arrays bind it to no view.
                    hashMap.put("league", String.valueOf(title.league));
                    hashMap.put("username", title.userName);
                    hashMap.put("domestictitles", String.valueOf(title.domesticTitles));
                    hashMap.put("worldtitles", String.valueOf(title.worldTitles));
                    hashMap.put("cupwins", String.valueOf(title.cupWins));
                    hashMap.put("total", String.valueOf(title.total));
                    data.add(hashMap);
                    pos++;
                }
            }

            // from and to pair by index: the map value for the i-th key fills the view with the
            // i-th id, for example "username" to R.id.tTeam.
            String[] from = new String[]{
                    "position",
                    "uid",
                    "username",
                    "domestictitles",
                    "worldtitles",
                    "cupwins",
                    "total"};

            int[] to = new int[]{
                    R.id.Position,
                    R.id.UID,
                    R.id.tTeam,
                    R.id.DomesticTitles,
                    R.id.WorldTitles,
                    R.id.CupWins,
                    R.id.Total};

            // Each call builds a new adapter over the fresh rows and replaces the previous one.
            // The current user's id is passed in as well.
            AdapterStatistics adapter = new AdapterStatistics(
                    getActivity(), data, R.layout.lvmosttitles, from, to, Tools.getUserId(getActivity()));

            listView.setAdapter(adapter);

        } catch (Exception ex){
            Tools.logThrowable(getActivity(), "FragmentStatsMostTitles.buildData", ex);
        }
    }

    //----------------------------------------------------------------------------------------------
}
