/*
 * Shows the radio-date chart. It inflates its layout and, through the child fragment manager,
 * places a RADIODATE ChartFragment into radiodate_anchor_point. The host activity must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.xdevel.earoneclient.R;

public class RadioDateFragment extends Fragment {

  public static RadioDateFragment newInstance() {
    return new RadioDateFragment();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    View rootView =
        inflater.inflate(R.layout.fragment_radiodate, container, false);

    ChartFragment chartFragment = ChartFragment.newInstance(ChartFragment.ChartType.RADIODATE);
    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
    // replace removes any fragment already in the container, so rebuilding the view leaves one
    // chart there instead of stacking a second.
    fragmentTransaction.replace(R.id.radiodate_anchor_point, chartFragment);
    fragmentTransaction.commit();

    return rootView;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Attaching fails with a RuntimeException for a host that does not implement the interface.
    if (context instanceof OnFragmentInteractionListener) {
      OnFragmentInteractionListener earOneInterface = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(
          context.toString() + " must implement EarOneInterface");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
