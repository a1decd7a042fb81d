/*
 * Shows the signed-in user's profile for editing, sends the changes to the server, and can delete
 * the account. onCreate takes the application object and casts the host activity to
 * OnFragmentInteractionListener; onCreateView inflates the form, binds and prefills the fields
 * from RPPApplication.getUserField, and wires the save and delete buttons. Saving validates first
 * name, surname, email, phone and passwords in that order, then posts a JSON body through
 * GoForProfileEditing. Deleting asks for confirmation, then posts the stored
 * RPPApplication.userData through GoForProfileDeleting. Both tasks read the server reply on the
 * main thread and report success to the host as a Uri built from a Constants action string.
 */
package rate.lv.pasvaldibaspolicija;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activities that contain this fragment must implement the
 * {@link EditProfileFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link EditProfileFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class EditProfileFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onCreateView and read by the save listener, by checkingPasswords and by the edit
     * task's reply handling.
     */
    private EditText firstnameField;
    private EditText surnameField;
    private EditText telefonsField;
    private EditText epastsField;
    private EditText oldpasswordField;
    private EditText registerpasswordField;
    private EditText registerpassword2Field;
    public RPPApplication app;

    /**
     * Holds the host activity itself, so outcomes such as a saved or deleted profile are delivered
     * to it through onButtonPressed.
     */
    private OnFragmentInteractionListener mListener;

    public EditProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment EditProfileFragment.
     */
    public static EditProfileFragment newInstance(String param1, String param2) {
        // The values go into the argument Bundle, which Android keeps with the fragment, so
        // onCreate can read them again after the fragment is recreated.
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (RPPApplication)getActivity().getApplication();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The cast throws ClassCastException right here if the host activity does not implement
        // the listener.
        mListener = (OnFragmentInteractionListener)getActivity();
    }

    /**
     * All three fields empty means no password change and passes. The length message appears when
     * any of the three is 7 characters or fewer; otherwise the match check runs.
     * On a mismatch both new fields are cleared and the first gets focus.
     */
    public boolean checkingPasswords(){
        if (oldpasswordField.getText().toString().isEmpty() && registerpasswordField.getText().toString().isEmpty() && registerpassword2Field.getText().toString().isEmpty()){
            return true;
        }
        // Example: the old field is empty and both new fields hold "password1". The old length 0
        // is 7 or less, so the length message shows and false is returned; a new password cannot
        // be set without the old one.
        if (oldpasswordField.getText().toString().length()<=7 || registerpasswordField.getText().toString().length()<=7 ||  registerpassword2Field.getText().toString().length()<=7){
            Toast.makeText(getActivity(), R.string.parolei_jabut_vismaz_8, Toast.LENGTH_LONG).show();
        } else {
            // Only the two new fields are compared; the old password is checked by the server,
            // whose status 1 reply is handled in GoForProfileEditing.
            if (registerpasswordField.getText().toString().equals(registerpassword2Field.getText().toString())) {
                return true;
            } else {
                Toast.makeText(getActivity(), R.string.jauna_parole_un_apst_nesakrit, Toast.LENGTH_LONG).show();
                registerpasswordField.setText("");
                registerpassword2Field.setText("");
                registerpasswordField.requestFocus();
            }
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout root must be a ScrollView, or this cast throws.
        ScrollView view = (ScrollView) inflater.inflate(R.layout.fragment_edit_profile, container, false);
        Button saveButton = view.findViewById(R.id.registerbutton);
        // The listener is set before the fields are looked up below, but it only runs on a click
        // after onCreateView has returned, when all fields are assigned.
        saveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order, and the first failure shows its own message and
                // stops; nothing is sent unless all five pass.
                if (Constants.isValidValue(firstnameField.getText().toString(), false)){
                    if (Constants.isValidValue(surnameField.getText().toString(), false)){
                        if (Constants.isValidEmail(epastsField.getText().toString())) {
                            if (Constants.isValidPhone(telefonsField.getText().toString())) {
                                if (checkingPasswords()){
                                    // Both password keys are always sent. When the three password
                                    // fields were left empty they go as empty strings, which
                                    // checkingPasswords accepts as no password change.
                                    JSONObject jsonObj = new JSONObject();
                                    try {
                                        jsonObj.put("firstname", firstnameField.getText().toString());
                                        jsonObj.put("surname", surnameField.getText().toString());
                                        jsonObj.put("phone", telefonsField.getText().toString());
                                        jsonObj.put("email", epastsField.getText().toString());
                                        jsonObj.put("oldpassword", oldpasswordField.getText().toString());
                                        jsonObj.put("password", registerpasswordField.getText().toString());
                                        new GoForProfileEditing().execute(jsonObj.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.nederigs_lauks_telefons, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.nederigs_lauks_epasts, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.obligati_noradit_uzvardu, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.obligati_noradit_vardu, Toast.LENGTH_LONG).show();
                }
            }
        });

        firstnameField = view.findViewById(R.id.firstname);
        surnameField = view.findViewById(R.id.surname);
        telefonsField = view.findViewById(R.id.telefons);
        epastsField = view.findViewById(R.id.epasts);
        oldpasswordField = view.findViewById(R.id.oldpassword);
        registerpasswordField = view.findViewById(R.id.registerpassword);
        registerpassword2Field = view.findViewById(R.id.registerpassword2);

        // Deleting profile
        Button deleteProfileButton = view.findViewById(R.id.deleteprofile);
        deleteProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startProfileDeletion();
            }
        });

        // Each field has its own try, so a field that getUserField cannot read keeps its layout
        // text while the others are still filled.
        try {
            firstnameField.setText(RPPApplication.getUserField("firstname"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            surnameField.setText(RPPApplication.getUserField("surname"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            telefonsField.setText(RPPApplication.getUserField("phone"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            epastsField.setText(RPPApplication.getUserField("email"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The username is only displayed; it is not among the values sent when saving.
        TextView usernameTextView = view.findViewById(R.id.usernamelabel);
        try {
            usernameTextView.setText(RPPApplication.getUserField("username"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Does nothing if no listener was set; in this class mListener is the host activity taken in
     * onCreate.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    /**
     *  ************ DELETING PROFILE ***************
     */

    private void startProfileDeletion() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.really_delete)
                .setMessage(R.string.are_you_sure_full)
                .setNegativeButton(R.string.button_no, null)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        continueProfileDeletion();
                    }
                }).create().show();
    }

    private void continueProfileDeletion() {
        // The request body is the whole user JSON held in RPPApplication.userData, not the current
        // contents of the form fields.
        new GoForProfileDeleting().execute(RPPApplication.userData.toString());
    }

    /**
     * doInBackground runs the network call off the main thread, and onPostExecute handles the
     * reply on the main thread, where toasts and view changes are allowed.
     */
    private class GoForProfileDeleting extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            try {
                Log.e("SENDING", params[0]);
                return RPPApplication.postDownloadJSON(Constants.DELETEPROFILELINK, params[0]);
            } catch (IOException e) {
                e.printStackTrace();
                // A network failure is mapped to "0", so it shows the same error as a server reply
                // of 0.
                return "0";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The screen was left while the request ran.
            if (getActivity() == null) return;
            Log.e("RESPONSE", result);
            // A digits-only reply is a status: 0 is an error, and 1 means deleted, so the host
            // gets PROFILEDELETED. Any other number, such as 2, matches no case and shows nothing,
            // and any non-numeric reply is treated as an error.
            if (Constants.isInteger(result)){
                int status = Integer.parseInt(result);
                switch (status) {
                    case 0:
                        Toast.makeText(getActivity(), R.string.error_deleting, Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        Toast.makeText(getActivity(), R.string.user_deleted, Toast.LENGTH_LONG).show();
                        onButtonPressed(Uri.parse(Constants.PROFILEDELETED));
                        break;
                }

            } else {
                Toast.makeText(getActivity(), R.string.error_deleting, Toast.LENGTH_LONG).show();
            }

        }
    }

    private class GoForProfileEditing extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {
            try {
                return RPPApplication.postDownloadJSON(Constants.EDITPROFILEDATA, params[0]);
            } catch (IOException e) {
                e.printStackTrace();
                // As with deletion, an IOException becomes "0" and shows the edit error message.
                return "0";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The screen was left while the request ran.
            if (getActivity() == null) return;
            Log.e("RESPONSE", result);
            // A digits-only reply is a status: 0 is an edit error, and 1 means the old password
            // was rejected, so that field is cleared and focused; other numbers show nothing. Any
            // other reply must be the updated user as JSON.
            if (Constants.isInteger(result)){
                int status = Integer.parseInt(result);
                switch (status) {
                    case 0:
                        Toast.makeText(getActivity(), R.string.notikusi_kluda_redigesana, Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        Toast.makeText(getActivity(), R.string.veca_parole_nav_pareiza, Toast.LENGTH_LONG).show();
                        oldpasswordField.requestFocus();
                        oldpasswordField.setText("");
                        break;
                }

            } else {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // The id defaults to 0 when the key is absent, so a reply without "id" is
                    // accepted as a saved profile. Only an id of exactly -1 shows the
                    // blokets_konts message and keeps the old data.
                    int id_user = 0;
                    if (jsonObj.has("id")){
                        id_user=jsonObj.getInt("id");
                    }
                    if (id_user!=-1) {
                        // Replacing the shared user JSON means later getUserField calls and a
                        // later delete request use the server's updated values.
                        RPPApplication.userData = jsonObj;

                        onButtonPressed(Uri.parse(Constants.PROFILESAVEDBACKTOMY));
                    } else {
                        Toast.makeText(getActivity(), R.string.blokets_konts, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.notikusi_kluda_redigesana, Toast.LENGTH_LONG).show();
                }

            }

            try {
                RPPApplication.getUserField("hashid").equals("");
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
         * Receives a Uri parsed from a Constants action string; this class sends PROFILEDELETED
         * after deletion and PROFILESAVEDBACKTOMY after a successful save.
         */
        void onFragmentInteraction(Uri uri);
    }
}
