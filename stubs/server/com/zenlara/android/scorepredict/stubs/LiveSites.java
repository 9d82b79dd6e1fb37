// Stand-in for the live-score sites, for tests and the start: plain local pages of the mobile fixture lists and match
// pages, the statistics feed, and the standings site's league tables and team fixtures, in the markup that
// WebInterface's parsers read, rendered from StubData's matches as they stand at the time of the request.
package com.zenlara.android.scorepredict.stubs;

import com.zenlara.android.scorepredict.stubs.StubData.Match;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

class LiveSites
{
	private static final TimeZone UK = TimeZone.getTimeZone("GB"), CET = TimeZone.getTimeZone("CET");
	private final StubData s;

	LiveSites(StubData s)
	{
		this.s = s;
	}

	// The page at a host and path (with its query), or null when there is none
	synchronized String page(String host, String path, String query) throws Exception
	{
		long now = System.currentTimeMillis();
		if (host.equals("m.flashscores.co.uk") && path.equals("/"))
			return fixtureList(query == null ? "" : query, now);
		if (host.equals("m.flashscores.co.uk") && path.startsWith("/match/"))
			return matchPage(find(path.substring(7).replace("/", "")), now);
		if (host.equals("t.flashscores.co.uk") && path.startsWith("/x/feed/df_st_1_"))
			return feed(find(path.substring(16)), now);
		if (host.equals("www.soccerway.com") && (path.equals("/a/block_competition_tables") || path.equals("/a/block_team_matches")))
		{
			JSONObject params = new JSONObject(URLDecoder.decode(query.replaceAll(".*callback_params=([^&]*).*", "$1"), "UTF-8"));
			String html = path.endsWith("tables") ? standings(params.optInt("round_id"), params.optInt("season_id"), params.optString("group_id"), now)
					: teamMatches(params.optInt("team_id"), now);
			// The content as a JSON string: quotes escaped, slashes not, and letters beyond ASCII as \\u escapes
			StringBuilder content = new StringBuilder();
			for (char c : html.replace("\"", "\\\"").toCharArray())
				content.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
			return "{\"commands\":[{\"name\":\"updateContent\",\"parameters\":{\"content\":\"" + content + "\"}}]}";
		}
		return null;
	}

	private Match find(String key)
	{
		for (Match m : s.matches)
			if (m.key.equals(key))
				return m;
		return null;
	}

	private static String ukDay(long time, int offset)
	{
		return StubData.format(time + offset * StubData.DAY, "yyyyMMdd", UK);
	}

	// ?d=-1 yesterday, ?d=1 tomorrow, ?s=1 today, ?s=2 live now, ?s=3 finished today (all UK days)
	private String fixtureList(String query, long now)
	{
		String day = query.matches(".*d=-1.*") ? ukDay(now, -1) : query.matches(".*d=1.*") ? ukDay(now, 1) : ukDay(now, 0);
		List<Match> list = new ArrayList<>();
		for (Match m : s.matches)
			if (query.matches(".*s=2.*") ? m.live(now) : ukDay(m.kickoff, 0).equals(day) && (!query.matches(".*s=3.*") || m.finished(now)))
				list.add(m);
		list.sort(Comparator.comparing((Match m) -> m.competition).thenComparingLong(m -> m.kickoff));
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Live scores</title></head><body><div id=\"main\"><div id=\"score-data\">");
		String competition = null;
		for (Match m : list)
		{
			if (!m.competition.equals(competition))
				page.append("<h4>").append(competition = m.competition).append("</h4>");
			String time = StubData.format(m.kickoff, "HH:mm", UK);
			int[] score = m.scoreAt(now);
			if (m.postponed)
				page.append("<span>").append(time).append("<span class=\"status\">Postponed</span></span>");
			else if (m.live(now))
				page.append("<span class=\"live\">").append(m.minute(now) == 45 && m.elapsed(now) >= 45 ? "Half Time" : m.minute(now) + "'").append("</span>");
			else page.append("<span>").append(time).append("</span>");
			page.append(s.liveName(m.home)).append(redCards(m, "h", now)).append(" - ").append(s.liveName(m.away)).append(redCards(m, "a", now))
					.append(" <a href=\"/match/").append(m.key).append("/\" class=\"").append(m.live(now) ? "live" : "sched").append("\">")
					.append(score == null ? "-:-" : score[0] + ":" + score[1] + (m.aet ? "aet" : "")).append("</a><br />");
		}
		return page.append("</div><p class=\"p-set line-bottom refresh-bottom\">Refresh</p></div></body></html>").toString();
	}

	private static String redCards(Match m, String side, long now)
	{
		int n = 0;
		for (String[] e : m.events == null ? new ArrayList<String[]>() : m.events)
			if (e[1].equals(side) && e[3].equals("r") && Integer.parseInt(e[0]) <= m.minute(now) && (m.live(now) || m.finished(now)))
				n++;
		return n == 0 ? "" : " <img src=\"/res/image/blank.gif\" class=\"rcard-" + Math.min(n, 3) + "\" />";
	}

	private String matchPage(Match m, long now)
	{
		if (m == null)
			return null;
		int[] score = m.scoreAt(now);
		int minute = m.minute(now);
		String status = m.postponed ? "Postponed" : m.finished(now) ? (m.aet ? "After Extra Time" : "Finished")
				: !m.live(now) ? StubData.format(m.kickoff, "dd.MM.yyyy HH:mm", CET)
				: minute == 45 && m.elapsed(now) >= 45 ? "Half Time" : (minute <= 45 ? "1st half - " : "2nd half - ") + minute + "'";
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><div id=\"detail-tab\"><h3>")
				.append(s.liveName(m.home)).append(" - ").append(s.liveName(m.away)).append("</h3>");
		if (score != null)
			page.append("<div class=\"score\"><b>").append(score[0]).append(":").append(score[1]).append("</b></div>");
		page.append("<div class=\"detail\">").append(status).append("</div>");
		int[] running = new int[2];
		int half = 0;
		for (String[] e : score == null || m.events == null ? new ArrayList<String[]>() : m.events)
		{
			int at = Integer.parseInt(e[0]);
			if (at > minute)
				break;
			for (; half < (at > 45 ? 2 : 1); half++)
				page.append(half == 0 ? "<h4>1st Half</h4>" : "<h4>2nd Half</h4>");
			String text = e[2];
			if (e[3].equals("g"))
			{
				running[e[1].equals("h") ? 0 : 1]++;
				text += "&nbsp;(" + running[0] + ":" + running[1] + ")";
			}
			page.append("<div class=\"incident\"><p class=\"i-field time\">").append(at).append("'</p><p class=\"i-field icon ")
					.append(e[3].equals("g") ? "ball" : e[3].equals("y") ? "y-card" : "r-card").append("\"></p>").append(text)
					.append(" [").append(s.liveName(e[1].equals("h") ? m.home : m.away)).append("]</div>");
		}
		return page.append("</div></div></body></html>").toString();
	}

	// Records split by ~, items by ¬, keys and values by ÷
	private String feed(Match m, long now)
	{
		if (m == null)
			return null;
		int[] score = m.scoreAt(now);
		StringBuilder feed = new StringBuilder("SE÷Match¬");
		for (String[] stat : new String[][] { { "Goals", "g" }, { "Yellow Cards", "y" }, { "Red Cards", "r" } })
		{
			int[] n = new int[2];
			for (String[] e : score == null || m.events == null ? new ArrayList<String[]>() : m.events)
				if (e[3].equals(stat[1]) && Integer.parseInt(e[0]) <= m.minute(now))
					n[e[1].equals("h") ? 0 : 1]++;
			if (stat[1].equals("g") && score != null)
				n = score;
			feed.append("SG÷").append(stat[0]).append("¬SH÷").append(n[0]).append("¬SI÷").append(n[1]).append("¬~");
		}
		return feed.append("A1÷").append(m.key).append("¬~").toString();
	}

	// Teams of the standings site: every team name in the data, numbered in name order
	private List<String> teams()
	{
		TreeSet<String> names = new TreeSet<>();
		for (Match m : s.matches)
		{
			names.add(m.home);
			names.add(m.away);
		}
		return new ArrayList<>(names);
	}

	private int teamId(String team)
	{
		return 500 + teams().indexOf(team);
	}

	private static String competitionName(Match m)
	{
		return m.competition.substring(m.competition.indexOf(':') + 1).trim();
	}

	// A league's table from its finished matches; with groups, a team belongs to group i when its place among the
	// league's teams (in name order) modulo the number of groups is i
	private String standings(int round, int season, String group, long now)
	{
		JSONObject league = null;
		for (int i = 0; i < s.leagues.length(); i++)
			if (s.leagues.optJSONObject(i).optInt("TableNumber") == round && s.leagues.optJSONObject(i).optInt("SeasonNumber") == season)
				league = s.leagues.optJSONObject(i);
		// team -> P W D L F A for all, home and away
		TreeMap<String, int[]> table = new TreeMap<>();
		for (Match m : s.matches)
			if (league != null && m.competition.equals(league.optString("LiveName")))
			{
				int[] result = m.result(now);
				for (int side = 0; side < 2; side++)
				{
					int[] row = table.computeIfAbsent(side == 0 ? m.home : m.away, k -> new int[18]);
					for (int part = 0; result != null && part < 2; part++)
					{
						int base = part == 0 ? 0 : 6 + 6 * side, own = result[side], other = result[1 - side];
						row[base]++;
						row[base + (own > other ? 1 : own == other ? 2 : 3)]++;
						row[base + 4] += own;
						row[base + 5] += other;
					}
				}
			}
		List<String> names = new ArrayList<>(table.keySet());
		String[] groups = league == null || league.isNull("GroupIds") ? new String[0] : league.optString("GroupIds").split("\\|");
		for (int i = 0, g = java.util.Arrays.asList(groups).indexOf(group); g >= 0 && i < names.size(); i++)
			if (i % groups.length != g)
				table.remove(names.get(i));
		List<String> order = new ArrayList<>(table.keySet());
		order.sort(Comparator.comparingInt((String t) -> -points(table.get(t), 0)).thenComparingInt(t -> table.get(t)[5] - table.get(t)[4])
				.thenComparingInt(t -> -table.get(t)[4]));
		StringBuilder html = new StringBuilder("<table class=\"leaguetable sortable table detailed-table\"><tbody>");
		for (int i = 0; i < order.size(); i++)
		{
			int[] r = table.get(order.get(i));
			int id = teamId(order.get(i)), gd = r[4] - r[5];
			String name = s.liveName(order.get(i));
			html.append("<tr class=\"team_rank\" data-team_id=\"").append(id).append("\"><td class=\"rank\">").append(i + 1)
					.append("</td><td class=\"text team\"><a href=\"/teams/").append(id).append("/\" title=\"").append(name).append("\">").append(name).append("</a></td>");
			// The cells in the order the app reads them: away A, home W, P W L D F A, home P D L F A, away P W D L, Pts, GD, away F
			int[] cells = { r[17], r[7], r[0], r[1], r[3], r[2], r[4], r[5], r[6], r[8], r[9], r[10], r[11], r[12], r[13], r[14], r[15], points(r, 0) };
			for (int cell : cells)
				html.append("<td>").append(cell).append("</td>");
			html.append("<td>").append(gd > 0 ? "+" + gd : String.valueOf(gd)).append("</td><td>").append(r[16]).append("</td></tr>");
		}
		return html.append("</tbody><tfoot></tfoot></table>").toString();
	}

	private static int points(int[] row, int base)
	{
		return 3 * row[base + 1] + row[base + 2];
	}

	private String teamMatches(int teamId, long now)
	{
		List<Match> list = new ArrayList<>();
		for (Match m : s.matches)
			if (teamId(m.home) == teamId || teamId(m.away) == teamId)
				list.add(m);
		list.sort(Comparator.comparingLong(m -> m.kickoff));
		StringBuilder html = new StringBuilder("<table class=\"matches\"><tbody>");
		for (int i = 0; i < list.size(); i++)
		{
			Match m = list.get(i);
			int[] score = m.scoreAt(now);
			String home = s.liveName(m.home), away = s.liveName(m.away), competition = competitionName(m);
			html.append("<tr class=\"").append(i % 2 == 0 ? "even" : "odd").append(" match\"><td class=\"day no-repetition\">")
					.append(StubData.format(m.kickoff, "EEE", UK)).append("</td><td class=\"full-date\">").append(StubData.format(m.kickoff, "dd/MM/yy", UK))
					.append("</td><td class=\"competition\"><a href=\"/competitions/").append(m.lid).append("/\" title=\"").append(competition).append("\">")
					.append(competition.substring(0, 3).toUpperCase()).append("</a></td><td class=\"team team-a\"><a href=\"/teams/").append(teamId(m.home))
					.append("/\" title=\"").append(home).append("\">").append(home).append("</a></td><td class=\"score-time score\"><a href=\"/matches/")
					.append(m.key).append("/\">").append(m.postponed ? "PSTP" : score == null ? StubData.format(m.kickoff, "HH:mm", UK) : score[0] + " - " + score[1])
					.append("</a></td><td class=\"team team-b\"><a href=\"/teams/").append(teamId(m.away)).append("/\" title=\"").append(away).append("\">")
					.append(away).append("</a></td><td class=\"info-button button\"><a href=\"/matches/").append(m.key).append("/\">More info</a></td></tr>");
		}
		return html.append("</tbody><tfoot></tfoot></table>").toString();
	}
}
