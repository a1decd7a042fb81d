/*
 * Lists nearby departments for the device's current location. onCreate starts DownloadDepartments
 * with the application's current location; the task fetches a JSON array into loadedItems and then
 * attaches a DepartmentListAdapter that turns each array element into a row. Tapping a row opens
 * turn-by-turn directions to that department's address in the maps app. loadedItems is shared
 * between the task and the adapter, and the adapter is only created once the download has
 * finished. With no known location no download starts and the list gets no adapter.
 */
package rate.lv.pasvaldibaspolicija;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClosestDepartmentsList extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    public RPPApplication app;

    private OnFragmentInteractionListener mListener;

    private ExpandableListViewMy myListView;
    private DepartmentListAdapter myAdapter;
    private JSONArray loadedItems;

    public ClosestDepartmentsList() {
        // Required empty public constructor
    }

    public static ClosestDepartmentsList newInstance(String param1, String param2) {
        ClosestDepartmentsList fragment = new ClosestDepartmentsList();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ((RPPApplication) getActivity().getApplication());
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        mListener = (OnFragmentInteractionListener) getActivity();
        // The download needs coordinates, so without a current location the list stays empty.
        if (app.getCurrentLocation()!=null) {
            new DownloadDepartments().execute(app.getCurrentLocation());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_closest_departments_list, container, false);
        myListView = view.findViewById(R.id.mylistview);
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Holds one department's display strings. An instance is stored as each row's tag, so the
     * click handler reads the address from the tapped view instead of looking the position up
     * again.
     */
    class SingleRow {
        String iestade;
        String adrese;
        String google_x;
        String google_y;
        String attalums;

        /**
         * The argument order differs from the field order: distance comes third, and x and y come
         * last, with getView passing latitude as x and longitude as y.
         */
        SingleRow(String i, String a, String attalums, String x, String y) {
            iestade = i;
            adrese = a;
            google_x = x;
            google_y = y;
            this.attalums = attalums;
        }
    }

    class DepartmentListAdapter extends BaseAdapter {
        Context context;

        DepartmentListAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            // the download may have failed and left no items
            return loadedItems == null ? 0 : loadedItems.length();
        }

        /**
         * Returns the raw JSONObject at that index, or null when JSONArray.get throws, for example
         * for an index past the end.
         */
        public Object getItem(int position) {
            try {
                return loadedItems.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }

        /**
         * A recycled convertView still carries the previous row's tag and listener, so the texts,
         * tag and click listener are all set again on every call.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.distanceitem, parent, false);
            }
            JSONObject item = null;
            try {
                // The cast assumes every array element is a JSON object.
                item = (JSONObject) loadedItems.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SingleRow department = null;
            try {
                // getString throws when any key is missing or null. The fallback then rebuilds the
                // row with optString, so a record without "distance" still shows its title and
                // address with an empty distance.
                department = new SingleRow(item.getString("title"), item.getString("address"), item.getString("distance"), item.getString("latitude"), item.getString("longitude"));
            } catch (JSONException e) {
                e.printStackTrace();
                // A record missing a field still gets a row, with that field empty.
                department = new SingleRow(item.optString("title"), item.optString("address"), item.optString("distance"), item.optString("latitude"), item.optString("longitude"));
            }
            row.setTag(department);
            TextView iestade_teksts = row.findViewById(R.id.textView4);
            iestade_teksts.setText(department.iestade);
            TextView adrese_teksts = row.findViewById(R.id.textView3);
            adrese_teksts.setText(department.adrese);
            TextView attalums_teksts = row.findViewById(R.id.textView33);
            attalums_teksts.setText(department.attalums);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SingleRow selectedItem = (SingleRow) view.getTag();
                    // The destination is the department's address text appended as the daddr
                    // parameter; the coordinates are not used for directions.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&daddr=" + selectedItem.adrese));
                    // This targets the maps app's activity by name, so startActivity throws
                    // ActivityNotFoundException on a device where that app is missing.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

            return row;
        }
    }

    /**
     * Fetches the department list for the given location off the main thread and fills the shared
     * loadedItems array.
     */
    private class DownloadDepartments extends AsyncTask<Location, Void, Void> {
        @Override
        protected Void doInBackground(Location... loc) {
            try {
                // Latitude is sent as maps_google_x and longitude as maps_google_y; a location of
                // 56.95, 24.1 adds "&maps_google_x=56.95&maps_google_y=24.1".
                String response = app.downloadUrl(Constants.MAPSJSON + "&maps_google_x=" + loc[0].getLatitude() + "&maps_google_y=" + loc[0].getLongitude());
                // On a network or parse failure this assignment is skipped and loadedItems keeps
                // its earlier value, which is null on the first run.
                loadedItems = new JSONArray(response);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The adapter is attached whether or not the download succeeded; getCount returns 0
            // for a null loadedItems, so a failure shows an empty list.
            myAdapter = new DepartmentListAdapter(getActivity());
            myListView.setAdapter(myAdapter);
        }
    }
}
