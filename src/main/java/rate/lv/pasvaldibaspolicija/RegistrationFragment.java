/*
 * Registers a new user with a form, or signs one in through SocialSignInActivity, and then tells
 * the hosting activity that registration is done. Focus changes on the username and email fields
 * start background checks whose numeric replies are stored in validUsername and validEmail. The
 * submit handler reads those stored values, so a check must have finished before submit can pass.
 * Both the form post (GoForRegistration) and the social path (proceedWithLogin, then
 * DownloadUserData) end the same way: the reply JSON becomes RPPApplication.userData, the provider
 * and hashid go to the "connecteduser" preferences, and REGISTERDONE is sent through
 * onFragmentInteraction.
 */
package rate.lv.pasvaldibaspolicija;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RegistrationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RegistrationFragment extends Fragment {

    /**
     * The hosting activity, cast in onCreate. An activity that does not implement
     * OnFragmentInteractionListener makes onCreate throw ClassCastException.
     */
    private OnFragmentInteractionListener mListener;
    public RPPApplication app;

    private EditText registernameField;
    private EditText registersurnameField;
    private EditText registerusernameField;
    private EditText registeremailField;
    private EditText registerphoneField;
    private EditText registerpasswordField;
    private EditText registerpassword2Field;

    // 0 = valid, 1 = already in use, anything else = invalid
    private int validUsername=2;
    /**
     * Both values start at 2, so submit is refused until a server check has replied 0 for the
     * current session.
     */
    private int validEmail=2;

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public RegistrationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RegistrationFragment.
     */
    public static RegistrationFragment newInstance(String param1, String param2) {
        // The parameters go into the arguments Bundle rather than fields, so onCreate can read
        // them back after the framework recreates the fragment.
        RegistrationFragment fragment = new RegistrationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be RPPApplication.
        app = (RPPApplication) getActivity().getApplication();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        mListener = (OnFragmentInteractionListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root of fragment_registration must be a ScrollView, or this cast fails.
        ScrollView registerView = (ScrollView) inflater.inflate(R.layout.fragment_registration, container, false);

        registernameField = registerView.findViewById(R.id.registername);
        registersurnameField = registerView.findViewById(R.id.registersurname);
        registerusernameField = registerView.findViewById(R.id.registerusername);
        registeremailField = registerView.findViewById(R.id.registeremail);
        registerphoneField = registerView.findViewById(R.id.registerphone);
        registerpasswordField = registerView.findViewById(R.id.registerpassword);
        registerpassword2Field = registerView.findViewById(R.id.registerpassword2);

        Button registerbutton = registerView.findViewById(R.id.registerbutton);
        // registercomplete is a field initialised when the fragment is constructed, so it already
        // exists here.
        registerbutton.setOnClickListener( registercomplete );

        registerView.findViewById(R.id.socialbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-in result comes back through onActivityResult under REQUEST_LOGIN.
                startActivityForResult(new Intent(getActivity(), SocialSignInActivity.class), Constants.REQUEST_LOGIN);
            }
        });

        // hasFocus is not checked, so a check starts both when the field gains focus and when it
        // loses it. Each check uses the text at that moment, and whichever reply arrives last sets
        // validUsername.
        registerusernameField.setOnFocusChangeListener( new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                    // Uri.encode keeps the value a single query parameter. For example, "a b&c" is
                    // sent as "a%20b%26c".
                    new testUsername().execute(Constants.WITHOUTLOGINREQUESTS + "?checkusername="+Uri.encode(registerusernameField.getText().toString()));
            }
        });
        registeremailField.setOnFocusChangeListener( new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                new testEmail().execute(Constants.WITHOUTLOGINREQUESTS + "?checkemail="+Uri.encode(registeremailField.getText().toString()));
            }
        });

        return registerView;
    }


    /**
     * Checks run in a fixed order and stop at the first failure: all seven fields non-empty, then
     * the username, the email, the password length and the password match. Each failure focuses
     * the relevant field and shows a toast.
     */
    private View.OnClickListener registercomplete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if( !registernameField.getText().toString().isEmpty() && !registersurnameField.getText().toString().isEmpty() && !registerusernameField.getText().toString().isEmpty() && !registeremailField.getText().toString().isEmpty() && !registerphoneField.getText().toString().isEmpty() && !registerpasswordField.getText().toString().isEmpty() && !registerpassword2Field.getText().toString().isEmpty() ){
                // Clearing focus fires the focus listener and starts a fresh check. That check
                // runs asynchronously, so this click still reads the earlier validUsername and
                // validEmail values.
                if( registerusernameField.hasFocus() ){registerusernameField.clearFocus();}
                if( registeremailField.hasFocus() ){registeremailField.clearFocus();}

                if( validUsername==0 ){
                    if( validEmail==0 ){
                        // The password needs at least 8 characters. "abcdefg" (7) is rejected and
                        // "abcdefgh" (8) passes.
                        if( registerpasswordField.getText().toString().length()>7 ){
                            if( registerpasswordField.getText().toString().equals(registerpassword2Field.getText().toString()) ){

                                // These keys are the field names the registration endpoint
                                // receives. The password is sent as typed.
                                JSONObject userData = new JSONObject();
                                try {
                                    userData.put("firstname",registernameField.getText().toString());
                                    userData.put("surname",registersurnameField.getText().toString());
                                    userData.put("phone",registerphoneField.getText().toString());
                                    userData.put("email",registeremailField.getText().toString());
                                    userData.put("username",registerusernameField.getText().toString());
                                    userData.put("password",registerpasswordField.getText().toString());

                                    // PROVIDER_STANDALONE is stored before the post. After success, the
                                    // preferences save RPPApplication.getProvider() together with
                                    // the returned hashid.
                                    RPPApplication.setAccessToken(Constants.PROVIDER_STANDALONE,"anything");
                                    // The post runs off the UI thread. Its reply is handled in
                                    // GoForRegistration.onPostExecute.
                                    new GoForRegistration().execute( userData.toString() );
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }else{
                                Toast.makeText(getActivity(), getResources().getString(R.string.paroles_nesakrit), Toast.LENGTH_LONG).show();
                                // On a mismatch both fields are emptied, so the user retypes the
                                // password and its confirmation.
                                registerpasswordField.setText("");
                                registerpassword2Field.setText("");
                                registerpasswordField.requestFocus();
                            }
                        }else{
                            Toast.makeText(getActivity(), getResources().getString(R.string.paroles_min_garums_8_simboli), Toast.LENGTH_LONG).show();
                            registerpasswordField.requestFocus();
                        }
                    }else{
                        // Only 1 means taken. Any other non-zero value, including the 2 produced
                        // by a failed check, is shown as invalid.
                        if( validEmail==1 ){
                            registeremailField.requestFocus();
                            Toast.makeText(getActivity(), getResources().getString(R.string.epasts_jau_izmantots), Toast.LENGTH_LONG).show();
                        }else{
                            registeremailField.requestFocus();
                            Toast.makeText(getActivity(), getResources().getString(R.string.epasts_nav_derigs), Toast.LENGTH_LONG).show();
                        }
                    }
                }else{
                    if( validUsername==1 ){
                        registerusernameField.requestFocus();
                        Toast.makeText(getActivity(), getResources().getString(R.string.lietotajvards_jau_izmantojas), Toast.LENGTH_LONG).show();
                    }else{
                        registerusernameField.requestFocus();
                        Toast.makeText(getActivity(), getResources().getString(R.string.lietotajvards_nav_derigs), Toast.LENGTH_LONG).show();
                    }
                }

            }else{
                // makeText accepts the resource id directly, so no getString call is needed here.
                Toast.makeText(getActivity(), R.string.ludzu_aizpildiet_visu, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Forwards to the activity. The null guard covers calls made before onCreate has set
     * mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Asks the server whether the username is usable. The reply text is parsed as one of the codes
     * described at validUsername.
     */
    private class testUsername extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            try {
                return RPPApplication.downloadUrl(url[0]);
            } catch (IOException e) {
                e.printStackTrace();
                // A network failure yields "2", so the username counts as invalid instead of
                // staying at its previous value.
                return "2";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The screen was left while the request ran.
            if (getActivity() == null) return;
            // The reply is expected to be a bare integer. trim removes surrounding whitespace such
            // as a trailing newline before parsing.
            validUsername = Integer.parseInt( result.trim() );

            // A toast appears only once the user has left the field, so a check started on focus
            // gain does not interrupt typing. Code 0 and any code other than 1 or 2 show nothing.
            if( !registerusernameField.hasFocus() ){
                if( validUsername==1 ){
                    Toast.makeText(getActivity(), getResources().getString(R.string.lietotajvards_jau_izmantojas), Toast.LENGTH_LONG).show();
                }else if( validUsername==2 ){
                    Toast.makeText(getActivity(), getResources().getString(R.string.lietotajvards_nav_derigs), Toast.LENGTH_LONG).show();
                }
            }

        }
    }
    /**
     * Same flow as testUsername, but for the email field and validEmail.
     */
    private class testEmail extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            try {
                return RPPApplication.downloadUrl(url[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return "2";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The screen was left while the request ran.
            if (getActivity() == null) return;

            // The result is stored even while the field still has focus, so submit can use it
            // later.
            validEmail = Integer.parseInt( result.trim() );

            // As with the username, the toast is deferred until the user has moved out of the
            // field.
            if( !registeremailField.hasFocus() ){
                if( validEmail==1 ){
                    Toast.makeText(getActivity(), getResources().getString(R.string.epasts_jau_izmantots), Toast.LENGTH_LONG).show();
                }else if( validEmail==2 ){
                    Toast.makeText(getActivity(), getResources().getString(R.string.epasts_nav_derigs), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * The provider and token are stored in RPPApplication before the user record is requested from
     * REGISTRATIONLINK.
     */
    private void proceedWithLogin(int authProvider, String authtoken) {
        RPPApplication.setAccessToken(authProvider,authtoken);
        new DownloadUserData().execute( Constants.REGISTRATIONLINK );
    }

    @Override
    public void onActivityResult(int requestCodeInt, int resultCodeInt, Intent data) {
        // REQUEST_LOGIN carries the sign-in result. provider defaults to PROVIDER_NONE and the token
        // to null when the extras are absent. Other codes go to the superclass.
        if (requestCodeInt == Constants.REQUEST_LOGIN ) {
            if (resultCodeInt == Activity.RESULT_OK){
                // Only a RESULT_OK reply reaches here. A cancelled sign-in leaves the form
                // unchanged.
                int providerInt = data.getIntExtra(Constants.EXTRA_PROVIDER, Constants.PROVIDER_NONE);
                String authtoken = data.getStringExtra(Constants.EXTRA_ACCESS_TOKEN);
                proceedWithLogin(providerInt,authtoken);
            }
        } else {
            super.onActivityResult(requestCodeInt, resultCodeInt, data);
        }
    }

    /**
     * Loads the user record after sign-in. An IOException leaves the result empty, which the JSON
     * parse rejects.
     */
    private class DownloadUserData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            String userJson = "";
            try {
                userJson=RPPApplication.downloadUrl( url[0] );
            } catch (IOException e) {
            }
            return userJson;
        }

        @Override
        protected void onPostExecute(String result) {
            // The screen was left while the request ran.
            if (getActivity() == null) return;

            // Defaults to 0, so a reply without an "id" key is accepted. Only an explicit -1 shows
            // the blokets_konts message.
            int id=0;

            try {
                JSONObject j = new JSONObject(result);
                if (j.has("id")) {
                    id = j.getInt("id");
                }

                if( id!=-1 ) {
                    RPPApplication.userData = j;
                    // Runs only after userData has been replaced with this reply.
                    RPPApplication.setAccessTokenHash();
                    SharedPreferences.Editor userPreferences = getActivity().getSharedPreferences("connecteduser",Context.MODE_PRIVATE).edit();
                    userPreferences.putInt(Constants.PREF_AUTH_PROVIDER, RPPApplication.getProvider());
                    // If "hashid" is missing, getString throws, and apply and the REGISTERDONE
                    // notification are both skipped.
                    userPreferences.putString(Constants.PREF_AUTH_TOKEN, RPPApplication.userData.getString("hashid"));
                    userPreferences.apply();

                    // The activity receives REGISTERDONE through onFragmentInteraction.
                    onButtonPressed( Uri.parse(Constants.REGISTERDONE) );
                }else{
                    Toast.makeText(getActivity(), getResources().getString(R.string.blokets_konts), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // This runs whether or not the block above succeeded. It reads whatever userData
                // now holds, so an empty hashid shows the parbaudiet_socialo toast.
                if( RPPApplication.getUserField("hashid").equals("") ){
                    Toast.makeText(getActivity(), getResources().getString(R.string.parbaudiet_socialo), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Posts the form JSON to REGISTRATIONLINK with simple=1. The reply is handled like
     * DownloadUserData's, apart from the final toast.
     */
    private class GoForRegistration extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            try {
                return RPPApplication.postDownloadJSON( Constants.REGISTRATIONLINK + "?simple=1", url[0]);
            } catch (IOException e) {
                e.printStackTrace();
                // "0" is not a JSON object, so parsing it below throws JSONException and nothing
                // is saved. The hashid check then decides whether the error toast appears.
                return "0";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The screen was left while the request ran.
            if (getActivity() == null) return;

            // As in DownloadUserData, a missing "id" counts as 0 and only -1 blocks.
            int id=0;

            try {
                JSONObject j = new JSONObject(result);

                if (j.has("id")) {
                    id = j.getInt("id");
                }

                // A -1 id leaves userData untouched, so the hashid check below reads the earlier
                // user record.
                if( id!=-1 ) {
                    RPPApplication.userData = j;
                    RPPApplication.setAccessTokenHash();
                    SharedPreferences.Editor userPreferences = getActivity().getSharedPreferences("connecteduser",Context.MODE_PRIVATE).edit();
                    userPreferences.putInt(Constants.PREF_AUTH_PROVIDER, RPPApplication.getProvider());
                    userPreferences.putString(Constants.PREF_AUTH_TOKEN, RPPApplication.userData.getString("hashid"));
                    userPreferences.apply();

                    onButtonPressed( Uri.parse(Constants.REGISTERDONE) );
                }else{
                    Toast.makeText(getActivity(), getResources().getString(R.string.blokets_konts), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // An empty hashid after the post shows notikusi_kluda_registarcija rather than the
                // social sign-in message.
                if( RPPApplication.getUserField("hashid").equals("") ){
                    Toast.makeText(getActivity(), R.string.notikusi_kluda_registarcija, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called with REGISTERDONE once a user record has been saved.
         */
        public void onFragmentInteraction(Uri uri);
    }

}
