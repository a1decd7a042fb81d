/*
 * Shows one of two rule documents in a WebView and records the user's answer. The "key" extra
 * picks the document: a missing extras bundle gives 1 and NOTEIKUMILINKS, and any other value
 * gives GDPRNOTEIKUMILINKS. OK stores an acceptance marker in the "rulesAcceptedNew" preferences
 * and finishes without setting a result, so the caller sees RESULT_CANCELED. Declining, after
 * confirmation, finishes with RESULT_OK, and the back key is swallowed.
 */
package rate.lv.pasvaldibaspolicija;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ZoomButtonsController;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NoteikumiAcceptActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_noteikumi_accept);

        int id = 1;
        Bundle extras = getIntent().getExtras();
        if(extras !=null) {
            // When extras exist but lack "key", getInt returns 0. The GDPR page then loads, but OK
            // stores nothing, because only 1 and 2 are handled there.
            id = extras.getInt("key");
        }

        // Copied into a final local so the OK button's anonymous listener can read it.
        final int finalValue = id;

        final WebView myWebView = findViewById(R.id.web_view_rules);

        if (id == 1)
            myWebView.loadUrl(Constants.NOTEIKUMILINKS);
        else
            myWebView.loadUrl(Constants.GDPRNOTEIKUMILINKS);

        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setBuiltInZoomControls(true);

        // On API 11 and above, the zoom buttons are hidden through the setting. The Runnable runs
        // at once on this thread, not posted.
        if (Build.VERSION.SDK_INT >= 11) {
            Runnable r = new Runnable() {
                public void run() {
                    myWebView.getSettings().setDisplayZoomControls(false);
                }
            };
            r.run();
        } else {
            // Below API 11, the WebView's getZoomButtonsController is looked up by reflection and
            // its container is hidden; any reflection failure only leaves the buttons visible.
            try {
                // hide the zoom buttons on older platforms through the hidden controller
                ZoomButtonsController zbc = (ZoomButtonsController) myWebView.getClass()
                        .getMethod("getZoomButtonsController").invoke(myWebView, (Object[]) null);
                zbc.getContainer().setVisibility(View.GONE);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        Button okButton = findViewById(R.id.button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("rulesAcceptedNew", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                if (finalValue == 1) {
                    // The acceptance date is stored as year-month-day text, formatted in the
                    // default locale and time zone.
                    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");

                    editor.putString("rulesAcceptedNew", dateformat.format(new Date()));
                    editor.apply();
                }
                else if (finalValue == 2) {
                    editor.putBoolean("gdprAccepted", true);
                    editor.apply();
                }

                finish();
            }
        });

        final Context mainContext = this;

        Button cancelButton = findViewById(R.id.button_no);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainContext);

                builder.setTitle(R.string.tiesam_nepiekritisiet_noteikumiem);

                builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining reports RESULT_OK, while accepting finishes with the default
                        // RESULT_CANCELED, so callers must read the codes in that reversed sense.
                        setResult(RESULT_OK);
                        finish();
                    }
                });

                builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "No" only closes the dialog; the activity stays open on the rules.
                        return;
                    }
                });

                builder.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // back is ignored; the rules have to be answered with one of the buttons
        return;
    }

}
