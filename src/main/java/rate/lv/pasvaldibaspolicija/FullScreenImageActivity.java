/*
 * Shows one full-size image fetched from the server by the numeric id in the "imageID" intent
 * extra.
 */
package rate.lv.pasvaldibaspolicija;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FullScreenImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        getActionBar().hide();

        // A missing extra gives 0, so "0.jpg" is requested; id 123 requests BIGIMAGEPATH +
        // "123.jpg".
        new DownloadBitmap().execute(Integer.toString(getIntent().getIntExtra("imageID", 0)));

    }

    private class DownloadBitmap extends AsyncTask<String, Void, Bitmap> {


        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bmp = null;

            try {
                URL url = new URL(Constants.BIGIMAGEPATH + params[0]+".jpg");
                // On an IOException, or when the data cannot be decoded, bmp stays null and
                // onPostExecute sets null, leaving the view empty.
                bmp = BitmapFactory.decodeStream((InputStream) url.getContent());

            } catch (IOException e) {
                e.printStackTrace();
            }

            return bmp;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            ((ImageView)findViewById(R.id.fullscreenimage)).setImageBitmap(result);
        }

    }
}
