package com.android.clacam.earoneclient.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.xdevel.earoneclient.R;

/**
 * Fragment showing the app info and contact links.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface.
 */
public class InfoFragment extends android.support.v4.app.Fragment
{
    private View rootView;

    private AppCompatImageView facebookView, twitterView, mailView;
    private AppCompatTextView webAddressView, appVersionView;

    public static final String TAG = InfoFragment.class.getSimpleName();

    /**
     * InfoFragment construct
     */
    public InfoFragment()
    {
        //Empty public construct
    }

    /**
     * True when the package manager knows the package. NameNotFoundException means it is not
     * installed.
     */
    private boolean isPackageInstalled(String packagename)
    {
        //Get PackageManager from current context
        PackageManager pm = getActivity().getPackageManager();
        try
        {
            //Try to get the Package info from the manager
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            //Set this package as not found
            return false;
        }

        //Otherwise return true
        return true;
    }

    private void openUrl(String url)
    {
        // A null url is ignored and nothing opens.
        if (url != null)
        {
            //Parse uri from String
            Uri uri = Uri.parse(url);

            //Open web page with user's default browser
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Returns the app page URI only when the Facebook app has a launch intent and its versionCode
     * is at least 3002850. Every other case, including any exception, yields the web page URL.
     */
    private String getFacebookUrl()
    {
        //Facebook page web url and page id
        String FACEBOOK_FB_URL = "https://www.facebook.com/radiocharts-10000000000/";
        String FACEBOOK_FB_ID = "10000000000";

        //Declare the uri for the string
        String uri;

        try
        {
            //Try to get the PackageManager
            PackageManager packageManager = getActivity().getPackageManager();
            if (packageManager != null)
            {
                //Check that the Facebook app can be launched
                Intent intent = packageManager.getLaunchIntentForPackage("com.facebook.katana");
                // A null launch intent means the app is absent or has no launchable activity.
                if (intent != null)
                {
                    //Get the Facebook app package info
                    PackageInfo packageinfo = packageManager.getPackageInfo("com.facebook.katana", 0);
                    if (packageinfo.versionCode >= 3002850)
                    {
                        uri = "fb://page/" + FACEBOOK_FB_ID;
                    }
                    else
                    {
                        //Old version of the app, use the web url
                        uri = FACEBOOK_FB_URL;
                    }
                }
                else
                {
                    //App not available, use the web url
                    uri = FACEBOOK_FB_URL;
                }
            }
            else
            {
                //No PackageManager, use the web url
                uri = FACEBOOK_FB_URL;
            }
        }
        catch (Exception e)
        {
            //On any error fall back to the web url
            uri = FACEBOOK_FB_URL;
        }

        //Return the created uri
        return uri;
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment InfoFragment.
     */
    public static InfoFragment newInstance()
    {
        return new InfoFragment();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_info, container, false);

        webAddressView = rootView.findViewById(R.id.info_web_address_textview);
        twitterView = rootView.findViewById(R.id.info_twitter_imageview);
        facebookView = rootView.findViewById(R.id.info_fb_imageview);
        mailView = rootView.findViewById(R.id.info_mail_imageview);
        appVersionView = rootView.findViewById(R.id.info_app_version);

        //Open the web site in browser
        webAddressView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openUrl("https://www.radiocharts.example");
            }
        });

        //Open the Twitter account in the Twitter app or in browser
        twitterView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isPackageInstalled("com.twitter.android"))
                {
                    try
                    {
                        // Looked up again inside the try, so an uninstall between the check and
                        // the launch throws NameNotFoundException and falls back to the web page.
                        // A missing handler for the twitter scheme falls back the same way through
                        // ActivityNotFoundException.
                        getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);
                        final Intent twitter = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("twitter://user?screen_name=radiochartsapp"));
                        // The flag starts the target activity in its own task.
                        twitter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(twitter);
                    }
                    catch (ActivityNotFoundException | PackageManager.NameNotFoundException e)
                    {
                        Log.e(TAG, e.toString());

                        openUrl("https://twitter.com/radiochartsapp");
                    }
                }
                else
                {
                    openUrl("https://twitter.com/radiochartsapp");
                }
            }
        });

        //Open the Facebook page
        facebookView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Always yields a string, either the app URI or the web URL, because
                    // getFacebookUrl catches its own exceptions.
                    String facebookUrl = getFacebookUrl();

                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                    facebookIntent.setData(Uri.parse(facebookUrl));

                    // Failures here are only logged. Unlike the Twitter button, there is no second
                    // attempt with the web URL.
                    startActivity(facebookIntent);
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.toString());
                }
            }
        });

        //Open the contact page in browser
        mailView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openUrl("https://www.radiocharts.example/app/form/contact.html");
            }
        });

        // The version text is fixed here, not read from the package info.
        appVersionView.setText(getString(R.string.info_app_version, "1.6.8"));

        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Only checks the host type; no listener reference is kept.
        if (!(context instanceof OnFragmentInteractionListener))
            throw new RuntimeException(context.toString() + " must implement EarOneInterface");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }
}
