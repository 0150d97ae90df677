/*
 * Stand-in for the JNI library "native-lib" behind com.example.sdk.oi.RsaSign (the maker's signing
 * library is not available). Built by the Maven build with gcc against OpenSSL's libcrypto.
 *
 * Rsa_sign(smk, smkLen, key, keyLen, text, textLen, hashId): key is the merchant's private key in
 * PEM form (private_key.pem); smk (aestext.txt) is its pass phrase when the PEM is encrypted. The
 * text is signed with RSA PKCS#1 v1.5 over SHA-256 when hashId is 1 (sign_type RSA2), else over
 * SHA-1 (RSA). The raw signature comes back; an empty array means the signing failed. textLen is
 * the number of bytes of text that are signed; the other two lengths play no part.
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <openssl/evp.h>
#include <openssl/pem.h>

static int pass_cb(char *buf, int size, int rwflag, void *u)
{
    const char *pass = (const char *) u;
    int n = pass ? (int) strlen(pass) : 0;
    (void) rwflag;
    if (n == 0 || n > size)
        return 0;
    memcpy(buf, pass, n);
    return n;
}

static char *copy_bytes(JNIEnv *env, jbyteArray a, jsize *len)
{
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    char *p = malloc(n + 1);
    if (p == NULL)
        return NULL;
    if (n > 0)
        (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) p);
    p[n] = 0;
    *len = n;
    return p;
}

JNIEXPORT jbyteArray JNICALL Java_com_example_sdk_oi_RsaSign_Rsa_1sign(JNIEnv *env, jclass cls,
        jbyteArray smk, jint smkLen, jbyteArray key, jint keyLen, jbyteArray text, jint textLen,
        jint hashId)
{
    jsize passLen = 0, pemLen = 0, dataLen = 0;
    char *pass = copy_bytes(env, smk, &passLen);
    char *pem = copy_bytes(env, key, &pemLen);
    char *data = copy_bytes(env, text, &dataLen);
    unsigned char *sig = NULL;
    size_t sigLen = 0;
    EVP_PKEY *pkey = NULL;
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    BIO *bio = pem ? BIO_new_mem_buf(pem, pemLen) : NULL;
    (void) cls; (void) smkLen; (void) keyLen;
    if (textLen >= 0 && textLen < dataLen)
        dataLen = textLen;

    if (bio != NULL && pass != NULL && data != NULL && ctx != NULL)
        pkey = PEM_read_bio_PrivateKey(bio, NULL, pass_cb, pass);
    if (pkey != NULL && EVP_PKEY_base_id(pkey) == EVP_PKEY_RSA
            && EVP_DigestSignInit(ctx, NULL, hashId == 1 ? EVP_sha256() : EVP_sha1(), NULL, pkey) == 1
            && EVP_DigestSign(ctx, NULL, &sigLen, (unsigned char *) data, dataLen) == 1
            && (sig = malloc(sigLen)) != NULL
            && EVP_DigestSign(ctx, sig, &sigLen, (unsigned char *) data, dataLen) != 1)
        sigLen = 0;
    if (sig == NULL)
        sigLen = 0;

    jbyteArray out = (*env)->NewByteArray(env, (jsize) sigLen);
    if (out != NULL && sigLen > 0)
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) sigLen, (jbyte *) sig);
    free(sig);
    EVP_PKEY_free(pkey);
    EVP_MD_CTX_free(ctx);
    BIO_free(bio);
    free(pass);
    free(pem);
    free(data);
    return out;
}
