/*
 * The start: Android launching MainActivity (create, start, resume) in its host, Robolectric,
 * against the update server's stand-in serving the folder given as -Dsite. It prints what the
 * banner shows; when a release is offered it presses "Atualizar", and once the APK is verified
 * "Instalar", "Abrir definições", grants the permission and prints the installer's intent.
 * Run: mvn -B test -Dtest=Launch#start -Dsite=FOLDER (see README.md).
 */
package pt.dorsatec.spotyclip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import updates.UpdateServer;

public class Launch extends AppUpdatesTest {
    /** Hides the tests' own serve(): the stand-in serves the user's folder. */
    @BeforeClass public static void serve() throws Exception {
        site = Path.of(System.getProperty("site"));
        server = new UpdateServer(site);
    }

    void show() {
        System.out.println("Banner " + (shown() ? "shown: " + text() + " [" + action() + "]" : "hidden"));
    }

    void dialog() {
        System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test public void start() throws Exception {
        open();
        show();
        if (!shown()) return;
        banner(1).performClick();
        settle();
        show();
        if (!action().equals("Instalar")) return;
        dialog();
        banner(1).performClick();
        dialog();
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity host = shadowOf(activity);
        Intent settings = host.getNextStartedActivity();
        System.out.println("Started: " + settings.getAction() + " " + settings.getDataString());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        host.receiveResult(settings, Activity.RESULT_OK, null);
        Intent installer = host.getNextStartedActivity();
        System.out.println("Started: " + installer.getAction() + " " + installer.getDataString() + " " + installer.getType());
    }
}
