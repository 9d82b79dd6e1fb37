/*
 * Shows fixtures in an expandable list grouped by competition, with a radio group that picks live,
 * results, scheduled or full fixtures. A radio change or a swipe-to-refresh starts a worker thread
 * that keeps a sorted copy of the current list in previousMatches, fetches fresh data into
 * liveMatches through WebInterface, and then posts to refreshHandler. The handler then runs
 * displayMatches on the UI thread. displayMatches turns the matches into group and child maps,
 * puts a favourite group of watched matches first, skips hidden competitions, and flags scores
 * that changed since the previous fetch. Long-press menus follow or unfollow teams and hide
 * competitions through DataHelper.
 */
package com.zenlara.android.scorepredict.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.activities.FormMatchDetails;
import com.zenlara.android.scorepredict.adapters.AdapterLiveScore;
import com.zenlara.android.scorepredict.model.LiveMatch;
import com.zenlara.android.scorepredict.model.Match;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.ListResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;
import com.zenlara.android.scorepredict.tools.WebInterface.FixtureType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LiveScoresFragment extends Fragment {

	/**
	 * Shown only when displayMatches builds no groups at all.
	 */
	private TextView noMatchesView;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Replaced by the worker thread after each successful fetch and read on the UI thread when
	 * drawing; it stays null until the first fetch succeeds or a saved state restores it.
	 */
	private ArrayList<LiveMatch> liveMatches;
	/**
	 * Kept sorted by matchComparator so getNewScore can binary-search it; null means every live
	 * match counts as new.
	 */
	private ArrayList<LiveMatch> previousMatches;
	/**
	 * Pipe-separated list of the competition names drawn in the last displayMatches call, for
	 * example "Cup|League"; the favourite group is not included.
	 */
	public String groupNames;
	/**
	 * Passed with followedTeams to Tools.matchWatchedFixture to decide which matches are watched
	 * and what points they show.
	 */
	private ArrayList<Match> userPoints;
	private ArrayList<String> followedTeams;
	private LiveMatch.MatchKeyComparator matchComparator = new LiveMatch.MatchKeyComparator();
	private final int typeNone = 0;
	/**
	 * Compared with the packed position type of a long-pressed row to tell a match row from a
	 * competition header.
	 */
	private final int typeChild = 1;
	private final int typeGroup = 2;
	/**
	 * Id of the radio button last handled by checkedChangeListener; -1 until one is checked, which
	 * refreshLiveData uses to detect first load.
	 */
	private int checkedRadioId = -1;
	/**
	 * Fixture set requested by the next download; it changes only in checkedChangeListener or when
	 * restored from saved state.
	 */
	private FixtureType liveMode = FixtureType.Live;

	/**
	 * The Handler is built without a Looper, so it runs on the thread that creates the fragment,
	 * which is the UI thread.
	 */
	private final Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			//Code run on UI thread

			try {
				// The worker stores the mode it fetched in msg.obj. A result for a mode the user
				// has since left is not drawn, and neither is a message with no obj. Each message
				// still stops the spinner below.
				if (msg.obj == liveMode) {
					displayMatches(getView(), liveMatches);
				}


				//stop the refreshing animation if running
				if (refreshLayout.isRefreshing())
					refreshLayout.setRefreshing(false);

			} catch (Exception ex) {
				// Any failure here is logged and swallowed, so a bad redraw does not crash the
				// handler.
				Tools.logThrowable(getActivity(), "FragmentLiveScores - refreshlshandler", ex);
			}
		}
	};


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The view is inflated before the try block, so it is returned even if wiring it up fails.
		View view = inflater.inflate(R.layout.screenlivescores, container, false);

		try {
			if (savedInstanceState != null) {
				//load data from last instance
				checkedRadioId = savedInstanceState.getInt("prevScreen", -1);
				// Falls back to code 1 when no mode was saved, and FixtureType.fromCode maps it
				// back to the enum.
				int mode = savedInstanceState.getInt("lsMode", 1);
				liveMode = FixtureType.fromCode(mode);
				if (savedInstanceState.containsKey("liveData")) {
					liveMatches = (ArrayList<LiveMatch>) savedInstanceState.getSerializable("liveData");
					// Both lists start from the same restored data, so the first redraw flags
					// nothing as changed against it.
					previousMatches = (ArrayList<LiveMatch>) savedInstanceState.getSerializable("liveData");
				}
			}
			//initialise local UI
			this.noMatchesView = (TextView) view.findViewById(R.id.nomatchesfound);
			final RadioGroup rg = (RadioGroup) view.findViewById(R.id.rlrvs);
			refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
			// Pulling down refreshes the currently selected fixture type.
			refreshLayout.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh() {
					refreshLiveData();
				}
			});
			refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light);

			// The listener is set after the view is built, so the first check, made by
			// refreshLiveData, starts the first download.
			rg.setOnCheckedChangeListener(checkedChangeListener);

		} catch (Exception ex) {
			Tools.logThrowable(getActivity(), "FragmentLiveScores - onCreateView", ex);
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstance) {
		//save the UI, so we can re-populate later
		savedInstance.putInt("prevScreen", this.checkedRadioId);
		// The mode is stored as its numeric code so it can be read back with getInt in
		// onCreateView.
		savedInstance.putInt("lsMode", this.liveMode.getCode());
		super.onSaveInstanceState(savedInstance);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Followed teams and recent matches must be loaded before drawing, because displayMatches
		// uses them to build the favourite group and the points column.
		populateData();
		if (liveMatches != null)
			displayMatches(view, liveMatches);
	}

	private void populateData() {
		try {
			// Errors are only logged, which leaves userPoints and followedTeams unchanged,
			// possibly still null.
			DataHelper dh = DataHelper.getInstance(getActivity());
			userPoints = dh.getRecentMatches();
			followedTeams = dh.getCustomLiveTeams(true);
		} catch (Exception ex) {
			Tools.logThrowable(getActivity(), "FragmentLiveScores - populateData", ex);
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			if (v.getId() == R.id.lvlivescores) {
				final ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
				// The packed position says whether the pressed row is a match (child) or a
				// competition header (group).
				final int type = ExpandableListView.getPackedPositionType(info.packedPosition);

				if (type == typeChild) {
					//show option to follow any team from this fixture
					menu.setHeaderTitle(getResources().getString(R.string.SelectOption));
					//get the fixture from the list
					TextView homeTeam = (TextView) info.targetView.findViewById(R.id.HomeTeam);
					TextView awayTeam = (TextView) info.targetView.findViewById(R.id.AwayTeam);
					// The team names are read from the row's text views, so the menu uses the team
					// names exactly as they are displayed.
					String tnh = (String) homeTeam.getText();
					String tna = (String) awayTeam.getText();
					DataHelper dh = DataHelper.getInstance(getActivity());
					// Item id 0 always refers to the home team and id 1 to the away team. The
					// title says Unfollow if the team is already stored, and Follow if not.
					if (dh.hasCustomLiveTeam(tnh)) {
						menu.add(0, 0, 0, getResources().getString(R.string.Unfollow) + " " + tnh);
					} else {
						menu.add(0, 0, 0, getResources().getString(R.string.Follow) + " " + tnh);
					}
					if (dh.hasCustomLiveTeam(tna)) {
						menu.add(0, 1, 0, getResources().getString(R.string.Unfollow) + " " + tna);
					} else {
						menu.add(0, 1, 0, getResources().getString(R.string.Follow) + " " + tna);
					}
				} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					//show option to hide this competition
					TextView group = (TextView) info.targetView.findViewById(R.id.GroupName);
					// The header text gives the competition name that is offered for hiding.
					String gn = (String) group.getText();
					// For a name with a colon, such as "League: Round 5", an extra option hides
					// just "League", and the full name is offered as well. Both items share id 2.
					if (gn.contains(":")) {
						String shortName = gn.substring(0, gn.indexOf(":"));
						menu.add(0, 2, 0, getResources().getString(R.string.Hide) + " " + shortName);
					}
					menu.add(0, 2, 0, getResources().getString(R.string.Hide) + " " + gn);
				}
			}
		} catch (Exception ex) {
			Tools.logThrowable(getActivity(), "FragmentLiveScores - onCreateContextMenu", ex);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		try {
			// Ids 0 and 1 come from match rows and id 2 from competition headers, as built in
			// onCreateContextMenu.
			switch (item.getItemId()) {
				case 0:
				case 1:
					//follow or un-follow team name
					String name = (String) item.getTitle();
					// The action is read back from the item title: a title that starts with the
					// Follow text means follow. For example, "Follow Town" gives the name "Town".
					boolean follow = (name.indexOf(getResources().getString(R.string.Follow)) == 0);
					if (follow) {
						name = name.replace(getResources().getString(R.string.Follow) + " ", "");
					} else {
						name = name.replace(getResources().getString(R.string.Unfollow) + " ", "");
					}
					// An empty name after stripping the prefix skips the database change and the
					// service restart.
					if (!name.equals("")) {
						DataHelper dh = DataHelper.getInstance(getActivity());
						if (follow) {
							dh.insertCustomLiveTeam(name);
						} else {
							dh.deleteCustomLiveTeam(name);
						}
						//re-load live teams, so now includes / excludes our Team
						followedTeams = dh.getCustomLiveTeams(true);
						FormMainPage parentAct = (FormMainPage) getActivity();
						// Restarts the services through the parent activity, which must be a
						// FormMainPage or the cast fails and the error is logged.
						parentAct.startServices(false);

						View v = getView();
						if (v != null) {
							//pass updated favourites to listview
							ExpandableListView elv = (ExpandableListView) v.findViewById(R.id.lvlivescores);
							if (elv != null) {
								AdapterLiveScore t = (AdapterLiveScore) elv.getExpandableListAdapter();
								// Only the adapter's favourites are updated, so the list is not
								// rebuilt.
								t.setFavourites(this.followedTeams);
							}
						}
					}
					return true;
				case 2:
					//hide or un-hide competition name
					name = (String) item.getTitle();
					// A title that starts with the Hide text stores the competition as hidden. Any
					// other title strips the Show prefix and removes the competition from the
					// hidden list instead.
					boolean hide = (name.indexOf(getResources().getString(R.string.Hide)) == 0);
					DataHelper dh = DataHelper.getInstance(getActivity());
					if (hide) {
						name = name.replace(getResources().getString(R.string.Hide) + " ", "");
						// displayMatches re-reads the hidden list from DataHelper, so the redraw
						// below leaves this competition out.
						dh.insertHiddenLiveCompetition(name);
						// Setting the old list to the current one, sorted for getNewScore, means the
						// redraw after hiding flags no scores as new.
						Collections.sort(liveMatches, matchComparator);
						previousMatches = liveMatches;
						displayMatches(getView(), liveMatches);
					} else {
						name = name.replace(getResources().getString(R.string.Show) + " ", "");
						dh.deleteHiddenLiveCompetition(name);
					}
					return true;
			}
		} catch (Exception ex) {
			Tools.logThrowable(getActivity(), "FragmentLiveScores - onContextItemSelected", ex);
			// After a logged error the event goes to the superclass instead of being reported as
			// handled.
			return super.onContextItemSelected(item);
		}

		return super.onContextItemSelected(item);
	}

	public void refreshLiveData() {
		try {
			if (getView() != null) {
				RadioGroup rg = (RadioGroup) getView().findViewById(R.id.rlrvs);
				// With no button checked yet, checking the Live button fires
				// checkedChangeListener, which starts the download. Calling downloadLiveData here
				// as well would fetch twice.
				if (rg.getCheckedRadioButtonId() == -1) {
					//this is on first load - select the "Live" RadioButton - this will trigger the download
					((RadioButton) getView().findViewById(R.id.sellive)).setChecked(true);
				} else {
					downloadLiveData();
				}
			}
		} catch (Exception ex) {
			Tools.logThrowable(getActivity(), "FragmentLiveScores - RefreshLiveData", ex);
		}
	}

	/**
	 * Runs the fetch on a new thread named GetLiveScores. The redraw is handed back to the UI
	 * thread through refreshHandler.
	 */
	private void downloadLiveData() {
		//kick off background thread to download data

		try {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					// Stops early if the fragment has left its activity before the thread runs,
					// since getActivity would not give a usable context.
					if (!isAdded() || isDetached())
						return;
					Activity act = getActivity();
					//sort a copy of the existing items, as the UI thread may be drawing them
					ArrayList<LiveMatch> sorted = liveMatches == null ? null : new ArrayList<LiveMatch>(liveMatches);
					if (sorted != null)
						Collections.sort(sorted, matchComparator);
					//set the old values to current item
					previousMatches = sorted;

					// The mode is captured before the fetch, so the handler can drop the result if
					// the user switched modes while it was loading.
					final FixtureType currentMode = liveMode;
					ListResult lr = WebInterface.fetchFixtures(act, liveMode);
					// On an error liveMatches keeps its old data and no message is sent, so the
					// list is not redrawn. The toast and the stopped spinner are the only
					// feedback.
					if (lr.error == ErrorCode.NoError) {
						liveMatches = lr.data;
					} else {
						//show error message
						Tools.showErrorToast(act, lr.error);
						//stop the refreshing wheel animation
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (refreshLayout.isRefreshing()) {
									refreshLayout.setRefreshing(false);
								}
							}
						});
						return;
					}
					//signal to UI thread that we have loaded some data successfully
					Message m = refreshHandler.obtainMessage();
					m.obj = currentMode;
					// The message carries the fetched mode, which the handler compares with
					// liveMode.
					refreshHandler.sendMessage(m);
				}
			}
			);
			t.setName("GetLiveScores");
			t.start();
		} catch (Exception ex) {
			Tools.logThrowable(getActivity(), "FragmentLiveScores - DownloadLiveData", ex);
		}
	}

	/**
	 * Redraws the cached matches without fetching. It does nothing before the first fetch or when
	 * the view is gone.
	 */
	public void showLiveData() {
		try {
			if (liveMatches != null) {
				View view = getView();
				if (view != null)
					displayMatches(view, liveMatches);
			}
		} catch (Exception ex) {
			Tools.logThrowable(getActivity(), "FragmentLiveScores - ShowLiveData", ex);
		}
	}

	private OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(final RadioGroup group, final int checkedId) {
			try {
				// Checking the button that is already recorded, for example the one restored from
				// saved state, starts no download.
				if (checkedRadioId != checkedId) {
					//start refresh animation
					refreshLayout.setRefreshing(true);

					checkedRadioId = checkedId;
					//perform tab click option
					if (checkedId == R.id.sellive) {
						liveMode = FixtureType.Live;
					} else if (checkedId == R.id.selres) {
						liveMode = FixtureType.Results;
					} else if (checkedId == R.id.selsche) {
						liveMode = FixtureType.Scheduled;
					}
					// A checked id that matches none of the four buttons leaves liveMode unchanged
					// but still downloads with it.
					if (checkedId == R.id.selfull) {
						liveMode = FixtureType.Full;
					}
					//download data in background thread, then signal completion to Handler
					downloadLiveData();

				} else {
					//same option selected again - signal the handler without a mode,
					//which only stops the refresh animation
					if (liveMatches != null) {
						// The message has no obj, so the handler skips the redraw.
						Message m = refreshHandler.obtainMessage();
						refreshHandler.sendMessage(m);
					}
				}
			} catch (Exception ex) {
				Tools.logThrowable(getActivity(), "FragmentLiveScores - onCheckedChanged", ex);
			}
		}
	};

	private OnChildClickListener childClickListener = new OnChildClickListener() {

		@Override
		public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {
			try {
				if (getView() != null) {
					ExpandableListView ll = (ExpandableListView) getView().findViewById(R.id.lvlivescores);
					// Each child is the map built in displayMatches. Its "link" entry identifies
					// the match for the details screen.
					HashMap<String, String> item = (HashMap<String, String>) ll.getExpandableListAdapter().getChild(groupPosition, childPosition);
					String link = item.get("link");
					showMatchDetails(link);
				}
			} catch (Exception ex) {
				Tools.logThrowable(getActivity(), "FragmentLiveScores - livescorematchocl", ex);
			}
			// The click is always reported as handled, even when the view is gone or an error was
			// logged.
			return true;
		}
	};

	/**
	 * Builds the adapter data as two parallel lists: groupData holds one header map per group, and
	 * childData at the same index holds that group's rows. It also keeps the user's scroll
	 * position and the open groups across the rebuild.
	 */
	private void displayMatches(final View view, ArrayList<LiveMatch> matches) {
		//take the matches, and display in the expandlistview

		try {
			// A null list is reported as a connection error, but only while the fragment is
			// attached, because getActivity and getResources need it.
			if (matches == null) {
				//internet connection failed error
				if (isAdded())
					Toast.makeText(getActivity(), getResources().getString(R.string.ErrorConnection), Toast.LENGTH_LONG).show();
				return;
			}

			List<ArrayList<HashMap<String, String>>> childData;
			childData = new ArrayList<ArrayList<HashMap<String, String>>>();

			List<HashMap<String, String>> groupData = new ArrayList<HashMap<String, String>>();
			ArrayList<HashMap<String, String>> children = new ArrayList<HashMap<String, String>>();
			groupNames = "";
			if (matches.size() == 0) {
				//dont process if no items found
			} else {
				DataHelper dh = DataHelper.getInstance(getActivity());
				ArrayList<String> hiddenCompetitions = dh.getHiddenLiveCompetitions();

				ArrayList<LiveMatch> followedMatches = new ArrayList<LiveMatch>();
				for (LiveMatch lm : matches) {
					// A match counts as watched when matchWatchedFixture returns anything other
					// than -1.
					if (lm != null && Tools.matchWatchedFixture(getActivity(), lm, userPoints, followedTeams) != -1)
						followedMatches.add(lm);
				}

				String lastgroup = "";
				//if we have some 'followed' matches, we need to add a item for them
				if (followedMatches.size() > 0) {
					// The shared children list becomes the favourite group's rows and is filled by
					// the loop below.
					childData.add(children);

					HashMap<String, String> groupItem = new HashMap<String, String>();
					groupItem.put("GroupItem", "FAVOURITE");
					// Setting lastgroup to FAVOURITE makes the first competition below start a new
					// children list instead of adding to the favourite rows.
					lastgroup = "FAVOURITE";
					groupData.add(groupItem);
					for (LiveMatch lm : followedMatches) {
						HashMap<String, String> child = new HashMap<String, String>();

						child.put("link", lm.link);
						child.put("time", lm.kickoff);
						child.put("hometeam", String.valueOf(lm.homeTeam));
						child.put("awayteam", String.valueOf(lm.awayTeam));
						if (lm.hasScore) {
							child.put("homescore", String.valueOf(lm.homeScore));
							child.put("awayscore", String.valueOf(lm.awayScore));
						} else if (lm.postponed) {
							child.put("homescore", "P");
							child.put("awayscore", "P");
						} else {
							child.put("homescore", "");
							child.put("awayscore", "");
						}
						// A non-negative result is shown as points, and -1 gives an empty cell.
						int points = Tools.matchWatchedFixture(getActivity(), lm, userPoints, followedTeams);
						if (points >= 0)
							child.put("points", String.valueOf(points));
						else
							child.put("points", "");
						//populate newScoreImage
						child.put("newscore", getNewScore(lm));

						children.add(child);
					}
				}

				// Watched matches are also listed again under their own competition here. A group
				// starts each time the competition differs from the previous match, so a
				// competition that appears in two separate runs gets two headers.
				for (LiveMatch lm : matches) {
					if (lm != null) {

						//skip hidden competitions
						if (Collections.binarySearch(hiddenCompetitions, lm.competition, new LiveMatch.TeamNameComparator(lm.competition)) >= 0)
							continue;

						if (!lastgroup.equals(lm.competition)) {
							// When lastgroup is empty there is no favourite group, so the first
							// competition reuses the initially empty children list instead of
							// allocating another.
							if (!lastgroup.equals("")) {
								children = new ArrayList<HashMap<String, String>>();
							}

							childData.add(children);

							HashMap<String, String> curGroupMap = new HashMap<String, String>();

							curGroupMap.put("GroupItem", lm.competition);

							lastgroup = lm.competition;
							groupData.add(curGroupMap);
							//save this competition name
							if (groupNames.equals(""))
								groupNames += lm.competition;
							else
								groupNames += "|" + lm.competition;
						}

						HashMap<String, String> child = new HashMap<String, String>();

						child.put("link", lm.link);
						child.put("time", lm.kickoff);
						child.put("hometeam", String.valueOf(lm.homeTeam));
						child.put("awayteam", String.valueOf(lm.awayTeam));
						if (lm.hasScore) {
							child.put("homescore", String.valueOf(lm.homeScore));
							child.put("awayscore", String.valueOf(lm.awayScore));
						} else if (lm.postponed) {
							child.put("homescore", "P");
							child.put("awayscore", "P");
						} else {
							child.put("homescore", "");
							child.put("awayscore", "");
						}
						//populate what score, if any, what was chosen
						int points = Tools.matchWatchedFixture(getActivity(), lm, userPoints, followedTeams);
						if (points >= 0)
							child.put("points", String.valueOf(points));
						else
							child.put("points", "");
						//populate comparison of newScore line
						child.put("newscore", getNewScore(lm));

						children.add(child);
					}
				}
			}

			if (groupData.size() > 0) {
				noMatchesView.setVisibility(View.GONE);
			} else {
				noMatchesView.setVisibility(View.VISIBLE);
			}

			String[] groupFrom = new String[]{"GroupItem"};
			int[] groupTo = new int[]{R.id.GroupName};

			String[] childFrom = new String[]{"hometeam", "awayteam", "homescore", "awayscore", "time"};
			int[] childTo = new int[]{
					R.id.HomeTeam, R.id.AwayTeam, R.id.HomeScore, R.id.AwayScore, R.id.Time
			};

			// Returns after updating the no-matches label but before touching the list when there
			// is no view.
			if (view == null)
				return;

			ExpandableListView ll = (ExpandableListView) view.findViewById(R.id.lvlivescores);
			//save the scroll position
			int pos = ll.getFirstVisiblePosition();
			View v = ll.getChildAt(0);
			// The first visible row's top offset, together with its position, lets
			// setSelectionFromTop put the list back at the same pixel.
			int top = (v == null) ? 0 : v.getTop();
			//save the group expanded positions
			List<String> expandedGroups = new ArrayList<String>();
			if (ll.getExpandableListAdapter() != null) {
				for (int i = 0 ; i < ll.getExpandableListAdapter().getGroupCount() ; i++) {
					if (ll.isGroupExpanded(i)) {
						// Expanded groups are remembered by their header text rather than by
						// index, because the new data may add, remove or reorder groups.
						View vt = ll.getExpandableListAdapter().getGroupView(i, true, null, null);
						TextView grp = (TextView) vt.findViewById(R.id.GroupName);
						expandedGroups.add(grp.getText().toString());
					}
				}
			}
			// Sorted so binarySearch can be used when the groups are expanded again.
			Collections.sort(expandedGroups);


			// A new adapter is set on every redraw, which collapses all groups and resets the
			// scroll. The code after this restores both.
			ll.setAdapter(new AdapterLiveScore(
					getActivity(), groupData, R.layout.lvlivematchheader,
					groupFrom, groupTo, childData,
					R.layout.lvlivematches, childFrom, childTo, followedTeams)
			);

			//restore previous scroll position
			ll.setSelectionFromTop(pos, top);

			//re-apply expanded group views
			if (ll.getExpandableListAdapter() != null) {
				for (int i = 0 ; i < ll.getExpandableListAdapter().getGroupCount() ; i++) {
					//get the text of this group
					View vt = ll.getExpandableListAdapter().getGroupView(i, true, null, null);
					TextView grp = (TextView) vt.findViewById(R.id.GroupName);
					String grpName = grp.getText().toString();
					// A group is expanded again only if a group with the same header text was open
					// before, for example "League" open before a refresh stays open after it.
					if (Collections.binarySearch(expandedGroups, grpName) >= 0) {
						ll.expandGroup(i);
					}
				}
			}
			//handle when user click on match item
			ll.setOnChildClickListener(this.childClickListener);
			//register for context menu (to follow / hide using contextmenu)
			registerForContextMenu(ll);
		} catch (Exception ex) {
			Tools.logThrowable(getActivity(), "FragmentLiveScores - RefreshLiveData", ex);
		}
	}

	private void showMatchDetails(final String link) {

		try {
			final Intent i = createDetailsIntent(getActivity());
			i.putExtra("link", link);
			startActivity(i);
		} catch (Exception ex) {
			Tools.logThrowable(getActivity(), "FragmentLiveScores - ShowMatchDetails", ex);
		}

	}

	/**
	 * Protected, so a subclass can point the details screen at another activity.
	 */
	protected Intent createDetailsIntent(Context context) {
		return new Intent(context, FormMatchDetails.class);
	}

	/**
	 * Only reloads the data. The new values are used the next time displayMatches runs, for
	 * example through showLiveData.
	 */
	public void reloadFollowedData() {
		//re-read followed teams and recent matches
		DataHelper dh = DataHelper.getInstance(getActivity());
		if (dh != null) {
			userPoints = dh.getRecentMatches();
			followedTeams = dh.getCustomLiveTeams(true);
		}
	}

	/**
	 * Returns "true" or "false" as text because it is stored in the row map. It binary-searches
	 * previousMatches with matchComparator, so that list must be sorted with the same comparator.
	 */
	private String getNewScore(LiveMatch lm) {
		try {
			if (previousMatches != null) {
				int pos = Collections.binarySearch(previousMatches, lm, matchComparator);
				if (pos >= 0) {
					LiveMatch prev = previousMatches.get(pos);
					// A live match is flagged when its score changed, for example 1-0 before and
					// 2-0 now. A match that was live and is no longer live is flagged as just
					// finished. The same live score, such as 1-0 both times, is not flagged.
					if ((prev.live && lm.live && (prev.homeScore != lm.homeScore || prev.awayScore != lm.awayScore))
							|| (prev.live && !lm.live)) {
						return "true";
					} else {
						return "false";
					}
				} else {
					// A match that was not in the previous list is flagged only if it is live now.
					if (lm.live)
						return "true";
					else
						return "false";
				}
			} else {
				if (lm.live)
					return "true";
				else
					return "false";
			}
		} catch (Exception ex) {
			Tools.logThrowable(getActivity(), "getNewScore", ex);
			// Any failure falls back to not flagging the score.
			return "false";
		}
	}
}
