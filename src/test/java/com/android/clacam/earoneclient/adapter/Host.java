/*
 * Gives adapter tests a parent view whose context is an activity Robolectric has started in the
 * app theme, so row layouts can be inflated.
 */
package com.android.clacam.earoneclient.adapter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xdevel.earoneclient.R;

import org.robolectric.Robolectric;

/** An activity in the app's theme, to build adapter rows in. */
public class Host extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that views inflated from this context get the
        // app theme's attributes.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    static ViewGroup parent() {
        return new FrameLayout(Robolectric.setupActivity(Host.class));
    }
}
