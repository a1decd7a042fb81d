/*
 * Shows a report's pictures and videos as a grid of square thumbnails. onCreateView derives the
 * column count and width from the screen's real pixel width, then starts DownloadReportFiles with
 * mParam1 as the reportcontent query value. The task fills the shared list in the background and
 * sets GroupListAdapter on the grid only afterwards, so the adapter reads a finished list. Each
 * thumbnail opens the YouTube page for a video, or FullScreenImageActivity for a picture.
 */
package rate.lv.pasvaldibaspolicija;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MyImagesAndVideos.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MyImagesAndVideos#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class MyImagesAndVideos extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    public RPPApplication app;

    GridView grid;

    private OnFragmentInteractionListener mListener;
    /**
     * Written only by DownloadReportFiles on its background thread and read by the adapter after
     * onPostExecute.
     */
    private ArrayList<SingleRow> list = new ArrayList<>();
    /**
     * Kept so that GroupListAdapter can give every thumbnail a square storedColWidth by
     * storedColWidth.
     */
    int storedColWidth;

    public MyImagesAndVideos() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MyImagesAndVideos.
     */
    // TODO: Rename and change types and number of parameters
    public static MyImagesAndVideos newInstance(String param1, String param2) {
        MyImagesAndVideos fragment = new MyImagesAndVideos();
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
        mListener = (OnFragmentInteractionListener)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View view = inflater.inflate(R.layout.fragment_my_images_and_videos, container, false);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width;

        // On API 17 and above getRealMetrics gives the full screen width including system bars.
        // Between 14 and 16 the width is read through reflection from getRawWidth; the
        // getRawHeight lookup on the line before is overwritten. Any reflection error, and any
        // older API, uses display.getWidth().
        if (Build.VERSION.SDK_INT >= 17) {
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            width = metrics.widthPixels;
        } else if (Build.VERSION.SDK_INT >= 14) {
            Method k;
            try {
                k=Display.class.getMethod("getRawHeight");
                k=Display.class.getMethod("getRawWidth");
                width = (Integer)k.invoke(display);
            } catch(Exception ex) {
                width = display.getWidth();
                Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        } else {
            width = display.getWidth();
        }


        // margina 5, bilde 200

        int innerWidth=width-(5+5);

        // innerWidth / 200 is integer division done before ceil. A 1080 px screen gives innerWidth
        // 1070 and 5 columns.
        int numColumns = (int)Math.ceil(innerWidth / 200);

        // Example: a 300 px wide screen gives innerWidth 290 and 290 / 200 = 1 column, which is
        // raised to the minimum of 2.
        if (numColumns < 2) {
            numColumns = 2;
        }
        // Five or more columns are cut to 4 when the screen is at most 1200 px wide, otherwise to
        // 5. A 1080 px screen therefore ends with 4 columns and a 1440 px screen (innerWidth 1430,
        // 7 columns) with 5.
        if (numColumns >= 5) {
            if (width<=1200) {
                numColumns = 4;
            } else {
                numColumns = 5;
            }
        }

        // Leaves 10 px per column and then divides with integers. 1080 px: (1070 - 40) / 4 = 257;
        // 1440 px: (1430 - 50) / 5 = 276; 300 px: (290 - 20) / 2 = 135.
        int columnWidth = (int) Math.floor((innerWidth - (numColumns * 10)) / numColumns);

        grid = view.findViewById(R.id.gridView);

        grid.setColumnWidth(columnWidth);
        storedColWidth=columnWidth;
        grid.setNumColumns(numColumns);

        new DownloadReportFiles().execute(Constants.COMMONREQUESTS + "?reportcontent="+mParam1);

        return view;
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    private class DownloadReportFiles extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            try {

                // The reply must be a JSON array of objects with id, video and youtube fields. A
                // failed download or parse stops the loop, and rows added before that point stay
                // in the list.
                JSONArray files = new JSONArray(RPPApplication.downloadUrl(urls[0]));
                JSONObject reportObject;
                Bitmap bitmap;

                Resources myresources = getActivity().getResources();

                for (int k = 0; k < (files.length()); k++) {
                    reportObject = (JSONObject)files.get(k);
                    // A video value of 0 downloads the small JPEG named by the id. Any other value
                    // uses the bundled youtubed drawable.
                    if (reportObject.getInt("video") == 0) {
                        bitmap = BitmapFactory.decodeStream((InputStream)new URL(Constants.SMALLIMAGEPATH + reportObject.getString("id") + ".jpg").getContent());
                    } else {
                        bitmap = BitmapFactory.decodeResource(myresources, R.drawable.youtubed);
                    }
                    list.add(new SingleRow(bitmap, reportObject.getInt("id"),reportObject.getInt("video"),reportObject.getString("youtube")));
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The result string is not used; onPostExecute reads the list instead.
            return null;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // A new adapter is built over the whole list, so rows from an earlier run of the task
            // would still be shown.
            GroupListAdapter adapter = new GroupListAdapter(getActivity());
            grid.setAdapter(adapter);
        }
    }

    class GroupListAdapter extends BaseAdapter {
        Context context;
        GroupListAdapter(Context context){
            this.context=context;

        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View row = convertView;

            // A recycled convertView brings its ViewHolder in the tag, so findViewById runs only
            // when a row is first inflated.
            if(row == null){
                LayoutInflater inflater = (LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.myimagelistitem, parent, false);
                holder = new ViewHolder(row);
                row.setTag(holder);
            }else{
                holder = (ViewHolder)row.getTag();
            }


            SingleRow item = list.get(position);
            holder.myImageView.setImageBitmap(item.image);
            // The SingleRow is stored on the ImageView so the click listener reads the item from
            // the clicked view and not from the position.
            holder.myImageView.setTag(item);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(storedColWidth, storedColWidth);
            holder.myImageView.setLayoutParams(lp);
            holder.myImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SingleRow selected = (SingleRow) v.getTag();

                    // Only isvideo == 1 counts as a video here. An empty youtubelink means no
                    // video page to open, so only a toast is shown.
                    if (selected.isvideo==1) {
                        if (selected.youtubelink.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.sis_video_vel_nav_apstiprinats, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + selected.youtubelink));
                            startActivity(intent);
                        }
                    } else {
                        // The picture id is passed as the imageID extra to
                        // FullScreenImageActivity.
                        Intent intent = new Intent(getActivity(), FullScreenImageActivity.class);
                        intent.putExtra("imageID", selected.id);
                        getActivity().startActivity(intent);
                    }
                }
            });


            return row;
        }

        class ViewHolder{
            ImageView myImageView;
            ViewHolder(View v){
                myImageView = v.findViewById(R.id.myImageView);
            }
        }

        public void onItemClick(AdapterView<?> parent, View v, int position, long id){
        }
    }

    /**
     * One grid entry: the decoded thumbnail, the server id, the video flag and the YouTube video
     * id.
     */
    class SingleRow {
        Bitmap image;
        int id;
        String youtubelink;
        int isvideo;

        SingleRow(Bitmap image, int id, int isvideo, String youtubelink){
            this.image = image;
            this.id = id;
            this.youtubelink = youtubelink;
            this.isvideo = isvideo;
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
