/*
 * Shows a splash layout for 2000 ms and logs a Base64 SHA digest of each certificate the app
 * package is signed with. It then finishes without starting another screen.
 */
package rate.lv.pasvaldibaspolicija;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LoadingScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_screen);


        // Print out the key hash
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "rate.lv.pasvaldibaspolicija",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // A new digest is made per signature, so each logged hash covers one certificate
                // only.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the hard-coded package name is not found, only a message is logged and the delay
            // below still starts.
            Log.d("KeyHash:", "PackageManager.NameNotFoundException e");

        } catch (NoSuchAlgorithmException e) {
            Log.d("KeyHash:", "NoSuchAlgorithmException e");
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only finishes this activity; Android then shows whatever activity is below it in
                // the back stack.
                LoadingScreen.this.finish();
            }
        }, 2000);
    }
}
