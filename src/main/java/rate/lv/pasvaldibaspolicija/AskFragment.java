/*
 * Shows a question form prefilled with the stored user's first name, surname, phone and email,
 * checks the input when the send button is pressed, and posts it as JSON in the background. The
 * click listener checks the fields in a fixed order and stops at the first failing group. When all
 * checks pass it opens a progress dialog, builds the JSON object and starts PostMessage.
 * PostMessage's onPostExecute dismisses that dialog and, on success, asks the hosting activity
 * through OnFragmentInteractionListener to close the screen, so the host must implement that
 * interface.
 */
package rate.lv.pasvaldibaspolicija;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AskFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    public RPPApplication app;

    private EditText vardsField;
    private EditText uzvardsField;
    private EditText telefonsField;
    private EditText epastsField;
    private EditText questionField;
    private Button sendButton;

    public AskFragment() {
        // Required empty public constructor
    }

    /**
     * The two strings go into the arguments bundle, so they survive the fragment being recreated;
     * onCreate reads them back from there.
     */
    public static AskFragment newInstance(String param1, String param2) {
        AskFragment fragment = new AskFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is looked up once here because onCreateView and the background
        // task both call it; the cast fails if the app runs under a different Application class.
        app = ((RPPApplication) getActivity().getApplication());
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // A host activity that does not implement OnFragmentInteractionListener makes this cast
        // throw ClassCastException as the fragment is created.
        mListener = (OnFragmentInteractionListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ask, container, false);

        vardsField = view.findViewById(R.id.vards);
        uzvardsField = view.findViewById(R.id.uzvards);
        telefonsField = view.findViewById(R.id.telefons);
        epastsField = view.findViewById(R.id.epasts);
        questionField = view.findViewById(R.id.question);
        sendButton = view.findViewById(R.id.registerbutton);

        sendButton.setOnClickListener(sendListener);

        // Each field has its own try, so a key missing from the stored user leaves only that field
        // empty while the others are still prefilled.
        try {
            vardsField.setText(app.getUserField("firstname"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            uzvardsField.setText(app.getUserField("surname"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            telefonsField.setText(app.getUserField("phone"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            epastsField.setText(app.getUserField("email"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }


    /**
     * Forwards the URI to the host activity and does nothing when no listener was set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Checks run in this order: name present, then at least one of email or phone, then each
     * contact that was entered must be valid, then a question of at least 20 characters. For
     * example, a 19-character question shows the zina_par_isu toast and nothing is sent.
     */
    private View.OnClickListener sendListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (!vardsField.getText().toString().isEmpty()) {
                if (epastsField.getText().toString().isEmpty() && telefonsField.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), R.string.ludzam_epastu_un_vai_telefonu, Toast.LENGTH_LONG).show();
                } else {
                    // Both contact checks run before this flag is read, so an invalid email and an
                    // invalid phone each show their own toast in one press.
                    boolean pareizi = true;
                    if (!epastsField.getText().toString().isEmpty() && !Constants.isValidEmail(epastsField.getText().toString())) {
                        Toast.makeText(getActivity(), R.string.nederigs_lauks_epasts, Toast.LENGTH_LONG).show();
                        pareizi = false;
                    }
                    if (!telefonsField.getText().toString().isEmpty() && !Constants.isValidPhone(telefonsField.getText().toString())) {
                        Toast.makeText(getActivity(), R.string.nederigs_lauks_telefons, Toast.LENGTH_LONG).show();
                        pareizi = false;
                    }
                    if (pareizi) {
                        if (!questionField.getText().toString().isEmpty()) {
                            if (questionField.getText().toString().length() >= 20) {
                                JSONObject jo = new JSONObject();
                                try {
                                    // The dialog is kept in a field rather than a local so that
                                    // PostMessage.onPostExecute can dismiss it when the request
                                    // ends.
                                    progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setMessage(getString(R.string.notiek_datu_parsutisana));
                                    progressDialog.show();

                                    jo.put("firstname", vardsField.getText().toString());
                                    jo.put("surname", uzvardsField.getText().toString());
                                    jo.put("phone", telefonsField.getText().toString());
                                    jo.put("email", epastsField.getText().toString());
                                    jo.put("question", questionField.getText().toString());
                                    // The five form values are put even when empty, as empty
                                    // strings, and the device's secure Android ID is added
                                    // alongside them.
                                    jo.put("deviceid", Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));

                                    // The JSON travels to the task as a string, and doInBackground
                                    // passes it as params[0] to postDownloadJSON.
                                    new PostMessage().execute(jo.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.zina_par_isu, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.ludzam_ierakstit_jautajumu, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                Toast.makeText(getActivity(), R.string.ludzam_noradit_vardu, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Shared between the click listener, which creates and shows it, and PostMessage, which
     * dismisses it.
     */
    private ProgressDialog progressDialog;

    private class PostMessage extends AsyncTask<String, Void, String> {

        /**
         * Runs off the main thread and returns the server's reply text for onPostExecute.
         */
        protected String doInBackground(String... params) {
            try {
                // An IOException turns into "0", which onPostExecute reports as not sent and
                // keeps the form.
                return app.postDownloadJSON(Constants.WITHOUTLOGINREQUESTS + "?askquestion=1", params[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return "0";
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(String result) {
            // The screen was left while the request ran.
            if (getActivity() == null) return;
            // The dialog is dismissed before the result is checked, so both failure and success
            // clear it.
            progressDialog.dismiss();
            // "0" is the failure marker from doInBackground, so a server reply of exactly "0" is
            // also reported as a send error.
            if (result.equals("0")) {
                Toast.makeText(getActivity(), R.string.nosutisanas_kluda, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(getActivity(), R.string.paldies_par_zinu, Toast.LENGTH_LONG).show();
            // On success the host receives the close URI; the form fields themselves are not
            // cleared here.
            onButtonPressed(Uri.parse( Constants.CLOSEFAGMENTGOMAIN ));
        }
    }
}
