// Stand-in for the prediction game's web service, for tests and the start: a plain local replacement of its
// methods (each answers the inner JSON that WebInterface reads from {"d":"..."}), working on StubData's state.
// Tables, scores, cup ties, history and statistics are computed from that state on every call, and the writes
// (users, predictions, messages, league, e-mail, cup and password changes) change it.
package com.zenlara.android.scorepredict.stubs;

import com.zenlara.android.scorepredict.stubs.StubData.Match;
import com.zenlara.android.scorepredict.stubs.StubData.Month;
import com.zenlara.android.scorepredict.stubs.StubData.User;

import static com.zenlara.android.scorepredict.stubs.StubData.row;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class GameService
{
	static class Row
	{
		int uid, slid, pts, pos;
		String name;
		int[] n = new int[6];

		void add(int points)
		{
			n[points]++;
			pts += points;
		}
	}

	static class Tie
	{
		int round, position, played, remaining;
		long start;
		User home, away;
		int[] pts = new int[2], fives = new int[2];
		List<Match> games;

		User winning()
		{
			if (away == null || pts[0] > pts[1] || pts[0] == pts[1] && fives[0] >= fives[1])
				return home;
			return away;
		}
	}

	private final StubData s;

	GameService(StubData s)
	{
		this.s = s;
	}

	// The inner answer of a method, or null for an unknown method
	synchronized Object call(String method, Map<String, String> p)
	{
		long now = System.currentTimeMillis();
		switch (method)
		{
			case "Login":
			{
				User u = s.user(p.get("UserName"));
				return u == null ? ret(2) : !u.password.equals(p.get("Password")) ? ret(1) : list(login(u, false));
			}
			case "LoginG":
			{
				User u = byCred(p.get("Cred"));
				return u == null ? ret(2) : list(login(u, true));
			}
			case "LinkAccount":
			{
				User u = auth(p, "UserID", "Password"), other = byCred(p.get("Cred"));
				if (u == null)
					return ret(1);
				if (other != null && other != u)
					return ret(4);
				if (p.get("Cred") == null || p.get("Cred").isEmpty())
					return ret(5);
				u.cred = p.get("Cred");
				return ret(0);
			}
			case "CreateUser2":
			case "CreateUserG":
				return create(p, method.equals("CreateUserG"));
			case "GetLeagues":
				return s.leagues;
			case "GetLeagueTable":
			{
				User u = s.users.get(num(p, "UserID"));
				return u == null ? new JSONArray() : table(u.lid, now);
			}
			case "GetOtherLeagueTable":
				return table(num(p, "LID"), now);
			case "GetLeagueTableForMonth":
			{
				int[] current = s.month(0);
				int offset = num(p, "Yr") * 12 + num(p, "Mt") - current[0] * 12 - current[1];
				return pastTable(num(p, "LID"), offset);
			}
			case "GetUserDetails":
			case "GetUserDetailsByName":
				return details(who(p), now);
			case "GetUsersLeagueHistory":
			case "GetUsersLeagueHistoryByName":
				return leagueHistory(who(p));
			case "GetUsersCupHistory":
			case "GetUsersCupHistoryByName":
				return cupHistory(who(p));
			case "GetUsersLastPredictions":
			case "GetUsersLastPredictionsByName":
				return lastPredictions(who(p), now);
			case "ChangeUserLeagueImmediate":
			{
				User u = auth(p, "UID", "Password");
				int lid = num(p, "NewLeague");
				if (u == null)
					return ret(1);
				if (lid == 0 || s.league(lid) == null || lid == u.lid)
					return ret(2);
				// A change that is not immediate takes effect when the month closes, which the stand-in never does
				if ("1".equals(p.get("Immediate")))
				{
					u.slid = division(lid);
					u.lid = lid;
				}
				return ret(0);
			}
			case "ChangeUserEmail":
			{
				User u = auth(p, "UID", "Password"), other = byEmail(p.get("EmailAddress"));
				if (u == null)
					return ret(1);
				if (other != null && other != u)
					return ret(4);
				u.email = p.get("EmailAddress");
				return ret(0);
			}
			case "GetTeamTranslations":
			{
				JSONArray rows = new JSONArray();
				for (Map.Entry<String, String> e : s.liveNames.entrySet())
					rows.put(row("TeamName", e.getValue(), "TransTeam", e.getKey()));
				return rows;
			}
			case "GetMonthMatches":
				return monthMatches(s.users.get(num(p, "UserID")), now);
			case "GetUserPredictions":
				return predictions(s.users.get(num(p, "UserID")), num(p, "MatchID"), now);
			case "InsertMatchPrediction":
			{
				User u = auth(p, "UserID", "Password");
				Match m = s.match(num(p, "MatchID"));
				int home = num(p, "HomeScore"), away = num(p, "AwayScore");
				if (u == null || m == null || home < 0 || home > 9 || away < 0 || away > 9)
					return ret(2);
				if (now >= m.kickoff)
					return ret(1);
				s.predict(m.mid, u.uid, home, away);
				return ret(0);
			}
			case "InsertUserMessage":
			{
				User u = auth(p, "UserID", "Password");
				String text = p.get("Message");
				if (u == null || text == null || text.length() < 10 || text.length() > 140)
					return ret(1);
				return list(s.addMessage(u, text, Math.max(0, num(p, "ReplyToMESSID")), now));
			}
			case "GetNewUserMessages":
			{
				JSONArray rows = new JSONArray();
				for (int i = 0; i < s.messages.length(); i++)
					if (s.messages.optJSONObject(i).optInt("MESSID") > num(p, "MESSID"))
						rows.put(s.messages.optJSONObject(i));
				return rows;
			}
			case "GetCupDraw":
				return cupDraw(num(p, "CupOffset"), now);
			case "GetCupMatchDetails":
				return cupMatchDetails(num(p, "CupOffset"), num(p, "Round"), num(p, "Position"), now);
			case "GetStatsTopScorers":
			case "GetStatsTopPredictors":
				return topStats(method.equals("GetStatsTopScorers"), now);
			case "GetStatsUserTeamPrediction":
				return teamStats(s.users.get(num(p, "UserID")), now);
			case "GetStatsMostTitles":
				return mostTitles();
			case "RegisterCupInterest":
			{
				User u = auth(p, "UserID", "Password");
				if (u != null)
					u.cup = true;
				return list(row("UserID", u == null ? 0 : u.uid));
			}
			case "UpdatePassword":
			{
				User u = auth(p, "UserID", "OldPassword");
				String password = p.get("NewPassword");
				if (u != null && password != null && !password.isEmpty())
					u.password = password;
				else u = null;
				return list(row("UserID", u == null ? 0 : u.uid));
			}
			case "GetLatestVersion":
				return list(row("LatestVersion", s.latestVersion));
			default:
				return null;
		}
	}

	private JSONObject ret(int code)
	{
		return row("RetCode", code);
	}

	private static JSONArray list(JSONObject... rows)
	{
		JSONArray list = new JSONArray();
		for (JSONObject row : rows)
			list.put(row);
		return list;
	}

	private static int num(Map<String, String> p, String key)
	{
		try
		{
			return Integer.parseInt(p.get(key).trim());
		} catch (Exception ex)
		{
			return -1;
		}
	}

	private User auth(Map<String, String> p, String idKey, String passwordKey)
	{
		User u = s.users.get(num(p, idKey));
		return u != null && u.password.equals(p.get(passwordKey)) ? u : null;
	}

	private User who(Map<String, String> p)
	{
		return p.containsKey("UserName") ? s.user(p.get("UserName")) : s.users.get(num(p, "UserID"));
	}

	private User byCred(String cred)
	{
		for (User u : s.users.values())
			if (u.cred != null && u.cred.equals(cred))
				return u;
		return null;
	}

	private User byEmail(String email)
	{
		for (User u : s.users.values())
			if (u.email != null && u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	private JSONObject login(User u, boolean withPassword)
	{
		List<Object> fields = new ArrayList<>(Arrays.asList("UID", u.uid, "UserName", u.name, "Email", u.email, "League", u.lid, "CupRegistered", u.cup ? 1 : 0));
		if (withPassword)
			fields.addAll(Arrays.asList("Password", u.password));
		return row(fields.toArray());
	}

	private Object create(Map<String, String> p, boolean google)
	{
		String name = p.get("UserName"), password = p.get("Password"), cred = p.get("Cred"), email = p.get("Email");
		int lid = num(p, "LID");
		if (name == null || name.trim().isEmpty() || password == null || password.isEmpty() || lid == 0 || s.league(lid) == null
				|| google && (cred == null || cred.isEmpty()))
			return ret(5);
		if (s.user(name) != null)
			return ret(3);
		if (google ? byCred(cred) != null : email != null && !email.isEmpty() && byEmail(email) != null)
			return ret(4);
		User u = new User();
		u.uid = s.users.lastKey() + 1;
		u.name = name.trim();
		u.password = password;
		u.email = google || email == null || email.isEmpty() ? null : email;
		u.cred = google ? cred : null;
		u.lid = lid;
		u.slid = division(lid);
		u.version = p.get("Version");
		s.users.put(u.uid, u);
		return list(login(u, false));
	}

	// Divisions of ten: a newcomer joins the league's lowest division
	private int division(int lid)
	{
		int members = 0;
		for (User u : s.users.values())
			if (u.lid == lid)
				members++;
		return members / 10;
	}

	private boolean inCupDraw(User u)
	{
		for (int uid : s.draw)
			if (uid == u.uid)
				return true;
		return false;
	}

	private boolean sees(User u, Match m)
	{
		return m.mid > 0 && (m.lid == u.lid && StubData.inLeague(m) || u.world && StubData.inWorld(m) || inCupDraw(u) && StubData.inCup(m));
	}

	private static boolean counts(Match m, int lid)
	{
		return m.mid > 0 && (lid == 0 ? StubData.inWorld(m) : m.lid == lid && StubData.inLeague(m));
	}

	private static void rank(List<Row> rows)
	{
		rows.sort(Comparator.<Row>comparingInt(r -> r.slid).thenComparingInt(r -> -r.pts).thenComparingInt(r -> -r.n[5])
				.thenComparingInt(r -> -r.n[4]).thenComparing(r -> r.name.toLowerCase()));
		for (int i = 0; i < rows.size(); i++)
			rows.get(i).pos = i > 0 && rows.get(i - 1).slid == rows.get(i).slid ? rows.get(i - 1).pos + 1 : 1;
	}

	private static Row find(List<Row> rows, int uid)
	{
		for (Row r : rows)
			if (r.uid == uid)
				return r;
		return null;
	}

	// This month's table of a league (0: the World League) from the results of matches kicked off before upTo
	private List<Row> currentRows(int lid, long upTo, long now)
	{
		List<Row> rows = new ArrayList<>();
		for (User u : s.users.values())
			if (lid == 0 ? u.world : u.lid == lid)
			{
				Row r = new Row();
				r.uid = u.uid;
				r.name = u.name;
				r.slid = lid == 0 ? 0 : u.slid;
				for (Match m : s.matches)
				{
					int[] result = m.result(now), p = s.prediction(m.mid, u.uid);
					if (counts(m, lid) && m.kickoff < upTo && result != null && p != null)
						r.add(StubData.points(p, result));
				}
				rows.add(r);
			}
		rank(rows);
		return rows;
	}

	// A closed month's table from its history rows: UID, LID, SLID, counts of 5/4/3/1/0 points, World, CupRound
	private List<Row> pastRows(int lid, Month month)
	{
		List<Row> rows = new ArrayList<>();
		for (int[] a : month.rows)
			if (lid == 0 ? a[8] == 1 : a[1] == lid)
			{
				Row r = new Row();
				r.uid = a[0];
				r.name = s.users.get(r.uid).name;
				r.slid = lid == 0 ? 0 : a[2];
				int[] points = { 5, 4, 3, 1, 0 };
				for (int k = 0; k < 5; k++)
				{
					r.n[points[k]] = a[3 + k];
					r.pts += points[k] * a[3 + k];
				}
				rows.add(r);
			}
		rank(rows);
		return rows;
	}

	private static int[] historyRow(Month month, int uid)
	{
		for (int[] a : month.rows)
			if (a[0] == uid)
				return a;
		return null;
	}

	// The winner of a closed month's top division, or -1
	private int champion(int lid, int offset)
	{
		Month month = s.pastMonth(offset);
		List<Row> rows = month == null ? new ArrayList<>() : pastRows(lid, month);
		return rows.isEmpty() || rows.get(0).slid != 0 ? -1 : rows.get(0).uid;
	}

	private JSONObject tableRow(Row r, int lid, Integer prevPos, int champion)
	{
		return row("UserName", r.name, "LID", lid, "SLID", r.slid, "UID", r.uid, "Pos", r.pos, "5PTS", r.n[5], "4PTS", r.n[4],
				"3PTS", r.n[3], "1PTS", r.n[1], "Pts", r.pts, "PrevPos", prevPos, "PosChange", prevPos == null ? null : prevPos - r.pos,
				"PrevChamp", r.uid == champion ? 1 : 0);
	}

	// PrevPos is the place before the latest day with results
	private JSONArray table(int lid, long now)
	{
		JSONArray out = new JSONArray();
		if (lid != 0 && s.league(lid) == null)
			return out;
		long last = -1, first = Long.MAX_VALUE;
		for (Match m : s.matches)
			if (counts(m, lid) && m.finished(now))
			{
				last = Math.max(last, m.kickoff);
				first = Math.min(first, m.kickoff);
			}
		long dayStart = last - Math.floorMod(last, StubData.DAY);
		List<Row> before = first < dayStart ? currentRows(lid, dayStart, now) : null;
		int champion = champion(lid, -1);
		for (Row r : currentRows(lid, Long.MAX_VALUE, now))
			out.put(tableRow(r, lid, before == null ? null : find(before, r.uid).pos, champion));
		return out;
	}

	private JSONArray pastTable(int lid, int offset)
	{
		JSONArray out = new JSONArray();
		Month month = s.pastMonth(offset);
		if (month != null)
		{
			int champion = champion(lid, offset - 1);
			for (Row r : pastRows(lid, month))
				out.put(tableRow(r, lid, null, champion));
		}
		return out;
	}

	// {points, predictions scored} over the closed months and this month's results
	private int[] totals(User u, long now)
	{
		int[] t = new int[2];
		for (Month month : s.history)
		{
			int[] a = historyRow(month, u.uid);
			if (a != null)
			{
				t[0] += 5 * a[3] + 4 * a[4] + 3 * a[5] + a[6];
				t[1] += a[3] + a[4] + a[5] + a[6] + a[7];
			}
		}
		for (Match m : s.matches)
		{
			int[] result = m.result(now), p = s.prediction(m.mid, u.uid);
			if (result != null && p != null)
			{
				t[0] += StubData.points(p, result);
				t[1]++;
			}
		}
		return t;
	}

	// {domestic, world, cup} titles over the closed months
	private int[] titles(int uid)
	{
		int[] t = new int[3];
		for (Month month : s.history)
		{
			int[] a = historyRow(month, uid);
			if (a != null && champion(a[1], month.offset) == uid)
				t[0]++;
			if (champion(0, month.offset) == uid)
				t[1]++;
			if (month.cupWinner == uid)
				t[2]++;
		}
		return t;
	}

	private JSONArray details(User u, long now)
	{
		if (u == null)
			return new JSONArray();
		int seasons = 1;
		Integer best = null, bestWorld = null;
		for (Month month : s.history)
		{
			int[] a = historyRow(month, u.uid);
			if (a == null)
				continue;
			seasons++;
			int pos = find(pastRows(a[1], month), u.uid).pos + 10 * a[2];
			best = best == null ? pos : Math.min(best, pos);
			if (a[8] == 1)
			{
				pos = find(pastRows(0, month), u.uid).pos;
				bestWorld = bestWorld == null ? pos : Math.min(bestWorld, pos);
			}
		}
		int[] t = totals(u, now), titles = titles(u.uid);
		return list(row("UserName", u.name, "LID", u.lid, "League", s.league(u.lid).optString("Name"), "seasons", seasons,
				"highestposnormal", best, "highestposworld", bestWorld, "AveragePerMatch", t[1] == 0 ? null : Math.round(1000.0 * t[0] / t[1]) / 1000.0,
				"TotalPoints", t[0], "TotalMatches", t[1], "DomesticTitles", titles[0], "WorldTitles", titles[1], "CupWins", titles[2]));
	}

	private JSONArray leagueHistory(User u)
	{
		JSONArray out = new JSONArray();
		for (Month month : s.history)
		{
			int[] a = u == null ? null : historyRow(month, u.uid);
			if (a == null)
				continue;
			int[] ym = s.month(month.offset);
			boolean world = a[8] == 1;
			out.put(row("Yr", ym[0], "Mt", ym[1], "LID", a[1], "FinalPos", find(pastRows(a[1], month), u.uid).pos, "SLID", a[2],
					"WorldLeague", world ? "True" : "False", "WLFinalPos", world ? find(pastRows(0, month), u.uid).pos : null));
		}
		return out;
	}

	private JSONArray cupHistory(User u)
	{
		JSONArray out = new JSONArray();
		for (Month month : s.history)
		{
			int[] a = u == null ? null : historyRow(month, u.uid);
			if (a == null || a[9] == 0)
				continue;
			int[] ym = s.month(month.offset);
			out.put(row("Yr", ym[0], "Mt", ym[1], "round", a[9], "totalround", month.rounds, "Won", month.cupWinner == u.uid ? 1 : 0));
		}
		return out;
	}

	// This month's scored predictions, latest first
	private JSONArray lastPredictions(User u, long now)
	{
		JSONArray out = new JSONArray();
		for (Match m : byKickoff(true))
		{
			int[] result = m.result(now), p = u == null ? null : s.prediction(m.mid, u.uid);
			if (result != null && p != null)
				out.put(row("pts", StubData.points(p, result)));
		}
		return out;
	}

	private List<Match> byKickoff(boolean latestFirst)
	{
		List<Match> list = new ArrayList<>(s.matches);
		list.sort(Comparator.comparingLong(m -> latestFirst ? -m.kickoff : m.kickoff));
		return list;
	}

	private JSONArray monthMatches(User u, long now)
	{
		JSONArray out = new JSONArray();
		for (Match m : byKickoff(false))
			if (u != null && sees(u, m))
			{
				int[] result = m.result(now), p = s.prediction(m.mid, u.uid);
				out.put(row("MID", m.mid, "Date", StubData.date(m.kickoff), "HTeam", m.home, "ATeam", m.away,
						"HScore", result == null ? null : result[0], "AScore", result == null ? null : result[1],
						"HPred", p == null ? null : p[0], "APred", p == null ? null : p[1],
						"Pts", result == null || p == null ? null : StubData.points(p, result), "Comp", m.comp, "OrigLeague", m.lid));
			}
		return out;
	}

	// Everyone's predictions on a match from the asking user's league, best first (0 points until the result)
	private JSONArray predictions(User me, int mid, long now)
	{
		List<JSONObject> rows = new ArrayList<>();
		Match m = s.match(mid);
		Map<Integer, int[]> byUser = s.predictions.get(mid);
		if (m != null && byUser != null)
			for (Map.Entry<Integer, int[]> e : byUser.entrySet())
			{
				User u = s.users.get(e.getKey());
				int[] result = m.result(now);
				if (me == null || u == me || u.lid == me.lid)
					rows.add(row("MID", mid, "UserName", u.name, "HPred", e.getValue()[0], "APred", e.getValue()[1],
							"Pts", result == null ? 0 : StubData.points(e.getValue(), result)));
			}
		rows.sort(Comparator.comparingInt((JSONObject r) -> -r.optInt("Pts")).thenComparing(r -> r.optString("UserName")));
		return new JSONArray(rows);
	}

	// The current cup: round 1 from the draw; a round's winners meet in the next round once all its matches are played.
	// A tie is scored over the cup matches that kick off within its round's days; more points, then more 5s, then home wins.
	private List<Tie> cup(long now)
	{
		List<User> entrants = new ArrayList<>();
		for (int uid : s.draw)
			entrants.add(s.users.get(uid));
		List<Tie> ties = new ArrayList<>();
		for (int r = 0; r < s.rounds.length && entrants.size() > 1; r++)
		{
			long from = s.today + s.rounds[r][0] * StubData.DAY, to = s.today + (s.rounds[r][1] + 1) * StubData.DAY;
			List<Match> games = new ArrayList<>();
			for (Match m : s.matches)
				if (m.mid > 0 && StubData.inCup(m) && m.kickoff >= from && m.kickoff < to)
					games.add(m);
			List<User> winners = new ArrayList<>();
			boolean done = true;
			for (int i = 0; i + 1 < entrants.size(); i += 2)
			{
				Tie t = new Tie();
				t.round = r + 1;
				t.position = i / 2 + 1;
				t.start = from;
				t.home = entrants.get(i);
				t.away = entrants.get(i + 1);
				t.games = games;
				for (Match m : games)
				{
					int[] result = m.result(now);
					if (t.away == null)
						continue;
					if (result == null)
					{
						t.remaining++;
						continue;
					}
					t.played++;
					for (int k = 0; k < 2; k++)
					{
						int[] p = s.prediction(m.mid, (k == 0 ? t.home : t.away).uid);
						int points = p == null ? 0 : StubData.points(p, result);
						t.pts[k] += points;
						t.fives[k] += points == 5 ? 1 : 0;
					}
				}
				ties.add(t);
				winners.add(t.winning());
				done &= t.remaining == 0;
			}
			if (!done)
				break;
			entrants = winners;
		}
		return ties;
	}

	private JSONArray cupDraw(int offset, long now)
	{
		JSONArray out = new JSONArray();
		Month last = s.pastMonth(-1);
		int champion = last == null ? -1 : last.cupWinner;
		for (Tie t : offset == 0 ? cup(now) : new ArrayList<Tie>())
			out.put(row("Round", t.round, "StartDate", StubData.date(t.start), "Position", t.position,
					"HomeUID", t.home.uid, "HomeUserName", t.home.name, "AwayUID", t.away == null ? null : t.away.uid,
					"AwayUserName", t.away == null ? null : t.away.name, "HomePts", t.away == null ? null : t.pts[0],
					"AwayPts", t.away == null ? null : t.pts[1], "HChamp", t.home.uid == champion ? 1 : 0,
					"AChamp", t.away != null && t.away.uid == champion ? 1 : 0, "Winning", t.winning().uid,
					"RemainingMatches", t.remaining, "PlayedMatches", t.played));
		return out;
	}

	private JSONArray cupMatchDetails(int offset, int round, int position, long now)
	{
		JSONArray out = new JSONArray();
		for (Tie t : offset == 0 ? cup(now) : new ArrayList<Tie>())
			if (t.round == round && t.position == position)
				for (Match m : t.games)
				{
					int[] result = m.result(now), hp = s.prediction(m.mid, t.home.uid), ap = t.away == null ? null : s.prediction(m.mid, t.away.uid);
					out.put(row("result", 0, "hteam", m.home, "ateam", m.away, "hscore", result == null ? -1 : result[0], "ascore", result == null ? -1 : result[1],
							"date", StubData.date(m.kickoff),
							"hhpred", hp == null ? null : hp[0], "hapred", hp == null ? null : hp[1], "hpts", result == null ? null : hp == null ? 0 : StubData.points(hp, result),
							"ahpred", ap == null ? null : ap[0], "aapred", ap == null ? null : ap[1],
							"apts", result == null || t.away == null ? null : ap == null ? 0 : StubData.points(ap, result)));
				}
		return out;
	}

	private JSONArray topStats(boolean byPoints, long now)
	{
		List<JSONObject> rows = new ArrayList<>();
		for (User u : s.users.values())
		{
			int[] t = totals(u, now);
			JSONObject row = row("uid", u.uid, "username", u.name, "suspended", u.suspended, "lid", u.lid, "League", s.league(u.lid).optString("Name"),
					"TotalPts", t[0], "NumMatches", t[1], "Average", t[1] == 0 ? 0.0 : Math.round(1000.0 * t[0] / t[1]) / 1000.0);
			rows.add(row);
		}
		rows.sort(Comparator.comparingDouble(r -> -r.optDouble(byPoints ? "TotalPts" : "Average")));
		return new JSONArray(rows);
	}

	// This month's points of one user per real team, over the predicted matches with a result
	private JSONArray teamStats(User u, long now)
	{
		Map<String, int[]> teams = new TreeMap<>();
		for (Match m : s.matches)
		{
			int[] result = m.result(now), p = u == null ? null : s.prediction(m.mid, u.uid);
			if (result != null && p != null)
				for (String team : new String[] { m.home, m.away })
				{
					int[] t = teams.computeIfAbsent(team, k -> new int[2]);
					t[0] += StubData.points(p, result);
					t[1]++;
				}
		}
		List<JSONObject> rows = new ArrayList<>();
		for (Map.Entry<String, int[]> e : teams.entrySet())
			rows.add(row("Team", e.getKey(), "Pts", e.getValue()[0], "Matches", e.getValue()[1], "Average", Math.round(1000.0 * e.getValue()[0] / e.getValue()[1]) / 1000.0));
		rows.sort(Comparator.comparingDouble(r -> -r.optDouble("Average")));
		return new JSONArray(rows);
	}

	private JSONArray mostTitles()
	{
		List<JSONObject> rows = new ArrayList<>();
		for (User u : s.users.values())
		{
			int[] t = titles(u.uid);
			if (t[0] + t[1] + t[2] > 0)
				rows.add(row("UID", u.uid, "LID", u.lid, "UserName", u.name, "DomesticTitles", t[0], "WorldTitles", t[1], "CupWins", t[2], "Total", t[0] + t[1] + t[2]));
		}
		rows.sort(Comparator.comparingInt(r -> -r.optInt("Total")));
		return new JSONArray(rows);
	}
}
