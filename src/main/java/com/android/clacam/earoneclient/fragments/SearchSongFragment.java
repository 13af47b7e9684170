/*
 * Runs a song search form: title, artist or label terms, a single broadcaster or a broadcaster
 * group, and a date range, which it sends as a search request through the host activity before
 * opening a results screen. On each resume it asks the activity to load account info, and
 * loginListener either redirects to login or fills in a default group and date range. Choosing a
 * group fetches the group list, and broadcasterGroupListener fills the static id list that
 * performSearch sends. The picked dates live in startCalendar and endCalendar, and performSearch
 * turns them into startDate and endDate, which songSearchListener later hands to the results
 * fragment. The form text and the id list are static, so they carry over from one instance of the
 * fragment to the next.
 */
package com.android.clacam.earoneclient.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.TextView;

import com.android.clacam.earoneclient.MainActivity;
import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.utils.ApiUrls;
import com.android.clacam.earoneclient.model.BroadcasterRecord;
import com.android.clacam.earoneclient.model.RealTimeRecord;
import com.android.clacam.earoneclient.model.UserLogin;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.xdevel.earoneclient.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSongFragment extends Fragment {

    public static final String TAG = SearchSongFragment.class.getSimpleName();

    /**
     * Argument key under which newInstanceWithBroadcaster stores the BroadcasterRecord and
     * onCreate reads it back.
     */
    private static final String ARG_BROADCASTER = "param1";

    /**
     * Keys into savedFormState, one per form field plus the two calendars; onPause writes every
     * key and onResume reads the same set back.
     */
    private static final String TITLE_KEY = "title_key";
    private static final String ARTIST_KEY = "artist_key";
    private static final String LABEL_KEY = "label_key";
    private static final String BROADCASTER_KEY = "broadcaster_key";
    private static final String BROADCASTER_GROUP_KEY = "broadcaster_group_key";
    private static final String DATE_RANGE_KEY = "date_range_key";
    private static final String DATE_START_KEY = "date_start_key";
    private static final String DATE_END_KEY = "date_end_key";
    private static final String CALENDAR_START_KEY  = "calendar_start_key";
    private static final String CALENDAR_END_KEY  = "calendar_end_key";

    /**
     * Static, so one Bundle is shared by every instance and survives a fragment being replaced and
     * recreated. It stays empty until the first onPause, and onResume checks for that so a fresh
     * form is not overwritten with nulls.
     */
    private static Bundle savedFormState = new Bundle();
    /**
     * Broadcaster ids sent as the search filter. onCreate fills it with one broadcaster and
     * broadcasterGroupListener with a group's members; a tap on the broadcaster field and
     * resetBroadcasterGroup empty it, and type 0 ("all") also leaves it empty.
     */
    private static ArrayList<String> selectedBroadcasterGroups = new ArrayList<>();

    /**
     * Comes only from the fragment arguments and is set to null when a group is chosen or reset;
     * while non-null, onResume writes its name into the broadcaster field.
     */
    private BroadcasterRecord selectedBroadcaster;
    /**
     * Code from mapGroupType that broadcasterGroupListener compares with each record's priority;
     * it is set to null when the broadcaster field is tapped.
     */
    private Integer broadcasterGroupType;

    private OnFragmentInteractionListener listener;
    View rootView;
    FloatingActionButton searchFab;

    TextInputEditText titleEditText;
    TextInputEditText artistEditText;
    TextInputEditText labelEditText;
    TextInputEditText dateRangeEditText;
    TextInputEditText dateFromEditText;
    TextInputEditText dateToEditText;
    TextInputEditText broadcasterEditText;
    TextInputEditText broadcasterGroupEditText;

    /**
     * Only the year, month and day of these calendars reach the query in performSearch. The date
     * pickers, applyDateRange and the restore in onResume set them.
     */
    Calendar startCalendar;
    Calendar endCalendar;

    /**
     * Set by performSearch and read later by songSearchListener when the response arrives, so the
     * results screen gets the bounds of the request that was actually sent.
     */
    String startDate;
    String endDate;

    /**
     * Passed to LoginFragment.newInstance when loginListener finds that login is needed.
     */
    String currentTag;
    private SharedPreferences preferences;
    private UserLogin loginStatus;

    public SearchSongFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments (newInstance), the broadcaster stays null and the static group list
        // keeps whatever earlier instances left in it.
        if (getArguments() != null) {
            selectedBroadcaster = (BroadcasterRecord) getArguments().getSerializable(ARG_BROADCASTER);
            //For default broadcaster group selection.
            if (selectedBroadcaster != null) {
                // Cleared before adding, because the static list may still hold ids from an
                // earlier instance; afterwards it holds exactly this broadcaster's id.
                selectedBroadcasterGroups.clear();
                selectedBroadcasterGroups.add(selectedBroadcaster.broadcasterId);
            }
        }
        currentTag = TAG;
        // Must be set here, before onCreateView reads the last search terms from it; performSearch
        // writes them back.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    public static SearchSongFragment newInstance() {
        return new SearchSongFragment();
    }

    /**
     * Packs the broadcaster into the arguments; onCreate then makes it the only id in the filter,
     * and onResume shows its name.
     */
    public static SearchSongFragment newInstanceWithBroadcaster(BroadcasterRecord aBroadcaster) {
        SearchSongFragment fragment = new SearchSongFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_BROADCASTER, aBroadcaster);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_search_song, container, false);
        // Every lookup below happens before any listener is attached, because the listeners reach
        // across fields; for example, the title listener clears the label field.
        titleEditText = rootView.findViewById(R.id.search_title_textview);
        artistEditText = rootView.findViewById(R.id.search_artist_textview);
        labelEditText = rootView.findViewById(R.id.search_label_textview);
        broadcasterEditText = rootView.findViewById(R.id.search_broadcaster_textview);
        broadcasterGroupEditText = rootView.findViewById(R.id.search_broadcaster_group_textview);
        dateRangeEditText = rootView.findViewById(R.id.search_date_range_textview);
        dateFromEditText = rootView.findViewById(R.id.search_date_from_textview);
        dateToEditText = rootView.findViewById(R.id.search_date_to_textview);
        searchFab = rootView.findViewById(R.id.search_fab);

        //Application preferred values for inputs from Shared Preferences.
        titleEditText.setText(preferences.getString(getString(R.string.search_song_title_key), ""));
        // Restores the terms of the last search that passed validation; onResume may overwrite
        // them again from savedFormState.
        artistEditText.setText(preferences.getString(getString(R.string.search_song_artist_key), ""));
        labelEditText.setText(preferences.getString(getString(R.string.search_song_label_key), ""));

        // Title and artist searches exclude a label search. Confirming a non-empty title on the
        // keyboard clears the label field, and the label listener below does the reverse.
        titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId== EditorInfo.IME_ACTION_UNSPECIFIED) {
                    if (!TextUtils.isEmpty(v.getText())){
                        labelEditText.setText("");
                    }
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            }
        });

        // Same rule as the title field: a confirmed non-empty artist clears the label.
        artistEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId== EditorInfo.IME_ACTION_UNSPECIFIED) {
                    if (!TextUtils.isEmpty(v.getText())){
                        labelEditText.setText("");
                    }
                }
                return false;
            }
        });

        // A confirmed non-empty label clears both title and artist, keeping the label search apart
        // from the other two.
        labelEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId== EditorInfo.IME_ACTION_UNSPECIFIED) {
                    if (!TextUtils.isEmpty(v.getText())){
                        titleEditText.setText("");
                        artistEditText.setText("");
                    }
                }
                return false;
            }
        });

        // A single broadcaster and a group are alternative filters, so a tap here drops the group
        // text, type and ids before the activity opens its broadcaster list.
        broadcasterEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                broadcasterGroupEditText.setText("");
                broadcasterGroupType = null;
                selectedBroadcasterGroups.clear();
                ((MainActivity)Objects.requireNonNull(getActivity())).openBroadcasterListFragment();
            }
        });

        // Opens the group chooser; the choice goes through selectBroadcasterGroup, which also
        // clears any single broadcaster.
        broadcasterGroupEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBroadcasterGroupDialog(broadcasterGroupEditText);
            }
        });

        dateRangeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateRangeDialog(v);
            }
        });

        // Defaults to now, so a search with no range chosen uses today as its start date.
        startCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener startDateListener
                = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // The Calendar month and the picker month are both zero-based, so monthOfYear is
                // stored unchanged.
                startCalendar.set(Calendar.YEAR, year);
                startCalendar.set(Calendar.MONTH, monthOfYear);
                startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "dd/MM/yy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ITALY);
                String currentDate = sdf.format(startCalendar.getTime());
                // The label switches to "custom" only when the date actually changes; re-picking
                // the date already shown keeps a preset label such as one set by applyDateRange.
                if (!dateFromEditText.getText().toString().equals(currentDate)) {
                    dateFromEditText.setText(currentDate);
                    dateRangeEditText.setText(R.string.search_custom_date_range);
                }
            }
        };

        dateFromEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the calendar's current date, which may have come from a
                // preset range or from the restore in onResume.
                new DatePickerDialog(getContext(), startDateListener,
                        startCalendar.get(Calendar.YEAR),
                        startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // End-date twin of the start picker above; it also defaults to now and switches the range
        // label to custom only on a real change.
        endCalendar = Calendar.getInstance();
        final DatePickerDialog.OnDateSetListener endDateListener
                = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                endCalendar.set(Calendar.YEAR, year);
                endCalendar.set(Calendar.MONTH, monthOfYear);
                endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "dd/MM/yy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ITALY);
                String currentDate = sdf.format(endCalendar.getTime());
                if (!dateToEditText.getText().toString().equals(currentDate)) {
                    dateToEditText.setText(currentDate);
                    dateRangeEditText.setText(R.string.search_custom_date_range);
                }
            }
        };

        dateToEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getContext(), endDateListener,
                        endCalendar.get(Calendar.YEAR),
                        endCalendar.get(Calendar.MONTH),
                        endCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // The floating button is the only entry point to performSearch.
        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other context fails at attach time, before any
        // listener method can run.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EarOneInterface");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the loading indicator that searchSongs or selectBroadcasterGroup may have turned
        // on, so it is not left showing after the fragment leaves. With no activity the cast call
        // throws, and the catch only logs that.
        try {
            ((MainActivity)getActivity()).showLoading(false);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The account is checked on every resume. loginListener then either requests the login
            // screen, passing currentTag, or applies the default group and date range.
            currentTag = TAG;
            ((MainActivity)getActivity()).loadAccountInfo(loginListener,loginErrorListener);

        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }

        if (savedFormState != null) {
            // An empty Bundle means no onPause has run yet, so the values set in onCreateView are
            // kept.
            if (!savedFormState.isEmpty()) {
                titleEditText.setText(savedFormState.getString(TITLE_KEY));
                artistEditText.setText(savedFormState.getString(ARTIST_KEY));
                labelEditText.setText(savedFormState.getString(LABEL_KEY));
                broadcasterEditText.setText(savedFormState.getString(BROADCASTER_KEY));
                broadcasterGroupEditText.setText(savedFormState.getString(BROADCASTER_GROUP_KEY));
                dateRangeEditText.setText(savedFormState.getString(DATE_RANGE_KEY));
                dateFromEditText.setText(savedFormState.getString(DATE_START_KEY));
                dateToEditText.setText(savedFormState.getString(DATE_END_KEY));
                // The calendars are restored with the texts, so the dates the query uses match the
                // dates the fields show.
                startCalendar = (Calendar) (savedFormState.getSerializable(CALENDAR_START_KEY));
                endCalendar = (Calendar) (savedFormState.getSerializable(CALENDAR_END_KEY));
            }
        }

        // Runs after the restore, so a broadcaster passed in the arguments wins over the saved
        // broadcaster text.
        if (selectedBroadcaster != null) {
            broadcasterEditText.setText(selectedBroadcaster.broadcasterName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves every field and both calendars into the static Bundle that onResume of this or a
        // later instance reads back.
        savedFormState.putString(TITLE_KEY, titleEditText.getText().toString());
        savedFormState.putString(ARTIST_KEY, artistEditText.getText().toString());
        savedFormState.putString(LABEL_KEY, labelEditText.getText().toString());
        savedFormState.putString(BROADCASTER_KEY,broadcasterEditText.getText().toString());
        savedFormState.putString(BROADCASTER_GROUP_KEY, broadcasterGroupEditText.getText().toString());
        savedFormState.putString(DATE_RANGE_KEY, dateRangeEditText.getText().toString());
        savedFormState.putString(DATE_START_KEY, dateFromEditText.getText().toString());
        savedFormState.putString(DATE_END_KEY, dateToEditText.getText().toString());
        savedFormState.putSerializable(CALENDAR_START_KEY, startCalendar);
        savedFormState.putSerializable(CALENDAR_END_KEY, endCalendar);
    }

    /**
     * The dialog item index goes to selectBroadcasterGroup, and mapGroupType turns it into a
     * backend code, so the order of broadcaster_group_array must match the cases in mapGroupType.
     */
    public void showBroadcasterGroupDialog(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        alert.setTitle(R.string.broadcaster_groups_input_dialog_title);
        alert.setIcon(R.mipmap.ic_launcher);
        final String[] groups = getResources().getStringArray(R.array.broadcaster_group_array);
        alert.setItems(groups, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selectBroadcasterGroup(groups,i);
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * The chosen index goes to applyDateRange, whose switch handles indexes 0 to 3.
     */
    private void showDateRangeDialog(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        alert.setTitle(R.string.date_range_input_dialog_title);
        alert.setIcon(R.mipmap.ic_launcher);
        final String[] ranges = getResources().getStringArray(R.array.date_range_array);
        alert.setItems(ranges, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                applyDateRange(ranges,i);
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Sets the visible dates from the MainActivity helpers (array slots 1 and 2) and, separately,
     * the calendars that performSearch uses; each preset case sets both calendars so the two stay
     * in step.
     */
    private void applyDateRange(String[] ranges, int which) {
        dateRangeEditText.setText(ranges[which]);
        String format = "dd/MM/yy";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ITALY);
        dateToEditText.setText(sdf.format(Calendar.getInstance().getTime()));

        String[] dateRangeArray = new String[3];
        switch (which) {
            case 0:
                // Index 0 fills slots 1 and 2 with today and sets both calendars to today.
                dateRangeArray[2] = dateRangeArray[1] = sdf.format(Calendar.getInstance().getTime());
                startCalendar = Calendar.getInstance();
                endCalendar = Calendar.getInstance();
                break;
            case 1:
                // Index 1: the start calendar goes back 7 days and the end calendar stays today.
                dateRangeArray = ((MainActivity)Objects.requireNonNull(getActivity())).getRecentWeekDates();
                startCalendar = Calendar.getInstance();
                startCalendar.add(Calendar.DATE, -7);
                endCalendar =  Calendar.getInstance();
                break;
            case 2:
                dateRangeArray = ((MainActivity)Objects.requireNonNull(getActivity())).getPreviousWeekDates();
                startCalendar = Calendar.getInstance();
                int addThisWeek2 = 0;
                // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, with Friday=6. On Wednesday (4)
                // the code subtracts 4+1-0=5 days and lands on Friday. On Friday it subtracts
                // 6+1-7=0, and on Saturday 7+1-7=1, so the start is the latest Friday on or before
                // today.
                if (startCalendar.get(Calendar.DAY_OF_WEEK) >= Calendar.FRIDAY) {
                    // Calculate current week
                    addThisWeek2 = 7;
                }
                // The end calendar stays today, so this preset covers the latest Friday up to
                // today.
                startCalendar.add(Calendar.DATE,-(startCalendar.get(Calendar.DAY_OF_WEEK)+1-addThisWeek2));
                endCalendar =  Calendar.getInstance();
                break;
            case 3:
                dateRangeArray = ((MainActivity) Objects.requireNonNull(getActivity())).getChartWeekDates();
                startCalendar = Calendar.getInstance();
                int addThisWeek = 0;
                // Same Friday test as index 2. On Wednesday the start goes back 4+8=12 days, to
                // the Friday a week before the latest Friday; on Friday it goes back 6+8-7=7 days,
                // to the previous Friday.
                if (startCalendar.get(Calendar.DAY_OF_WEEK) >= Calendar.FRIDAY) {
                    // Calculate current week
                    addThisWeek = 7;
                }
                startCalendar.add(Calendar.DATE,-(startCalendar.get(Calendar.DAY_OF_WEEK)+(8-addThisWeek)));

                endCalendar =  Calendar.getInstance();
                // On Wednesday the end goes back 4+2=6 days, and on Friday 6+2-7=1 day, both
                // landing on the Thursday before the latest Friday; the range therefore covers a
                // full Friday-to-Thursday week.
                endCalendar.add(Calendar.DATE,-(endCalendar.get(Calendar.DAY_OF_WEEK)+2-addThisWeek));
                break;
        }

        // Whatever the case, the fields end up showing slots 1 and 2 of the array.
        dateFromEditText.setText(dateRangeArray[1]);
        dateToEditText.setText(dateRangeArray[2]);
    }


    /**
     * Reads the three search terms, checks that at least one is set, saves them as defaults for
     * next time, builds the date bounds and starts the request.
     */
    private void performSearch() {
        String title = titleEditText.getText().toString();
        String artist = artistEditText.getText().toString();
        String label = labelEditText.getText().toString();

        // The Done action runs the title listener, which clears the label field if a title is set.
        // The terms were already read above, so this search still uses the text as it stood when
        // the button was pressed.
        titleEditText.requestFocus();
        titleEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // A search needs at least one of title, artist or label; with all three empty, a snackbar
        // is shown and no request is sent.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(artist) && TextUtils.isEmpty(label)) {
            Snackbar snackbar = Snackbar.make(
                    getActivity().findViewById(R.id.anchor_point),
                    R.string.search_song_mandatory_snack_msg,
                    Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();
        } else {

            // Only terms from a search that passed the check are saved; onCreateView reads them
            // back.
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(getString(R.string.search_song_title_key), title);
            editor.putString(getString(R.string.search_song_artist_key), artist);
            editor.putString(getString(R.string.search_song_label_key), label);
            editor.apply();

            // The bounds cover whole days: the start calendar's date with "T00:00:00" and the end
            // calendar's date with "T23:59:59", in yyyy-MM-dd form, so the time-of-day in the
            // calendars is ignored.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY);
            startDate = df.format(startCalendar.getTime()) + "T" + "00:00:00";
            endDate = df.format(endCalendar.getTime()) + "T" + "23:59:59";
            // The static id list is passed as is; an empty list is what the "all" group choice
            // leaves. "500" is passed as the maxResults argument.
            searchSongs(artist, title, startDate, endDate, label, selectedBroadcasterGroups, "500");
        }
    }

    /**
     * Builds the URL from the terms, bounds and ids, shows the loading indicator and hands the
     * request to the activity; the outcome arrives in songSearchListener or
     * songSearchErrorListener.
     */
    private void searchSongs(final String artist, final String title, final String startDate,
                                    final String endDate, final String label, final ArrayList<String> selectedBroadcasterGroups,
                                    final String maxResults) {

        String url = ApiUrls.getSearchSongsUrl(artist,title,startDate,endDate,label,selectedBroadcasterGroups,maxResults);
        Log.d(TAG, "volleySearchSongs GetUrl " + url);

        ((MainActivity)getActivity()).showLoading(true);

        // Request a json response from the provided URL.
        ((MainActivity)Objects.requireNonNull(getActivity())).sendRequest(url, songSearchListener, songSearchErrorListener);
    }

    /**
     * Handles the account info requested in onResume or after a failed search parse; a failure to
     * parse the account data is logged, and the form is left as it is.
     */
    public Response.Listener<JSONObject> loginListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                loginStatus = UserLogin.parse(response);
                // When login fails and a host listener exists, a snackbar is shown and the login
                // fragment is requested with currentTag.
                if (!loginStatus.success && listener != null) {
                    Snackbar snackbar = Snackbar.make(
                            getActivity().findViewById(R.id.anchor_point),
                            R.string.login_required_snack_msg,
                            Snackbar.LENGTH_SHORT);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                    listener.onFragmentRequested(LoginFragment.newInstance(currentTag), 1);
                } else if (getActivity() != null) {
                    AppCompatImageButton appCompatImageButton = getActivity().findViewById(R.id.login_imagebutton);
                    appCompatImageButton.setImageResource(R.drawable.ic_male_user_filled);

                    // Defaults to all broadcasters only when no single broadcaster and no group
                    // ids are set, so an earlier choice survives a resume.
                    if (selectedBroadcaster == null && selectedBroadcasterGroups.isEmpty()) {
                        //Init broadcaster to AllBroadcaster.
                        resetBroadcasterGroup();
                    }

                    // Applies preset index 2 only while the range field is empty, so a restored or
                    // chosen range is kept.
                    if (TextUtils.isEmpty(dateRangeEditText.getText())) {
                        String[] ranges = getResources().getStringArray(R.array.date_range_array);
                        applyDateRange(ranges,2);
                    }
                }
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Any failure to load account info sends the user to login. The log line is wrapped because
     * getActivity can be null when the error arrives.
     */
    public Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getActivity().getString(R.string.error_listener_msg) + " " + error.toString());
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
            if (listener != null) {
                listener.onFragmentRequested(LoginFragment.newInstance(TAG), 1);
            }
        }
    };

    /**
     * Hides the loading indicator, then either shows a "no records" snackbar or opens the results
     * with the records and the bounds stored by performSearch.
     */
    public Response.Listener<JSONObject> songSearchListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            ((MainActivity)getActivity()).showLoading(false);
            try {
                ArrayList<RealTimeRecord> realTimeRecords = new ArrayList<>(RealTimeRecord.parseResponse(response));
                if (realTimeRecords.isEmpty()) {
                    Snackbar snackbar = Snackbar.make(
                            getActivity().findViewById(R.id.anchor_point),
                            R.string.search_song_no_record_snack_msg, Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                } else {
                    if (listener != null) {
                        listener.onFragmentRequested(SearchResultFragment.newInstance(realTimeRecords, startDate, endDate),
                                2);
                    }
                }
            } catch (JSONException e) {
                // A response that fails to parse triggers a fresh account check, and loginListener
                // may then send the user to login.
                Log.e(TAG, e.toString());
                currentTag = SearchSongFragment.TAG;
                ((MainActivity)getActivity()).loadAccountInfo(loginListener, loginErrorListener);
            }
        }
    };

    /**
     * Hides the loading indicator and shows an error snackbar. getView can be null if the view is
     * gone, and the catch only logs that.
     */
    public Response.ErrorListener songSearchErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            ((MainActivity)Objects.requireNonNull(getActivity())).showLoading(false);
            try {
                Snackbar snackbar = Snackbar.make(
                        getView(), R.string.get_broadcaster_group_error_msg, Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();
                Log.d(TAG, getString(R.string.error_listener_msg) + " " + error.toString());
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    // Mapping Broadcaster group selection to group type
    private void selectBroadcasterGroup(String[] groups, int which) {
        // Only runs while attached. It drops any single broadcaster, shows the group name and
        // stores its code, then fetches the group list; the id filter is filled only when that
        // response arrives.
        if (getActivity() != null) {
            selectedBroadcaster = null; // Set selected broadcaster to null
            broadcasterEditText.setText(""); //Remove broadcaster name

            broadcasterGroupEditText.setText(groups[which]);
            broadcasterGroupType = mapGroupType(which);
            ((MainActivity)Objects.requireNonNull(getActivity())).showLoading(true);
            fetchBroadcasterGroups();
        }
    }

    //Maps broadcaster group options to backend codes
    private Integer mapGroupType(int which) {
        // Turns a dialog index into a backend code: 0→0, 1→12, and 2 to 6 map to 1 to 5. An index
        // outside 0 to 6 keeps the default 0.
        Integer type = 0;
        switch (which) {
            case 0:
                type = 0;
                break;
            case 1:
                type = 12;
                break;
            case 2:
                type = 1;
                break;
            case 3:
                type = 2;
                break;
            case 4:
                type = 3;
                break;
            case 5:
                type = 4;
                break;
            case 6:
                type = 5;
                break;
        }
        return type;
    }

    /**
     * Puts the filter into the "all broadcasters" state: no single broadcaster, the first group
     * label, code 0 and an empty id list.
     */
    private void resetBroadcasterGroup() {
        if (getActivity() != null) {
            String allBroadcaster = getResources().getStringArray(R.array.broadcaster_group_array)[0];
            selectedBroadcaster = null;
            broadcasterEditText.setText("");
            broadcasterGroupEditText.setText(allBroadcaster);
            broadcasterGroupType = mapGroupType(0);
            selectedBroadcasterGroups.clear();
        }
    }

    /**
     * The request goes through the activity, and its outcome arrives in broadcasterGroupListener
     * or broadcasterGroupErrorListener.
     */
    private void fetchBroadcasterGroups() {

        String url = ApiUrls.getBroadcasterGroupsUrl();
        Log.d(TAG, "volleyGetBroadcasterGroup GetUrl " + url);
        ((MainActivity)Objects.requireNonNull(getActivity())).sendRequest(url,broadcasterGroupListener,broadcasterGroupErrorListener);
    }

    /**
     * Rebuilds the id filter from the fetched list by matching each record's priority against
     * broadcasterGroupType; a parse failure clears the group text and shows a snackbar.
     */
    private Response.Listener<JSONObject> broadcasterGroupListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            try {
                ArrayList<BroadcasterRecord> broadcasterGroupsList = BroadcasterRecord.parseList(response);

                // Cleared first, so code 0 leaves the list empty and a new group never keeps ids
                // from the old one.
                selectedBroadcasterGroups.clear(); // remove all items if any

                // Code 12 takes every record whose priority is 1 or 2. For example, dialog index 1
                // maps to 12 and collects both priorities.
                if (broadcasterGroupType == 12) {
                    // This broadcaster group differs from the others by priority. Getting 1 and 2.
                    for (BroadcasterRecord broadcasterRecord : broadcasterGroupsList) {
                        if (Integer.valueOf(broadcasterRecord.priority) == 1
                                || Integer.valueOf(broadcasterRecord.priority) == 2) {
                            selectedBroadcasterGroups.add(broadcasterRecord.broadcasterId);
                        }
                    }
                } else if (broadcasterGroupType != 0) { //0 means all broadcaster groups
                    for (BroadcasterRecord broadcasterRecord : broadcasterGroupsList) {
                        if (Integer.valueOf(broadcasterRecord.priority).equals(broadcasterGroupType)) {
                            selectedBroadcasterGroups.add(broadcasterRecord.broadcasterId);
                        }
                    }
                }
            } catch (JSONException e) {
                Snackbar snackbar = Snackbar.make(
                        getView(), R.string.get_broadcaster_group_error_msg, Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();
                broadcasterGroupEditText.setText("");
                Log.e(TAG, e.toString());
            } finally {
                // The loading indicator turned on in selectBroadcasterGroup is hidden here whether
                // or not parsing succeeded.
                try {
                    ((MainActivity)getActivity()).showLoading(false);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }

        }
    };

    private Response.ErrorListener broadcasterGroupErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // On a network error the group label is cleared, while broadcasterGroupType keeps the
            // chosen code. The id list keeps whatever it held before.
            broadcasterGroupEditText.setText("");
            try {
                Snackbar snackbar = Snackbar.make(
                        getView(), R.string.get_broadcaster_group_error_msg, Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();
                Log.d(TAG, getString(R.string.error_listener_msg) + " " + error.toString());
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            } finally {
                // As in the success listener, the loading indicator is hidden even when the
                // snackbar or log step fails.
                try {
                    ((MainActivity)getActivity()).showLoading(false);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };
}
