/*
 * Opened from a notification, it shows nothing: it starts MainActivity on the notifications tab
 * and finishes itself. When it is not the task root, meaning the app was already running, the
 * existing MainActivity is reordered to the front instead of a new copy stacking on top.
 */
package com.android.clacam.earoneclient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.xdevel.earoneclient.R;

public class OnNotificationOpenedActivity extends AppCompatActivity {

    private static final String TAG = OnNotificationOpenedActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No need to display anything for this activity.
        // Just open the app and continue to where you wanted to route the user to.

        Intent intent = new Intent(OnNotificationOpenedActivity.this, MainActivity.class);
        // MainActivity.onCreate reads this extra to choose its starting tab.
        intent.putExtra(getString(R.string.start_tab_id_key), R.id.navigation_notifications);

        if (isTaskRoot())
        {
            Log.d(TAG, "notificationOpened: App wasn't running, so start the app from the beginning");
        }
        else
        {
             Log.d(TAG, "notificationOpened: App was already running, bring MainActivity to the top");
            // It is possible to use the below flag only with a leaf activity of the task you want to reorder to the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        startActivity(intent);

        // Finished right away so it does not remain in the back stack.
        finish();
    }
}
