package unnamed;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import life.royalgame.shortdrama_app.MainActivity;
import life.royalgame.shortdrama_app.UpdateRestartActivity;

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
                MainActivity mainActivity = this.activity;

                // Only androidFingerprint is served here, and call.method is cast to String
                // without a check.
                if (!((String) call.method).equals("androidFingerprint")) {
                    result.notImplemented();
                    return;
                }

                String secure = Settings.Secure.getString(mainActivity.getContentResolver(), "android_id");
                // Lowercasing first lets upper-case ids match the pattern and gives the same hash
                // input for either case.
                String lowerCase = secure != null ? secure.toLowerCase(Locale.ROOT) : null;

                boolean z = false;
                // The pattern allows only 1 to 16 hex digits, so the value always fits in an
                // unsigned 64-bit number.
                if (lowerCase != null && Pattern.compile("[0-9a-f]{1,16}").matcher(lowerCase).matches()) {
                    RadixChecks.checkRadix(16);
                    // 按无符号 64 位整数解析十六进制串；遇到非法字符或溢出时为 null
                    UnsignedLongValue parsed = null;
                    int digitsLength = lowerCase.length();
                    if (digitsLength != 0) {
                        char first = lowerCase.charAt(0);
                        int index = 0;
                        boolean valid = true;
                        // A leading '+' is skipped only when digits follow it; any other character
                        // below '0' ends parsing with no value.
                        if (first < '0') {
                            if (digitsLength == 1 || first != '+') {
                                valid = false;
                            } else {
                                index = 1;
                            }
                        }
                        if (valid) {
                            long value = 0L;
                            long limit = 512409557603043100L;
                            while (true) {
                                if (index >= digitsLength) {
                                    parsed = new UnsignedLongValue(value);
                                    break;
                                }
                                int digit = Character.digit((int) lowerCase.charAt(index), 16);
                                if (digit < 0) {
                                    break;
                                }
                                // Flipping the sign bit makes a signed Long.compare order the
                                // values as unsigned.
                                long flipped = value ^ 0x8000000000000000L;
                                // Before the multiply by 16, the value must not exceed 2^60 − 1
                                // (1152921504606846975), or the product would overflow 64 bits.
                                // The limit is raised to that bound once.
                                if (Long.compare(flipped, limit ^ 0x8000000000000000L) > 0) {
                                    if (limit != 512409557603043100L
                                            || Long.compare(flipped, -8070450532247928833L) > 0) {
                                        break;
                                    }
                                    limit = 1152921504606846975L;
                                }
                                long scaled = value * 16L;
                                value = (digit & 0xffffffffL) + scaled;
                                // If adding the digit wrapped around, the sum falls below the
                                // scaled value and parsing stops.
                                if (Long.compare(value ^ 0x8000000000000000L, scaled ^ 0x8000000000000000L) < 0) {
                                    break;
                                }
                                index++;
                            }
                        }
                    }
                    // A zero id and this exact string are rejected, the same as a missing id.
                    if ((parsed == null || parsed.value != 0L) && !lowerCase.equals("9774d56d682e549c")) {
                        z = true;
                    }
                }

                boolean booleanValue = z;

                // Reached when ANDROID_ID is null, is not 1 to 16 hex digits, is zero, or is the
                // rejected string.
                if (!booleanValue) {
                    result.error("device_id_unavailable", "无法读取设备游客标识，请重试", null);
                    return;
                }

                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                StringBuilder sb = new StringBuilder();
                // The hash input is this prefix, the package name, ':' and the padded id, so two
                // packages on one device get different fingerprints.
                sb.append("dynreel:android-guest:v1:");
                sb.append(mainActivity.getPackageName());
                sb.append(':');
                String raw = lowerCase;
                // Shorter ids are left-padded with zeros to 16 characters, for example "abc"
                // becomes "0000000000000abc".
                if (16 <= raw.length()) {
                    String subSequence = raw.subSequence(0, raw.length()).toString();
                    raw = subSequence;
                } else {
                    StringBuilder sb2 = new StringBuilder(16);
                    int length = 16 - raw.length();
                    if (1 <= length) {
                        int i = 1;
                        while (true) {
                            sb2.append('0');
                            if (i == length) break;
                            i++;
                        }
                    }
                    sb2.append(raw);
                    String sb3 = sb2.toString();
                    raw = sb3;
                }
                sb.append(raw);

                String sb4 = sb.toString();

                Charset forName = TextCharsets.DEFAULT;
                byte[] bytes = sb4.getBytes(forName);
                byte[] digest = messageDigest.digest(bytes);
                result.success(HexEncoder.encode(digest, "", new HexAlphabet(5), 30));
                break;
            default:
                MainActivity mainActivity2 = this.activity;
                String str = (String) call.method;
                String str2 = str;
                switch (str2) {
                    case "status":
                        result.success(mainActivity2.updateManager().buildStatusMap());
                        return;
                    case "check":
                        // The check runs on updateExecutor, and result is handed to the task
                        // rather than answered here.
                        mainActivity2.updateExecutor.execute(new IndexedTask(mainActivity2, 24, result));
                        return;
                    case "apply":
                        // Apply is allowed when readyPatch is above 0 or rollbackRequired is true.
                        // readyPatch must be present, because a null fails at longValue.
                        LinkedHashMap<String, Object> buildStatusMap = mainActivity2.updateManager().buildStatusMap();
                        Object obj = buildStatusMap.get("readyPatch");
                        boolean z2 = ((Number) obj).longValue() > 0L;
                        if (Strings.areEqual(buildStatusMap.get("rollbackRequired"), Boolean.TRUE)) {
                            z2 = true;
                        }
                        if (!(z2)) {
                            result.error("no_update", "没有待应用的更新", null);
                            return;
                        }
                        HotUpdateManager n = mainActivity2.updateManager();
                        // booting is reset and saved under the manager's lock before success is
                        // sent and the restart begins.
                        synchronized (n) {
                            n.state.put("booting", 0);
                            n.saveState();
                        }
                        result.success(null);
                        // 268468224 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK, so the
                        // restart activity starts in a new task and the old one is cleared.
                        mainActivity2.startActivity(new Intent(mainActivity2, UpdateRestartActivity.class).addFlags(268468224));
                        return;
                    case "healthy":
                        HotUpdateManager n2 = mainActivity2.updateManager();
                        Object value2 = call.arguments;
                        Object sequenceValue = null;
                        // Arguments may be null, a Map or a JSONObject. Any other type goes to
                        // Checks.unsupported, and no result is sent here.
                        if (value2 != null) {
                            if (value2 instanceof Map) {
                                sequenceValue = ((Map) value2).get("sequence");
                            } else if (value2 instanceof JSONObject) {
                                sequenceValue = ((JSONObject) value2).opt("sequence");
                            } else {
                                Checks.unsupported();
                                return;
                            }
                        }
                        Number sequence = (Number) sequenceValue;
                        // A missing sequence is treated as -1.
                        long longValue = sequence != null ? sequence.longValue() : -1L;
                        synchronized (n2) {
                            // State changes only when the manager is initialized and the Dart
                            // sequence equals currentPatch; a mismatch is logged and nothing is
                            // saved.
                            if (n2.initialized) {
                                if (longValue != n2.currentPatch) {
                                    Log.e("ShortDramaUpdate", "FRAME_MISMATCH dart=" + longValue + " selected=" + n2.currentPatch + "; refusing health acknowledgement");
                                } else {
                                    // The patch is marked good and booting is cleared only if the
                                    // patch is positive, not bad, and is the active one.
                                    if (n2.currentPatch > 0 && !n2.isBad(n2.currentPatch) && n2.state.optLong("active") == n2.currentPatch) {
                                        n2.state.put("good", n2.currentPatch)
                                            .put("booting", 0);
                                        n2.saveState();
                                    }
                                    Log.i("ShortDramaUpdate", "HEALTHY patch=" + n2.currentPatch);
                                }
                            }
                        }
                        // The status map is returned whatever the health outcome, including on a
                        // mismatch.
                        result.success(mainActivity2.updateManager().buildStatusMap());
                        return;
                }
                // Unknown method names fall out of the switch to here.
                result.notImplemented();
                break;

        }
    }
}
