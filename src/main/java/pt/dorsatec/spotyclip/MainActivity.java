/*
 * The app's start: a vertical layout that holds the update banner, with the lifecycle forwarded to
 * AppUpdates as its header asks.
 */
package pt.dorsatec.spotyclip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

public class MainActivity extends Activity {
    private AppUpdates updates;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);
        updates = new AppUpdates(this, root);
    }

    @Override protected void onResume() { super.onResume(); updates.resume(); }
    @Override protected void onPause() { updates.pause(); super.onPause(); }
    @Override protected void onDestroy() { updates.close(); super.onDestroy(); }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        updates.onActivityResult(requestCode);
    }
}
