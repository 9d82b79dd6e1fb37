/*
 * Lists competitions as tappable rows so the user can choose which are hidden, then writes back
 * only the rows whose state changed. Rows come from two sources: the hidden live competitions
 * stored by DataHelper, which start at hide "1", and the pipe-separated currentgroups extra of the
 * host activity's intent, which start at "0". A tap flips hide and refreshes the adapter.
 * saveChanges inserts rows now at "1" as hidden competitions, deletes rows now at "0", and sets
 * hasChanges if any row was written.
 */
package com.zenlara.android.scorepredict.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.adapters.HiddenCompetitionAdapter;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FragmentHiddenCompetitions extends Fragment {
	private ListView competitionList;
	/**
	 * Shared with the adapter as its data, so taps change the same maps that saveChanges reads;
	 * loadCompetitions only appends to it.
	 */
	private List<HashMap<String,String>> competitionRows = new ArrayList<HashMap<String,String>>();
    public boolean hasChanges = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragmenthiddencompetitions, null, false);
		
		try {
	        competitionList = (ListView) rootView.findViewById(R.id.hiddenCompetitions);
	        // A missing extras bundle throws here and is logged by the catch below, leaving the
	        // list without an adapter.
	        Intent i = getActivity().getIntent();
	        Bundle extras = i.getExtras();
	        String currentGroups = extras.getString("currentgroups");
	        loadCompetitions(currentGroups);
			
			competitionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HashMap<String, String> selectedGame = (HashMap<String,String>) competitionList.getAdapter().getItem(position);
                    // Tapping a "0" row hides it by setting "1"; tapping a row with any other
                    // number shows it by setting "0".
                    if (Integer.parseInt(selectedGame.get("hide")) == 0)
                        selectedGame.put("hide", "1");
                    else
                        selectedGame.put("hide", "0");
                    ((HiddenCompetitionAdapter) competitionList.getAdapter()).notifyDataSetChanged();
                }
            });
		} catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentHiddenCompetitions - onCreateView", ex);
		}
		
		return rootView;
	}

    private void loadCompetitions(String currentGroupsText) {
        try
        {
            ArrayList<String> competitions = DataHelper.getInstance(getActivity()).getHiddenLiveCompetitions();

            // if there are hidden competitions
            if (competitions != null) {
                for (String competition : competitions) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("competition", competition);
                    map.put("hide", "1");
                    map.put("originalhide", "1");
                    competitionRows.add(map);
                }

                // if we have groups as well as select competitions
                if (currentGroupsText != null && !currentGroupsText.equals("")) {
                    // split this string and create new competition rows from this data
                    String groups[] = currentGroupsText.split("\\|");
                    // The split pattern escapes the pipe because split takes a regular expression,
                    // so "A|B" yields rows A and B, and trailing empty pieces are dropped. Groups
                    // are only added when the stored competitions list is not null.
                    for (String group : groups) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("competition", group);
                        // Groups start shown, so tapping one makes it "1", and saveChanges then
                        // inserts it as a hidden competition.
                        map.put("hide", "0");
                        map.put("originalhide", "0");
                        competitionRows.add(map);
                    }
                }
            }

            // Binds each row's competition value to the R.id.Team view of the lvhiddencompetitions
            // layout.
            String from[] = {"competition"};
            int to[] = { R.id.Team };
            HiddenCompetitionAdapter adapter = new HiddenCompetitionAdapter(getActivity(), competitionRows,
                    R.layout.lvhiddencompetitions, from, to);

            // make the adapter available
            competitionList.setAdapter(adapter);
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentHiddenCompetitions - showHiddenCompetitions", ex);
        }
    }

    public void saveChanges() {
        try
        {
            DataHelper dh = DataHelper.getInstance(getActivity());

            // Relies on every row having both hide keys, which loadCompetitions always sets.
            // Otherwise the equals call throws, and the catch stops the remaining writes.
            for (HashMap<String, String> competitionRow : competitionRows) {
                String hide = competitionRow.get("hide");
                String originalHide = competitionRow.get("originalhide");

                // Example: a stored competition left untapped compares "1" with "1" and is
                // skipped. A group tapped once compares "1" with "0" and is inserted.
                if (!hide.equals(originalHide)) {
                    if (hide.equals("1")) {
                        // the competition status has changed to hidden, add the competition to the database
                        dh.insertHiddenLiveCompetition(competitionRow.get("competition"));
                    } else {
                        // the competition status has changed to shown, delete the competition from the database
                        dh.deleteHiddenLiveCompetition(competitionRow.get("competition"));
                    }
                    hasChanges = true;
                }
            }
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentHiddenCompetitions.finaliseSaves", ex);
        }
    }
}
