/*
 * Static helpers for error reporting, stored user and app state, and small UI tasks. The three log
 * methods all funnel into sendErrorReport, which writes to Logcat at once and then posts a
 * LogError request through ApiClient on a new thread, so callers never wait on the network. State
 * lives in two SharedPreferences stores: the private "Prefs" file holds account data, and the
 * default preferences hold settings and timestamps. Each setter commits synchronously, so a getter
 * called right after sees the new value. Stored times are written and parsed with the shared
 * timestampFormat, so saved strings must keep its pattern.
 */
package com.zenlara.android.scorepredict.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.model.LiveMatch;
import com.zenlara.android.scorepredict.model.Match;
import com.zenlara.android.scorepredict.model.Team;
import com.zenlara.android.scorepredict.services.LiveScoreService;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract with only static members, so callers use it through the class name and never create an
 * instance.
 */
public abstract class Tools
{
	// Date format for timestamps stored in SharedPreferences.
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
	/**
	 * Root of the web service; sendErrorReport appends the endpoint path to it when it builds the
	 * ApiClient.
	 */
	private static String baseUrl = "http://service.example/footsoccer2/";

	/**
	 * Returns the package versionName, never throwing: a fixed marker when the context is null, or
	 * the error text with its stack trace when the package lookup fails.
	 */
	public static String getAppVersion(Context ctx)
	{
		String version = "";
		try
		{
			if (ctx == null)
			{
				version = "CONTEXT = NULL";
			}
			else
			{
				version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			}
		}
		catch (Exception ex)
		{
			version = "CONTEXT Error : " + stackTraceToString(ex.toString(), ex.getStackTrace());
		}

		return version;

	}

	// Reports a throwable together with its stack trace
	public static void logThrowable(Context context, String function, Throwable ex)
	{
		// Details are empty here, so the report's Details field stays blank and the full trace
		// travels in the Error parameter.
		sendErrorReport(context, function, "", stackTraceToString(ex.toString(), ex.getStackTrace()));
	}

	/**
	 * Same as logThrowable but adds caller-supplied details; it accepts only Exception, not any
	 * Throwable.
	 */
	public static void logException(Context context, String function, String details, Exception ex)
	{
		sendErrorReport(context, function, details, stackTraceToString(ex.toString(), ex.getStackTrace()));
	}

	public static void logMessage(Context context, String function, String message)
	{
		// With no exception the Error parameter is empty, so Logcat gets an empty message under
		// the function tag and the text goes only into Details.
		sendErrorReport(context, function, message, "");
	}

	// Logs the error locally and sends the error report to the server on a background thread.
	private static void sendErrorReport(final Context context, String function, String details, final String error)
	{
		// Logged first and synchronously, so the error shows in Logcat even if the upload below
		// fails or never runs.
		Log.e(function, error);

		String version = "CONTEXT = NULL";

		// Version keeps the null-context marker unless the lookup succeeds; a failing lookup is
		// swallowed and leaves that marker.
		if (context == null)
			version = "CONTEXT = NULL";
		else
			try
			{
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}
			catch (Exception ex)
			{
			}

		// Builds a CRLF-separated header; the user ID is -1 without a context because getUserId
		// needs one to reach preferences. Example: user 42 on SDK 28 starts
		// "UserID=42\r\nOSVer=28\r\nModel=".
		final String functionDetails = "UserID=" + (context == null ? -1 : getUserId(context)) + "\r\nOSVer=" + android.os.Build.VERSION.SDK_INT + "\r\nModel=" + android.os.Build.MODEL + "\r\nSSPVer=" + version + "\r\nSP - " + function + "\r\nDetails" + details;

		try
		{
			// The request runs on a fresh thread so callers, often on the UI thread, don't block
			// on network I/O; the final locals are what the Runnable captures.
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						ApiClient api = new ApiClient(baseUrl + "webservice.asmx/");
						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("Function", functionDetails);
						parameters.put("Error", error);
                        // The header always exceeds 23 characters, since the user ID, OS version
                        // and "Model=" label alone pass that, so the tag is its leading part, e.g.
                        // "UserID=42\r\nOSVer=28\r\nMo"; 23 is the tag length older Android
                        // releases enforce.
                        Log.e(functionDetails.substring(0, 23), error);
						// A non-null error in the response is only logged, never retried; any
						// exception inside the thread is dropped.
						ServiceResponse jResponse = api.request(context, "LogError", parameters);
						if (jResponse.error != null)
						{
							Log.e("Error", jResponse.error);
						}
					}
					catch (Exception ex)
					{
						//We are already handling an exception - do nothing
					}

				}
			}).start();
		}
		catch (Exception Ex2)
		{
			// Reached only if the thread cannot be created or started; this failure is logged
			// locally and not sent as another report.
			Log.e("BW.Tools.LogError", stackTraceToString(Ex2.toString(), Ex2.getStackTrace()));
		}
	}

	/**
	 * Stores the entry in the local database through the DataHelper singleton; a failure there
	 * becomes an error report rather than an exception.
	 */
	public static void saveLogEntry(Context context, String tag, String message)
	{
		try
		{
			DataHelper helper = DataHelper.getInstance(context);
			helper.insertLog(tag, message);
		}
		catch (Exception ex)
		{
			logThrowable(context, "Tools.log", ex);
		}
	}

	// Joins the exception text and the stack trace elements, one per line.
	private static String stackTraceToString(String exception, StackTraceElement[] trace)
	{
		// Exception text comes first, then each trace element on its own line, each ended by "\n";
		// an exception with two frames gives three lines.
		StringBuilder sb = null;
		try
		{
			sb = new StringBuilder();
			sb.append(exception);
			sb.append("\n");

			for (StackTraceElement element : trace)
			{
				sb.append(element.toString());
				sb.append("\n");
			}
		}
		catch (Exception ex)
		{
			// If building the string throws, for example on a null trace array, a short marker
			// plus the message is returned so logging itself never throws.
			return "Error in stackTraceToString\r\n" + ex.getMessage();
		}
		return sb.toString();
	}

	// To check the network if connected or not.
	public static boolean isNetworkAvailable(Context context)
	{
		// A connecting network counts as available; no active network gives false. The context
		// must not be null.
		NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return ni != null && ni.isConnectedOrConnecting();
	}

	// Builds a notification and optionally shows it.
	public static Notification makeNotification(Context context, boolean show, int id, int icon,
			String tickerText, String title, String message, String data, String action, boolean makeDefaults,
			Class<?> activityClass, String link)
	{
		// Public entry point; every argument passes through to buildNotification unchanged.
		return buildNotification(context, show, id, icon, tickerText, title, message, data, action, makeDefaults,
				activityClass, link);
	}

	private static Notification buildNotification(Context context, boolean show, int id, int icon,
			String tickerText, String title, String message, String data, String action, boolean makeDefaults,
			Class<?> activityClass, String link)
	{
		// Stays null if anything below throws; the catch then reports the error and returns null,
		// so callers must handle a null result.
		Notification notification = null;

		try
		{
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			Intent intent = new Intent(context, activityClass);
			if (link != null)
			{
				// A random action makes each link intent distinct, so PendingIntent.getActivity
				// with request code 0 and no flags doesn't hand back an earlier pending intent
				// that still carries a different link extra.
				intent.setAction("" + Math.random());
				intent.putExtra("link", link);
			}
			if (data != null)
			{
				intent.setData(Uri.parse(data));
			}
			if (action != null)
			{
				// Set after the link handling, so an explicit action replaces the random one.
				intent.setAction(action);
			}
			// Request code 0 and flags 0 mean a matching existing PendingIntent is returned as it
			// is, old extras included.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

			builder.setSmallIcon(icon);
			builder.setContentIntent(contentIntent);
			builder.setTicker(tickerText);
			builder.setContentText(message);
			builder.setContentTitle(title);

			// When we expand the notification, provide a bigger view
			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
			style.bigText(message);
			style.setBigContentTitle(title);
			builder.setStyle(style);

			// Do we want to automatically clear it
			builder.setAutoCancel(true);

			// Use the default sound
			if (makeDefaults)
			{
				builder.setDefaults(Notification.DEFAULT_SOUND);
			}

			notification = builder.build();

			if (show)
			{
				// Display it
				nm.notify(id, notification);
			}
		}
		catch (Exception ex)
		{
			// Any failure is reported and turned into a null result instead of being thrown.
			logThrowable(context, "Tools.makeNotificationAPI11", ex);
			return null;
		}
		return notification;

	}

	// Returns true if no readable translation download time is stored or the stored one is more than 7 days old.
	public static boolean isTranslationDownloadDue(Context context)
	{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

			String s = sp.getString("TranslationDownloadTime", null);
			if (s == null)
			{
				return true;
			}
			try
			{
				Date date = timestampFormat.parse(s);
				Calendar TranslationExpirationTime = new GregorianCalendar();
				Calendar todayTime = new GregorianCalendar();
				TranslationExpirationTime.setTime(date);
				// Due means now is strictly after the stored time plus 7 calendar days: a time
				// stored 8 days ago is due, 6 days ago is not, and exactly 7 is not.
				TranslationExpirationTime.add(Calendar.DATE, 7);
				if (todayTime.after(TranslationExpirationTime))
				{
					return true;
				}
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				// An unparseable value counts as due, so a corrupt timestamp triggers a fresh
				// download rather than blocking it.
				return true;
			}
			
			return false;
		
	}
	
	// record the time when translation is executed.
	public static void saveTranslationTime(Context context)
	{
		// Writes the current time in the same timestampFormat that isTranslationDownloadDue
		// parses.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Calendar timeNow = new GregorianCalendar();
		Editor editor = sp.edit();
		editor.putString("TranslationDownloadTime", timestampFormat.format(timeNow.getTime()));
		editor.commit();
		return;
	}
	
	public static boolean isUserRegistered(Context context)
	{
		// Registration is inferred only from a stored UserID other than the -1 default.
		return getUserId(context) != -1;
	}

	public static int getUserId(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		return sp.getInt("UserID", -1);
	}

	public static boolean isConsentNeeded(Context context)
	{
		// Unregistered users never need consent; registered users need it until setConsentNeeded
		// stores false, because the default read is true.
		boolean consentNeeded = false;
		if (isUserRegistered(context))
		{
			SharedPreferences sp = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			consentNeeded = sp.getBoolean("ConsentNeeded", true);
		}
		return consentNeeded;
	}

	public static void setConsentNeeded(Context context, boolean required)
	{
		SharedPreferences sp = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("ConsentNeeded", required);
		editor.commit();
	}

	public static String getPassword(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		// Returns the stored value whatever the Encrypted flag says; empty when nothing is stored.
		return sp.getString("Password", "");
	}

	public static int getLeague(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		// -1 means no league stored, matching the value clearLoginDetails writes.
		return sp.getInt("League", -1);
	}

	public static void setLeague(Context context, int league)
	{
		SharedPreferences sp = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("League", league);
		editor.commit();
	}

	public static float getLastVersion(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// 0f when no version has been stored yet.
		return sp.getFloat("lastversion", 0f);
	}

	public static void setLastVersion(Context context, float version)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putFloat("lastversion", version);
		editor.commit();
	}

	public static String getEmailAddress(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads EmailAddress from the default preferences, while getEmail reads the separate Email
		// key in "Prefs"; saveLoginDetails and copyEmailAddressToEmail keep the two in step.
		return sp.getString("EmailAddress", "");
	}

	public static String getEmail(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		return sp.getString("Email", "");
	}

	public static void copyEmailAddressToEmail(Context context)
	{
		// Copies the default-preferences EmailAddress into the "Prefs" Email key; a missing source
		// copies an empty string.
		SharedPreferences spd = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences spp = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		Editor editor = spp.edit();
		editor.putString("Email", spd.getString("EmailAddress", ""));
		editor.commit();
	}

	public static boolean isCupRegistered(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		return sp.getBoolean("CupRegistered", false);
	}

	public static void setCupRegistered(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("CupRegistered", true);
		editor.commit();
	}

	public static Calendar getLastUpdate(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to now, so a missing or unparseable lastupdate reads as updated just now, not
		// as never updated.
		Date updated = new Date();
        try
        {
            if(sp.getString("lastupdate", null) != null)
                updated = timestampFormat.parse(sp.getString("lastupdate", null));
        }
        catch (Exception ex)
        {

        }
		Calendar c = new GregorianCalendar();
		c.setTime(updated);
		return c;
	}

	public static void setLastUpdate(Context context, Calendar today)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putString("lastupdate", timestampFormat.format(today.getTime()));
		editor.commit();
	}

    public static Boolean getLastUpdateNewMessages(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // False until the flag exists; this class only ever writes true to it.
        Boolean messagesRead = false;

        try
        {
            if(sp.contains("lastupdatenewmessages"))
                messagesRead = sp.getBoolean("lastupdatenewmessages", false);
        }
        catch (Exception ex)
        {

        }

        return messagesRead;
    }

    public static void setLastUpdateNewMessages(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean("lastupdatenewmessages", true);
        editor.commit();
    }

	public static int getReminderDays(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as a string with default "2"; a non-numeric stored value makes Integer.valueOf
		// throw NumberFormatException.
		return Integer.valueOf(sp.getString("reminderdays", "2"));
	}
	
	/**
	 * Writes every account field to "Prefs" in one commit, then mirrors the email into the default
	 * preferences so getEmail and getEmailAddress agree.
	 */
	public static void saveLoginDetails(Context context, int userID, String userName, String password, String email, int league, boolean cup, boolean encrypted)
	{
		SharedPreferences sp = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("UserID", userID);
		editor.putString("UserName", userName);
		editor.putString("Password", password);
		editor.putString("Email", email);
		editor.putInt("League", league);
		editor.putBoolean("CupRegistered", cup);
		editor.putBoolean("Encrypted", encrypted);
		editor.commit();
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sp.edit();
		editor.putString("EmailAddress", email);
		editor.commit();
	}
	
	public static void clearLoginDetails(Context context)
	{
		// Resets account fields to the defaults their getters use, so isUserRegistered is false
		// afterwards; the Encrypted flag and the default-preferences EmailAddress are left
		// untouched.
		SharedPreferences sp = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("UserID", -1);
		editor.putString("UserName", "");
		editor.putString("Password", "");
		editor.putString("Email", "");
		editor.putInt("League", -1);
		editor.putBoolean("CupRegistered", false);
		editor.commit();
	}

	public static boolean isStillRefresh(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("StillRefresh", false);
	}

	public static void setStillRefresh(Context context, boolean refresh)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putBoolean("StillRefresh", refresh);
		editor.commit();
	}
	
	public static boolean isLiveScoreServiceEnabled(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("runlivescoreservice", false);
	}
	
	public static boolean isEncrypted(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		// Defaults to true, so a password saved without the flag is treated as encrypted.
		return sp.getBoolean("Encrypted", true);
	}
	
	public static void savePlainPassword(Context context, String password)
	{
		// Password and flag go in the same commit, so the stored value and its Encrypted marker
		// change together.
		SharedPreferences sp = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("Password", password);
		editor.putBoolean("Encrypted", false);
		editor.commit();
	}
	
	// Method to check if the user name and select team is empty or not
	public static boolean validateLogin(Context context, String userName, Team team)
	{
		// Checks run in order and stop at the first failure, showing one toast for it: empty name,
		// fewer than 5 characters, non-alphanumeric characters, then no team. Example: "ab" fails
		// on length, "abc_de" on characters.
		boolean isValid = false;
		if (userName.equals(""))
		{
			Toast.makeText(context, context.getResources().getString(R.string.ErrorInvalidUserName), Toast.LENGTH_LONG).show();
		}
		else if (userName.length() < 5)
		{
			Toast.makeText(context, context.getResources().getString(R.string.ErrorShortUserName), Toast.LENGTH_LONG).show();
		}
		else if (!isValidUserName(userName))
		{
			Toast.makeText(context, context.getResources().getString(R.string.ErrorUserNameInvalidCharacters), Toast.LENGTH_LONG).show();
		}
		else if (team == null)
		{
			Toast.makeText(context, context.getResources().getString(R.string.ErrorSelectALeague), Toast.LENGTH_LONG).show();
		}
		else
		{
			isValid = true;
		}
		return isValid;
	}
	
	private static boolean isValidUserName(String userName)
	{
		// matches() needs the whole name to be ASCII letters and digits; the + rejects an empty
		// string.
		Pattern pattern = Pattern.compile("[a-zA-Z0-9]+");
		Matcher matcher = pattern.matcher(userName);
		return matcher.matches();
	}
	
	public static String generateRandomString()
	{
		// 10 digits plus 26 lowercase letters give 36 symbols; SecureRandom picks each of the 50
		// characters uniformly from them.
		String qwerty = "0123456789qwertyuiopasdfghjklzxcvbnm";
		int strLength = 50;
		Random rand = new SecureRandom();
		StringBuilder builder = new StringBuilder();

		for (int i = 1; i <= strLength; i++)
		{
			builder.append(qwerty.charAt(rand.nextInt(qwerty.length())));
		}
		return builder.toString();
	}
	
	// Checks the live match against the watched matches and watched teams.
	// Returns the match comparison for a watched match, -2 if either team is watched, otherwise -1
	public static int matchWatchedFixture(Context context, LiveMatch match, ArrayList<Match> watchedMatches,
			ArrayList<String> watchedTeams)
	{
		try
		{
			for (Match wm : watchedMatches)
			{
				// Names are compared trimmed and lowercased; each side may match either the
				// watched team name or its homeLiveName or awayLiveName, and the first watched
				// match that fits decides the result.
				if ((match.homeTeam.trim().toLowerCase(Locale.getDefault()).equals(wm.homeTeam.trim().toLowerCase(Locale.getDefault())) || 
						match.homeTeam.trim().toLowerCase(Locale.getDefault()).equals(wm.homeLiveName.trim().toLowerCase(Locale.getDefault()))) &&
						(match.awayTeam.trim().toLowerCase(Locale.getDefault()).equals(wm.awayTeam.trim().toLowerCase(Locale.getDefault())) ||
						match.awayTeam.trim().toLowerCase(Locale.getDefault()).equals(wm.awayLiveName.trim().toLowerCase(Locale.getDefault()))))
				{
					return LiveScoreService.compareMatch(match, wm);
				}
			}
			// binarySearch needs watchedTeams sorted and already trimmed and lowercased in the
			// default locale, or present teams can be missed.
			int i = Collections.binarySearch(watchedTeams, match.homeTeam.trim().toLowerCase(Locale.getDefault()));
			int j = Collections.binarySearch(watchedTeams, match.awayTeam.trim().toLowerCase(Locale.getDefault()));
			if (i >= 0 || j >= 0)
			{
				return -2;
			}
		}
		catch (Exception ex)
		{
			// Any exception, such as a null team name, is reported and falls through to -1.
			sendErrorReport(context, "Tools - isWatchedMatch", "", stackTraceToString(ex.toString(), ex.getStackTrace()));
		}

		return -1;
	}
	
	public static void showMessageBox(Context context, String title, String message)
	{
		try
		{
			// No buttons are added; a failure, such as a context that cannot host a dialog, is
			// reported instead of thrown.
			AlertDialog ad = new AlertDialog.Builder(context).create();
			ad.setTitle(title);
			ad.setMessage(message);
			ad.show();
		}
		catch (Exception ex)
		{
			logThrowable(context, "Tools - showMessageBox", ex);
		}
	}

	// Shows a toast describing the error code
	public static void showErrorToast(final Activity activity, final ErrorCode errorCode)
	{
		// Posts to the UI thread so background threads may call it; a code with no case below
		// keeps the fallback text.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				String error = "Missing Error Description";
				switch (errorCode)
				{
					case NoError:
						error = "No Error";
						break;
					case DataParseError:
						error = activity.getString(R.string.ErrorData);
						break;
					case NetworkIssue:
						error = activity.getString(R.string.ErrorConnection);
						break;
					case NoData:
						error = "Error : No Data";
						break;
					case GeneralError:
						error = activity.getString(R.string.ErrorGeneralError);
						break;
				}
				Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
			}
		});
	}
		
	public static int getFlagResource(int id)
	{
		// Returns 0 for ids with no flag, such as 1, 4, 7, 14 or anything above 19, so callers
		// must treat 0 as no drawable.
		int flagID = 0;
		
		switch(id)
		{
			case 0: flagID = R.drawable.flagworld; break;
			case 2: flagID = R.drawable.flagusa; break;
			case 3: flagID = R.drawable.flagbrazil; break;
			case 5: flagID = R.drawable.flagargentina; break;
			case 6: flagID = R.drawable.flagspain; break;
			case 8: flagID = R.drawable.flagengland; break;
			case 9: flagID = R.drawable.flaggermany; break;
			case 10: flagID = R.drawable.flagitaly; break;
			case 11: flagID = R.drawable.flagfrance; break;
			case 12: flagID = R.drawable.flagportugal; break;
			case 13: flagID = R.drawable.flagjapan; break;
			case 15: flagID = R.drawable.flagkorea; break;
			case 16: flagID = R.drawable.flagnetherlands; break;
			case 17: flagID = R.drawable.flagisrael; break;
			case 18: flagID = R.drawable.flagscotland; break;
			case 19: flagID = R.drawable.flagturkey; break;
		}
		
		return flagID;
	}
}
