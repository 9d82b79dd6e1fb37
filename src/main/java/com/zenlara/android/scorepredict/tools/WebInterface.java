/*
 * Wraps every network call the app makes. Account, league, history, prediction, message, cup and
 * statistics data come from a JSON web service through the one shared ApiClient. Live scores,
 * match events, standings and team fixtures come from HTML and delimited-text pages that are
 * scraped. Each service method builds a parameter map, calls client.callService, and unwraps the
 * response's "d" property (a string holding a JSON array or object) into model objects. Results
 * return in LoginResult, ListResult or BaseResponse wrappers that pair data with an ErrorCode, so
 * callers test the code rather than catch exceptions. Parse failures are logged through Tools and
 * reported as DataParseError.
 */
package com.zenlara.android.scorepredict.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Html;

import com.zenlara.android.scorepredict.model.CupDraw;
import com.zenlara.android.scorepredict.model.Fixture;
import com.zenlara.android.scorepredict.model.LeagueTable;
import com.zenlara.android.scorepredict.model.LiveFixture;
import com.zenlara.android.scorepredict.model.LiveMatch;
import com.zenlara.android.scorepredict.model.LiveMatchDetails;
import com.zenlara.android.scorepredict.model.Match;
import com.zenlara.android.scorepredict.model.Prediction;
import com.zenlara.android.scorepredict.model.PredictorEntry;
import com.zenlara.android.scorepredict.model.ScorerEntry;
import com.zenlara.android.scorepredict.model.Team;
import com.zenlara.android.scorepredict.model.TeamPredictionStat;
import com.zenlara.android.scorepredict.model.TeamResult;
import com.zenlara.android.scorepredict.model.TeamStanding;
import com.zenlara.android.scorepredict.model.TeamStats;
import com.zenlara.android.scorepredict.model.TitleEntry;
import com.zenlara.android.scorepredict.model.UserMessage;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class is used without instances, so the two fields below are
 * shared by all callers and by every method in this class.
 */
public class WebInterface
{
    /**
     * Day/month/year with 24-hour time, matching the date strings the web service returns. Methods
     * that parse server dates first set its zone to UTC, so its time zone is whatever the most
     * recent caller set.
     */
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
    /**
     * Created once with the web service's base endpoint. Both the named service calls
     * (callService) and the full-URL page fetches (fetch, fetchWithHeaders) go through this single
     * instance.
     */
    private static ApiClient client = new ApiClient("https://www.predictions.example/footsoccer2/webservice.asmx/");

    /**
     * Sends the user name and password to the Login service. When "d" parses as a JSON array, its
     * first row becomes a UserDetails with status Valid. When it is instead a JSON object, the
     * inner catch reads its RetCode as a LoginStatus. A network failure passes baseResponse.code
     * through with null data, and a null body yields NoData. The leading true given to
     * LoginResult2 marks a login, whereas the create methods pass false.
     */
    public static LoginResult<LoginResult2> login(Context context, String userName, String password)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UserName", userName);
        map.put("Password", password);

        BaseResponse baseResponse = client.callService(context, "Login", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            try
            {
                if (baseResponse.body != null)
                {
                    // The service wraps its payload twice: the outer JSON object has a property d
                    // whose value is itself JSON text, so it is parsed again below. If d is not a
                    // string, the cast throws and the outer catch reports DataParseError.
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");

                    try
                    {
                        JSONArray userInfo = new JSONArray(resultArray);
                        JSONObject row = userInfo.getJSONObject(0);
                        // Any positive CupRegistered count becomes true here, while the create
                        // methods accept only exactly 1. The password slot is left empty, unlike
                        // loginWithCredential, which copies it from the row.
                        UserDetails userDetails = new UserDetails(row.getInt("UID"), row.getString("UserName"), row.getString("Email"), row.getInt("League"), (row.getInt("CupRegistered") > 0), "");
                        return new LoginResult<>(new LoginResult2(true, userDetails, LoginResult2.LoginStatus.Valid), baseResponse.code);
                    } catch (JSONException je)
                    {
                        // A non-array payload lands here, and its RetCode is used as a position in
                        // LoginStatus.values(). For example, RetCode 2 picks the third declared
                        // constant. A code outside that range, or a payload that is not an object,
                        // throws from inside this catch block, so the outer catch turns it into
                        // DataParseError.
                        int index = (int) new JSONObject(resultArray).get("RetCode");
                        return new LoginResult<>(new LoginResult2(true, null, LoginResult2.LoginStatus.values()[index]), baseResponse.code);
                    }
                }
            } catch (Exception ex)
            {
                Tools.logThrowable(context, "WebInterface - Login", ex);
                return new LoginResult<>(null, ErrorCode.DataParseError);
            }
            // Reached only when the body is null, since every path inside the try returns or
            // throws.
            return new LoginResult<>(null, ErrorCode.NoData);
        } else
        {
            return new LoginResult<>(null, baseResponse.code);
        }
    }
    /**
     * Follows the same flow as login, but sends a single Cred value to the LoginG service instead
     * of a name and password. On success, the row's Password field is kept in UserDetails rather
     * than left empty. Error handling matches login, including a RetCode-indexed LoginStatus when
     * the payload is an object.
     */
    public static LoginResult<LoginResult2> loginWithCredential(Context context, String credential)
    {
        Map<String, String> map = new HashMap<>();
        map.put("Cred", credential);

        BaseResponse baseResponse = client.callService(context, "LoginG", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            try
            {
                if (baseResponse.body != null)
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");

                    try
                    {
                        JSONArray userInfo = new JSONArray(resultArray);
                        JSONObject row = userInfo.getJSONObject(0);
                        UserDetails userDetails = new UserDetails(row.getInt("UID"), row.getString("UserName"), row.getString("Email"), row.getInt("League"), (row.getInt("CupRegistered") > 0), row.getString("Password"));
                        return new LoginResult<>(new LoginResult2(true, userDetails, LoginResult2.LoginStatus.Valid), baseResponse.code);
                    } catch (JSONException je)
                    {
                        int index = (int) new JSONObject(resultArray).get("RetCode");
                        return new LoginResult<>(new LoginResult2(true, null, LoginResult2.LoginStatus.values()[index]), baseResponse.code);
                    }
                }
            } catch (Exception ex)
            {
                // Logs under the same tag as login, so failures from the two entry points share
                // one label in the log.
                Tools.logThrowable(context, "WebInterface - Login", ex);
                return new LoginResult<>(null, ErrorCode.DataParseError);
            }
            return new LoginResult<>(null, ErrorCode.NoData);
        } else
        {
            return new LoginResult<>(null, baseResponse.code);
        }
    }

    /**
     * Links a credential to the signed-in account, identified by the user id and password that
     * Tools has stored. The result is true only when the returned object's RetCode is 0. A payload
     * that is not an object, or has no RetCode, yields false with the network code. A null body
     * gives null data with NoData.
     */
    public static LoginResult<Boolean> linkAccount(Context context, String credential)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UserID", String.valueOf(Tools.getUserId(context)));
        map.put("Password", Tools.getPassword(context));
        map.put("Cred", credential);

        BaseResponse baseResponse = client.callService(context, "LinkAccount", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            try
            {
                if (baseResponse.body != null)
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");

                    try
                    {
                        // get returns an Object, and the int cast unboxes it as an Integer. A
                        // RetCode sent as a string or a long throws ClassCastException, which
                        // skips the inner JSONException catch and becomes DataParseError.
                        int result = (int) new JSONObject(resultArray).get("RetCode");
                        return new LoginResult<>(result == 0, baseResponse.code);
                    } catch (JSONException je)
                    {
                        return new LoginResult<>(false, baseResponse.code);
                    }
                }
            } catch (Exception ex)
            {
                Tools.logThrowable(context, "WebInterface.LinkAccount", ex);
                return new LoginResult<>(null, ErrorCode.DataParseError);
            }
            return new LoginResult<>(null, ErrorCode.NoData);
        } else
        {
            return new LoginResult<>(null, baseResponse.code);
        }
    }

    /**
     * Registers a new account with email, name, password, league id and the app version, using the
     * CreateUser2 service. The false passed to LoginResult2 distinguishes account creation from
     * login in the result. Unlike the login methods, a parse failure logs the raw response body.
     */
    public static LoginResult<LoginResult2> createUser(Context context, String email, String userName, String password, int league)
    {
        Map<String, String> map = new HashMap<>();
        map.put("Email", email);
        map.put("UserName", userName);
        map.put("Password", password);
        map.put("LID", String.valueOf(league));
        map.put("Version", Tools.getAppVersion(context));

        BaseResponse baseResponse = client.callService(context, "CreateUser2", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            try
            {
                if (baseResponse.body != null)
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");

                    try
                    {
                        JSONArray userInfo = new JSONArray(resultArray);
                        JSONObject row = userInfo.getJSONObject(0);
                        // Only a CupRegistered value of exactly 1 counts as registered here. A
                        // value such as 2 would be true after login but false after creation.
                        UserDetails userDetails = new UserDetails(row.getInt("UID"), row.getString("UserName"), row.getString("Email"), row.getInt("League"), (row.getInt("CupRegistered") == 1), "");
                        return new LoginResult<>(new LoginResult2(false, userDetails, LoginResult2.LoginStatus.Valid), baseResponse.code);
                    } catch (JSONException je)
                    {
                        int index = (int) new JSONObject(resultArray).get("RetCode");
                        return new LoginResult<>(new LoginResult2(false, null, LoginResult2.LoginStatus.values()[index]), baseResponse.code);
                    }
                }
            } catch (Exception ex)
            {
                Tools.logException(context, "WebInterface - CreateUser", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                return new LoginResult<>(null, ErrorCode.DataParseError);
            }
            return new LoginResult<>(null, ErrorCode.NoData);
        } else
        {
            return new LoginResult<>(null, baseResponse.code);
        }
    }

    /**
     * Same as createUser, but sends a credential in place of an email address and calls
     * CreateUserG. The email comes back in the server's row, and failures log under createUser's
     * tag.
     */
    public static LoginResult<LoginResult2> createUserWithCredential(Context context, String userName, String cred, String password, int league)
    {
        Map<String, String> map = new HashMap<>();
        map.put("Cred", cred);
        map.put("UserName", userName);
        map.put("Password", password);
        map.put("LID", String.valueOf(league));
        map.put("Version", Tools.getAppVersion(context));

        BaseResponse baseResponse = client.callService(context, "CreateUserG", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            try
            {
                if (baseResponse.body != null)
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");

                    try
                    {
                        JSONArray userInfo = new JSONArray(resultArray);
                        JSONObject row = userInfo.getJSONObject(0);
                        UserDetails userDetails = new UserDetails(row.getInt("UID"), row.getString("UserName"), row.getString("Email"), row.getInt("League"), (row.getInt("CupRegistered") == 1), "");
                        return new LoginResult<>(new LoginResult2(false, userDetails, LoginResult2.LoginStatus.Valid), baseResponse.code);
                    } catch (JSONException je)
                    {
                        int index = (int) new JSONObject(resultArray).get("RetCode");
                        return new LoginResult<>(new LoginResult2(false, null, LoginResult2.LoginStatus.values()[index]), baseResponse.code);
                    }
                }
            } catch (Exception ex)
            {
                Tools.logException(context, "WebInterface - CreateUser", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                return new LoginResult<>(null, ErrorCode.DataParseError);
            }
            return new LoginResult<>(null, ErrorCode.NoData);
        } else
        {
            return new LoginResult<>(null, baseResponse.code);
        }
    }

    /**
     * Fetches the list of selectable leagues; the call takes no parameters. Each row becomes a
     * Team holding the id, display name, live-feed name, table and season numbers, and an optional
     * GroupIds string. An empty array gives an empty list with NoError.
     */
    public static ListResult<Team> getLeagues(Context context)
    {
        ArrayList<Team> items = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();

        BaseResponse baseResponse = client.callService(context, "GetLeagues", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            try
            {
                if (baseResponse.body != null)
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONArray leagueList = new JSONArray(resultArray);
                    for (int i = 0; i < leagueList.length(); ++i)
                    {
                        JSONObject row = leagueList.getJSONObject(i);
                        // GroupIds is JSON null for leagues without groups and is passed on as a
                        // Java null rather than the text "null".
                        Team team = new Team(row.getInt("LID"), row.getString("Name"), row.getString("LiveName"), row.getInt("TableNumber"), row.getInt("SeasonNumber"), row.isNull("GroupIds") ? null : row.getString("GroupIds"));
                        items.add(team);
                    }
                    return new ListResult<>(items, baseResponse.code);
                }
            } catch (Exception ex)
            {
                // When a parse fails and the body contains "Service Unavailable", the response is
                // reported as NetworkIssue without logging, because such a body is an error page
                // rather than malformed data.
                if (baseResponse.body != null && baseResponse.body.contains("Service Unavailable"))
                    return new ListResult<>(null, ErrorCode.NetworkIssue);
                Tools.logException(context, "WebInterface - GetLeagues", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                return new ListResult<>(null, ErrorCode.DataParseError);
            }
            return new ListResult<>(null, ErrorCode.NoData);
        } else
        {
            return new ListResult<>(null, baseResponse.code);
        }
    }
    /**
     * Loads the table of the league the server associates with the stored user id; only UserID is
     * sent. Every row must carry all required fields, or the whole table fails with
     * DataParseError. The null-body test sits outside the try here, so a null body gives NoData
     * without logging.
     */
    public static LoginResult<LeagueTable> getLeagueTable(Context context)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UserID", String.valueOf(Tools.getUserId(context)));

        BaseResponse baseResponse = client.callService(context, "GetLeagueTable", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                ArrayList<TeamResult> results = new ArrayList<>();
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONArray resultList = new JSONArray(resultArray);
                    for (int i = 0; i < resultList.length(); ++i)
                    {
                        JSONObject row = resultList.getJSONObject(i);
                        // A JSON null PrevPos reads back from getString as the text "null". When
                        // that happens, PrevPos and PosChange are not read, and both default to 0.
                        boolean posChanged = !row.getString("PrevPos").equals("null");
                        String userName = row.getString("UserName");
                        int lid = row.getInt("LID");
                        // SLID is the only optional column and defaults to 0 when absent. A
                        // missing required column such as Pts aborts the whole table.
                        int slid = row.optInt("SLID", 0);
                        int uid = row.getInt("UID");
                        int pos = row.getInt("Pos");
                        int num5p = row.getInt("5PTS");
                        int num4p = row.getInt("4PTS");
                        int num3p = row.getInt("3PTS");
                        int num1p = row.getInt("1PTS");
                        int points = row.getInt("Pts");
                        int prevPos = posChanged ? row.getInt("PrevPos") : 0;
                        int posChange = posChanged ? row.getInt("PosChange") : 0;
                        // Any positive PrevChamp value becomes true.
                        boolean prevChamp = row.getInt("PrevChamp") > 0;
                        results.add(new TeamResult(context, userName, lid, slid, uid, pos, num5p, num4p, num3p, num1p, points, prevPos, posChange, prevChamp));
                    }
                    return new LoginResult<>(new LeagueTable(context, results), ErrorCode.NoError);
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface - GetLeagueTable", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                    return new LoginResult<>(null, ErrorCode.DataParseError);
                }
            } else
                return new LoginResult<>(null, ErrorCode.NoData);
        } else
            return new LoginResult<>(null, baseResponse.code);
    }
    /**
     * Looks up a user's career statistics by user name. When parseUserDetails returns null (null
     * body, empty array or a parse error), the caller still receives NoError with null data, so it
     * must check the data, not only the code.
     */
    public static LoginResult<TeamStats> getUserDetailsByName(Context context, String name)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UserName", name);

        BaseResponse baseResponse = client.callService(context, "GetUserDetailsByName", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            return new LoginResult<>(parseUserDetails(context, baseResponse.body), baseResponse.code);
        } else
        {
            return new LoginResult<>(null, baseResponse.code);
        }
    }
    /**
     * Same as getUserDetailsByName but keyed by user id; it shares the same parser and the same
     * null-with-NoError outcome.
     */
    public static LoginResult<TeamStats> getUserDetails(Context context, int uid)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UserID", String.valueOf(uid));

        BaseResponse baseResponse = client.callService(context, "GetUserDetails", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            return new LoginResult<>(parseUserDetails(context, baseResponse.body), baseResponse.code);
        } else
        {
            return new LoginResult<>(null, baseResponse.code);
        }
    }
    /**
     * Reads only the first row into a TeamStats. Most of the statistics are passed on as the
     * server's text rather than as numbers, so their formatting is the server's. Any failure is
     * logged and gives null, and no error code is produced here.
     */
    private static TeamStats parseUserDetails(Context context, String responseBody)
    {
        if (responseBody != null)
        {
            try
            {
                String resultArray = (String) new JSONObject(responseBody).get("d");
                JSONArray userDetails = new JSONArray(resultArray);
                if (userDetails.length() > 0)
                {
                    JSONObject row = userDetails.getJSONObject(0);
                    return new TeamStats(row.getString("UserName"), row.getInt("LID"), row.getString("League"), row.getString("seasons"), row.getString("highestposnormal"), row.getString("highestposworld"), row.getString("AveragePerMatch"), row.getString("TotalPoints"), row.getString("TotalMatches"), row.getString("DomesticTitles"), row.getString("WorldTitles"), row.getString("CupWins"));
                } else return null;
            } catch (Exception ex)
            {
                Tools.logException(context, "WebInterface.GetUserDetails", "Response : " + responseBody + "\r\n", ex);
                return null;
            }
        } else return null;
    }
    /**
     * Fetches the league history for a user id; parsing is shared with getLeagueHistoryByName
     * through parseLeagueHistory.
     */
    public static ListResult<Integer[]> getLeagueHistory(Context context, int uid)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UserID", String.valueOf(uid));

        BaseResponse baseResponse = client.callService(context, "GetUsersLeagueHistory", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            return parseLeagueHistory(context, baseResponse.body);
        } else
        {
            return new ListResult<>(null, baseResponse.code);
        }
    }
    /**
     * Same history as getLeagueHistory, looked up by user name through a separate service method.
     */
    public static ListResult<Integer[]> getLeagueHistoryByName(Context context, String userName)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UserName", userName);

        BaseResponse baseResponse = client.callService(context, "GetUsersLeagueHistoryByName", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            return parseLeagueHistory(context, baseResponse.body);
        } else
        {
            return new ListResult<>(null, baseResponse.code);
        }
    }
    /**
     * Converts each history row into a seven-element Integer array, in the server's row order. An
     * empty array is reported as NoData, whereas parseCupHistory returns an empty list with
     * NoError for the same case.
     */
    private static ListResult<Integer[]> parseLeagueHistory(Context context, String responseBody)
    {
        if (responseBody != null)
        {
            ArrayList<Integer[]> items = new ArrayList<>();
            try
            {
                String resultArray = (String) new JSONObject(responseBody).get("d");
                JSONArray leagueList = new JSONArray(resultArray);
                if (leagueList.length() > 0)
                {
                    for (int i = 0; i < leagueList.length(); i++)
                    {
                        JSONObject row = leagueList.getJSONObject(i);
                        // Layout: year, month, league id, final position, sub-league id,
                        // world-league flag, world-league final position. WorldLeague arrives as
                        // text, and only the exact string "True" gives 1. A null WLFinalPos gives
                        // -1, so a row with WorldLeague "True" and WLFinalPos null ends in 1, -1.
                        items.add(new Integer[] { row.getInt("Yr"), row.getInt("Mt"), row.getInt("LID"), row.getInt("FinalPos"), row.getInt("SLID") ,row.getString("WorldLeague").equals("True") ? 1 : 0, row.isNull("WLFinalPos") ? -1 : row.getInt("WLFinalPos")});
                    }
                    return new ListResult<>(items, ErrorCode.NoError);
                }
            } catch (Exception ex)
            {
                Tools.logException(context, "WebInterface - processLeagueDetails", "Response : " + responseBody + "\r\n", ex);
                return new ListResult<>(null, ErrorCode.DataParseError);
            }
            return new ListResult<>(null, ErrorCode.NoData);
        } else
        {
            return new ListResult<>(null, ErrorCode.NoData);
        }
    }
    /**
     * Fetches a user's cup history by id; parsing is shared through parseCupHistory.
     */
    public static ListResult<Integer[]> getCupHistory(Context context, int uid)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UserID", String.valueOf(uid));

        BaseResponse baseResponse = client.callService(context, "GetUsersCupHistory", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            return parseCupHistory(context, baseResponse.body);
        } else
        {
            return new ListResult<>(null, baseResponse.code);
        }
    }
    /**
     * Same cup history, looked up by user name.
     */
    public static ListResult<Integer[]> getCupHistoryByName(Context context, String userName)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UserName", userName);

        BaseResponse baseResponse = client.callService(context, "GetUsersCupHistoryByName", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            return parseCupHistory(context, baseResponse.body);
        } else
        {
            return new ListResult<>(null, baseResponse.code);
        }
    }
    /**
     * Each row becomes a five-element Integer array: year, month, round reached, total rounds,
     * Won. Unlike the league history, an empty array returns an empty list with NoError.
     */
    private static ListResult<Integer[]> parseCupHistory(Context context, String responseBody)
    {
        if (responseBody != null)
        {
            ArrayList<Integer[]> items = new ArrayList<>();
            try
            {
                String resultArray = (String) new JSONObject(responseBody).get("d");
                JSONArray leagueList = new JSONArray(resultArray);
                if (leagueList.length() > 0)
                {
                    for (int i = 0; i < leagueList.length(); i++)
                    {
                        JSONObject row = leagueList.getJSONObject(i);
                        items.add(new Integer[] { row.getInt("Yr"), row.getInt("Mt"), row.getInt("round"), row.getInt("totalround"), row.getInt("Won") });
                    }
                }
                return new ListResult<>(items, ErrorCode.NoError);
            } catch (Exception ex)
            {
                Tools.logException(context, "WebInterface - processCupDetails", "Response : " + responseBody + "\r\n", ex);
                return new ListResult<>(null, ErrorCode.DataParseError);
            }
        } else
        {
            return new ListResult<>(null, ErrorCode.NoData);
        }
    }
    /**
     * Moves the stored user to another league. The Immediate flag is sent as "1" or "0". The raw
     * RetCode is returned as the data, while -1 stands for a parse or network failure. There is no
     * null-body test; a null body fails inside the try and is reported as DataParseError.
     */
    public static LoginResult<Integer> changeLeague(Context context, int newLeague, boolean immediate)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UID", String.valueOf(Tools.getUserId(context)));
        map.put("Password", Tools.getPassword(context));
        map.put("NewLeague", String.valueOf(newLeague));
        map.put("Immediate", (immediate ? "1" : "0"));

        BaseResponse baseResponse = client.callService(context, "ChangeUserLeagueImmediate", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            try
            {
                String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                JSONObject result = new JSONObject(resultArray);
                // The cast needs RetCode to be a JSON integer; any other type throws and returns
                // -1.
                return new LoginResult<>((Integer) result.get("RetCode"), baseResponse.code);
            } catch (Exception ex)
            {
                Tools.logException(context, "WebInterface - ChangeLeague", "Response = " + baseResponse.body + "\r\n", ex);
                return new LoginResult<>(-1, ErrorCode.DataParseError);
            }
        } else
        {
            return new LoginResult<>(-1, baseResponse.code);
        }
    }
    /**
     * Unlike most account calls, takes the user id and password as arguments instead of reading
     * them from Tools. The result is true only when RetCode is 0. Every failure path returns false
     * together with its matching error code.
     */
    public static LoginResult<Boolean> changeEmail(Context context, int uid, String password, String email)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UID", String.valueOf(uid));
        map.put("Password", password);
        map.put("EmailAddress", email);

        BaseResponse baseResponse = client.callService(context, "ChangeUserEmail", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            try
            {
                if (baseResponse.body != null)
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    return new LoginResult<>((int) new JSONObject(resultArray).get("RetCode") == 0, baseResponse.code);
                }
                else return new LoginResult<>(false, ErrorCode.NoData);
            } catch (Exception ex)
            {
                Tools.logException(context, "WebInterface - ChangeEmail", "Response = " + baseResponse.body + "\r\n", ex);
                return new LoginResult<>(false, ErrorCode.DataParseError);
            }
        } else
        {
            return new LoginResult<>(false, baseResponse.code);
        }
    }
    /**
     * Downloads team-name translations as two-element arrays of the original name and the
     * translated name, in the server's row order.
     */
    public static ListResult<String[]> getTeamTranslations(Context context)
    {
        HashMap<String, String> map = new HashMap<>();
        ArrayList<String[]> items = new ArrayList<>();

        BaseResponse baseResponse = client.callService(context, "GetTeamTranslations", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONArray teamList = new JSONArray(resultArray);
                    for (int i = 0; i < teamList.length(); ++i)
                    {
                        JSONObject row = teamList.getJSONObject(i);
                        items.add(new String[] { row.getString("TeamName"), row.getString("TransTeam") });
                    }
                    return new ListResult<>(items, baseResponse.code);
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface - GetTeamTranslations", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                    return new ListResult<>(null, ErrorCode.DataParseError);
                }
            }
            return new ListResult<>(null, ErrorCode.NoData);
        } else
        {
            return new ListResult<>(null, baseResponse.code);
        }
    }
    /**
     * Loads the table for any league id, using the same row parsing as getLeagueTable. The row's
     * own LID is held in lid2 because lid is the parameter.
     */
    public static LoginResult<LeagueTable> getOtherLeagueTable(Context context, int lid)
    {
        Map<String, String> map = new HashMap<>();
        map.put("LID", String.valueOf(lid));

        BaseResponse baseResponse = client.callService(context, "GetOtherLeagueTable", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                ArrayList<TeamResult> results = new ArrayList<>();
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONArray resultList = new JSONArray(resultArray);
                    for (int i = 0; i < resultList.length(); ++i)
                    {
                        JSONObject row = resultList.getJSONObject(i);
                        boolean posChanged = !row.getString("PrevPos").equals("null");
                        String userName = row.getString("UserName");
                        int lid2 = row.getInt("LID");
                        int slid = row.optInt("SLID", 0);
                        int uid = row.getInt("UID");
                        int pos = row.getInt("Pos");
                        int num5p = row.getInt("5PTS");
                        int num4p = row.getInt("4PTS");
                        int num3p = row.getInt("3PTS");
                        int num1p = row.getInt("1PTS");
                        int points = row.getInt("Pts");
                        int prevPos = posChanged ? row.getInt("PrevPos") : 0;
                        int posChange = posChanged ? row.getInt("PosChange") : 0;
                        boolean prevChamp = row.getInt("PrevChamp") > 0;
                        results.add(new TeamResult(context, userName, lid2, slid, uid, pos, num5p, num4p, num3p, num1p, points, prevPos, posChange, prevChamp));
                    }
                    return new LoginResult<>(new LeagueTable(context, results), ErrorCode.NoError);
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface.GetOtherLeagueTable", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                    return new LoginResult<>(null, ErrorCode.DataParseError);
                }
            }
            return new LoginResult<>(null, ErrorCode.NoData);
        } else
        {
            return new LoginResult<>(null, baseResponse.code);
        }
    }
    /**
     * Loads a league's table as it stood for a given year and month. It uses the same row fields
     * and defaults as the other table methods.
     */
    public static LoginResult<LeagueTable> getLeagueTableForMonth(Context context, int lid, int yr, int mt)
    {
        Map<String, String> map = new HashMap<>();
        map.put("LID", String.valueOf(lid));
        map.put("Yr", String.valueOf(yr));
        map.put("Mt", String.valueOf(mt));

        BaseResponse baseResponse = client.callService(context, "GetLeagueTableForMonth", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                ArrayList<TeamResult> results = new ArrayList<>();
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONArray resultList = new JSONArray(resultArray);
                    for (int i = 0; i < resultList.length(); ++i)
                    {
                        JSONObject row = resultList.getJSONObject(i);
                        boolean posChanged = !row.getString("PrevPos").equals("null");
                        String userName = row.getString("UserName");
                        int lid2 = row.getInt("LID");
                        int slid = row.optInt("SLID", 0);
                        int uid = row.getInt("UID");
                        int pos = row.getInt("Pos");
                        int num5p = row.getInt("5PTS");
                        int num4p = row.getInt("4PTS");
                        int num3p = row.getInt("3PTS");
                        int num1p = row.getInt("1PTS");
                        int points = row.getInt("Pts");
                        int prevPos = posChanged ? row.getInt("PrevPos") : 0;
                        int posChange = posChanged ? row.getInt("PosChange") : 0;
                        boolean prevChamp = row.getInt("PrevChamp") > 0;
                        results.add(new TeamResult(context, userName, lid2, slid, uid, pos, num5p, num4p, num3p, num1p, points, prevPos, posChange, prevChamp));
                    }
                    return new LoginResult<>(new LeagueTable(context, results), baseResponse.code);
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface - GetLeagueTableForMonth", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                    return new LoginResult<>(null, ErrorCode.DataParseError);
                }
            }
            return new LoginResult<>(null, ErrorCode.NoData);
        } else
        {
            return new LoginResult<>(null, baseResponse.code);
        }
    }

    /**
     * Loads the month's matches together with the stored user's predictions and points for each
     * one. The body is not tested for null; a null body fails inside the try as DataParseError.
     */
    public static ListResult<Match> getMonthMatches(Context context)
    {
        // Server dates are UTC wall-clock times. With the zone set here, a value of 15/08 at
        // 14:00:00 parses to the instant of 14:00 UTC, which a device in UTC+1 shows as 15:00.
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Map<String, String> map = new HashMap<>();
        map.put("UserID", String.valueOf(Tools.getUserId(context)));

        BaseResponse baseResponse = client.callService(context, "GetMonthMatches", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            ArrayList<Match> items = new ArrayList<>();
            try
            {
                String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                JSONArray matchList = new JSONArray(resultArray);
                for (int i = 0; i < matchList.length(); ++i)
                {
                    JSONObject row = matchList.getJSONObject(i);

                    Date dateUtc = dateTimeFormat.parse(row.getString("Date"));
                    Calendar calUTC = Calendar.getInstance();
                    calUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
                    calUTC.setTimeInMillis(dateUtc.getTime());
                    Calendar calLocal = Calendar.getInstance();
                    calLocal.setTimeZone(TimeZone.getDefault());
                    calLocal.setTimeInMillis(calUTC.getTimeInMillis());

                    int matchId = row.getInt("MID");
                    // A Date is an instant, so taking it from the UTC calendar gives the same
                    // moment as any other zone would. Zones matter only when fields are read out.
                    Date matchDate = calUTC.getTime();
                    String homeTeam = row.getString("HTeam");
                    String awayTeam = row.getString("ATeam");
                    String homeScore = row.getString("HScore");
                    String awayScore = row.getString("AScore");
                    String homePred = row.getString("HPred");
                    String awayPred = row.getString("APred");
                    String pts = row.getString("Pts");
                    int comp = row.getInt("Comp");
                    int origLeague = row.getInt("OrigLeague");
                    // The two empty strings fill Match constructor slots that this service does
                    // not supply. Scores, predictions and points stay text as sent.
                    items.add(new Match(context, matchId, matchDate, homeTeam, awayTeam, "", "", homeScore, awayScore, homePred, awayPred, pts, comp, origLeague));
                }
                return new ListResult<>(items, ErrorCode.NoError);
            } catch (Exception ex)
            {
                Tools.logException(context, "WebInterface - GetFixtures", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                return new ListResult<>(null, ErrorCode.DataParseError);
            }
        } else
        {
            return new ListResult<>(null, baseResponse.code);
        }
    }
    /**
     * Lists every user's prediction for one match. The caller's id is sent alongside the match id,
     * and each row gives a user name, the predicted home and away scores, and the points as text.
     */
    public static ListResult<Prediction> getUserPredictions(Context context, int myUid, int matchId)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UserID", String.valueOf(myUid));
        map.put("MatchID", String.valueOf(matchId));

        BaseResponse baseResponse = client.callService(context, "GetUserPredictions", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                ArrayList<Prediction> items = new ArrayList<>();
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONArray predList = new JSONArray(resultArray);
                    for (int i = 0; i < predList.length(); ++i)
                    {
                        JSONObject row = predList.getJSONObject(i);

                        items.add(new Prediction(context, row.getInt("MID"), row.getString("UserName"), row.getString("HPred"), row.getString("APred"), row.getString("Pts")));
                    }
                    return new ListResult<>(items, ErrorCode.NoError);
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface - GetUserPredictions", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                    return new ListResult<>(null, ErrorCode.DataParseError);
                }
            }
            return new ListResult<>(null, ErrorCode.NoData);
        } else
        {
            return new ListResult<>(null, baseResponse.code);
        }
    }
    /**
     * Submits a predicted score for a match, authenticated with the stored id and password. The
     * returned RetCode is used as a position in PredictionResult.values(). A network failure
     * returns GeneralError with the network code, whereas a parse failure or a null body returns
     * null data.
     */
    public static LoginResult<PredictionResult> submitMatchPrediction(Context context, int matchId, int homeScore, int awayScore)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UserID", String.valueOf(Tools.getUserId(context)));
        map.put("Password", Tools.getPassword(context));
        map.put("MatchID", String.valueOf(matchId));
        map.put("HomeScore", String.valueOf(homeScore));
        map.put("AwayScore", String.valueOf(awayScore));

        BaseResponse baseResponse = client.callService(context, "InsertMatchPrediction", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            try
            {
                if (baseResponse.body != null)
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    int index = (int)new JSONObject(resultArray).get("RetCode");
                    // For example, RetCode 1 selects DeadlinePassed. A RetCode of 3 or more throws
                    // inside the try and becomes DataParseError.
                    return new LoginResult<>(PredictionResult.values()[index], baseResponse.code);
                } else return new LoginResult<>(null, ErrorCode.NoData);
            } catch (Exception ex)
            {
                Tools.logException(context, "WebInterface - SubmitScore", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                return new LoginResult<>(null, ErrorCode.DataParseError);
            }
        } else
        {
            return new LoginResult<>(PredictionResult.GeneralError, baseResponse.code);
        }
    }
    /**
     * Posts a message, optionally as a reply to the given message id. The service answers with an
     * array of message rows. The last row is the one returned, and an empty array gives null data
     * with NoError.
     */
    public static LoginResult<UserMessage> insertUserMessage(Context context, String message, int replyToMessId)
    {
        // MessageDate is parsed as UTC, like the other server timestamps, so the zone must be set
        // before the loop uses the shared formatter.
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Map<String, String> map = new HashMap<>();
        map.put("UserID", String.valueOf(Tools.getUserId(context)));
        map.put("Password", Tools.getPassword(context));
        map.put("Message", message);
        map.put("ReplyToMESSID", String.valueOf(replyToMessId));

        BaseResponse baseResponse = client.callService(context, "InsertUserMessage", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                UserMessage newMessage = null;
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONArray messList = new JSONArray(resultArray);
                    for (int i = 0; i < messList.length(); ++i)
                    {
                        JSONObject row = messList.getJSONObject(i);
                        // Each pass overwrites newMessage, so only the final row survives.
                        newMessage = new UserMessage(context, row.getInt("MESSID"), row.getInt("LID"), row.getString("UserName"), row.getString("Message"), row.getInt("ReplyToMESSID"), dateTimeFormat.parse(row.getString("MessageDate")));
                    }
                    return new LoginResult<>(newMessage, baseResponse.code);
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface - insertUserMessage", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                    return new LoginResult<>(null, ErrorCode.DataParseError);
                }
            }
            return new LoginResult<>(null, ErrorCode.NoData);
        } else
        {
            return new LoginResult<>(null, baseResponse.code);
        }
    }
    /**
     * Fetches messages for the stored user, sending the given MESSID with the request. Each row
     * becomes a UserMessage whose date is parsed as UTC. A failure logs the MESSID together with
     * the response.
     */
    public static ListResult<UserMessage> getNewUserMessages(Context context, int messID)
    {
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Map<String, String> map = new HashMap<>();
        map.put("UserID", String.valueOf(Tools.getUserId(context)));
        map.put("MESSID", String.valueOf(messID));

        BaseResponse baseResponse = client.callService(context, "GetNewUserMessages", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                ArrayList<UserMessage> items = new ArrayList<>();
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONArray messList = new JSONArray(resultArray);
                    for (int i = 0; i < messList.length(); ++i)
                    {
                        JSONObject row = messList.getJSONObject(i);
                        items.add(new UserMessage(context, row.getInt("MESSID"), row.getInt("LID"), row.getString("UserName"), row.getString("Message"), row.getInt("ReplyToMESSID"), dateTimeFormat.parse(row.getString("MessageDate"))));
                    }
                    return new ListResult<>(items, ErrorCode.NoError);
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface - GetUserMessages", "MESSID : " + String.valueOf(messID) + "\r\nResponse : " + baseResponse + "\r\n", ex);
                    return new ListResult<>(null, ErrorCode.DataParseError);
                }
            }
            return new ListResult<>(null, ErrorCode.NoData);
        } else
        {
            return new ListResult<>(null, baseResponse.code);
        }
    }
    /**
     * Loads the draw for the cup selected by CupOffset. Each row becomes a CupDraw, and server
     * nulls are replaced with fixed defaults.
     */
    public static ListResult<CupDraw> getCupDraw(Context context, int cupOffset)
    {
        Map<String, String> map = new HashMap<>();
        map.put("CupOffset", String.valueOf(cupOffset));
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        BaseResponse baseResponse = client.callService(context, "GetCupDraw", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                ArrayList<CupDraw> items = new ArrayList<>();
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONArray matchList = new JSONArray(resultArray);
                    for (int i = 0; i < matchList.length(); ++i)
                    {
                        JSONObject row = matchList.getJSONObject(i);

                        Calendar calLocal = null;
                        // A null StartDate leaves the date null. Otherwise the UTC string is
                        // parsed and the local calendar is built from the same instant.
                        if (!row.isNull("StartDate"))
                        {
                            Date dateUtc = dateTimeFormat.parse(row.getString("StartDate"));
                            Calendar calUTC = Calendar.getInstance();
                            calUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
                            calUTC.setTimeInMillis(dateUtc.getTime());
                            calLocal = Calendar.getInstance();
                            calLocal.setTimeZone(TimeZone.getDefault());
                            calLocal.setTimeInMillis(calUTC.getTimeInMillis());
                        }

                        // Defaults when the away side is missing: AwayUID -1, AwayUserName "BYE",
                        // and points 0 on either side. Any positive HChamp or AChamp value becomes
                        // true.
                        CupDraw cupDraw = new CupDraw(
                                row.getInt("Round"),
                                calLocal == null ? null : calLocal.getTime(),
                                row.getInt("Position"),
                                row.getInt("HomeUID"),
                                row.getString("HomeUserName"),
                                row.isNull("AwayUID") ? -1 : row.getInt("AwayUID"),
                                row.isNull("AwayUserName") ? "BYE" : row.getString("AwayUserName"),
                                row.isNull("HomePts") ? 0 : row.getInt("HomePts"),
                                row.isNull("AwayPts") ? 0 : row.getInt("AwayPts"),
                                row.getInt("HChamp") > 0, row.getInt("AChamp") > 0,
                                row.getInt("Winning"),
                                row.getInt("RemainingMatches"),
                                row.getInt("PlayedMatches"));

                        items.add(cupDraw);
                    }
                    return new ListResult<>(items, ErrorCode.NoError);
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface - GetCupDraw", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                    return new ListResult<>(null, ErrorCode.DataParseError);
                }
            }
            return new ListResult<>(null, ErrorCode.NoData);
        } else
        {
            return new ListResult<>(null, baseResponse.code);
        }
    }
    /**
     * Loads the individual fixtures behind one cup tie, chosen by cup offset, round and position
     * in the draw. Each row pairs the real match result with both players' predictions and points,
     * all taken as text.
     */
    public static ListResult<Fixture> getCupMatchDetails(Context context, int cupOffset, int rnd, int pos)
    {
        Map<String, String> map = new HashMap<>();
        map.put("CupOffset", String.valueOf(cupOffset));
        map.put("Round", String.valueOf(rnd));
        map.put("Position", String.valueOf(pos));
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        BaseResponse baseResponse = client.callService(context, "GetCupMatchDetails", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                ArrayList<Fixture> items = new ArrayList<>();
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONArray matchList = new JSONArray(resultArray);
                    for (int i = 0; i < matchList.length(); ++i)
                    {
                        JSONObject row = matchList.getJSONObject(i);

                        Calendar calUTC = null;
                        // A null date is passed to Fixture as null rather than as a default time.
                        if (!row.isNull("date"))
                        {
                            Date dateUtc = dateTimeFormat.parse(row.getString("date"));
                            calUTC = Calendar.getInstance();
                            calUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
                            calUTC.setTimeInMillis(dateUtc.getTime());
                        }

                        Fixture fixture = new Fixture(
                                row.getInt("result"),
                                row.getString("hteam"),
                                row.getString("ateam"),
                                row.getInt("hscore"),
                                row.getInt("ascore"),
                                calUTC == null ? null : calUTC.getTime(),
                                row.getString("hhpred"),
                                row.getString("hapred"),
                                row.getString("hpts"),
                                row.getString("ahpred"),
                                row.getString("aapred"),
                                row.getString("apts"));


                        items.add(fixture);
                    }
                    return new ListResult<>(items, ErrorCode.NoError);
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface.GetCupMatchDetails", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                    return new ListResult<>(null, ErrorCode.DataParseError);
                }
            }
            return new ListResult<>(null, ErrorCode.NoData);
        } else
        {
            return new ListResult<>(null, baseResponse.code);
        }
    }

    /**
     * Fetches a user's points from their latest predictions, looked up by name; parsing is shared
     * through parseLastPredictions.
     */
    public static ListResult<Integer> getLastPredictionsByName(Context context, String name)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UserName", name);

        BaseResponse baseResponse = client.callService(context, "GetUsersLastPredictionsByName", map);
        if (baseResponse.code == ErrorCode.NoError)
            return parseLastPredictions(context, baseResponse.body);
        else return new ListResult<>(null, baseResponse.code);
    }
    /**
     * Same as getLastPredictionsByName but keyed by user id.
     */
    public static ListResult<Integer> getLastPredictions(Context context, int uid)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UserID", String.valueOf(uid));

        BaseResponse baseResponse = client.callService(context, "GetUsersLastPredictions", map);
        if (baseResponse.code == ErrorCode.NoError)
            return parseLastPredictions(context, baseResponse.body);
        else return new ListResult<>(null, baseResponse.code);
    }
    /**
     * Collects the pts value of each row into a list of integers, keeping the server's order. An
     * empty array gives an empty list with NoError.
     */
    private static ListResult<Integer> parseLastPredictions(Context context, String responseBody)
    {
        if (responseBody != null)
        {
            ArrayList<Integer> items = new ArrayList<>();
            try
            {
                String resultArray = (String) new JSONObject(responseBody).get("d");
                JSONArray predictions = new JSONArray(resultArray);
                for (int i = 0; i < predictions.length(); i++)
                {
                    JSONObject result = predictions.getJSONObject(i);
                    items.add(result.getInt("pts"));
                }
                return new ListResult<>(items, ErrorCode.NoError);
            } catch (Exception ex)
            {
                Tools.logException(context, "WebInterface - GetUsersLastPredictions", "Response : " + responseBody + "\r\n", ex);
                return new ListResult<>(null, ErrorCode.DataParseError);
            }
        } else
        {
            return new ListResult<>(null, ErrorCode.NoData);
        }
    }
    /**
     * Chooses which live-score pages fetchFixtures loads and how it filters them. Each code equals
     * the constant's declaration position.
     */
    public enum FixtureType
    {
        Full(0),
        Live(1),
        Tomorrow(2),
        Results(3),
        Scheduled(4);

        private int code;

        FixtureType(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        /**
         * Linear search over the constants. For example, fromCode(3) returns Results and
         * fromCode(7) returns null, so callers must handle null for unknown codes.
         */
        public static FixtureType fromCode(int value)
        {
            FixtureType[] types = FixtureType.values();
            for (FixtureType type : types)
            {
                if (type.getCode() == value)
                    return type;
            }
            return null;
        }
    }

    /**
     * Assembles a match list from one to three live-score pages, chosen by type. Full loads the
     * d=-1, s=1 and d=1 pages; Tomorrow and Scheduled load s=1 and d=1; Results loads d=-1 and
     * s=3; Live loads s=2 only. The d=-1 page uses day offset -1 and the d=1 page uses +1. The
     * first page that fails ends the call with its error code, and matches already gathered are
     * discarded.
     */
    public static ListResult<LiveMatch> fetchFixtures(Context context, FixtureType type)
    {
        ArrayList<LiveMatch> items = new ArrayList<>();
        ErrorCode result;

        if (type == FixtureType.Full || type == FixtureType.Results)
        {
            result = fetchFixturesPage(context, "http://m.flashscores.co.uk/?d=-1", -1, items);
            if (result != ErrorCode.NoError) return new ListResult<>(null, result);
        }
        if (type == FixtureType.Full || type == FixtureType.Tomorrow || type == FixtureType.Scheduled)
        {
            result = fetchFixturesPage(context, "http://m.flashscores.co.uk/?&s=1", 0, items);
            if (result != ErrorCode.NoError) return new ListResult<>(null, result);
        }
        if (type == FixtureType.Full || type == FixtureType.Tomorrow || type == FixtureType.Scheduled)
        {
            result = fetchFixturesPage(context, "http://m.flashscores.co.uk/?d=1", 1, items);
            if (result != ErrorCode.NoError) return new ListResult<>(null, result);
        }
        if (type == FixtureType.Live)
        {
            result = fetchFixturesPage(context, "http://m.flashscores.co.uk/?s=2", 0, items);
            if (result != ErrorCode.NoError) return new ListResult<>(null, result);
        }
        if (type == FixtureType.Results)
        {
            result = fetchFixturesPage(context, "http://m.flashscores.co.uk/?s=3", 0, items);
            if (result != ErrorCode.NoError) return new ListResult<>(null, result);
        }

        // Scheduled keeps only matches without a score, dropping results and live games from the
        // loaded pages.
        if (type == FixtureType.Scheduled)
        {
            ArrayList<LiveMatch> tomorrowItems = new ArrayList<>();
            for (LiveMatch match : items)
            {
                if (!match.hasScore)
                    tomorrowItems.add(match);
            }
            items = tomorrowItems;
        }
        // Sorting by match key places copies of the same match, loaded from more than one page,
        // next to each other for the removal loop below.
        LiveMatch.MatchKeyComparator comparator = new LiveMatch.MatchKeyComparator();
        Collections.sort(items, comparator);

        for (int i = 0; i < items.size() - 1; i++)
        {
            // Of two adjacent copies, the one with the earlier or equal date is removed. Then i is
            // stepped back so the survivor is compared with its new neighbour. With copies dated
            // yesterday, today and tomorrow, the list shrinks to the tomorrow copy alone. Every
            // run of equal keys ends as its latest-dated member.
            if (comparator.compareKeys(items.get(i), items.get(i + 1)) == 0)
            {
                if ((items.get(i)).date.compareTo(items.get(i + 1).date) <= 0)
                    items.remove(i);
                else items.remove(i + 1);
                i--;
            }
        }
        // Re-sorts by LiveMatch's natural ordering now that duplicates are gone.
        Collections.sort(items);
        return new ListResult<>(items, ErrorCode.NoError);
    }

    /**
     * Fetches one page and appends its matches to the shared items list. A null body gives NoData,
     * and a failed fetch returns its own code.
     */
    private static ErrorCode fetchFixturesPage(Context context, String url, int dateOffset, ArrayList<LiveMatch> items)
    {
        ServiceResponse response = fetch(context, url);
        if (response.code == ErrorCode.NoError)
        {
            if (response.body != null)
                return parseFixturePage(context, dateOffset, items, response.body);
            else return ErrorCode.NoData;
        } else
        {
            return response.code;
        }
    }

    private static ErrorCode parseFixturePage(Context context, int dateOffset, ArrayList<LiveMatch> items, String responseBody)
    {
        return parseFixtureList(context, dateOffset, items, responseBody);
    }
    /**
     * Scans the block between the score-data div and the refresh paragraph. It splits that block
     * on line breaks and closing div or h4 tags. An h4 line sets the competition name used by the
     * match lines that follow it, and each span line is parsed as one match. If either marker is
     * missing the result is NoData. An exception returns DataParseError, although matches appended
     * before it stay in items.
     */
    private static ErrorCode parseFixtureList(Context context, int dateOffset, ArrayList<LiveMatch> items, String responseBody)
    {
        try
        {
            int startPos = responseBody.indexOf("<div id=\"score-data\">");
            if (startPos != -1)
            {
                startPos += "<div id=\"score-data\">".length();
                int endPos = responseBody.indexOf("<p class=\"p-set line-bottom refresh-bottom\">", startPos);
                if (endPos != -1)
                {
                    String compDetails = "";
                    String page = responseBody.substring(startPos, endPos);
                    String[] lines = page.split("<br />|</div>|</h4>");
                    for (String line : lines)
                    {
                        if (!line.equals("") && !line.startsWith("<div") && !line.startsWith("<p"))
                        {
                            if (line.startsWith("<h4"))
                            {
                                compDetails = line.replace("<h4>", "").trim();
                            } else
                            {
                                if (line.startsWith("<span"))
                                {
                                    LiveMatch match = parseMatch(context, dateOffset, compDetails, line, responseBody);
                                    if (match != null)
                                    {
                                        boolean addToList = true;
                                        if (!match.live && !match.kickoff.equals("FT"))
                                        {
                                            // we have a scheduled match. if it is not today, check that it's not in the past...
                                            String[] values = match.kickoff.split(":");
                                            // today is the device's current local time, and
                                            // kickoff has already been converted to local time by
                                            // formatTime. Only hours are compared. At 20:10, a
                                            // yesterday match listed at 19:30 is dropped and one
                                            // at 21:00 kept; a tomorrow match at 21:00 is dropped
                                            // and one at 18:00 kept.
                                            Calendar today = new GregorianCalendar();
                                            if (dateOffset == -1)
                                            {
                                                // yesterday! so make sure match is after... (current) hour!!
                                                if (Integer.valueOf(values[0]) < today.get(Calendar.HOUR_OF_DAY))
                                                    addToList = false;
                                            } else if (dateOffset == 1)
                                            {
                                                // tomorrow! so make sure match is before... (current) hours!!
                                                if (Integer.valueOf(values[0]) > today.get(Calendar.HOUR_OF_DAY))
                                                    addToList = false;
                                            }
                                        }
                                        if (addToList)
                                            items.add(match);
                                    }
                                }
                            }
                        }
                    }
                    return ErrorCode.NoError;
                } else
                {
                    return ErrorCode.NoData;
                }
            } else
            {
                return ErrorCode.NoData;
            }
        } catch (Exception ex)
        {
            Tools.logException(context, "WebInterface - ProcessWebsiteData2", "Data : " + ((responseBody == null) ? "null" : responseBody) + "\r\n", ex);
            return ErrorCode.DataParseError;
        }
    }
    /**
     * Parses one match line. The first span holds the status; the text between that span and the
     * first link holds the two team names; the link holds the match page path and the score. It
     * returns null when there is no link or when anything throws, and the exception is logged.
     */
    private static LiveMatch parseMatch(Context context, int dateOffset, String compDetails, String matchDetails, String responseBody)
    {
        try
        {
            if (matchDetails.startsWith("<div"))
                matchDetails = matchDetails.substring(matchDetails.indexOf("<h4>"));
            int pos1 = matchDetails.indexOf(">") + 1;
            int pos2 = matchDetails.indexOf("</span>", pos1);
            // When the status span is not closed, the status falls back to "0'", which is treated
            // as a live match at minute zero.
            String details = pos2 == -1 ? "0'" : matchDetails.substring(pos1, pos2).trim();

            boolean live = false;
            int spanPos = details.indexOf("<span");
            // A colon means a kickoff time and "FT" means finished. A nested span marks a status
            // carrying an extra label, which is cut off, so "20:00<span..." becomes "20:00".
            // Anything else, such as "67'", is a live minute or a live label.
            if (details.contains(":") || details.equals("FT") || spanPos >= 0)
            {
                if (spanPos >= 0)
                    details = details.substring(0, spanPos);
            } else live = true;

            // Kickoff times are converted to device time. Live labels are shortened, e.g. "Half
            // Time" becomes "HT", while minutes like "67'" and "FT" pass through unchanged.
            if (!live && !details.equals("FT"))
                details = formatTime(context, details, false);
            else
            {
                if (details.equals("Half Time"))
                    details = "HT";
                else if (details.equals("Penalties"))
                    details = "Pen";
                else if (details.equals("Extra Time"))
                    details = "ET";
                else if (details.contains("Break Time"))
                    details = "Break";
            }

            boolean postponed;
            // With a nested span, the team text starts after the double closing span, and the
            // match is flagged postponed. Otherwise it starts after the first closing span.
            if (spanPos >= 0)
            {
                pos2 = matchDetails.indexOf("</span></span>");
                pos2 += "</span></span>".length();
                postponed = true;
            } else
            {
                pos2 = matchDetails.indexOf("</span>");
                pos2 += "</span>".length();
                postponed = false;
            }
            // A link with an href is preferred, and any anchor tag is the fallback. Without
            // either, the line yields no match.
            int pos3 = matchDetails.indexOf("<a href", pos2);
            if (pos3 == -1)
                pos3 = matchDetails.indexOf("<a", pos2);
            if (pos3 != -1)
            {
                String matchData = matchDetails.substring(pos2, pos3);
                // Red-card icon images for one, two or three cards are removed so they cannot end
                // up inside the team names.
                String tagTest = "<img src=\"/res/image/blank.gif\" class=\"rcard-1\" />";
                String strippedMatchData = matchData.replace(tagTest, "");
                tagTest = "<img src=\"/res/image/blank.gif\" class=\"rcard-2\" />";
                strippedMatchData = strippedMatchData.replace(tagTest, "");
                tagTest = "<img src=\"/res/image/blank.gif\" class=\"rcard-3\" />";
                strippedMatchData = strippedMatchData.replace(tagTest, "");
                // " - " separates home and away. If it is missing, substring throws, and the line
                // is logged and dropped.
                int pos4 = strippedMatchData.indexOf(" - ");
                String homeTeam = stripBracketSuffix(strippedMatchData.substring(0, pos4).trim());
                String awayTeam = stripBracketSuffix(strippedMatchData.substring(pos4 + 3).trim());
                String linkDetails = matchDetails.substring(pos3);
                String scoreDetails, matchHref;
                if (linkDetails.equals("") || !linkDetails.substring(0, 2).endsWith("<a"))
                {
                    matchHref = "";
                    scoreDetails = "-1:-1";
                } else
                {
                    // The match page path sits between href=" and the next quote, and the score
                    // text sits between the tag's > and the next <.
                    pos1 = linkDetails.indexOf("href=\"") + 6;
                    pos2 = linkDetails.indexOf("\"", pos1);
                    matchHref = linkDetails.substring(pos1, pos2);
                    pos1 = linkDetails.indexOf(">", pos2) + 1;
                    pos2 = linkDetails.indexOf("<", pos1);
                    scoreDetails = linkDetails.substring(pos1, pos2);
                    // "-:-" means no score yet and is stored as "-1:-1", the same form used when
                    // there is no link.
                    if (scoreDetails.equals("-:-"))
                        scoreDetails = "-1:-1";
                }

                // "pen" is removed before splitting, so a shoot-out score such as "4:3pen" gives
                // "4" and "3".
                String[] scores = scoreDetails.replace("pen", "").split(":");

                // Starts from today's local date. The time is either the kickoff, for scheduled
                // matches, or an estimated start from the elapsed minutes, for live and finished
                // ones. Then the day offset is added. The calendar is lenient, so adding 1 on the
                // last day of a month rolls into the next month.
                Calendar date = new GregorianCalendar();
                int hours = getMatchHour(context, live || details.equals("FT"), details, responseBody);
                int mins = getMatchMinute(context, live || details.equals("FT"), details, responseBody);
                date.set(Calendar.HOUR_OF_DAY, hours);
                date.set(Calendar.MINUTE, mins);
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);
                date.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH) + dateOffset);
                return new LiveMatch(context, date, compDetails, details, homeTeam, awayTeam, scores[0], scores[1], live, postponed, matchHref);
            }
        } catch (Exception ex)
        {
            Tools.logException(context, "WebInterface - ProcessMatch", "Match : " + ((matchDetails == null) ? "null" : matchDetails) + "\r\n", ex);
        }
        return null;
    }
    /**
     * For a scheduled match, returns the hour part of "HH:mm". For live and finished matches,
     * returns the hour of the estimated start time instead.
     */
    private static int getMatchHour(Context context, boolean live, String time, String fullText)
    {
        if (!live)
        {
            String[] values = time.split(":");
            return Integer.parseInt(values[0]);
        } else return getRoughStartTime(context, time, fullText).get(Calendar.HOUR_OF_DAY);
    }
    /**
     * Counterpart of getMatchHour for the minute. It computes its own estimate, so the two parts
     * come from separate clock readings.
     */
    private static int getMatchMinute(Context context, boolean live, String time, String fullText)
    {
        if (!live)
        {
            String[] values = time.split(":");
            return Integer.parseInt(values[1]);
        } else return getRoughStartTime(context, time, fullText).get(Calendar.MINUTE);
    }
    /**
     * Estimates when a match started by subtracting its elapsed minutes from the current time. For
     * example, "67'" at 21:00 gives 19:53, and "HT" counts as 45 minutes. If the status does not
     * reduce to a number, the error is logged and the current time is returned.
     */
    private static Calendar getRoughStartTime(Context context, String time, String fullText)
    {
        GregorianCalendar date = new GregorianCalendar();

        try
        {
            // The longer phrases are replaced before their short forms. "Penalties" must go before
            // "Pen", or it would become "120alties", and "Break Time" likewise before "Break".
            String minutes = time.replace("'", "")
                    .replace("HT", "45").replace("Half Time", "45")
                    .replace("+", "").replace("ET", "90")
                    .replace("Extra Time", "90").replace("FT", "90")
                    .replace("Full Time", "90").replace("Penalties", "120")
                    .replace("Pen", "120").replace("Break Time", "90")
                    .replace("Break", "90").replace("Pause", "90");
            date.add(Calendar.MINUTE, -Integer.parseInt(minutes));
        } catch (Exception ex)
        {
            Tools.logException(context, "getRoughStartTime", "Time = " + (time == null ? "NULL" : time) + "\r\nFullText =" + fullText + "\r\nError = ", ex);
        }
        return date;
    }
    /**
     * Reads "HH:mm" as a time today in the UK zone and returns it as HH:mm in the device's zone.
     * With isHome it also subtracts one hour. For example, "19:45" during UK summer time on a
     * UTC+2 device becomes "20:45". On any failure the input comes back unchanged.
     */
    private static String formatTime(Context context, String time, boolean isHome)
    {
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            format.setTimeZone(TimeZone.getDefault());

            String[] values = time.split(":");

            Calendar date = new GregorianCalendar();
            Date now = new Date();
            date.setTimeInMillis(now.getTime());
            // The zone is set before the fields, so the hour and minute below are interpreted as
            // UK wall-clock time rather than device time.
            date.setTimeZone(TimeZone.getTimeZone("GB"));
            date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(values[0]));
            date.set(Calendar.MINUTE, Integer.parseInt(values[1]));
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);

            Calendar returnDate = Calendar.getInstance();
            returnDate.setTimeZone(TimeZone.getDefault());
            returnDate.setTimeInMillis(date.getTimeInMillis());
            if (isHome) returnDate.add(Calendar.HOUR_OF_DAY, -1);
            return format.format(returnDate.getTime());
        } catch (Exception ex)
        {
            Tools.logThrowable(context, "WebInterface - ProcessTime", ex);
        }
        return time;
    }
    /**
     * Removes a bracketed suffix from a team name, along with the one character before the
     * bracket, which is expected to be a space. "Rangers (Sco)" becomes "Rangers". A suffix
     * reading AM in any case is kept, and so is a name that starts with a bracket.
     */
    private static String stripBracketSuffix(String teamName)
    {
        int pos1 = teamName.indexOf("(");
        int pos2 = teamName.indexOf(")");
        if (pos1 != 0 && pos2 > pos1)
        {
            String postBracketData = teamName.substring(pos1 + 1, pos2).toUpperCase(Locale.getDefault());
            if (!postBracketData.equals("AM"))
                teamName = teamName.substring(0, pos1 - 1).trim();
        }
        return teamName;
    }

    /**
     * Plain GET of a full URL through the shared client.
     */
    private static ServiceResponse fetch(Context context, String url)
    {
        return client.fetch(context, url);
    }
    /**
     * GET with extra request headers, each given as a name/value pair.
     */
    private static ServiceResponse fetchWithHeaders(Context context, String url, ArrayList<String[]> headers)
    {
        return client.fetchWithHeaders(context, url, headers);
    }
    /**
     * Fetches a match page by the path taken from a fixture line on the live-score site. A page
     * that cannot be parsed still returns NoError, but with null data.
     */
    public static LoginResult<LiveMatchDetails> getMatchDetails(Context context, String matchHref)
    {
        ServiceResponse response = fetch(context, "http://m.flashscores.co.uk" + matchHref);
        if (response.code == ErrorCode.NoError)
        {
            return new LoginResult<>(parseMatchDetails(context, matchHref, response.body), ErrorCode.NoError);
        } else
        {
            return new LoginResult<>(null, response.code);
        }
    }
    /**
     * Fetches the summary feed for a feed id. It sends a signature header, an Accept-Language of
     * "*" and a Referer with the request, then hands the text body to parseFeedSummaries.
     */
    public static ListResult<String[]> getFeedSummaries(Context context, String feedId)
    {
        ArrayList<String[]> headers = new ArrayList<>();
        headers.add(new String[]{"X-Fsign", "YOUR_X_FSIGN"});
        headers.add(new String[]{"Accept-Language", "*"});
        headers.add(new String[]{"Referer", "http://t.flashscores.co.uk/x/feed/proxy"});

        ServiceResponse response = fetchWithHeaders(context, "http://t.flashscores.co.uk/x/feed/df_st_1_" + feedId, headers);
        if (response.code == ErrorCode.NoError)
        {
            return new ListResult<>(parseFeedSummaries(context, response.body), ErrorCode.NoError);
        } else
        {
            return new ListResult<>(null, response.code);
        }
    }
    /**
     * The feed separates records with "~", fields with "¬", and key from value with "÷". From each
     * record it collects the SG id, SH status and SI time as a three-element array. A record
     * without SG is skipped.
     */
    private static ArrayList<String[]> parseFeedSummaries(Context context, String body)
    {
        boolean finished = false;
        ArrayList<String[]> items = new ArrayList<>();

        String[] matches = body.split("~");
        for (String match : matches)
        {
            String[] data = match.split("¬");

            String feedStatus = "";
            String feedTime = "";
            String feedId = "";

            for (String item : data)
            {
                if (!item.equals(""))
                {
                    String[] objectData = item.split("÷");
                    // SE is accepted only with the value Match. Any other key, or SE with another
                    // value, sets finished, which stops parsing after the current record. For
                    // example, "SE÷Match¬SG÷abc¬SH÷2¬SI÷45" gives abc, 2, 45.
                    if ((objectData[0].equals("SE") && objectData[1].equals("Match")) ||
                            objectData[0].equals("SG") ||
                            objectData[0].equals("SH") ||
                            objectData[0].equals("SI"))
                    {
                        if (objectData[0].equals("SG"))
                            feedId = objectData[1];
                        else if (objectData[0].equals("SH"))
                            feedStatus = objectData[1];
                        else if (objectData[0].equals("SI"))
                            feedTime = objectData[1];
                    } else
                    {
                        finished = true;
                        break;
                    }
                }
            }
            if (!feedId.equals(""))
                items.add(new String[] { feedId, feedStatus, feedTime });
            if(finished) break;
        }

        return items;
    }
    /**
     * Parses a match page in order. First the h3 line gives "Home - Away", then a bold "h:a" gives
     * the score, then the detail div gives the status, and finally the event rows that follow the
     * first h4. Every search starts after the previous one's end, so this order is fixed. A
     * missing title or any exception gives null.
     */
    private static LiveMatchDetails parseMatchDetails(Context context, String matchHref, String pageBody)
    {
        String homeTeam = "";
        String awayTeam = "";
        String homeScore = "";
        String awayScore = "";
        String matchStatus;
        ArrayList<String[]> homeCards = new ArrayList<>();
        ArrayList<String[]> awayCards = new ArrayList<>();
        ArrayList<String[]> homeSubs = new ArrayList<>();
        ArrayList<String[]> awaySubs = new ArrayList<>();
        ArrayList<String[]> homeGoals = new ArrayList<>();
        ArrayList<String[]> awayGoals = new ArrayList<>();
        int pos;

        try
        {
            pos = pageBody.indexOf("<h3>");
            pos += 4;
            int pos2 = pageBody.indexOf("</h3>", pos);
            int pos3 = pageBody.indexOf("-", pos);
            // indexOf returns -1 for a missing h3, which after adding 4 becomes 3, so pos > 3
            // detects that. The teams are split at the first dash after the h3.
            if (pos > 3 && pos3 > pos && pos2 > pos3)
            {
                homeTeam = pageBody.substring(pos, pos3).trim();
                pos = pos3 + 1;
                awayTeam = pageBody.substring(pos, pos2).trim();
            } else return null;

            pos = pageBody.indexOf("<b>", pos2);
            pos += 3;
            // A missing bold tag leaves pos at 2 (-1 plus 3), and the scores stay empty. A present
            // one such as "2:1" splits into "2" and "1".
            if (pos != 2)
            {
                pos2 = pageBody.indexOf("</b>", pos);
                pos3 = pageBody.indexOf(":", pos);
                homeScore = pageBody.substring(pos, pos3);
                awayScore = pageBody.substring(pos3 + 1, pos2);
            }

            pos = pageBody.indexOf("<div class=\"detail\">", pos2);
            pos += "<div class=\"detail\">".length();
            pos2 = pageBody.indexOf("</", pos);
            pos3 = pageBody.indexOf("-", pos);

            // When a dash comes before the closing tag, only the text after it is the status.
            // Otherwise the full text is mapped to a short label.
            if (pos3 != -1 && pos3 <= pos2)
            {
                matchStatus = pageBody.substring(pos3 + 1, pos2).trim();
            } else
            {
                matchStatus = pageBody.substring(pos, pos2).trim();
                if (matchStatus.contains("Half Time"))
                    matchStatus = "HT";
                else if (matchStatus.contains("After Extra Time"))
                    matchStatus = "FT";
                else if (matchStatus.contains("Extra Time"))
                    matchStatus = "ET";
                else if (matchStatus.contains("Penalties"))
                    matchStatus = "Pen";
                else if (matchStatus.contains("Break Time"))
                    matchStatus = "Break";
                else if (matchStatus.equals("Finished"))
                    matchStatus = "FT";
                GregorianCalendar now = new GregorianCalendar();
                // A status containing the current year is taken as a date followed by a time. The
                // part after the first space is converted through formatTime, with isHome true
                // subtracting an hour.
                if (matchStatus.contains(String.valueOf(now.get(Calendar.YEAR))))
                {
                    int spacePos = matchStatus.indexOf(" ");
                    if (spacePos >= 0)
                        matchStatus = formatTime(context, matchStatus.substring(spacePos + 1), true);
                }
            }

            int newPos = pageBody.indexOf("<h4>", pos2);

            if (newPos != -1)
            {
                while(true)
                {
                    // The loop ends when no further time field exists, or when the next event
                    // would start at the closing pair of divs.
                    int endPos = pageBody.indexOf("</div></div>", newPos);
                    int startPos = pageBody.indexOf("class=\"i-field time", newPos);
                    if(newPos!=endPos && startPos!=-1)
                    {
                        pos = pageBody.indexOf(">", startPos) + 1;
                        pos2 = pageBody.indexOf("</p>", pos);
                        String time = pageBody.substring(pos, pos2);
                        pos = pageBody.indexOf("class=\"", pos2) + "class=\"".length();
                        pos2 = pageBody.indexOf("\"", pos);
                        String reason = pageBody.substring(pos, pos2);
                        pos = pageBody.indexOf("</p>", pos2) + "</p>".length();
                        pos2 = pageBody.indexOf("</div>", pos);
                        String player = pageBody.substring(pos, pos2);
                        pos3 = player.indexOf("[");
                        // The team tag sits in square brackets after the player name and is
                        // uppercased for matching in isHomeTeam. A bracket at position 0 means the
                        // event has no player. Otherwise the name stops one character before the
                        // bracket and loses its no-break spaces.
                        String team = player.substring(pos3 + 1, player.indexOf("]")).toUpperCase(Locale.getDefault());
                        if (pos3 == 0)
                            player = "";
                        else
                        {
                            player = player.substring(0, pos3 - 1).replace("&nbsp;", "");
                        }
                        // The next search resumes after this event's closing div, so each event is
                        // read once.
                        newPos = pos2 + "</div>".length();

                        switch (reason)
                        {
                            case "i-field icon ball":
                            {
                                String score = "";
                                // Own goals and penalties are shortened to "(OG)" and "(Pen)". Any
                                // other bracketed text is taken as the running score, so "Player
                                // (2-1)" gives player "Player " and score "2-1".
                                player = player.replace("(Own goal)", "(OG)")
                                        .replace("(Penalty)", "(Pen)")
                                        .replace("(Penalty Kick)", "(Pen)");
                                if (!player.contains("(OG)") && !player.contains("(Pen)") &&
                                        player.contains("("))
                                {
                                    int bracketPos = player.indexOf("(");
                                    if (bracketPos >= 0)
                                    {
                                        int bracketPos2 = player.indexOf(")", bracketPos);
                                        if (bracketPos2 >= 0)
                                        {
                                            score = player.substring(bracketPos + 1, bracketPos2);
                                            player = player.substring(0, bracketPos);
                                        }
                                    }
                                }
                                if (isHomeTeam(context, team, homeTeam, awayTeam))
                                    homeGoals.add(new String[]{time, player, score});
                                else
                                    awayGoals.add(new String[]{time, player, score});
                            }
                            break;

                            case "i-field icon y-card":
                            {
                                if (isHomeTeam(context, team, homeTeam, awayTeam))
                                    homeCards.add(new String[]{time, player, "(YC)"});
                                else
                                    awayCards.add(new String[]{time, player, "(YC)"});
                            }
                            break;
                            // A straight red and a second yellow are both recorded as "(RC)".
                            case "i-field icon r-card":
                            case "i-field icon yr-card":
                            {
                                if (isHomeTeam(context, team, homeTeam, awayTeam))
                                    homeCards.add(new String[]{time, player, "(RC)"});
                                else
                                    awayCards.add(new String[]{time, player, "(RC)"});
                            }
                            break;
                            case "i-field icon substitution":
                            {
                                String reason2 = "";
                                // Html.fromHtml decodes entities in the name before the bracket
                                // search. Each substitution then adds two rows: the time and name,
                                // then an empty time with the bracketed text.
                                player = Html.fromHtml(player).toString();
                                int bracketPos = player.indexOf("(");
                                if (bracketPos >= 0)
                                {
                                    int bracketPos2 = player.indexOf(")", bracketPos);
                                    if (bracketPos2 >= 0)
                                    {
                                        reason2 = player.substring(bracketPos + 1, bracketPos2);
                                        player = player.substring(0, bracketPos);
                                    }
                                }
                                if (isHomeTeam(context, team, homeTeam, awayTeam))
                                {
                                    homeSubs.add(new String[]{time, player});
                                    homeSubs.add(new String[]{"", "(" + reason2 + ")"});
                                } else
                                {
                                    awaySubs.add(new String[]{time, player});
                                    awaySubs.add(new String[]{"", "(" + reason2 + ")"});
                                }
                            }
                            break;
                        }
                    } else break;
                }
            }
            return new LiveMatchDetails(context, homeTeam, awayTeam, homeScore, awayScore, homeGoals, awayGoals, homeCards, awayCards, homeSubs, awaySubs, matchStatus);
        } catch (Exception ex)
        {
            Tools.logException(context, "WebInterface - ProcessDetailsData", matchHref + "-" + homeTeam + " vs. " + awayTeam + "\r\n" + pageBody, ex);
            return null;
        }
    }
    /**
     * Decides which side an event's team tag belongs to, comparing it against both team names
     * uppercased with diacritics removed. Each test runs only when the earlier ones are undecided:
     * first whether only one name contains the tag, then the same with spaces removed from the
     * name, then the earlier position, then an in-order letter test. If all of these tie, the case
     * is logged and home is assumed.
     */
    private static boolean isHomeTeam(Context context, String team, String homeTeam, String awayTeam)
    {
        String strippedHomeTeam = stripDiacritics(homeTeam.toUpperCase(Locale.getDefault()));
        String strippedAwayTeam = stripDiacritics(awayTeam.toUpperCase(Locale.getDefault()));
        String upperTeam = team.toUpperCase(Locale.getDefault());
        if (strippedHomeTeam.contains(upperTeam) && !strippedAwayTeam.contains(upperTeam))
            return true;
        else if (strippedAwayTeam.contains(upperTeam) && !strippedHomeTeam.contains(upperTeam))
            return false;
        else
        {
            if (strippedHomeTeam.replace(" ", "").contains(upperTeam) && !strippedAwayTeam.contains(upperTeam))
                return true;
            else if (strippedAwayTeam.replace(" ", "").contains(upperTeam) && !strippedHomeTeam.contains(upperTeam))
                return false;
            else
            {
                // These positions are reached only when both names or neither contain the tag.
                // With both, the earlier position wins; with neither, both are -1 and the tie
                // falls through.
                int homePos = strippedHomeTeam.indexOf(upperTeam);
                int awayPos = strippedAwayTeam.indexOf(upperTeam);
                if (homePos < awayPos)
                    return true;
                else if (awayPos < homePos)
                    return false;
                else
                {
                    // For example, tag "NTN" against "NORTH TOWN" and "SOUTH CITY" appears in
                    // neither name, but N, T and N occur in order only in the first, so the event
                    // goes to home.
                    boolean containsHome = containsInOrder(strippedHomeTeam, upperTeam);
                    boolean containsAway = containsInOrder(strippedAwayTeam, upperTeam);
                    if (containsHome && !containsAway)
                        return true;
                    else if (!containsHome && containsAway)
                        return false;
                    else
                    {
                        Tools.logMessage(context, "isHomeTeam", "Unable to determine hometeam : \r\nTEAM : " + team + "\r\nHOMETEAM : " + strippedHomeTeam + "\r\nAWAYTEAM : " + strippedAwayTeam);
                        return true;
                    }
                }
            }
        }
    }
    /**
     * Returns true when every character of playerTeam appears in homeTeam in the same order, not
     * necessarily adjacent. Each search starts just past the previous match, so "NTN" fits "NORTH
     * TOWN" but not "SOUTH CITY".
     */
    private static boolean containsInOrder(String homeTeam, String playerTeam)
    {
        int pos = -1;
        for (int i = 0; i < playerTeam.length(); i++)
        {
            pos = homeTeam.indexOf(playerTeam.charAt(i), pos + 1);
            if (pos == -1)
                return false;
        }
        return true;
    }
    /**
     * NFD splits an accented letter into a base letter plus combining marks, which the regex
     * removes, so "É" becomes "E". Below API level 9 the text is returned unchanged, and the lint
     * suppression covers that manual version check.
     */
    @SuppressLint("NewApi")
    private static String stripDiacritics(String str)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        return str;
    }

    /**
     * Builds the standings request from percent-encoded callback parameters carrying the season
     * and round. Without group ids it makes one request. Otherwise groupIds is split on "|" and
     * each group is fetched in turn, with rows appended in group order; for example, "12|13" makes
     * two requests. The first failure discards everything gathered so far and returns its code.
     */
    public static ListResult<TeamStanding> getLeagueStandings(Context context, int round, int season, String groupIds)
    {
        ArrayList<TeamStanding> standings = null;
        String urlPrefix = "https://www.soccerway.com/a/block_competition_tables?block_id=page_competition_1_block_competition_tables_5&callback_params=%7B%22season_id%22%3A%22";
        if (groupIds == null)
        {
            String url = urlPrefix + season + "%22%2C%22round_id%22%3A%22" + round + "%22%2C%22outgroup%22%3A%22%22%7D&action=changeTable&params=%7B%22type%22%3A%22competition_wide_table%22%7D";

            ListResult<TeamStanding> listResult = fetchStandingsPage(context, url);
            if (listResult.error != ErrorCode.NoError)
                return new ListResult<>(null, listResult.error);
            standings = listResult.data;
        } else
        {
            String[] groups = groupIds.split("\\|");
            for (String groupId : groups)
            {
                String url = urlPrefix + season + "%22%2C%22round_id%22%3A%22" + round + "%22%2C%22outgroup%22%3A%22%22%2C%22group_id%22%3A%22" + groupId + "%22%7D&action=changeTable&params=%7B%22type%22%3A%22competition_wide_table%22%7D";

                ListResult<TeamStanding> listResult = fetchStandingsPage(context, url);
                if (listResult.error != ErrorCode.NoError)
                    return new ListResult<>(null, listResult.error);

                if (standings == null)
                    standings = listResult.data;
                else
                    standings.addAll(listResult.data);
            }
        }
        return new ListResult<>(standings, ErrorCode.NoError);
    }
    /**
     * Passes any failed fetch code straight through. A null body is handled by parseStandingsPage,
     * which reports NoData.
     */
    private static ListResult<TeamStanding> fetchStandingsPage(Context context, String url)
    {
        ServiceResponse response = fetch(context, url);
        if (response.code == ErrorCode.NoError)
        {
            return parseStandingsPage(context, response.body);
        } else
            return new ListResult<>(null, response.code);
    }
    /**
     * The page arrives as escaped markup, so each \" is restored first. Rows run from one "<tr" to
     * the next, and the last row ends at the table footer or the end of the table. Each row gives
     * the team's title attribute, its data-team_id, and its cell texts joined by "|". A row that
     * fails to parse is logged and skipped without failing the table.
     */
    private static ListResult<TeamStanding> parseStandingsPage(Context context, String pageBody)
    {
        if (pageBody != null)
        {
            pageBody = pageBody.replace("\\\"", "\"");
            int pos, tableStart;
            ArrayList<TeamStanding> items = new ArrayList<>();

            try
            {
                tableStart = pageBody.indexOf("<tbody");

                pos = pageBody.indexOf("<tr", tableStart + 1);
                if (pos != -1)
                {
                    while (true)
                    {
                        int rowEnd = pageBody.indexOf("<tr", pos + 1);
                        String rowText = "";
                        if (rowEnd != -1) rowText = pageBody.substring(pos, rowEnd);
                        else
                        {
                            int footerPos = pageBody.indexOf("<tfoot>", pos);
                            if (footerPos == -1)
                                footerPos = pageBody.indexOf("</table>", pos);
                            if (footerPos != -1)
                                rowText = pageBody.substring(pos, footerPos);
                            else
                                break;
                        }

                        int teamStart = rowText.indexOf("<a href");
                        teamStart = rowText.indexOf("title=\"", teamStart);
                        int teamEnd = rowText.indexOf("\"", teamStart + "title=\"".length());
                        String teamName = rowText.substring(teamStart + "title=\"".length(), teamEnd);

                        int teamIdStart = rowText.indexOf("data-team_id=\"");
                        int teamIdEnd = rowText.indexOf("\"", teamIdStart + "data-team_id=\"".length());
                        String teamId = rowText.substring(teamIdStart + "data-team_id=\"".length(), teamIdEnd);
                        TeamStanding teamStanding = null;

                        String data = stripTags(context, rowText);
                        String[] values = data.split("\\|");
                        // Rows with 9 or fewer fields are logged and skipped. A row with too few
                        // fields for the indexes below throws, and is caught as a skipped row.
                        if (values.length > 9)
                        {
                            try
                            {
                                // When the third field is numeric, the counts run from index 2 to
                                // 19, followed by a text field at 20 and a number at 21. Otherwise
                                // an extra text column sits at index 2, and every later index
                                // shifts by one.
                                if(isInteger(values[2]))
                                {
                                    teamStanding = new TeamStanding(Integer.parseInt(teamId),
                                            Integer.parseInt(values[0]),
                                            decodeUnicodeAccents(teamName),
                                            Integer.parseInt(values[2]),
                                            Integer.parseInt(values[3]),
                                            Integer.parseInt(values[4]),
                                            Integer.parseInt(values[5]),
                                            Integer.parseInt(values[6]),
                                            Integer.parseInt(values[7]),
                                            Integer.parseInt(values[8]),
                                            Integer.parseInt(values[9]),
                                            Integer.parseInt(values[10]),
                                            Integer.parseInt(values[11]),
                                            Integer.parseInt(values[12]),
                                            Integer.parseInt(values[13]),
                                            Integer.parseInt(values[14]),
                                            Integer.parseInt(values[15]),
                                            Integer.parseInt(values[16]),
                                            Integer.parseInt(values[17]),
                                            Integer.parseInt(values[18]),
                                            Integer.parseInt(values[19]),
                                            values[20],
                                            Integer.parseInt(values[21]));
                                } else
                                {
                                    teamStanding = new TeamStanding(Integer.parseInt(teamId),
                                            Integer.parseInt(values[0]),
                                            decodeUnicodeAccents(teamName),
                                            Integer.parseInt(values[3]),
                                            Integer.parseInt(values[4]),
                                            Integer.parseInt(values[5]),
                                            Integer.parseInt(values[6]),
                                            Integer.parseInt(values[7]),
                                            Integer.parseInt(values[8]),
                                            Integer.parseInt(values[9]),
                                            Integer.parseInt(values[10]),
                                            Integer.parseInt(values[11]),
                                            Integer.parseInt(values[12]),
                                            Integer.parseInt(values[13]),
                                            Integer.parseInt(values[14]),
                                            Integer.parseInt(values[15]),
                                            Integer.parseInt(values[16]),
                                            Integer.parseInt(values[17]),
                                            Integer.parseInt(values[18]),
                                            Integer.parseInt(values[19]),
                                            Integer.parseInt(values[20]),
                                            values[21],
                                            Integer.parseInt(values[22]));
                                }
                            } catch (Exception ex2)
                            {
                                Tools.logException(context, "WebInterface - ProcessTableData", "Data : " + pageBody, ex2);
                                teamStanding = null;
                            }
                        } else Tools.logMessage(context, "WebInterface - ProcessTableData", "Incorrect Split Length : " + String.valueOf(values.length));
                        if (teamStanding != null)
                            items.add(teamStanding);
                        if (rowEnd != -1) pos = rowEnd;
                        else break;
                    }
                    return new ListResult<>(items, ErrorCode.NoError);
                } else return new ListResult<>(null, ErrorCode.NoData);
            } catch (Exception ex)
            {
                Tools.logThrowable(context, "WebInterface - ProcessTableData", ex);
                return new ListResult<>(null, ErrorCode.DataParseError);
            }
        } else
            return new ListResult<>(null, ErrorCode.NoData);
    }
    /**
     * Builds a team-matches request for the given team id, with no competition filter and all
     * matches included, and parses the returned table.
     */
    public static ListResult<LiveFixture> getTeamFixtures(Context context, int teamId)
    {
        String url = "https://www.soccerway.com/a/block_team_matches?block_id=page_team_1_block_team_matches_5&callback_params=%7B%22page%22:%220%22,%22bookmaker_urls%22:%5B%22%22%5D,%22block_service_id%22:%22team_matches_block_teammatches%22,%22team_id%22:%22";
        url += teamId + "%22,%22competition_id%22:%220%22,%22filter%22:%22all%22%7D&action=filterMatches&params=%7B%22filter%22:%22all%22%7D";
        return fetchFixtureTable(context, url);
    }
    /**
     * Any unexpected exception here is logged and reported as GeneralError, not DataParseError.
     */
    private static ListResult<LiveFixture> fetchFixtureTable(Context context, String url)
    {
        try
        {
            ServiceResponse response = fetch(context, url);
            if (response.code == ErrorCode.NoError)
            {
                if (response.body != null)
                    return parseFixtureTable(context, response.body);
                else return new ListResult<>(null, ErrorCode.NoData);
            } else
                return new ListResult<>(null, response.code);
        } catch (Exception ex)
        {
            Tools.logThrowable(context, "WebInterface - getLiveFixtureData", ex);
            return new ListResult<>(null, ErrorCode.GeneralError);
        }
    }
    /**
     * Rows are delimited by their day cells. Within each row the competition title, home team
     * title, match link and away team title are found in that order, each search starting past the
     * previous end. The number of "|"-separated fields then decides where the score or time column
     * sits.
     */
    private static ListResult<LiveFixture> parseFixtureTable(Context context, String pageBody)
    {
        pageBody = pageBody.replace("\\\"", "\"");
        ArrayList<LiveFixture> items = new ArrayList<>();

        try
        {
            // With no day cell at all, the page counts as NoData rather than an empty list.
            int pos = pageBody.indexOf("<td class=\"day");
            if (pos != -1)
            {
                while (true)
                {
                    int rowEnd = pageBody.indexOf("<td class=\"day", pos + 1);
                    String rowText = "";
                    if (rowEnd != -1) rowText = pageBody.substring(pos, rowEnd);
                    else
                    {
                        int footerPos = pageBody.indexOf("<tfoot>", pos);
                        if (footerPos == -1)
                            footerPos = pageBody.indexOf("<\\/table>", pos);
                        if (footerPos != -1)
                            rowText = pageBody.substring(pos, footerPos);
                        else
                            break;
                    }

                    int competitionStart = rowText.indexOf("<a href");
                    competitionStart = rowText.indexOf("title=\"", competitionStart);
                    int competitionEnd = rowText.indexOf("\"", competitionStart + "title=\"".length());
                    String competition = decodeUnicodeAccents(rowText.substring(competitionStart + "title=\"".length(), competitionEnd));

                    int homeTeamStart = rowText.indexOf("<a href", competitionEnd);
                    homeTeamStart = rowText.indexOf("title=\"", homeTeamStart);
                    int homeTeamEnd = rowText.indexOf("\"", homeTeamStart + "title=\"".length());
                    String homeTeam = rowText.substring(homeTeamStart + "title=\"".length(), homeTeamEnd);

                    int matchHrefStart = rowText.indexOf("<a href", homeTeamEnd);
                    matchHrefStart = rowText.indexOf("href=\"", matchHrefStart);
                    int matchHrefEnd = rowText.indexOf("\"", matchHrefStart + "href=\"".length());
                    String matchHref = rowText.substring(matchHrefStart + "href=\"".length(), matchHrefEnd);

                    int awayTeamStart = rowText.indexOf("<a href", matchHrefEnd);
                    awayTeamStart = rowText.indexOf("title=\"", awayTeamStart);
                    int awayTeamEnd = rowText.indexOf("\"", awayTeamStart + "title=\"".length());
                    String awayTeam = rowText.substring(awayTeamStart + "title=\"".length(), awayTeamEnd);

                    String[] values = stripTags(context, rowText).split("\\|");
                    int goalIndex = 0;

                    // Seven or eight fields put the score at index 4, and nine or ten put it at
                    // index 5. Any other count is logged, and the row is skipped.
                    if (values.length == 8)
                        goalIndex = 4;
                    else if (values.length == 7)
                        goalIndex = 4;
                    else if (values.length == 10 || values.length == 9)
                        goalIndex = 5;
                    else
                        Tools.logMessage(context, "WebInterface - ProcessFixtureData3", String.valueOf(values.length) + "\r\nLine : " + rowText);

                    if (goalIndex != 0)
                    {
                        LiveFixture fixture;
                        try
                        {
                            String[] goals = values[goalIndex].split("-");
                            // The date field has its escaping backslashes removed before parsing,
                            // so a value written with escaped slashes reads as dd/MM/yy.
                            Date date = new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).parse(values[1].replace("\\", ""));
                            Calendar calLocal = new GregorianCalendar();
                            calLocal.setTime(date);

                            // A value with a dash, such as "2-1", is a played score split into
                            // home and away. Anything else, such as a kickoff time, goes in the
                            // time slot with empty scores.
                            if (goals.length > 1)
                            {
                                fixture = new LiveFixture(context, calLocal, "", competition, decodeUnicodeAccents(homeTeam), decodeUnicodeAccents(awayTeam), goals[0], goals[1], matchHref);
                            } else
                            {
                                fixture = new LiveFixture(context, calLocal, values[goalIndex], competition, decodeUnicodeAccents(homeTeam), decodeUnicodeAccents(awayTeam), "", "", matchHref);
                            }
                        } catch (Exception ex2)
                        {
                            Tools.logException(context, "WebInterface - ProcessFixtureData1", "Data : " + pageBody, ex2);
                            fixture = null;
                        }
                        if (fixture != null)
                            items.add(fixture);
                    }
                    if (rowEnd != -1) pos = rowEnd;
                    else break;
                }
            } else return new ListResult<>(null, ErrorCode.NoData);

            return new ListResult<>(items, ErrorCode.NoError);
        } catch (Exception ex)
        {
            Tools.logException(context, "WebInterface - ProcessFixtureData", "Data : " + ((pageBody == null) ? "null" : pageBody) + "\r\n", ex);
            return new ListResult<>(null, ErrorCode.DataParseError);
        }
    }
    private static String decodeUnicodeAccents(String value)
    {
        return value.replace("\\u00c0", "À")
                .replace("\\u00c1", "Á")
                .replace("\\u00c2", "Â")
                .replace("\\u00c3", "Ã")
                .replace("\\u00c4", "Ä")
                .replace("\\u00c5", "Å")
                .replace("\\u00c7", "Ç")
                .replace("\\u00c8", "È")
                .replace("\\u00c9", "É")
                .replace("\\u00ca", "Ê")
                .replace("\\u00cb", "Ë")
                .replace("\\u00cc", "Ì")
                .replace("\\u00cd", "Í")
                .replace("\\u00ce", "Î")
                .replace("\\u00cf", "Ï")
                .replace("\\u00d1", "Ñ")
                .replace("\\u00d2", "Ò")
                .replace("\\u00d3", "Ó")
                .replace("\\u00d4", "Ô")
                .replace("\\u00d5", "Õ")
                .replace("\\u00d6", "Ö")
                .replace("\\u00d8", "Ø")
                .replace("\\u00d9", "Ù")
                .replace("\\u00da", "Ú")
                .replace("\\u00db", "Û")
                .replace("\\u00dc", "Ü")
                .replace("\\u00e0", "à")
                .replace("\\u00e1", "á")
                .replace("\\u00e2", "â")
                .replace("\\u00e3", "ã")
                .replace("\\u00e4", "ä")
                .replace("\\u00e5", "å")
                .replace("\\u00e7", "ç")
                .replace("\\u00e8", "è")
                .replace("\\u00e9", "é")
                .replace("\\u00ea", "ê")
                .replace("\\u00eb", "ë")
                .replace("\\u00ec", "ì")
                .replace("\\u00ed", "í")
                .replace("\\u00ee", "î")
                .replace("\\u00ef", "ï")
                .replace("\\u00f1", "ñ")
                .replace("\\u00f2", "ò")
                .replace("\\u00f3", "ó")
                .replace("\\u00f4", "ô")
                .replace("\\u00f5", "õ")
                .replace("\\u00f6", "ö")
                .replace("\\u00f8", "ø")
                .replace("\\u00f9", "ù")
                .replace("\\u00fa", "ú")
                .replace("\\u00fb", "û")
                .replace("\\u00fc", "ü")
                .replace("\\u011f", "ğ")
                .replace("\\u011e", "Ğ")
                .replace("\\u0131", "ı")
                .replace("\\u0130", "İ")
                .replace("\\u015f", "ş")
                .replace("\\u015e", "Ş");
    }
    /**
     * Reports whether the whole string parses as an int. Null, blanks, decimals and values beyond
     * the int range such as "99999999999" all give false.
     */
    public static boolean isInteger(String s)
    {
        try
        {
            Integer.parseInt(s);
        } catch(NumberFormatException e)
        {
            return false;
        }
        return true;
    }
    /**
     * Lists the all-time top scorers. Each row gives user id, name, suspension flag, league id,
     * league name and total points.
     */
    public static ListResult<ScorerEntry> getTopScorers(Context context)
    {
        HashMap<String, String> map = new HashMap<>();

        BaseResponse baseResponse = client.callService(context, "GetStatsTopScorers", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                ArrayList<ScorerEntry> items = new ArrayList<>();
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONArray topScorers = new JSONArray(resultArray);
                    for (int i = 0; i < topScorers.length(); i++)
                    {
                        JSONObject row = topScorers.getJSONObject(i);
                        int topUid = row.getInt("uid");
                        String topName = row.getString("username");
                        int topSusp = row.getInt("suspended");
                        int topLid = row.getInt("lid");
                        String topLeague = row.getString("League");
                        int topPts = row.getInt("TotalPts");

                        items.add(new ScorerEntry(topUid, topName, topSusp, topLid, topLeague, topPts));
                    }

                    return new ListResult<>(items, ErrorCode.NoError);
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface - GetStatsTopScorers", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                    return new ListResult<>(null, ErrorCode.DataParseError);
                }
            } else
            {
                return new ListResult<>(null, ErrorCode.NoData);
            }
        } else
        {
            return new ListResult<>(null, baseResponse.code);
        }
    }
    /**
     * Lists the top predictors, ranked by the server. The average is read as a double and the
     * match count as an int.
     */
    public static ListResult<PredictorEntry> getTopPredictors(Context context)
    {
        HashMap<String, String> map = new HashMap<>();

        BaseResponse baseResponse = client.callService(context, "GetStatsTopPredictors", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                ArrayList<PredictorEntry> items = new ArrayList<>();
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONArray topPredictors = new JSONArray(resultArray);
                    for (int i = 0; i < topPredictors.length(); i++)
                    {
                        JSONObject row = topPredictors.getJSONObject(i);
                        int topUid = row.getInt("uid");
                        String topName = row.getString("username");
                        int topSusp = row.getInt("suspended");
                        int topLid = row.getInt("lid");
                        String topLeague = row.getString("League");
                        int topNum = row.getInt("NumMatches");
                        double topAvg = row.getDouble("Average");
                        items.add(new PredictorEntry(topUid, topName, topSusp, topLid, topLeague, topNum, topAvg));
                    }

                    return new ListResult<>(items, ErrorCode.NoError);
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface - GetStatsTopPredictors", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                    return new ListResult<>(null, ErrorCode.DataParseError);
                }
            } else
            {
                return new ListResult<>(null, ErrorCode.NoData);
            }
        } else
        {
            return new ListResult<>(null, baseResponse.code);
        }
    }
    /**
     * Gives the stored user's prediction record per team. A null Pts or Average becomes 0, while
     * Matches is required.
     */
    public static ListResult<TeamPredictionStat> getTeamPredictionStats(Context context)
    {
        Map<String, String> map = new HashMap<>();
        map.put("UserID", String.valueOf(Tools.getUserId(context)));

        BaseResponse baseResponse = client.callService(context, "GetStatsUserTeamPrediction", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                ArrayList<TeamPredictionStat> items = new ArrayList<>();
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONArray topPredictors = new JSONArray(resultArray);
                    for (int i = 0; i < topPredictors.length(); i++)
                    {
                        JSONObject row = topPredictors.getJSONObject(i);
                        String team = row.getString("Team");
                        int topPts = row.isNull("Pts") ? 0 : row.getInt("Pts");
                        int topMatches = row.getInt("Matches");
                        double topAvg = row.isNull("Average") ? 0.0 : row.getDouble("Average");
                        items.add(new TeamPredictionStat(team, topPts, topMatches, topAvg));
                    }

                    return new ListResult<>(items, ErrorCode.NoError);
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface - GetStatsUserTeamPrediction", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                    return new ListResult<>(null, ErrorCode.DataParseError);
                }
            } else
            {
                return new ListResult<>(null, ErrorCode.NoData);
            }
        } else
        {
            return new ListResult<>(null, baseResponse.code);
        }
    }
    /**
     * Lists the users with the most titles, giving domestic, world and cup counts plus the
     * server's total for each.
     */
    public static ListResult<TitleEntry> getMostTitles(Context context)
    {
        HashMap<String, String> map = new HashMap<>();

        BaseResponse baseResponse = client.callService(context, "GetStatsMostTitles", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                ArrayList<TitleEntry> items = new ArrayList<>();
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONArray topTitleHolders = new JSONArray(resultArray);
                    for (int i = 0; i < topTitleHolders.length(); i++)
                    {
                        JSONObject row = topTitleHolders.getJSONObject(i);
                        int topUid = row.getInt("UID");
                        int topLid = row.getInt("LID");
                        String topUserName = row.getString("UserName");
                        int topDomestic = row.getInt("DomesticTitles");
                        int topWorld = row.getInt("WorldTitles");
                        int topCups = row.getInt("CupWins");
                        int topTotal = row.getInt("Total");
                        items.add(new TitleEntry(topUid, topLid, topUserName, topDomestic, topWorld, topCups, topTotal));
                    }


                    return new ListResult<>(items, ErrorCode.NoError);
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface.GetStatsMostTitles", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                    return new ListResult<>(null, ErrorCode.DataParseError);
                }
            } else
            {
                return new ListResult<>(null, ErrorCode.NoData);
            }
        } else
        {
            return new ListResult<>(null, baseResponse.code);
        }
    }
    /**
     * Registers the stored user for the cup. The result is true only when the first returned row's
     * UserID equals the caller's id; a different id gives false with NoError.
     */
    public static LoginResult<Boolean> registerCupInterest(Context context)
    {
        Map<String, String> map = new HashMap<>();
        int uid = Tools.getUserId(context);
        map.put("UserID", String.valueOf(uid));
        map.put("Password", Tools.getPassword(context));

        BaseResponse baseResponse = client.callService(context, "RegisterCupInterest", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONObject userData = new JSONArray(resultArray).getJSONObject(0);
                    int responseUid = userData.getInt("UserID");
                    if (responseUid == uid)
                    {
                        return new LoginResult<>(true, ErrorCode.NoError);
                    } else
                    {
                        return new LoginResult<>(false, ErrorCode.NoError);
                    }
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface - RegisterForCup", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                    return new LoginResult<>(null, ErrorCode.DataParseError);
                }
            } else
            {
                return new LoginResult<>(null, ErrorCode.NoData);
            }
        } else
        {
            return new LoginResult<>(null, baseResponse.code);
        }
    }
    /**
     * Changes the password, sending the stored password as the old one. The data is 0 when the
     * server echoes the caller's id, 1 for a different id, 2 for a network failure, and null for a
     * null body or a parse error.
     */
    public static LoginResult<Integer> updatePassword(Context context, String newPassword)
    {
        Map<String, String> map = new HashMap<>();
        int uid = Tools.getUserId(context);
        map.put("UserID", String.valueOf(uid));
        map.put("OldPassword", Tools.getPassword(context));
        map.put("NewPassword", newPassword);

        BaseResponse baseResponse = client.callService(context, "UpdatePassword", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONObject userData = new JSONArray(resultArray).getJSONObject(0);
                    int responseUid = userData.getInt("UserID");
                    if (responseUid == uid)
                    {
                        return new LoginResult<>(0, ErrorCode.NoError);
                    } else
                    {
                        return new LoginResult<>(1, ErrorCode.NoError);
                    }
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface - UpdatePassword", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                    return new LoginResult<>(null, ErrorCode.DataParseError);
                }
            } else
            {
                return new LoginResult<>(null, ErrorCode.NoData);
            }
        } else
        {
            return new LoginResult<>(2, baseResponse.code);
        }
    }
    /**
     * Returns the newest published version string as the body of a fresh BaseResponse. A failure
     * leaves the body null and sets the matching error code.
     */
    public static BaseResponse getLatestVersion(Context context)
    {
        HashMap<String, String> map = new HashMap<>();

        BaseResponse baseResponse = client.callService(context, "GetLatestVersion", map);
        if (baseResponse.code == ErrorCode.NoError)
        {
            if (baseResponse.body != null)
            {
                try
                {
                    String resultArray = (String) new JSONObject(baseResponse.body).get("d");
                    JSONObject userData = new JSONArray(resultArray).getJSONObject(0);
                    String latestVersion = userData.getString("LatestVersion");

                    return new BaseResponse(latestVersion, ErrorCode.NoError, null);
                } catch (Exception ex)
                {
                    Tools.logException(context, "WebInterface - getLatestVersion", "Response : " + ((baseResponse.body == null) ? "null" : baseResponse.body) + "\r\n", ex);
                    return new BaseResponse(null, ErrorCode.DataParseError, null);
                }
            } else
            {
                return new BaseResponse(null, ErrorCode.NoData, null);
            }
        } else
        {
            return new BaseResponse(null, baseResponse.code, null);
        }
    }
    /**
     * Removes markup and joins each non-blank text run with "|". Every run before a tag gets a
     * trailing "|", and text after the last tag is appended without one. For example,
     * "<td>1</td><td> Team </td>" gives "1|Team|", which callers split into "1" and "Team". On an
     * exception it returns an empty string.
     */
    private static String stripTags(Context context, String dataRow)
    {
        try
        {
            String data = "";
            do
            {
                int pos = dataRow.indexOf("<");
                if (pos == -1)
                {
                    data += dataRow.trim();
                    break;
                } else
                {
                    if (pos > 0)
                    {
                        if (!dataRow.substring(0, pos).trim().equals(""))
                            data += dataRow.substring(0, pos).trim() + "|";
                        dataRow = dataRow.substring(pos);
                    }
                }
                // A tag without a closing ">" ends the scan, and the text gathered so far is
                // returned.
                pos = dataRow.indexOf(">");
                if (pos == -1)
                    return data;
                else
                {
                    if (pos > 0)
                        dataRow = dataRow.substring(pos + 1);
                }
            } while (true);
            return data;
        } catch (Exception ex)
        {
            Tools.logThrowable(context, "WebInterface - RemoveTagData", ex);
            return "";
        }
    }

    /**
     * Outcome of a prediction submission. submitMatchPrediction selects by position in values(),
     * so the declaration order must match the service's RetCode values; here each code equals its
     * position.
     */
    public enum PredictionResult
    {
        Valid(0),
        DeadlinePassed(1),
        GeneralError(2);

        private int code;

        PredictionResult(int code)
        {
            this.code = code;
        }
    }
}
