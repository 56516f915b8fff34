/*
 * Builds the screen from a single layout in onCreate and handles menu picks itself only for the
 * about id, leaving every other id to AppCompatActivity.
 */
package space.lorvovo.schluessel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import space.lorvovo.schluessel.R;
import space.lorvovo.schluessel.about.AboutActivity;

/**
 * Launcher screen: the main_activity layout holds the status fragment above the buttons fragment.
 * The only menu item opens AboutActivity.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (R.id.about != item.getItemId()) return super.onOptionsItemSelected(item);

        startActivity(new Intent(this, AboutActivity.class));
        // True reports the pick as handled here.
        return true;
    }
}
