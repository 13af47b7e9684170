/*
 * Robolectric tests of logging in and out through LoginFragment, against standIn's login endpoint.
 * openLogin shows the form from the toolbar's user icon, and logIn fills it and waits until
 * standIn has served one more login. userIcon reads which drawable the icon was made from, so the
 * filled icon marks a session. Profile is a ContentProvider registered under the contacts
 * authority, which supplies e-mail suggestions once READ_CONTACTS is granted.
 */
package com.android.clacam.earoneclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.clacam.earoneclient.fragments.LoginFragment;
import com.android.clacam.earoneclient.fragments.RealtimeFragment;
import com.xdevel.earoneclient.R;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

public class LoginTest extends AppTest {

    private int userIcon() {
        // getCreatedFromResId gives the resource the drawable was loaded from, which lets tests
        // tell the filled icon from the plain one.
        return shadowOf(((ImageView) view(R.id.login_imagebutton)).getDrawable()).getCreatedFromResId();
    }

    private void openLogin() {
        view(R.id.login_imagebutton).performClick();
        idle();
        assertTrue(shown() instanceof LoginFragment);
    }

    private void logIn(String password, boolean remember) {
        ((TextView) view(R.id.username)).setText(USERNAME);
        ((TextView) view(R.id.password)).setText(password);
        if (remember) {
            // The remember option is toggled by a click, so it is clicked only when remember is
            // true.
            view(R.id.login_remember_password_checkedtextview).performClick();
        }
        // The count is read before the click, so the wait ends on this login's request and not on
        // earlier ones.
        int logins = standIn.served("login");
        view(R.id.sign_in_button).performClick();
        await("the login", () -> standIn.served("login") > logins);
        idle();
    }

    @Test
    public void aLoginShowsTheAccountAndFillsTheIcon() {
        start();
        openLogin();
        logIn(PASSWORD, false);
        assertTrue(says("You are logged in"));
        assertEquals(View.VISIBLE, view(R.id.logout_form).getVisibility());
        assertEquals(USERNAME, text(R.id.logout_username));
        assertEquals("Radio Demo Srl", text(R.id.account_company_textview));
        assertEquals("Mario", text(R.id.account_name_textview));
        assertEquals("Rossi", text(R.id.account_lastname_textview));
        // The expiry date is expected 200 days from today, in the dd MMMM yyyy pattern.
        assertEquals(LocalDate.now().plusDays(200).format(DateTimeFormatter.ofPattern("dd MMMM yyyy")),
                text(R.id.account_expiry_date_textview));
        assertEquals(R.drawable.ic_male_user_filled, userIcon());
    }

    @Test
    public void requiredFieldsAndAWrongPasswordKeepTheForm() {
        start();
        openLogin();
        // With the form empty, both fields get the required error and no login request is sent.
        view(R.id.sign_in_button).performClick();
        idle();
        assertEquals("This field is required", ((TextView) view(R.id.username)).getError().toString());
        assertEquals("This field is required", ((TextView) view(R.id.password)).getError().toString());
        assertEquals(0, standIn.served("login"));

        // A wrong password does reach the server, but it keeps the login form shown and leaves the
        // plain icon.
        logIn("wrong", false);
        assertTrue(says("Wrong username or password"));
        assertEquals(View.GONE, view(R.id.logout_form).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.login_form).getVisibility());
        assertEquals(R.drawable.ic_male_user, userIcon());
    }

    @Test
    public void aScreenThatAskedForTheLoginOpensAfterIt() {
        start();
        // The realtime tab needs a session, so the login screen comes first and the tab opens once
        // the login succeeds.
        openTab(R.id.navigation_realtime);
        await("the login screen", () -> shown() instanceof LoginFragment);
        logIn(PASSWORD, false);
        await("the realtime tab", () -> shown() instanceof RealtimeFragment);
    }

    @Test
    public void rememberedCredentialsLogInAgainAtTheNextStart() throws Exception {
        start();
        openLogin();
        logIn(PASSWORD, true);
        // Leaving and reopening the login screen shows the remembered username and password in the
        // fields.
        activity.onBackPressed();
        openLogin();
        assertEquals(USERNAME, text(R.id.username));
        assertEquals(PASSWORD, text(R.id.password));

        // the server forgot the session; the app starts again
        standIn.stop();
        // Port 0 picks a new port, so the base URL property is pointed at it before the activity
        // is rebuilt.
        standIn = StandInServer.start(0);
        System.setProperty(com.android.clacam.earoneclient.utils.ApiUrls.BASE_URL_PROPERTY, standIn.baseUrl());
        // The old activity is torn down, and the new one must log in by itself with the stored
        // credentials. The username sent is then read back from the last login query.
        controller.pause().stop().destroy();
        start();
        await("the login at start", () -> standIn.served("login") == 1 && userIcon() == R.drawable.ic_male_user_filled);
        assertEquals(USERNAME, standIn.lastQuery("login").get("username"));
    }

    @Test
    public void logoutShowsTheFormAgainAndClearsAPasswordNotRemembered() {
        start();
        openLogin();
        logIn(PASSWORD, false);
        // Without remember, logout empties the password field and the stored pref_pass_key, and
        // isLoginRemembered stays false.
        view(R.id.logout_button).performClick();
        await("the logout", () -> says("You are logged out"));
        assertEquals(View.GONE, view(R.id.logout_form).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.login_form).getVisibility());
        assertEquals("", text(R.id.password));
        assertEquals(R.drawable.ic_male_user, userIcon());
        assertEquals("", activity.getSharedPreferences(LoginFragment.PREFS_NAME, 0).getString("pref_pass_key", null));
        assertTrue(!LoginFragment.isLoginRemembered(activity));
    }

    /** The device owner's profile, with two e-mail addresses. */
    public static class Profile extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows are built against whatever projection the caller passes, so the two values fill
            // its first two columns in order. The first address is the one expected first among
            // the suggestions.
            MatrixCursor emails = new MatrixCursor(projection);
            emails.addRow(new Object[] {"mario.rossi@radiocharts.example", 1});
            emails.addRow(new Object[] {"mario@home.example", 0});
            return emails;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void onceContactsAreAllowedTheProfileEmailsAreSuggested() {
        // Registering under ContactsContract.AUTHORITY sends the app's contacts queries to
        // Profile.
        Robolectric.setupContentProvider(Profile.class, ContactsContract.AUTHORITY);
        start();
        openLogin();
        // Opening the form asks for READ_CONTACTS. The grant is then set on the application and
        // also delivered to the fragment through onRequestPermissionsResult.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shown().onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AutoCompleteTextView username = view(R.id.username);
        // Suggestions load only after the grant, so the adapter is awaited before the two
        // addresses are checked.
        await("the suggestions", () -> username.getAdapter() != null);
        assertEquals(2, username.getAdapter().getCount());
        assertEquals("mario.rossi@radiocharts.example", username.getAdapter().getItem(0));
    }
}
