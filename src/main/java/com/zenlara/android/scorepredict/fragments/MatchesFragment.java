/*
 * Shows the stored football matches in a list, filtered by a spinner, with grouped kickoff dates
 * and times, scores, the user's predictions and points, and opens a prediction dialog or a
 * predictions screen for a tapped match. After the view is created, the spinner is filled and then
 * matches are read from DataHelper; fillMatchList turns each Match that passes the spinner filter
 * into a string map row bound to the list through AdapterMatch. Pull-to-refresh asks a
 * FormMainPage host to refresh, and updateMatches and stopRefreshing let outside code push new
 * matches and end the refresh indicator. The lastUpdate timestamp survives state saves and lets
 * onResume reload when Tools reports a newer update. A tap stores matchId, selectedView and
 * selectedPosition, and applyScorePrediction depends on all three.
 */
package com.zenlara.android.scorepredict.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.activities.FormPredictions;
import com.zenlara.android.scorepredict.adapters.AdapterMatch;
import com.zenlara.android.scorepredict.model.Match;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class MatchesFragment extends Fragment {

    /**
     * Rows behind the current adapter, rebuilt on every fill, holding only the rows that passed
     * the filter; selectedPosition indexes into this list, not into the unfiltered matches.
     */
    private List<HashMap<String, String>> matchRows;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Id of the last tapped match, parsed from the row's MatchID text; passed to the dialog or
     * activity and used by applyScorePrediction when saving.
     */
    public int matchId;
    /**
     * Row view of the last tap, patched in place by applyScorePrediction so the list need not be
     * rebuilt.
     */
    private View selectedView;
    private int selectedPosition;
    /**
     * Time of the last fill that had non-null items; it stays null until then, so onResume does
     * not reload before the first fill.
     */
    private Calendar lastUpdate = null;
    /**
     * Passed to setTargetFragment so the prediction dialog is tied to this fragment with this
     * code.
     */
    private final int requestCode = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.screenmatches, container, false);

        try {
            /**
             * Pull to Refresh scheme for Matches.
             */
            refreshLayout = rootView.findViewById(R.id.swipeContainer);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    FragmentActivity act = getActivity();
                    // Only a FormMainPage host can refresh; under any other host the indicator
                    // keeps spinning until stopRefreshing or the next fill clears it.
                    if (act instanceof FormMainPage) {
                        FormMainPage formMainPage = (FormMainPage) act;
                        formMainPage.refreshData();
                    }
                }
            });
            refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light, android.R.color.holo_orange_light);
        } catch(Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMatches - onCreateView", ex);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        // The spinner must exist before loading because fillMatchList reads its selected position
        // to choose the filter.
        populateSpinner(view);
        loadMatches(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips the reload when the fragment is not attached, since getActivity and getView would
        // have nothing to work on.
        if (!isAdded() || isDetached()) return;

        Calendar last = Tools.getLastUpdate(getActivity());
        // Reloads only when the stored update time is strictly later than this fragment's last
        // fill; a null lastUpdate means no fill yet, so nothing is compared.
        if (lastUpdate != null && last.after(lastUpdate)) {
            Tools.saveLogEntry(getActivity(), "FragmentMatches", "onResume - Refreshing after update from service");
            loadMatches(getView());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as epoch milliseconds because a Calendar cannot go into a Bundle directly.
        if (lastUpdate != null) outState.putLong("mLastUpdate", lastUpdate.getTime().getTime());
    }

    @Override
    public void onViewStateRestored(Bundle savedState) {
        super.onViewStateRestored(savedState);
        // The key is present only if a fill had happened before the save; otherwise lastUpdate
        // keeps its current value.
        if (savedState != null && savedState.containsKey("mLastUpdate")) {
            long stored = savedState.getLong("mLastUpdate");
            lastUpdate = new GregorianCalendar();
            lastUpdate.setTime(new Date(stored));
        }
    }

    private void loadMatches(View view) {
        try {
            // Reads the full match list from local storage; filtering happens later in
            // fillMatchList.
            DataHelper dataHelper = DataHelper.getInstance(getActivity());
            ArrayList<Match> matches = dataHelper.getMatches();
            fillMatchList(view, matches);
        } catch(Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMatches - populateData", ex);
        }
    }

    public void updateMatches(ArrayList<Match> matches) {
        try {
            FragmentActivity act = getActivity();
            // Skipped when the fragment has no activity; any failure while filling is caught and
            // logged.
            if (act != null) fillMatchList(getView(), matches);
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMatches - RefreshMatches1", ex);
        }
    }

    private void fillMatchList(View rootView, ArrayList<Match> items) {
        Spinner sp;
        ListView lv;
        String[] showFields;
        int[] showViews;

        try {
            // Unregistered users see the registration hint instead of the list.
            if (Tools.isUserRegistered(getActivity())) {
                rootView.findViewById(R.id.MatchesAfterRegistering).setVisibility(View.GONE);
                lv = rootView.findViewById(R.id.lvfixtures);
                lv.setVisibility(View.VISIBLE);

                // A null list returns early and leaves the list, lastUpdate and the refresh
                // indicator as they were.
                if (items == null) return;
                lastUpdate = new GregorianCalendar();

                sp = rootView.findViewById(R.id.spMatches);
                // Position 0 shows all matches, positions 1 to 3 keep the competition codes listed
                // below, and any other position hides every match.
                int filter = sp.getSelectedItemPosition();

                matchRows = new ArrayList<>();

                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                SimpleDateFormat dateFormat = new SimpleDateFormat("EE d MMM", Locale.getDefault());

                String nowDate = "";
                String nowTime = "";
                int idxItem = -1;
                int idxFiltered = 0;
                boolean visible;

                for (Match item : items) {
                    switch (filter) {
                        case 0:
                            visible = true;
                            break;
                        case 1:
                            // Filter 1 keeps codes 0, 2, 5 and 6; code 6 passes filters 1, 2 and
                            // 3, while code 0 passes only filter 1.
                            visible = (item.competition == 0 || item.competition == 2 ||
                                        item.competition == 5 || item.competition == 6);
                            break;
                        case 2:
                            visible = (item.competition == 3 || item.competition == 4 ||
                                        item.competition == 5 || item.competition == 6);
                            break;
                        case 3:
                            visible = (item.competition == 1 || item.competition == 2 ||
                                        item.competition == 4 || item.competition == 6);
                            break;
                        default:
                            visible = false;
                            break;
                    }

                    if (!visible) continue;

                    HashMap<String, String> row = new HashMap<>();
                    row.put("matchid", String.valueOf(item.id));

                    // Kickoff plus one day is compared with now, so the first row in list order
                    // that kicked off less than a day ago or later becomes the scroll target; for
                    // example, kickoff yesterday at 20:00 with now at 18:00 gives today 20:00,
                    // which is after now, so it is chosen.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(item.kickoff);
                    cal.add(Calendar.DATE, 1);
                    if (idxItem == -1 && cal.getTime().after(new Date())) idxItem = idxFiltered;

                    // The date shows only on the first row of each day and the time only when it
                    // changes within that day; Sat 15:00, Sat 15:00, Sat 17:30 give date on row
                    // one only and times "15:00", "", "17:30".
                    if (!nowDate.equals(dateFormat.format(item.kickoff))) {
                        row.put("date", dateFormat.format(item.kickoff).toUpperCase());
                        nowDate = dateFormat.format(item.kickoff);
                        // The time is reset on a new day so the first match of each day always
                        // shows its time.
                        nowTime = timeFormat.format(item.kickoff);
                        row.put("time", timeFormat.format(item.kickoff));
                    } else {
                        row.put("date", "");
                        if (!nowTime.equals(timeFormat.format(item.kickoff))) {
                            nowTime = timeFormat.format(item.kickoff);
                            row.put("time", timeFormat.format(item.kickoff));
                        } else {
                            row.put("time", "");
                        }
                    }

                    row.put("hometeam", String.valueOf(item.homeTeam));
                    row.put("awayteam", String.valueOf(item.awayTeam));

                    if (item.hasScore) {
                        // "result" set to "1" is the marker the click handler reads to choose the
                        // predictions screen over the prediction dialog.
                        row.put("result", "1");
                        row.put("homescore", String.valueOf(item.homeScore));
                        row.put("awayscore", String.valueOf(item.awayScore));
                    } else {
                        row.put("result", "");
                        row.put("homescore", "");
                        row.put("awayscore", "");
                    }

                    // "star" is "0" with no prediction, "1" with a prediction only, and "2"
                    // with both. "star", "points", "comp" and "origlid" are not bound through
                    // showFields.
                    if (item.hasPrediction) {
                        if (item.hasScore) {
                            row.put("star", "2");
                        } else {
                            row.put("star", "1");
                        }
                        row.put("homepred", String.valueOf(item.homePrediction));
                        row.put("awaypred", String.valueOf(item.awayPrediction));
                    } else {
                        row.put("star", "0");
                        row.put("homepred", "");
                        row.put("awaypred", "");
                    }

                    // Points are filled only when a score and a prediction both exist; otherwise
                    // the field is blank.
                    if (item.hasScore && item.hasPrediction) {
                        row.put("points", String.valueOf(item.points));
                    } else {
                        row.put("points", "");
                    }

                    row.put("comp", String.valueOf(item.competition));
                    row.put("origlid", String.valueOf(item.originalLeagueId));

                    matchRows.add(row);
                    idxFiltered++;
                }

                // showFields and showViews are parallel: each key is bound to the view at the same
                // index, so both must change together.
                showFields = new String[]{"matchid", "date", "time",
                        "hometeam", "awayteam", "result", "homescore", "awayscore",
                        "homepred", "awaypred"};

                showViews = new int[] { R.id.MatchID, R.id.Date, R.id.Time,
                        R.id.HomeTeam, R.id.AwayTeam, R.id.Result, R.id.HomeScore, R.id.AwayScore,
                        R.id.HomePred, R.id.AwayPred };

                // A new adapter is built on each fill over the fresh matchRows, so earlier row
                // maps are no longer shown.
                lv.setAdapter(new AdapterMatch(getActivity(), matchRows, R.layout.lvmatches,
                        showFields, showViews));
                lv.setOnItemClickListener(itemClickListener);

                // With no row in the time window, the list scrolls to the unfiltered last index,
                // and the NoMatches label appears only when the unfiltered list is empty.
                if (idxItem == -1) {
                    lv.setSelection(items.size() - 1);
                    if (items.size() == 0)
                        rootView.findViewById(R.id.NoMatches).setVisibility(View.VISIBLE);
                    else
                        rootView.findViewById(R.id.NoMatches).setVisibility(View.INVISIBLE);
                } else {
                    rootView.findViewById(R.id.NoMatches).setVisibility(View.INVISIBLE);
                    // Scrolls so the first recent or upcoming match is at the top.
                    lv.setSelection(idxItem);
                }

            } else {
                rootView.findViewById(R.id.MatchesAfterRegistering).setVisibility(View.VISIBLE);

                lv = rootView.findViewById(R.id.lvfixtures);
                lv.setVisibility(View.GONE);
            }
            // Ends a pull-to-refresh once the list or registration hint is shown, whichever branch
            // ran.
            if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
        } catch(Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMatches - RefreshMatches2", ex);
        }
    }

    /**
     * Reads the row's bound text views rather than matchRows, so it depends on the adapter binding
     * matchid, result and both predictions to these ids.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            try {
                // Set selected match
                matchId = Integer.parseInt(((TextView) view.findViewById(R.id.MatchID)).getText().toString());
                selectedView = view;

                String result = ((TextView)view.findViewById(R.id.Result)).getText().toString();
                String homePred = ((TextView)view.findViewById(R.id.HomePred)).getText().toString();
                String awayPred = ((TextView)view.findViewById(R.id.AwayPred)).getText().toString();
                // Stored for applyScorePrediction, which uses it to find the matching row map.
                selectedPosition = position;

                /*
                 * If match result is known, shows form match predictions dialog.
                 * Otherwise show dialog to predict score
                 */
                if(!result.equals("1")) {
                    Bundle args = new Bundle();
                    args.putInt("MATCH_ID", matchId);
                    // The prediction arguments are added only when the row has prediction text, so
                    // a match with no prediction gives the dialog only MATCH_ID.
                    if(homePred != null && !homePred.equals(""))
                        args.putInt("HomePred", Integer.parseInt(homePred));
                    if(awayPred != null && !awayPred.equals(""))
                        args.putInt("AwayPred", Integer.parseInt(awayPred));

                    ScorePredictDialogFragment newFragment = new ScorePredictDialogFragment();
                    // Gives the dialog a reference back to this fragment, with requestCode
                    // identifying the request.
                    newFragment.setTargetFragment(MatchesFragment.this, requestCode);
                    newFragment.setArguments(args);
                    newFragment.show(getActivity().getSupportFragmentManager(), "predict_score");

                } else {
                    // Goto Match Predictions
                    Intent i = new Intent();
                    i.setClass(getActivity(), FormPredictions.class);
                    i.putExtra("MatchID", matchId);
                    // The predictions screen receives both the match and the current user's id.
                    i.putExtra("UserID", Tools.getUserId(getActivity()));
                    startActivity(i);

                }
            } catch (Exception ex) {
                Tools.logThrowable(getActivity(), "FragmentMatches - matchesocl", ex);
            }
        }
    };

    /**
     * Updates the tapped row's map, saves the prediction through DataHelper, then patches the
     * visible row view directly. It needs an earlier tap, because matchId, selectedView and
     * selectedPosition all come from the click handler; any failure is caught and logged. The star
     * is set to "1" because the dialog path is reached only for rows without a result.
     */
    public void applyScorePrediction(int home, int away) {
        try {
            HashMap<String, String> row = matchRows.get(selectedPosition);
            row.put("star", "1");
            row.put("homepred", String.valueOf(home));
            row.put("awaypred", String.valueOf(away));

            DataHelper dataHelper = DataHelper.getInstance(getActivity());
            dataHelper.updateMatchPredictions(matchId, home, away);

            // A row with no prediction shows the PredictNow placeholder; it is swapped for the two
            // prediction fields before they are filled.
            if (selectedView.findViewById(R.id.PredictNow).isShown())
            {
                selectedView.findViewById(R.id.HomePred).setVisibility(View.VISIBLE);
                selectedView.findViewById(R.id.AwayPred).setVisibility(View.VISIBLE);
                selectedView.findViewById(R.id.PredictNow).setVisibility(View.GONE);
            }
            TextView tvHPred = selectedView.findViewById(R.id.HomePred);
            tvHPred.setText(String.valueOf(home));
            TextView tvAPred = selectedView.findViewById(R.id.AwayPred);
            tvAPred.setText(String.valueOf(away));
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMatches - updateOnScorePredict", ex);
        }
    }

    /**
     * Spinner positions follow the order of the filtermatches string array, and that order must
     * match the filter cases in fillMatchList.
     */
    protected void populateSpinner(View rootView) {
        List<HashMap<String, String>> items;
        String[] stringArray;
        String[] from;
        int[] to;
        Spinner sp;
        SimpleAdapter dataAdapter;

        try {
            items = new ArrayList<>();
            stringArray = getResources().getStringArray(R.array.filtermatches);

            for (String mat : stringArray) {
                HashMap<String, String> item = new HashMap<>();
                item.put("item", mat);
                items.add(item);
            }

            from = new String[]{"item"};
            to = new int[]{R.id.spinnerTarget};
            dataAdapter = new SimpleAdapter(getActivity(), items, R.layout.spinner, from, to);
            dataAdapter.setDropDownViewResource(R.layout.spinner2);

            sp = rootView.findViewById(R.id.spMatches);
            sp.setAdapter(dataAdapter);

            // Every selection reloads from DataHelper instead of refiltering matchRows, because
            // matchRows holds only the rows of the previous filter.
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    View rootView = getView();
                    if (rootView != null) loadMatches(rootView);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMatches - populateSpinners", ex);
        }
    }

    public void stopRefreshing() {
        try {
            // Posting queues setRefreshing(false) on the layout's message queue, so it runs on the
            // UI thread after work already queued there.
            refreshLayout.post(new Runnable() {
                @Override public void run() {
                    try {
                        refreshLayout.setRefreshing(false);
                    } catch (Exception ex) {
                        Tools.logThrowable(getActivity(), "FragmentMatches.stopRefreshing()", ex);
                    }

                }
            });
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMatches.stopRefreshing()", ex);
        }
    }
}
