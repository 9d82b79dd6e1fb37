// Stand-in data, for tests and the start: the in-memory state of the plain stand-ins of the prediction game's
// web service and of the live-score sites, seeded from stubs/stubdata.json. Kick-offs and message times there
// are relative to the seeding time ("Day" days from today at "At" UTC, or "Min" minutes from now), so the data
// stays current. One match list serves both: rows with a MID are the game's matches of the month, and every
// row whose UK date is yesterday, today or tomorrow shows on the live-score sites.
package com.zenlara.android.scorepredict.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

class StubData
{
	static final long MINUTE = 60000L, DAY = 1440 * MINUTE;
	static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	static class User
	{
		int uid, lid, slid, suspended;
		String name, password, email, cred, version;
		boolean world, cup;
	}

	static class Match
	{
		int mid, comp, lid;
		long kickoff;
		String home, away, competition, key;
		int[] score;
		// {minute, "h"/"a", player, "g" goal / "y" yellow card / "r" red card}, by minute; null: only the score is known
		List<String[]> events;
		boolean postponed, aet;

		int elapsed(long now)
		{
			return (int) Math.floorDiv(now - kickoff, MINUTE);
		}

		boolean finished(long now)
		{
			return !postponed && elapsed(now) >= 110;
		}

		boolean live(long now)
		{
			return !postponed && elapsed(now) >= 0 && !finished(now);
		}

		// The match clock: 1-45, 45 through half time (45-59 minutes after kick-off), then up to 90
		int minute(long now)
		{
			int e = elapsed(now);
			return finished(now) ? 90 : e < 45 ? e + 1 : e < 60 ? 45 : Math.min(90, e - 14);
		}

		// Goals scored by the match clock; the given score for a match without goal events; null before kick-off
		int[] scoreAt(long now)
		{
			if (!finished(now) && !live(now))
				return null;
			if (events == null)
				return score;
			int[] s = new int[2];
			for (String[] e : events)
				if (e[3].equals("g") && Integer.parseInt(e[0]) <= minute(now))
					s[e[1].equals("h") ? 0 : 1]++;
			return s;
		}

		int[] result(long now)
		{
			return finished(now) ? scoreAt(now) : null;
		}
	}

	static class Month
	{
		int offset, rounds, cupWinner;
		// UID, LID, SLID, counts of 5, 4, 3, 1 and 0 points, World (1 took part), CupRound (0 none)
		int[][] rows;
	}

	final long seeded = System.currentTimeMillis();
	final long today = seeded - Math.floorMod(seeded, DAY);
	final String latestVersion;
	final JSONArray leagues, messages = new JSONArray();
	final List<Month> history = new ArrayList<>();
	// The current cup: the round 1 draw (-1 a bye) and each round's first and last day, from today
	final int[] draw;
	final int[][] rounds;
	final TreeMap<Integer, User> users = new TreeMap<>();
	final List<Match> matches = new ArrayList<>();
	// MID -> UID -> {home, away}
	final Map<Integer, Map<Integer, int[]>> predictions = new TreeMap<>();
	final Map<String, String> liveNames = new HashMap<>();

	StubData() throws Exception
	{
		InputStream in = StubData.class.getResourceAsStream("/stubdata.json");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		in.close();
		JSONObject data = new JSONObject(bytes.toString("UTF-8"));
		latestVersion = data.getString("LatestVersion");
		leagues = data.getJSONArray("Leagues");
		JSONObject cup = data.getJSONObject("Cup");
		draw = ints(cup.getJSONArray("Draw"));
		rounds = new int[cup.getJSONArray("Rounds").length()][];
		for (int i = 0; i < rounds.length; i++)
			rounds[i] = ints(cup.getJSONArray("Rounds").getJSONArray(i));

		JSONArray list = data.getJSONArray("Matches");
		for (int i = 0; i < list.length(); i++)
		{
			JSONObject row = list.getJSONObject(i);
			Match m = new Match();
			m.mid = row.optInt("MID");
			m.key = m.mid > 0 ? "sp" + m.mid : "lv" + i;
			m.kickoff = time(row);
			m.home = row.getString("H");
			m.away = row.getString("A");
			m.comp = row.optInt("Comp");
			m.lid = row.optInt("Lid", -1);
			m.competition = row.optString("Live", null);
			if (m.competition == null)
				m.competition = league(m.lid).optString("LiveName");
			if (row.has("S"))
				m.score = new int[] { row.getJSONArray("S").getInt(0), row.getJSONArray("S").getInt(1) };
			for (String kind : new String[] { "G", "C" })
				for (int k = 0; row.has(kind) && k < row.getJSONArray(kind).length(); k++)
				{
					JSONArray e = row.getJSONArray(kind).getJSONArray(k);
					if (m.events == null)
						m.events = new ArrayList<>();
					m.events.add(new String[] { e.getString(0), e.getString(1), e.getString(2), kind.equals("G") ? "g" : e.getString(3) });
				}
			if (m.events != null)
				m.events.sort(Comparator.comparingInt(e -> Integer.parseInt(e[0])));
			m.postponed = row.optInt("P") == 1;
			m.aet = row.optInt("Aet") == 1;
			matches.add(m);
		}
		list = data.getJSONArray("Users");
		for (int i = 0; i < list.length(); i++)
		{
			JSONObject row = list.getJSONObject(i);
			User u = new User();
			u.uid = row.getInt("UID");
			u.name = row.getString("UserName");
			u.password = row.getString("Password");
			u.email = row.isNull("Email") ? null : row.getString("Email");
			u.cred = row.isNull("Cred") ? null : row.getString("Cred");
			u.lid = row.getInt("League");
			u.slid = row.getInt("SLID");
			u.world = row.getInt("World") == 1;
			u.cup = row.getInt("Cup") == 1;
			u.suspended = row.getInt("Suspended");
			users.put(u.uid, u);
			for (String p : row.getString("Predictions").split(" "))
				if (!p.isEmpty())
				{
					String[] v = p.split("[:-]");
					predict(Integer.parseInt(v[0]), u.uid, Integer.parseInt(v[1]), Integer.parseInt(v[2]));
				}
		}
		list = data.getJSONArray("Messages");
		for (int i = 0; i < list.length(); i++)
		{
			JSONObject row = list.getJSONObject(i);
			addMessage(users.get(row.getInt("UID")), row.getString("Message"), row.optInt("Reply"), time(row));
		}
		list = data.getJSONArray("History");
		for (int i = 0; i < list.length(); i++)
		{
			JSONObject row = list.getJSONObject(i);
			Month month = new Month();
			month.offset = row.getInt("Month");
			month.rounds = row.getInt("Rounds");
			month.cupWinner = row.getInt("CupWinner");
			month.rows = new int[row.getJSONArray("Rows").length()][];
			for (int k = 0; k < month.rows.length; k++)
				month.rows[k] = ints(row.getJSONArray("Rows").getJSONArray(k));
			history.add(month);
		}
		list = data.getJSONArray("Translations");
		for (int i = 0; i < list.length(); i++)
			liveNames.put(list.getJSONArray(i).getString(1), list.getJSONArray(i).getString(0));
	}

	private static int[] ints(JSONArray list) throws Exception
	{
		int[] values = new int[list.length()];
		for (int i = 0; i < values.length; i++)
			values[i] = list.getInt(i);
		return values;
	}

	private long time(JSONObject row) throws Exception
	{
		if (row.has("Min"))
			return Math.floorDiv(seeded + row.getInt("Min") * MINUTE, 5 * MINUTE) * 5 * MINUTE;
		String[] at = row.getString("At").split(":");
		return today + row.getInt("Day") * DAY + Integer.parseInt(at[0]) * 60 * MINUTE + Integer.parseInt(at[1]) * MINUTE;
	}

	JSONObject league(int lid)
	{
		for (int i = 0; i < leagues.length(); i++)
			if (leagues.optJSONObject(i).optInt("LID") == lid)
				return leagues.optJSONObject(i);
		return null;
	}

	Match match(int mid)
	{
		for (Match m : matches)
			if (m.mid == mid && mid > 0)
				return m;
		return null;
	}

	User user(String name)
	{
		for (User u : users.values())
			if (u.name.equalsIgnoreCase(name))
				return u;
		return null;
	}

	void predict(int mid, int uid, int home, int away)
	{
		predictions.computeIfAbsent(mid, k -> new TreeMap<>()).put(uid, new int[] { home, away });
	}

	int[] prediction(int mid, int uid)
	{
		Map<Integer, int[]> byUser = predictions.get(mid);
		return byUser == null ? null : byUser.get(uid);
	}

	JSONObject addMessage(User u, String text, int reply, long time)
	{
		JSONObject row = row("MESSID", messages.length() + 1, "LID", u.lid, "UserName", u.name, "Message", text,
				"ReplyToMESSID", reply, "MessageDate", date(time));
		messages.put(row);
		return row;
	}

	// A JSON object of the given keys and values (null: JSON null)
	static JSONObject row(Object... keysAndValues)
	{
		try
		{
			JSONObject row = new JSONObject();
			for (int i = 0; i < keysAndValues.length; i += 2)
				row.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
			return row;
		} catch (Exception ex)
		{
			throw new IllegalArgumentException(ex);
		}
	}

	// The app's rule (LiveScoreService.compareMatch): same outcome 5/4/3, else 1 if one score is right, else 0
	static int points(int[] p, int[] r)
	{
		boolean one = p[0] == r[0] || p[1] == r[1];
		if (Integer.signum(p[0] - p[1]) == Integer.signum(r[0] - r[1]))
			return p[0] == r[0] && p[1] == r[1] ? 5 : one ? 4 : 3;
		return one ? 1 : 0;
	}

	// Competition codes: 0 league, 1 cup, 2 league+cup, 3 world, 4 world+cup, 5 league+world, 6 all three
	static boolean inLeague(Match m)
	{
		return m.comp == 0 || m.comp == 2 || m.comp == 5 || m.comp == 6;
	}

	static boolean inWorld(Match m)
	{
		return m.comp >= 3;
	}

	static boolean inCup(Match m)
	{
		return m.comp == 1 || m.comp == 2 || m.comp == 4 || m.comp == 6;
	}

	// Year and month (1-12) this many months from now
	int[] month(int offset)
	{
		Calendar c = Calendar.getInstance(UTC);
		c.setTimeInMillis(seeded);
		c.add(Calendar.MONTH, offset);
		return new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1 };
	}

	Month pastMonth(int offset)
	{
		for (Month month : history)
			if (month.offset == offset)
				return month;
		return null;
	}

	String liveName(String team)
	{
		return liveNames.containsKey(team) ? liveNames.get(team) : team;
	}

	// The web service's dates: UTC, dd/MM/yyyy HH:mm:ss
	static String date(long time)
	{
		return format(time, "dd/MM/yyyy HH:mm:ss", UTC);
	}

	static String format(long time, String pattern, TimeZone zone)
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.UK);
		f.setTimeZone(zone);
		return f.format(new Date(time));
	}
}
