/*
 * Loads native-lib when the class loads and exposes one native RSA signing entry point.
 */
package com.example.sdk.oi;

public class RsaSign {
    static {
        System.loadLibrary("native-lib");
    }

    public static native byte[] Rsa_sign(byte[] smkBuff,int smk_len,byte[] keyBuff,int key_len,byte[] text,int text_len,int hash_id);


}
