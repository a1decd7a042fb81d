/*
 * Downloads a JSON array of questions and answers and shows it in a list. onCreateView starts
 * DownloadJSONtop10, whose background step parses the server text into loadedItems; onPostExecute
 * then sets a new QuestionListAdapter, which reads loadedItems for its count and for each row's
 * question and answer. loadedItems is the only state the task and the adapter share, and it is
 * written before the adapter exists.
 */
package rate.lv.pasvaldibaspolicija;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the most asked questions with their answers, in the active language.
 */
public class Top10Fragment extends Fragment {
    public RPPApplication app;

    private ExpandableListViewMy myListView;
    /**
     * Set only by the download task; QuestionListAdapter treats null as an empty list.
     */
    private JSONArray loadedItems;

    public Top10Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ((RPPApplication) getActivity().getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top10, container, false);
        myListView = view.findViewById(R.id.top10list);
        // The language code goes into the query as stored, so with activeLanguage "EN" the request
        // ends in "?top10=1&lang=EN".
        new DownloadJSONtop10().execute(Constants.WITHOUTLOGINREQUESTS + "?top10=1&lang=" + app.activeLanguage);
        return view;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    class QuestionListAdapter extends BaseAdapter {
        Context context;

        QuestionListAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            // the download may have failed and left no items
            return loadedItems == null ? 0 : loadedItems.length();
        }

        public Object getItem(int position) {
            return loadedItems.optJSONObject(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // Inflates only when the list gives no recycled row; a recycled row just has its
                // two labels reset.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.top10item, parent, false);
            }
            // optString gives an empty string for a missing key, so an item without an answer
            // shows an empty label.
            JSONObject item = loadedItems.optJSONObject(position);
            ((TextView) row.findViewById(R.id.questionlabel)).setText(item.optString("question"));
            ((TextView) row.findViewById(R.id.answerlabel)).setText(item.optString("answer"));
            return row;
        }
    }

    private class DownloadJSONtop10 extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... urls) {
            try {
                // If the download or parse fails, loadedItems stays null and the list is empty.
                loadedItems = new JSONArray(RPPApplication.downloadUrl(urls[0]));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The adapter is set even when the download failed, and then the list is empty.
            myListView.setAdapter(new QuestionListAdapter(getActivity()));
        }
    }
}
