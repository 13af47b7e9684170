/*
 * Robolectric tests of the notifications tab: the list for this device's player id, the
 * subscription switch with its enable form, and the path by which an opened OneSignal notification
 * leads to this tab. Tests log in first. openNotifications then waits until the recipient lookup
 * has been served and its dialog closed, because the switch state comes from that lookup. Counts
 * of requests standIn served show which actions reach the server, including those whose answers
 * come after the screen is left.
 */
package com.android.clacam.earoneclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.clacam.earoneclient.fragments.LoginFragment;
import com.android.clacam.earoneclient.fragments.NotificationEnableFragment;
import com.android.clacam.earoneclient.fragments.NotificationFragment;
import com.android.clacam.earoneclient.utils.ApiUrls;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.xdevel.earoneclient.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every test runs on a 411 by 891 dp screen; the checks on children 0 to 2 need those rows laid
 * out together.
 */
@Config(qualifiers = "w411dp-h891dp")
public class NotificationsTest extends AppTest {

    private void openNotifications() {
        openTab(R.id.navigation_notifications);
        // The switch reflects the recipients/search answer, so this waits until that request is
        // served and the latest dialog is no longer showing.
        await("the subscription", () -> standIn.served("recipients/search") > 0 && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theListShowsThisDevicesNotifications() {
        start();
        login();
        openNotifications();
        RecyclerView list = view(R.id.rv_notification_list);
        await("the notifications", () -> list.getChildCount() > 0);
        assertEquals(PLAYER_ID, standIn.lastQuery("notifications").get("player"));
        // The received count reads 3; rows 0 and 2 show their send time, while row 1 hides it.
        assertEquals("3", text(R.id.notification_received_textview));
        assertEquals("Notte on Radio Uno", ((TextView) list.getChildAt(0).findViewById(R.id.notification_item_alert_title_textview)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.notification_item_data_send_textview).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.notification_item_data_send_textview).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.notification_item_data_send_textview).getVisibility());
        // A checked switch means the lookup found the device subscribed.
        assertTrue(((SwitchCompat) view(R.id.notification_switch)).isChecked());

        SearchView search = (SearchView) ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // The toolbar search filters the adapter: laguna leaves a single item, and the empty query
        // restores the list.
        search.setQuery("laguna", false);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        search.setQuery("", false);

        // The count before the pull lets the wait end on exactly one more notifications request.
        int asked = standIn.served("notifications");
        pullToRefresh(view(R.id.notification_list_swipe_refresh_layout));
        await("the list again", () -> standIn.served("notifications") == asked + 1);

        // The terms link opens an AlertDialog whose message holds the notifications terms.
        view(R.id.notification_terms_of_service_textview).performClick();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertTrue(((TextView) terms.findViewById(android.R.id.message)).getText().toString().startsWith("Notifications tell you"));
    }

    @Test
    public void withoutASessionTheTabAsksForALogin() {
        start();
        openTab(R.id.navigation_notifications);
        await("the login screen", () -> shown() instanceof LoginFragment);
        assertTrue(says("Login required"));
    }

    @Test
    public void switchingOnEnablesThroughTheFormAndTheSwitchStaysOn() throws Exception {
        start();
        login();
        // Disabling the recipient first makes the lookup answer unsubscribed, so the switch starts
        // off.
        request(ApiUrls.getDisableRecipientUrl(PLAYER_ID));
        openNotifications();
        SwitchCompat subscribed = view(R.id.notification_switch);
        assertFalse(subscribed.isChecked());

        // Turning the switch on opens the enable form, prefilled from the account.
        subscribed.performClick();
        idle();
        assertTrue(shown() instanceof NotificationEnableFragment);
        assertEquals("Mario", text(R.id.notification_enable_firstname_textview));
        assertEquals("mario.rossi@radiocharts.example", text(R.id.notification_enable_email_textview));
        assertEquals("+393331234567", text(R.id.notification_enable_phone_number_textview));

        // empty fields: each is marked and nothing is sent
        view(R.id.notification_enable_button).performClick();
        idle();
        assertEquals("This field is required", ((TextView) view(R.id.notification_enable_time_start_textview)).getError().toString());
        assertEquals("This field is required", ((TextView) view(R.id.notification_enable_chosen_songs_textview)).getError().toString());
        // The last name is optional, so it gets no error.
        assertEquals(null, ((TextView) view(R.id.notification_enable_lastname_textview)).getError());
        assertEquals(0, standIn.served("recipients/enable"));

        // pickHour accepts the hour the picker offers, which the asserts show is the current hour;
        // the start field shows :00 and the end field :59 of that hour.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        pickHour(R.id.notification_enable_time_start_textview);
        pickHour(R.id.notification_enable_time_end_textview);
        assertEquals(hour + ":00", text(R.id.notification_enable_time_start_textview));
        assertEquals(hour + ":59", text(R.id.notification_enable_time_end_textview));
        ((TextView) view(R.id.notification_enable_chosen_songs_textview)).setText("Notte, Cuore");
        view(R.id.notification_enable_button).performClick();
        await("the confirmation", () -> says("Notifications enabled"));
        Map<String, String> sent = standIn.lastQuery("recipients/enable");
        assertEquals(PLAYER_ID, sent.get("player"));
        assertEquals(String.valueOf(hour), sent.get("time_start"));
        // The end is sent as the next whole hour although the field shows :59. With hour 14, the
        // field reads 14:59 and time_end is 15.
        assertEquals(String.valueOf(hour + 1), sent.get("time_end"));
        assertEquals("Notte, Cuore", sent.get("songs"));

        // After the confirmation the form returns to the list, which now reads the switch as on.
        await("the list again", () -> shown() instanceof NotificationFragment);
        await("the switch", () -> ((SwitchCompat) view(R.id.notification_switch)).isChecked());
    }

    @Test
    public void theSwitchWaitsForTheLookupAndAnswersAfterLeavingAreDropped() {
        start();
        login();
        request(ApiUrls.getDisableRecipientUrl(PLAYER_ID));
        // a tap before the lookup has answered opens nothing
        openTabAtOnce(R.id.navigation_notifications);
        ((SwitchCompat) view(R.id.notification_switch)).performClick();
        // The lookup had not answered, so the tap left the list shown instead of opening the form.
        idle();
        assertTrue(shown() instanceof NotificationFragment);

        // the form is left before its reply
        view(R.id.notification_switch).performClick();
        idle();
        pickHour(R.id.notification_enable_time_start_textview);
        pickHour(R.id.notification_enable_time_end_textview);
        ((TextView) view(R.id.notification_enable_chosen_songs_textview)).setText("Notte");
        view(R.id.notification_enable_button).performClick();
        // backAtOnce leaves the form right after it sends, so the request is served once while its
        // answer arrives after the form is gone.
        backAtOnce();
        idle();
        assertEquals(1, standIn.served("recipients/enable"));

        // so is the list, before the disabling reply
        await("the switch", () -> ((SwitchCompat) view(R.id.notification_switch)).isChecked());
        view(R.id.notification_switch).performClick();
        openTabAtOnce(R.id.navigation_realtime);
        idle();
        // The count is two because the request call at the test's start also disabled the
        // recipient.
        assertEquals(2, standIn.served("recipients/disable"));
    }

    /** Opens a time picker and accepts the hour it offers. */
    private void pickHour(int field) {
        view(field).performClick();
        idle();
        // The picker is a framework DialogFragment from the material date-time picker library, so
        // it is found by tag in the activity's framework FragmentManager, not the support one.
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("TimePickerDialog");
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
    }

    @Test
    public void switchingOffDisables() {
        start();
        login();
        openNotifications();
        SwitchCompat subscribed = view(R.id.notification_switch);
        // The device starts subscribed, so one tap sends a single disable request carrying the
        // player id.
        assertTrue(subscribed.isChecked());
        subscribed.performClick();
        await("the message", () -> says("Notifications disabled"));
        assertEquals(PLAYER_ID, standIn.lastQuery("recipients/disable").get("player"));
        assertEquals(1, standIn.served("recipients/disable"));
    }

    @Test
    public void anOpenedNotificationBringsTheAppToTheNotificationsTab() throws Exception {
        start();
        login();
        // The handler the app set on OneSignal's builder is read by reflection from its
        // mNotificationOpenedHandler field, then called with a result built here as a tap would
        // produce.
        Field handler = OneSignal.Builder.class.getDeclaredField("mNotificationOpenedHandler");
        handler.setAccessible(true);
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = new JSONObject().put("customkey", "song-101");
        result.action = new OSNotificationAction();
        result.action.type = OSNotificationAction.ActionType.Opened;
        ((OneSignal.NotificationOpenedHandler) handler.get(OneSignal.getCurrentOrNewInitBuilder())).notificationOpened(result);
        idle();
        // The handler selects the notifications tab in the running activity and also starts
        // OnNotificationOpenedActivity from the application.
        assertEquals(R.id.navigation_notifications, ((BottomNavigationView) view(R.id.navigation)).getSelectedItemId());

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnNotificationOpenedActivity.class.getName(), opened.getComponent().getClassName());
        // That activity only routes: it finishes at once and starts MainActivity with the
        // notifications tab id under start_tab_id_key.
        OnNotificationOpenedActivity router = Robolectric.buildActivity(OnNotificationOpenedActivity.class, opened).setup().get();
        assertTrue(router.isFinishing());
        Intent main = shadowOf(router).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(R.id.navigation_notifications, main.getIntExtra(activity.getString(R.string.start_tab_id_key), 0));

        // Starting MainActivity with that intent opens it directly on NotificationFragment.
        start(main);
        assertTrue(shown() instanceof NotificationFragment);
    }
}
