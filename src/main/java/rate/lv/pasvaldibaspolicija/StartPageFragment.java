package rate.lv.pasvaldibaspolicija;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The start page. Each of its four buttons sends its action string to the host activity, which
 * opens the screen for it.
 */
public class StartPageFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    public StartPageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement OnFragmentInteractionListener, or this cast throws.
        mListener = (OnFragmentInteractionListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_page, container, false);

        setAction(view, R.id.sosbutton, Constants.ACTION_SHOW_SOS_FRAGMENT);
        setAction(view, R.id.photobutton, Constants.ACTION_SHOW_TAKE_PHOTO_FRAGMENT);
        // MainActivity opens the question form for this action.
        setAction(view, R.id.askbutton, Constants.ACTION_SHOW_TAKE_VIDEO_FRAGMENT);
        setAction(view, R.id.departmentsbutton, Constants.ACTION_SHOW_CLOSEST_DEPART_FRAGMENT);

        return view;
    }

    private void setAction(View view, int buttonId, final String action) {
        view.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onButtonPressed(Uri.parse(action));
            }
        });
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
