/*
 * Shows the signed-in user's profile from RPPApplication.userData, a photo count fetched from the
 * server, and buttons for editing, language and social linking. Editing and a finished language
 * change are passed to the host as URIs through OnFragmentInteractionListener. Social linking
 * starts SocialSignInActivity, and its result comes back in onActivityResult. That result goes to
 * proceedWithLogin, which runs CombineSocial. On success, CombineSocial replaces the shared
 * userData and asks the host to close this screen and go to the main one. All requests go through
 * RPPApplication.downloadUrl, which sends the current access header.
 */
package rate.lv.pasvaldibaspolicija;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileViewFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private TextView photoCountLabel;

    public RPPApplication app;

    public ProfileViewFragment() { }

    public static ProfileViewFragment newInstance(String param1, String param2) {
        ProfileViewFragment fragment = new ProfileViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here because onCreateView and both background tasks call through it; getActivity
        // is attached during onCreate.
        app = (RPPApplication) getActivity().getApplication();

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // A host that does not implement this fragment's listener interface makes this cast throw
        // ClassCastException.
        mListener = (OnFragmentInteractionListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_view, container, false);

        TextView label = rootView.findViewById(R.id.firstnamelabel);
        try {
            // getUserField returns "" for keys absent from userData, so a missing field shows as
            // an empty label.
            label.setText( app.getUserField("firstname") );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        label = rootView.findViewById(R.id.surnamelabel);
        try {
            label.setText( app.getUserField("surname") );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        label = rootView.findViewById(R.id.usernamelabel);
        try {
            label.setText( app.getUserField("username") );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        label = rootView.findViewById(R.id.emaillabel);
        try {
            label.setText( app.getUserField("email") );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        label = rootView.findViewById(R.id.phonelabel);
        try {
            label.setText( app.getUserField("phone") );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Button editButton = rootView.findViewById(R.id.registerbutton);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host decides what EDITPROFILESCREEN opens; this fragment only forwards the
                // URI.
                onButtonPressed(Uri.parse(Constants.EDITPROFILESCREEN));
            }
        });

        Button languageButton = rootView.findViewById(R.id.changelanguage);

        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LanguageActivity.class);
                // LANGUAGE_CHANGE_REQUEST must match the branch in onActivityResult that reports
                // LANGUAGE_CHANGED to the host.
                startActivityForResult(intent, Constants.LANGUAGE_CHANGE_REQUEST);
            }
        });

        photoCountLabel = rootView.findViewById(R.id.photocountlabel);

        rootView.findViewById(R.id.socialbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // REQUEST_LOGIN routes the sign-in result to the first branch of onActivityResult.
                startActivityForResult(new Intent(getActivity(), SocialSignInActivity.class), Constants.REQUEST_LOGIN);
            }
        });

        // The photo count is re-fetched each time the view is created.
        new DownloadJSONPhotoCount().execute();

        return rootView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Sends the social provider and token to COMBINESOCIALLINK and handles the server's three
     * kinds of reply.
     */
    private class CombineSocial extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... passedParams) {
            String response = null;
            try {
                // passedParams[0] is the ready-made query string from proceedWithLogin, appended
                // after "?".
                response = app.downloadUrl(Constants.COMBINESOCIALLINK + "?" + passedParams[0]);

            } catch (IOException e) {
            }

            // After an IOException the response stays null, and onPostExecute then does nothing
            // and shows no message.
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The screen was left while the request ran.
            if (getActivity() == null) return;
            if (result != null) {
                // The reply is trimmed first because downloadUrl ends every line with a newline;
                // "connectedbefore\n" therefore matches.
                if (result.trim().equals("connectedbefore"))
                    Toast.makeText(getActivity(), getString(R.string.socialais_jau_piesaitis), Toast.LENGTH_LONG).show();
                else
                    try {
                        JSONObject jObject = new JSONObject(result);
                        // A JSON reply without "id", or with id 0 or below, counts as failure. For
                        // example, {"id":42,...} becomes the new userData, while {"error":1} shows
                        // the check-your-account toast.
                        int signUpResult = jObject.has("id") ? jObject.getInt("id") : 0;

                        if (signUpResult > 0) {
                            // userData is a static field of RPPApplication, so this replaces the
                            // profile for every screen that reads getUserField.
                            app.userData = jObject;

                            Toast.makeText(getActivity(), getString(R.string.sasaiste_veiksmiga), Toast.LENGTH_SHORT).show();

                            onButtonPressed(Uri.parse(Constants.CLOSEFAGMENTGOMAIN));
                        }
                        else
                            Toast.makeText(getActivity(), getString(R.string.parbaudiet_socialo), Toast.LENGTH_LONG).show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getString(R.string.parbaudiet_socialo), Toast.LENGTH_LONG).show();
                    }
            }
        }
    }

    private void proceedWithLogin(int provider, String access_token) {
        // send the token to the server to link the social account with the user
        new CombineSocial().execute("provider="+provider+"&token="+Uri.encode(access_token));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK, data must be non-null and carry provider and access_token. A missing
        // provider defaults to PROVIDER_NONE.
        if (requestCode == Constants.REQUEST_LOGIN) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // With RESULT_OK, data must not be null. getIntExtra falls back to
                    // PROVIDER_NONE, but a missing token arrives as null.
                    int provider = data.getIntExtra(Constants.EXTRA_PROVIDER, Constants.PROVIDER_NONE);
                    String access_token = data.getStringExtra(Constants.EXTRA_ACCESS_TOKEN);

                    proceedWithLogin(provider, access_token);

                    break;
            }
        }
        else if (requestCode == Constants.LANGUAGE_CHANGE_REQUEST) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    onButtonPressed(Uri.parse(Constants.LANGUAGE_CHANGED));
                    break;
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private class DownloadJSONPhotoCount extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Unlike the report list, this request sends no lang parameter.
                return app.downloadUrl(Constants.COMMONREQUESTS + "?photocount=1");
            } catch (IOException e) {
                e.printStackTrace();
                // A failed download shows "(0)" instead of an error.
                return "0";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // trim removes the newline that downloadUrl appends, so a reply of "7\n" shows as
            // "(7)".
            photoCountLabel.setText("(" + result.trim() + ")");
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
