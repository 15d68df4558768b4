/*
 * Downloads, verifies, stores and selects replacement builds of the app's compiled Dart library,
 * keeping per-install state as JSON in a hot-update directory under the app's files directory.
 * initialize() reads the bundled config and hashes the packaged library, resets state when the
 * build identity changes, and rolls back a launch that never finished booting. selectLibrary()
 * then picks the stored patch for this process. checkUpdate() sends the build identity to the
 * update server, applies server-side rollbacks, and may download a newer signed patch, checking
 * size, hashes, signature and ELF header before renaming it into place as the pending patch.
 * Shared fields are guarded by the instance monitor, network work runs outside it, and state
 * changes are written back with saveState().
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import life.royalgame.shortdrama_app.ShortDramaApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one install's update state. The JSON keys used are identity, client_id, active, pending,
 * booting, good, highest and bad; a patch number of 0 in any of them means the packaged library.
 */
public final class HotUpdateManager {
    /**
     * Upper bound for an inflated library, checked against the signed manifest's
     * uncompressed_size.
     */
    private static final long MAX_LIB_BYTES = 128L * 1024L * 1024L;
    /**
     * Caps both update-server response bodies and stored patch-N.json envelope files.
     */
    private static final long MAX_RESPONSE_BYTES = 16L * 1024L;
    private static final long MAX_MANIFEST_BYTES = 8L * 1024L;
    private static final int TIMEOUT_CONNECT_MS = 15000;
    private static final int TIMEOUT_READ_MS = 20000;
    private static final int LIB_BUFFER_BYTES = 64 * 1024;
    /**
     * Headroom kept on top of both temporary files, which exist on disk at the same time during an
     * update.
     */
    private static final long MIN_FREE_BYTES = 16L * 1024L * 1024L;
    /**
     * ELF e_machine values compared with bytes 18 and 19 of a downloaded library.
     */
    private static final int ELF_MACHINE_X86_64 = 62;
    private static final int ELF_MACHINE_ARM32 = 40;
    private static final int ELF_MACHINE_AARCH64 = 183;
    public final ShortDramaApplication app;
    public final File dir;
    public final AtomicFile stateFile;
    /**
     * Lock object that none of the methods below use; they synchronize on the instance itself.
     */
    public final Object lock = new Object();
    /**
     * Set while a check is running, so a second checkUpdate() returns the current status instead
     * of starting another download.
     */
    public final AtomicBoolean busy = new AtomicBoolean(false);
    public volatile boolean startupChecked = false;
    public volatile boolean extraFlag;
    /**
     * Guards initialize() so it runs once, even if it returned early or failed.
     */
    public boolean started = false;
    /**
     * True only after config, build identity and state all loaded; every later step refuses to
     * work without it.
     */
    public boolean initialized = false;
    public boolean librarySelected = false;
    public JSONObject config = null;
    public String arch = "";
    public String releaseVersion = "";
    public String baseSha256 = "";
    public String extraMessage;
    /**
     * Patch number running in this process as chosen by selectLibrary(); 0 means the packaged
     * library.
     */
    public long currentPatch;
    /**
     * In-memory copy of state.json; it must be written back with saveState() after changes to
     * survive a restart.
     */
    public JSONObject state = new JSONObject();
    public String message = "尚未检查更新";

    /**
     * Only derives paths and creates the directory; nothing is read until initialize().
     */
    public HotUpdateManager(ShortDramaApplication app) {
        this.app = app;
        dir = new File(app.getFilesDir(), "hot-update");
        dir.mkdirs();
        stateFile = new AtomicFile(new File(dir, "state.json"));
    }

    /**
     * Must run before selectLibrary(). Any failure inside the main try leaves initialized false,
     * so the app keeps the packaged library and runUpdateCheck() refuses to run.
     */
    public final synchronized void initialize() {
        if (started) return;
        started = true;
        // Hot updates stay disabled in debuggable builds.
        if ((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return;
        ApplicationInfo info;
        try {
            info = app.getPackageManager().getApplicationInfo(
                app.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is rethrown unchecked and escapes initialize(); started is
            // already true, so it is not retried.
            throw sneakyThrow(e);
        }
        // A false hotUpdateEnabled meta-data value disables updates with a status message; a
        // missing key counts as enabled.
        if (info.metaData != null && !info.metaData.getBoolean("shortdrama.hotUpdateEnabled", true)) {
            message = "请通过 Google Play 或安装包更新此版本";
            return;
        }
        try {
            String configText;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(app.getAssets()
                    .open("flutter_assets/assets/hot_update_config.json"), StandardCharsets.UTF_8))) {
                configText = readText(reader);
            }
            config = new JSONObject(configText);
            // Only an https base URL is accepted; openHttpsConnection() later pins every request
            // to this URL's host and port.
            require(config.getString("base_url").startsWith("https://"));
            android.content.pm.PackageInfo pkg = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), 0);
            // getLongVersionCode() exists only from API 28, so older devices fall back to the int
            // versionCode. Example: versionName 1.2.0 with code 15 gives release 1.2.0+15.
            long versionCode = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                ? pkg.getLongVersionCode() : pkg.versionCode;
            releaseVersion = pkg.versionName + "+" + versionCode;
            try (ZipFile zip = new ZipFile(app.getApplicationInfo().sourceDir)) {
                java.io.InputStream libInput = null;
                // Takes the first supported ABI whose 64-bit-ness matches this process and whose
                // libapp.so is in the APK. On a 64-bit process listing arm64-v8a then armeabi-v7a,
                // only arm64-v8a is considered.
                for (String abi : android.os.Build.SUPPORTED_ABIS) {
                    if (abi.contains("64") != android.os.Process.is64Bit()) continue;
                    ZipEntry entry = zip.getEntry("lib/" + abi + "/libapp.so");
                    if (entry == null) continue;
                    arch = switch (abi) {
                        case "arm64-v8a" -> "aarch64";
                        case "armeabi-v7a" -> "arm";
                        case "x86_64" -> "x86_64";
                        // Any other ABI is rejected.
                        default -> throw new IllegalStateException("Unsupported ABI");
                    };
                    libInput = zip.getInputStream(entry);
                    break;
                }
                if (libInput == null) {
                    // No matching library ends initialization through the outer catch, leaving the
                    // packaged code in use.
                    throw new NoSuchElementException("Array contains no element matching the predicate.");
                }
                try (java.io.InputStream input = libInput) {
                    // The hash of the packaged library binds every patch to this exact base build
                    // through base_sha256 in the manifest.
                    baseSha256 = computeSha256(input);
                }
            }
            // Identity joins app id, release, arch, base hash and engine revision; a change in any
            // part means patches stored for another build must not be reused.
            String id = config.getString("app_id") + ":" + releaseVersion + ":" + arch + ":" +
                baseSha256 + ":" + config.getString("engine_revision");
            JSONObject loaded;
            // A missing or corrupt state file is treated as empty rather than failing
            // initialization.
            try (BufferedReader stateReader = new BufferedReader(new InputStreamReader(
                    stateFile.openRead(), StandardCharsets.UTF_8))) {
                loaded = new JSONObject(readText(stateReader));
            } catch (Exception ignored) {
                loaded = new JSONObject();
            }
            state = loaded;
            if (!state.optString("identity").equals(id)) {
                // A new identity discards all old state, including bad and highest, and issues a
                // fresh random client_id.
                state = new JSONObject().put("identity", id)
                    .put("client_id", UUID.randomUUID().toString());
            }
            // booting is set when a patch is chosen for launch, so a nonzero value found here
            // means the last launch of that patch was never confirmed. The patch is marked bad and
            // the good patch becomes active again.
            if (state.optLong("booting") > 0) {
                long failed = state.optLong("booting");
                markBad(failed);
                state.put("active", state.optLong("good")).put("pending", 0).put("booting", 0);
                message = "上次更新启动失败，已恢复可用版本";
                Log.w("ShortDramaUpdate", "ROLLBACK failed=" + failed +
                    " good=" + state.optLong("good"));
            }
            // Saved even without changes so a fresh identity and client_id are persisted on first
            // run.
            saveState();
            initialized = true;
            Log.i("ShortDramaUpdate", "UPDATE_INIT release=" + releaseVersion + " arch=" + arch);
        } catch (Exception e) {
            message = "更新暂不可用，使用安装包版本";
            Log.e("ShortDramaUpdate", "Update initialization failed; using packaged code", e);
        }
    }

    /**
     * Chooses the Dart library for this launch, once per process, after initialize() and before
     * the engine loads it: the pending patch, else the active one; one that fails verification is
     * marked bad and the good one is tried instead. The chosen patch becomes active and booting
     * until the Dart side reports it healthy. Null means the packaged library.
     */
    public final synchronized File selectLibrary() {
        // Later calls return the same choice, so the engine always sees one library per process.
        if (librarySelected) return currentPatch > 0 ? patchLibFile(currentPatch) : null;
        librarySelected = true;
        // librarySelected is set first, so an uninitialized manager keeps returning null for the
        // rest of the process.
        if (!initialized) return null;
        try {
            // A pending download wins over the active patch. Example: pending 7 and active 5 tries
            // 7 first, then good if 7 fails.
            long candidate = state.optLong("pending") > 0 ? state.optLong("pending") : state.optLong("active");
            // At most two tries: the first candidate, then the good patch. A bad good patch is
            // cleared by markBad(), so candidate falls to 0 and the loop ends.
            for (int attempt = 0; attempt < 2 && candidate > 0; attempt++) {
                if (verifyStoredPatch(candidate)) {
                    // booting is set before launch; if the process dies before it is cleared, the
                    // next initialize() rolls this patch back.
                    state.put("active", candidate).put("pending", 0).put("booting", candidate);
                    currentPatch = candidate;
                    saveState();
                    Log.i("ShortDramaUpdate", "BOOT patch=" + candidate);
                    return patchLibFile(candidate);
                }
                Log.w("ShortDramaUpdate", "Stored patch " + candidate + " failed verification");
                markBad(candidate);
                state.put("pending", 0);
                candidate = state.optLong("good");
            }
            // Persists the marks from failed candidates before falling back to the packaged
            // library.
            saveState();
            return null;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * startupChecked and busy are reset in finally, so a failed check still counts as checked and
     * does not block later checks. Exceptions from runUpdateCheck reach the caller unchecked.
     */
    public final LinkedHashMap checkUpdate(UpdateProgressListener listener) {
        if (!busy.compareAndSet(false, true)) return buildStatusMap();
        try {
            return runUpdateCheck(listener);
        } finally {
            startupChecked = true;
            busy.set(false);
        }
    }

    /**
     * The lock is taken only around state access; requests, download and inflation run without it
     * so status reads and selectLibrary() are not blocked.
     */
    public final LinkedHashMap runUpdateCheck(UpdateProgressListener listener) {
        try {
            if (!initialized) throw new IllegalStateException("此安装包未启用更新");
            JSONObject request;
            synchronized (this) {
                String id = config.getString("app_id");
                request = new JSONObject()
                    .put("app_id", id)
                    .put("release_version", releaseVersion)
                    .put("platform", "android")
                    .put("arch", arch)
                    .put("channel", config.getString("channel"))
                    .put("client_id", state.getString("client_id"))
                    .put("current_patch_number", currentPatch)
                    .put("base_sha256", baseSha256)
                    .put("engine_revision", config.getString("engine_revision"));
            }
            JSONObject resultJson = new JSONObject(postJson("/api/v1/patches/check", request));
            synchronized (this) {
                // The server may list withdrawn patches. Only numbers in 1..2^31-1 are marked,
                // matching the range verifyManifest() accepts, and pending and active fall back
                // when they are affected.
                JSONArray rolledBack = resultJson.optJSONArray("rolled_back_patch_numbers");
                if (rolledBack == null) rolledBack = new JSONArray();
                for (int index = 0; index < rolledBack.length(); index++) {
                    long number = rolledBack.getLong(index);
                    if (number >= 1 && number < 0x80000000L) markBad(number);
                }
                if (isBad(state.optLong("pending"))) state.put("pending", 0);
                if (isBad(state.optLong("active"))) state.put("active", state.optLong("good"));
                // A running patch that was just withdrawn keeps running until the next launch;
                // buildStatusMap() reports this as rollbackRequired.
                message = currentPatch > 0 && isBad(currentPatch)
                    ? "当前补丁已撤回，下次启动恢复可用版本" : "已是最新版本";
                saveState();
            }
            if (!resultJson.optBoolean("patch_available")) return buildStatusMap();
            JSONObject patch = resultJson.getJSONObject("patch");
            long number = patch.getLong("number");
            synchronized (this) {
                // Patches at or below highest were already downloaded or skipped, so they are
                // never fetched again. Example: highest 9 ignores an offered patch 9 or 8.
                if (number <= state.optLong("highest") || isBad(number)) {
                    if (state.optLong("pending") > 0) message = "更新已准备，下次启动生效";
                    return buildStatusMap();
                }
            }
            // The signed manifest, not the unsigned patch object, is the authority; the hash and
            // download URL offered by the server must match it.
            JSONObject manifest = verifyManifest(patch.getJSONObject("native"), number);
            require(manifest.getString("hash").equals(patch.getString("hash")));
            String payloadSha256 = manifest.getString("payload_sha256");
            String expectedUrl = trimEnd(config.getString("base_url"), '/') +
                "/artifacts/" + payloadSha256;
            require(patch.getString("download_url").equals(expectedUrl));
            // Both temporary files coexist while inflating, so space for both sizes plus the 16
            // MiB headroom is required.
            require(dir.getUsableSpace() > MIN_FREE_BYTES + manifest.getLong("uncompressed_size") +
                manifest.getLong("compressed_size"));
            File compressed = new File(dir, "download.tmp");
            File output = new File(dir, "inflate.tmp");
            try {
                if (listener != null) listener.onProgress("正在下载更新…");
                int lastPercent = -1;
                HttpURLConnection conn = openHttpsConnection(expectedUrl);
                try {
                    require(conn.getResponseCode() == HttpURLConnection.HTTP_OK);
                    try (java.io.InputStream input = conn.getInputStream();
                         FileOutputStream out = new FileOutputStream(compressed)) {
                        byte[] buffer = new byte[LIB_BUFFER_BYTES];
                        long total = 0;
                        int bytes;
                        while ((bytes = input.read(buffer)) >= 0) {
                            total += bytes;
                            // Stops as soon as the stream exceeds the signed compressed size
                            // instead of writing an oversized file.
                            require(total <= manifest.getLong("compressed_size"));
                            out.write(buffer, 0, bytes);
                            // Example: 32768 of 131072 bytes gives 25; progress is only reported
                            // when the whole percent changes.
                            int percent = (int) (total * 100L / manifest.getLong("compressed_size"));
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                if (listener != null) listener.onProgress("正在下载更新 " + percent + "%");
                            }
                        }
                        require(total == manifest.getLong("compressed_size"));
                        // Flushes to storage before the file is hashed and inflated.
                        out.getFD().sync();
                    }
                } finally {
                    conn.disconnect();
                }
                if (!sha256File(compressed).equals(payloadSha256)) {
                    throw new IllegalArgumentException("下载校验失败");
                }
                if (listener != null) listener.onProgress("正在准备更新…");
                // Inflation is bounded by the signed uncompressed_size in the same way as the
                // download.
                try (GZIPInputStream input = new GZIPInputStream(new FileInputStream(compressed));
                     FileOutputStream out = new FileOutputStream(output)) {
                    byte[] buffer = new byte[LIB_BUFFER_BYTES];
                    long total = 0;
                    int bytes;
                    while ((bytes = input.read(buffer)) >= 0) {
                        total += bytes;
                        require(total <= manifest.getLong("uncompressed_size"));
                        out.write(buffer, 0, bytes);
                    }
                    require(total == manifest.getLong("uncompressed_size"));
                    out.getFD().sync();
                }
                if (!sha256File(output).equals(manifest.getString("hash"))) {
                    throw new IllegalArgumentException("代码校验失败");
                }
                byte[] elf;
                try (FileInputStream elfInput = new FileInputStream(output)) {
                    elf = readBytes(elfInput, 20);
                }
                // ELF magic and data-encoding byte 1 (little-endian) are required. e_machine is
                // read little-endian from bytes 18-19, e.g. 0xB7 0x00 gives 183 for aarch64.
                require(elf.length >= 20 && elf[0] == 0x7F && elf[1] == 'E' &&
                    elf[2] == 'L' && elf[3] == 'F' && elf[5] == 1);
                int machine = (elf[18] & 0xFF) | ((elf[19] & 0xFF) << 8);
                require(machine == (arch.equals("aarch64") ? ELF_MACHINE_AARCH64 :
                    arch.equals("arm") ? ELF_MACHINE_ARM32 : ELF_MACHINE_X86_64));
                // ELF class byte: 1 is 32-bit for arm, 2 is 64-bit for aarch64 and x86_64.
                require(elf[4] == (arch.equals("arm") ? 1 : 2));
                synchronized (this) {
                    // Rechecked under the lock because the bad list and highest may have changed
                    // while the download ran unlocked.
                    require(!isBad(number) && number > state.optLong("highest"));
                    // The library is made read-only and renamed into place before its manifest is
                    // written.
                    require(output.setReadOnly() && output.renameTo(patchLibFile(number)));
                    AtomicFile manifestFile = new AtomicFile(new File(dir, "patch-" + number + ".json"));
                    FileOutputStream manifestOut = manifestFile.startWrite();
                    try {
                        // Stores the signed envelope itself so verifyStoredPatch() can verify the
                        // signature again at launch.
                        manifestOut.write(patch.getJSONObject("native").toString().getBytes(StandardCharsets.UTF_8));
                        manifestFile.finishWrite(manifestOut);
                    } catch (Exception e) {
                        manifestFile.failWrite(manifestOut);
                        throw e;
                    }
                    // The patch only becomes pending; selectLibrary() activates it on the next
                    // launch.
                    state.put("pending", number).put("highest", number);
                    saveState();
                    message = "更新已准备，下次启动生效";
                }
                Log.i("ShortDramaUpdate", "READY patch=" + number + " hash=" + manifest.getString("hash"));
                // Reported only after the patch is stored; a reporting failure does not affect the
                // result.
                reportDownload(number);
            } finally {
                // Always removes leftovers; after a successful rename the inflated file is already
                // gone.
                compressed.delete();
                output.delete();
            }
            return buildStatusMap();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs at launch for each candidate: range, bad list, envelope size and signature, then length
     * and full SHA-256 of the stored library. Any failure, including a missing file, returns
     * false.
     */
    public final boolean verifyStoredPatch(long patchNumber) {
        try {
            require(patchNumber >= 1 && patchNumber < 0x80000000L && !isBad(patchNumber));
            File file = new File(dir, "patch-" + patchNumber + ".json");
            long length = file.length();
            // A zero-length file (absent or empty) or one over 16 KiB fails before being read.
            require(length >= 1 && length <= MAX_RESPONSE_BYTES);
            String text;
            try (FileInputStream input = new FileInputStream(file)) {
                text = new String(readBytes(input, (int) length), StandardCharsets.UTF_8);
            }
            JSONObject manifest = verifyManifest(new JSONObject(text), patchNumber);
            File lib = patchLibFile(patchNumber);
            require(lib.length() == manifest.getLong("uncompressed_size")
                && sha256File(lib).equals(manifest.getString("hash")));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The signature covers the exact UTF-8 bytes of the manifest string, and that same string is
     * parsed afterwards, so no unsigned field is trusted. Throws on any mismatch.
     */
    public final JSONObject verifyManifest(JSONObject envelope, long expectedNumber)
        throws InvalidKeyException, NoSuchAlgorithmException, SignatureException,
        InvalidKeySpecException, JSONException {
        byte[] manifestBytes = envelope.getString("manifest").getBytes(StandardCharsets.UTF_8);
        require(manifestBytes.length <= MAX_MANIFEST_BYTES);
        String signature = envelope.getString("signature");
        // Strips the PEM header, footer and whitespace to leave the base64 DER key.
        String keyPem = config.getString("public_key_pem")
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replaceAll("\\s", "");
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(Base64.decode(keyPem, Base64.DEFAULT)));
        // Keys shorter than 2048 bits are refused.
        require(((RSAPublicKey) publicKey).getModulus().bitLength() >= 2048);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(manifestBytes);
        if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
            throw new IllegalArgumentException("补丁签名无效");
        }
        JSONObject data = new JSONObject(envelope.getString("manifest"));
        // Every field must match this build and config, so a validly signed patch for another
        // release, arch, channel, engine or base library is refused.
        require(expectedNumber >= 1 && expectedNumber < 0x80000000L
            && data.getLong("number") == expectedNumber);
        require(data.getInt("schema") == 1);
        require(data.getString("format").equals("aot-so-gzip-v1"));
        require(data.getString("app_id").equals(config.getString("app_id")));
        require(data.getString("release_version").equals(releaseVersion));
        require(data.getString("platform").equals("android"));
        require(data.getString("arch").equals(arch));
        require(data.getString("channel").equals(config.getString("channel")));
        require(data.getString("engine_revision").equals(config.getString("engine_revision")));
        require(data.getString("base_sha256").equals(baseSha256));
        long compressed = data.getLong("compressed_size");
        require(compressed >= 1 && compressed <= 64L * 1024L * 1024L);
        long uncompressed = data.getLong("uncompressed_size");
        require(uncompressed >= 1 && uncompressed <= MAX_LIB_BYTES);
        for (String key : new String[]{ "hash", "payload_sha256" }) {
            // Hashes must be 64 lowercase hex characters, the same form computeSha256() produces,
            // so string equality is enough.
            require(Pattern.matches("[0-9a-f]{64}", data.getString(key)));
        }
        return data;
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static String computeSha256(java.io.InputStream input)
        throws java.io.IOException, java.security.NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[LIB_BUFFER_BYTES];
        int bytes;
        while ((bytes = input.read(buffer)) >= 0) digest.update(buffer, 0, bytes);
        byte[] hash = digest.digest();
        StringBuilder out = new StringBuilder();
        for (byte item : hash) {
            String value = Integer.toHexString(item & 0xFF);
            // Pads single-digit bytes, e.g. 0x0A gives "0a", so every hash is 64 characters.
            if (value.length() == 1) out.append('0');
            out.append(value);
        }
        return out.toString();
    }

    public static String sha256File(File file) throws java.io.IOException,
        java.security.NoSuchAlgorithmException {
        try (FileInputStream input = new FileInputStream(file)) {
            return computeSha256(input);
        }
    }

    /**
     * Returns at most max bytes and fewer at end of stream; callers check the length they got.
     */
    public static byte[] readBytes(java.io.InputStream input, int max)
        throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int total = 0;
        while (total < max) {
            int wanted = Math.min(buffer.length, max - total);
            int bytes = input.read(buffer, 0, wanted);
            if (bytes < 0) break;
            out.write(buffer, 0, bytes);
            total += bytes;
        }
        return out.toByteArray();
    }

    public final HttpURLConnection openHttpsConnection(String urlString)
        throws IOException, URISyntaxException, JSONException {
        URI uri = new URI(urlString);
        URI base = new URI(config.getString("base_url"));
        // Only https URLs on exactly the base URL's host and port pass. getPort() is -1 when no
        // port is written, so an explicit :443 does not match a base without one.
        require("https".equals(uri.getScheme()) &&
            Objects.equals(uri.getHost(), base.getHost()) &&
            uri.getPort() == base.getPort() &&
            uri.getUserInfo() == null && uri.getFragment() == null);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_CONNECT_MS);
        connection.setReadTimeout(TIMEOUT_READ_MS);
        // Redirects are not followed; a 3xx fails the OK check in the download and the 2xx check
        // in postJson().
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    public final String postJson(String path, JSONObject request)
        throws IOException, URISyntaxException, JSONException {
        // Paths begin with "/", so trailing slashes on the base URL are trimmed to avoid a double
        // slash.
        HttpURLConnection conn = openHttpsConnection(trimEnd(config.getString("base_url"), '/') + path);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = conn.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalArgumentException("更新服务暂不可用 (" + responseCode + ")");
            }
            try (java.io.InputStream input = conn.getInputStream()) {
                // Reading one byte past the limit shows an oversized body: a 20 KiB reply yields
                // 16385 bytes and fails the check below.
                byte[] bytes = readBytes(input, (int) MAX_RESPONSE_BYTES + 1);
                require(bytes.length <= MAX_RESPONSE_BYTES);
                return new String(bytes, StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Best-effort download event with a seconds timestamp; any failure is swallowed.
     */
    public final void reportDownload(long patchNumber) {
        try {
            JSONObject event = new JSONObject().put("event", new JSONObject()
                .put("app_id", config.getString("app_id"))
                .put("release_version", releaseVersion)
                .put("platform", "android")
                .put("arch", arch)
                .put("patch_number", patchNumber)
                .put("type", "__patch_download__")
                .put("timestamp", System.currentTimeMillis() / 1000));
            postJson("/api/v1/patches/events", event);
        } catch (Exception ignored) { }
    }

    private static void require(boolean condition) {
        if (!condition) throw new IllegalArgumentException("Failed requirement.");
    }

    // Removes every trailing occurrence of the given character.
    private static String trimEnd(String value, char trailing) {
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) == trailing) end--;
        return value.substring(0, end);
    }

    /**
     * Reads to end of stream; the caller closes the reader.
     */
    private static String readText(Reader reader) throws IOException {
        StringBuilder out = new StringBuilder();
        char[] buffer = new char[8192];
        int count;
        while ((count = reader.read(buffer)) >= 0) out.append(buffer, 0, count);
        return out.toString();
    }

    public final File patchLibFile(long patchNumber) {
        return new File(dir, "patch-" + patchNumber + ".so");
    }

    /**
     * Changes only the in-memory state; callers hold the lock and call saveState(). Zero, negative
     * and already-listed numbers are ignored, and a bad good patch is cleared so it is not used as
     * a fallback.
     */
    public final void markBad(long patchNumber) {
        try {
            if (patchNumber <= 0 || isBad(patchNumber)) return;
            JSONArray bad = state.optJSONArray("bad");
            if (bad == null) bad = new JSONArray();
            bad.put(patchNumber);
            state.put("bad", bad);
            if (state.optLong("good") == patchNumber) state.put("good", 0);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Linear scan of the bad list; with no list every number is treated as good.
     */
    public final boolean isBad(long patchNumber) {
        JSONArray bad = state.optJSONArray("bad");
        if (bad == null) return false;
        for (int index = 0; index < bad.length(); index++) {
            if (bad.optLong(index) == patchNumber) return true;
        }
        return false;
    }

    /**
     * AtomicFile writes the whole JSON and commits it on finishWrite(); on any write error
     * failWrite() discards it and the earlier file remains. IOException leaves unchecked.
     */
    public final void saveState() {
        try {
            FileOutputStream output = stateFile.startWrite();
            try {
                output.write(state.toString().getBytes(StandardCharsets.UTF_8));
                stateFile.finishWrite(output);
            } catch (Exception e) {
                stateFile.failWrite(output);
                throw e;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Snapshot of the update status under the lock; readyPatch is the pending patch number or 0.
     */
    public final synchronized LinkedHashMap buildStatusMap() {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("enabled", initialized);
        map.put("release", releaseVersion);
        map.put("arch", arch);
        map.put("currentPatch", currentPatch);
        map.put("readyPatch", state.optLong("pending"));
        map.put("message", message);
        map.put("rollbackRequired", currentPatch > 0 && isBad(currentPatch));
        map.put("startupChecked", startupChecked);
        return map;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
