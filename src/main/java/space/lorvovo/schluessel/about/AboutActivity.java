/*
 * Shows a fixed screen by inflating one layout in onCreate; the activity holds no state and
 * handles no input.
 */
package space.lorvovo.schluessel.about;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import space.lorvovo.schluessel.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
    }
}
