/*
 * Lists the followed teams as tappable rows and writes back only the rows whose state changed.
 * Each team from DataHelper becomes a row map whose hide value starts at "1", and a tap flips hide
 * between "0" and "1" and refreshes the adapter. When the host calls saveChanges, rows now at "1"
 * are inserted as custom live teams and rows now at "0" are deleted. hasChanges records that at
 * least one write happened.
 */
package com.zenlara.android.scorepredict.fragments;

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

public final class FragmentFollowedTeams extends Fragment {
    private ListView teamList;
	/**
	 * Row maps with keys team, hide and originalhide. loadTeams only appends to this list, and the
	 * same list is handed to the adapter, so toggles made through adapter items are what
	 * saveChanges later reads.
	 */
	private List<HashMap<String,String>> teamRows = new ArrayList<HashMap<String,String>>();
    /**
     * Becomes true once saveChanges writes at least one changed row; nothing here sets it back to
     * false.
     */
    public boolean hasChanges = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragmentfollowedteams, null, false);
		
		try {
	        teamList = (ListView) rootView.findViewById(R.id.followedTeams);
	        loadTeams();
			
			teamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HashMap<String, String> selectedGame = (HashMap<String,String>)teamList.getAdapter().getItem(position);
                    // Flips the row in place: a hide of "0" becomes "1" and any other number
                    // becomes "0". Two taps on a followed team therefore leave it at "1", and
                    // saveChanges treats it as unchanged.
                    if (Integer.parseInt(selectedGame.get("hide")) == 0)
                        selectedGame.put("hide", "1");
                    else
                        selectedGame.put("hide", "0");
                    ((HiddenCompetitionAdapter) teamList.getAdapter()).notifyDataSetChanged();
                }
            });
		} catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentFollowedTeams - onCreateView", ex);
		}
		
		return rootView;
	}

    private void loadTeams() {
        try
        {
            // A null result leaves the list empty, but the adapter is still set, so the list view
            // shows no rows.
            ArrayList<String> teams = DataHelper.getInstance(getActivity()).getCustomLiveTeams(false);

            // if there are followed teams
            if (teams != null) {
                for (String team : teams) {
                    HashMap<String, String> teamRow = new HashMap<String, String>();
                    teamRow.put("team", team);
                    // hide and originalhide start equal, so saveChanges skips any row the user
                    // never taps.
                    teamRow.put("hide", "1");
                    teamRow.put("originalhide", "1");
                    teamRows.add(teamRow);
                }
            }

            String from[] = {"team"};
            int to[] = { R.id.Team };
            HiddenCompetitionAdapter adapter = new HiddenCompetitionAdapter(getActivity(), teamRows, R.layout.lvlivefilter, from, to);

            // make the adapter available
            teamList.setAdapter(adapter);
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentFollowedTeams - showFollowedTeams", ex);
        }
    }

    public void saveChanges() {
        try
        {
            DataHelper dh = DataHelper.getInstance(getActivity());

            for (HashMap<String, String> teamRow : teamRows) {
                String hide = teamRow.get("hide");
                String originalHide = teamRow.get("originalhide");

                // Example: a team loaded as "1" and tapped once has hide "0", so it is deleted.
                // Tapped twice, it matches originalhide again and nothing is written.
                if (!hide.equals(originalHide)) {
                    if (hide.equals("1")) {
                        // the team has been selected, add the team to the database
                        dh.insertCustomLiveTeam(teamRow.get("team"));
                    } else {
                        // the team has been deselected, delete the team from the database
                        dh.deleteCustomLiveTeam(teamRow.get("team"));
                    }
                    hasChanges = true;
                }
            }
        } catch (Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentFollowedTeams.finaliseSaves", ex);
        }
    }

}
