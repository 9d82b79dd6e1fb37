/*
 * Shows a league standings table that can be filtered to all, home or away matches, with a league
 * spinner and swipe-to-refresh. onCreateView restores saved state and wires the swipe gesture, and
 * onViewCreated adds the column header and fills both spinners. A league selection or a swipe goes
 * to fetchLiveTable, which either redraws the cached table or starts a worker thread that may
 * download the league list and then downloads the standings. The worker thread stores the result
 * in liveTable and posts to refreshHandler, which draws it with showTable on the handler's thread.
 * selectedLeague, liveTable and leaguesRefreshed are read and written by both the worker thread
 * and the handler and listener code.
 */
package com.zenlara.android.scorepredict.fragments;

import android.app.Activity;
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormLiveFixtures;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.adapters.AdapterTable;
import com.zenlara.android.scorepredict.adapters.CountryAdapter;
import com.zenlara.android.scorepredict.model.Team;
import com.zenlara.android.scorepredict.model.TeamStanding;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.ListResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import java.util.ArrayList;
import java.util.HashMap;

public final class LiveTableFragment extends Fragment {

    /**
     * The inflated layout is kept so that refreshSpinners and buildHeaderViews can look up views
     * from it; refreshSpinners does nothing while it is null.
     */
    private View rootView;

    /**
     * Set to true only by downloadLeagues, after a successful download that returns at least one
     * league. Until then every fetch thread downloads the league list before the table. It is
     * saved and restored with the instance state.
     */
    private boolean leaguesRefreshed = false;
    /**
     * The league whose table was last requested. fetchLiveTable compares it by name with the
     * spinner's selection to skip a download, and showTable reads its id to pick group headings.
     */
    private Team selectedLeague = null;
    /**
     * Chooses which figures showTable puts in each row: totals, home only or away only.
     */
    private MatchType matchType = MatchType.AllMatches;
    /**
     * The last standings downloaded without error, or the copy restored from saved state. It is
     * null until then, and showTable draws nothing for null.
     */
    private ArrayList<TeamStanding> liveTable;

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Bound to the looper of the thread that builds the fragment. The empty message carries no
     * data: handleMessage reads liveTable, redraws it, re-enables the league spinner and clears
     * the swipe indicator, whether the table came from a download or from the cache.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                showTable(liveTable);
                if (getView() != null) {
                    getView().findViewById(R.id.CLeague).setEnabled(true);
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            } catch (Exception ex) {
                Tools.logThrowable(getActivity(), "FragmentLiveTable - refreshLTHandler", ex);
            }
        }
    };
    /**
     * Passing false means that picking the league already in selectedLeague only redraws
     * liveTable, while a different league starts a download.
     */
    private AdapterView.OnItemSelectedListener leagueSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            try {
                fetchLiveTable(false);
            } catch (Exception ex) {
                Tools.logThrowable(getActivity(), "FragmentLiveTable.leagueselectedocl", ex);
            }
        }
        public void onNothingSelected(AdapterView<?> parent) {
            //do nothing
        }
    };
    private AdapterView.OnItemSelectedListener matchTypeListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            try {
                // Position follows the order of the leaguematches string array used by
                // refreshSpinners: 0 all, 1 home, 2 away; any other position keeps AllMatches.
                MatchType type = MatchType.AllMatches;
                switch (position) {
                    case 0:
                        type = MatchType.AllMatches;
                        break;
                    case 1:
                        type = MatchType.HomeMatches;
                        break;
                    case 2:
                        type = MatchType.AwayMatches;
                        break;
                }
                // Only a change triggers a redraw, and no download is needed because each
                // TeamStanding already holds total, home and away figures.
                if (matchType != type) {
                    matchType = type;
                    showTable(liveTable);
                }
            } catch (Exception ex) {
                Tools.logThrowable(getActivity(), "FragmentLiveTable - matchtypeocl", ex);
            }
        }
        public void onNothingSelected(AdapterView<?> parent) {
            //do nothing
        }
    };
    /**
     * Opens FormLiveFixtures for the tapped team. The list carries a header view, so the adapter
     * and position here include that header row.
     */
    private AdapterView.OnItemClickListener tableClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                @SuppressWarnings("unchecked")
                HashMap<String, String> item = (HashMap<String, String>) ((ListView) parent).getAdapter().getItem(position);
                if (item != null) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), FormLiveFixtures.class);
                    // teamid was stored by showTable as String.valueOf of an int, so parsing it
                    // returns the same number.
                    intent.putExtra("TeamID", Integer.parseInt(item.get("teamid")));
                    intent.putExtra("TeamName", item.get("team"));
                    startActivity(intent);
                }
            } catch (Exception ex) {
                Tools.logThrowable(getActivity(), "FragmentLiveTable - tableocl", ex);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout parameters of the layout's top element are not resolved
        // against the container.
        rootView = inflater.inflate(R.layout.screenlivetable, null, false);
        try {
            // Reads back the four values saved in onSaveInstanceState under the same keys.
            // Restoring liveTable and selectedLeague lets a later selection of the same league
            // redraw without a download.
            if (savedInstanceState != null) {
                leaguesRefreshed = savedInstanceState.getBoolean("leaguesRefreshed");
                selectedLeague = (Team)savedInstanceState.getSerializable("selectedLg");
                matchType = (MatchType)savedInstanceState.getSerializable("matchtype");
                liveTable = (ArrayList<TeamStanding>)savedInstanceState.getSerializable("livetable");
            }
            swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeContainer);
            // A swipe calls fetchLiveTable(true), which skips the cached-redraw check and always
            // starts a worker thread. Whether the league list is downloaded again still depends on
            // the thread's own check.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshLiveTable();
                }
            });
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light);
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentLiveTable - onCreateView", ex);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The header is added first, so it is already in the list before showTable sets any
        // adapter on it. On older platform versions, addHeaderView fails once an adapter is set.
        super.onViewCreated(view, savedInstanceState);
        buildHeaderViews();
        populateData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in onCreateView. The team objects and the standings list
        // are stored as Serializable.
        super.onSaveInstanceState(outState);
        outState.putBoolean("leaguesRefreshed", leaguesRefreshed);
        outState.putSerializable("selectedLg", selectedLeague);
        outState.putSerializable("matchtype", matchType);
        outState.putSerializable("livetable", liveTable);
    }

    /**
     * Fills the spinners; the table itself is loaded later through the league spinner's selection
     * listener.
     */
    private void populateData() {
        try {
            refreshSpinners();
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentLiveTable - populateData", ex);
        }
    }
    /**
     * Public entry point, also used by the swipe gesture. It does nothing once the fragment has no
     * view.
     */
    public void refreshLiveTable() {
        try {
            if (getView() != null) {
                fetchLiveTable(true);
            }
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentLiveTable - RefreshLiveTable1", ex);
        }
    }

    private void fetchLiveTable(final boolean refreshLeagues) {
        try {
            if (getView() != null) {
                final Spinner cLeague = (Spinner)getView().findViewById(R.id.CLeague);
                // The cached path needs all three: no forced refresh, a league already chosen, and
                // the spinner showing a league with the same name. An empty message then makes the
                // handler redraw liveTable. If liveTable is still null, the spinner is re-enabled
                // but nothing is drawn.
                if (!refreshLeagues && selectedLeague != null && ((Team)cLeague.getSelectedItem()).name.equals(selectedLeague.name)) {
                    Message msg = refreshHandler.obtainMessage();
                    refreshHandler.sendMessage(msg);
                } else {
                    // The spinner's current item becomes the selection before the thread starts.
                    // With no item selected this is null, and the thread then chooses the league.
                    selectedLeague = (Team)cLeague.getSelectedItem();
                    // The spinner stays disabled until the load ends, successful or not, so a
                    // second request can't start while this one runs.
                    cLeague.setEnabled(false);

                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            if (!isAdded() || isDetached()) {
                                return;
                            }
                            Activity activity = getActivity();
                            ArrayList<Team> leagues = null;

                            // A season number of -1, a missing selection, or no successful league
                            // download yet each cause the league list to be fetched before the
                            // table.
                            if (selectedLeague == null || selectedLeague.seasonNumber == -1 || !leaguesRefreshed)
                            {
                                leagues = downloadLeagues();
                            }

                            // Runs only when nothing was selected. It takes the league whose id
                            // equals Tools.getLeague; with no match, selectedLeague stays null and
                            // no table is requested.
                            if (selectedLeague == null && leagues != null && leagues.size() > 0)
                            {
                                int league = Tools.getLeague(activity);
                                for(Team l : leagues)
                                {
                                    if (l.id == league)
                                    {
                                        selectedLeague = l;
                                        break;
                                    }
                                }
                            }
                            if (selectedLeague != null)
                            {
                                // Uses the league's table number, season and group ids.
                                // downloadLeagues may have just overwritten the season and group
                                // ids.
                                ListResult<TeamStanding> result = WebInterface.getLeagueStandings(activity, selectedLeague.tableNumber, selectedLeague.seasonNumber, selectedLeague.groupIds);
                                if (result.error == ErrorCode.NoError) {
                                    // The new list replaces liveTable before the message is sent,
                                    // so the handler draws the fresh data.
                                    liveTable = result.data;
                                    Message msg = refreshHandler.obtainMessage();
                                    refreshHandler.sendMessage(msg);
                                } else {
                                    // On failure the cached table is kept. The league can be
                                    // chosen again and the refresh indicator is cleared, on the
                                    // UI thread.
                                    Tools.showErrorToast(getActivity(), result.error);
                                    activity.runOnUiThread(new Runnable() {
                                                               @Override
                                                               public void run() {
                                                                   cLeague.setEnabled(true);
                                                                   if (swipeRefresh.isRefreshing()) {
                                                                       swipeRefresh.setRefreshing(false);
                                                                   }
                                                               }
                                                           }
                                    );
                                }
                            }
                        }
                    });
                    // The name identifies the worker in thread listings.
                    thread.setName("GetLiveTable");
                    thread.start();
                }
            }
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentLiveTable - RefreshLiveTable2", ex);
        }
    }

    /**
     * Runs on the worker thread. It returns the downloaded list on NoError, which may be empty,
     * and returns null on an error result or an exception. Only a list with at least one league is
     * saved through DataHelper, sets leaguesRefreshed and updates the activity's league objects in
     * place.
     */
    private ArrayList<Team> downloadLeagues()
    {
        try {
            ListResult<Team> leaguesResult = WebInterface.getLeagues(getActivity());
            if (leaguesResult.error == ErrorCode.NoError) {
                ArrayList<Team> leagues = leaguesResult.data;
                if (leaguesResult.data != null && leaguesResult.data.size() > 0) {
                    DataHelper helper = DataHelper.getInstance(getActivity());
                    helper.saveLeagues(leaguesResult.data);
                    leaguesRefreshed = true;
                    // The host activity is cast to FormMainPage, so this only works while the
                    // fragment is hosted by that activity.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // Copies seasonNumber and groupIds from the downloaded leagues into the activity's
                        // list and into the current selection, matched by id. Later table requests
                        // then use the downloaded values.
                        for (Team l : ((FormMainPage) activity).leagues) {
                            // Each activity league is checked against every downloaded league. If
                            // two downloaded leagues share an id, the later one's values win.
                            for (Team lg : leagues) {
                                if (l.id == lg.id) {
                                    l.seasonNumber = lg.seasonNumber;
                                    l.groupIds = lg.groupIds;
                                }
                            }
                            // selectedLeague need not be the same object as the list entry, so it
                            // is updated separately from the entry with the same id.
                            if (selectedLeague != null && selectedLeague.id == l.id) {
                                selectedLeague.seasonNumber = l.seasonNumber;
                                selectedLeague.groupIds = l.groupIds;
                            }

                        }
                    }
                }
                return leagues;
            } else {
                return null;
            }
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentLiveTable.downloadLeagues", ex);
            return null;
        }
    }

    private void showTable(ArrayList<TeamStanding> items) {
        // A null table leaves the list as it is.
        if (items == null) {
            return;
        }
        try {
            ArrayList<HashMap<String, String>> map = new ArrayList<HashMap<String, String>>();

            // The number of rows at position 1 is the number of groups. For example, two groups of
            // four give positions 1,2,3,4,1,2,3,4, so group is 2. Only when group exceeds 1 do
            // rows get headings.
            int group = 0;
            for (TeamStanding item : items) {
                if (item.position == 1)
                    group++;
            }

            int grpPos = 0;
            for (TeamStanding item : items) {
                HashMap<String, String> hashmap = new HashMap<String, String>();

                hashmap.put("teamid", String.valueOf(item.teamId));
                hashmap.put("pos", String.valueOf(item.position));
                hashmap.put("team", String.valueOf(item.name));
                if (group > 1 && item.position == 1) {
                    // The first row at position 1 gets the first heading and sets grpPos. Every
                    // later row at position 1 gets the second heading, so a third group would also
                    // be labelled with the second name.
                    if (grpPos != 0) {
                        // League id 5 gets the group labels; every other league gets the
                        // conference labels.
                        if (selectedLeague.id == 5) {
                            hashmap.put("leaguename", "Group B");
                        } else {
                            hashmap.put("leaguename", "Western Conference");
                        }
                    } else {
                        if (selectedLeague.id == 5) {
                            hashmap.put("leaguename", "Group A");
                        } else {
                            hashmap.put("leaguename", "Eastern Conference");
                        }
                        grpPos = 1;
                    }
                } else {
                    // Rows that do not start a group, and all rows of a single table, get an empty
                    // heading.
                    hashmap.put("leaguename", "");
                }

                switch (matchType) {
                    case AllMatches:
                        // For all matches, goal difference and points are taken from the standing
                        // as given. Home and away values are computed below.
                        hashmap.put("p", String.valueOf(item.played));
                        hashmap.put("w", String.valueOf(item.won));
                        hashmap.put("d", String.valueOf(item.drawn));
                        hashmap.put("l", String.valueOf(item.lost));
                        hashmap.put("f", String.valueOf(item.goalsFor));
                        hashmap.put("a", String.valueOf(item.goalsAgainst));
                        hashmap.put("gd", String.valueOf(item.goalDifference));
                        hashmap.put("pts", String.valueOf(item.points));
                        break;
                    case HomeMatches:
                        hashmap.put("p", String.valueOf(item.homePlayed));
                        hashmap.put("w", String.valueOf(item.homeWon));
                        hashmap.put("d", String.valueOf(item.homeDrawn));
                        hashmap.put("l", String.valueOf(item.homeLost));
                        hashmap.put("f", String.valueOf(item.homeGoalsFor));
                        hashmap.put("a", String.valueOf(item.homeGoalsAgainst));
                        // For example, 10 for and 7 against gives "+3", and 7 for and 10 against
                        // gives "-3", because valueOf already writes the minus sign. Equal goals
                        // give "+0".
                        if (item.homeGoalsFor >= item.homeGoalsAgainst) {
                            hashmap.put("gd", "+" + String.valueOf(item.homeGoalsFor - item.homeGoalsAgainst));
                        } else {
                            hashmap.put("gd", String.valueOf(item.homeGoalsFor - item.homeGoalsAgainst));
                        }
                        // Three points per win and one per draw: 4 wins and 2 draws give 14.
                        hashmap.put("pts", String.valueOf(item.homeWon * 3 + item.homeDrawn));
                        break;
                    case AwayMatches:
                        hashmap.put("p", String.valueOf(item.awayPlayed));
                        hashmap.put("w", String.valueOf(item.awayWon));
                        hashmap.put("d", String.valueOf(item.awayDrawn));
                        hashmap.put("l", String.valueOf(item.awayLost));
                        hashmap.put("f", String.valueOf(item.awayGoalsFor));
                        hashmap.put("a", String.valueOf(item.awayGoalsAgainst));
                        // Same sign rule as for home matches: 5 for and 5 against gives "+0".
                        if (item.awayGoalsFor >= item.awayGoalsAgainst) {
                            hashmap.put("gd", "+" + String.valueOf(item.awayGoalsFor - item.awayGoalsAgainst));
                        } else {
                            hashmap.put("gd", String.valueOf(item.awayGoalsFor - item.awayGoalsAgainst));
                        }
                        hashmap.put("pts", String.valueOf(item.awayWon * 3 + item.awayDrawn));
                        break;
                }
                map.add(hashmap);
            }

            // The two arrays are paired by index, so "gd" fills R.id.GD. They must keep the same
            // length and order.
            final String[] from = new String[]{"pos", "team", "p", "w", "d", "l", "f", "a", "gd", "pts", "leaguename"};
            final int[] to = new int[]{R.id.Pos, R.id.Team, R.id.P, R.id.W, R.id.D, R.id.L, R.id.F, R.id.A, R.id.GD, R.id.Pts, R.id.LeagueName};
            if (getView() != null) {
                ListView table = (ListView) getView().findViewById(R.id.lvlivetable);
                // The first visible position and its top offset are taken before the adapter is
                // replaced and restored after it. A redraw therefore keeps the scroll position
                // instead of jumping to the top. The position counts the header row.
                int oldposition = table.getFirstVisiblePosition();
                View firstView = table.getChildAt(0);
                int oldtop = 0;
                if (firstView != null) {
                    oldtop = firstView.getTop();
                }
                table.setAdapter(new AdapterTable(getActivity(), map, R.layout.lvlivetable, from, to));
                table.setOnItemClickListener(tableClickListener);
                table.setSelectionFromTop(oldposition, oldtop);
            }
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentLiveTable - RefreshLiveTable", ex);
        }
    }

    /**
     * The league spinner lists the activity's leagues and selects the one whose id equals
     * Tools.getLeague. If ids repeat, the last match is selected. The listeners are attached after
     * each adapter is set; table loading then begins when the league spinner reports a selection.
     */
    public void refreshSpinners() {
        try {
            if (rootView != null) {
                final Spinner cLeague = (Spinner)rootView.findViewById(R.id.CLeague);
                // The same Team objects that downloadLeagues updates in place back this adapter.
                CountryAdapter leaguesAdapter = new CountryAdapter(getActivity(), R.layout.spinnercountrymain, ((FormMainPage)getActivity()).leagues, R.layout.spinnercountry);
                cLeague.setAdapter(leaguesAdapter);

                int league = Tools.getLeague(getActivity());
                for (int c = 0; c < ((FormMainPage) getActivity()).leagues.size(); c++) {
                    if (((FormMainPage) getActivity()).leagues.get(c).id == league) {
                        cLeague.setSelection(c);
                    }
                }
                cLeague.setOnItemSelectedListener(leagueSelectedListener);

                final Spinner cMatchType = (Spinner)rootView.findViewById(R.id.spMatchType);
                // The entries come from the leaguematches array, whose order must match the
                // position switch in matchTypeListener.
                ArrayAdapter<String> matchtypesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner, getResources().getStringArray(R.array.leaguematches));
                matchtypesAdapter.setDropDownViewResource(R.layout.spinner2);
                cMatchType.setAdapter(matchtypesAdapter);
                cMatchType.setOnItemSelectedListener(matchTypeListener);
            }
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentLiveTable - refreshSpinners", ex);
        }
    }

    /**
     * Builds the column header from string resources and adds it as the list's first row. Pos and
     * LeagueName are left as the layout defines them.
     */
    private void buildHeaderViews() {
        try {
            ListView lvtable = (ListView)rootView.findViewById(R.id.lvlivetable);
            ViewGroup header = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.lvlivetableheader, lvtable, false);
            ((TextView)header.findViewById(R.id.Team)).setText(getResources().getString(R.string.Team));
            ((TextView)header.findViewById(R.id.P)).setText(getResources().getString(R.string.P));
            ((TextView)header.findViewById(R.id.W)).setText(getResources().getString(R.string.W));
            ((TextView)header.findViewById(R.id.D)).setText(getResources().getString(R.string.D));
            ((TextView)header.findViewById(R.id.L)).setText(getResources().getString(R.string.L));
            ((TextView)header.findViewById(R.id.F)).setText(getResources().getString(R.string.F));
            ((TextView)header.findViewById(R.id.A)).setText(getResources().getString(R.string.A));
            ((TextView)header.findViewById(R.id.GD)).setText(getResources().getString(R.string.GD));
            ((TextView)header.findViewById(R.id.Pts)).setText(getResources().getString(R.string.Pts));
            lvtable.addHeaderView(header);
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentLiveTable - BuildHeaderViews", ex);
        }
    }

    /**
     * Stored in the saved state as Serializable, so a restored value is one of these three
     * constants.
     */
    private enum MatchType {AllMatches, HomeMatches, AwayMatches}
}
