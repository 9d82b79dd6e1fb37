/*
 * Builds the tab pages once the prediction league list is known. On a fresh start it then sends
 * the user to sign-up, or syncs their data and starts the background services. setupPages picks
 * the one-pager or two-pager layout by which pager id exists. page() finds live fragments by
 * class, so refreshData, showData and the menu and result handlers can push data into whichever
 * tabs exist. refreshData chains four downloads on a worker thread, stores them together and posts
 * showData back to the UI thread. The newMessages flag adds an action-bar item through
 * invalidateOptionsMenu.
 */
package com.zenlara.android.scorepredict.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.adapters.AdapterSPFragment;
import com.zenlara.android.scorepredict.adapters.AdapterSPFragment.PageLayout;
import com.zenlara.android.scorepredict.fragments.CupFragment;
import com.zenlara.android.scorepredict.fragments.LeagueFragment;
import com.zenlara.android.scorepredict.fragments.LiveScoresFragment;
import com.zenlara.android.scorepredict.fragments.LiveTableFragment;
import com.zenlara.android.scorepredict.fragments.MatchesFragment;
import com.zenlara.android.scorepredict.fragments.MessagesFragment;
import com.zenlara.android.scorepredict.fragments.WhatsNewFragment;
import com.zenlara.android.scorepredict.model.CupDraw;
import com.zenlara.android.scorepredict.model.DatedText;
import com.zenlara.android.scorepredict.model.LeagueTable;
import com.zenlara.android.scorepredict.model.Match;
import com.zenlara.android.scorepredict.model.Team;
import com.zenlara.android.scorepredict.model.UserMessage;
import com.zenlara.android.scorepredict.services.LiveScoreService;
import com.zenlara.android.scorepredict.services.ReminderService;
import com.zenlara.android.scorepredict.tools.BaseResponse;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.ListResult;
import com.zenlara.android.scorepredict.tools.LoginResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WakefulIntentService;
import com.zenlara.android.scorepredict.tools.WebInterface;
import com.zenlara.android.scorepredict.widgets.SSPWidget;
import com.zenlara.android.scorepredict.widgets.SSPWidgetSmall;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The main screen: the live scores, live tables, league, cup, matches and messages tabs, in one
 * pager on a phone or in two side by side on a large screen. It syncs the prediction data for the
 * tabs and starts every other screen.
 */
public class FormMainPage extends AppCompatActivity
{
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private static final int SIGNUP = 1;
	private static final int SETTINGS = 2;
	private static final int LIVE_FILTERS = 3;

	/**
	 * Menu item ids; they only need to differ from one another for the switch in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_NEW_MESSAGES = 1;
	private static final int MENU_STATS = 2;
	private static final int MENU_SETTINGS = 3;
	private static final int MENU_LIVE_FILTERS = 4;
	private static final int MENU_HELP = 5;
	private static final int MENU_CUP = 6;
	private static final int MENU_LOG = 7;
	private static final int MENU_SIGN_OUT = 8;

	/**
	 * The prediction leagues, read by the tabs' league spinners; filled before the tabs are made.
	 */
	public ArrayList<Team> leagues = new ArrayList<Team>();

	/**
	 * Read only by onCreateOptionsMenu; set by showNewMessages and cleared by hideNewMessages.
	 */
	private boolean newMessages = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screenmain);

		// The stored leagues are tried first, and the network is used only when none are stored.
		leagues.addAll(DataHelper.getInstance(this).getLeagues());
		if (leagues.isEmpty())
			new Thread(new Runnable()
			{
				public void run()
				{
					ListResult<Team> result = WebInterface.getLeagues(FormMainPage.this);
					// Leagues are stored and added only when the download succeeds and is
					// non-empty. setupPages runs either way, so the tabs still appear with an
					// empty league list after a failure.
					if (result.error == ErrorCode.NoError && result.data.size() > 0)
					{
						DataHelper.getInstance(FormMainPage.this).saveLeagues(result.data);
						leagues.addAll(result.data);
					}
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							setupPages();
						}
					});
				}
			}).start();
		else
			setupPages();

		// On recreation, such as after rotation, the pages are rebuilt above, but sign-up, sync,
		// services, what's new and housekeeping are skipped.
		if (savedInstanceState != null)
			return;

		if (!Tools.isUserRegistered(this))
			startActivityForResult(new Intent(this, FormSignup.class), SIGNUP);
		else
		{
			// The consent screen opens on top, and the sync and services start without waiting for
			// it.
			if (Tools.isConsentNeeded(this))
				startActivity(new Intent(this, FormAppConsent.class));
			refreshData();
			startServices(true);
		}
		showWhatsNew();
		runHousekeeping();
	}

	private void setupPages()
	{
		// Which layout was inflated decides the branch: R.id.pager exists only in the single-pager
		// layout.
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		if (pager != null)
			setupPager(pager, (TabLayout) findViewById(R.id.sliding_tabs), PageLayout.Full, new Fragment[]{new LiveScoresFragment(),
					new LiveTableFragment(), new LeagueFragment(), new CupFragment(), new MatchesFragment(), new MessagesFragment()});
		else
		{
			setupPager((ViewPager) findViewById(R.id.pagerLeft), (TabLayout) findViewById(R.id.tabsLeft), PageLayout.Left,
					new Fragment[]{new LiveScoresFragment(), new LiveTableFragment()});
			// Kept in pager so the post below runs on the right-hand pager in the two-pager
			// layout.
			pager = (ViewPager) findViewById(R.id.pagerRight);
			setupPager(pager, (TabLayout) findViewById(R.id.tabsRight), PageLayout.Right,
					new Fragment[]{new LeagueFragment(), new CupFragment(), new MatchesFragment(), new MessagesFragment()});
		}

		// The pages exist once the pager has laid them out; the live scores then load.
		pager.post(new Runnable()
		{
			public void run()
			{
				LiveScoresFragment liveScores = page(LiveScoresFragment.class);
				if (liveScores != null)
					liveScores.refreshLiveData();
			}
		});
	}

	private void setupPager(ViewPager pager, TabLayout tabs, PageLayout layout, Fragment[] fragments)
	{
		// The same adapter also serves as the page-change listener added below.
		AdapterSPFragment adapter = new AdapterSPFragment(this, getSupportFragmentManager(), fragments, layout);
		// Every page stays alive, so the sync can hand its data to each of them.
		pager.setOffscreenPageLimit(fragments.length);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(adapter);
		// The tabs take their titles and count from the pager's adapter.
		tabs.setupWithViewPager(pager);
	}

	// The pager's adapter hands back the fragments it restored, so the pages are found by class.
	private <T extends Fragment> T page(Class<T> type)
	{
		// The list holds fragments from both pagers and any dialog fragment, and the first
		// instance of the class wins. The result is null when no such page exists yet, for example
		// when a sync finishes before setupPages has run; callers then skip that tab.
		for (Fragment fragment : getSupportFragmentManager().getFragments())
			if (type.isInstance(fragment))
				return type.cast(fragment);
		return null;
	}

	/**
	 * Downloads the league table, the month's matches, the new messages and the cup draw as the
	 * daily reminder does, stores them, and hands them to the tabs. Runs off the UI thread.
	 */
	public void refreshData()
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				DataHelper db = DataHelper.getInstance(FormMainPage.this);
				// Each download starts only after the previous one succeeded, so error ends up
				// holding the first failure or NoError.
				ErrorCode error;
				LoginResult<LeagueTable> table = WebInterface.getLeagueTable(FormMainPage.this);
				error = table.error;
				if (error == ErrorCode.NoError)
				{
					ListResult<Match> matches = WebInterface.getMonthMatches(FormMainPage.this);
					error = matches.error;
					if (error == ErrorCode.NoError)
					{
						// Only messages after the last stored message id are requested.
						ListResult<UserMessage> messages = WebInterface.getNewUserMessages(FormMainPage.this, db.getLastUserMessageId());
						error = messages.error;
						if (error == ErrorCode.NoError)
						{
							ListResult<CupDraw> cups = WebInterface.getCupDraw(FormMainPage.this, 0);
							error = cups.error;
							// If saveData returns false, nothing is shown, and because error is
							// still NoError no toast appears either.
							if (error == ErrorCode.NoError && db.saveData(table.data, matches.data, messages.data, cups.data))
							{
								// The last-update time moves only after a successful save.
								Tools.setLastUpdate(FormMainPage.this, new GregorianCalendar());
								final boolean gotMessages = messages.data.size() > 0;
								if (gotMessages)
									Tools.setLastUpdateNewMessages(FormMainPage.this);
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										showData(gotMessages);
									}
								});
							}
						}
					}
				}
				// Only a failed download is reported to the user.
				if (error != ErrorCode.NoError)
					Tools.showErrorToast(FormMainPage.this, error);

				// The tabs' stopRefreshing runs after every outcome, success or failure.
				LeagueFragment league = page(LeagueFragment.class);
				CupFragment cup = page(CupFragment.class);
				MatchesFragment matchesPage = page(MatchesFragment.class);
				MessagesFragment messagesPage = page(MessagesFragment.class);
				if (league != null)
					league.stopRefreshing();
				if (cup != null)
					cup.stopRefreshing();
				if (matchesPage != null)
					matchesPage.stopRefreshing();
				if (messagesPage != null)
					messagesPage.stopRefreshing();
			}
		});
		thread.setName("Refresh Data");
		thread.start();
	}

	private void showData(boolean gotMessages)
	{
		// The tabs are filled from what DataHelper has stored, not from the downloaded objects.
		// This lets sign-out reuse the method without a download.
		DataHelper db = DataHelper.getInstance(this);
		LeagueFragment league = page(LeagueFragment.class);
		CupFragment cup = page(CupFragment.class);
		MatchesFragment matches = page(MatchesFragment.class);
		MessagesFragment messages = page(MessagesFragment.class);
		LiveScoresFragment liveScores = page(LiveScoresFragment.class);
		if (league != null)
			league.refreshTable(db.getLeagueTable(), true);
		if (matches != null)
			matches.updateMatches(db.getMatches());
		if (messages != null)
			messages.refreshMessages(db.getUserMessages());
		if (cup != null)
		{
			// The offset goes back to 0 to match the getCupDraw(..., 0) download and the
			// getCupDraws(0) read.
			cup.resetDrawOffset(0);
			cup.refreshDraw(db.getCupDraws(0));
		}
		// The user's predicted matches and followed teams make the live tab's favourites.
		if (liveScores != null)
		{
			liveScores.reloadFollowedData();
			liveScores.showLiveData();
		}
		if (gotMessages)
			showNewMessages();
	}

	public void showNewMessages()
	{
		newMessages = true;
		// invalidateOptionsMenu makes onCreateOptionsMenu run again, which adds or drops the
		// new-messages item.
		invalidateOptionsMenu();
	}

	public void hideNewMessages()
	{
		newMessages = false;
		// commit writes the preference synchronously before the menu is rebuilt.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("lastupdatenewmessages", false).commit();
		invalidateOptionsMenu();
	}

	/**
	 * Starts the live score service when the setting enables it, and with true also schedules the
	 * daily reminder, as BootReceiver does; its callers sync through refreshData, so the reminder
	 * does not sync as well.
	 */
	public void startServices(boolean reminder)
	{
		if (Tools.isLiveScoreServiceEnabled(this))
			WakefulIntentService.sendWakefulWork(this, LiveScoreService.class);
		if (reminder)
			new ReminderService().scheduleReminder(this, false);
	}

	/**
	 * Makes the widgets read their data again. Called off the UI thread.
	 */
	public void updateWidgets()
	{
		// The small widgets receive an update broadcast carrying their own ids. The large widgets
		// are only told that their R.id.lvmatches list data changed.
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		int[] small = manager.getAppWidgetIds(new ComponentName(this, SSPWidgetSmall.class));
		sendBroadcast(new Intent(this, SSPWidgetSmall.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, small));
		manager.notifyAppWidgetViewDataChanged(manager.getAppWidgetIds(new ComponentName(this, SSPWidget.class)), R.id.lvmatches);
	}

	// Shown once for each new version of the app.
	private void showWhatsNew()
	{
		try
		{
			// The version text must parse as a float, for example "2.5" gives 2.5. Anything else
			// throws, is logged below, and no dialog appears.
			float version = Float.parseFloat(Tools.getAppVersion(this));
			if (Tools.getLastVersion(this) < version)
			{
				new WhatsNewFragment().show(getSupportFragmentManager(), "whatsnew");
				// The version is stored after the dialog is shown, so the same version does not
				// show it again.
				Tools.setLastVersion(this, version);
			}
		}
		catch (Exception e)
		{
			Tools.logThrowable(this, "FormMainPage.showWhatsNew", e);
		}
	}

	// The weekly team-name translations, the move to a plain password and the new-version notice.
	private void runHousekeeping()
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				if (Tools.isTranslationDownloadDue(FormMainPage.this))
				{
					ListResult<String[]> translations = WebInterface.getTeamTranslations(FormMainPage.this);
					// The translation time is saved only when the download succeeded and the rows
					// were stored, so a failure is retried next time.
					if (translations.error == ErrorCode.NoError && DataHelper.getInstance(FormMainPage.this).saveTeamTranslations(translations.data))
						Tools.saveTranslationTime(FormMainPage.this);
				}
				if (Tools.isUserRegistered(FormMainPage.this) && Tools.isEncrypted(FormMainPage.this))
				{
					// A random password is sent to the server. It is stored locally only when the
					// call succeeds and returns 0; otherwise the stored password is left as it
					// was.
					String password = Tools.generateRandomString();
					LoginResult<Integer> result = WebInterface.updatePassword(FormMainPage.this, password);
					if (result.error == ErrorCode.NoError && result.data == 0)
						Tools.savePlainPassword(FormMainPage.this, password);
				}
				final BaseResponse latest = WebInterface.getLatestVersion(FormMainPage.this);
				try
				{
					// A body that is not a number throws NumberFormatException, which is logged
					// without telling the user.
					if (latest.code == ErrorCode.NoError && Float.parseFloat(latest.body) > Float.parseFloat(Tools.getAppVersion(FormMainPage.this)))
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								// The [VERSION] placeholder in the string is replaced with the
								// version text the server returned.
								Tools.showMessageBox(FormMainPage.this, getString(R.string.app_name), getString(R.string.NewVersion).replace("[VERSION]", latest.body));
							}
						});
				}
				catch (NumberFormatException e)
				{
					Tools.logThrowable(FormMainPage.this, "FormMainPage.checkVersion", e);
				}
			}
		});
		thread.setName("Housekeeping");
		thread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (newMessages)
			menu.add(Menu.NONE, MENU_NEW_MESSAGES, Menu.NONE, R.string.NewMessages).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, MENU_STATS, Menu.NONE, R.string.Statistics);
		menu.add(Menu.NONE, MENU_LIVE_FILTERS, Menu.NONE, R.string.LiveFilters);
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.app_settings);
		// Offered only to registered users who have not yet registered for the cup.
		if (Tools.isUserRegistered(this) && !Tools.isCupRegistered(this))
			menu.add(Menu.NONE, MENU_CUP, Menu.NONE, R.string.RegisterForCup);
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.Help);
		menu.add(Menu.NONE, MENU_LOG, Menu.NONE, R.string.Log);
		// Sign-out is listed only for a registered user.
		if (Tools.isUserRegistered(this))
			menu.add(Menu.NONE, MENU_SIGN_OUT, Menu.NONE, R.string.SignOut);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_NEW_MESSAGES:
				ViewPager pager = (ViewPager) findViewById(R.id.pager);
				// The messages tab is the last page in both layouts: sixth of six in the single
				// pager, fourth of four in the right pager. The count minus one therefore selects
				// it.
				if (pager == null)
					pager = (ViewPager) findViewById(R.id.pagerRight);
				pager.setCurrentItem(pager.getAdapter().getCount() - 1);
				hideNewMessages();
				return true;
			case MENU_STATS:
				startActivity(new Intent(this, FormStats.class));
				return true;
			case MENU_LIVE_FILTERS:
				LiveScoresFragment liveScores = page(LiveScoresFragment.class);
				// The filter screen gets the live tab's current group names, or an empty string
				// when the tab or its names are missing.
				startActivityForResult(new Intent(this, FormLiveFilters.class).putExtra("currentgroups",
						liveScores == null || liveScores.groupNames == null ? "" : liveScores.groupNames), LIVE_FILTERS);
				return true;
			case MENU_SETTINGS:
				startActivityForResult(new Intent(this, Settings.class), SETTINGS);
				return true;
			case MENU_CUP:
				registerForCup();
				return true;
			case MENU_HELP:
				startActivity(new Intent(this, FormHelp.class));
				return true;
			case MENU_LOG:
				showLog();
				return true;
			case MENU_SIGN_OUT:
				// The stored login details are cleared, and the menu is rebuilt so the
				// registered-only items go away.
				Tools.clearLoginDetails(this);
				invalidateOptionsMenu();
				// The tabs act for a guest at once.
				showData(false);
				return true;
		}
		// Items not matched above go to the base class.
		return super.onOptionsItemSelected(item);
	}

	private void registerForCup()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				LoginResult<Boolean> result = WebInterface.registerCupInterest(FormMainPage.this);
				// A false result with no error does nothing: no toast and no registration stored.
				if (result.error != ErrorCode.NoError)
					Tools.showErrorToast(FormMainPage.this, result.error);
				else if (result.data)
				{
					// Stored before the menu rebuild on the UI thread, so onCreateOptionsMenu no
					// longer offers the cup item.
					Tools.setCupRegistered(FormMainPage.this);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							invalidateOptionsMenu();
							Tools.showMessageBox(FormMainPage.this, getString(R.string.title_cup), getString(R.string.CupRegistered));
						}
					});
				}
			}
		}).start();
	}

	private void showLog()
	{
		SimpleDateFormat format = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault());
		StringBuilder text = new StringBuilder();
		for (DatedText entry : DataHelper.getInstance(this).getLogs())
			text.append(format.format(entry.date)).append(" ").append(entry.title).append(": ").append(entry.text).append("\n");
		Tools.showMessageBox(this, getString(R.string.Log), text.toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case SIGNUP:
				// A cancelled sign-up leaves the tabs working for a guest.
				if (resultCode == Activity.RESULT_OK)
				{
					// Registration has just succeeded, so this does what onCreate does for a user
					// who is already registered.
					refreshData();
					startServices(true);
					invalidateOptionsMenu();
				}
				break;
			case SETTINGS:
				// 2: the league was changed.
				if (resultCode == 2)
					refreshData();
				// A stored email address that differs from the one in Settings is sent to the
				// server.
				if (!Tools.getEmailAddress(this).equals(Tools.getEmail(this)))
					changeEmail();
				break;
			case LIVE_FILTERS:
				// 1: hidden competitions changed, 2: followed teams, 3: both.
				LiveScoresFragment liveScores = page(LiveScoresFragment.class);
				// A result code of 0 or less changes nothing.
				if (liveScores != null && resultCode > 0)
				{
					// Code 1 only redraws the live tab; codes 2 and 3 also reload the followed
					// teams first.
					if (resultCode >= 2)
						liveScores.reloadFollowedData();
					liveScores.showLiveData();
				}
				break;
		}
	}

	private void changeEmail()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// Sends the user id, the password and the new address to the server.
				LoginResult<Boolean> result = WebInterface.changeEmail(FormMainPage.this, Tools.getUserId(FormMainPage.this),
						Tools.getPassword(FormMainPage.this), Tools.getEmailAddress(FormMainPage.this));
				if (result.error != ErrorCode.NoError)
					Tools.showErrorToast(FormMainPage.this, result.error);
				else if (result.data)
					Tools.copyEmailAddressToEmail(FormMainPage.this);
			}
		}).start();
	}
}
