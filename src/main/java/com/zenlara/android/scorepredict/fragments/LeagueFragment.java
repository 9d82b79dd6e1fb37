/*
 * Shows a league standings table, with a spinner for choosing the league and buttons for stepping
 * between months. On view creation, populateData fills the spinner from the host FormMainPage's
 * league list and builds the table from DataHelper's stored table. onResume repeats this when the
 * service reports an update newer than lastUpdate. Choosing another league or month runs
 * refreshOtherLeague, which fetches a table into leagueTable on a worker thread and signals
 * refreshHandler; the handler rebuilds the list through refreshTable and re-enables the spinner.
 * The host can push a new table with refreshTable(table, true), which also resets the shown month,
 * and stopRefreshing ends the pull-to-refresh animation.
 */
package com.zenlara.android.scorepredict.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.activities.FormUserDetails;
import com.zenlara.android.scorepredict.adapters.CountryAdapter;
import com.zenlara.android.scorepredict.adapters.LeagueAdapter;
import com.zenlara.android.scorepredict.model.LeagueTable;
import com.zenlara.android.scorepredict.model.Team;
import com.zenlara.android.scorepredict.model.TeamResult;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.LoginResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * refreshSpinners casts the host to FormMainPage, so in any other host the spinner setup fails and
 * is only logged.
 */
public final class LeagueFragment extends Fragment {

    // The Root view in this fragment
    private View rootView;

    // The SwipeRefreshLayout in this fragment
    private SwipeRefreshLayout swipeContainer;

    // A flag used so that we ignore Spinner's items Selected Listener on loading the first
    // time
    private boolean ignoreSpinnerEvent = true;

    // The selected League in the spinner
    private Team selectedLeague = null;

    // The league table last fetched from the web
    private LeagueTable leagueTable;

    // When the table was last populated
    private Calendar lastUpdate = null;

    // The month whose league table is shown
    private GregorianCalendar calendar;

    /**
     * Each row map holds the user id under "uid" and the name under "team" (set in populateTable),
     * which open that user's FormUserDetails page; a parse or cast failure is logged instead of
     * crashing.
     */
    private AdapterView.OnItemClickListener tableItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            try {
                HashMap<String, String> item = (HashMap<String, String>) ((ListView) a).getAdapter().getItem(i);
                if (item != null) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), FormUserDetails.class);
                    intent.putExtra("UserID", Integer.parseInt(item.get("uid")));
                    intent.putExtra("UserName", item.get("team"));

                    startActivity(intent);

                }
            } catch (Exception e) {
                Tools.logThrowable(getActivity(), "FragmentLeague - tableocl", e);
            }
        }
    };

    private AdapterView.OnItemSelectedListener leagueSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Consumes the first selection event after the flag is set, so no fetch runs for
                // the league already shown. Later selections refetch without forcing, and
                // refreshOtherLeague then skips the fetch when the name matches selectedLeague.
                if (ignoreSpinnerEvent) {
                    ignoreSpinnerEvent = false;
                } else {
                    View v = getView();
                    if (v != null) {
                        refreshOtherLeague(v, false);
                    }
                }
            } catch (Exception e) {
                Tools.logThrowable(getActivity(), "FragmentLeague - sspleagueselectedocl", e);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Constructed along with the fragment, this handler runs its messages on the thread that built
     * the fragment, so the worker in refreshOtherLeague hands results back through it instead of
     * touching views itself. It rebuilds from leagueTable even after a failed fetch, which
     * redisplays the previous table.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                refreshTable(leagueTable, false);
                if (getView() != null) {
                    // Undoes the disable in refreshOtherLeague; getView is checked because the
                    // view may be gone when the message arrives.
                    getView().findViewById(R.id.CSLeague).setEnabled(true);
                }
            } catch (Exception e) {
                Tools.logThrowable(getActivity(), "FragmentLeague - refreshsspthandler", e);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.screenleague, container, false);

        try {
            swipeContainer = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeContainer);
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    FragmentActivity activity = getActivity();
                    // Pull-to-refresh only asks a FormMainPage host to reload; the animation stops
                    // when a table reaches populateTable or stopRefreshing is called.
                    if (activity instanceof FormMainPage) {
                        ((FormMainPage) activity).refreshData();
                    }
                }
            });

            swipeContainer.setColorSchemeResources(android.R.color.holo_red_light,
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light);

            // Reset on each view creation, because a new spinner will again report its initial
            // selection.
            ignoreSpinnerEvent = true;
            // The shown month starts as the current month; the month buttons move it, and
            // refreshTable with refreshFromWeb true resets it.
            calendar = new GregorianCalendar();

            setupMonthButtons();
        } catch (Exception e) {
            Tools.logThrowable(getActivity(), "FragmentLeague - onCreateView", e);
        }

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Populating here rather than in onCreateView means rootView and the spinner already exist
        // when refreshSpinners and populateTable use them.
        populateData();
    }

    private void setupMonthButtons ()
    {
        rootView.findViewById(R.id.btnPrevMonth).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Moving back has no lower bound and always forces a fetch, even when the league
                // is unchanged.
                calendar.add(Calendar.MONTH, -1);
                // Calendar.MONTH is zero-based, so one is added for display: a MONTH of 2 shows as
                // 3.
                Toast.makeText(getActivity(),getResources().getString(R.string.ShowingMonth) + " " + String.valueOf(calendar.get(Calendar.MONTH) + 1) + "/" + String.valueOf(calendar.get(Calendar.YEAR)), Toast.LENGTH_LONG).show();
                refreshOtherLeague(rootView, true);

            }

        });

        rootView.findViewById(R.id.btnNextMonth).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Date date = new Date();
                calendar.add(Calendar.MONTH, 1);
                // A step forward is undone when it would put the calendar past now, so the latest
                // reachable month is the current one. From the current month, adding one lands in
                // the future and is reverted, with no toast and no fetch.
                if (calendar.getTimeInMillis() > date.getTime()) {

                    calendar.add(Calendar.MONTH, -1);

                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.ShowingMonth) + " " + String.valueOf(calendar.get(Calendar.MONTH) + 1) + "/" + String.valueOf(calendar.get(Calendar.YEAR)), Toast.LENGTH_LONG).show();
                    refreshOtherLeague(rootView, true);
                }


            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded() && !isDetached()) {
            Calendar lastServiceUpdate = Tools.getLastUpdate(this.getActivity());
            // lastUpdate is null until a table has been shown or restored, so the first resume
            // relies on onViewCreated instead. After that, a newer service update time triggers a
            // full repopulate of both spinner and table.
            if (lastUpdate != null) {
                if (lastServiceUpdate.after(lastUpdate)) {
                    Tools.saveLogEntry(this.getActivity(), "FragmentLeague", "Refreshing after update from service");
                    populateData();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);
        if (lastUpdate != null) {
            // Only the instant is kept, as epoch milliseconds; onViewStateRestored rebuilds the
            // calendar from it so that onResume can still compare after recreation.
            args.putLong("mLastUpdate", lastUpdate.getTime().getTime());
        }
    }

    @Override
    public void onViewStateRestored(Bundle args) {
        super.onViewStateRestored(args);
        if (args != null) {
            if (args.containsKey("mLastUpdate")) {
                long l = args.getLong("mLastUpdate");
                GregorianCalendar update = new GregorianCalendar();
                Date d = new Date(l);
                update.setTime(d);
                lastUpdate = update;
            }
        }
    }

    private void populateData() {
        try {
            refreshSpinners();
            DataHelper helper = DataHelper.getInstance(getActivity());
            // Shows DataHelper's stored table rather than fetching; a null table leaves the list
            // as it was.
            populateTable(helper.getLeagueTable());
        } catch (Exception e)
        {
            Tools.logThrowable(getActivity(), "FragmentLeague - populateData", e);
        }
    }

    /**
     * Takes a table from the host or from refreshHandler. With refreshFromWeb true the shown month
     * returns to the current month; without an activity or view, nothing is built.
     */
    public void refreshTable(LeagueTable leagueTable, boolean refreshFromWeb) {

        try {
            if (refreshFromWeb) {
                calendar = new GregorianCalendar();
            }
            if (getActivity() != null && getView() != null) {
                populateTable(leagueTable);
            }
        } catch (Exception e) {
            Tools.logThrowable(getActivity(), "FragmentLeague - RefreshTable1", e);
        }
    }

    private void populateTable(LeagueTable leagueTable) {
        // A null table returns before lastUpdate changes and before the refresh animation is
        // stopped.
        if (leagueTable == null)
        {
            return;
        }

        try {
            // Set for every non-null table, even an empty one; onResume compares against this
            // time.
            lastUpdate = new GregorianCalendar();
            List<HashMap<String, String>> tl = new ArrayList<HashMap<String, String>>();

            // With no entries, the old adapter stays in the ListView and only the refresh
            // animation is stopped.
            if (leagueTable.getEntries() != null && leagueTable.getEntries().size() > 0) {
                ArrayList<TeamResult> results = leagueTable.getEntries();

                Spinner spinner = (Spinner)rootView.findViewById(R.id.CSLeague);
                CountryAdapter adapter = (CountryAdapter)spinner.getAdapter();
                Team cTeam = (Team)spinner.getSelectedItem();

                // The first entry's league id is compared with spinner ids, and the spinner moves to
                // the matching entry when they differ.
                if (cTeam.id != results.get(0).leagueId) {
                    // If no adapter entry has that league id, the selection is left as it was.
                    for (int i = 0;i < adapter.getCount(); i++) {
                        if (((Team) adapter.getItem(i)).id == results.get(0).leagueId) {
                            spinner.setSelection(i);
                            break;
                        }
                    }
                }

                // A row in the same sub-league as the row above joins its group, and a change of
                // sub-league starts a new group titled "LEAGUE n". p is the row's 1-based place in its
                // group. Example: sub-leagues 1, 1, 2 give row 0 "LEAGUE 1"/"cha" with p=1, row 1
                // "pro" with p=2, and row 2 "LEAGUE 2"/"pro" with p=1.
                int l = 1;
                int p = 0;
                for (int i = 0; i < results.size(); i++) {

                    TeamResult result = results.get(i);
                    HashMap<String, String> map = new HashMap<String, String>();

                    if (i != 0 && (result.subLeagueId == results.get(i - 1).subLeagueId)) {
                        p++;
                        // Second place is marked only outside sub-league 0; a second place in
                        // sub-league 0 stays "nor".
                        if (result.subLeagueId != 0 && p == 2) {
                            map.put("background", "pro");
                        } else if (p == 9 || p == 10) {
                            // Places 9 and 10 are "rel" only when the row two below exists and has
                            // a different sub-league, so it lies past a group boundary. Near the end of
                            // the list they stay "nor".
                            if (i < (results.size() - 2)) {
                                // Example: with two sub-leagues of ten rows each, places 9 and 10
                                // of the first group (indexes 8 and 9) find index 10 or 11 in the
                                // next group and get "rel". In the last group, index 18 fails 18 <
                                // 20 - 2, so they stay "nor".
                                if (result.subLeagueId != results.get(i + 2).subLeagueId) {
                                    map.put("background", "rel");
                                } else {
                                    map.put("background", "nor");
                                }
                            } else {
                                map.put("background", "nor");
                            }
                        } else {
                            map.put("background", "nor");
                        }
                        map.put("leaguename", "");

                    } else {
                        // l counts groups, so each new group gets the next number; the very first
                        // row is marked "cha" and the first row of each later group "pro".
                        map.put("leaguename", "LEAGUE " + String.valueOf(l));
                        l++;
                        p = 1;
                        if (i == 0) {
                            map.put("background", "cha");
                        } else {
                            map.put("background", "pro");
                        }
                    }

                    map.put("pos", String.valueOf(result.position));
                    map.put("uid", String.valueOf(result.userId));
                    map.put("team", String.valueOf(result.userName));
                    map.put("pts5", String.valueOf(result.pts5));
                    map.put("pts4", String.valueOf(result.pts4));
                    map.put("pts3", String.valueOf(result.pts3));
                    map.put("pts1", String.valueOf(result.pts1));
                    map.put("pts", String.valueOf(result.points));
                    // Example: a rise of two shows "+2", a fall of three shows "-3" with the minus
                    // from the number itself, and no change shows "-".
                    if (result.positionChange > 0) {
                        map.put("poschange", "+" + String.valueOf(result.positionChange));
                    } else if (result.positionChange < 0) {
                        map.put("poschange", String.valueOf(result.positionChange));
                    } else {
                        map.put("poschange", "-");
                    }

                    if (result.previousChampion) {
                        map.put("champ", "1");
                    } else {
                        map.put("champ", "0");
                    }

                    tl.add(map);


                }

                String[] from = new String[]{"pos", "uid", "team", "pts5", "pts4", "pts3", "pts1", "pts", "poschange", "leaguename", "champ"};
                int[] to = new int[]{R.id.tPos, R.id.tUID, R.id.tTeam, R.id.tPts5, R.id.tPts4, R.id.tPts3, R.id.tPts1, R.id.tPts, R.id.tPosChange, R.id.LeagueName};

                ListView listView1 = (ListView) rootView.findViewById(R.id.lvtable);
                // A new adapter is built for every table rather than updating the old one; it also
                // receives the stored user id from Tools.
                LeagueAdapter mla = new LeagueAdapter(getActivity(),
                        tl,
                        R.layout.lvtable,
                        from,
                        to,
                        Tools.getUserId(this.getActivity()));

                listView1.setAdapter(mla);
                listView1.setClickable(true);
                listView1.setOnItemClickListener(tableItemClickListener);
            }

            // Stops the pull-to-refresh animation once any non-null table has been handled,
            // whether or not it had rows.
            if (swipeContainer.isRefreshing()) {
                swipeContainer.setRefreshing(false);
            }

        } catch (Exception e) {
            Tools.logThrowable(getActivity(), "FragmentLeague - RefreshTable2", e);
        }
    }

    public void refreshSpinners() {

        try {

            if (rootView != null) {
                ArrayList<Team> leagueList = new ArrayList<Team>();
                // Index 0 is always a world-league entry with id 0, placed ahead of the host's
                // leagues, so each adapter position is one more than its position in
                // FormMainPage.leagues.
                leagueList.add(new Team(0, getResources().getString(R.string.WorldLeague), "", -1, -1, null) );
                leagueList.addAll(((FormMainPage)getActivity()).leagues);

                Spinner s = (Spinner) rootView.findViewById(R.id.CSLeague);
                CountryAdapter ca = new CountryAdapter(getActivity(), R.layout.spinnercountrymain, leagueList, R.layout.spinnercountry);
                s.setAdapter(ca);

                int league = Tools.getLeague(this.getActivity());
                // A stored league of -1 falls back to id 8. The loop has no break, so with
                // duplicate ids the last match is selected; with no match, the spinner keeps its
                // default first item.
                if (league == -1) league = 8;

                for (int i = 0; i < leagueList.size(); i++) {
                    if (leagueList.get(i).id == league) {
                        s.setSelection(i);
                    }
                }

                // The listener is attached last, so the adapter and the initial selection are in
                // place before it can react.
                s.setOnItemSelectedListener(leagueSelectedListener);
            }
        } catch (Exception xe) {
            Tools.logThrowable(getActivity(), "FragmentLeague - refreshSpinners", xe);
        }
    }

    private void refreshOtherLeague(View rootView, boolean forceRefresh) {
        // Load the league
        if (rootView != null) {
            try {
                Spinner s = (Spinner) rootView.findViewById(R.id.CSLeague);
                // A fetch is needed when a month button forces it, on the first call, or when the
                // selected league's name differs from the last fetched one. Spinner events pass
                // false, so picking the same league again does nothing.
                if (forceRefresh || selectedLeague == null || !((Team) s.getSelectedItem()).name.equals(selectedLeague.name)) {

                    selectedLeague = (Team) s.getSelectedItem();

                    if (selectedLeague != null) {
                        // Disabled so that no other league can be picked during the fetch;
                        // refreshHandler enables it again once the result is applied.
                        s.setEnabled(false);
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                GregorianCalendar today = new GregorianCalendar();
                                // The current year and month use the current-table call; any other
                                // month asks for that month's table, with the month passed 1-based
                                // (January as 1).
                                if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                                        (calendar.get(Calendar.MONTH) + 1) == (today.get(Calendar.MONTH) + 1)) {
                                    LoginResult<LeagueTable> r = WebInterface.getOtherLeagueTable(getActivity(), selectedLeague.id);
                                    // leagueTable is written here on the worker and read by
                                    // refreshHandler; on an error code it keeps the previous
                                    // table.
                                    if (r.error == ErrorCode.NoError) {
                                        leagueTable = r.data;
                                    } else {
                                        Tools.showErrorToast(getActivity(), r.error);
                                    }
                                } else {
                                    LoginResult<LeagueTable> r = WebInterface.getLeagueTableForMonth(LeagueFragment.this.getActivity(),
                                            selectedLeague.id,
                                            calendar.get(Calendar.YEAR),
                                            calendar.get(Calendar.MONTH) + 1);
                                    if (r.error == ErrorCode.NoError) {
                                        leagueTable = r.data;
                                    } else {
                                        Tools.showErrorToast(getActivity(), r.error);
                                    }

                                }

                                // The message is sent after success and after an error code alike,
                                // so the spinner is re-enabled in both cases.
                                Message msg = refreshHandler.obtainMessage();
                                refreshHandler.sendMessage(msg);
                            }
                        });
                        thread.setName("GetLeagueTable");
                        thread.start();
                    }
                }
            } catch (Exception e) {
                Tools.logThrowable(getActivity(), "FragmentLeague - RefreshOtherLeague", e);
            }
        }
    }

    public void stopRefreshing () {
        try {
            // Posting to the view's queue runs the change on the UI thread, so the host can call
            // this from any thread.
            swipeContainer.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        swipeContainer.setRefreshing(false);
                    } catch (Exception e)
                    {
                        Tools.logThrowable(getActivity(), "FragmentLeague.stopRefreshing()",e);
                    }
                }
            });
        } catch (Exception e) {
            Tools.logThrowable(getActivity(), "FragmentLeague.stopRefreshing()",e);
        }
    }


}
