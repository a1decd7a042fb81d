/*
 * Shows the reports returned by the "myreports=1" request in an expandable list and lets the user
 * act on each one. onCreateView starts DownloadJSONreports, whose onPostExecute parses the reply
 * into loadedItems and attaches a fresh CustomReportsAdapter; that adapter reads loadedItems
 * directly for its count and rows. Each row's JSON is stored as a string tag on the row and its
 * buttons. Click handlers parse that tag back to show the result dialog, open
 * ReportCommentActivity in cancel or comment mode, or swap in MyImagesAndVideos. When
 * ReportCommentActivity returns OK, onActivityResult asks the host activity through
 * OnFragmentInteractionListener to refresh this screen; onCreate must have run first, because it
 * sets app and mListener.
 */
package rate.lv.pasvaldibaspolicija;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyNotificationFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back into mParam1 and mParam2 in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onCreate by casting the host activity, so a host that does not implement
     * OnFragmentInteractionListener makes onCreate throw ClassCastException.
     */
    private OnFragmentInteractionListener mListener;

    public RPPApplication app;
    private ExpandableListViewMy reportsList;
    /**
     * Starts as an empty array, so the adapter reports zero rows until a download succeeds. Each
     * successful parse replaces it whole rather than appending.
     */
    private JSONArray loadedItems = new JSONArray();

    /**
     * Status text shown instead of the server's status for rows whose atcelts is 1. It is loaded
     * in onCreateView, before the download that builds any row can finish.
     */
    private String atceltsWord;

    private CustomReportsAdapter myAdapter;

    public MyNotificationFragment() {}

    /**
     * Arguments go into a Bundle via setArguments, so the framework restores them when it
     * recreates the fragment.
     */
    public static MyNotificationFragment newInstance(String param1, String param2) {
        MyNotificationFragment fragment = new MyNotificationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here because both onCreateView and the background task need the application
        // object to build URLs and download.
        app = (RPPApplication) getActivity().getApplication();

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        mListener = (OnFragmentInteractionListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_notification, container, false);

        reportsList = rootView.findViewById(R.id.listofreports);

        atceltsWord = getString(R.string.canceled);

        // The list is re-requested every time the view is created. With activeLanguage "lv" the
        // URL is COMMONREQUESTS + "?myreports=1&lang=lv".
        new DownloadJSONreports().execute( Constants.COMMONREQUESTS + "?myreports=1&lang="+app.activeLanguage );

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_FOR_CANCEL_REPORT is used by the cancel flow in cancelReportIconClicked, and
        // REQUEST_FOR_COMMENT_REPORT is handled the same way. Only RESULT_OK asks the host to
        // refresh this screen; other result codes are ignored.
        if (requestCode == Constants.REQUEST_FOR_COMMENT_REPORT || requestCode == Constants.REQUEST_FOR_CANCEL_REPORT) {
            // Any result code other than RESULT_OK is ignored, so a cancelled comment or cancel
            // screen leaves the list as it is.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    onButtonPressed(Uri.parse(Constants.LETS_REFRESH_FRAGMENT_MY_NOTIFICATIONS));
                    break;
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Forwards the URI to the host activity; nothing happens if no listener was set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    private class DownloadJSONreports extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            try {
                // An IOException is turned into its text, so onPostExecute receives a non-JSON
                // string that fails the array parse and is shown to the user as a toast.
                return app.downloadUrl(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The screen was left while the request ran.
            if (getActivity() == null) return;
            // A null or empty reply leaves the current list and adapter untouched.
            if (result != null && !result.equals(""))
                try {
                    // The reply must be a top-level JSON array; a JSON object or an error page
                    // throws JSONException and ends in the toast branch.
                    loadedItems = new JSONArray(result);

                    // A new adapter is built for every load. Its internal ArrayAdapter list stays
                    // empty; getCount and getView are overridden to read loadedItems instead.
                    myAdapter = new CustomReportsAdapter(getActivity(), R.layout.myreportitem);
                    reportsList.setAdapter(myAdapter);
                    reportsList.setExpanded(true);
                    myAdapter.notifyDataSetChanged();

                } catch (JSONException e) { // incorrect response, not JSON
                    Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
        }
    }

    /**
     * ArrayAdapter serves only as a base class. Count, ids and rows all come from the enclosing
     * fragment's loadedItems, so a change to that array shows only after notifyDataSetChanged or a
     * new adapter.
     */
    public class CustomReportsAdapter extends ArrayAdapter {

        Context context;
        LayoutInflater layoutInflater;


        public CustomReportsAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
        }

        //---returns the number of records---
        public int getCount() {
            return loadedItems.length();
        }

        //---returns the ID of an item---
        public long getItemId(int position) {
            // The position itself is the id, so ids are not stable when a reload reorders the
            // reports.
            return position;
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        //---returns a row---
        public View getView(int position, View convertView,
                            ViewGroup parent) {

            JSONObject row = null;
            try {
                row = (JSONObject) loadedItems.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A new row view is inflated on every call; the convertView passed in is overwritten,
            // not reused.
            convertView = layoutInflater.inflate(R.layout.myreportitem, null);


            TextView recordLabel = convertView.findViewById(R.id.record_id);
            recordLabel.setText(row.optString("id"));

            TextView dateLabel = convertView.findViewById(R.id.date_label);
            dateLabel.setText(row.optString("datums"));

            // optInt gives 0 when atcelts is missing or not numeric, so such a report is treated
            // as not cancelled here and below.
            if (row.optInt("atcelts") == 1)
                ((TextView) convertView.findViewById(R.id.status_label)).setText(atceltsWord);
            else
                ((TextView) convertView.findViewById(R.id.status_label)).setText(row.optString("status"));

            Button action2button = convertView.findViewById(R.id.action2button);
            // The whole row is serialized into the tag. Click handlers then parse it back, so they
            // do not depend on the position or on loadedItems still holding this row when clicked.
            action2button.setTag(row.toString());
            action2button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    try {
                        JSONObject tagData = new JSONObject((String) view.getTag());
                        showResultDialog(tagData);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Button visibility depends on statusid and atcelts. For statusid 5, the result button
            // shows and the cancel button hides. For statusid 3 with atcelts 0, only the cancel
            // button shows; with atcelts 1, both are hidden.
            if (row.optInt("statusid") == 5) {
                action2button.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.action4button).setVisibility(View.GONE);
            }
            else {
                action2button.setVisibility(View.GONE);

                if (row.optInt("atcelts") == 0) {
                    Button action4button = convertView.findViewById(R.id.action4button);

                    action4button.setVisibility(View.VISIBLE);
                    action4button.setTag(row.toString());

                    action4button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cancelReportIconClicked(view);
                        }
                    });
                }
                else
                    convertView.findViewById(R.id.action4button).setVisibility(View.GONE);
            }

            TextView situationLabel = convertView.findViewById(R.id.situacija_label);
            situationLabel.setText(row.optString("situation"));

            TextView addressLabel = convertView.findViewById(R.id.address_label);
            addressLabel.setText(row.optString("address"));

            // A report that isn't cancelled can still be commented on.
            Button action3button = convertView.findViewById(R.id.action3button);
            // The comment button depends only on atcelts, not on statusid, so it can appear next
            // to either the result button or the cancel button.
            if (row.optInt("atcelts") == 0) {
                action3button.setVisibility(View.VISIBLE);
                action3button.setTag(row.toString());
                action3button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        commentReportIconClicked(view);
                    }
                });
            }
            else
                action3button.setVisibility(View.GONE);

            convertView.setTag(row.toString());
            // A click on the row opens the report's photos and videos.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        JSONObject tagData = new JSONObject((String) view.getTag());
                        // Replaces content_main with the media screen for this report's id. It is
                        // added to the back stack under "startPage", so back returns to this list.
                        getFragmentManager().beginTransaction().replace(R.id.content_main, MyImagesAndVideos.newInstance(tagData.optString("id"), null)).addToBackStack("startPage").commit();
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * The dialog message comes from the report's "rezultats" value.
     */
    private void showResultDialog(JSONObject report) {

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        try {
            // If "rezultats" is missing, getString throws. The message then stays unset, and the
            // dialog still opens with only its close button.
            alertDialog.setMessage(report.getString("rezultats"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.button_aizvert), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();

        return;
    }

    /**
     * Asks for confirmation, then opens ReportCommentActivity in cancel mode with REQUEST_FOR_CANCEL_REPORT.
     * That activity's OK result triggers the refresh in onActivityResult.
     */
    private void cancelReportIconClicked(View v) {

        try {
            final JSONObject selectedRecord = new JSONObject( (String)v.getTag());

            // A yes/no confirmation dialog. "No" has a null listener, so that button just
            // dismisses the dialog and nothing is started.
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.report_action_4)
                    .setNegativeButton(R.string.button_no, null)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent intent = new Intent(getActivity(), ReportCommentActivity.class);
                            intent.putExtra("isCancelMode", true);
                            try {
                                // If "id" is missing or unreadable, the extra is left out but the
                                // activity is still started in cancel mode.
                                intent.putExtra("reportID", selectedRecord.getLong("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            startActivityForResult(intent, Constants.REQUEST_FOR_CANCEL_REPORT);
                        }
                    })
                    .create();

            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return;
    }


    /**
     * Opens ReportCommentActivity in comment mode with REQUEST_FOR_COMMENT_REPORT, which onActivityResult
     * handles like a cancel.
     */
    private void commentReportIconClicked(View v) {
        try {
            JSONObject selectedRecord = new JSONObject((String) v.getTag());
            Intent intent = new Intent(getActivity(), ReportCommentActivity.class);
            intent.putExtra("isCancelMode", false);
            // Unlike the cancel flow, a failing getLong here skips startActivityForResult, because
            // both calls sit in the same try block.
            intent.putExtra("reportID", selectedRecord.getLong("id"));
            startActivityForResult(intent, Constants.REQUEST_FOR_COMMENT_REPORT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the host activity. It receives the URIs this fragment sends for refresh
     * requests.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
