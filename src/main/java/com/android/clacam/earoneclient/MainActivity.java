/*
 * Hosts the app's single fragment container (anchor_point) and routes every screen change through
 * it. Bottom-navigation taps replace the content and clear the back stack, while fragment
 * callbacks push screens onto the back stack with slide animations. At startup it checks the
 * account over the network and, if that check fails, can log in again with remembered credentials,
 * showing the result in the login button icon. All HTTP work goes through sendRequest, which
 * queues Volley GET requests whose listeners carry out the follow-up UI steps. Static fields hold
 * the app context, cache timestamps and chart type keys.
 */
package com.android.clacam.earoneclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.android.clacam.earoneclient.utils.ApiUrls;
import com.android.clacam.earoneclient.fragments.AppConstants;
import com.android.clacam.earoneclient.fragments.BroadcasterListFragment;
import com.android.clacam.earoneclient.fragments.InfoFragment;
import com.android.clacam.earoneclient.fragments.LoginFragment;
import com.android.clacam.earoneclient.fragments.MainHomeFragment;
import com.android.clacam.earoneclient.fragments.MusicChartsDetailsFragment;
import com.android.clacam.earoneclient.fragments.MusicChartsFragment;
import com.android.clacam.earoneclient.fragments.NewsDetailsFragment;
import com.android.clacam.earoneclient.fragments.NotificationFragment;
import com.android.clacam.earoneclient.fragments.RealtimeFragment;
import com.android.clacam.earoneclient.fragments.SanremoFragment;
import com.android.clacam.earoneclient.fragments.SearchResultFragment;
import com.android.clacam.earoneclient.fragments.SearchSongFragment;
import com.android.clacam.earoneclient.fragments.WhoPlaysDetailsFragment;
import com.android.clacam.earoneclient.fragments.WhoPlaysFragment;
import com.android.clacam.earoneclient.model.BroadcasterRecord;
import com.android.clacam.earoneclient.model.News;
import com.android.clacam.earoneclient.model.RealTimeRecord;
import com.android.clacam.earoneclient.model.Song;
import com.android.clacam.earoneclient.model.UserLogin;
import com.xdevel.earoneclient.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
		implements OnFragmentInteractionListener {

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Set in onCreate, so getAppContext returns null until the first onCreate has run.
	 */
	private static Context appContext;
	/**
	 * Shared request timestamps; null means no request yet. loadBanner compares lastBannerTime
	 * with SystemClock.uptimeMillis, so it holds uptime milliseconds rather than wall-clock time.
	 * The other timestamps are not read in this class.
	 */
	public static Long lastShowcaseTime, lastRadiodateTime, lastNewsTime,
			lastBannerTime, lastFeaturedArtistsTime, lastFirstPlaysTime, lastRealtimeTime, lastSanremoTime,
			lastSanremoNewTime, lastSanremoBannerTime, lastBroadcastersTime;
	/**
	 * A non-null cachedBannerUrl is what lets loadBanner skip a request; the chart type strings
	 * are the keys gotoChartsList passes to MusicChartsDetailsFragment.
	 */
	public static String cachedBannerUrl, cachedBannerLink, italianChartType = "italian",
			danceChartType = "dance", generalTvChartType = "generaltv",
			indieRadioChartType = "indie_radio", indieTvChartType = "indie_tv";

	private AppCompatImageButton loginButton;
    /**
     * Holds the one loading dialog and is non-null only while showLoadingWithMessage has one on
     * screen, which keeps a second dialog from stacking over it.
     */
    private AlertDialog waitingDialog;

	/**
	 * Static, so it refers to the navigation view of the most recently created MainActivity;
	 * onBackPressed uses it to return to the home tab.
	 */
	public static BottomNavigationView bottomNavigation;
	public static Boolean started;

	@Override
	@SuppressLint("RestrictedApi")
	protected void onCreate(Bundle savedInstanceState) {

		// The theme must be applied before super.onCreate and setContentView so the inflated
		// layout picks it up.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appContext = getApplicationContext();
		started = true;
		// An intent can choose the starting tab (OnNotificationOpenedActivity passes the
		// notifications tab); without the extra the home tab is used.
		int startTabId =  getIntent().getIntExtra(getString(R.string.start_tab_id_key), R.id.navigation_home);
		// loginButton must be found before loadAccountInfo runs at the end of onCreate, because
		// every account listener updates its icon.
		loginButton = (AppCompatImageButton) findViewById(R.id.login_imagebutton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Direction 1 uses the top-entry slide pair; a second tap while the login screen
                // is shown does nothing, because showFragmentWithOptions skips a fragment of the
                // same class.
                onFragmentRequested(LoginFragment.createDefault(), 1);
            }
        });


		bottomNavigation = (BottomNavigationView) findViewById(R.id.navigation);
		bottomNavigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
		// The listener must be attached before setSelectedItemId, since that selection is what
		// places the first fragment into anchor_point.
		bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
		bottomNavigation.setSelectedItemId(startTabId); //already calls listener method navigationListener

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);


        // Load accounts info
		loadAccountInfo(startupListener, errorListener);

	}

    private void loginWithCredentials(String username, String password){

        // The response goes to loginListener, which only updates the icon and never logs in again,
        // so a failed remembered login cannot loop.
        String volleyRequestUrl = ApiUrls.getLoginUrl(username, password);
        // the url carries the credentials, so it is not logged
        Log.d(TAG, "volleyLogin GetUrl");
        sendRequest(volleyRequestUrl, loginListener, errorListener);

    }


	// This class exists to generate fragment of the required type depending on the navigation menu item clicked
	private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
		// Each tab tap first empties the back stack, then replaces anchor_point with a fresh
		// fragment tagged with that fragment's tag. Returning false for an unknown id leaves the
		// navigation selection unchanged.
		@Override
		public boolean onNavigationItemSelected(MenuItem item) {

			//clear back stack
			FragmentManager fm = getSupportFragmentManager();
			try {
				// popBackStack is asynchronous, so the count is read once and one pop is queued
				// per entry. An IllegalStateException, as thrown after the state has been saved,
				// is logged and the tab switch still goes ahead.
				int stackSize = fm.getBackStackEntryCount();
				if (stackSize > 0) {
					for (int i = 0; i < stackSize; i++){
						fm.popBackStack();
					}
				}
			}catch (IllegalStateException e){
				Log.e(TAG, e.toString());
			}

			Fragment fragment;
			FragmentTransaction transaction;
			String logTag = "";
			switch(item.getItemId()){
				case R.id.navigation_home:
					transaction = fm.beginTransaction();
					fragment = MainHomeFragment.createDefault();
					logTag = MainHomeFragment.LOG_TAG;
					break;
				case R.id.navigation_weekcharts:
					transaction = fm.beginTransaction();
					fragment = MusicChartsFragment.newInstance();
					logTag = MusicChartsFragment.TAG;
					break;
				case R.id.navigation_searchsong:
					transaction = fm.beginTransaction();
					fragment = SearchSongFragment.newInstance();
					logTag = SearchSongFragment.TAG;
					break;
				case R.id.navigation_realtime:
					transaction = fm.beginTransaction();
					fragment = RealtimeFragment.newInstance();
					logTag = RealtimeFragment.TAG;
					break;
				case R.id.navigation_notifications:
					// If a normal commit throws IllegalStateException, a fresh transaction is
					// built and committed with commitAllowingStateLoss so the notifications tab is
					// still shown.
					try {
						transaction = fm.beginTransaction();
						fragment = NotificationFragment.newInstance();
						logTag = NotificationFragment.TAG;
						transaction.replace(R.id.anchor_point, fragment, logTag);
						transaction.commit();
					}catch (IllegalStateException e){
						Log.e(TAG, e.toString());
						transaction = fm.beginTransaction();
						fragment = NotificationFragment.newInstance();
						logTag = NotificationFragment.TAG;
						transaction.replace(R.id.anchor_point, fragment, logTag);
						transaction.commitAllowingStateLoss();
					}
					// This case commits its own transaction, so it returns here instead of
					// reaching the shared commit below.
					return true;
				default:
					return false;
			}

			// Shared commit for the other four tabs; these transactions get no back stack entry.
			transaction.replace(R.id.anchor_point, fragment, logTag);
			transaction.commit();
			return  true;
		}
	};

	@Override
	public void onBackPressed() {
		// Back first unwinds pushed screens. With an empty stack it goes to the home tab, then to
		// the first home page, and only then leaves to the launcher.
		if(getSupportFragmentManager().getBackStackEntryCount() > 0){
			// in this case there are fragments on the back stack, so we want to go back in the stack
			super.onBackPressed();
		}else{
			// No fragment in the back stack, we are facing fragments only on the bottom nav bar
			Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.anchor_point);

			// Any other tab, or no fragment at all, goes to home; selecting it runs
			// navigationListener, which replaces the fragment.
			if(currentFrag == null || !(currentFrag instanceof MainHomeFragment)) {
				bottomNavigation.setSelectedItemId(R.id.navigation_home);
			}else {
				ViewPager viewPager = ((MainHomeFragment)currentFrag).getViewPager();
					if(viewPager != null && viewPager.getCurrentItem() != 0){
					//in this case we have the MainHomeFragment on the top we want to go back in the viewpager
					viewPager.setCurrentItem(0);
				}else {
					//in this case we have the MainHomeFragment on the top with the first page open we want to close to the app
					goToHomeScreen();
				}
			}
		}
	}

	private void goToHomeScreen(){
		// Starts the launcher instead of calling finish, so this activity is left in its task
		// rather than destroyed.
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

    /**
     * Result of an explicit credential login: a filled icon on success, and the empty icon on
     * failure or on any parse exception.
     */
    private Response.Listener<JSONObject> loginListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {

                UserLogin userInfo = UserLogin.parse(response);

                if (userInfo.success){
                    loginButton.setImageResource(R.drawable.ic_male_user_filled);
                }else
                {
                    loginButton.setImageResource(R.drawable.ic_male_user);
                }
            }catch (JSONException | IllegalArgumentException | NullPointerException e){
                loginButton.setImageResource(R.drawable.ic_male_user);
                Log.e(TAG, e.toString());
            }
        }
    };


    /**
     * Handles the account-info check made in onCreate. If the session is not valid, a remembered
     * username and password from LoginFragment's preferences trigger one login; otherwise the icon
     * shows logged out.
     */
    private Response.Listener<JSONObject> startupListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject accountInfo) {
            try {

                UserLogin userInfo = UserLogin.parse(accountInfo);

                if (userInfo.success){
                    loginButton.setImageResource(R.drawable.ic_male_user_filled);
                }
                else
                {
                    SharedPreferences sharedPreferences = getSharedPreferences(LoginFragment.PREFS_NAME, Context.MODE_PRIVATE);
                    String usernameR = sharedPreferences.getString("pref_username_key", null);
                    String passwordR = sharedPreferences.getString("pref_pass_key", null);

                    // Both stored values must be non-empty and the remember flag must be set; a
                    // null from getString counts as empty to TextUtils.isEmpty.
                    if (!TextUtils.isEmpty(usernameR) && !TextUtils.isEmpty(passwordR) && LoginFragment.isLoginRemembered(MainActivity.getAppContext())){
                        loginWithCredentials(usernameR, passwordR);
                    }
                    else{
                        loginButton.setImageResource(R.drawable.ic_male_user);
                    }
                }

            }catch (JSONException | IllegalArgumentException | NullPointerException e){
                loginButton.setImageResource(R.drawable.ic_male_user);
                Log.e(TAG, e.toString());
            }
        }
    };


	/**
	 * Shared by the account-info and login requests, so any network failure in either one shows
	 * the logged-out icon.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			loginButton.setImageResource(R.drawable.ic_male_user);

			try {
				Log.d(TAG, getString(R.string.error_listener_msg) + " " + error.toString());
			}catch (NullPointerException e){
				Log.e(TAG, e.toString());
			}

		}
	};

	/**
	 * Maps a fragment tag to a new instance of that fragment; any other tag returns null, and a
	 * null tag throws on equals.
	 */
	public Fragment getFragmentByTag(String tag) {
		if(tag.equals(RealtimeFragment.TAG)) {
			return RealtimeFragment.newInstance();

		}else if(tag.equals(SearchSongFragment.TAG)) {
			return SearchSongFragment.newInstance();

		}else if(tag.equals(NotificationFragment.TAG)){
			return NotificationFragment.newInstance();

        }else if(tag.equals(SanremoFragment.sanremoLogTag)){
            return SanremoFragment.newInstance();
        }
		return null;
	}

	@Override
	public void onFragmentRequested(Fragment stackedFragment, int animDirection) {
		// Pushes with the default options: no extra arguments, and a skip if a fragment of the
		// same class is already shown.
		showFragmentWithArgs(stackedFragment, animDirection, null);
	}

    public void showFragmentWithArgs(Fragment stackedFragment, int animDirection, Bundle args) {
        showFragmentWithOptions(stackedFragment, animDirection, args, true);
    }

    public void showFragmentWithOptions(Fragment stackedFragment, int animDirection, Bundle args, Boolean skipIfSameFragment) {
        // Direction 1 to 4 each pick an enter/exit slide pair from the anim resources named below;
        // 0 skips setCustomAnimations further down.
        Integer animIn = null;
		Integer animOut = null;
		switch (animDirection) {
			case 1:
				animIn = R.anim.slide_in_top;
				animOut = R.anim.slide_out_bottom;
				break;
			case 2:
				animIn = R.anim.slide_in_bottom;
				animOut = R.anim.slide_out_top;
				break;
			case 3:
				animIn = R.anim.slide_in_left;
				animOut = R.anim.slide_out_right;
				break;
			case 4:
				animIn = R.anim.slide_in_right;
				animOut = R.anim.slide_out_left;
				break;
		}

        // The simple class name serves as the fragment tag, the back stack entry name and the
        // value the same-fragment check compares.
        String currentFragTag = stackedFragment.getClass().getSimpleName();

        if(skipIfSameFragment){
            Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.anchor_point);

            if(currentFrag != null){
                String oldFragName = currentFrag.getClass().getSimpleName();

                // For example, tapping login while LoginFragment sits at anchor_point compares
                // equal names and returns without a transaction, so no duplicate is stacked.
                if(currentFragTag.equals(oldFragName))
                    return;
            }
        }

        // Only non-null args replace the fragment's arguments, so arguments already set by a
        // newInstance factory are kept when args is null.
        if(args != null)
            stackedFragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(animDirection != 0) {
            transaction.setCustomAnimations(animIn, animOut);
        }
        transaction.replace(R.id.anchor_point, stackedFragment, currentFragTag);
        // Every fragment pushed here gets a back stack entry, so onBackPressed pops it before any
        // tab logic runs.
        transaction.addToBackStack(currentFragTag);
        transaction.commit();
    }

	public void loadAccountInfo(Response.Listener<JSONObject> listener, Response.ErrorListener errListener){
		// Sends the account-status GET with listeners chosen by the caller; onCreate passes
		// startupListener.
		String volleyRequestUrl = ApiUrls.getAccountInfoUrl();
		Log.d(TAG, "volleyAccountInfo GetUrl " + volleyRequestUrl);
		sendRequest(volleyRequestUrl, listener, errListener);
	}

	public void loadBanner(Response.Listener<JSONObject> listener, Response.ErrorListener errListener, Boolean skipCacheCheck){

		// uptimeMillis does not count deep sleep and restarts at boot, so the cache window is
		// measured in awake time.
		long requestTime = SystemClock.uptimeMillis();
		// The request is skipped only when a banner url is cached, the caller did not ask to
		// bypass the cache, and the last request was at most BANNER_CACHE_MILLIS ago. With a
		// window W, a request at uptime T blocks calls up to T+W, and a call at T+W+1 is sent.
		if(cachedBannerUrl != null && !skipCacheCheck){
			if(lastBannerTime !=null && requestTime <= lastBannerTime + AppConstants.BANNER_CACHE_MILLIS )
				return; //let fragment load previously cached banner
		}

		// The timestamp is taken when the request is sent, not when it succeeds, so a failed
		// request still starts a new window.
		lastBannerTime = requestTime;
		String volleyRequestUrl = ApiUrls.getBannerUrl();
		Log.d(TAG, "banner " + volleyRequestUrl);
		sendRequest(volleyRequestUrl, listener, errListener);
	}

    @Override
    public void onBroadcasterSelected(BroadcasterRecord broadcaster) {
        // Replaces the current screen with no back stack entry and no animation.
        SearchSongFragment searchFragment = SearchSongFragment.newInstanceWithBroadcaster(broadcaster);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.anchor_point, searchFragment);
        ft.commit();
    }

	@Override
	public void onRealtimeListRequested(BroadcasterRecord broadcaster, ArrayList<String> songIds,
										String version, String startDate,
										String endDate) {
		// Direction 2 uses the bottom-entry slide pair for the details screen.
		onFragmentRequested(WhoPlaysDetailsFragment.newInstance(broadcaster, songIds, version, startDate,
				endDate), 2);

	}

	@Override
	public void onSongSelected(News newsRecord) {
		// Unlike onFragmentRequested, this path does not skip when a NewsDetailsFragment is
		// already shown, so repeated selections stack up.
		NewsDetailsFragment detailFragment = NewsDetailsFragment.newInstance(newsRecord);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top);

		// Put the fragment at the anchor point
		ft.replace(R.id.anchor_point, detailFragment);

		// Unnamed back stack entry
		ft.addToBackStack(null);

		// Commit the transaction
		ft.commit();
	}


	@Override
	public void onLinkSelected(Song song) {
		// diffPos is opened as a URI with ACTION_VIEW; a null or empty value does nothing.
		if(song.diffPos != null && !song.diffPos.equals("")) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(song.diffPos));
			startActivity(browserIntent);
		}
	}

    public void showLoading(Boolean show){
        showLoadingWithMessage(show, null);
    }

    public void showLoadingWithMessage(Boolean show, String message){
        // Shows only when no dialog exists, so repeated show calls keep the first dialog and its
        // message, and hides only a dialog that is showing. The dialog is not cancelable, so it
        // stays until showLoading(false).
        if (show && waitingDialog == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(R.layout.waiting_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(v);
            builder.setCancelable(false);

            // A null message leaves the layout's default text.
            if (message != null){
                AppCompatTextView waitingMsg = (AppCompatTextView) v.findViewById(R.id.wait_dialog_msg_textview);
                waitingMsg.setText(message);
            }

            waitingDialog = builder.create();
            waitingDialog.show();
        }
        else if (!show && waitingDialog != null && waitingDialog.isShowing())
        {
            waitingDialog.cancel();
            waitingDialog = null;
        }
    }

    /**
     * All network calls funnel through here: a JSON GET with the app-wide timeout and retry count,
     * added to the shared queue from EarOneApplication.
     */
    public void sendRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){

        // Create volley GET request
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);

        //Adding Retry policy
        int socketTimeout = AppConstants.TIMEOUT_MS.intValue();
        // With Volley's default backoff multiplier each retry adds the current timeout to itself,
        // so a timeout t becomes 2t on the first retry.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, AppConstants.MAX_RETRIES.intValue(), DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);

        // Add the volley request to the request queue
        EarOneApplication.getRequestQueue().add(jsObjRequest);
    }

	@Override
	public void onSearchRequested(String songId, String startDate, String endDate) {
		onFragmentRequested(WhoPlaysFragment.newInstance(songId, startDate, endDate), 2);
	}

	/**
	 * Dates of the realtime search in flight, read back by realtimeResponseListener when the
	 * station list arrives; a second search started before the first returns overwrites them.
	 */
	String searchStartDate, searchEndDate;
	@Override
	public void onRealtimeSearchRequested(String artist, String title, String startDate, String endDate) {
		// Build URLs to check broadcaster activity
		ArrayList<String> stationIds = new ArrayList<>();
		searchStartDate = startDate;
		searchEndDate = endDate;
		String volleyRequestUrl = ApiUrls.getSearchSongsUrl(artist, title, searchStartDate, searchEndDate, "", stationIds, "500");
		Log.d(TAG, "onRealtimeListFragmentInteraction GetUrl " + volleyRequestUrl);
		// The loading dialog is hidden by whichever of the two listeners runs.
		showLoading(true);
		sendRequest(volleyRequestUrl, realtimeResponseListener, realtimeErrorListener);

	}

	public Response.Listener<JSONObject> realtimeResponseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			// Hidden first so the dialog goes away whatever the parse outcome.
			showLoading(false);
			try {
				ArrayList activeBroadcaster = RealTimeRecord.parseResponse(response);
				// A null result from parseResponse is treated as meaning the user must log in.
				if (activeBroadcaster == null) {
					// Nothing usable in the response --> login required
					Snackbar snackbar = Snackbar.make(findViewById(R.id.anchor_point), R.string.login_required_snack_msg, Snackbar.LENGTH_SHORT);
					snackbar.setAction("Action", null);
					snackbar.show();
				} else {
					// Get stations id for search
					ArrayList<RealTimeRecord> stationsToInclude = new ArrayList<>(activeBroadcaster);
					SearchResultFragment fragment = SearchResultFragment.newInstance(stationsToInclude, searchStartDate, searchEndDate);
					onFragmentRequested(fragment, 2);
				}

			}catch (JSONException e){
				// A malformed response is only logged, and the user sees no message.
				Log.e(TAG, e.toString());
			}
		}
	};

	public Response.ErrorListener realtimeErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
            showLoading(false);

            try {
                // Handle error
                Snackbar snackbar = Snackbar.make(findViewById(R.id.anchor_point), R.string.get_broadcaster_group_error_msg, Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();

				Log.d(TAG, getString(R.string.error_listener_msg) + " " + error.toString());
			}catch (NullPointerException e){
				Log.e(TAG, e.toString());
			}

		}
	};

	public void loadBannerForced(Response.Listener<JSONObject> listener, Response.ErrorListener errListener) {
		loadBanner(listener, errListener, false);
	}

	/**
	 * Chart button handler: the clicked view's id selects a chart type key, and an id not listed
	 * leaves the key null. The details screen is pushed with a back stack entry and bottom-slide
	 * animations.
	 */
	public void gotoChartsList(View v){

		String selectedChartType = null;
		switch (v.getId()) {
			case R.id.music_charts_button2:
				selectedChartType = MainActivity.italianChartType;
				break;
			case R.id.music_charts_button3:
				selectedChartType = MainActivity.danceChartType;
				break;
			case R.id.music_charts_button4:
				selectedChartType = MainActivity.generalTvChartType;
				break;
			case R.id.music_charts_button5:
				selectedChartType = MainActivity.indieRadioChartType;
				break;
			case R.id.music_charts_button6:
				selectedChartType = MainActivity.indieTvChartType;
				break;
		}
		MusicChartsDetailsFragment chartDetailFrag = MusicChartsDetailsFragment.newInstance(selectedChartType);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top);
		ft.replace(R.id.anchor_point, chartDetailFrag);
		ft.addToBackStack(null);
		ft.commit();
	}

	public void gotoSaremoChartsList(View v){

		// Same push pattern as gotoChartsList, but without a chart type.
		SanremoFragment chartDetailFrag = SanremoFragment.newInstance();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top);
		ft.replace(R.id.anchor_point, chartDetailFrag);
		ft.addToBackStack(null);
		ft.commit();
	}

	// Return the date of the last chart week date
	public String[] getChartWeekDates(){
		// Element 0 is the current week-of-year number; elements 1 and 2 are the Friday start and
		// Thursday end of the last complete Friday-to-Thursday week, formatted as dd/MM/yy.
		String[] outputDates = new String[3];
		String currentWeek = String.valueOf(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
		outputDates[0] = currentWeek;

		// Calculate last friday data
		Calendar lastChartWeekFriday = Calendar.getInstance();
		int toAddDay = 0;
		// from friday on, go back one week less
		if(lastChartWeekFriday.get(Calendar.DAY_OF_WEEK) >= Calendar.FRIDAY)
			toAddDay = 7;
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. On a Wednesday (4) it goes back 4+8=12
		// days to the Friday before last; on a Saturday (7, toAddDay 7) it goes back 7+1=8 days to
		// the previous Friday.
		lastChartWeekFriday.add(Calendar.DAY_OF_WEEK, - (lastChartWeekFriday.get(Calendar.DAY_OF_WEEK) + (8 - toAddDay)));
		DateFormat format = new SimpleDateFormat("dd/MM/yy", Locale.ITALY);
		outputDates[1] = format.format(lastChartWeekFriday.getTime());

		// Calculate the thursday closing that chart week
		Calendar lastChartWeekSunday = Calendar.getInstance();
		// On a Wednesday it goes back 4+2=6 days to the previous Thursday; on a Saturday it goes
		// back 7+2-7=2 days to this week's Thursday; on a Friday the end date is yesterday.
		lastChartWeekSunday.add(Calendar.DAY_OF_WEEK, - (lastChartWeekSunday.get(Calendar.DAY_OF_WEEK) + (2 - toAddDay)));
		outputDates[2] = format.format(lastChartWeekSunday.getTime());

		return outputDates;
	}

	/**
	 * Returns the same three strings: the week number, the most recent Friday (today if today is
	 * Friday), and today.
	 */
	public String[] getPreviousWeekDates(){
		String[] outputDates = new String[3];
		String currentWeek = String.valueOf(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
		outputDates[0] = currentWeek;

		// Calculate last friday data
		Calendar lastChartWeekFriday = Calendar.getInstance();
		int toAddDay = 0;
		// from friday on, go back one week less
		if(lastChartWeekFriday.get(Calendar.DAY_OF_WEEK) >= Calendar.FRIDAY)
			toAddDay = 7;
		// On a Wednesday (4) it goes back 4+1=5 days to last Friday; on a Friday (6) back 6+1-7=0
		// days, so today; on a Sunday (1) back 2 days.
		lastChartWeekFriday.add(Calendar.DAY_OF_WEEK, - (lastChartWeekFriday.get(Calendar.DAY_OF_WEEK) + (1 - toAddDay)));
		DateFormat format = new SimpleDateFormat("dd/MM/yy", Locale.ITALY);
		outputDates[1] = format.format(lastChartWeekFriday.getTime());

		// Today's date
		Calendar lastChartWeekSunday = Calendar.getInstance();
		outputDates[2] = format.format(lastChartWeekSunday.getTime());

		return outputDates;
	}

	// Used to retrieve the charts of the most recent week
	public String[] getRecentWeekDates(){
		String[] outputDates = new String[3];
		String currentWeek = String.valueOf(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
		outputDates[0] = currentWeek;

		// Date seven days ago
		Calendar firstChartWeekFriday = Calendar.getInstance();
		// The range is exactly seven days back to today, whatever the weekday.
		firstChartWeekFriday.add(Calendar.DAY_OF_YEAR, -7);
		DateFormat format = new SimpleDateFormat("dd/MM/yy", Locale.ITALY);
		outputDates[1] = format.format(firstChartWeekFriday.getTime());

		// Today's date
		Calendar secondChartWeekSunday = Calendar.getInstance();
		outputDates[2] = format.format(secondChartWeekSunday.getTime());

		return outputDates;
	}

	/**
	 * Replaces the screen without a back stack entry.
	 */
	public void openBroadcasterListFragment(){
		BroadcasterListFragment broadcasterListFragment = BroadcasterListFragment.newInstance();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top);
		ft.replace(R.id.anchor_point, broadcasterListFragment);
		ft.commit();
	}


	/**
	 * Static access used by startupListener to read the remember-login flag; it returns null
	 * before the first onCreate.
	 */
	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Returning false for search and share leaves those items unhandled here, so other
		// handlers can process them.
		if (id == R.id.action_search) {
			return false;
		}

		switch (item.getItemId()) {
			case R.id.info_menu:
				onFragmentRequested(InfoFragment.newInstance(), 1);
				return super.onOptionsItemSelected(item);
			case R.id.share_menu:
				return false;
			default:
				// Any other menu id throws, so each new menu item needs its own case here.
				throw new IllegalArgumentException("No Action for the given menu item");
		}

	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class SectionFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a
		 * fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section
		 * number.
		 */
		public static SectionFragment newInstance(int sectionNumber) {
			// Arguments set through setArguments are kept by the framework when the fragment is
			// recreated.
			SectionFragment fragment = new SectionFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			AppCompatTextView textView = (AppCompatTextView) rootView.findViewById(R.id.section_label);
			// Without arguments the label keeps the layout's text.
			if( getArguments() != null)
				textView.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));
			return rootView;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Emptying the bundle after super discards the state the framework just saved, including
		// fragment state, so a recreated activity rebuilds its screen from onCreate's tab
		// selection.
		savedInstanceState.clear();
	}

}
