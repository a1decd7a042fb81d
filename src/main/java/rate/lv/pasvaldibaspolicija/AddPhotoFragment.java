/*
 * Collects a report in a form and sends it in two stages. The photo and video buttons check the
 * storage-read permission, open a content picker by MIME type, and append each accepted result to
 * three parallel lists that the label mirrors. The send button checks the description, then that
 * at least one file is picked; it builds the report JSON from the fields and the current location,
 * shows a progress dialog and starts PostReport. PostReport uploads on a background thread from
 * those lists, and its result on the main thread dismisses the dialog and either thanks the user
 * and returns to the start page or shows an error.
 */
package rate.lv.pasvaldibaspolicija;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The incident report form: a description, the address, and photos and videos picked from the
 * device. Send posts the report, then each file, and goes back to the start page.
 */
public class AddPhotoFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    public RPPApplication app;

    private EditText situationField;
    private EditText addressField;
    private TextView filesLabel;

    // The picked files, their names and whether each one is a video, at the same positions.
    private ArrayList<Uri> pickedFiles = new ArrayList<>();
    /**
     * onActivityResult is the only place these lists grow, and it adds to all three together, so
     * index i means the same file in each; PostReport reads them by that shared index.
     */
    private ArrayList<String> pickedNames = new ArrayList<>();
    private ArrayList<Boolean> pickedVideos = new ArrayList<>();

    /**
     * Created fresh on each send and dismissed in PostReport.onPostExecute.
     */
    private ProgressDialog progressDialog;

    public AddPhotoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ((RPPApplication) getActivity().getApplication());
        // The host activity must implement OnFragmentInteractionListener, or this cast throws
        // ClassCastException.
        mListener = (OnFragmentInteractionListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_photo, container, false);

        situationField = view.findViewById(R.id.situation);
        addressField = view.findViewById(R.id.address);
        filesLabel = view.findViewById(R.id.fileslabel);

        // The address geocoded from the current location; the user may change it.
        addressField.setText(app.currentAddress);

        view.findViewById(R.id.addphotobutton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickFile(Constants.MY_REQUEST_PERMISSION_CODE_PHOTO);
            }
        });
        view.findViewById(R.id.addvideobutton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickFile(Constants.MY_REQUEST_PERMISSION_CODE_VIDEO);
            }
        });
        view.findViewById(R.id.sendbutton).setOnClickListener(sendListener);

        return view;
    }

    /**
     * Opens the picker at once when storage may be read; otherwise asks for it, and
     * onRequestPermissionsResult opens the picker after the grant. The request code tells photo
     * from video.
     */
    private void pickFile(int requestCode) {
        // The request code is passed on unchanged so that onRequestPermissionsResult, and later
        // onActivityResult, still know whether a photo or a video was asked for.
        if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openPicker(requestCode);
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        }
    }

    private void openPicker(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(requestCode == Constants.MY_REQUEST_PERMISSION_CODE_PHOTO ? "image/*" : "video/*");
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A refusal, or an empty result from an interrupted request, leaves the form as it was
        // with no message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openPicker(requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick from either button with a Uri is handled here; a cancel or any
        // other request code goes to the superclass.
        if ((requestCode == Constants.MY_REQUEST_PERMISSION_CODE_PHOTO || requestCode == Constants.MY_REQUEST_PERMISSION_CODE_VIDEO)
                && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            boolean isVideo = requestCode == Constants.MY_REQUEST_PERMISSION_CODE_VIDEO;
            Uri uri = data.getData();
            String name = fileName(uri);
            String ext = Constants.getFileExt(name);
            // The extension is checked against the list for the button used, so a file whose
            // extension that list rejects is not added and only the toast is shown.
            if (isVideo ? Constants.isValidVideoFile(ext) : Constants.isValidPhotoFile(ext)) {
                pickedFiles.add(uri);
                pickedNames.add(name);
                pickedVideos.add(isVideo);
                // The label is rebuilt from every name so far, one per line, so it always matches
                // the lists.
                filesLabel.setText(TextUtils.join("\n", pickedNames));
            } else {
                Toast.makeText(getActivity(), R.string.nederigs_fails, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The display name a content provider gives, or the last part of the path.
     */
    private String fileName(Uri uri) {
        // Asks the provider for the display name only; the cursor may be null or empty, and then
        // the Uri's last path segment is used.
        Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } finally {
                // Runs even when the name is returned from inside the try, so the cursor is closed
                // on both paths.
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    private View.OnClickListener sendListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Description is checked before files, so with both missing only the description
            // message appears; the address may be empty.
            if (situationField.getText().toString().isEmpty()) {
                Toast.makeText(getActivity(), R.string.ludzam_aprakstu, Toast.LENGTH_LONG).show();
            } else if (pickedFiles.isEmpty()) {
                Toast.makeText(getActivity(), R.string.ludzam_failu, Toast.LENGTH_LONG).show();
            } else {
                JSONObject jo = new JSONObject();
                try {
                    Location location = app.getCurrentLocation();
                    jo.put("situation", situationField.getText().toString());
                    jo.put("address", addressField.getText().toString());
                    // Without a known location, latitude and longitude are sent as empty strings
                    // rather than left out; with one, as decimal text from String.valueOf.
                    jo.put("latitude", location != null ? String.valueOf(location.getLatitude()) : "");
                    jo.put("longitude", location != null ? String.valueOf(location.getLongitude()) : "");

                    // The dialog is shown only after the JSON is built, so if a put throws,
                    // neither the dialog nor the upload starts.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.notiek_datu_parsutisana));
                    progressDialog.show();

                    new PostReport().execute(jo.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Posts the report, then each file in Base64 under the report id the server returned. Returns
     * false as soon as any answer is not an id.
     */
    private class PostReport extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The server's answer is trimmed before the integer check, and the trimmed text is
                // the report id each file is posted under.
                String reportId = RPPApplication.postDownloadJSON(Constants.POSTPAGEREPORT, params[0]);
                if (!Constants.isInteger(reportId.trim())) {
                    return false;
                }
                // Files go in the order they were picked, one request each; when a later answer is
                // refused, the files already posted in this loop are not taken back here.
                for (int i = 0; i < pickedFiles.size(); i++) {
                    JSONObject file = new JSONObject();
                    file.put("report", reportId.trim());
                    // The video flag goes out as 1 or 0, and ext is taken from the picked name,
                    // not from the MIME type.
                    file.put("video", pickedVideos.get(i) ? 1 : 0);
                    file.put("ext", Constants.getFileExt(pickedNames.get(i)));
                    // Each file is read whole into memory, then Base64-encoded with NO_WRAP so the
                    // string has no line breaks inside the JSON value.
                    file.put("file", Base64.encodeToString(readFile(pickedFiles.get(i)), Base64.NO_WRAP));
                    String fileId = RPPApplication.postDownloadJSON(Constants.POSTPAGEIMAGE, file.toString());
                    if (!Constants.isInteger(fileId.trim())) {
                        return false;
                    }
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only after an IOException or JSONException, so a failed read or build counts
            // the same as a refused answer.
            return false;
        }

        private byte[] readFile(Uri uri) throws IOException {
            InputStream is = getActivity().getContentResolver().openInputStream(uri);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Copies in 8192-byte chunks; read returns -1 at the end of the stream, and only the
            // bytes read each time are written.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            is.close();
            return bytes.toByteArray();
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // The screen was left while the request ran.
            if (getActivity() == null) return;
            // Runs on the main thread after doInBackground, for success and failure alike.
            progressDialog.dismiss();
            if (sent) {
                Toast.makeText(getActivity(), R.string.paldies_par_zinu, Toast.LENGTH_LONG).show();
                // The host activity reads this action and returns to the start page.
                onButtonPressed(Uri.parse(Constants.CLOSEFAGMENTGOMAIN));
            } else {
                // On failure the form keeps its text and picked files, so Send can be pressed
                // again.
                Toast.makeText(getActivity(), R.string.nosutisanas_kluda, Toast.LENGTH_LONG).show();
            }
        }
    }
}
