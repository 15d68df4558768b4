/*
 * Answers method calls from a platform channel on behalf of MainActivity. With kind 0 it checks
 * the device's ANDROID_ID and turns it into a SHA-256 fingerprint. With any other kind it reads
 * and updates the activity's HotUpdateManager, holding the manager's lock for each state change
 * and calling saveState right after it. Method names it does not know get notImplemented in both
 * modes.
 */
package unnamed;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import life.royalgame.shortdrama_app.MainActivity;
import life.royalgame.shortdrama_app.UpdateRestartActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.CharsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台通道的方法调用处理器，按 kind 分为两种：
 * <ul>
 *   <li>kind 为 0：只处理 {@code androidFingerprint}，返回由包名与 ANDROID_ID 派生的 SHA-256 设备指纹</li>
 *   <li>其他：热更新通道，处理 {@code status}、{@code apply}、{@code check}、{@code healthy}</li>
 * </ul>
 * 其余方法名一律回报未实现。
 */

public final class UpdateChannelHandler implements ChannelCallHandler {

    /**
     * Selects the mode in onMethodCall: 0 is fingerprint mode, and every other value is update
     * mode.
     */
    public final int kind;
    public final MainActivity activity;


    public UpdateChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(ChannelCall call, ChannelResult result) throws IOException, NoSuchAlgorithmException, JSONException {
        switch (this.kind) {
            case 0:
                // Only androidFingerprint is served here.
                if (!call.method.equals("androidFingerprint")) {
                    result.notImplemented();
                    return;
                }

                String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Lowercasing with Locale.ROOT keeps the hex letters independent of the device
                // locale.
                String lowerCase = androidId != null ? androidId.toLowerCase(Locale.ROOT) : null;

                boolean usable = false;
                // The ID is usable only if its lowercased form is 1 to 16 hex digits, does not
                // parse to zero, and is not the exact string 9774d56d682e549c; anything else gets
                // device_id_unavailable.
                if (lowerCase != null && Pattern.compile("[0-9a-f]{1,16}").matcher(lowerCase).matches()) {
                    CharsKt.checkRadix(16);
                    // 按无符号 64 位整数解析十六进制串；遇到非法字符或溢出时为 null
                    UnsignedLongValue parsed = null;
                    int digitsLength = lowerCase.length();
                    if (digitsLength != 0) {
                        char first = lowerCase.charAt(0);
                        int index = 0;
                        boolean valid = true;
                        if (first < '0') {
                            if (digitsLength == 1 || first != '+') {
                                valid = false;
                            } else {
                                index = 1;
                            }
                        }
                        if (valid) {
                            long value = 0L;
                            // Values are compared as unsigned by flipping the sign bit. When value
                            // passes the starting limit, the limit is tightened to
                            // 1152921504606846975, the largest value that can be multiplied by 16
                            // within 64 unsigned bits; anything above that stops parsing and
                            // leaves parsed null.
                            long limit = 512409557603043100L;
                            while (true) {
                                if (index >= digitsLength) {
                                    parsed = new UnsignedLongValue(value);
                                    break;
                                }
                                int digit = Character.digit(lowerCase.charAt(index), 16);
                                if (digit < 0) {
                                    break;
                                }
                                long flipped = value ^ 0x8000000000000000L;
                                if (Long.compare(flipped, limit ^ 0x8000000000000000L) > 0) {
                                    if (limit != 512409557603043100L
                                            || Long.compare(flipped, -8070450532247928833L) > 0) {
                                        break;
                                    }
                                    limit = 1152921504606846975L;
                                }
                                long scaled = value * 16L;
                                value = (digit & 0xffffffffL) + scaled;
                                // A sum that wraps below value * 16 means unsigned overflow, which
                                // also stops parsing with parsed null.
                                if (Long.compare(value ^ 0x8000000000000000L, scaled ^ 0x8000000000000000L) < 0) {
                                    break;
                                }
                                index++;
                            }
                        }
                    }
                    if ((parsed == null || parsed.value != 0L) && !lowerCase.equals("9774d56d682e549c")) {
                        usable = true;
                    }
                }

                if (!usable) {
                    result.error("device_id_unavailable", "无法读取设备游客标识，请重试", null);
                    return;
                }

                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                StringBuilder hashInput = new StringBuilder();
                hashInput.append("dynreel:android-guest:v1:");
                hashInput.append(activity.getPackageName());
                hashInput.append(':');
                String raw = lowerCase;
                // Shorter IDs are left-padded with zeros to 16 digits, so abc becomes
                // 0000000000000abc, after the prefix, the package name and a colon.
                if (raw.length() < 16) {
                    StringBuilder padded = new StringBuilder(16);
                    for (int i = raw.length(); i < 16; i++) padded.append('0');
                    padded.append(raw);
                    raw = padded.toString();
                }
                hashInput.append(raw);

                // The UTF-8 bytes of that string are hashed, and the 32-byte digest is passed to
                // HexEncoder to build the reply string.
                byte[] digest = messageDigest.digest(hashInput.toString().getBytes(Charsets.UTF_8));
                result.success(HexEncoder.encode(digest, "", new HexAlphabet(5), 30));
                break;
            default:
                HotUpdateManager manager = activity.updateManager();
                switch (call.method) {
                    case "status":
                        result.success(manager.buildStatusMap());
                        return;
                    case "check":
                        // No reply is sent here; result is handed to an IndexedTask that runs on
                        // the activity's updateExecutor.
                        activity.updateExecutor.execute(new IndexedTask(activity, 24, result));
                        return;
                    case "apply":
                        LinkedHashMap<String, Object> status = manager.buildStatusMap();
                        // Applying is allowed when readyPatch is above zero or rollbackRequired is
                        // true; otherwise the call fails with no_update.
                        boolean canApply = ((Number) status.get("readyPatch")).longValue() > 0L;
                        if (Intrinsics.areEqual(status.get("rollbackRequired"), Boolean.TRUE)) {
                            canApply = true;
                        }
                        if (!canApply) {
                            result.error("no_update", "没有待应用的更新", null);
                            return;
                        }
                        // booting is reset to 0 and saved under the manager's lock before the
                        // success reply and the restart, so the saved state is written before the
                        // current task is cleared.
                        synchronized (manager) {
                            manager.state.put("booting", 0);
                            manager.saveState();
                        }
                        result.success(null);
                        // The restart activity starts in a new task and the old one is cleared.
                        activity.startActivity(new Intent(activity, UpdateRestartActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        return;
                    case "healthy":
                        Object arguments = call.arguments;
                        Object sequenceValue = null;
                        // Arguments may be a Map or a JSONObject, and null arguments give no
                        // sequence; any other type goes to Checks.unsupported, and this method
                        // returns without replying.
                        if (arguments != null) {
                            if (arguments instanceof Map) {
                                sequenceValue = ((Map) arguments).get("sequence");
                            } else if (arguments instanceof JSONObject) {
                                sequenceValue = ((JSONObject) arguments).opt("sequence");
                            } else {
                                Checks.unsupported();
                                return;
                            }
                        }
                        Number sequence = (Number) sequenceValue;
                        // A missing sequence becomes -1 and is compared with currentPatch; a
                        // mismatch is only logged, and nothing is marked good.
                        long dartSequence = sequence != null ? sequence.longValue() : -1L;
                        synchronized (manager) {
                            if (manager.initialized) {
                                if (dartSequence != manager.currentPatch) {
                                    Log.e("ShortDramaUpdate", "FRAME_MISMATCH dart=" + dartSequence + " selected=" + manager.currentPatch + "; refusing health acknowledgement");
                                } else {
                                    // The patch is recorded as good, with booting reset, only if
                                    // it is positive, not flagged by isBad, and equal to the saved
                                    // active patch. Before initialization nothing is checked or
                                    // changed, yet the status map is still returned.
                                    if (manager.currentPatch > 0 && !manager.isBad(manager.currentPatch) && manager.state.optLong("active") == manager.currentPatch) {
                                        manager.state.put("good", manager.currentPatch)
                                            .put("booting", 0);
                                        manager.saveState();
                                    }
                                    Log.i("ShortDramaUpdate", "HEALTHY patch=" + manager.currentPatch);
                                }
                            }
                        }
                        result.success(manager.buildStatusMap());
                        return;
                }
                // In update mode, method names not matched above end here.
                result.notImplemented();
                break;

        }
    }
}
