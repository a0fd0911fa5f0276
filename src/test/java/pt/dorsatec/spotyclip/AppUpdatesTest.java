/*
 * Tests drive MainActivity through Robolectric against an in-process HTTPS server that serves a
 * temporary folder holding two signed APKs and a manifest that each test writes. A test publishes
 * a manifest and opens the activity, then waits in settle() until the AppUpdates worker clears its
 * busy flag. It then reads the banner's text and buttons, presses dialog buttons and inspects the
 * intents the activity started. host() runs before every test and resets the installed signer, the
 * install permission, FileProvider's static cache and the request counter. The private fields
 * "updates", "busy" and "worker" are read by reflection, so renaming them breaks these tests.
 */
package pt.dorsatec.spotyclip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMemoryMappedFileDataSource.class, ShadowApkSigningInfo.class})
public class AppUpdatesTest {
    // The build writes the signed APKs and signers.p12 here; serve() copies the APKs from it.
    static final Path KEYS = Path.of("target/keys");
    static final String DOWNLOADS = "https://updates.example/downloads/";
    // Static and shared by every test in the class; Launch replaces serve() to set them from
    // -Dsite instead.
    static Path site;
    static UpdateServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    // Runs once per class and copies both APKs. The manifest is not copied, because each test
    // writes its own with publish().
    @BeforeClass public static void serve() throws Exception {
        site = Files.createTempDirectory("site");
        Files.copy(KEYS.resolve("update.apk"), site.resolve("update.apk"));
        Files.copy(KEYS.resolve("other.apk"), site.resolve("other.apk"));
        server = new UpdateServer(site);
    }

    @AfterClass public static void stop() { server.stop(); }

    /** The host's part: the installed app's signer, as a device knows it, and statics reset. */
    @Before public void host() throws Exception {
        // The certificate under alias "app" becomes the installed package's signer. A downloaded
        // APK must match it, which is why other.apk fails in
        // downloadFailsOnWrongHashOrOtherSigner.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYS.resolve("signers.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        SigningInfo signer = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signer))
                .setSignatures(new Signature[] {new Signature(keys.getCertificate("app").getEncoded())});
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo("pt.dorsatec.spotyclip").signingInfo = signer;
        // Every test starts without install permission; installAsksPermissionThenStartsInstaller
        // grants it partway through.
        shadowOf(pm).setCanRequestPackageInstalls(false);
        // FileProvider keeps path strategies in a static map, so clearing it makes URIs resolve
        // against this test's cache directory.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        server.requests.set(0);
    }

    // Builds a manifest with versionName always "2.0" and a URL under DOWNLOADS. Code, hash and
    // size are free, so tests can feed values that UpdatePolicy refuses.
    static String release(long code, String file, String hash, long bytes) {
        return String.format("{\"versionCode\":%d,\"versionName\":\"2.0\",\"url\":\"%s\",\"sha256\":\"%s\",\"bytes\":%d}",
                code, DOWNLOADS + file, hash, bytes);
    }

    // Uses versionCode 2 with the file's real lowercase SHA-256 hex and its exact length. The
    // installed code is 1, as the equal-versionCode check shows, so this release is offered.
    static String release(String file) throws Exception {
        byte[] apk = Files.readAllBytes(site.resolve(file));
        return release(2, file, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)), apk.length);
    }

    // The app's check fetches this file; each check counts as one request on the server.
    static void publish(String manifest) throws Exception {
        Files.writeString(site.resolve("android-release.json"), manifest);
    }

    /** Android starting the app (create, start, resume) and its first check reporting back. */
    void open() throws Exception {
        // setup() runs create, start and resume, and the resume starts the first check on the
        // worker.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    void launch(String manifest) throws Exception {
        publish(manifest);
        open();
    }

    /** Runs the main looper until the worker's check or download has reported back. */
    void settle() throws Exception {
        Object updates = ReflectionHelpers.getField(activity, "updates");
        // Allows at most 500 passes of 20 ms, about 10 s. Each pass idles the main looper so
        // results posted by the worker run, and the loop ends once busy is false.
        for (int i = 0; i < 500; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (!ReflectionHelpers.<Boolean>getField(updates, "busy")) return;
        }
        throw new AssertionError("the worker never reported back");
    }

    View banner(int child) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's first child is MainActivity's root and its first child is the banner.
        // Child 0 is the message, 1 the action button and 2 the dismiss button; -1 returns the
        // banner itself.
        LinearLayout banner = (LinearLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return child < 0 ? banner : banner.getChildAt(child);
    }

    String text() { return ((TextView) banner(0)).getText().toString(); }
    String action() { return ((TextView) banner(1)).getText().toString(); }
    boolean shown() { return banner(-1).getVisibility() == View.VISIBLE; }

    void press(int button) {
        // Idling afterwards runs anything the click posted to the main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Downloads land in cacheDir/updates: update.part while in progress, update.apk once verified.
    File updates(String name) { return new File(new File(activity.getCacheDir(), "updates"), name); }

    /** Launch with the given manifest served, then "Atualizar". */
    void download(String manifest) throws Exception {
        launch(manifest);
        banner(1).performClick();
        settle();
    }

    @Test public void launchShowsNewerRelease() throws Exception {
        launch(release("update.apk"));
        assertTrue(shown());
        assertEquals("Spotyclip 2.0 disponível", text());
        assertEquals("Atualizar", action());
    }

    // The launch makes request 1, and a pause/resume within 15 minutes adds none. Advancing the
    // looper clock 15 minutes runs the recheck (request 2), which reads code 1 and hides the
    // banner. After the pause, 45 more minutes add no request, so pausing cancels the schedule.
    @Test public void resumeThrottlesAndRechecksEveryFifteenMinutesUntilPaused() throws Exception {
        launch(release("update.apk"));
        controller.pause().resume();
        settle();
        assertEquals(1, server.requests.get());
        publish(release(1, "update.apk", "0".repeat(64), 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        settle();
        assertEquals(2, server.requests.get());
        assertFalse("an equal versionCode hides the banner", shown());
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(45));
        settle();
        assertEquals(2, server.requests.get());
    }

    @Test public void refusedMissingOrOversizedManifestShowsNothing() throws Exception {
        String valid = release("update.apk");
        // There are three cases: an http URL refused by policy, a deleted manifest answered with
        // 404, and a valid manifest padded with 16384 spaces. Each open makes exactly one request,
        // which gives 3 in total.
        for (String manifest : new String[] {valid.replace("https:", "http:"), null,
                valid.replace("}", " ".repeat(16384) + "}")}) {
            if (manifest == null) Files.delete(site.resolve("android-release.json"));
            else publish(manifest);
            open();
            assertFalse(shown());
        }
        assertEquals(3, server.requests.get());
    }

    @Test public void policyRefusesWhatCannotBeOffered() throws Exception {
        // "aB" repeated 32 times gives 64 mixed-case hex characters. max is 33554432 bytes, and
        // both bounds, 1 and max, must pass.
        String url = DOWNLOADS + "update.apk", hash = "aB".repeat(32);
        long max = 32L * 1024 * 1024;
        UpdatePolicy.validate(1, 2, "2.0", url, hash, max);
        UpdatePolicy.validate(1, 2, "2.0", url, hash, 1);
        // Each row breaks exactly one rule with current = 1: code 1 not above 1, an empty name,
        // http, 63 characters, a non-hex 'g', 0 bytes, and max + 1 bytes.
        for (Object[] refused : new Object[][] {
                {1L, "2.0", url, hash, 10L}, {2L, "", url, hash, 10L}, {2L, "2.0", "http://updates.example/a.apk", hash, 10L},
                {2L, "2.0", url, hash.substring(1), 10L}, {2L, "2.0", url, "g" + hash.substring(1), 10L},
                {2L, "2.0", url, hash, 0L}, {2L, "2.0", url, hash, max + 1}}) {
            assertThrows(Exception.class, () -> UpdatePolicy.validate(1, (Long) refused[0], (String) refused[1],
                    (String) refused[2], (String) refused[3], (Long) refused[4]));
        }
    }

    // After verification the partial file is gone, the final file remains, and an install dialog
    // titled with name and version appears.
    @Test public void downloadVerifiesAndOffersInstall() throws Exception {
        download(release("update.apk"));
        assertTrue(updates("update.apk").isFile());
        assertFalse(updates("update.part").exists());
        assertEquals("Instalar", action());
        assertEquals("Atualização pronta a instalar", text());
        assertEquals("Spotyclip 2.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void downloadFailsOnWrongHashOrOtherSigner() throws Exception {
        // The first manifest swaps the real hash for 64 zeros. The second points at other.apk with
        // its true hash but a different signer. Both must leave no file behind.
        for (String manifest : new String[] {release("update.apk").replaceAll("[0-9a-f]{64}", "0".repeat(64)),
                release("other.apk")}) {
            download(manifest);
            assertEquals("Tentar novamente", action());
            assertEquals("Não foi possível descarregar ou validar o APK. Verifica a ligação e o espaço livre.", text());
            assertFalse(updates("update.part").exists());
            assertFalse(updates("update.apk").exists());
        }
    }

    @Test public void installAsksPermissionThenStartsInstaller() throws Exception {
        download(release("update.apk"));
        // The first positive press, on the install dialog, asks for permission because it is still
        // denied. The second opens the system settings with request code 702.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Permitir atualização do Spotyclip",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity host = shadowOf(activity);
        ShadowActivity.IntentForResult settings = host.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:pt.dorsatec.spotyclip", settings.intent.getDataString());
        assertEquals(702, settings.requestCode);
        host.getNextStartedActivity(); // the same start, in the list of all started activities
        // A cancelled result while permission is still denied starts nothing.
        host.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull("still no permission: nothing", host.getNextStartedActivity());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted, the returned result starts the installer. Its content URI
        // comes from the pt.dorsatec.spotyclip.updates authority, with a read grant, and ClipData
        // carries the same URI.
        host.receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent installer = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://pt.dorsatec.spotyclip.updates/updates/update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(installer.getData(), installer.getClipData().getItemAt(0).getUri());
    }

    @Test public void installOfFileThatNoLongerVerifiesAsksToDownloadAgain() throws Exception {
        download(release("update.apk"));
        // Replacing the verified file with other.apk makes the click's re-check fail. The
        // assertions follow the click with no settle(), so the error is shown on the main thread
        // during the click.
        Files.copy(site.resolve("other.apk"), updates("update.apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
        banner(1).performClick();
        assertEquals("Não foi possível abrir o instalador. Tenta descarregar novamente.", text());
        assertEquals("Atualizar", action());
    }

    @Test public void dismissHidesBannerOnlyWhenIdle() throws Exception {
        launch(release("update.apk"));
        // The first click starts a download, and the dismiss that follows is ignored while it
        // runs.
        banner(1).performClick();
        banner(2).performClick();
        assertTrue("not while downloading", shown());
        settle();
        banner(2).performClick();
        assertFalse(shown());
    }

    @Test public void closeDropsResultOfFinishedCheck() throws Exception {
        publish(release("update.apk"));
        // The activity is built without setup(), so posted results stay queued on the paused main
        // looper instead of running.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        activity = controller.get();
        ExecutorService worker = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "updates"), "worker");
        // Posted results wait on the paused main looper: the check has finished once one is there.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        // destroy calls close(), which must shut the worker down and drop the queued result, so
        // the banner stays hidden after the looper is idled.
        controller.pause().stop().destroy();
        // awaitTermination returns true only after the executor has been shut down and its work
        // has finished.
        assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown());
    }
}
