package unnamed;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/**
 * Answers the method calls that the engine sends on one channel.
 */
public interface ChannelCallHandler {
    void onMethodCall(ChannelCall call, ChannelResult result)
        throws IOException, NoSuchAlgorithmException, JSONException;
}
