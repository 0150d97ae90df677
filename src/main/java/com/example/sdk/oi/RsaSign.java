package com.example.sdk.oi;

public class RsaSign {
    static {
        System.loadLibrary("native-lib");
    }

    public static native byte[] Rsa_sign(byte[] smkBuff,int smk_len,byte[] data,int len,byte[] sign,int sign_len,int hash_id);


}
