/*
 * Stand-in for the social sign-in service, which is not rebuilt here. It takes an account name
 * and answers RESULT_OK with provider 1 and that name as the access token, the extras that
 * LoginFragment, RegistrationFragment and ProfileViewFragment read for request code 1.
 */
package rate.lv.pasvaldibaspolicija;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SocialSignInActivity extends Activity {
    public EditText accountField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        accountField = new EditText(this);
        accountField.setHint("Account");
        layout.addView(accountField);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(Constants.EXTRA_PROVIDER, 1);
                data.putExtra(Constants.EXTRA_ACCESS_TOKEN, accountField.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(signIn);
        setContentView(layout);
    }
}
