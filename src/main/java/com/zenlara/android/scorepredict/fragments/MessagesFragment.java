/*
 * Shows the message board stored in the local database as a list, and lets a registered user write
 * a new message or a reply that is sent to the server on a background thread. onViewCreated and
 * onResume call populateMessages, which reads the messages through DataHelper and passes them to
 * bindMessages. bindMessages builds one map per message, binds the maps to the list through
 * AdapterMessageBoard, stamps lastUpdate and stops the swipe indicator. Tapping a row or the
 * floating button sets replyToMessageId and opens the dialog from insertMessage. The dialog's save
 * listener posts the text, stores the server's copy locally and signals saveHandler, which rereads
 * the database and rebinds. lastUpdate survives state saves, so onResume can tell whether the
 * service has updated data since the last bind.
 */
package com.zenlara.android.scorepredict.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.activities.FormUserDetails;
import com.zenlara.android.scorepredict.adapters.AdapterMessageBoard;
import com.zenlara.android.scorepredict.model.UserMessage;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.LoginResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MessagesFragment extends Fragment {

    /**
     * The message a new message replies to: the tapped row's, or 0 for one from the button.
     */
    private int replyToMessageId;
    /**
     * The counter label of the dialog opened most recently; each insertMessage call replaces it,
     * and that dialog's text watcher writes to it.
     */
    private TextView characterCount;
    /**
     * Time of the last successful bind; it stays null until the first bind or a state restore, and
     * while it is null onResume never refreshes.
     */
    private Calendar lastUpdate = null;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screenmessages, container, false);
        try {
            // refresh layout
            this.refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
            // Pull-to-refresh only reaches FormMainPage.refreshData when the host is a
            // FormMainPage; the indicator is cleared later by bindMessages or stopRefreshing.
            this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Activity activity = getActivity();
                    if (activity instanceof FormMainPage) {
                        FormMainPage ma = (FormMainPage)activity;
                        ma.refreshData();
                    }
                }
            });
            this.refreshLayout.setColorSchemeResources(
                    android.R.color.holo_red_light,
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light);

            // floating action button
            FloatingActionButton mFAB = (FloatingActionButton)v.findViewById(R.id.myFAB);
            mFAB.setOnClickListener(fabClickListener);
            // Unregistered users cannot post, so the button is hidden; bindMessages repeats this
            // check on every bind, so the button follows a change in registration.
            if (Tools.isUserRegistered(getActivity())) mFAB.setVisibility(View.VISIBLE);
            else {
                mFAB.setVisibility(View.GONE);
            }
        }
        catch(Exception ex) {
            // A failure while wiring the views is logged and the inflated view is still returned,
            // so the screen shows even if partly configured.
            Tools.logThrowable(getActivity(), "FragmentMessages - onCreateView", ex);
        }
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle bundle) {
        // The first bind happens here, which also gives lastUpdate its baseline for later onResume
        // checks.
        super.onViewCreated(v, bundle);

        // populate messages from the database
        populateMessages(v);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both guards stop the refresh when the fragment has no host activity, because every step
        // below needs getActivity().
        if (!isAdded()) {
            // not attached.
            return;
        }
        if (isDetached()) {
            return;
        }

        // check the last update - if an update has recently happened from the
        // service, lastupdate will be different
        Calendar lu = Tools.getLastUpdate(getActivity());
        // Example: if the last bind was stamped at time T and Tools.getLastUpdate later reports T
        // plus five minutes, the list is rebound; if the stored time is still T or earlier,
        // nothing changes.
        if (lastUpdate != null && lu.after(lastUpdate)) {
            // an update has happened - re show data
            Tools.saveLogEntry(getActivity(), "FragmentMessages", "onResume - Refreshing after update from service");
            populateMessages(getView());
            boolean newmessages = Tools.getLastUpdateNewMessages(getActivity());
            if (newmessages) {
                Tools.saveLogEntry(getActivity(), "FragmentMessages", "onResume - Showing New Messages");
                // This branch casts without an instanceof check, so it requires the host activity
                // to be a FormMainPage whenever new messages are flagged.
                FormMainPage fmp = (FormMainPage) (getActivity());
                fmp.showNewMessages();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // store our last updated info
        if (lastUpdate != null) {
            // Stored as epoch milliseconds under "mLastUpdate"; no key is written before the first
            // bind.
            long l = lastUpdate.getTime().getTime();
            outState.putLong("mLastUpdate", l);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // get our last updated info, if it was stored
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey("mLastUpdate")) {
                long l = savedInstanceState.getLong("mLastUpdate");
                // Only the instant matters, because onResume compares it with after(), so the
                // calendar's default zone has no effect on the check.
                Calendar cal = new GregorianCalendar();
                cal.setTime(new Date(l));
                lastUpdate = cal;
            }
        }
    }

    // region OnCLickListeners

    // item click listener - called when an item is clicked
    private AdapterView.OnItemClickListener messageItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            try {
                // Returns when the fragment's view is already gone, because the lines below search
                // it for the list and the text box.
                if (MessagesFragment.this.getView() == null) return;
                if (Tools.isUserRegistered(getActivity())) {
                    TextView tv = (TextView)view.findViewById(R.id.UserName);
                    String username = tv.getText().toString();
                    String usr = "@" + username;
                    // The hidden MessageID column holds the id text that bindMessages stored under
                    // "MESSID"; a non-numeric value throws NumberFormatException, which the catch
                    // below logs.
                    replyToMessageId = Integer.parseInt(((TextView) view.findViewById(R.id.MessageID)).getText().toString());
                    // Example: tapping a row by "sam" opens the dialog prefilled with "@sam ", as
                    // a reply to that row's id.
                    insertMessage(usr);
                    ListView lv = (ListView)getView().findViewById(R.id.lvmessageboard);
                    // Scrolls the list back to the first row before focusing the Message view in
                    // the fragment's layout.
                    lv.setSelection(0);
                    getView().findViewById(R.id.Message).requestFocus();
                }
            }
            catch(Exception ex) {
                Tools.logThrowable(getActivity(), "FragmentMessages - messagesocl", ex);
            }
        }
    };

    // on click listener for the username
    private View.OnClickListener usernameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // create an intent and start it
                Intent i = new Intent();
                i.setClass(getActivity(), FormUserDetails.class);
                // The clicked view must be a Button; its text is the user name handed to
                // FormUserDetails under the "UserName" extra.
                CharSequence o = ((Button) view).getText();
                i.putExtra("UserName", o);
                startActivity(i);
            }
            catch(Exception ex) {
                Tools.logThrowable(getActivity(), "FragmentMessages - usernameocl", ex);
            }
        }
    };

    // on click listener for the floating action button
    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reset to 0 so that a new post from the button is not sent as a reply to the row
            // tapped last.
            replyToMessageId = 0;
            insertMessage(null);
        }
    };

    // override click for the save button in the dialog
    private final DialogInterface.OnClickListener saveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, int id) {
            try {
                if (MessagesFragment.this.getView() == null) return;
                AlertDialog d = (AlertDialog)dialog;
                // The text is read from the dialog's own view, because the dialog layout was
                // inflated apart from the fragment.
                EditText tv = (EditText)d.findViewById(R.id.Message);
                final String messageText = tv.getText().toString();
                // Text made only of whitespace shows the MessageTooShort toast and sends nothing.
                if (!messageText.trim().equals("")) {
                    // send the message in a thread
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            // send the message to the server
                            LoginResult<UserMessage> result = WebInterface.insertUserMessage(MessagesFragment.this.getActivity(), messageText, replyToMessageId);
                            if (result.error == ErrorCode.NoError) {
                                // successfully inserted, add to our database
                                DataHelper dh = DataHelper.getInstance(MessagesFragment.this.getActivity());
                                // The server's returned copy, with its id, league, reply id and
                                // sent date, is saved locally so the reread in finishSavingMessage
                                // includes it.
                                dh.insertUserMessage(result.data.id,
                                        result.data.leagueId,
                                        result.data.userName,
                                        result.data.message,
                                        result.data.replyToId,
                                        result.data.sentDate);
                            } else {
                                // otherwise show the error
                                Tools.showErrorToast(MessagesFragment.this.getActivity(), result.error);
                            }

                            // send message to the handler
                            Message msg = new Message();
                            // arg1 is 1 whether or not the insert succeeded, so the handler
                            // rereads and rebinds in both cases.
                            msg.obj = dialog;
                            msg.arg1 = 1;
                            // saveHandler uses the looper of the thread that created the fragment,
                            // so the rebind runs there and not on this worker thread.
                            saveHandler.sendMessage(msg);
                        }
                    });
                    t.setName("InsertUserMessage");
                    t.start();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.MessageTooShort), Toast.LENGTH_SHORT).show();
                }
            }
            catch(Exception ex) {
                Tools.logThrowable(getActivity(), "FragmentMessages - saveocl", ex);
            }
        }
    };

    // endregion

    // region Handlers

    // save message handler
    private final Handler saveHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // The dialog and the inserted flag are passed on, but finishSavingMessage rereads
                // the whole list whatever their values.
                finishSavingMessage(((Dialog)msg.obj), (msg.arg1 != 0));
            }
            catch(Exception ex) {
                Tools.logThrowable(getActivity(), "FragmentMessages.savemessagehandler", ex);
            }
        }
    };

    // endregion

    private void populateMessages(View v) {
        // Reads the full message list from the local database; nothing is fetched from the network
        // here.
        try {
            // set the list view data
            DataHelper dh = DataHelper.getInstance(getActivity());
            ArrayList<UserMessage> messages = dh.getUserMessages();
            bindMessages(v, messages);
        }
        catch(Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMessages - populateData", ex);
        }
    }

    // after the message is saved in the server - just refresh
    // again
    private void finishSavingMessage(Dialog dialog, boolean inserted) {
        // Rebinds through refreshMessages, which skips the work if the fragment has lost its
        // activity while the thread ran.
        try {
            // get the messages again
            DataHelper dh = DataHelper.getInstance(getActivity());
            final ArrayList<UserMessage> usermsgs = dh.getUserMessages();
            refreshMessages(usermsgs);
        }
        catch(Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMessages - finishSavingMessage", ex);
        }
    }

    // refresh our data
    public void refreshMessages(ArrayList<UserMessage> messages) {
        try {
            // Callers outside the fragment can push a list here; with no activity attached there
            // is nothing to bind to.
            if (getActivity() == null) return;
            View v = getView();
            // getView() can be null after the view is destroyed; bindMessages returns early in
            // that case.
            bindMessages(v, messages);
        }
        catch(Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMessages - RefreshMessages1", ex);
        }
    }

    // refresh our data
    private void bindMessages(View v, ArrayList<UserMessage> messages) {
        try {
            // A null list or view leaves both the list and lastUpdate unchanged.
            if (messages == null) return;
            if (v == null) return;
            // Stamped with the current time before binding; onResume compares the service's update
            // time against this value.
            this.lastUpdate = new GregorianCalendar();

            // floating action button
            FloatingActionButton mFAB = (FloatingActionButton)v.findViewById(R.id.myFAB);
            if (Tools.isUserRegistered(getActivity())) mFAB.setVisibility(View.VISIBLE);
            else {
                mFAB.setVisibility(View.GONE);
            }

            // create the messages and bind them to our list view
            List<Map<String, String>> data = new ArrayList<>();
            // Abbreviated weekday, two-digit day, abbreviated month, four-digit year and 24-hour
            // time, in the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("EE dd MMM yyyy HH:mm", Locale.getDefault());
            sdf.setTimeZone(Calendar.getInstance().getTimeZone());
            for (UserMessage um : messages) {
                Map<String,String> messagesMap = new HashMap<>();
                // The id is stored as text because the adapter binds strings; the row click
                // listener parses it back.
                messagesMap.put("MESSID", String.valueOf(um.id));
                messagesMap.put("UserName", um.userName);
                messagesMap.put("Message", um.message);
                messagesMap.put("MessageDate", sdf.format(um.sentDate));
                data.add(messagesMap);
            }
            String[] from = {"MESSID", "UserName", "Message", "MessageDate"};
            int[] to = {R.id.MessageID, R.id.UserName, R.id.Message, R.id.MessageDate};
            ListView lvmessages = (ListView)v.findViewById(R.id.lvmessageboard);
            // A new adapter is built on every bind, each carrying the username click listener.
            AdapterMessageBoard sa = new AdapterMessageBoard(getActivity(), data, R.layout.lvmessages, from, to, this.usernameClickListener);
            lvmessages.setAdapter(sa);
            // The swipe indicator is then stopped if it is running, which ends a pull-to-refresh
            // once new data is bound.
            lvmessages.setOnItemClickListener(messageItemClickListener);

            // stop refreshing if we are
            if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
        }
        catch(Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMessages - RefreshMessages2", ex);
        }
    }

    private void insertMessage(final String context) {
        try {
            if (getActivity() == null) return;
            // bring up the dialog for entering a message; its save button
            // inserts the message
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated without a parent because the dialog supplies the container once setView
            // attaches it.
            View dialogView = inflater.inflate(R.layout.dialoginsertmessage, null, false);

            // build the alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.InsertMessage));
            builder.setView(dialogView);
            builder.setNegativeButton(getString(R.string.Cancel), null);
            // Cancel has no listener and only closes the dialog; Save runs saveClickListener, and
            // the dialog is dismissed after either button.
            builder.setPositiveButton(getString(R.string.Save), saveClickListener);
            final AlertDialog dialog = builder.create();

            // get the character counter and the message text box
            characterCount = (TextView)dialogView.findViewById(R.id.Characters);
            final EditText editText = (EditText)dialogView.findViewById(R.id.Message);

            // The dialog must be shown before getButton, because AlertDialog creates its buttons
            // only when it is shown.
            dialog.show();
            // Save starts disabled; the prefix below is set before the watcher is attached, so a
            // reply stays disabled until the user edits the text.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            if (context != null) {
                // add the context
                editText.setText(context + " " + editText.getText().toString());
                // Places the cursor just after the prefix and its space, e.g. at offset 5 for
                // "@sam ".
                editText.setSelection((context + " ").length());
            }
            else {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
            // enable/disable the save button depending on the entered text
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Example: 37 characters shows "37/140"; the text itself is not cut at 140.
                    String numlet = String.valueOf(s.length()) + "/" + 140;
                    characterCount.setText(numlet);
                    // The save button is checked again after every edit.
                    updateSaveButton(dialog, s.toString());
                }
            });
        }
        catch(Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMessages.insertMessage", ex);
        }
    }

    // update the save button depending on if the text satifies certain conditions
    private void updateSaveButton(AlertDialog dialog, String text) {
        // Save is enabled only for 10 to 140 characters inclusive that split into at least two
        // pieces.
        if (text.length() > 140 || text.length() < 10) {
            // not between 10 and 140
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        } else {
            // split the string by whitespace and punctuation
            String[] words = text.split("[\\p{Punct}\\s]+");
            if (words.length < 2) {
                // fewer than 2 words
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            } else {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        }
    }

    // stop refreshing on the feed
    public void stopRefreshing() {
        try {
            // Posted to the view's queue so callers on any thread can stop the indicator; the
            // change runs on the main thread.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshLayout.setRefreshing(false);
                    }
                    catch(Exception ex) {
                        Tools.logThrowable(getActivity(), "FragmentMessages.stopRefreshing()", ex);
                    }
                }
            });
        }
        catch(Exception ex) {
            Tools.logThrowable(getActivity(), "FragmentMessages.stopRefreshing()", ex);
        }
    }
}
