/*
 * Shows one knockout cup draw as a list in which each row pairs a tie from the first round group
 * with up to two linked ties from the following group. Draws come from DataHelper.getCupDraws by
 * offset, and refreshCupDraw splits each list into groups and labels them by size. It then builds
 * one string map per row for CupAdapter and stores the same rows in cupRounds, so that a click can
 * open FormCupMatchDetails for the chosen tie. The two round buttons step drawOffset up or down,
 * while pull-to-refresh and onResume reload when the host or the background service has newer
 * data. lastUpdate holds the time of the last render and is kept across state saves.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormCupMatchDetails;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.adapters.CupAdapter;
import com.zenlara.android.scorepredict.model.CupDraw;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public final class CupFragment extends Fragment {

	/**
	 * Each inner list is one displayed row: index 0 is a tie of the first group, and indexes 1 and
	 * 2 are linked ties from the second group. Row order matches the adapter's list, and
	 * matchClickListener indexes this list by row.
	 */
	private ArrayList<ArrayList<CupDraw>> cupRounds;
	/**
	 * Sent unchanged as the "cupoffset" extra when a match is opened.
	 */
	private int cupOffset = 0;
	/**
	 * Offset passed to getCupDraws: populateData sets it to 0, each SemiRound click adds 1 when
	 * that draw is non-empty, and each FinalRound click subtracts 1, down to 0.
	 */
	private int drawOffset = 0;

	/**
	 * Local time of the last render, or a restored time; while it is null, onResume never reloads.
	 */
	private Calendar lastUpdate = null;

	private SwipeRefreshLayout swipeContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// If wiring the views throws, the failure is logged and the inflated view is still
		// returned, without listeners.
		View V = inflater.inflate(R.layout.screencup, container, false);

		try {
			swipeContainer = (SwipeRefreshLayout) V
					.findViewById(R.id.swipeContainer);

			// Setup refresh listener which triggers new data loading
			swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {

					// Only a FormMainPage host reloads; the spinner is cleared later by
					// refreshCupDraw or stopRefreshing.
					final FragmentActivity activity = getActivity();
					if (activity instanceof FormMainPage) {
						((FormMainPage) activity).refreshData();
					}
				}
			});
			// Configure the refreshing colors
			swipeContainer.setColorSchemeResources(
					android.R.color.holo_red_light,
					android.R.color.holo_blue_bright,
					android.R.color.holo_green_light,
					android.R.color.holo_orange_light);

			// Assign event handlers
			Button btnSemi = (Button) V.findViewById(R.id.SemiRound);
			// SemiRound moves to the next draw offset, and FinalRound below moves back.
			btnSemi.setOnClickListener(semiRoundClickListener);

			Button btnFinal = (Button) V.findViewById(R.id.FinalRound);
			btnFinal.setOnClickListener(finalRoundClickListener);

		} catch (Exception ex) {
			Tools.logThrowable(getActivity(), "FragmentCup - onCreateView", ex);
		}

		return V;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Every new view starts at draw offset 0.
		populateData(view);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (isAdded()) {
			if (!isDetached()) {

				Calendar dtServiceUpdate = Tools.getLastUpdate(getActivity());

				// Refresh if the service has updated the data since it was
				// last loaded here
				if (lastUpdate != null) {
					// Reload only if the service's update time is later than this fragment's last
					// render or restored time.
					if (dtServiceUpdate.after(lastUpdate)) {
						// we need to refresh
						Tools.saveLogEntry(getActivity(), "FragmentCup",
								"onResume - Refreshing after update from service");
						populateData(getView());
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save the time of the last update...
		if (lastUpdate != null) {

			// Stored as epoch milliseconds; when lastUpdate is null, nothing is saved and the
			// restore step leaves the field as it is.
			savedInstanceState.putLong("mLastUpdated", lastUpdate.getTime()
					.getTime());

		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Check if we have a saved state...
		if (savedInstanceState != null) {
			// This runs after onViewCreated, so a restored time replaces the render time set by
			// populateData, and onResume then reloads if the service updated after the saved time.
			if (savedInstanceState.containsKey("mLastUpdated")) {
				long savedMillis = savedInstanceState.getLong("mLastUpdated");

				Calendar cal = new GregorianCalendar();
				cal.setTime(new Date(savedMillis));
				lastUpdate = cal;

			}
		}
	}

	private void populateData(View V) {

		try {
			// Fetch Draw details for the first draw
			resetDrawOffset(0);
			refreshCupDraw(V, DataHelper.getInstance(getActivity())
					.getCupDraws(0));

		} catch (Exception ex) {
			Tools.logThrowable(getActivity(), "FragmentCup - populateData", ex);
		}
	}

	public void refreshDraw(ArrayList<CupDraw> listCups) {
	    try {
			// getView may be null here, in which case refreshCupDraw changes nothing.
			if (getActivity() != null) {
				refreshCupDraw(getView(), listCups);
			}
		} catch (Exception ex) {
			Tools.logThrowable(getActivity(), "FragmentCup - RefreshCupDraw", ex);
		}
	}

	private void refreshCupDraw(View V, ArrayList<CupDraw> listCups) {

		FragmentActivity activity = null;
		try {
			activity = getActivity();
			// With a null list or view, nothing is redrawn, lastUpdate is not touched and the
			// spinner keeps running.
			if (listCups != null && V != null) {
				try {

					final int myTeamID = Tools.getUserId(activity);

					// Set before rendering, so a render that later fails still counts as loaded
					// for onResume.
					lastUpdate = new GregorianCalendar();

					int iRoundID = 0;
					int iCnt = 0;
					boolean bFinalRound = false;
					boolean bSemiRound = false;

					ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

					// An empty list shows the starting-soon message and gives the list an empty
					// adapter; button labels and dates keep their old values.
					if (listCups.size() == 0) {
						// There's no Cup draw information available. Perhaps
						// the Cup has not started yet.

						V.findViewById(R.id.CupStartingSoon).setVisibility(
								View.VISIBLE);

					} else {
						V.findViewById(R.id.CupStartingSoon).setVisibility(
								View.GONE);

						// The round of the first entry decides where the first group ends.
						iRoundID = listCups.get(iCnt).round;

						ArrayList<ArrayList<CupDraw>> rounds = new ArrayList<ArrayList<CupDraw>>();

						Date dtFinalDate = null;
						Date dtSemiDate = null;

						int iTieCount = 0;

						// Each tie up to the first change of round becomes its own row.
						// iTieCount ends up as the number of ties in that group.
						do {
							// The date of the first tie is the date of this
							// round
							if (dtFinalDate == null) {
								dtFinalDate = listCups.get(iCnt).startDate;
							}
							ArrayList<CupDraw> lstDraw = new ArrayList<CupDraw>();
							lstDraw.add(listCups.get(iCnt));
							rounds.add(lstDraw);

							iCnt++;
							iTieCount++;

						} while (iCnt < listCups.size()
								&& listCups.get(iCnt).round == iRoundID);

						// The number of ties is rounded up to the next power
						// of two, e.g. 7 ties give a round of 16

						int iRoundSize = (int) Math.pow(2,
								(Math.ceil(Math.log((2 * iTieCount))
										/ Math.log(2))));

						// strTitle labels the FinalRound button for the first group, and
						// strQuarterFinals labels the SemiRound button for the second group,
						// naming a round with twice as many teams.
						String strTitle = "";
						String strQuarterFinals = "";

						// Ties are doubled before rounding: 1 tie gives 2 (final), 2 ties give 4
						// (semi-final), 3 ties give 6, which rounds to 8 (quarter-final), and 5
						// ties give 10, which rounds to 16 and falls to default.
						switch (iRoundSize) {
						case 2: {
							// This is the final round
							strTitle = getString(R.string.Final);
							strQuarterFinals = getString(R.string.SemiFinal);

							// Only the final group can set champion flags in the row maps below.
							bFinalRound = true;
							break;
						}
						case 4: {
							// This is the semi-final round
							strTitle = getString(R.string.SemiFinal);
							strQuarterFinals = getString(R.string.QuarterFinal);

							break;
						}
						case 8: {
							// This is the quarter-finals round
							strTitle = getString(R.string.QuarterFinal);
							strQuarterFinals = getString(R.string.RoundOf)
									+ " "
									+ String.valueOf(iRoundSize * 2);

							break;
						}
						default: {
							// Any earlier round
							strTitle = getString(R.string.RoundOf)
									+ " "
									+ String.valueOf(iRoundSize);
							strQuarterFinals = getString(R.string.RoundOf)
									+ " "
									+ String.valueOf(iRoundSize * 2);
						}
						}

						// A second group exists only when entries remain after the first group;
						// its first entry supplies the SemiRound date.
						if (iCnt < listCups.size()) {

							// Proceed to the Semis...
							dtSemiDate = listCups.get(iCnt).startDate;

							// For each row, at most 2 × iTieCount entries after the first
							// group are scanned (4 ties scan 8), clipped to the list end. Each
							// scan stops at the first tie containing the team, so a row gains at
							// most one tie per team. A team with no match adds nothing.
							for (ArrayList<CupDraw> lst : rounds) {

								// Find the tie of the next round that
								// involves the home team.
								for (int i = iCnt; i < iCnt
										+ (iTieCount * 2)
										&& i < listCups.size(); i++) {

									// Look for the home team id in here...
									if (lst.get(0).homeUid == listCups.get(i).homeUid
											|| lst.get(0).homeUid == listCups
													.get(i).awayUid) {

										// found a semi-final related to this q.
										// final
										lst.add(listCups.get(i));
										break;
									}
								}
								// Find the tie of the next round that
								// involves the away team.
								for (int i = iCnt; i < iCnt
										+ (iTieCount * 2)
										&& i < listCups.size(); i++) {

									// Look for the away team id in here...
									if (lst.get(0).awayUid == listCups.get(i).homeUid
											|| lst.get(0).awayUid == listCups
											.get(i).awayUid) {

										// found a semi-final related to this q.
										// final
										lst.add(listCups.get(i));
										break;
									}
								}
							}
							V.findViewById(R.id.SemiRound).setVisibility(
									View.VISIBLE);
							// Tells CupAdapter that the rows carry second-group ties.
							bSemiRound = true;
						} else {
							// With no second group, no row gains linked ties and the SemiRound
							// button is hidden.
							V.findViewById(R.id.SemiRound).setVisibility(
									View.GONE);
						}

						// For example, a start date is shown as day plus short month name in the
						// device locale.
						SimpleDateFormat simpleFormat = new SimpleDateFormat(
								"dd MMM", Locale.getDefault());
						((Button) V.findViewById(R.id.FinalRound))
								.setText(strTitle);
						((Button) V.findViewById(R.id.SemiRound))
								.setText(strQuarterFinals);
						// Populate the dates
						if (dtFinalDate == null) {
							((TextView) V.findViewById(R.id.FinalRoundDates))
									.setText("");
						} else {
							((TextView) V.findViewById(R.id.FinalRoundDates))
									.setText(simpleFormat.format(dtFinalDate));
						}
						if (dtSemiDate != null) {
							((TextView) V.findViewById(R.id.SemiRoundDates))
									.setText(simpleFormat.format(dtSemiDate));
						} else {
							((TextView) V.findViewById(R.id.SemiRoundDates))
									.setText("");
						}

						// Rows highlight the user's team in GREEN only for registered users.
						final boolean useHighlighting = Tools
								.isUserRegistered(activity);

						for (ArrayList<CupDraw> lst : rounds) {

							HashMap<String, String> map = new HashMap<String, String>();

							map.put("FHomeChamp", lst.get(0).homeChamp ? "1" : "0");
							map.put("FHomeTeam", lst.get(0).homeUserName);

							// Champion flags are set only in the final group once remainingMatches
							// is 0; any winner id other than homeUid marks the away side.
							if (bFinalRound && lst.get(0).remainingMatches == 0) {

								// If we are on the final round, and there is
								// information about the Cup's winner, display it
								if (lst.get(0).winner == lst.get(0).homeUid) {
									// The Home team was the winner.
									map.put("homeChampion", "1");
									map.put("awayChampion", "0");
								} else {
									map.put("homeChampion", "0");
									map.put("awayChampion", "1");
								}

							} else {
								map.put("homeChampion", "0");
								map.put("awayChampion", "0");
							}

							// Check if this is MY team...

							if (lst.get(0).homeUid == myTeamID && useHighlighting) {
								map.put("FHomeMyTeam", "GREEN");
							} else {
								map.put("FHomeMyTeam", "");
							}

							if (lst.get(0).awayUid == myTeamID && useHighlighting) {
								map.put("FAwayMyTeam", "GREEN");
							} else {
								map.put("FAwayMyTeam", "");
							}

							// An awayUid of -1 marks a tie without a scored opponent: the away
							// name is still shown, but both points fields are blank.
							if (lst.get(0).awayUid == -1) {
								map.put("FAwayChamp", "0");
								map.put("FAwayTeam", lst.get(0).awayUserName);
								map.put("FAwayPts", "");
								map.put("FHomePts", "");
							} else {
								map.put("FAwayChamp", lst.get(0).awayChamp ? "1" : "0");
								map.put("FAwayTeam", lst.get(0).awayUserName);
								map.put("FAwayPts",
										String.valueOf(lst.get(0).awayPts));
								map.put("FHomePts",
										String.valueOf(lst.get(0).homePts));
							}

							// Index 1 is the home team's linked tie, but if the home team had
							// none, the away team's tie takes index 1, so S1 and S2 are not fixed
							// to home and away.
							if (lst.size() > 1) {
								map.put("S1HomeChamp", lst.get(1).homeChamp ? "1" : "0");
								map.put("S1HomeTeam", lst.get(1).homeUserName);

								// Check if this is MY team...

								if (lst.get(1).homeUid == myTeamID && useHighlighting) {
									map.put("S1HomeMyTeam", "GREEN");
								} else {
									map.put("S1HomeMyTeam", "");
								}

								if (lst.get(1).awayUid == myTeamID && useHighlighting) {
									map.put("S1AwayMyTeam", "GREEN");
								} else {
									map.put("S1AwayMyTeam", "");
								}

								if (lst.get(1).awayUid == -1) {
									map.put("S1AwayChamp", "0");
									map.put("S1AwayTeam", lst.get(1).awayUserName);
									map.put("S1AwayPts", "");
									map.put("S1HomePts", "");
								} else {
									map.put("S1AwayChamp",
											lst.get(1).awayChamp ? "1" : "0");
									map.put("S1AwayTeam", lst.get(1).awayUserName);
									map.put("S1AwayPts",
											String.valueOf(lst.get(1).awayPts));
									map.put("S1HomePts",
											String.valueOf(lst.get(1).homePts));
								}

								// A user with a bye in the round before has no tie there.
								if (lst.size() > 2) {
									map.put("S2HomeChamp", lst.get(2).homeChamp ? "1" : "0");
									map.put("S2HomeTeam", lst.get(2).homeUserName);

									// Check if this is MY team...

									if (lst.get(2).homeUid == myTeamID && useHighlighting) {
										map.put("S2HomeMyTeam", "GREEN");
									} else {
										map.put("S2HomeMyTeam", "");
									}

									if (lst.get(2).awayUid == myTeamID && useHighlighting) {
										map.put("S2AwayMyTeam", "GREEN");
									} else {
										map.put("S2AwayMyTeam", "");
									}

									if (lst.get(2).awayUid == -1) {
										map.put("S2AwayChamp", "0");
										map.put("S2AwayTeam", lst.get(2).awayUserName);
										map.put("S2AwayPts", "");
										map.put("S2HomePts", "");
									} else {
										map.put("S2AwayChamp",
												lst.get(2).awayChamp ? "1" : "0");
										map.put("S2AwayTeam", lst.get(2).awayUserName);
										map.put("S2AwayPts",
												String.valueOf(lst.get(2).awayPts));
										map.put("S2HomePts",
												String.valueOf(lst.get(2).homePts));

									}
								} else {
									// With one linked tie, the S2 names and points are absent from
									// the map and only the S2 champion flags are set to "0".
									map.put("S2HomeChamp", "0");
									map.put("S2AwayChamp", "0");
								}
							} else {
								// The Semi-final round is not there...
								map.put("S1HomeChamp", "0");
								map.put("S1AwayChamp", "0");
								map.put("S2HomeChamp", "0");
								map.put("S2AwayChamp", "0");
							}

							list.add(map);

							// The same rows list is assigned on each pass; an empty input never
							// reaches here, so cupRounds keeps the previous rows.
							cupRounds = rounds;
						}
					}

					// Keys and view ids pair by position, e.g. "S1HomePts" goes to txtSTP1; other
					// map keys reach CupAdapter only through the maps in list.
					String[] from = { "FHomeTeam", "FAwayTeam", "FHomePts",
							"FAwayPts", "S1HomeTeam", "S1AwayTeam", "S1HomePts",
							"S1AwayPts", "S2HomeTeam", "S2AwayTeam",
							"S2HomePts", "S2AwayPts" };

					// Ids of views in lvcupdraw
					int[] to = { R.id.txtFTN1, R.id.txtFTN2, R.id.txtFTP1,
							R.id.txtFTP2, R.id.txtSTN1, R.id.txtSTN2,
							R.id.txtSTP1, R.id.txtSTP2, R.id.txtSTN3,
							R.id.txtSTN4, R.id.txtSTP3, R.id.txtSTP4

					};

					CupAdapter adapter = new CupAdapter(activity, list,
							R.layout.lvcupdraw, from, to, bSemiRound,
							this.matchClickListener);

					((ListView) V.findViewById(R.id.lvcupdraw))
							.setAdapter(adapter);
					// Clears the pull-to-refresh spinner once a draw has been rendered.
					if (swipeContainer.isRefreshing()) {
						swipeContainer.setRefreshing(false);
					}
				} catch (Exception ex) {
					Tools.logThrowable(activity, "FragmentCup.refreshCupDraw",
							ex);
				}
			}
		} catch (Exception ex) {
			Tools.logThrowable(activity, "FragmentCup.refreshCupDraw",
					ex);
		}
		}

	private void showNextDraw() {

		try {
			FragmentActivity activity = getActivity();
			// The offset is raised before fetching and rolled back on a null or empty result; if
			// getCupDraws throws, the raised value stays.
			drawOffset++;

			ArrayList<CupDraw> listCups = DataHelper.getInstance(activity).getCupDraws(drawOffset);

			if (listCups != null && listCups.size() != 0) {
				// Load the fixtures...
				refreshDraw(listCups);

			} else {
				drawOffset--;
			}

		} catch (Exception ex) {
			Tools.logThrowable(getActivity(), "FragmentCup.cupdrawLTRFling", ex);
		}

	}

	private void showPreviousDraw() {
		FragmentActivity activity = getActivity();
        try {
			// The offset never goes below 0; an empty result here is still rendered, showing the
			// starting-soon message.
			if (drawOffset > 0) {

				drawOffset--;

				ArrayList<CupDraw> listCups = DataHelper.getInstance(activity).getCupDraws(drawOffset);
				refreshDraw(listCups);
			}
		} catch (Exception ex) {
			Tools.logThrowable(activity,
					"FragmentCup.cupdrawRTLFling", ex);
		}
	}

	private View.OnClickListener matchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// The tag is read as the row index into cupRounds.
				int iR = (Integer) v.getTag();

				int viewId = v.getId();
				int iTie;

				iTie = 0;
				// Tie index by view: llSemi1 gives 1, llSemi2 gives 2, and llFinal or any other
				// view gives 0. A row with fewer entries throws IndexOutOfBoundsException, which
				// is logged.
				if (viewId == R.id.llSemi1) {
					iTie = 1;
				}
				if (viewId == R.id.llSemi2) {
					iTie = 2;
				}
				if (viewId == R.id.llFinal) {
					iTie = 0;
				}

				// Before the first non-empty render, clicks do nothing.
				if (cupRounds != null) {
					CupDraw draw = cupRounds.get(iR).get(iTie);

					Intent myIntent = new Intent();
					myIntent.setClass(getActivity(), FormCupMatchDetails.class);
					myIntent.putExtra("cupoffset", CupFragment.this.cupOffset);
					myIntent.putExtra("round", draw.round);
					myIntent.putExtra("position", draw.position);
					myIntent.putExtra("hometeam", draw.homeUserName);
					myIntent.putExtra("awayteam", draw.awayUserName);
					myIntent.putExtra("hometeamid", draw.homeUid);
					myIntent.putExtra("awayteamid", draw.awayUid);
					myIntent.putExtra("hometeamscore", draw.homePts);
					myIntent.putExtra("awayteamscore", draw.awayPts);
					CupFragment.this.startActivity(myIntent);

				}
			} catch (Exception ex) {
				Tools.logThrowable(getActivity(),
						"FragmentCup.cupMatchDetailsOCL", ex);
			}
		} };

	private View.OnClickListener semiRoundClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CupFragment.this.showNextDraw();
		} };

	private View.OnClickListener finalRoundClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            CupFragment.this.showPreviousDraw();
		}
	};

	/**
	 * Only sets the offset; it does not load anything.
	 */
	public void resetDrawOffset(int newOffset) {
		this.drawOffset = newOffset;
	}

	public void stopRefreshing() {
		try {
			// Posting queues the change on the view's UI thread, so this can be called from any
			// thread; calling it before the view exists throws, and the outer catch logs it.
			swipeContainer.post(new Runnable() {
				@Override
				public void run() {
					try {
						swipeContainer.setRefreshing(false);

					} catch (Exception ex) {
						Tools.logThrowable(getActivity(),
								"FragmentCup.stopRefreshing()", ex);
					}
				} });
		} catch (Exception ex) {
			Tools.logThrowable(getActivity(), "FragmentCup.stopRefreshing()", ex);
		}
	}
}
