package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.xdevel.earoneclient.R;

/**
 * Il fragment del menu delle classifiche.
 */
public class MusicChartsFragment extends android.support.v4.app.Fragment {

    /**
     * Il TAG identificatore di classe utilizzato per il logging.
     */
    public static final String TAG = MusicChartsFragment.class.getSimpleName();

    /**
     * Crea una nuova istanza di questo fragment.
     * @return Il nuovo fragment.
     */
    public static MusicChartsFragment newInstance() {

        // This fragment takes no arguments.
        MusicChartsFragment fragment = new MusicChartsFragment();
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_music_charts, container, false);

        // Il pulsante di Sanremo è visibile solo se abilitato.
        AppCompatButton sanremoBtn = (AppCompatButton) view.findViewById(R.id.music_charts_sanremo);
        // The static flag is read only when the view is inflated. A later change shows up only the
        // next time the view is created.
        sanremoBtn.setVisibility((HomeFragment.sanremoVisible) ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement OnFragmentInteractionListener. Otherwise attaching throws
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            OnFragmentInteractionListener listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EarOneInterface");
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
