/*
 * Shows the realtime radio chart. onCreateView fills a title and a date range from
 * MainActivity.getPreviousWeekDates and places a REALTIME ChartFragment in the child container. It
 * also shows the toolbar search item, which onPause hides again, collapsing an open search field
 * and its keyboard, and onResume re-shows. Each onResume asks MainActivity.loadAccountInfo for the
 * login state. A failed login or any network error opens LoginFragment tagged with TAG, and a
 * successful login switches the login button to the filled user icon.
 */
package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.android.clacam.earoneclient.MainActivity;
import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.model.UserLogin;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.xdevel.earoneclient.R;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeFragment extends Fragment {
  public static final String TAG = RealtimeFragment.class.getSimpleName();
  private OnFragmentInteractionListener earOneInterface;
  /**
   * Last parsed login reply. Only loginStatusListener writes it.
   */
  private UserLogin loginStatus;
  private View rootView;
  /**
   * Taken from the activity in onCreateView. onPause and onResume look up the search item through
   * it again each time.
   */
  private Toolbar toolbar;
  private MenuItem searchMenuItem;
  private SearchView searchView;

  public static RealtimeFragment newInstance() {
    return new RealtimeFragment();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Both listeners check this before opening LoginFragment, so a login reply after detach does
    // not navigate.
    earOneInterface = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Looked up again on each pause instead of using the item stored in onCreateView.
    searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
    if (searchMenuItem != null) {
      searchMenuItem.setVisible(false);
      searchView = (SearchView) searchMenuItem.getActionView();
      if (searchView != null && !searchView.isIconified()) {
        searchView.onActionViewCollapsed();
        InputMethodManager inputMethodManager =
            (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, so the keyboard is hidden only when the service
        // exists.
        if (inputMethodManager != null) {
          inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
      }
    }
  }

  @Override
  public void onResume() {
    // Re-shows the search item hidden by onPause and checks login again on every onResume.
    super.onResume();
    if (toolbar != null) {
      searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
      if (searchMenuItem != null) {
        searchMenuItem.setVisible(true);
      }
    }
    try {
      ((MainActivity) getActivity()).loadAccountInfo(loginStatusListener, errorListener);
    } catch (NullPointerException e) {
      Log.e(TAG, e.toString());
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    rootView =
        inflater.inflate(R.layout.fragment_realtime, container, false);

    toolbar = Objects.requireNonNull(getActivity()).findViewById(R.id.toolbar);
    // Makes the shared toolbar search item visible for this screen, because onPause hides it when
    // the screen is left.
    searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
    if (searchMenuItem != null) {
      searchMenuItem.setVisible(true);
      searchView = (SearchView) searchMenuItem.getActionView();
    }
    AppCompatTextView titleTextView =
        rootView.findViewById(R.id.realtime_title_textview);
    AppCompatTextView dateTextView =
        rootView.findViewById(R.id.realtime_date_textview);

    titleTextView.setText(
        getResources().getString(R.string.airplay_week_charts_title, getString(R.string.title_radio_realtime)));
    // Only entries 1 and 2 of the returned array are used, as the two format arguments of the date
    // text.
    String[] prevDays = ((MainActivity) Objects.requireNonNull(getActivity())).getPreviousWeekDates();
    dateTextView.setText(
        getResources().getString(
                R.string.chart_airplay_radio_realtime_content, prevDays[1], prevDays[2]));

    ChartFragment chartFragment = ChartFragment.newInstance(ChartFragment.ChartType.REALTIME);
    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
    // replace removes any chart already in the container, so rebuilding the view leaves just one
    // ChartFragment.
    fragmentTransaction.replace(R.id.realtime_anchor_point, chartFragment);
    fragmentTransaction.commit();

    return rootView;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof OnFragmentInteractionListener) {
      earOneInterface = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(
          context.toString() + " must implement EarOneInterface");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  private Response.Listener<JSONObject> loginStatusListener =
      new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          try {
            // UserLogin.parse may throw JSONException or IllegalArgumentException; both are caught
            // and logged below, and loginStatus then keeps its previous value.
            loginStatus = UserLogin.parse(response);
            // When login fails, the snackbar and LoginFragment are shown only while the fragment
            // is still attached.
            if (!loginStatus.success) {
              if (earOneInterface != null) {
                Snackbar snackbar =
                    Snackbar.make(
                        getActivity().findViewById(R.id.anchor_point),
                        R.string.login_required_snack_msg,
                        Snackbar.LENGTH_SHORT);
                snackbar.setAction("Action", null);
                snackbar.show();
                earOneInterface.onFragmentRequested(LoginFragment.newInstance(TAG), 1);
              }
            } else {
              // A successful login only changes the toolbar login button icon; nothing else on
              // this screen depends on it.
              AppCompatImageButton loginImg =
                  getActivity().findViewById(R.id.login_imagebutton);
              loginImg.setImageResource(R.drawable.ic_male_user_filled);
            }
          } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            Log.e(TAG, e.toString());
          }
        }
      };

  private Response.ErrorListener errorListener =
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          try {
            Log.d(
                TAG,
                getActivity().getString(R.string.error_listener_msg) + " " + error.toString());
          } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
          }
          // A network error during the login check is handled like a failed login, but with no
          // snackbar.
          if (earOneInterface != null) {
            earOneInterface.onFragmentRequested(LoginFragment.newInstance(TAG), 1);
          }
        }
      };
}
