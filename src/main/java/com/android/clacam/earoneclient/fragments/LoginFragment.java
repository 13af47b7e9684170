/*
 * Drives the sign-in screen: it shows either a login form or an account summary, sends login,
 * status and logout requests through MainActivity, and updates the UI from the Volley listeners.
 * Creating the view at once asks MainActivity for the current account status. That reply goes
 * through the same handleLoginResponse as an explicit login, but without a snackbar. Login state
 * is kept as a boolean in private shared preferences under PREFS_NAME, next to the remembered
 * username and password. A fragment tag passed as an argument is opened through the interaction
 * callback once a login succeeds, and profile email addresses loaded after the READ_CONTACTS grant
 * feed the username suggestions.
 */
package com.android.clacam.earoneclient.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.support.v4.app.LoaderManager;
import android.content.Context;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.clacam.earoneclient.MainActivity;
import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.model.UserLogin;
import com.android.clacam.earoneclient.utils.ApiUrls;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.xdevel.earoneclient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple Fragment subclass.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoginFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Callback for interaction events
     */
    private OnFragmentInteractionListener callback;
    /**
     * Tag used for logging
     */
    public static final String LOG_TAG = LoginFragment.class.getSimpleName();
    /**
     * Account data of the logged-in user
     */
    private UserLogin accountInfo;
    /**
     *  Variable to handle preferences
     */
    public static final String PREFS_NAME = LoginFragment.class.getName();

    static {
        String[] dummyCredentials = {"foo@example.com:hello", "bar@example.com:world"};
    }

    /**
     * Writes the logged-in flag with apply(), so the write is asynchronous; handleLoginResponse
     * sets it true on success and false on failure, and the logout listener clears it.
     */
    public static void saveLoginState(Boolean state, Context context) {
        SharedPreferences.Editor preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        preferences.putBoolean("pref_login_executed_key", state);
        preferences.apply();
    }

    /**
     * Reads the flag written by saveLoginState, defaulting to false when nothing has been stored
     * yet, as on the first launch.
     */
    public static Boolean isLoginRemembered(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Get value
        return preferences.getBoolean("pref_login_executed_key", false);
    }

    /**
     * Tag of the fragment to open after a successful login, copied from the "param1" argument in
     * onCreate; handleLoginResponse sets it back to null once read, so it is opened at most once.
     */
    private String pendingTarget;
    // UI references.
    private AutoCompleteTextView usernameView;
    private EditText passwordView;
    private ProgressBar progressBar;
    private ScrollView loginFormView;
    private AppCompatCheckedTextView rememberPasswordCheckBox;
    private AppCompatImageButton userIconButton;

    public LoginFragment() {
        // Required empty public constructor
    }

    public static LoginFragment createDefault() {
        return new LoginFragment();
    }

    /**
     * The tag given here is stored under "param1", and onCreate copies it into pendingTarget.
     */
    public static LoginFragment newInstance(String param1) {
        LoginFragment fragment = new LoginFragment();
        // Supply param for input as argument
        Bundle args = new Bundle();
        args.putString("param1", param1);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Listener for a successful login request
     */
    private Response.Listener <JSONObject> loginListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            // true shows a success or failure snackbar, because this reply answers the user
            // pressing sign in.
            handleLoginResponse(response, true);
        }
    };
    /**
     * Listener for user already logged on when opening the app
     */
    private Response.Listener <JSONObject> statusListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            // false keeps the status check made on view creation silent, so it only switches forms
            // and the icon.
            handleLoginResponse(response, false);
        }
    };
    /**
     * Listener for a successful logout request
     */
    private Response.Listener<JSONObject> logoutListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // optBoolean returns false when "success" is missing, so a malformed reply leaves
                // the account form shown, but the icon reset and spinner hide below still run.
                if (response.optBoolean("success")) {
                    saveLoginState(false, getContext());
                    Snackbar.make(getView(), R.string.logout_success_msg, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    // Switches back to the login form and prefills the username from the account
                    // being closed, so accountInfo must still be set here; it is nulled only after
                    // being read.
                    getView().findViewById(R.id.login_form).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.logout_form).setVisibility(View.GONE);
                    usernameView.setText(accountInfo.userName);
                    passwordView.requestFocus();
                    accountInfo = null;
                    // Clean password field if user did not choose to remember login settings
                    if (!rememberPasswordCheckBox.isChecked()) {
                        passwordView.setText("");
                    }
                }

            } catch (IllegalArgumentException | NullPointerException e) {
                // Reached when getView() or accountInfo is null, for example when the reply
                // arrives after the view is gone; execution then continues to the icon reset and
                // spinner hide.
                Log.e(LOG_TAG, e.toString());
            }
            // Runs whether or not the reply reported success, so the icon shows the logged-out
            // image after every logout reply.
            userIconButton.setImageResource(R.drawable.ic_male_user);
            showProgress(false);
        }
    };

    /**
     * Listener for server error
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(LOG_TAG, getActivity().getString(R.string.error_listener_msg) + " " + error.toString());
                // NetworkError
                if (error.toString().toLowerCase().contains("Unable to resolve host".toLowerCase())) {
                    Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.no_connection_error_msg), Toast.LENGTH_LONG);
                    toast.show();
                }

            }
            catch (NullPointerException e) {
                // getActivity() returns null once the fragment is detached, so a late error lands
                // here instead of crashing.
                Log.e(LOG_TAG, e.toString());
            }
            // Hides the spinner after every failed request so the form becomes usable again.
            showProgress(false);
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pendingTarget ends up null unless a non-null "param1" argument is present.
        if (getArguments() != null) {
            String mParam1;
            mParam1 = getArguments().getString("param1");
            if (mParam1 != null) {
                pendingTarget = getArguments().getString("param1");
            } else {
                pendingTarget = null;
            }
        } else {
            pendingTarget = null;
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // After this, a successful login with a pending target makes handleLoginResponse hit a
        // NullPointerException, which its catch logs.
        callback = null;
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // Attempt user login with stored credentials, will keep user logged on other than logs out.
        ((MainActivity) Objects.requireNonNull(getActivity())).loadAccountInfo(statusListener, errorListener);
        // The icon button belongs to the activity layout, not to rootView, so it is looked up
        // through getActivity(); the listeners swap its image to match the login state.
        userIconButton = getActivity().findViewById(R.id.login_imagebutton);
        rememberPasswordCheckBox = rootView.findViewById(R.id.login_remember_password_checkedtextview);
        // Toggles the checked state on each tap. saveCredentials and the logout listener read this
        // state to decide whether the password is kept.
        rememberPasswordCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(rememberPasswordCheckBox.isChecked()) {
                    rememberPasswordCheckBox.setChecked(false);
                } else {
                    rememberPasswordCheckBox.setChecked(true);
                }
            }
        });
        // accountInfo is set only by an earlier handleLoginResponse, so a first creation shows the
        // login form; the status request started above switches forms when its reply arrives.
        if (accountInfo != null && accountInfo.success) {
            rootView.findViewById(R.id.login_form).setVisibility(View.GONE);
            rootView.findViewById(R.id.logout_form).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.login_form).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.logout_form).setVisibility(View.GONE);
        }
        // Set up the login form.
        usernameView = rootView.findViewById(R.id.username);
        // Needs usernameView assigned first, since both the suggestions adapter and the permission
        // snackbar use it.
        requestContactEmails();
        passwordView = rootView.findViewById(R.id.password);
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is what an Enter key from a hardware keyboard delivers, so both the
                // keyboard action and Enter submit the form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        // Must come after both usernameView and passwordView are assigned, because it writes into
        // both fields.
        restoreCredentials();
        Button signInButton = rootView.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Hides the soft keyboard before submitting; a null service or no focused view
                    // makes requireNonNull throw, which is only logged, and the login still
                    // proceeds.
                    Objects.requireNonNull((InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(Objects.requireNonNull(getActivity().getCurrentFocus()).getWindowToken(), 0);
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                }
                attemptLogin();
            }
        });
        Button logoutButton = rootView.findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Same keyboard hiding as the sign-in button; a failure is only logged and the
                    // logout still runs.
                    Objects.requireNonNull((InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(Objects.requireNonNull(getActivity().getCurrentFocus()).getWindowToken(), 0);
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                }
                logout();
            }
        });

        // showProgress uses loginFormView and progressBar, which are assigned only here.
        loginFormView = rootView.findViewById(R.id.login_form);
        progressBar = rootView.findViewById(R.id.login_progress);
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 matches the requestPermissions calls in checkContactsPermission; once the single
        // permission is granted, the email loader is started.
        if (requestCode == 0) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestContactEmails();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host activity lacks the listener interface, which the pending-target
        // navigation in handleLoginResponse calls.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement EarOneInterface");
        } else {
            callback = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries the data rows of the device owner's profile contact, keeping only email rows,
        // with the primary address first.
        return new CursorLoader(getActivity(),
                // Retrieve data rows for the device user's 'profile' contact.
                android.net.Uri.withAppendedPath(android.provider.ContactsContract.Profile.CONTENT_URI,
                        android.provider.ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                LoginFragment.ProfileEmailQuery.PROJECTION,

                // Select only email addresses.
                android.provider.ContactsContract.Contacts.Data.MIMETYPE +
                        " = ?", new String[]{android.provider.ContactsContract.CommonDataKinds.Email
                .CONTENT_ITEM_TYPE},

                // Show primary email addresses first. Note that there won't be
                // a primary email address if the user hasn't specified one.
                android.provider.ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        List<String> emails = new ArrayList<>();
        // On an empty cursor moveToFirst leaves isAfterLast true, so no rows give an empty
        // suggestion list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(ProfileEmailQuery.ADDRESS));
            cursor.moveToNext();
        }

        showUsernameSuggestions(emails);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * The ADDRESS index must match the position of the email address column in PROJECTION, which
     * is 0.
     */
    private interface ProfileEmailQuery {
        String[] PROJECTION = {
                android.provider.ContactsContract.CommonDataKinds.Email.ADDRESS,
                android.provider.ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };

        int ADDRESS = 0;
    }

    /**
     * Stores the credentials in the preferences, or empty values if the user
     * did not choose to remember them.
     */
    public void saveCredentials(String username, String pass) {
        String userName = username;
        String userPass = pass;
        // With the box unchecked, empty strings overwrite any stored credentials, so the next
        // restoreCredentials fills both fields with empty text.
        if (!rememberPasswordCheckBox.isChecked()) {
            userName = userPass = "";
        }
        SharedPreferences.Editor preferences = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        preferences.putString("pref_username_key", userName);
        preferences.putString("pref_pass_key", userPass);
        preferences.apply();
    }
    /**
     * Fills the fields only when both keys exist; the empty strings stored with the box unchecked
     * still pass this check and clear the fields.
     */
    public void restoreCredentials() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Read values
        String userName = prefs.getString("pref_username_key", null);
        String userPass = prefs.getString("pref_pass_key", null);
        if (userName != null && userPass != null) {
            usernameView.setText(userName);
            passwordView.setText(userPass);
        }
    }
    /**
     * Shows the given usernames as suggestions of the username field.
     */

    private void showUsernameSuggestions(List<String> usernames) {
        // requireNonNull throws if the loader finishes after the fragment has been detached.
        ArrayAdapter<String> adapter =
            new ArrayAdapter<>(Objects.requireNonNull(getContext()),
                    android.R.layout.simple_dropdown_item_1line, usernames);
        usernameView.setAdapter(adapter);
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Reset errors.
        usernameView.setError(null);
        passwordView.setError(null);

        // Store values at the time of the login attempt.
        final String username = usernameView.getText().toString();
        String password = passwordView.getText().toString();

        // Password is checked before username, so when both fail, the username field, set last,
        // receives the focus.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
            focusView = passwordView;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            passwordView.setError(getString(R.string.error_invalid_password));
            focusView = passwordView;
            cancel = true;
        }


        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            usernameView.setError(getString(R.string.error_field_required));
            focusView = usernameView;
            cancel = true;
        } else if (!isUsernameValid(username)) {
            usernameView.setError(getString(R.string.error_invalid_username));
            focusView = usernameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and send the login request.
            showProgress(true);
            // Credentials are stored before the request is sent, whatever its outcome.
            saveCredentials(username, password);
            this.requestLogin(username, password);
        }
    }

    /**
     * Clears leftover validation errors, since the logout listener shows the login form again.
     */
    private void logout() {
        // Reset errors.
        usernameView.setError(null);
        passwordView.setError(null);

        this.requestLogout();
    }

    private boolean checkContactsPermission() {
        // Below Android M, permissions are granted at install time, so the loader can start at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Return true since if SDK level is lower there is no need to request permission at run time.
            return true;
        }
        if (getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // When a rationale is due, the request waits for the user to press OK on the snackbar. In
        // both branches false is returned, and the loader is started later by
        // onRequestPermissionsResult.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            Snackbar.make(usernameView, R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.M) // This attribute is just to suppress the warning for requesting permissions, can ignore safely
                        public void onClick(View v) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
                        }
                    }).show();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
        return false;
    }
    private void requestContactEmails() {
        if (!checkContactsPermission()) {
            return;
        }
        // Loader id 0 with this fragment as callbacks; initLoader reuses an existing loader with
        // that id, so recreating the view does not start a second query.
        getLoaderManager().initLoader(0, null, this);
    }
    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                // Visibility is set right away and again when the fade ends, so each view ends in
                // the right state even if the animation does not run.
                loginFormView.setVisibility(show ? android.view.View.GONE : android.view.View.VISIBLE);
                loginFormView.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loginFormView.setVisibility(show ? android.view.View.GONE : android.view.View.VISIBLE);
                    }
                });

                progressBar.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
                progressBar.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
                    }
                });
            } catch (IllegalStateException | Resources.NotFoundException e) {
                // getResources() throws IllegalStateException when the fragment is no longer
                // attached, so a reply arriving after that is only logged.
                Log.e(LOG_TAG, e.toString());
            }
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
    private boolean isUsernameValid(String username) {
        //TODO: Replace this with your own logic
        return true;
    }

    private boolean isPasswordValid(String password) {
        //TODO: Replace this with your own logic
        return true;
    }

    /**
     * Parses the reply into accountInfo, then sets the forms, icon and stored login flag from its
     * success field; showMessage decides whether a snackbar appears. Exceptions, including a null
     * view once the fragment is gone, are logged, and the spinner is hidden in every case.
     */
    private void handleLoginResponse(JSONObject response, Boolean showMessage) {
        try {
            accountInfo = UserLogin.parse(response);
            if (accountInfo.success) {
                // Login was successful, save setting in shared preferences
                saveLoginState(true, getContext());
                // if showMessage is true give the user a message congrats for logging in
                if (showMessage) {
                    Snackbar.make(getView(), R.string.login_success_msg, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                getView().findViewById(R.id.login_form).setVisibility(View.GONE);
                getView().findViewById(R.id.logout_form).setVisibility(View.VISIBLE);
                // set UI object to have the proper values
                ((AutoCompleteTextView)getView().findViewById(R.id.logout_username)).setText(accountInfo.userName);
                ((AppCompatTextView)getView().findViewById(R.id.account_company_textview)).setText(accountInfo.companyName);
                ((AppCompatTextView)getView().findViewById(R.id.account_name_textview)).setText(accountInfo.firstName);
                ((AppCompatTextView)getView().findViewById(R.id.account_lastname_textview)).setText(accountInfo.lastName);
                ((AppCompatTextView)getView().findViewById(R.id.account_expiry_date_textview)).setText(formatExpiryDate(accountInfo.endDate));
                userIconButton.setImageResource(R.drawable.ic_male_user_filled);
                // Open the fragment that was requested before logging in, if any
                if (pendingTarget != null) {
                    // MainActivity resolves the tag. pendingTarget is cleared before navigating,
                    // so a later status reply cannot open the target again.
                    android.support.v4.app.Fragment target =  ((MainActivity) Objects.requireNonNull(getActivity())).getFragmentByTag(pendingTarget);
                    pendingTarget = null;
                    if (target != null) {
                        callback.onFragmentRequested(target, 2);
                    }
                }
            } else {
                // Login was not successful
                saveLoginState(false, getContext());
                userIconButton.setImageResource(R.drawable.ic_male_user);
                if (showMessage) {
                    Snackbar.make(getView(), R.string.login_error_msg, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                getView().findViewById(R.id.login_form).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.logout_form).setVisibility(View.GONE);
            }
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            Log.e(LOG_TAG, e.toString());
        }
        showProgress(false);
    }

    /**
     * Parses the server's yyyy-MM-dd HH:mm:ss text and rewrites it as day, full month name and
     * year in the default locale; on a parse failure the empty string is returned and shown.
     */
    private String formatExpiryDate(String dateStr) {
        String dateText = "";
        SimpleDateFormat formatInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
        try {
            Date expiryDate = formatInput.parse(dateStr);
            SimpleDateFormat formatOutput = new SimpleDateFormat("dd MMMM yyyy");
            dateText = formatOutput.format(expiryDate);
        } catch (ParseException e) {
            Log.e(LOG_TAG, e.toString());
        }
        return dateText;
    }

    /**
     * Sends the login request; the response is handled by the login listener.
     */
    private void requestLogin(String username, String pass) {
        String url = ApiUrls.getLoginUrl(username, pass);
        // The URL carries the credentials, so it is not logged
        Log.d(LOG_TAG, "volleyLogin GetUrl");
        ((MainActivity) Objects.requireNonNull(getActivity())).sendRequest(url, loginListener, errorListener);
    }
    /**
     * Sends the logout request; the response is handled by the logout listener.
     */
    public void requestLogout() {
        // The reply goes to logoutListener, which switches back to the login form; failures go to
        // the shared errorListener.
        String url = ApiUrls.getLogoutUrl();
        Log.d(LOG_TAG, "volleyLogout GetUrl " + url);
        ((MainActivity) Objects.requireNonNull(getActivity())).sendRequest(url, logoutListener, errorListener);
    }
}
