package rate.lv.pasvaldibaspolicija;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SosPhonesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SosPhonesFragment extends Fragment {

    public RPPApplication app;
    private OnFragmentInteractionListener mListener;
    /**
     * Number of the last button pressed, kept so the permission callback can dial it after access
     * is granted.
     */
    private String lastCallPhone = "";

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public SosPhonesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SosPhonesFragment.
     */
    public static SosPhonesFragment newInstance(String param1, String param2) {
        SosPhonesFragment fragment = new SosPhonesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sos_phones, container, false);

        RelativeLayout sos1 = view.findViewById(R.id.sosbutton1);
        sos1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                beforeCall(getActivity(), getResources().getString(R.string.sos_1_telefons) );
            }
        });

        RelativeLayout sos2 = view.findViewById(R.id.sosbutton2);
        sos2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                beforeCall(getActivity(), getResources().getString(R.string.sos_2_telefons) );
            }
        });

        RelativeLayout sos3 = view.findViewById(R.id.sosbutton3);
        sos3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                beforeCall(getActivity(), getResources().getString(R.string.sos_3_telefons) );
            }
        });

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The number is stored before the permission check. When a request dialog is shown, the call
     * is placed later from onRequestPermissionsResult.
     */
    public void beforeCall(Context ctx, String whatphone){
        lastCallPhone=whatphone;
        if(requestingPermissionCall()) {
            call(ctx,whatphone);
        }
    }

    public void call(Context ctx, String whatphone) {
        TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // With no voice telephony only a toast is shown.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            Toast.makeText(ctx, "Šajā ierīcē telefona funkcija nav pieejama!", Toast.LENGTH_SHORT).show();
        }else{
            // ACTION_CALL dials at once and needs CALL_PHONE. FLAG_ACTIVITY_NEW_TASK allows
            // starting it from a non-activity Context.
            Intent i = new Intent(Intent.ACTION_CALL);
            i.setData(Uri.parse("tel:"+whatphone));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checked again here because call() is also reached from the permission callback.
            // Without the grant, startActivity would throw SecurityException.
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)return;
            ctx.startActivity(i);
        }
    }

    /**
     * Returns true only when the call may proceed now. Below API 23, permissions are granted at
     * install. Otherwise, if not yet granted, a request with MY_REQUEST_PERMISSION_CALL is started and false is
     * returned.
     */
    public boolean requestingPermissionCall() {
        boolean isGranted = false;
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                isGranted = true;
                Log.d("MyApp", "Permission granted: calling");
            } else {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, Constants.MY_REQUEST_PERMISSION_CALL);
            }
        } else {
            isGranted = true;
            Log.d("MyApp", "Android < 6.0");
        }
        return isGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.e("A te", "Neviens nenak 1");

        switch(requestCode) {
            // Must match the request code passed in requestingPermissionCall.
            case Constants.MY_REQUEST_PERMISSION_CALL:

                Log.e("A te", "Neviens nenak");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    call(getActivity(),lastCallPhone);
                }

                break;
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
