package rate.lv.pasvaldibaspolicija;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Says there is no connection. MainActivity starts it with REQUEST_CODE_INTERNET: "try again"
 * answers RESULT_CANCELED, so the app starts again, and "exit" answers RESULT_OK, which ends the
 * app.
 */
public class NoInternetConnectionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet_connection);

        Button tryButton = findViewById(R.id.trybutton);
        tryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Button exitButton = findViewById(R.id.exitbutton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
