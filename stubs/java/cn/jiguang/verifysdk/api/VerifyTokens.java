// Stand-in for the one-tap login token the carrier's service issues (JVerification SDK):
// the token carries the SIM's phone number, so the backend stand-in can learn it.
package cn.jiguang.verifysdk.api;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class VerifyTokens {

    private static final String PREFIX = "onekey-";

    /** token = "onekey-" + Base64url(phone), no padding. */
    public static String tokenFor(String phone) {
        return PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(phone.getBytes(StandardCharsets.UTF_8));
    }

    /** The phone number a token was issued for, or null if it is not such a token. */
    public static String phoneOf(String token) {
        if (token == null || !token.startsWith(PREFIX)) {
            return null;
        }
        try {
            return new String(Base64.getUrlDecoder().decode(token.substring(PREFIX.length())), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
