/*
 * Collects a contact's first and last name, email, phone number, an hour range and chosen songs,
 * optionally prefilled from a recipient passed to newInstance, and sends them to the server as one
 * GET request through the hosting MainActivity. onCreate reads the recipient from the arguments
 * before onCreateView fills the fields and wires the two time pickers and the submit button. The
 * pickers set startHour and endHour, which submitForm checks along with the text fields before
 * enableNotifications shows the loading indicator and sends the request. The response listener
 * leaves the form on success, or asks MainActivity to reload account info through
 * NotificationFragment's listeners when the server asks for login; both listeners end by hiding
 * the loading indicator.
 */
package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.clacam.earoneclient.EarOneApplication;
import com.android.clacam.earoneclient.MainActivity;
import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.utils.ApiUrls;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.xdevel.earoneclient.R;

import java.util.Calendar;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationEnableFragment extends Fragment {

    public static final String TAG = NotificationEnableFragment.class.getSimpleName();

    /**
     * Bundle key under which newInstance stores the recipient and onCreate reads it back.
     */
    private static final String ARG_CONTACT = "param1";

    /**
     * Stays null when the fragment has no arguments, in which case the form opens with every field
     * empty.
     */
    private com.android.clacam.earoneclient.model.OneSignalRecipient contact;

    private View rootView;
    private TextInputEditText firstNameField, lastNameField, emailField, phoneNumberField,
            timeStartField, timeEndField, chosenSongsField;
    private AppCompatButton submitButton;
    /**
     * Boxed so that null means no hour was picked yet; submitForm turns null into an empty string,
     * which raises the required-field error.
     */
    private Integer startHour;
    /**
     * Holds the picked end hour plus one, so picking 17 stores 18 and the range covers the whole
     * last hour.
     */
    private Integer endHour;


    public NotificationEnableFragment() {
        // Required empty public constructor
    }

    public static NotificationEnableFragment newInstance(com.android.clacam.earoneclient.model.OneSignalRecipient contact) {
        NotificationEnableFragment fragment = new NotificationEnableFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CONTACT, contact);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Handles the server's JSON reply; every branch that sets snackMessage also shows it at the
     * end.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // Throws JSONException when either key is missing or has the wrong type, which
                // lands in the connection-error snackbar below.
                Boolean success = response.getBoolean("success");
                String message = response.getString("message");
                String snackMessage = "";

                // Counts as success only when the flag is true and the message is one of these two
                // exact texts; a true flag with any other message falls through to the error
                // snackbar.
                if (success && (message.equals("contact was updated") || message.equals("contact was added"))) {
                    snackMessage = getString(R.string.notification_enable_snack_msg);
                    // Removes this form from the back stack, returning the user to the previous
                    // screen.
                    getActivity().getSupportFragmentManager().popBackStack();
                } else if (!success && message.equals("login required")) {
                    // If no fragment with NotificationFragment's tag is in the manager, nothing
                    // more happens in this branch.
                    NotificationFragment notificationFragment = (NotificationFragment) getActivity().
                            getSupportFragmentManager().findFragmentByTag(NotificationFragment.TAG);

                    if (notificationFragment != null) {
                        try {
                            ((MainActivity) getActivity()).loadAccountInfo(notificationFragment.loginStatusListener, notificationFragment.loginErrorListener);

                        } catch (NullPointerException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                } else {
                    snackMessage = getString(R.string.notification_enable_snack_msg_error);
                }
                // snackMessage stays empty only in the login-required branch, so no snackbar
                // appears there.
                if (!snackMessage.equals("")) {
                    Snackbar snackbar = Snackbar.make(
                            getActivity().findViewById(R.id.anchor_point), snackMessage, Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null).show();
                }

            } catch (JSONException e) {
                // Reached when the reply lacks the expected keys or types.
                Snackbar snackbar = Snackbar.make(
                        getActivity().findViewById(R.id.anchor_point),
                        R.string.notification_enable_snack_msg_connection_error,
                        Snackbar.LENGTH_SHORT);
                snackbar.setAction("Action", null).show();
                Log.e(TAG, e.toString());
            } catch (IllegalStateException | NullPointerException e) {
                // The form was left before the reply came.
                Log.e(TAG, e.toString());
            } finally {
                // Runs after every branch and caught exception, so the loading indicator is hidden
                // even when handling failed; the cast is guarded because the activity may be gone.
                try {
                    ((MainActivity) getActivity()).showLoading(false);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    /**
     * Only logs the Volley error and hides the loading indicator; the user sees no snackbar for a
     * failed request.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // getActivity() returns null once the fragment is detached, which is why this line
                // is wrapped.
                Log.d(TAG, getActivity().getString(R.string.error_listener_msg) + " " + error.toString());
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            } finally {
                try {
                    ((MainActivity) getActivity()).showLoading(false);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_notification_enable, container, false);

        firstNameField = (TextInputEditText) rootView.findViewById(R.id.notification_enable_firstname_textview);
        lastNameField = (TextInputEditText) rootView.findViewById(R.id.notification_enable_lastname_textview);
        emailField = (TextInputEditText) rootView.findViewById(R.id.notification_enable_email_textview);
        phoneNumberField = (TextInputEditText) rootView.findViewById(R.id.notification_enable_phone_number_textview);
        timeStartField = (TextInputEditText) rootView.findViewById(R.id.notification_enable_time_start_textview);
        timeEndField = (TextInputEditText) rootView.findViewById(R.id.notification_enable_time_end_textview);
        chosenSongsField = (TextInputEditText) rootView.findViewById(R.id.notification_enable_chosen_songs_textview);

        submitButton = (AppCompatButton) rootView.findViewById(R.id.notification_enable_button);

        // Only name, email and phone come from the recipient; the hour range and songs always
        // start empty.
        if (contact != null) {
            firstNameField.setText(contact.firstName);
            lastNameField.setText(contact.lastName);
            emailField.setText(contact.email);
            phoneNumberField.setText(contact.recipientPhoneNumber);
        }

        timeStartField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The start picker opens at the current hour with minute 0, in 24-hour mode.
                Calendar now = Calendar.getInstance();
                int hour = now.get(Calendar.HOUR_OF_DAY); // Current hour

                TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                        // The minute chosen in the picker is ignored; picking 9:30 shows "9:00"
                        // and stores 9. Clearing the error here removes a required-field mark left
                        // by an earlier submit.
                        timeStartField.setText(hourOfDay+":00");
                        startHour = hourOfDay;
                        timeStartField.setError(null);
                    }
                }, hour, 0, true);
                tpd.setThemeDark(false);
                tpd.setTitle(getString(R.string.notification_enable_time_picker_time_start_title));

                tpd.show(getActivity().getFragmentManager(), "TimePickerDialog");
            }
        });

        timeEndField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar now = Calendar.getInstance();
                // Once a start hour exists, the end picker opens at that hour so the user moves
                // forward from it.
                int hour = startHour != null ? startHour : now.get(Calendar.HOUR_OF_DAY); // Current hour

                TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                        // Picking 17 shows "17:59" and stores 18, matching the text shown as the
                        // end of that hour.
                        timeEndField.setText(hourOfDay+":59");
                        endHour = hourOfDay + 1;
                        timeEndField.setError(null);
                    }
                }, hour, 59, true);
                tpd.setThemeDark(false);
                tpd.setTitle(getString(R.string.notification_enable_time_picker_time_end_title));

                tpd.show(getActivity().getFragmentManager(), "TimePickerDialog");
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();
            }
        });

        return rootView;
    }

    /**
     * Reads every field, marks each empty one with a required-field error and sends the request
     * only if none was empty; all checks run so every missing field is marked at once rather than
     * just the first.
     */
    private void submitForm() {
        String first_name = firstNameField.getText().toString();
        String last_name = lastNameField.getText().toString();
        String email = emailField.getText().toString();
        String phone_number = phoneNumberField.getText().toString();
        // The time values come from the stored hours, not from the field text, so the server gets
        // plain hour numbers such as "9" and "18".
        String time_start = startHour != null ? String.valueOf(startHour) : "";
        String time_end = endHour != null ? String.valueOf(endHour) : "";
        String chosen_songs = chosenSongsField.getText().toString();

        // Fixed value sent as the days parameter; the form offers no control for it.
        String daysAllowed = "255";

        boolean cancel = false;

        if (TextUtils.isEmpty(first_name)) {
            firstNameField.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if (TextUtils.isEmpty(last_name)) {
            lastNameField.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if (TextUtils.isEmpty(phone_number)) {
            phoneNumberField.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if (TextUtils.isEmpty(time_start)) {
            timeStartField.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if (TextUtils.isEmpty(time_end)) {
            timeEndField.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if (TextUtils.isEmpty(chosen_songs)) {
            chosenSongsField.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        // When any field is empty, no request is sent and the loading indicator is never shown.
        if (!cancel) {
            enableNotifications(EarOneApplication.getOneSignalUserId(), first_name, last_name, email, phone_number, time_start, time_end, daysAllowed, chosen_songs);

        }
    }

    /**
     * Builds the request URL from the OneSignal user id and the form values, shows the loading
     * indicator and hands the request to MainActivity, which calls back into responseListener or
     * errorListener.
     */
    private void enableNotifications(String playerId, String firstName, String lastName, String email, String phoneNumber, String timeStart, String timeEnd, String daysAllowed, String chosenSongs) {
        // All values travel in the URL of a GET request, so ApiUrls is responsible for how they
        // are encoded.
        String getUrl = ApiUrls.enableNotificationsUrl(playerId, firstName, lastName, email, phoneNumber, timeStart, timeEnd, daysAllowed, chosenSongs);
        Log.d(TAG, "volleyEnableNotifications GetUrl " + getUrl);
        ((MainActivity) getActivity()).showLoading(true);

        ((MainActivity) Objects.requireNonNull(getActivity())).sendRequest(getUrl, responseListener, errorListener);
    }

    /**
     * Rejects a host that does not implement OnFragmentInteractionListener by throwing
     * RuntimeException as soon as the fragment attaches.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            OnFragmentInteractionListener mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EarOneInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The cast assumes newInstance stored a OneSignalRecipient under ARG_CONTACT; a null
            // stored value leaves the form empty.
            contact = (com.android.clacam.earoneclient.model.OneSignalRecipient)
                    getArguments().getSerializable(ARG_CONTACT);
        }
    }

    /**
     * Hides the loading indicator when the user leaves the screen, so it does not stay visible
     * while a reply is still pending.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            ((MainActivity) getActivity()).showLoading(false);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }


}
