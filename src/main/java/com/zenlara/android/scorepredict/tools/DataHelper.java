/*
 * Keeps the app's local SQLite store of matches, league tables, user messages, cup draws, the
 * league list, team-name pairs, live-view preferences and log entries, all reached through one
 * lazily built instance. getInstance creates it once; the constructor opens the database through
 * the nested open helper, which creates or upgrades the schema, and compiles the reusable insert
 * and delete statements. Most methods first call ensureDatabaseOpen, which reopens the connection
 * and recompiles the statements if it was closed, then bind or query. Most also catch exceptions,
 * log them and return a fallback such as -1, an empty list, 0, null or false. saveData replaces
 * match, table and cup-draw rows wholesale, and the readers rebuild model objects from rows, with
 * dates stored as text and compared as strings.
 */
package com.zenlara.android.scorepredict.tools;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteMisuseException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zenlara.android.scorepredict.model.CupDraw;
import com.zenlara.android.scorepredict.model.DatedText;
import com.zenlara.android.scorepredict.model.LeagueTable;
import com.zenlara.android.scorepredict.model.Match;
import com.zenlara.android.scorepredict.model.Team;
import com.zenlara.android.scorepredict.model.TeamResult;
import com.zenlara.android.scorepredict.model.UserMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Instances come only from getInstance, since the constructor is private; every field below is
 * shared by all callers of that one object.
 */
public class DataHelper {
	/**
	 * Set once inside the synchronized getInstance and never cleared, so a helper whose
	 * constructor failed stays the instance, with Available left false.
	 */
	private static DataHelper instance;
	/**
	 * The writable connection; ensureDatabaseOpen replaces it when null or closed, and every
	 * compiled statement field belongs to the connection current when compileStatements last ran.
	 */
	private SQLiteDatabase database;
	private DatabaseHelper helper;
	private Context context;
	/**
	 * Dates are stored as text in this layout, the same layout SQLite's datetime() produces. The
	 * WHERE clauses on Date therefore work by plain string comparison, against now formatted here
	 * in the same (device) time zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * Millisecond layout used only for the log Date column, so log entries written in the same
	 * second still sort in order; getLogs tries this layout first and falls back to dateFormat.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	/**
	 * Compiled once per connection and reused; bindings stay on a statement between runs, which is
	 * why each insert method rebinds every parameter before executing.
	 */
	private SQLiteStatement insertMatchStatement;
	private SQLiteStatement updateMatchPredictionsStatement;
	private SQLiteStatement insertLeagueStatement;
	private SQLiteStatement insertLeagueTableRowStatement;
	private SQLiteStatement insertUserMessageStatement;
	private SQLiteStatement insertTeamTranslationStatement;
	private SQLiteStatement insertCustomLiveTeamStatement;
	private SQLiteStatement deleteCustomLiveTeamStatement;
	private SQLiteStatement insertHiddenCompetitionStatement;
	private SQLiteStatement deleteHiddenCompetitionStatement;
	private SQLiteStatement insertCupDrawStatement;
	private SQLiteStatement insertLogStatement;
	private SQLiteStatement deleteOldLogsStatement;

	/**
	 * Cleared by the constructor when opening fails; nothing in this class reads it, so callers
	 * have to check it themselves before relying on stored data.
	 */
	public boolean Available = true;
	/**
	 * getMatch replaces this text in its query with the match id.
	 */
	private String placeholder = "?";

	/**
	 * The helper has to exist before ensureDatabaseOpen, which opens through it and compiles the
	 * statements. A full disk only clears Available, while any other failure is also logged.
	 */
	private DataHelper(Context context) {
		try {
			this.context = context;
			this.helper = null;

			// Building an SQLiteOpenHelper does not open the file; the first getWritableDatabase
			// call opens it and runs onCreate or onUpgrade as the stored version needs.
			helper = new DatabaseHelper(this.context);

			// database is still null here, so this always takes the open-and-compile branch.
			ensureDatabaseOpen();

			// The open helper hands back its cached open connection, so this normally stores the
			// same object ensureDatabaseOpen just set.
			this.database = helper.getWritableDatabase();

		} catch (SQLiteFullException e) {
			Available = false;
		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper", e);
			Available = false;
		}
	}

	/**
	 * Statements are tied to the connection that compiled them, so a reopened connection needs a
	 * fresh compile. Failures are logged and swallowed, leaving the caller's own catch to deal
	 * with the next step failing.
	 */
	private void ensureDatabaseOpen() {
		try {
			if (database == null || database.isOpen() == false) {
				database = helper.getWritableDatabase();
				compileStatements();
			}
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper.checkDBOpen", e);
		}
	}

	/**
	 * All compiles share one try, so if one throws, the statements after it keep whatever they
	 * held before. Each column list has to match the schema built by onCreate and onUpgrade.
	 */
	private void compileStatements() {
		try {
			// Eleven parameters in column order; insertMatch binds positions 1 to 11 to match.
			insertMatchStatement = database.compileStatement("INSERT INTO T_MATCH(MID,date,hteam,ateam,hscore,ascore,hpred,apred,pts,comp, OrigLID) values (?,?,?,?,?,?,?,?,?,?,?)");
			updateMatchPredictionsStatement = database.compileStatement("UPDATE T_MATCH SET hpred = (?) ,apred = (?) WHERE MID = (?)");
			insertLeagueTableRowStatement = database.compileStatement("INSERT INTO T_LEAGUE_TABLE(UserName,LID,SLID,UID,Pos,PTS5,PTS4,PTS3,PTS1,Pts,PrevPos,PosChange, Champ) values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
			insertUserMessageStatement = database.compileStatement("INSERT INTO T_USER_MESSAGES(MESSID,LID,UserName,Message,ReplyToMESSID,MessageDate) values (?,?,?,?,?,?)");
			insertLeagueStatement = database.compileStatement("INSERT INTO T_LEAGUES(LID,Name,LiveName,TableNumber,SeasonNumber, GroupIds) values (?,?,?,?,?,?)");
			insertTeamTranslationStatement = database.compileStatement("INSERT INTO T_TEAMTRANSLATIONS(LIVETEAM, FIXTURETEAM) values (?,?)");
			insertCustomLiveTeamStatement = database.compileStatement("INSERT INTO T_CUSTOMLIVETEAMS(LIVETEAM) values (?)");
			deleteCustomLiveTeamStatement = database.compileStatement("DELETE FROM T_CUSTOMLIVETEAMS WHERE LIVETEAM = (?)");
			insertHiddenCompetitionStatement = database.compileStatement("INSERT INTO T_HIDDENLIVECOMPETITIONS(COMPETITION) values (?)");
			deleteHiddenCompetitionStatement = database.compileStatement("DELETE FROM T_HIDDENLIVECOMPETITIONS WHERE COMPETITION = (?)");
			insertCupDrawStatement = database.compileStatement("INSERT INTO T_CUP_DRAW(Round, StartDate, Position, HomeUID, HomeUserName, AwayUID, AwayUserName, HomePts, AwayPts, HomeChamp, AwayChamp, Winner, RemainingMatches, PlayedMatches) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			insertLogStatement = database.compileStatement("INSERT INTO T_LOG(Date,Function,Text) values (?,?,?)");
			deleteOldLogsStatement = database.compileStatement("DELETE FROM T_LOG WHERE Date < (?)");

		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper.compileStatements", e);
		}
	}

	/**
	 * Synchronized on the class so two threads cannot build two instances. Only the first caller's
	 * Context is kept; later arguments are ignored.
	 */
	public synchronized static DataHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DataHelper(context);
		}
		return instance;
	}

	/**
	 * saveData passes false, so user messages survive a save and the new ones are appended on top
	 * of them. The three deletes run as separate statements, not as one transaction.
	 */
	private void wipeData(boolean wipeMessages) {
		try {
			ensureDatabaseOpen();
			database.execSQL("DELETE FROM T_MATCH");
			database.execSQL("DELETE FROM T_LEAGUE_TABLE");
			database.execSQL("DELETE FROM T_CUP_DRAW");

			if (wipeMessages)
				database.execSQL("DELETE FROM T_USER_MESSAGES");

		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - WipeData", e);
		}
	}

	public void wipeMatches() {
		try {
			ensureDatabaseOpen();
			database.execSQL("DELETE FROM T_MATCH");
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - WipeMatches", e);
		}
	}

	/**
	 * Returns false on failure so saveLeagues stops before inserting into a table that was not
	 * emptied, where the LID primary key would reject existing ids.
	 */
	private boolean wipeLeagues() {
		try {
			ensureDatabaseOpen();
			database.execSQL("DELETE FROM T_LEAGUES");
			return true;
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - WipeLeagues", e);
			return false;
		}
	}

	private void wipeTeamTranslations() {
		try {
			ensureDatabaseOpen();
			database.execSQL("DELETE FROM T_TEAMTRANSLATIONS");
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - WipeTeamTranslations", e);
		}
	}

	/**
	 * Score columns are null unless HasHScore, prediction columns are null unless HasHPred, and
	 * points are stored only when both are set; for example HasHScore true and HasHPred false
	 * stores both scores and nulls the rest. MID is an INTEGER PRIMARY KEY, so the returned row id
	 * equals MID, and a duplicate MID throws, is logged and gives -1.
	 */
	private long insertMatch(int MID, Date KickOff, String HTeam, String ATeam, int HScore, int AScore, int HPred, int APred, int PTS, boolean HasHScore, boolean HasHPred, int Comp, int OriginalLID) {
		try {
			ensureDatabaseOpen();
			// Bound as text, but the column's INTEGER affinity stores numeric text as an integer,
			// so it still keys the row and reads back with getInt.
			insertMatchStatement.bindString(1, String.valueOf(MID));
			// Formatted in the device time zone with the same layout the date queries compare
			// against; a null KickOff throws here and the method returns -1.
			insertMatchStatement.bindString(2, dateFormat.format(KickOff));
			insertMatchStatement.bindString(3, HTeam);
			insertMatchStatement.bindString(4, ATeam);

			if (HasHScore) {
				insertMatchStatement.bindString(5, String.valueOf(HScore));
				insertMatchStatement.bindString(6, String.valueOf(AScore));
			} else {
				insertMatchStatement.bindNull(5);
				insertMatchStatement.bindNull(6);
			}

			if (HasHPred) {
				insertMatchStatement.bindString(7, String.valueOf(HPred));
				insertMatchStatement.bindString(8, String.valueOf(APred));
			} else {
				insertMatchStatement.bindNull(7);
				insertMatchStatement.bindNull(8);
			}

			// Points only mean something once both a result and a prediction exist, so any other
			// combination stores NULL here.
			if (HasHScore && HasHPred) {
				insertMatchStatement.bindString(9, String.valueOf(PTS));
			} else
				insertMatchStatement.bindNull(9);

			insertMatchStatement.bindLong(10, Comp);
			insertMatchStatement.bindLong(11, OriginalLID);

			long rowId = insertMatchStatement.executeInsert();
			return rowId;
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - insertMatch", e);
		}
		return -1;
	}

	/**
	 * LID is the primary key, so saveLeagues empties the table first. Android's bindString rejects
	 * null, so a null Name or LiveName makes the insert fail with -1, while a null GroupIds is
	 * bound as SQL NULL on purpose.
	 */
	private long insertLeague(int LID, String Name, String LiveName, int TableNumber, int SeasonNumber, String GroupIds) {
		try {
			ensureDatabaseOpen();
			insertLeagueStatement.bindString(1, String.valueOf(LID));
			insertLeagueStatement.bindString(2, Name);
			insertLeagueStatement.bindString(3, LiveName);
			insertLeagueStatement.bindString(4, String.valueOf(TableNumber));
			insertLeagueStatement.bindString(5, String.valueOf(SeasonNumber));

			if (GroupIds == null)
				insertLeagueStatement.bindNull(6);
			else
				insertLeagueStatement.bindString(6, GroupIds);

			long rowId = insertLeagueStatement.executeInsert();
			return rowId;
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - insertLeague", e);
		}
		return -1;
	}

	/**
	 * Uses -9999 rather than -1 as its failure value; saveTeamTranslations checks for exactly that
	 * number.
	 */
	private long insertTeamTranslation(String liveTeam, String fixtureTeam) {
		long result = -9999;
		try {
			ensureDatabaseOpen();
			insertTeamTranslationStatement.bindString(1, liveTeam);
			insertTeamTranslationStatement.bindString(2, fixtureTeam);
			result = insertTeamTranslationStatement.executeInsert();
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - insertTeamTranslation", e);
		}
		return result;
	}

	/*
	 * Returns the current saved Leagues
	 */
	public ArrayList<Team> getLeagues() {
		// Rows come back sorted by league Name; column positions are looked up once by name before
		// the loop.
		ArrayList<Team> result = new ArrayList<Team>();
		try {
			ensureDatabaseOpen();
			Cursor cursor = database.rawQuery("SELECT * FROM T_LEAGUES ORDER BY Name", null);
			if (cursor.moveToFirst()) {
				int idx_id = cursor.getColumnIndex("LID");
				int idx_name = cursor.getColumnIndex("Name");
				int idx_livename = cursor.getColumnIndex("LiveName");
				int idx_tablenumber = cursor.getColumnIndex("TableNumber");
				int idx_SeasonNumber = cursor.getColumnIndex("SeasonNumber");
				int idx_GroupIds = cursor.getColumnIndex("GroupIds");

				do {
					// SeasonNumber is read as -1 and GroupIds as null when the column holds NULL,
					// as in rows of databases that gained these columns through onUpgrade.
					Team team = new Team(cursor.getInt(idx_id), cursor.getString(idx_name), cursor.getString(idx_livename), cursor.getInt(idx_tablenumber),
							cursor.isNull(idx_SeasonNumber) ? -1 :  cursor.getInt(idx_SeasonNumber), cursor.isNull(idx_GroupIds) ? null : cursor.getString(idx_GroupIds));
					result.add(team);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper - getLeagues", e);
		}
		return result;
	}

	/**
	 * Unlike the other writers this has no try block, so a database error reaches the caller
	 * instead of being logged here.
	 */
	public long updateMatchPredictions(int mid, int hPred, int aPred) {
		ensureDatabaseOpen();
		updateMatchPredictionsStatement.bindString(1, String.valueOf(hPred));
		updateMatchPredictionsStatement.bindString(2, String.valueOf(aPred));
		updateMatchPredictionsStatement.bindString(3, String.valueOf(mid));
		long rowId = updateMatchPredictionsStatement.executeInsert();
		return rowId;
	}

	/**
	 * Champ is stored as 1 or 0; getLeagueTable turns it back into a boolean by testing for a
	 * value above zero.
	 */
	private long insertLeagueTableRow(String UserName, int LID, int SLID, int UID, int Pos, int PTS5, int PTS4, int PTS3, int PTS1, int PTS, int PrevPos, int PosChange, boolean Champ) {
		try {
			ensureDatabaseOpen();
			insertLeagueTableRowStatement.bindString(1, UserName);
			insertLeagueTableRowStatement.bindString(2, String.valueOf(LID));
			insertLeagueTableRowStatement.bindString(3, String.valueOf(SLID));
			insertLeagueTableRowStatement.bindString(4, String.valueOf(UID));
			insertLeagueTableRowStatement.bindString(5, String.valueOf(Pos));
			insertLeagueTableRowStatement.bindString(6, String.valueOf(PTS5));
			insertLeagueTableRowStatement.bindString(7, String.valueOf(PTS4));
			insertLeagueTableRowStatement.bindString(8, String.valueOf(PTS3));
			insertLeagueTableRowStatement.bindString(9, String.valueOf(PTS1));
			insertLeagueTableRowStatement.bindString(10, String.valueOf(PTS));
			insertLeagueTableRowStatement.bindString(11, String.valueOf(PrevPos));
			insertLeagueTableRowStatement.bindString(12, String.valueOf(PosChange));
			insertLeagueTableRowStatement.bindLong(13, Champ ? 1 : 0);

			long rowId = insertLeagueTableRowStatement.executeInsert();
			return rowId;
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - insertLeagueTable", e);
		}
		return -1;
	}

	/**
	 * MessageDate uses dateFormat, the same layout getUserMessages parses, so changing one side
	 * breaks reading the other.
	 */
	public long insertUserMessage(int MESSID, int LID, String UserName, String Message, int ReplyToMESSID, Date MessageDate) {
		try {
			ensureDatabaseOpen();
			insertUserMessageStatement.bindString(1, String.valueOf(MESSID));
			insertUserMessageStatement.bindString(2, String.valueOf(LID));
			insertUserMessageStatement.bindString(3, UserName);
			insertUserMessageStatement.bindString(4, Message);
			insertUserMessageStatement.bindString(5, String.valueOf(ReplyToMESSID));
			insertUserMessageStatement.bindString(6, dateFormat.format(MessageDate));

			long rowId = insertUserMessageStatement.executeInsert();
			return rowId;
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - insertUserMessage", e);
		}
		return -1;
	}

	/**
	 * Synchronized on the instance so two saves cannot interleave their wipes and inserts. Any
	 * null list returns false before wiping, so existing data stays. Otherwise each failed row
	 * only sets ok to false and the loops carry on; with three matches where the second fails, two
	 * are stored and the result is false. Each insert commits on its own, with no enclosing
	 * transaction.
	 */
	public synchronized boolean saveData(LeagueTable lt, ArrayList<Match> matches, ArrayList<UserMessage> messages, ArrayList<CupDraw> cupDraws) {
		if (lt == null || matches == null || messages == null || cupDraws == null) {
			Tools.saveLogEntry(context, "DataHelper", "saveData - one dataset is null");
			return false;
		}

		// Wipes only after every list passed the null check.
		wipeData(false);

		boolean ok = true;
		long rowId = 0;

		// Insert rows for the League table
		for (TeamResult t : lt.getEntries()) {
			rowId = insertLeagueTableRow(t.userName, t.leagueId, t.subLeagueId, t.userId, t.position, t.pts5, t.pts4, t.pts3, t.pts1, t.points, t.previousPosition, t.positionChange, t.previousChampion);
			if (rowId == -1) {
				Tools.saveLogEntry(context, "DataHelper", "saveData - save failed for League Table");
				ok = false;
			}
		}

		// Match fields map one to one onto insertMatch; hasScore and hasPrediction decide which
		// columns become NULL.
		for (Match m : matches) {
			rowId = insertMatch(
					m.id,
					m.kickoff,
					m.homeTeam,
					m.awayTeam,
					m.homeScore,
					m.awayScore,
					m.homePrediction,
					m.awayPrediction,
					m.points,
					m.hasScore,
					m.hasPrediction,
					m.competition,
					m.originalLeagueId);
			if (rowId == -1) {
				Tools.saveLogEntry(context, "DataHelper", "saveData - save failed for Matches");
				ok = false;
			}
		}

		for (UserMessage um : messages) {
			rowId = insertUserMessage(
					um.id,
					um.leagueId,
					um.userName,
					um.message,
					um.replyToId,
					um.sentDate);
			if (rowId == -1) {
				Tools.saveLogEntry(context, "DataHelper", "saveData - save failed for messages");
				ok = false;
			}
		}

		for (CupDraw cd : cupDraws) {
			rowId = insertCupDraw(cd.round, cd.startDate, cd.position, cd.homeUid, cd.homeUserName, cd.awayUid, cd.awayUserName, cd.homePts, cd.awayPts, cd.homeChamp, cd.awayChamp, cd.winner, cd.remainingMatches, cd.playedMatches);
			if (rowId == -1) {
				Tools.saveLogEntry(context, "DataHelper", "saveData - save failed for cupdraw");
				ok = false;
			}
		}

		return ok;
	}

	/**
	 * An empty or null list returns false without touching the table. The loop stops at the first
	 * failed insert, leaving the leagues inserted so far, and then logs a description of every
	 * league passed in.
	 */
	public boolean saveLeagues(ArrayList<Team> teams) {
		if (teams == null || teams.size() == 0)
			return false;

		if (wipeLeagues() == false)
			return false;

		boolean errored = false;
		for (Team t : teams) {
			long rowId = insertLeague(t.id, t.name, t.liveName, t.tableNumber, t.seasonNumber, t.groupIds);
			if (rowId == -1) {
				errored = true;
				break;
			}
		}

		if (errored == true) {
			String details = "";
			for (Team t : teams) {
				// Builds one log text with each league's description on its own CRLF-terminated
				// line.
				details += t.describe() + "\r\n";
			}

			Tools.logMessage(context, "saveLeagues", details);
			return false;
		}

		return true;
	}

	/**
	 * A null list returns false without wiping, but an empty list wipes and returns true. Each
	 * array supplies the live name at index 0 and the fixture name at index 1; a shorter array
	 * throws out of this method. The first failed insert stops the loop, keeping the pairs already
	 * written.
	 */
	public boolean saveTeamTranslations(ArrayList<String[]> teams) {
		if (teams == null)
			return false;

		wipeTeamTranslations();

		for (String[] translation : teams) {
			long rowId = insertTeamTranslation(translation[0], translation[1]);
			if (rowId == -9999)
				return false;
		}

		return true;
	}

	/**
	 * Reads columns by position in onCreate order: MID, Date, HTeam, ATeam, HScore, AScore, HPred,
	 * APred, Pts, Comp, OrigLID. Absent values reach Match as the literal text null, and short
	 * team names are empty. A parse failure ends the read and returns the matches built before the
	 * bad row.
	 */
	public ArrayList<Match> getMatches() {
		ArrayList<Match> result = new ArrayList<Match>();
		Cursor cursor = null;
		try {
			ensureDatabaseOpen();
			cursor = database.rawQuery("SELECT * FROM T_MATCH ORDER BY Date", null);
			if (cursor.moveToFirst()) {
				do {
					// Four cases: prediction but no score; score but no prediction; Pts NULL,
					// which covers neither being set; otherwise everything. For example HScore 2,
					// AScore 1 and HPred NULL take the second branch, giving the scores and null
					// text for predictions and points.
					if (cursor.isNull(4) && !cursor.isNull(6))
						result.add(
								new Match(
										context,
										cursor.getInt(0),
										dateFormat.parse(cursor.getString(1)),
										cursor.getString(2),
										cursor.getString(3),
										"",
										"",
										"null",
										"null",
										cursor.getString(6),
										cursor.getString(7),
										"null",
										cursor.getInt(9),
										cursor.getInt(10)));
					else if (cursor.isNull(6) && !cursor.isNull(4))
						result.add(
								new Match(
										context,
										cursor.getInt(0),
										dateFormat.parse(cursor.getString(1)),
										cursor.getString(2),
										cursor.getString(3),
										"",
										"",
										cursor.getString(4),
										cursor.getString(5),
										"null",
										"null",
										"null",
										cursor.getInt(9),
										cursor.getInt(10)));
					else if (cursor.isNull(8))
						result.add(
								new Match(
										context,
										cursor.getInt(0),
										dateFormat.parse(cursor.getString(1)),
										cursor.getString(2),
										cursor.getString(3),
										"",
										"",
										"null",
										"null",
										"null",
										"null",
										"null",
										cursor.getInt(9),
										cursor.getInt(10)));
					else
						result.add(
								new Match(
										context,
										cursor.getInt(0),
										dateFormat.parse(cursor.getString(1)),
										cursor.getString(2),
										cursor.getString(3),
										"",
										"",
										cursor.getString(4),
										cursor.getString(5),
										cursor.getString(6),
										cursor.getString(7),
										cursor.getString(8),
										cursor.getInt(9),
										cursor.getInt(10)));
				} while (cursor.moveToNext());
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (ParseException e) {
			// The cursor still sits on the row whose Date failed to parse, so its raw text goes
			// into the log entry.
			Tools.logException(this.context, "DataHelper - getMatches", cursor.getString(1) + "\r\n", e);
		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper - getMatches", e);
		}
		return result;
	}

	/**
	 * The int id is written straight into the SQL text, so it can only contain digits and perhaps
	 * a minus sign. MID is the primary key, so at most one row matches and the loop runs at most
	 * once. It returns null when there is no row or reading fails, and maps columns with the same
	 * four cases as getMatches.
	 */
	public Match getMatch(int Mid) {
		Match result = null;
		Cursor cursor = null;
		try {
			ensureDatabaseOpen();
			String query = "SELECT * FROM T_MATCH WHERE MID = ?";
			query = query.replace(placeholder, String.valueOf(Mid));
			cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					if (cursor.isNull(4) && !cursor.isNull(6))
						result = new Match(
								context,
								cursor.getInt(0),
								dateFormat.parse(cursor.getString(1)),
								cursor.getString(2),
								cursor.getString(3),
								"",
								"",
								"null",
								"null",
								cursor.getString(6),
								cursor.getString(7),
								"null",
								cursor.getInt(9),
								cursor.getInt(10));
					else if (cursor.isNull(6) && !cursor.isNull(4))
						result = new Match(
								context,
								cursor.getInt(0),
								dateFormat.parse(cursor.getString(1)),
								cursor.getString(2),
								cursor.getString(3),
								"",
								"",
								cursor.getString(4),
								cursor.getString(5),
								"null",
								"null",
								"null",
								cursor.getInt(9),
								cursor.getInt(10));
					else if (cursor.isNull(8))
						result = new Match(
								context,
								cursor.getInt(0),
								dateFormat.parse(cursor.getString(1)),
								cursor.getString(2),
								cursor.getString(3),
								"",
								"",
								"null",
								"null",
								"null",
								"null",
								"null",
								cursor.getInt(9),
								cursor.getInt(10));
					else
						result = new Match(
								context,
								cursor.getInt(0),
								dateFormat.parse(cursor.getString(1)),
								cursor.getString(2),
								cursor.getString(3),
								"",
								"",
								cursor.getString(4),
								cursor.getString(5),
								cursor.getString(6),
								cursor.getString(7),
								cursor.getString(8),
								cursor.getInt(9),
								cursor.getInt(10));
				} while (cursor.moveToNext());
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (ParseException e) {
			Tools.logException(this.context, "DataHelper - getMatch", cursor.getString(1) + "\r\n", e);
		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper - getMatch", e);
		}
		return result;
	}

	/**
	 * days is bound to LIMIT, so it caps the row count: days 5 returns at most the next five
	 * matches with no score. date() cuts now to the bare day, and the bare day sorts before any
	 * stored timestamp of that day, so unscored kickoffs from earlier today are included too.
	 */
	public ArrayList<Match> getUpcomingMatches(int days) {
		ArrayList<Match> result = new ArrayList<Match>();
		try {
			ensureDatabaseOpen();
			String query = "SELECT * FROM T_MATCH WHERE Date >= date(?) AND HScore is null AND AScore is null ORDER BY Date LIMIT (?)";
			Cursor cursor = database.rawQuery(query, new String[] { dateFormat.format(new Date()), String.valueOf(days) });
			if (cursor.moveToFirst()) {
				do {
					if (cursor.isNull(4) && !cursor.isNull(6))
						result.add(
								new Match(
										context,
										cursor.getInt(0),
										dateFormat.parse(cursor.getString(1)),
										cursor.getString(2),
										cursor.getString(3),
										"",
										"",
										"null",
										"null",
										cursor.getString(6),
										cursor.getString(7),
										"null",
										cursor.getInt(9),
										cursor.getInt(10)));
					else if (cursor.isNull(6) && !cursor.isNull(4))
						result.add(
								new Match(
										context,
										cursor.getInt(0),
										dateFormat.parse(cursor.getString(1)),
										cursor.getString(2),
										cursor.getString(3),
										"",
										"",
										cursor.getString(4),
										cursor.getString(5),
										"null",
										"null",
										"null",
										cursor.getInt(9),
										cursor.getInt(10)));
					else if (cursor.isNull(8))
						result.add(
								new Match(
										context,
										cursor.getInt(0),
										dateFormat.parse(cursor.getString(1)),
										cursor.getString(2),
										cursor.getString(3),
										"",
										"",
										"null",
										"null",
										"null",
										"null",
										"null",
										cursor.getInt(9),
										cursor.getInt(10)));
					else
						result.add(
								new Match(
										context,
										cursor.getInt(0),
										dateFormat.parse(cursor.getString(1)),
										cursor.getString(2),
										cursor.getString(3),
										"",
										"",
										cursor.getString(4),
										cursor.getString(5),
										cursor.getString(6),
										cursor.getString(7),
										cursor.getString(8),
										cursor.getInt(9),
										cursor.getInt(10)));
				} while (cursor.moveToNext());
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper - getFutureMatches", e);
		}
		return result;
	}

	/**
	 * Loads the translation pairs before its own query, then takes every match whose kickoff is
	 * within two days of now in either direction, in no set order. datetime() output has the same
	 * layout as the stored Date text, so the range test works on plain strings.
	 */
	public ArrayList<Match> getRecentMatches() {
		ArrayList<Match> result = new ArrayList<Match>();
		try {
			ArrayList<String[]> teams = getTeamTranslations();

			ensureDatabaseOpen();
			String query = "SELECT * FROM T_MATCH WHERE Date >= datetime(?,'-2 days') AND Date <= datetime(?,'+2 days')";
			String now = dateFormat.format(new Date());
			Cursor cursor = database.rawQuery(query, new String[] { now, now });
			if (cursor.moveToFirst()) {
				do {
					String homeTeam = cursor.getString(2);
					String awayTeam = cursor.getString(3);

					String homeShort = "";
					String awayShort = "";
					// Scans all pairs for each row, comparing the stored name with the fixture
					// name at index 1 and taking the live name at index 0; if several pairs match,
					// the last one wins, and none leaves an empty string.
					for (String[] team : teams) {
						if (homeTeam.equals(team[1]))
							homeShort = team[0];
						if (awayTeam.equals(team[1]))
							awayShort = team[0];
					}

					Match m;
					if (cursor.isNull(4) && !cursor.isNull(6))
						m = new Match(
								context,
								cursor.getInt(0),
								dateFormat.parse(cursor.getString(1)),
								homeTeam,
								awayTeam,
								homeShort,
								awayShort,
								"null",
								"null",
								cursor.getString(6),
								cursor.getString(7),
								"null",
								cursor.getInt(9),
								cursor.getInt(10));
					else if (cursor.isNull(6) && !cursor.isNull(4))
						m = new Match(
								context,
								cursor.getInt(0),
								dateFormat.parse(cursor.getString(1)),
								homeTeam,
								awayTeam,
								homeShort,
								awayShort,
								cursor.getString(4),
								cursor.getString(5),
								"null",
								"null",
								"null",
								cursor.getInt(9),
								cursor.getInt(10));
					else if (cursor.isNull(8))
						m = new Match(
								context,
								cursor.getInt(0),
								dateFormat.parse(cursor.getString(1)),
								homeTeam,
								awayTeam,
								homeShort,
								awayShort,
								"null",
								"null",
								"null",
								"null",
								"null",
								cursor.getInt(9),
								cursor.getInt(10));
					else
						m = new Match(
								context,
								cursor.getInt(0),
								dateFormat.parse(cursor.getString(1)),
								homeTeam,
								awayTeam,
								homeShort,
								awayShort,
								cursor.getString(4),
								cursor.getString(5),
								cursor.getString(6),
								cursor.getString(7),
								cursor.getString(8),
								cursor.getInt(9),
								cursor.getInt(10));

					result.add(m);

				} while (cursor.moveToNext());
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper - getFutureMatches", e);
		}
		return result;
	}

	/**
	 * SQL orders by LID, SLID and Pos, but Collections.sort then reorders by TeamResult's natural
	 * order, so that order is what callers see. No rows gives an empty table, while any exception
	 * gives null.
	 */
	public LeagueTable getLeagueTable() {
		ArrayList<TeamResult> teams = new ArrayList<TeamResult>();
		LeagueTable result = null;
		try {
			ensureDatabaseOpen();
			Cursor cursor = database.rawQuery("SELECT * FROM T_LEAGUE_TABLE ORDER BY LID, SLID, Pos", null);
			if (cursor.moveToFirst()) {
				int idx_UserName = cursor.getColumnIndex("UserName");
				int idx_LID = cursor.getColumnIndex("LID");
				int idx_SLID = cursor.getColumnIndex("SLID");
				int idx_UID = cursor.getColumnIndex("UID");
				int idx_Pos = cursor.getColumnIndex("Pos");
				int idx_PTS5 = cursor.getColumnIndex("PTS5");
				int idx_PTS4 = cursor.getColumnIndex("PTS4");
				int idx_PTS3 = cursor.getColumnIndex("PTS3");
				int idx_PTS1 = cursor.getColumnIndex("PTS1");
				int idx_PTS = cursor.getColumnIndex("PTS");
				int idx_PrevPos = cursor.getColumnIndex("PrevPos");
				int idx_PosChange = cursor.getColumnIndex("PosChange");
				int idx_Champ = cursor.getColumnIndex("Champ");

				do {
					TeamResult team = new TeamResult(
							context,
							cursor.getString(idx_UserName),
							cursor.getInt(idx_LID),
							cursor.getInt(idx_SLID),
							cursor.getInt(idx_UID),
							cursor.getInt(idx_Pos),
							cursor.getInt(idx_PTS5),
							cursor.getInt(idx_PTS4),
							cursor.getInt(idx_PTS3),
							cursor.getInt(idx_PTS1),
							cursor.getInt(idx_PTS),
							cursor.getInt(idx_PrevPos),
							cursor.getInt(idx_PosChange),
							cursor.getInt(idx_Champ) > 0);

					teams.add(team);

				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}

			Collections.sort(teams);

			result = new LeagueTable(context, teams);

		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper - getLeagueTable", e);
			result = null;
		}

		return result;
	}

	/**
	 * Newest first; with dateFormat's zero-padded layout, descending string order matches
	 * descending time. Positions 0 to 5 follow the MESSID to MessageDate column order.
	 */
	public ArrayList<UserMessage> getUserMessages() {
		ArrayList<UserMessage> result = new ArrayList<UserMessage>();
		Cursor cursor = null;
		try {
			ensureDatabaseOpen();
			cursor = database.rawQuery("SELECT * FROM T_USER_MESSAGES ORDER BY MessageDate DESC", null);
			if (cursor.moveToFirst()) {
				do {
					UserMessage message = new UserMessage(
							context,
							cursor.getInt(0),
							cursor.getInt(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getInt(4),
							dateFormat.parse(cursor.getString(5)));
					result.add(message);

				} while (cursor.moveToNext());
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (ParseException e) {
			Tools.logException(this.context, "DataHelper - getUserMessages", cursor.getString(5) + "\r\n", e);
		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper - getUserMessages", e);
		}
		return result;
	}

	/**
	 * MAX over an empty table still returns one row holding NULL, which reads as 0, so 0 means no
	 * stored messages as well as a failed query.
	 */
	public int getLastUserMessageId() {
		int result = 0;
		try {
			ensureDatabaseOpen();
			Cursor cursor = database.rawQuery("SELECT MAX(MESSID) FROM T_USER_MESSAGES", null);

			if (cursor.moveToFirst()) {
				do {
					result = cursor.getInt(0);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper - getLastUserMessage", e);
		}

		return result;
	}

	/**
	 * The id is written into the SQL text. A user with rows in several leagues or sub-leagues has
	 * several matches and, with no ORDER BY, the last row returned wins; no row gives 0.
	 */
	public int getTeamPosition(int teamId) {
		int result = 0;

		try {
			ensureDatabaseOpen();

			String query = "SELECT Pos FROM T_LEAGUE_TABLE WHERE UID = ?";
			query = query.replace("?", String.valueOf(teamId));

			Cursor cursor = database.rawQuery(query, null);

			if (cursor.moveToFirst()) {
				do {
					result = cursor.getInt(0);
				} while (cursor.moveToNext());

			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper.getTeamPos", e);
		}

		return result;
	}

	public int getMissingPredictionCount(int days) {
		int result = 0;
		try {
			ensureDatabaseOpen();
			// The modifier is bound whole: for example, days 3 gives datetime(now,'+3 days'). The
			// count covers kickoffs from now up to that limit that have neither a score nor a home
			// prediction.
			String query = "SELECT count(MID) FROM T_MATCH WHERE Date >= datetime(?) AND Date < datetime(?,?) AND HScore is null ANd AScore is null and hpred is null";
			String now = dateFormat.format(new Date());
			// With days 0 the modifier is +0 days, so the upper bound equals now and the empty
			// range counts 0.
			Cursor cursor = database.rawQuery(query, new String[] { now, now, "+" + days + " days" });
			if (cursor.moveToFirst()) {
				do {
					result = cursor.getInt(0);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper - get1DaysMissing", e);
		}

		return result;
	}

	/**
	 * Counts unscored matches that kicked off at least three hours ago, older ones included; with
	 * now at 18:00, a 15:00 kickoff counts and a 15:30 kickoff does not.
	 */
	public int getMatchesNeedingUpdateCount() {
		int result = 0;
		try {
			ensureDatabaseOpen();
			String query = "SELECT count(MID) FROM T_MATCH WHERE Date <= datetime(?,'-3 hours') AND HScore is null AND AScore is null";
			Cursor cursor = database.rawQuery(query, new String[] { dateFormat.format(new Date()) });
			if (cursor.moveToFirst()) {
				do {
					result = cursor.getInt(0);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper - getMatchesNeedingUpdating", e);
		}
		return result;
	}

	/**
	 * Each array holds the live name first and the fixture name second, the layout
	 * getRecentMatches relies on.
	 */
	public ArrayList<String[]> getTeamTranslations() {
		ArrayList<String[]> result = new ArrayList<String[]>();
		try {
			ensureDatabaseOpen();
			Cursor cursor = database.rawQuery("SELECT * FROM T_TEAMTRANSLATIONS ORDER BY LiveTeam", null);
			if (cursor.moveToFirst()) {
				do {
					result.add(new String[] { cursor.getString(0), cursor.getString(1) });
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper - getTeamTranslations", e);
		}

		return result;
	}

	/**
	 * Lowercasing uses the device's default locale, so callers comparing against these names
	 * should lowercase the same way.
	 */
	public ArrayList<String> getCustomLiveTeams(boolean lowercase) {
		ArrayList<String> result = new ArrayList<String>();
		try {
			ensureDatabaseOpen();
			Cursor cursor = database.rawQuery("SELECT * FROM T_CUSTOMLIVETEAMS ORDER BY LiveTeam", null);
			if (cursor.moveToFirst()) {
				do {
					if (lowercase)
						result.add(cursor.getString(0).toLowerCase(Locale.getDefault()));
					else
						result.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper - getCustomLiveTeams", e);
		}

		return result;
	}

	/**
	 * SQLite's default text comparison is exact and case-sensitive, so names differing only in
	 * case are treated as different.
	 */
	public boolean hasCustomLiveTeam(String liveTeam) {
		boolean result = false;
		try {
			ensureDatabaseOpen();

			String query = "SELECT * FROM T_CUSTOMLIVETEAMS WHERE LiveTeam = ?";

			Cursor cursor = database.rawQuery(query, new String[] { liveTeam });

			if (cursor.moveToFirst()) {
				do {
					result = true;
				} while (cursor.moveToNext());
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper - findCustomLiveTeam", e);
		}

		return result;
	}

	/**
	 * The table has no unique key, so inserting the same name twice stores two rows; a null name
	 * fails the bind and gives -1.
	 */
	public long insertCustomLiveTeam(String liveTeam) {
		try {
			ensureDatabaseOpen();
			insertCustomLiveTeamStatement.bindString(1, liveTeam);
			long rowId = insertCustomLiveTeamStatement.executeInsert();
			return rowId;
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - insertCustomLiveTeam", e);
		}
		return -1;
	}

	/**
	 * Removes every row with this exact name, so duplicates left by repeated inserts all go at
	 * once.
	 */
	public void deleteCustomLiveTeam(String liveTeam) {
		try {
			ensureDatabaseOpen();
			deleteCustomLiveTeamStatement.bindString(1, liveTeam);
			deleteCustomLiveTeamStatement.execute();
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - deleteCustomLiveTeam", e);
		}
	}

	public ArrayList<String> getHiddenLiveCompetitions() {
		ArrayList<String> result = new ArrayList<String>();
		try {
			ensureDatabaseOpen();
			Cursor cursor = database.rawQuery("SELECT * FROM T_HIDDENLIVECOMPETITIONS ORDER BY COMPETITION", null);
			if (cursor.moveToFirst()) {
				do {
					result.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			Tools.logThrowable(this.context, "DataHelper - getHiddenLiveCompetitions", e);
		}

		return result;
	}

	/**
	 * COMPETITION is the primary key, so inserting an already hidden name fails, is logged and
	 * returns -1.
	 */
	public long insertHiddenLiveCompetition(String competition) {
		try {
			ensureDatabaseOpen();
			insertHiddenCompetitionStatement.bindString(1, competition);
			long rowId = insertHiddenCompetitionStatement.executeInsert();
			return rowId;
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - insertHiddenLiveCompetition", e);
		}
		return -1;
	}

	/**
	 * Removes the row with this exact competition name; an error is logged and gives -1.
	 */
	public long deleteHiddenLiveCompetition(String competition) {
		try {
			ensureDatabaseOpen();
			deleteHiddenCompetitionStatement.bindString(1, competition);
			long rowId = deleteHiddenCompetitionStatement.executeInsert();
			return rowId;
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - deleteHiddenLiveCompetition", e);
		}
		return -1;
	}

	/**
	 * rounds is how many of the newest rounds to skip: with a highest round of 6, rounds 0 returns
	 * rounds 6 down to 1 and rounds 2 returns round 4 down. On an empty table the subquery is
	 * NULL, so no row passes. Results run from the newest round, then by Position.
	 */
	public ArrayList<CupDraw> getCupDraws(int rounds) {
		ArrayList<CupDraw> results = new ArrayList<CupDraw>();
		try {
			ensureDatabaseOpen();
			String query = "SELECT * FROM T_CUP_DRAW WHERE Round <= (select Max(Round) from T_CUP_DRAW) - ? ORDER BY Round DESC, Position";
			query = query.replace("?", String.valueOf(rounds));
			Cursor cursor = database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					// The upgrade steps append this table's columns in the order onCreate lists
					// them, so these positions agree for new and upgraded databases. StartDate
					// NULL becomes null and PlayedMatches NULL becomes 0.
					CupDraw draw = new CupDraw(cursor.getInt(0),
							cursor.isNull(1) ? null : dateFormat.parse(cursor.getString(1)),
							cursor.getInt(2),
							cursor.getInt(3),
							cursor.getString(4),
							cursor.getInt(5),
							cursor.getString(6),
							cursor.getInt(7),
							cursor.getInt(8),
							cursor.getInt(9) > 0,
							cursor.getInt(10) > 0,
							cursor.getInt(11),
							cursor.getInt(12),
							cursor.isNull(13) ? 0 : cursor.getInt(13));
					results.add(draw);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - getCupDraw", e);
		}
		return results;
	}

	/**
	 * StartDate may be null and is then stored as NULL; both user names are bound with bindString,
	 * which rejects null, and a failure gives -1.
	 */
	private long insertCupDraw(int Round, Date StartDate, int Position, int HomeUid, String HomeUserName, int AwayUid, String AwayUserName, int HomePts, int AwayPts, boolean HomeChamp, boolean AwayChamp, int Winner, int RemainingMatches, int PlayedMatches) {
		try {
			ensureDatabaseOpen();
			insertCupDrawStatement.bindLong(1, Round);

			if (StartDate == null) {
				insertCupDrawStatement.bindNull(2);
			} else {
				insertCupDrawStatement.bindString(2, dateFormat.format(StartDate));
			}

			insertCupDrawStatement.bindLong(3, Position);
			insertCupDrawStatement.bindLong(4, HomeUid);
			insertCupDrawStatement.bindString(5, HomeUserName);
			insertCupDrawStatement.bindLong(6, AwayUid);
			insertCupDrawStatement.bindString(7, AwayUserName);
			insertCupDrawStatement.bindLong(8, HomePts);
			insertCupDrawStatement.bindLong(9, AwayPts);
			insertCupDrawStatement.bindLong(10, HomeChamp ? 1 : 0);
			insertCupDrawStatement.bindLong(11, AwayChamp ? 1 : 0);
			insertCupDrawStatement.bindLong(12, Winner);
			insertCupDrawStatement.bindLong(13, RemainingMatches);
			insertCupDrawStatement.bindLong(14, PlayedMatches);

			long rowId = insertCupDrawStatement.executeInsert();
			return rowId;
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - insertCupDraw", e);
		}

		return -1;
	}

	/**
	 * Skips ensureDatabaseOpen and uses the statement from the current connection. Lock and misuse
	 * errors return -1 without logging; other errors go to Tools.logThrowable. Every successful
	 * insert also prunes entries older than two weeks.
	 */
	long insertLog(String function, String text) {
		try {
			// The millisecond stamp keeps several entries from the same second in order when
			// getLogs sorts by Date.
			insertLogStatement.bindString(1, dateTimeFormat.format(new Date()));
			insertLogStatement.bindString(2, function);
			insertLogStatement.bindString(3, text);

			long rowid = insertLogStatement.executeInsert();
			deleteOldLogs();
			return rowid;
		} catch (SQLiteDatabaseLockedException lockedEx) {
			return -1;
		} catch (SQLiteMisuseException misUseEx) {
			return -1;
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper.log_Insert", e);
		}

		return -1;
	}

	/**
	 * Newest first. Each Date is parsed with the millisecond layout, then with the plain layout.
	 * If both fail, the second ParseException leaves the loop, and the entries read so far are
	 * returned.
	 */
	public ArrayList<DatedText> getLogs() {
		ArrayList<DatedText> result = new ArrayList<DatedText>();
		try {
			ensureDatabaseOpen();
			Cursor cursor = database.rawQuery("SELECT * FROM T_LOG ORDER BY Date DESC", null);
			if (cursor.moveToFirst()) {
				do {
					try {
						result.add(new DatedText(dateTimeFormat.parse(cursor.getString(0)), cursor.getString(1), cursor.getString(2)));
					} catch (ParseException e) {
						result.add(new DatedText(dateFormat.parse(cursor.getString(0)), cursor.getString(1), cursor.getString(2)));
					}
				} while (cursor.moveToNext());
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}

		} catch (ParseException e) {
			Tools.logThrowable(context, "DataHelper.Log_get", e);
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper.Log_get", e);
		}

		return result;
	}

	/**
	 * The two-week cutoff has no milliseconds, while log stamps do. In the string comparison an
	 * entry in the cutoff second itself, ending in .123, sorts after the shorter cutoff text and
	 * is kept.
	 */
	private long deleteOldLogs() {
		try {
			Calendar cal = new GregorianCalendar();
			cal.add(Calendar.WEEK_OF_YEAR, -2);

			deleteOldLogsStatement.bindString(1, dateFormat.format(cal.getTime()));
			long rowid = deleteOldLogsStatement.executeInsert();
			return rowid;
		} catch (Exception e) {
			Tools.logThrowable(context, "DataHelper - Log_Cleanup", e);
		}

		return -1;
	}

	// DATABASE HELPER CLASS
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "data.db";
		/**
		 * onUpgrade compares versions against this number; a schema change needs both a new
		 * onCreate statement and an upgrade step guarded by the new version.
		 */
		private static final int DATABASE_VERSION = 23;
		private Context context;

		/**
		 * addColumn writes the constant's name straight into the SQL as the column type.
		 */
		private enum ColumnType {
			REAL, TEXT, INTEGER
		}

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Builds the full current schema for a new install; it has to stay equal to what
			// running every upgrade step produces, since readers use fixed column positions.
			db.execSQL("CREATE TABLE T_MATCH(MID INTEGER PRIMARY KEY, Date DATE, HTeam TEXT, ATeam TEXT, HScore INTEGER, AScore INTEGER, HPred INTEGER, APred INTEGER, Pts INTEGER, Comp INTEGER, OrigLID INTEGER)");
			db.execSQL("CREATE TABLE T_LEAGUES(LID INTEGER PRIMARY KEY, Name TEXT, LiveName TEXT, TableNumber INTEGER, SeasonNumber INTEGER, GroupIds TEXT)");
			db.execSQL("CREATE TABLE T_LEAGUE_TABLE(UserName TEXT, LID INTEGER, SLID INTEGER, UID INTEGER, Pos INTEGER, PTS5 INTEGER, PTS4 INTEGER, PTS3 INTEGER, PTS1 INTEGER, PTS INTEGER, PrevPos INTEGER, PosChange INTEGER, Champ INTEGER)");
			db.execSQL("CREATE TABLE T_USER_MESSAGES(MESSID INTEGER,LID INTEGER,UserName TEXT,Message TEXT,ReplyToMESSID INTEGER,MessageDate DATE)");
			db.execSQL("CREATE TABLE T_TEAMTRANSLATIONS(LIVETEAM TEXT, FIXTURETEAM TEXT)");
			db.execSQL("CREATE TABLE T_CUSTOMLIVETEAMS(LIVETEAM TEXT)");
			db.execSQL("CREATE TABLE T_HIDDENLIVECOMPETITIONS(COMPETITION TEXT PRIMARY KEY)");
			db.execSQL("CREATE TABLE T_CUP_DRAW(Round INTEGER, StartDate DATE, Position INTEGER, HomeUID INTEGER, HomeUserName TEXT, AwayUID INTEGER, AwayUserName TEXT, HomePts INTEGER, AwayPts INTEGER, HomeChamp INTEGER, AwayChamp INTEGER, Winner INTEGER, RemainingMatches INTEGER, PlayedMatches INTEGER)");
			db.execSQL("CREATE TABLE T_LOG(Date DATE, Function TEXT, Text TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion <= 8 && newVersion >= 9) {
				db.execSQL("CREATE TABLE T_TEAMTRANSLATIONS(LIVETEAM TEXT, FIXTURETEAM TEXT)");
			}

			if (oldVersion <= 9 && newVersion >= 10) {
				db.execSQL("CREATE TABLE T_CUSTOMLIVETEAMS(LIVETEAM TEXT)");
				db.execSQL("CREATE TABLE T_HIDDENLIVECOMPETITIONS(COMPETITION TEXT PRIMARY KEY)");
			}

			if (oldVersion <= 10 && newVersion >= 11) {
				db.execSQL("CREATE TABLE T_CUP_DRAW(Round INTEGER, StartDate DATE, Position INTEGER, HomeUID INTEGER, HomeUserName TEXT, AwayUID INTEGER, AwayUserName TEXT, HomePts INTEGER, AwayPts INTEGER)");
				addColumn(db, "T_MATCH", "Comp", ColumnType.INTEGER);
			}

			if (oldVersion <= 12 && newVersion > 12) {
				addColumn(db, "T_LEAGUES", "SeasonNumber", ColumnType.INTEGER);
			}

			// A database at version 12 or lower also ran the previous step, so adding SeasonNumber
			// again fails; addColumn logs that and returns, and GroupIds is still added.
			if (oldVersion <= 13 && newVersion > 13) {
				try {
					addColumn(db, "T_LEAGUES", "SeasonNumber", ColumnType.INTEGER);
				} catch (Exception ex) {
					// ignored
				}

				addColumn(db, "T_LEAGUES", "GroupIds", ColumnType.TEXT);
			}

			if (oldVersion <= 14 && newVersion > 14) {
				addColumn(db, "T_CUP_DRAW", "HomeChamp", ColumnType.INTEGER);
				addColumn(db, "T_CUP_DRAW", "AwayChamp", ColumnType.INTEGER);
			}

			if (oldVersion <= 15 && newVersion > 15) {
				addColumn(db, "T_MATCH", "OrigLID", ColumnType.INTEGER);
			}

			if (oldVersion <= 16 && newVersion > 16) {
				addColumn(db, "T_LEAGUE_TABLE", "SLID", ColumnType.INTEGER);
			}

			if (oldVersion <= 17 && newVersion > 17) {
				addColumn(db, "T_LEAGUE_TABLE", "Champ", ColumnType.INTEGER);
			}

			// Upgrades from 17 or lower already added Champ in the previous step, so this repeat
			// attempt is logged as a failure and changes nothing.
			if (oldVersion <= 18 && newVersion > 18) {
				try {
					addColumn(db, "T_LEAGUE_TABLE", "Champ", ColumnType.INTEGER);
				} catch (Exception ex) {
					// ignored
				}
			}

			if (oldVersion <= 19 && newVersion > 19) {
				try {
					addColumn(db, "T_CUP_DRAW", "Winner", ColumnType.INTEGER);
					addColumn(db, "T_CUP_DRAW", "RemainingMatches", ColumnType.INTEGER);
				} catch (Exception ex) {
					Tools.logThrowable(this.context, "DataHelper - onUpgrade", ex);
				}
			}

			// Uses a strict bound, unlike most steps, because a database already at version 22 has
			// T_LOG.
			if (oldVersion < 22 && newVersion >= 22) {
				db.execSQL("CREATE TABLE T_LOG(Date DATE, Function TEXT, Text TEXT)");
			}

			if (oldVersion <= 22 && newVersion > 22) {
				try {
					addColumn(db, "T_CUP_DRAW", "PlayedMatches", ColumnType.INTEGER);
				} catch (Exception ex) {
					Tools.logThrowable(this.context, "DataHelper - onUpgrade", ex);
				}
			}

		}

		/**
		 * Table and column names come only from the fixed strings in onUpgrade. Errors are logged
		 * rather than thrown, so one failed step does not stop later ones, and the open helper
		 * still records the new version once onUpgrade returns.
		 */
		private void addColumn(SQLiteDatabase db, String table, String column, ColumnType columnType) {
			try {
				db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + columnType.toString());
			} catch (Exception e) {
				Tools.logThrowable(context, "DataHelper.addColumn", e);
			}
		}
	}
}
