package rate.lv.pasvaldibaspolicija;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LoginFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class LoginFragment extends Fragment {
    private static final String TAG = "LoginFragment";

    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    private EditText loginusernameEdit;
    private EditText loginpasswordEdit;
    public RPPApplication app;

    private OnFragmentInteractionListener mListener;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LoginFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static LoginFragment newInstance(String param1, String param2) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the application class to be RPPApplication. Otherwise the cast throws.
        app = (RPPApplication)getActivity().getApplication();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The host activity must implement OnFragmentInteractionListener, or this cast throws
        // ClassCastException.
        mListener = (OnFragmentInteractionListener)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        ScrollView view = (ScrollView)inflater.inflate(R.layout.fragment_login, container, false);

        Button loginButton = view.findViewById(R.id.registerbutton);
        loginButton.setOnClickListener(loginListener);

        loginusernameEdit = view.findViewById(R.id.loginusername);
        loginpasswordEdit = view.findViewById(R.id.loginpassword);

        Button forgotButton = view.findViewById(R.id.forgotbutton);
        forgotButton.setOnClickListener(forgotpasswordlistener);

        view.findViewById(R.id.socialbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), SocialSignInActivity.class), Constants.REQUEST_LOGIN);
            }
        });

        return view;
    }


    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    private View.OnClickListener forgotpasswordlistener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setTitle(R.string.atjaunot_paroli);
            alert.setMessage(R.string.ievadiet_epastu_ar_ko);

            final EditText input = new EditText(getActivity());
            alert.setView(input);

            alert.setPositiveButton(R.string.button_atjaunot, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    // An empty entry is still sent to the server.
                    if (value!=null) {
                        new RestorePasswordTry().execute(value);
                    }
                }
            });

            alert.setNegativeButton(R.string.button_aizvert, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();

        }
    };

    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Both fields must be non-empty before any request is sent. Whitespace alone counts as
            // filled.
            if (loginusernameEdit.getText().toString().isEmpty() || loginpasswordEdit.getText().toString().isEmpty()) {
                Toast.makeText(getActivity(), R.string.ludzam_autorizacijas_datus, Toast.LENGTH_LONG).show();
            } else {
                JSONObject loginData = new JSONObject();

                try {
                    loginData.put("loginname", loginusernameEdit.getText().toString());
                    loginData.put("password", loginpasswordEdit.getText().toString());
                    // Records PROVIDER_STANDALONE before the request is sent. The success handler
                    // stores RPPApplication.getProvider() next to the hashid.
                    RPPApplication.setAccessToken(Constants.PROVIDER_STANDALONE, "anything");
                    new GoForLogin().execute(loginData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    };


    /**
     * Stores the provider and token returned by an external sign-in, then fetches the registration
     * data.
     */
    private void proceedWithLogin(int provider, String token) {
        RPPApplication.setAccessToken(provider, token);
        new DownloadUserData().execute(Constants.REGISTRATIONLINK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only REQUEST_LOGIN is handled here. A missing provider extra becomes PROVIDER_NONE.
        if (requestCode == Constants.REQUEST_LOGIN) {
            if(resultCode == Activity.RESULT_OK){
                proceedWithLogin(data.getIntExtra(Constants.EXTRA_PROVIDER, Constants.PROVIDER_NONE), data.getStringExtra(Constants.EXTRA_ACCESS_TOKEN));
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class DownloadUserData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // Stays empty when the download fails, which the JSON parse below rejects.
            String userJson = "";
            // params comes from the execute() call: params[0] is the url.
            try {
                userJson = RPPApplication.downloadUrl(urls[0]);
            } catch (IOException e) {
                // Unable to load URL. Strange..:)
            }
            return userJson;
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // The screen was left while the request ran.
            if (getActivity() == null) return;
            JSONObject jsonobj;
            try {
                jsonobj = new JSONObject(result);
                int id = 0;
                // A missing "id" counts as 0, so only an explicit -1 is treated as a blocked
                // account.
                if (jsonobj.has("id")) {
                    id = jsonobj.getInt("id");
                }
                // The order here is userData, then the token hash, then the saved "connecteduser"
                // preferences, then "REGISTERDONE" to the host. A missing "hashid" throws
                // JSONException, which skips the save and the notification.
                if (id != -1) {
                    RPPApplication.userData = jsonobj;
                    RPPApplication.setAccessTokenHash();
                    // pēc preferences saglabājam lietotāja IDX - code + provider
                    SharedPreferences.Editor editor;
                    editor = getActivity().getSharedPreferences("connecteduser", Context.MODE_PRIVATE).edit();
                    editor.putInt(Constants.PREF_AUTH_PROVIDER, RPPApplication.getProvider());
                    editor.putString(Constants.PREF_AUTH_TOKEN, RPPApplication.userData.getString("hashid"));
                    editor.apply();

                    onButtonPressed(Uri.parse(Constants.REGISTERDONE));
                } else {
                    Toast.makeText(getActivity(), R.string.blokets_konts, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs whatever the outcome above. An empty hashid in the current user data shows the
            // social-account hint.
            try {
                if (RPPApplication.getUserField("hashid").equals("")) {
                    Toast.makeText(getActivity(), R.string.parbaudiet_socialo, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    private class GoForLogin extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // urls[0] is the JSON body with the login data
            try {
                // A network failure yields "0". That is not a JSON object, so parsing below
                // throws, and only the hashid check can show a message.
                return RPPApplication.postDownloadJSON(Constants.REQUESTLOGINPAGE, urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "0";
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // The screen was left while the request ran.
            if (getActivity() == null) return;
            JSONObject jsonobj;
            try {
                Log.e("ATBILDE", result);
                jsonobj = new JSONObject(result);
                int id = 0;
                if (jsonobj.has("id")) {
                    id = jsonobj.getInt("id");
                }
                if (id != -1) {
                    RPPApplication.userData = jsonobj;
                    RPPApplication.setAccessTokenHash();
                    // pēc preferences saglabājam lietotāja IDX - code + provider
                    SharedPreferences.Editor editor;
                    editor = getActivity().getSharedPreferences("connecteduser", Context.MODE_PRIVATE).edit();
                    editor.putInt(Constants.PREF_AUTH_PROVIDER, RPPApplication.getProvider());
                    editor.putString(Constants.PREF_AUTH_TOKEN, RPPApplication.userData.getString("hashid"));
                    editor.apply();
                    onButtonPressed(Uri.parse(Constants.REGISTERDONE));
                } else {
                    Toast.makeText(getActivity(), R.string.blokets_konts, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Checks the current user data after the attempt. An empty hashid means the
                // credentials were not accepted.
                if (RPPApplication.getUserField("hashid").equals("")) {
                    Toast.makeText(getActivity(), R.string.kluda_nepareizi_dati, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    private class RestorePasswordTry extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // Stays empty on a network failure, so the toast then shows blank text.
            String reply = "";
            try {
                // The e-mail is URL-encoded as UTF-8 because it travels as a query value.
                reply = RPPApplication.downloadUrl(Constants.WITHOUTLOGINREQUESTS + "?remindpassword="+URLEncoder.encode(urls[0], "UTF-8"));
            } catch (IOException e) {
                // Unable to load URL. Strange..:)
            }
            return reply;
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // The screen was left while the request ran.
            if (getActivity() == null) return;
            // Shows the server's reply text as it is.
            Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        public void onFragmentInteraction(Uri uri);
    }

}
