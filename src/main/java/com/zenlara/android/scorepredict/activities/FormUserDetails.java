/*
 * Shows one player's profile in four sections: headline stats, the five most recent prediction
 * scores, a league history table and a cup history table. onCreate reads UserID and UserName from
 * the intent extras, shows the name at once, then calls loadData. loadData starts four background
 * threads, and each one fetches one section through WebInterface and stores it in its own field.
 * Each thread then sends an empty message to its own Handler, which reads that field on the UI
 * thread and fills the views, so the sections appear in whatever order their requests finish. A
 * request that returns an error shows a toast instead and leaves its section as laid out.
 */
package com.zenlara.android.scorepredict.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.model.TeamStats;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.ListResult;
import com.zenlara.android.scorepredict.tools.LoginResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FormUserDetails extends AppCompatActivity
{
	/**
	 * Zero means no id was given; the details request then falls back to looking the user up by
	 * name.
	 */
	private int userId;

	private String userName;

	/**
	 * Each of these four fields is written by one worker thread and read by the matching handler,
	 * and stays null until its request succeeds, which is why every handler returns early on null.
	 */
	private TeamStats userDetails;

	private ArrayList<Integer> latestPoints;

	/**
	 * Each row in the league history uses these indexes: 0 is the year, 1 is the 1-based month, 2
	 * is passed to Tools.getFlagResource, 3 is the domestic position, 4 is a zero-based league
	 * level shown as value + 1, 5 is 1 when a world league position exists, and 6 is that world
	 * position.
	 */
	private ArrayList<Integer[]> leagueHistory;

	/**
	 * Each row in the cup history uses these indexes: 0 is the year, 1 is the 1-based month, 4
	 * equal to 1 means the cup was won, and the values at 2 and 3 decide the round label.
	 */
	private ArrayList<Integer[]> cupHistory;

	/****************************************************************************************
	 * Creates a new FormUserDetails
	 **************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		setContentView(R.layout.screenuserdetails);

		try
		{
			// If the intent carries no extras, this line throws, the catch below logs it, and
			// loadData is never reached.
			userId = this.getIntent().getExtras().getInt("UserID");
			userName = this.getIntent().getExtras().getString("UserName");

			// Shows the passed name before any request finishes; the details handler later
			// overwrites it with the name the server returns.
			if (userName != null)
				((TextView) findViewById(R.id.UserName)).setText(userName);

			loadData();
		}
		catch (Exception ex)
		{
			Tools.logThrowable(this, "FormUserDetails.onCreate", ex);
		}
	}

	/****************************************************************************************
	 * Handles a selected menu item.
	 *
	 * @param item   Menu item that has been selected
	 * @return       True if the item has been handled
	 **************************************************************************************/

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The up arrow closes the screen; any other item returns false so it is left to other
		// handlers.
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				finish();
				return true;
			}
			default:
			{
				return false;
			}
		}
	}

	/****************************************************************************************
	 * Loads details, latest points, league history and cup history in parallel threads.
	 **************************************************************************************/

	private void loadData()
	{
		Thread detailsThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					LoginResult<TeamStats> result = null;
					// The details request prefers the id when it is non-zero, while the three list
					// requests below prefer the name when it is non-null, so when both are given
					// the sections are looked up by different keys.
					if (userId != 0)
						result = WebInterface.getUserDetails(FormUserDetails.this, userId);
					else
						result = WebInterface.getUserDetailsByName(FormUserDetails.this, userName);
					if (result.error == ErrorCode.NoError)
					{
						userDetails = result.data;
						// The message carries no data; it only wakes the handler, which reads the
						// field assigned just above.
						Message msg = userDetailsHandler.obtainMessage();
						userDetailsHandler.sendMessage(msg);
					}
					else
						Tools.showErrorToast(FormUserDetails.this, result.error);
				}
				catch (Exception ex)
				{
					Tools.logThrowable(FormUserDetails.this, "FormUserDetails.refreshData1", ex);
				}
			}
		});
		detailsThread.setName("GetDetails");
		detailsThread.start();

		Thread latestThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					ListResult result = null;
					if (userName != null)
						result = WebInterface.getLastPredictionsByName(FormUserDetails.this, userName);
					else
						result = WebInterface.getLastPredictions(FormUserDetails.this, userId);
					if (result.error == ErrorCode.NoError)
					{
						latestPoints = result.data;
						Message msg = userLatestHandler.obtainMessage();
						userLatestHandler.sendMessage(msg);
					}
					else
						Tools.showErrorToast(FormUserDetails.this, result.error);
				}
				catch (Exception ex)
				{
					Tools.logThrowable(FormUserDetails.this, "FormUserDetails.refreshData2", ex);
				}
			}
		});
		latestThread.setName("GetLatest");
		latestThread.start();

		Thread leagueThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					ListResult result = null;
					if (userName != null)
						result = WebInterface.getLeagueHistoryByName(FormUserDetails.this, userName);
					else
						result = WebInterface.getLeagueHistory(FormUserDetails.this, userId);
					if (result.error == ErrorCode.NoError)
					{
						leagueHistory = result.data;
						Message msg = leagueHistoryHandler.obtainMessage();
						leagueHistoryHandler.sendMessage(msg);
					}
					else
						Tools.showErrorToast(FormUserDetails.this, result.error);
				}
				catch (Exception ex)
				{
					Tools.logThrowable(FormUserDetails.this, "FormUserDetails.refreshData3", ex);
				}
			}
		});
		leagueThread.setName("GetLeague");
		leagueThread.start();

		Thread cupThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					ListResult result = null;
					if (userName != null)
						result = WebInterface.getCupHistoryByName(FormUserDetails.this, userName);
					else
						result = WebInterface.getCupHistory(FormUserDetails.this, userId);
					if (result.error == ErrorCode.NoError)
					{
						cupHistory = result.data;
						Message msg = cupHistoryHandler.obtainMessage();
						cupHistoryHandler.sendMessage(msg);
					}
					else
						Tools.showErrorToast(FormUserDetails.this, result.error);
				}
				catch (Exception ex)
				{
					Tools.logThrowable(FormUserDetails.this, "FormUserDetails.refreshData4", ex);
				}
			}
		});
		cupThread.setName("GetCup");
		cupThread.start();
	}

	/**
	 * Runs on the thread that created the activity, so all the view updates for the headline stats
	 * happen there.
	 */
	private Handler userDetailsHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				if (userDetails == null)
					return;

				((TextView) (findViewById(R.id.UserName))).setText(userDetails.name);
				int resId = Tools.getFlagResource(userDetails.leagueId);
				// A resource id of 0 means no flag is available, so the image is cleared rather
				// than set.
				if (resId == 0)
					((ImageView) findViewById(R.id.League)).setImageDrawable(null);
				else
					((ImageView) findViewById(R.id.League)).setImageResource(resId);

				// Pads to three decimals, e.g. an average of 1.5 is shown as "1.500".
				DecimalFormat df = new DecimalFormat("0.000");

				((TextView) (findViewById(R.id.SeasonsActive))).setText(String.valueOf(userDetails.seasons));
				((TextView) (findViewById(R.id.HighestPosCountry))).setText(String.valueOf(userDetails.highestPosition));
				((TextView) (findViewById(R.id.HighestPosWorld))).setText(String.valueOf(userDetails.highestWorldPosition));
				((TextView) (findViewById(R.id.AveragePtsPerPred))).setText(df.format(userDetails.average));

				((TextView) (findViewById(R.id.TotalMatches))).setText(String.valueOf(userDetails.totalMatches));
				((TextView) (findViewById(R.id.TotalPoints))).setText(String.valueOf(userDetails.totalPoints));
				((TextView) (findViewById(R.id.DomesticTitles))).setText(String.valueOf(userDetails.domesticTitles));
				((TextView) (findViewById(R.id.WorldTitles))).setText(String.valueOf(userDetails.worldTitles));
				((TextView) (findViewById(R.id.CupWins))).setText(String.valueOf(userDetails.cupWins));

				// These rules show only the rows that still say something. With domesticTitles =
				// 0, the country position row is shown and both world rows are hidden. With 2
				// domestic titles and 0 world titles, the country position row is hidden and both
				// world rows are shown. With 2 domestic titles and 1 world title, only the world
				// titles row stays visible.
				if (userDetails.domesticTitles > 0)
					findViewById(R.id.HighestPosCountryRow).setVisibility(View.GONE);
				else
					findViewById(R.id.HighestPosCountryRow).setVisibility(View.VISIBLE);

				if ((userDetails.worldTitles > 0) || (userDetails.domesticTitles == 0))
					findViewById(R.id.HighestPosWorldRow).setVisibility(View.GONE);
				else
					findViewById(R.id.HighestPosWorldRow).setVisibility(View.VISIBLE);

				if (userDetails.domesticTitles == 0)
					findViewById(R.id.WorldTitlesRow).setVisibility(View.GONE);
				else
					findViewById(R.id.WorldTitlesRow).setVisibility(View.VISIBLE);
			}
			catch (Exception ex)
			{
				Tools.logThrowable(FormUserDetails.this, "FormUserDetails - userDetailsHandler", ex);
			}
		}
	};

	private Handler userLatestHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				if (latestPoints == null)
					return;

				// Fills up to five slots in list order and ignores any extra entries; with fewer
				// entries, the remaining slots keep their layout text.
				if (latestPoints.size() > 0)
					((TextView) (findViewById(R.id.Points1))).setText(latestPoints.get(0).toString());
				if (latestPoints.size() > 1)
					((TextView) (findViewById(R.id.Points2))).setText(latestPoints.get(1).toString());
				if (latestPoints.size() > 2)
					((TextView) (findViewById(R.id.Points3))).setText(latestPoints.get(2).toString());
				if (latestPoints.size() > 3)
					((TextView) (findViewById(R.id.Points4))).setText(latestPoints.get(3).toString());
				if (latestPoints.size() > 4)
					((TextView) (findViewById(R.id.Points5))).setText(latestPoints.get(4).toString());
			}
			catch (Exception ex)
			{
				Tools.logThrowable(FormUserDetails.this, "FormUserDetails - userLatestHandler", ex);
			}
		}
	};

	private Handler leagueHistoryHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				if (leagueHistory == null)
					return;

				TableLayout table = (TableLayout) findViewById(R.id.llLeagueHistory);

				assert table != null;

				// The header is inflated from the same row layout as the data rows so the columns
				// line up. Its world flag is made INVISIBLE rather than GONE so that the column
				// keeps its width.
				TableRow headerRow = (TableRow) LayoutInflater.from(FormUserDetails.this).inflate(R.layout.lvleaguehistory, null);

				TextView txtMonthYear = (TextView) (headerRow.findViewById(R.id.txtMonthYear));
				txtMonthYear.setText(getString(R.string.Month));
				txtMonthYear.setTypeface(null, Typeface.BOLD);

				TextView txtLeague = (TextView) (headerRow.findViewById(R.id.txtLeague));
				txtLeague.setText(getString(R.string.League));
				txtLeague.setTypeface(null, Typeface.BOLD);

				TextView txtPosition = (TextView) (headerRow.findViewById(R.id.txtPosition));
				txtPosition.setText(getString(R.string.DLPos));
				txtPosition.setTypeface(null, Typeface.BOLD);

				headerRow.findViewById(R.id.imgWorldLeague).setVisibility(View.INVISIBLE);

				TextView txtWorldPosition = (TextView) (headerRow.findViewById(R.id.txtWorldPosition));
				txtWorldPosition.setText(getString(R.string.WLPos));
				txtWorldPosition.setTypeface(null, Typeface.BOLD);

				// Rows are appended after whatever the table already holds.
				table.addView(headerRow);

				SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
				for (Integer[] history : leagueHistory)
				{
					// A new calendar starts at the current time. Setting day 1 first keeps the
					// month from rolling over, and Calendar months are zero-based, so a row of
					// [2016, 3, ...] becomes March and is shown as "Mar 2016" in an English
					// locale.
					GregorianCalendar cal = new GregorianCalendar();
					// Avoid rolling into the next month when today's day does not exist in the target month
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.YEAR, history[0]);
					cal.set(Calendar.MONTH, history[1] - 1);

					String month = monthFormat.format(cal.getTime());

					TableRow row = (TableRow) LayoutInflater.from(FormUserDetails.this).inflate(R.layout.lvleaguehistory, null);
					String monthYear = month + " " + history[0];
					((TextView) (row.findViewById(R.id.txtMonthYear))).setText(monthYear);

					((ImageView) (row.findViewById(R.id.imgLeague))).setImageResource(Tools.getFlagResource(history[2]));

					// The stored level is zero-based, so a value of 0 is shown as "League 1".
					String league = getResources().getString(R.string.League) + " " + String.valueOf(history[4] + 1);
					((TextView) (row.findViewById(R.id.txtLeague))).setText(league);

					((TextView) (row.findViewById(R.id.txtPosition))).setText(String.valueOf(history[3]));

					// Rows without a world league position hide both world columns with GONE, so
					// those cells take no space.
					if (history[5] == 1)
					{
						row.findViewById(R.id.imgWorldLeague).setVisibility(View.VISIBLE);
						row.findViewById(R.id.txtWorldPosition).setVisibility(View.VISIBLE);
						((TextView) (row.findViewById(R.id.txtWorldPosition))).setText(String.valueOf(history[6]));
					}
					else
					{
						row.findViewById(R.id.imgWorldLeague).setVisibility(View.GONE);
						row.findViewById(R.id.txtWorldPosition).setVisibility(View.GONE);
					}
					table.addView(row);
				}

				// Asks for a new layout pass so the table is measured again with the rows just
				// added.
				table.requestLayout();
			}
			catch (Exception ex)
			{
				Tools.logThrowable(FormUserDetails.this, "FormUserDetails - userLatestHandler", ex);
			}
		}
	};

	private Handler cupHistoryHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				if (cupHistory == null)
					return;

				TableLayout table = (TableLayout) findViewById(R.id.llCupHistory);

				assert table != null;

				// Built like the league table: a bold header row from the same row layout,
				// followed by one row per history entry.
				TableRow headerRow = (TableRow) LayoutInflater.from(FormUserDetails.this).inflate(R.layout.lvcuphistory, null);

				TextView txtMonthYear = (TextView) (headerRow.findViewById(R.id.txtMonthYear));
				txtMonthYear.setText(getString(R.string.Month));
				txtMonthYear.setTypeface(null, Typeface.BOLD);

				TextView txtRound = (TextView) (headerRow.findViewById(R.id.txtRound));
				txtRound.setText(getString(R.string.Round));
				txtRound.setTypeface(null, Typeface.BOLD);

				table.addView(headerRow);

				SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
				for (Integer[] history : cupHistory)
				{
					GregorianCalendar cal = new GregorianCalendar();
					// Avoid rolling into the next month when today's day does not exist in the target month
					cal.set(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.YEAR, history[0]);
					cal.set(Calendar.MONTH, history[1] - 1);

					String month = monthFormat.format(cal.getTime());

					TableRow row = (TableRow) LayoutInflater.from(FormUserDetails.this).inflate(R.layout.lvcuphistory, null);
					String monthYear = month + " " + history[0];
					((TextView) (row.findViewById(R.id.txtMonthYear))).setText(monthYear);

					String round;
					// The round label is chosen in this order: a win at index 4 gives "Won", equal
					// values at 2 and 3 give "RU", and otherwise the label comes from 2 raised to
					// (h[3] - h[2] + 1). For example, 3 and 4 give 4, which is "SF"; 1 and 3 give
					// 8, which is "QF"; 1 and 4 give 16, which is "Last 16".
					if (history[4] == 1)
						round = "Won";
					else if (history[2] == history[3])
						round = "RU";
					else
					{
						int rn = (int) Math.ceil(Math.pow(2.0D, (history[3] - history[2] + 1)));
						switch (rn)
						{
							case 8:
							{
								round = "QF";
								break;
							}
							case 4:
							{
								round = "SF";
								break;
							}
							default:
							{
								round = "Last " + rn;
							}
						}
					}
					((TextView) (row.findViewById(R.id.txtRound))).setText(round);

					table.addView(row);
				}

				table.requestLayout();
			}
			catch (Exception ex)
			{
				Tools.logThrowable(FormUserDetails.this, "FormUserDetails - userLatestHandler", ex);
			}
		}
	};
}
