/*
 * Checks a remote JSON manifest for a newer build of the running app, downloads the announced APK
 * into the cache, verifies it and hands it to the Android package installer. A banner added to the
 * caller's layout shows progress, and its action button either starts a download or, once a
 * verified file is held in ready, starts installation. Network and file work run one task at a
 * time on a single worker thread and report back through ui(). The busy flag keeps a check and a
 * download from overlapping. The host activity must call resume(), pause() and close(), and
 * forward onActivityResult so the permission screen can lead back into install().
 */
package pt.dorsatec.spotyclip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * Manifest read by check(); Release expects the fields versionCode, bytes, versionName, url
     * and sha256.
     */
    private static final String MANIFEST =
            "https://updates.example/downloads/android-release.json";
    /**
     * Request code for the unknown-sources settings screen, matched again in onActivityResult.
     */
    private static final int INSTALL_PERMISSION = 702;

    private final Activity activity;
    private final LinearLayout banner;
    private final TextView text;
    private final Button action;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * busy is true while a check or download runs, blocking new ones and dismissal of the banner;
     * closed is set by close() and never cleared.
     */
    private boolean busy, closed;
    /**
     * Latest newer release seen; download() and install() do nothing while it is null.
     */
    private Release release;
    /**
     * Verified APK for the current release, or null until a download succeeds, a different
     * versionCode arrives, or an install attempt fails.
     */
    private File ready;
    /**
     * elapsedRealtime of the last started check; -1 means none yet, so the first check always
     * runs.
     */
    private long lastCheck = -1L;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper and reposts itself every 15 minutes until pause() removes it.
     */
    private final Runnable periodicCheck = new Runnable() {
        @Override public void run() {
            check();
            timer.postDelayed(this, 15 * 60 * 1000L);
        }
    };

    AppUpdates(Activity activity, LinearLayout parent) {
        this.activity = activity;
        banner = new LinearLayout(activity);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        // 8 dp in pixels; at density 2.0 this gives 16 px padding and a 96 px close button (p *
        // 6).
        int p = (int) (8 * activity.getResources().getDisplayMetrics().density);
        banner.setPadding(p, p, p, p);
        banner.setBackgroundColor(Color.rgb(35, 43, 36));
        text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        text.setTextSize(13);
        // Zero width with weight 1 lets the text take whatever room the two buttons leave.
        banner.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        action = new Button(activity);
        action.setTextSize(12);
        banner.addView(action);
        Button close = new Button(activity);
        close.setText("×");
        close.setContentDescription("Lembrar mais tarde");
        close.setMinWidth(0); close.setMinimumWidth(0);
        banner.addView(close, new LinearLayout.LayoutParams(p * 6, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Dismissal only hides the banner and is ignored while busy, so progress text stays
        // visible.
        close.setOnClickListener(v -> { if (!busy) banner.setVisibility(View.GONE); });
        // The button's role is decided at click time by whether a verified file is held.
        action.setOnClickListener(v -> { if (ready != null) install(); else download(); });
        banner.setVisibility(View.GONE);
        parent.addView(banner);
    }

    /**
     * From API 28 the long version code is used; older devices only have the int field.
     */
    private long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    private int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    /**
     * Must be read with the flag from signatureFlags(), since each branch reads the field that
     * flag fills.
     */
    private Signature[] signatures(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
    }

    /**
     * Results from the worker are dropped once close() has run or the activity is finishing, so
     * they never touch views of a dead activity.
     */
    private void ui(Runnable task) {
        activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing()) task.run(); });
    }

    private HttpsURLConnection connect(String address) throws Exception {
        // A non-HTTPS address fails this cast, which callers treat like any other failure.
        HttpsURLConnection c = (HttpsURLConnection) new URL(address).openConnection();
        // With redirects off, a 3xx reply is not 200 and throws; callers must disconnect the
        // returned connection.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestProperty("Cache-Control", "no-cache");
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            c.disconnect(); throw new Exception("Servidor indisponível");
        }
        return c;
    }

    void check() {
        long now = SystemClock.elapsedRealtime();
        // Throttle: with lastCheck at 1,000,000 ms and now at 1,500,000 ms, 500,000 is under
        // 900,000, so the call returns.
        if (closed || busy || (lastCheck >= 0 && now - lastCheck < 15 * 60 * 1000L)) return;
        // The time is stored before the request, so failed checks also count toward the throttle.
        lastCheck = now; busy = true;
        worker.execute(() -> {
            try {
                HttpsURLConnection c = connect(MANIFEST);
                byte[] body;
                try (InputStream input = c.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[1024]; int n;
                    while ((n = input.read(buffer)) != -1) {
                        // Checked before writing, so the body never exceeds 16384 bytes.
                        if (output.size() + n > 16384) throw new Exception("Manifesto demasiado grande");
                        output.write(buffer, 0, n);
                    }
                    body = output.toByteArray();
                } finally { c.disconnect(); }
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                long current = version(activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0));
                // An equal or older announced version hides the banner.
                if (json.getLong("versionCode") <= current) ui(() -> banner.setVisibility(View.GONE));
                else {
                    // getLong/getString throw when a key is missing, and any exception from
                    // construction ends the check in the silent catch below.
                    Release found = new Release(json, current);
                    ui(() -> {
                        // A held file is kept only for the same versionCode, so a newer
                        // announcement discards it and the button returns to downloading.
                        if (release == null || release.code != found.code) ready = null;
                        release = found;
                        text.setText("Spotyclip " + release.version + " disponível");
                        action.setText(ready == null ? "Atualizar" : "Instalar");
                        action.setEnabled(true);
                        banner.setVisibility(View.VISIBLE);
                    });
                }
            } catch (Exception ignored) {
            } finally {
                // Cleared on the main thread after either outcome.
                ui(() -> busy = false);
            }
        });
    }

    private void download() {
        if (busy || release == null) return;
        busy = true; action.setEnabled(false); text.setText("A descarregar atualização…");
        // Captured so a check replacing release during the download cannot change what is
        // verified.
        final Release source = release;
        worker.execute(() -> {
            File dir = new File(activity.getCacheDir(), "updates");
            File part = new File(dir, "update.part");
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("Sem armazenamento");
                // Needs the announced size plus 10 MiB free; a 20 MiB APK requires 30 MiB usable.
                if (dir.getUsableSpace() < source.bytes + 10 * 1024 * 1024L) throw new Exception("Sem espaço livre");
                HttpsURLConnection c = connect(source.url);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream input = c.getInputStream();
                     FileOutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[32768]; int n;
                    while ((n = input.read(buffer)) != -1) {
                        // shutdownNow() in close() interrupts the worker, and the flag is tested
                        // once per chunk.
                        if (Thread.currentThread().isInterrupted()) throw new Exception("Cancelado");
                        total += n;
                        // Stops as soon as the stream exceeds the announced size or the 32 MiB
                        // cap, before writing the extra chunk.
                        if (total > source.bytes || total > 32L * 1024 * 1024) throw new Exception("Tamanho incorreto");
                        digest.update(buffer, 0, n); output.write(buffer, 0, n);
                    }
                } finally { c.disconnect(); }
                StringBuilder hash = new StringBuilder();
                // b & 255 avoids sign extension, so byte -1 becomes "ff"; 32 digest bytes give 64
                // lowercase hex characters.
                for (byte b : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", b & 255));
                // Both the exact length and the hash must match; hex case is ignored.
                if (total != source.bytes || !hash.toString().equalsIgnoreCase(source.hash))
                    throw new Exception("Ficheiro incompleto ou inválido");
                verify(part, source);
                File apk = new File(dir, "update.apk");
                // Only a file that passed every check is renamed to update.apk, replacing any
                // earlier one.
                Files.move(part.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                ui(() -> { ready = apk; busy = false; action.setEnabled(true); action.setText("Instalar");
                    text.setText("Atualização pronta a instalar");
                    new AlertDialog.Builder(activity)
                        .setTitle("Spotyclip " + source.version)
                        .setMessage("O APK foi verificado. Queres abrir o instalador do Android?")
                        .setNegativeButton("Mais tarde", null)
                        .setPositiveButton("Instalar", (d, w) -> install()).show(); });
            } catch (Exception ignored) {
                // Any failure removes the partial file.
                if (part.exists()) part.delete();
                ui(() -> { busy = false; action.setEnabled(true); action.setText("Tentar novamente");
                    text.setText("Não foi possível descarregar ou validar o APK. Verifica a ligação e o espaço livre."); });
            }
        });
    }

    // The APK must be this package, match the announced release, be newer and carry the same signers.
    private void verify(File file, Release source) throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo current = pm.getPackageInfo(activity.getPackageName(), signatureFlags());
        PackageInfo update = pm.getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags());
        // Signers are compared as sets, so order does not matter; an unparsable archive yields
        // null and fails here.
        if (update == null || !activity.getPackageName().equals(update.packageName)
                || version(update) != source.code
                || !source.version.equals(update.versionName)
                || version(update) <= version(current)
                || !new HashSet<>(Arrays.asList(signatures(current)))
                        .equals(new HashSet<>(Arrays.asList(signatures(update)))))
            throw new Exception("Assinatura ou versão incorreta");
    }

    private void install() {
        // verify() runs again before every install attempt, so a file that no longer matches
        // release falls into the catch.
        if (ready == null || release == null || busy) return;
        try {
            verify(ready, release);
            // Without permission to request installs, the settings screen is offered and install()
            // returns; onActivityResult retries it.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(activity)
                    .setTitle("Permitir atualização do Spotyclip")
                    .setMessage("No ecrã seguinte, permite que o Spotyclip peça a instalação da sua atualização. O Android continuará a pedir a tua confirmação.")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Abrir definições", (d, w) -> {
                        try { activity.startActivityForResult(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION); }
                        catch (ActivityNotFoundException ignored) { text.setText("Permite instalar atualizações nas definições do Spotyclip."); }
                    }).show();
                return;
            }
            // getUriForFile throws when no provider with this authority covers the file, landing
            // in the catch.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", ready);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The ClipData carries the same URI so the read grant reaches the installer.
            intent.setClipData(ClipData.newRawUri("Atualização Spotyclip", uri));
            activity.startActivity(intent);
        } catch (Exception ignored) {
            text.setText("Não foi possível abrir o instalador. Tenta descarregar novamente.");
            // Clearing ready makes the next click download again.
            ready = null; action.setText("Atualizar");
        }
    }

    void onActivityResult(int requestCode) {
        // Retries only when returning from the permission request with permission now granted.
        if (requestCode == INSTALL_PERMISSION
                && activity.getPackageManager().canRequestPackageInstalls()) install();
    }
    /**
     * pause() first removes any pending periodic run, so repeated resumes never stack timers.
     */
    void resume() { pause(); check(); timer.postDelayed(periodicCheck, 15 * 60 * 1000L); }
    void pause() { timer.removeCallbacks(periodicCheck); }
    /**
     * The instance cannot be reused: closed stays true and the worker accepts no new tasks.
     */
    void close() { closed = true; pause(); worker.shutdownNow(); }

    /**
     * Immutable snapshot of one manifest; the fields and the installed version are passed to
     * UpdatePolicy.validate, and any throw aborts the check.
     */
    private static final class Release {
        final long code, bytes;
        final String version, url, hash;
        Release(JSONObject json, long current) throws Exception {
            code = json.getLong("versionCode"); bytes = json.getLong("bytes");
            version = json.getString("versionName"); url = json.getString("url");
            hash = json.getString("sha256");
            UpdatePolicy.validate(current, code, version, url, hash, bytes);
        }
    }
}
