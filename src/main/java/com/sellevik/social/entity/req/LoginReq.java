/*
 * Builds a login request whose password field holds a hash, not the text passed in. The
 * constructor runs getPWD, which SM3-hashes a fixed key, appends that digest's hex to the
 * password, and SM3-hashes the combined string. SetPasswordReq calls the same static method, so
 * both requests send identically derived values.
 */
package com.sellevik.social.entity.req;

import org.bouncycastle.crypto.digests.SM3Digest;

public class LoginReq {

    public String phone;
    public String password;

    public LoginReq(String phone, String password) {
        this.phone = phone;
        this.password = getPWD(password);
    }


    // SM3(pwd + hex(SM3("homeBoard"))), returned as lowercase hex
    public static String getPWD(String pwd){
        // An SM3 digest is 32 bytes, so each buffer holds exactly one digest.
        byte[] keyHash = new byte[32];
        byte[] passwordHash = new byte[32];
        String key = "homeBoard";
        byte[] msg = key.getBytes();
        SM3Digest sm3Digest1 = new SM3Digest();
        sm3Digest1.update(msg, 0, msg.length);
        sm3Digest1.doFinal(keyHash, 0);
        pwd+=byteArrayToHex(keyHash);
        // getBytes uses the platform default charset, so for non-ASCII passwords the hashed bytes
        // depend on it.
        msg = pwd.getBytes();
        SM3Digest sm3Digest2 = new SM3Digest();
        sm3Digest2.update(msg, 0, msg.length);
        sm3Digest2.doFinal(passwordHash, 0);
        return byteArrayToHex(passwordHash);
    }

    private static String byteArrayToHex(byte[] in) {
        char[] chr = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] out = new char[in.length * 2];

        int i=0 ;
        for (byte b : in) {
            // Each byte becomes two hex digits, high nibble first; the mask drops sign bits from
            // the promoted byte, so 0x3C gives "3c" and 0xF0, which is -16, gives "f0".
            out[i++] = chr[(b >>> 4) & 0xF];
            out[i++] = chr[b & 0xF];
        }

        String result = new String(out);
        // Pads with leading zeros up to 16 characters; both callers pass 32 bytes, which already
        // give 64 characters.
        while (result.length() < 16) {
            result = '0' + result;
        }
        return result;
    }
}
