/*
 * Lets the user pick the app language from a three-item list and marks the current language as
 * checked. On a tap it passes the chosen code to the application, returns RESULT_OK and closes.
 */
package rate.lv.pasvaldibaspolicija;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class LanguageActivity extends Activity {
    private ListView myList;
    public RPPApplication app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_language);
        app = (RPPApplication)getApplication();
        myList = findViewById(R.id.language_list);
        // Positions are fixed below as 0 LV, 1 EN and 2 RU, so the order of R.array.app_languages
        // must match.
        myList.setAdapter(new ArrayAdapter(this, R.layout.language_list_item, getResources().getStringArray(R.array.app_languages)));
        // Compared in lowercase, so "LV" and "lv" both check the first row; any other code leaves
        // no row checked.
        if (app.activeLanguage.toLowerCase().equals("lv")) {
            myList.setItemChecked(0, true);
        } else if (app.activeLanguage.toLowerCase().equals("en")) {
            myList.setItemChecked(1, true);
        } else if (app.activeLanguage.toLowerCase().equals("ru")) {
            myList.setItemChecked(2, true);
        }
        myList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A tap on any position above 2 matches no case, so the screen stays open.
                        switch (position) {
                            case 0:
                                app.changeLanguage("LV");
                                // RESULT_OK tells the launching activity that a language was
                                // chosen; leaving with Back keeps the default RESULT_CANCELED.
                                setResult(RESULT_OK);
                                finish();
                                break;
                            case 1:
                                app.changeLanguage("EN");
                                setResult(RESULT_OK);
                                finish();
                                break;
                            case 2:
                                app.changeLanguage("RU");
                                setResult(RESULT_OK);
                                finish();
                                break;
                        }
                    }
                }
        );
    }
}
