/*
 * Shows the notifications received for the current push user id, and a switch for whether that id
 * gets notifications at all. onCreateView builds the list, links the toolbar search to the
 * adapter's filter, and sends two requests through MainActivity.sendRequest. The list request's
 * listener refills the shared notifications list and the received count. The recipient search's
 * listener sets the switch and keeps its parsed reply in searchResponse. When the switch is turned
 * on, its click handler reads searchResponse to choose between opening NotificationEnableFragment
 * and checking login again; turning it off sends the disable request. onPause hides the toolbar
 * search item and onResume shows it again and rechecks login.
 */
package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.android.clacam.earoneclient.EarOneApplication;
import com.android.clacam.earoneclient.MainActivity;
import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.adapter.LineDividerDecoration;
import com.android.clacam.earoneclient.adapter.NotificationRecordAdapter;
import com.android.clacam.earoneclient.model.NotificationRecord;
import com.android.clacam.earoneclient.model.OneSignalRecipient;
import com.android.clacam.earoneclient.model.UserLogin;
import com.android.clacam.earoneclient.utils.ApiUrls;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.xdevel.earoneclient.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment {
  public static final String TAG = NotificationFragment.class.getSimpleName();
  View rootView;
  private OnFragmentInteractionListener earOneInterface;
  private RecyclerView.Adapter adapter;
  private Toolbar toolbar;
  private MenuItem searchMenuItem;
  private SwipeRefreshLayout swipeRefreshLayout;
  private SearchView searchView;
  private RecyclerView recyclerView;
  private SwitchCompat notificationSwitch;
  /**
   * Last parsed recipient search reply. It stays null until searchRecipientListener has parsed
   * one, so the switch handler checks for null before reading it.
   */
  private OneSignalRecipient searchResponse;
  private AppCompatTextView receivedTextView;
  private AppCompatTextView termsOfServiceTextView;
  /**
   * This one list is handed to the adapter in onCreateView. notificationsListener clears and
   * refills it in place rather than replacing it, and loadNotifications checks whether it is empty
   * to decide on the spinner.
   */
  private ArrayList<NotificationRecord> notifications = new ArrayList<>();
  /**
   * Nothing here changes this value, so onCreateView builds a linear list; a value above 1 would
   * build a grid with that many columns.
   */
  private int spanCount = 1;

  public static NotificationFragment newInstance() {
    return new NotificationFragment();
  }

  private Response.Listener<JSONObject> searchRecipientListener =
      new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          try {
            // If parsing throws, this assignment never happens and searchResponse keeps the reply
            // from any earlier search.
            searchResponse = OneSignalRecipient.Builder.fromJson(response).build();
            // All three conditions must hold to check the switch. daysAllowed goes through
            // Integer.valueOf and is compared with 0, so a reply with success true and "recipient
            // exists" but 0 days still leaves the switch off.
            if (searchResponse.success
                && searchResponse.message.equals("recipient exists")
                && (Integer.valueOf(searchResponse.daysAllowed) != 0)) {
              Log.d(TAG, "searchRecipientListener recipient exists");
              notificationSwitch.setChecked(true);
            } else {
              // Both branches leave the switch off and differ only in the log. The "login
              // required" message still matters later, because the switch handler reads it from
              // searchResponse.
              if (searchResponse.message.equals("login required")) {
                Log.d(TAG, "searchRecipientListener login required");
                notificationSwitch.setChecked(false);
              } else {
                Log.d(TAG, "searchRecipientListener recipient not exists");
                notificationSwitch.setChecked(false);
              }
            }
          } catch (JSONException e) {
            // An unparsable reply counts as "not a recipient", so the switch is shown off.
            Log.e(TAG, e.toString());
            notificationSwitch.setChecked(false);
          } finally {
            // Turns off the loading indicator that searchRecipient turned on, whatever the
            // outcome. The catch covers getActivity() returning null by the time the response arrives.
            try {
              ((MainActivity) getActivity()).showLoading(false);
            } catch (NullPointerException e) {
              Log.e(TAG, e.toString());
            }
          }
        }
      };

  private Response.Listener<JSONObject> disableRecipientListener =
      new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          try {
            // getBoolean and getString throw JSONException when the key is missing, which leads to
            // the connection-error snackbar below.
            Boolean success = response.getBoolean("success");
            String message = response.getString("message");
            // Either message means the id no longer receives notifications, so both get the same
            // "disabled" snackbar.
            if (success
                && (message.equals("recipient disabled")
                    || message.equals("recipient do not exist or is already disabled"))) {
              Snackbar snackbar =
                  Snackbar.make(
                      getActivity().findViewById(R.id.anchor_point),
                      R.string.notification_disabled_snack_msg,
                      Snackbar.LENGTH_SHORT);
              snackbar.setAction("Action", null);
              snackbar.show();
            } else if (!success && message.equals("login required")) {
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
            }
          } catch (JSONException e) {
            // A reply missing its fields is reported to the user as a connection error.
            Snackbar snackbar =
                Snackbar.make(
                    getActivity().findViewById(R.id.anchor_point),
                    R.string.notification_enable_snack_msg_connection_error,
                    Snackbar.LENGTH_SHORT);
            snackbar.setAction("Action", null);
            snackbar.show();
            Log.e(TAG, e.toString());
          } catch (NullPointerException e) {
            // The screen was left before the reply came.
            Log.e(TAG, e.toString());
          }
        }
      };

  /**
   * Login check run on every onResume and when the switch is turned on after a "login required"
   * search. A failed login opens LoginFragment tagged with this TAG. A successful one swaps the login
   * button to the filled user icon. Parse errors and a missing view are only logged.
   */
  public Response.Listener<JSONObject> loginStatusListener =
      new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          try {
            UserLogin loginStatus = UserLogin.parse(response);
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
              AppCompatImageButton loginImg =
                  getActivity().findViewById(R.id.login_imagebutton);
              loginImg.setImageResource(R.drawable.ic_male_user_filled);
            }
          } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            Log.e(TAG, e.toString());
          }
        }
      };

  /**
   * Any network error during the login check counts as not logged in. It logs the error and opens
   * LoginFragment, but shows no snackbar.
   */
  public Response.ErrorListener loginErrorListener =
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
          if (earOneInterface != null) {
            earOneInterface.onFragmentRequested(LoginFragment.newInstance(TAG), 1);
          }
        }
      };

  private Response.Listener<JSONObject> notificationsListener =
      new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          try {
            // The list is cleared first. If parseList then throws, the list stays empty and the
            // received count keeps its old text.
            notifications.clear();
            notifications.addAll(NotificationRecord.parseList(response));
            // The adapter gets the same list object it was built with, after it has been refilled.
            if (adapter instanceof NotificationRecordAdapter) {
              ((NotificationRecordAdapter) adapter).setItems(notifications);
            }
            receivedTextView.setText(String.valueOf(notifications.size()));
          } catch (JSONException e) {
            Log.e(TAG, e.toString());
          } finally {
            // The spinner is stopped whether or not parsing worked.
            hideRefreshing();
          }
        }
      };

  /**
   * All three requests share this handler. It resets both the pull-to-refresh spinner and the
   * activity loading indicator, because either may have been turned on depending on which request
   * failed.
   */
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
          } finally {
            hideRefreshing();
            try {
              ((MainActivity) getActivity()).showLoading(false);
            } catch (NullPointerException e) {
              Log.e(TAG, e.toString());
            }
          }
        }
      };

  /**
   * The spinner is forced on only when the list is empty, as on the first load. A pull gesture
   * already shows it, and the onRefresh callback then calls this method.
   */
  private void loadNotifications(String oneSignalUserId) {
    String getUrl = ApiUrls.getNotificationsUrl(oneSignalUserId);
    Log.d(TAG, "volleyGetNotifications GetUrl " + getUrl);
    if (notifications.isEmpty()) {
      swipeRefreshLayout.setRefreshing(true);
    }
    ((MainActivity) Objects.requireNonNull(getActivity()))
        .sendRequest(getUrl, notificationsListener, errorListener);
  }

  /**
   * Unlike the search, this shows no loading indicator. The reply goes to
   * disableRecipientListener, or to errorListener if the request fails.
   */
  private void disableRecipient(String oneSignalUserId) {
    String getUrl = ApiUrls.getDisableRecipientUrl(oneSignalUserId);
    Log.d(TAG, "volleyOneSignalDisableRecipient GetUrl " + getUrl);
    ((MainActivity) Objects.requireNonNull(getActivity()))
        .sendRequest(getUrl, disableRecipientListener, errorListener);
  }

  /**
   * Turns on the activity loading indicator before sending. searchRecipientListener's finally
   * block or errorListener turns it off again.
   */
  private void searchRecipient(String oneSignalUserId) {
    String getUrl = ApiUrls.getSearchRecipientUrl(oneSignalUserId);
    Log.d(TAG, "volleyOneSignalSearchRecipient GetUrl " + getUrl);
    ((MainActivity) getActivity()).showLoading(true);
    ((MainActivity) Objects.requireNonNull(getActivity()))
        .sendRequest(getUrl, searchRecipientListener, errorListener);
  }

  /**
   * Makes the toolbar's search item visible and sends each query from onQueryTextChange to the
   * adapter's filter. Nothing happens if the menu has no action_search item or it has no action view.
   */
  private void setupSearchView() {
    // Stored so that onResume can find the search item again. Until this runs, toolbar is null.
    toolbar = Objects.requireNonNull(getActivity()).findViewById(R.id.toolbar);
    searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
    if (searchMenuItem != null) {
      searchMenuItem.setVisible(true);
      searchView = (SearchView) searchMenuItem.getActionView();
      if (searchView != null) {
        searchView.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
              }
            });

        // Returning false lets SearchView close itself in the usual way.
        searchView.setOnCloseListener(
            new SearchView.OnCloseListener() {
              @Override
              public boolean onClose() {
                return false;
              }
            });

        searchView.setOnSearchClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
              }
            });

        searchView.setOnQueryTextListener(
            new SearchView.OnQueryTextListener() {
              @Override
              public boolean onQueryTextChange(String query) {
                // filter the notification list by the query
                if (adapter instanceof NotificationRecordAdapter) {
                  ((NotificationRecordAdapter) adapter).filter(query);
                }
                // Returning false here and in the methods below leaves the default handling to
                // SearchView.
                return false;
              }

              @Override
              public boolean onQueryTextSubmit(String s) {
                return false;
              }
            });

        searchView.setOnSuggestionListener(
            new SearchView.OnSuggestionListener() {
              @Override
              public boolean onSuggestionClick(int position) {
                return false;
              }

              @Override
              public boolean onSuggestionSelect(int position) {
                return false;
              }
            });
      }
    }
  }

  /**
   * Called from the finally blocks of the list and error listeners. The null check and the catch
   * keep a reply from throwing when the spinner view is gone.
   */
  private void hideRefreshing() {
    if (swipeRefreshLayout != null) {
      try {
        swipeRefreshLayout.setRefreshing(false);
      } catch (NullPointerException e) {
        Log.e(TAG, e.toString());
      }
    }
  }

  /**
   * Dialog with only an OK button, which just dismisses it. Opened by tapping the terms text.
   */
  private void showTermsOfService() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setIcon(R.mipmap.ic_launcher);
    builder.setTitle(R.string.notification_terms_of_service_dialog_title);
    builder.setMessage(getString(R.string.notification_terms_of_service_dialog_msg));
    builder.setPositiveButton(
        android.R.string.ok,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    builder.create().show();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // A search may still be pending when the fragment detaches, so the loading indicator is turned
    // off here. getActivity() can already be null by now, which the catch covers.
    try {
      ((MainActivity) getActivity()).showLoading(false);
    } catch (NullPointerException e) {
      Log.e(TAG, e.toString());
    }
    // Listeners check this before opening another screen, so replies that arrive after detach do
    // not navigate.
    earOneInterface = null;
  }

  /**
   * Hides the search item. If the search field is expanded, it collapses it and hides the soft
   * keyboard.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (searchMenuItem != null) {
      searchMenuItem.setVisible(false);
      searchView = (SearchView) searchMenuItem.getActionView();
      if (searchView != null && !searchView.isIconified()) {
        searchView.onActionViewCollapsed();
        InputMethodManager inputMethodManager =
            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the collapsed search view to close the keyboard it opened.
        inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
      }
    }
  }

  /**
   * Re-shows the search item hidden by onPause and checks login again each time. toolbar stays null
   * until setupSearchView has run.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (toolbar != null) {
      searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
      if (searchMenuItem != null) {
        searchMenuItem.setVisible(true);
      }
    }
    try {
      ((MainActivity) getActivity()).loadAccountInfo(loginStatusListener, loginErrorListener);
    } catch (NullPointerException e) {
      Log.e(TAG, e.toString());
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    // Order matters below: the adapter must exist before setupSearchView and before any list reply
    // calls setItems, and notificationSwitch is looked up only after both requests are sent.
    rootView =
        inflater.inflate(R.layout.fragment_notification, container, false);
    Context context = rootView.getContext();
    LinearLayoutManager layoutManager;
    if (spanCount <= 1) {
      layoutManager = new LinearLayoutManager(context);
    } else {
      layoutManager = new GridLayoutManager(context, spanCount);
    }
    receivedTextView = rootView.findViewById(R.id.notification_received_textview);
    termsOfServiceTextView = rootView.findViewById(R.id.notification_terms_of_service_textview);
    termsOfServiceTextView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            showTermsOfService();
          }
        });
    // The adapter shares the notifications list and the host interface, which onAttach set before
    // this method runs.
    adapter = new NotificationRecordAdapter(notifications, earOneInterface);
    recyclerView = rootView.findViewById(R.id.rv_notification_list);
    swipeRefreshLayout =
        rootView.findViewById(R.id.notification_list_swipe_refresh_layout);
    swipeRefreshLayout.setOnRefreshListener(
        new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
            loadNotifications(EarOneApplication.getOneSignalUserId());
          }
        });

    recyclerView.setLayoutManager(layoutManager);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    layoutManager.scrollToPosition(0);

    // The adapter is attached 50 ms after the view is built, through a Handler on the current
    // thread's looper. Until then the RecyclerView has a layout manager and divider but no
    // adapter.
    new Handler().postDelayed(
        new Runnable() {
          @Override
          public void run() {
            recyclerView.setAdapter(adapter);
          }
        },
        50);
    recyclerView.addItemDecoration(new LineDividerDecoration());

    // Always true here because adapter was just created as a NotificationRecordAdapter, so the
    // search item is always set up.
    if (adapter instanceof NotificationRecordAdapter) {
      setupSearchView();
    }

    // The two requests run independently. The switch handler's behaviour depends on whether the
    // search reply has set searchResponse yet.
    loadNotifications(EarOneApplication.getOneSignalUserId());
    searchRecipient(EarOneApplication.getOneSignalUserId());

    notificationSwitch = rootView.findViewById(R.id.notification_switch);
    notificationSwitch.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The click sees the state after the toggle, so checked means the user turned it on.
            // Turning on sends nothing to the server. After a successful search it opens
            // NotificationEnableFragment with that result; after "login required" it rechecks
            // login. Otherwise, also before the search has answered, the switch stays checked and
            // nothing is sent. Turning off sends the disable request at once.
            if (((SwitchCompat) view).isChecked()) {
              if (searchResponse != null && searchResponse.success && earOneInterface != null) {
                earOneInterface.onFragmentRequested(
                    NotificationEnableFragment.newInstance(searchResponse), 2);
              } else if (searchResponse != null && searchResponse.message.equals("login required")) {
                try {
                  ((MainActivity) getActivity())
                      .loadAccountInfo(loginStatusListener, loginErrorListener);
                } catch (NullPointerException e) {
                  Log.e(TAG, e.toString());
                }
              }
            } else {
              disableRecipient(EarOneApplication.getOneSignalUserId());
            }
          }
        });

    return rootView;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must implement the interaction interface, or attaching fails with a
    // RuntimeException.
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
    if (getArguments() != null) {
      getArguments().getString("param1");
      getArguments().getString("param2");
    }
  }
}
