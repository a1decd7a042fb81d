/*
 * Lets the user add a comment to a report or, when started with isCancelMode true, cancel the
 * report with a comment. The "reportID" extra selects the report. The button posts {"comment":
 * text} to COMMONREQUESTS with either commentreport or cancelreport plus the id. A non-null reply
 * finishes with RESULT_OK, and a failed post keeps the screen open with a toast.
 */
package rate.lv.pasvaldibaspolicija;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportCommentActivity extends AppCompatActivity {

    EditText commentars;
    boolean isCancelMode;
    /**
     * Comes from the "reportID" extra. It stays 0 when the extra is absent, and 0 is then sent in
     * the query as is.
     */
    long reportID;
    public RPPApplication app;

    /**
     * Sets defaults only. onCreate overwrites both values from the launching intent.
     */
    public ReportCommentActivity(){
        super();
        isCancelMode=false;
        reportID=0;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_comment);

        app = (RPPApplication) getApplication();

        commentars = findViewById(R.id.comment);

        TextView activityTitle = findViewById(R.id.title);
        Button leavecommentbutton = findViewById(R.id.registerbutton);
        leavecommentbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // The mode is read at click time. onCreate has already set it from the intent
                // before any click can occur.
                if(isCancelMode){
                    new CancelReport().execute(commentars.getText().toString());
                }else {
                    new SaveComment().execute(commentars.getText().toString());
                }
            }
        });
        Button escapebutton = findViewById(R.id.forgotbutton);
        escapebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        Intent intent = getIntent();
        // The extras are read after the listeners are attached. This is fine because clicks cannot
        // be handled until onCreate returns.
        isCancelMode = intent.getBooleanExtra("isCancelMode",false);
        reportID = intent.getLongExtra("reportID",0);

        if(isCancelMode){
            activityTitle.setText(R.string.title_atsaukt_zinojumu);
            leavecommentbutton.setText(R.string.button_atsaukt_zinojumu);
        }else{
            activityTitle.setText(R.string.title_komentet_zinojumu);
            leavecommentbutton.setText(R.string.button_komentet_zinojumu);
        }

    }

    private class SaveComment extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                JSONObject commentData = new JSONObject();
                commentData.put("comment",params[0]);
                // The report id goes in the query string and the comment in the body. For example,
                // reportID 42 posts to ?commentreport=42.
                return RPPApplication.postDownloadJSON(Constants.COMMONREQUESTS + "?commentreport="+reportID, commentData.toString());


            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // null means the post failed.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed post keeps the screen open and the caller is not told it was saved.
            if (result == null) {
                Toast.makeText(ReportCommentActivity.this, R.string.nosutisanas_kluda, Toast.LENGTH_LONG).show();
                return;
            }
            // Any non-null reply counts as success, whatever its content, so the caller gets
            // RESULT_OK.
            setResult(RESULT_OK);
            finish();

        }
    }

    /**
     * Same as SaveComment, but uses the cancelreport query parameter.
     */
    private class CancelReport extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                JSONObject commentData = new JSONObject();
                commentData.put("comment",params[0]);
                return RPPApplication.postDownloadJSON(Constants.COMMONREQUESTS + "?cancelreport="+reportID, commentData.toString());


            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Toast.makeText(ReportCommentActivity.this, R.string.nosutisanas_kluda, Toast.LENGTH_LONG).show();
                return;
            }
            setResult(RESULT_OK);
            finish();

        }
    }

}
