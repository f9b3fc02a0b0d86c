/*
 * libdymobilesdk: the JNI layer of com.evderex.mobile.crypto.NativeCrypto over OpenSSL 3's
 * libcrypto. Handles are native pointers carried in Java longs; the Object "holder" arguments
 * only keep their Java owners reachable during a call and are ignored here. Only the
 * non-deprecated OpenSSL 3 API is used, so an EC key handle is a small struct of our own.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/crypto.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/objects.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_evderex_mobile_crypto_NativeCrypto_##name
#define H(p) ((jlong)(intptr_t)(p))
#define BN(h) ((BIGNUM *)(intptr_t)(h))
#define CTX(h) ((BN_CTX *)(intptr_t)(h))
#define GRP(h) ((EC_GROUP *)(intptr_t)(h))
#define PT(h) ((EC_POINT *)(intptr_t)(h))
#define KEY(h) ((eckey *)(intptr_t)(h))
#define CIPH(h) ((EVP_CIPHER_CTX *)(intptr_t)(h))

/* What EC_KEY_* hands to Java: the curve, the private scalar and the public point. */
typedef struct { EC_GROUP *group; BIGNUM *priv; EC_POINT *pub; } eckey;

/* ---- shared helpers ---- */

/* Copies a[off, off+len) into a new malloc'd buffer; NULL for a null array or on an exception. */
static unsigned char *get_bytes(JNIEnv *e, jbyteArray a, jint off, jint len)
{
    if (!a || len < 0) return NULL;
    unsigned char *b = malloc(len ? len : 1);
    if (!b) return NULL;
    (*e)->GetByteArrayRegion(e, a, off, len, (jbyte *)b);
    if ((*e)->ExceptionCheck(e)) { free(b); return NULL; }
    return b;
}

/* The whole array, with its length in *len (0 for null). */
static unsigned char *get_all(JNIEnv *e, jbyteArray a, jint *len)
{
    *len = a ? (*e)->GetArrayLength(e, a) : 0;
    return get_bytes(e, a, 0, *len);
}

/* Writes n bytes at a[off]; returns n, or -1 if the array is too short. */
static jint put_bytes(JNIEnv *e, jbyteArray a, jint off, const unsigned char *b, jint n)
{
    (*e)->SetByteArrayRegion(e, a, off, n, (const jbyte *)b);
    return (*e)->ExceptionCheck(e) ? -1 : n;
}

/* Hands r to Java if the operation succeeded, else frees it and returns 0. */
static jlong bn_ret(BIGNUM *r, int ok)
{
    if (r && ok) return H(r);
    BN_free(r);
    return 0;
}

static jlong pt_ret(EC_POINT *r, int ok)
{
    if (r && ok) return H(r);
    EC_POINT_free(r);
    return 0;
}

/* Size of the encoding when out is null, else the encoding written at out[off]. */
static jint point_out(JNIEnv *e, jlong g, jlong p, jbyteArray out, jint off, jlong ctx,
                      point_conversion_form_t form)
{
    size_t n = EC_POINT_point2oct(GRP(g), PT(p), form, NULL, 0, CTX(ctx));
    if (!out || n == 0) return (jint)n;
    unsigned char *b = malloc(n);
    if (!b) return 0;
    jint r = EC_POINT_point2oct(GRP(g), PT(p), form, b, n, CTX(ctx)) == n ? put_bytes(e, out, off, b, (jint)n) : 0;
    free(b);
    return r;
}

/* 0 = p, 1 = a, 2 = b of y^2 = x^3 + ax + b over GF(p); a new BIGNUM. */
static jlong curve_part(jlong g, jlong ctx, int which)
{
    BIGNUM *v[3] = { BN_new(), BN_new(), BN_new() };
    int ok = v[0] && v[1] && v[2] && EC_GROUP_get_curve(GRP(g), v[0], v[1], v[2], CTX(ctx));
    for (int i = 0; i < 3; i++)
        if (i != which) BN_free(v[i]);
    return bn_ret(v[which], ok);
}

/* One affine coordinate (0 = x, 1 = y) as a new BIGNUM. */
static jlong affine(jlong g, jlong p, jlong ctx, int which)
{
    BIGNUM *x = BN_new(), *y = BN_new();
    int ok = x && y && EC_POINT_get_affine_coordinates(GRP(g), PT(p), x, y, CTX(ctx));
    BN_free(which ? x : y);
    return bn_ret(which ? y : x, ok);
}

/* The AES cipher among a, b, c whose key is keylen bytes long; 0 if none. */
static jlong by_keylen(jint keylen, const EVP_CIPHER *a, const EVP_CIPHER *b, const EVP_CIPHER *c)
{
    const EVP_CIPHER *all[3] = { a, b, c };
    for (int i = 0; i < 3; i++)
        if (all[i] && EVP_CIPHER_get_key_length(all[i]) == keylen) return H(all[i]);
    return 0;
}

/* An EVP_PKEY holding the public point of k, for EVP-level verification. */
static EVP_PKEY *public_pkey(eckey *k)
{
    unsigned char oct[2 * 66 + 1];
    size_t n = k->pub ? EC_POINT_point2oct(k->group, k->pub, POINT_CONVERSION_UNCOMPRESSED,
                                           oct, sizeof oct, NULL) : 0;
    const char *curve = OBJ_nid2sn(EC_GROUP_get_curve_name(k->group));
    OSSL_PARAM params[] = {
        OSSL_PARAM_construct_utf8_string(OSSL_PKEY_PARAM_GROUP_NAME, (char *)curve, 0),
        OSSL_PARAM_construct_octet_string(OSSL_PKEY_PARAM_PUB_KEY, oct, n),
        OSSL_PARAM_construct_end()
    };
    EVP_PKEY *pkey = NULL;
    EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new_from_name(NULL, "EC", NULL);
    if (n == 0 || !pc || EVP_PKEY_fromdata_init(pc) <= 0
            || EVP_PKEY_fromdata(pc, &pkey, EVP_PKEY_PUBLIC_KEY, params) <= 0)
        pkey = NULL;
    EVP_PKEY_CTX_free(pc);
    return pkey;
}

/* ---- library ---- */

JNI(jboolean, init)(JNIEnv *e, jclass c)
{
    return OPENSSL_init_crypto(0, NULL) == 1;
}

/* ---- BIGNUM: every arithmetic result is a new BIGNUM that Java clear-frees ---- */

JNI(jlong, BN_1CTX_1new)(JNIEnv *e, jclass c) { return H(BN_CTX_new()); }
JNI(void, BN_1CTX_1free)(JNIEnv *e, jclass c, jlong ctx) { BN_CTX_free(CTX(ctx)); }
JNI(jlong, BN_1new)(JNIEnv *e, jclass c) { return H(BN_new()); }
JNI(void, BN_1clear_1free)(JNIEnv *e, jclass c, jlong a) { BN_clear_free(BN(a)); }
JNI(jlong, BN_1dup)(JNIEnv *e, jclass c, jobject h, jlong a) { return H(BN_dup(BN(a))); }

JNI(jlong, BN_1from_1int)(JNIEnv *e, jclass c, jint i)
{
    BIGNUM *r = BN_new();
    int ok = r && BN_set_word(r, (BN_ULONG)(i < 0 ? -(int64_t)i : i));
    if (ok && i < 0) BN_set_negative(r, 1);
    return bn_ret(r, ok);
}

JNI(jlong, BN_1bin2bn)(JNIEnv *e, jclass c, jbyteArray bin, jint off, jint len)
{
    unsigned char *b = get_bytes(e, bin, off, len);
    BIGNUM *r = b ? BN_bin2bn(b, len, NULL) : NULL;
    free(b);
    return H(r);
}

JNI(jint, BN_1bn2bin)(JNIEnv *e, jclass c, jobject h, jlong a, jbyteArray to, jint off)
{
    int n = BN_num_bytes(BN(a));
    if (!to) return n;
    unsigned char *b = malloc(n ? n : 1);
    if (!b) return -1;
    BN_bn2bin(BN(a), b);
    jint r = put_bytes(e, to, off, b, n);
    free(b);
    return r;
}

JNI(jlong, BN_1add)(JNIEnv *e, jclass c, jobject h, jlong a, jobject h1, jlong b)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_add(r, BN(a), BN(b))); }

JNI(jlong, BN_1sub)(JNIEnv *e, jclass c, jobject h, jlong a, jobject h1, jlong b)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_sub(r, BN(a), BN(b))); }

JNI(jlong, BN_1mul)(JNIEnv *e, jclass c, jobject h, jlong a, jobject h1, jlong b, jlong ctx)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_mul(r, BN(a), BN(b), CTX(ctx))); }

/* The quotient a / d, rounded toward zero. */
JNI(jlong, BN_1div)(JNIEnv *e, jclass c, jobject h, jlong a, jobject h1, jlong d, jlong ctx)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_div(r, NULL, BN(a), BN(d), CTX(ctx))); }

JNI(jlong, BN_1sqr)(JNIEnv *e, jclass c, jobject h, jlong a, jlong ctx)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_sqr(r, BN(a), CTX(ctx))); }

JNI(jlong, BN_1exp)(JNIEnv *e, jclass c, jobject h, jlong a, jobject h1, jlong p, jlong ctx)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_exp(r, BN(a), BN(p), CTX(ctx))); }

JNI(jlong, BN_1neg)(JNIEnv *e, jclass c, jobject h, jlong a)
{
    BIGNUM *r = BN_dup(BN(a));
    if (r) BN_set_negative(r, !BN_is_negative(r));
    return H(r);
}

JNI(jlong, BN_1gcd)(JNIEnv *e, jclass c, jobject h, jlong a, jobject h1, jlong b, jlong ctx)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_gcd(r, BN(a), BN(b), CTX(ctx))); }

/* a mod m in [0, |m|). */
JNI(jlong, BN_1mod)(JNIEnv *e, jclass c, jobject h, jlong a, jobject h1, jlong m, jlong ctx)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_nnmod(r, BN(a), BN(m), CTX(ctx))); }

JNI(jlong, BN_1add_1mod)(JNIEnv *e, jclass c, jobject h, jlong a, jobject h1, jlong b,
                         jobject h2, jlong m, jlong ctx)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_mod_add(r, BN(a), BN(b), BN(m), CTX(ctx))); }

JNI(jlong, BN_1sub_1mod)(JNIEnv *e, jclass c, jobject h, jlong a, jobject h1, jlong b,
                         jobject h2, jlong m, jlong ctx)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_mod_sub(r, BN(a), BN(b), BN(m), CTX(ctx))); }

JNI(jlong, BN_1mul_1mod)(JNIEnv *e, jclass c, jobject h, jlong a, jobject h1, jlong b,
                         jobject h2, jlong m, jlong ctx)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_mod_mul(r, BN(a), BN(b), BN(m), CTX(ctx))); }

JNI(jlong, BN_1pow_1mod)(JNIEnv *e, jclass c, jobject h, jlong a, jobject h1, jlong p,
                         jobject h2, jlong m, jlong ctx)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_mod_exp(r, BN(a), BN(p), BN(m), CTX(ctx))); }

/* 0 when a has no inverse modulo m. */
JNI(jlong, BN_1inv_1mod)(JNIEnv *e, jclass c, jobject h, jlong a, jobject h1, jlong m, jlong ctx)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_mod_inverse(r, BN(a), BN(m), CTX(ctx))); }

JNI(jlong, BN_1lshift)(JNIEnv *e, jclass c, jobject h, jlong a, jint n)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_lshift(r, BN(a), n)); }

JNI(jlong, BN_1rshift)(JNIEnv *e, jclass c, jobject h, jlong a, jint n)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_rshift(r, BN(a), n)); }

/* Uniform in [0, range). */
JNI(jlong, BN_1rand_1range)(JNIEnv *e, jclass c, jobject h, jlong range)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_rand_range(r, BN(range))); }

JNI(jlong, BN_1generate_1prime)(JNIEnv *e, jclass c, jint bits, jboolean safe)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && BN_generate_prime_ex(r, bits, safe, NULL, NULL, NULL)); }

JNI(jint, BN_1cmp)(JNIEnv *e, jclass c, jobject h, jlong a, jobject h1, jlong b)
{ return BN_cmp(BN(a), BN(b)); }

JNI(jboolean, BN_1is_1odd)(JNIEnv *e, jclass c, jobject h, jlong a) { return BN_is_odd(BN(a)) != 0; }
JNI(jboolean, BN_1is_1zero)(JNIEnv *e, jclass c, jobject h, jlong a) { return BN_is_zero(BN(a)) != 0; }
JNI(jint, BN_1num_1bits)(JNIEnv *e, jclass c, jobject h, jlong a) { return BN_num_bits(BN(a)); }

/* -1, 0 or 1. */
JNI(jint, BN_1sign)(JNIEnv *e, jclass c, jobject h, jlong a)
{ return BN_is_zero(BN(a)) ? 0 : BN_is_negative(BN(a)) ? -1 : 1; }

/* ---- EC_GROUP ---- */

JNI(jlong, EC_1GROUP_1new_1by_1curve_1name)(JNIEnv *e, jclass c, jint nid)
{ return H(EC_GROUP_new_by_curve_name(nid)); }

/* OpenSSL 3 deprecates precomputation and its named curves need none: nothing to do. */
JNI(jint, EC_1GROUP_1precompute_1mult)(JNIEnv *e, jclass c, jobject h, jlong g, jlong ctx)
{ return g != 0; }

/* The last argument is the BN_CTX, as the callers pass it. */
JNI(jlong, EC_1GROUP_1get_1order)(JNIEnv *e, jclass c, jobject h, jlong g, jlong ctx)
{ BIGNUM *r = BN_new(); return bn_ret(r, r && EC_GROUP_get_order(GRP(g), r, CTX(ctx))); }

/* A copy of the generator, which Java frees. */
JNI(jlong, EC_1GROUP_1get_1generator)(JNIEnv *e, jclass c, jobject h, jlong g)
{ return H(EC_POINT_dup(EC_GROUP_get0_generator(GRP(g)), GRP(g))); }

JNI(jlong, EC_1GROUP_1get_1curve_1GFp_1p)(JNIEnv *e, jclass c, jobject h, jlong g, jlong ctx) { return curve_part(g, ctx, 0); }
JNI(jlong, EC_1GROUP_1get_1curve_1GFp_1a)(JNIEnv *e, jclass c, jobject h, jlong g, jlong ctx) { return curve_part(g, ctx, 1); }
JNI(jlong, EC_1GROUP_1get_1curve_1GFp_1b)(JNIEnv *e, jclass c, jobject h, jlong g, jlong ctx) { return curve_part(g, ctx, 2); }

/* ---- EC_POINT: add, mul, dup and oct2point return new points ---- */

JNI(jlong, EC_1POINT_1new)(JNIEnv *e, jclass c, jlong g) { return H(EC_POINT_new(GRP(g))); }
JNI(void, EC_1POINT_1clear_1free)(JNIEnv *e, jclass c, jlong p) { EC_POINT_clear_free(PT(p)); }

JNI(jlong, EC_1POINT_1dup)(JNIEnv *e, jclass c, jlong g, jobject h, jlong p)
{ return H(EC_POINT_dup(PT(p), GRP(g))); }

JNI(jlong, EC_1POINT_1add)(JNIEnv *e, jclass c, jlong g, jobject h, jlong a, jobject h1, jlong b, jlong ctx)
{ EC_POINT *r = EC_POINT_new(GRP(g)); return pt_ret(r, r && EC_POINT_add(GRP(g), r, PT(a), PT(b), CTX(ctx))); }

/* n * p */
JNI(jlong, EC_1POINT_1mul)(JNIEnv *e, jclass c, jlong g, jobject h, jlong p, jobject h1, jlong n, jlong ctx)
{ EC_POINT *r = EC_POINT_new(GRP(g)); return pt_ret(r, r && EC_POINT_mul(GRP(g), r, NULL, PT(p), BN(n), CTX(ctx))); }

/* 0 when equal, 1 when not, -1 on error. */
JNI(jint, EC_1POINT_1cmp)(JNIEnv *e, jclass c, jlong g, jobject h, jlong a, jobject h1, jlong b, jlong ctx)
{ return EC_POINT_cmp(GRP(g), PT(a), PT(b), CTX(ctx)); }

/* In place. */
JNI(void, EC_1POINT_1invert)(JNIEnv *e, jclass c, jlong g, jobject h, jlong a, jlong ctx)
{ EC_POINT_invert(GRP(g), PT(a), CTX(ctx)); }

JNI(jint, EC_1POINT_1is_1at_1infinity)(JNIEnv *e, jclass c, jlong g, jobject h, jlong p)
{ return EC_POINT_is_at_infinity(GRP(g), PT(p)); }

JNI(jint, EC_1POINT_1is_1on_1curve)(JNIEnv *e, jclass c, jlong g, jobject h, jlong p, jlong ctx)
{ return EC_POINT_is_on_curve(GRP(g), PT(p), CTX(ctx)); }

/* The last argument is the BN_CTX, as the callers pass it. */
JNI(jlong, EC_1POINT_1get_1affine_1coordinates_1GFp_1x)(JNIEnv *e, jclass c, jlong g, jobject h, jlong p, jlong ctx)
{ return affine(g, p, ctx, 0); }

JNI(jlong, EC_1POINT_1get_1affine_1coordinates_1GFp_1y)(JNIEnv *e, jclass c, jlong g, jobject h, jlong p, jlong ctx)
{ return affine(g, p, ctx, 1); }

/* Sets r in place. */
JNI(jint, EC_1POINT_1set_1compressed_1coordinates_1GFp)(JNIEnv *e, jclass c, jlong g, jobject h, jlong r,
                                                        jobject h1, jlong x, jint ybit, jlong ctx)
{ return EC_POINT_set_compressed_coordinates(GRP(g), PT(r), BN(x), ybit, CTX(ctx)); }

/* A new point, or 0 when the bytes are not a point of the group. */
JNI(jlong, EC_1POINT_1oct2point)(JNIEnv *e, jclass c, jlong g, jbyteArray bin, jint off, jint len, jlong ctx)
{
    unsigned char *b = get_bytes(e, bin, off, len);
    EC_POINT *r = b ? EC_POINT_new(GRP(g)) : NULL;
    jlong res = pt_ret(r, r && EC_POINT_oct2point(GRP(g), r, b, len, CTX(ctx)));
    free(b);
    return res;
}

JNI(jint, EC_1POINT_1point2oct_1compressed)(JNIEnv *e, jclass c, jlong g, jobject h, jlong p,
                                            jbyteArray out, jint off, jlong ctx)
{ return point_out(e, g, p, out, off, ctx, POINT_CONVERSION_COMPRESSED); }

JNI(jint, EC_1POINT_1point2oct)(JNIEnv *e, jclass c, jlong g, jobject h, jlong p,
                                jbyteArray out, jint off, jlong ctx)
{ return point_out(e, g, p, out, off, ctx, POINT_CONVERSION_UNCOMPRESSED); }

/* ---- EC keys (see eckey above), ECDH and ECDSA ---- */

JNI(jlong, EC_1KEY_1new_1by_1curve_1name)(JNIEnv *e, jclass c, jint nid)
{
    eckey *k = calloc(1, sizeof *k);
    if (k && !(k->group = EC_GROUP_new_by_curve_name(nid))) { free(k); k = NULL; }
    return H(k);
}

JNI(void, EC_1KEY_1free)(JNIEnv *e, jclass c, jlong key)
{
    eckey *k = KEY(key);
    if (!k) return;
    BN_clear_free(k->priv);
    EC_POINT_clear_free(k->pub);
    EC_GROUP_free(k->group);
    free(k);
}

/* Still owned by the key (Java duplicates it); 0 when the key has no private part. */
JNI(jlong, EC_1KEY_1get0_1private_1key)(JNIEnv *e, jclass c, jobject h, jlong key)
{ return KEY(key) ? H(KEY(key)->priv) : 0; }

/* A fresh key pair from OpenSSL's EC key generation. */
JNI(jint, EC_1KEY_1generate_1key)(JNIEnv *e, jclass c, jobject h, jlong key)
{
    eckey *k = KEY(key);
    if (!k) return 0;
    EVP_PKEY *pkey = EVP_EC_gen(OBJ_nid2sn(EC_GROUP_get_curve_name(k->group)));
    BIGNUM *d = NULL;
    EC_POINT *q = EC_POINT_new(k->group);
    int ok = pkey && q && EVP_PKEY_get_bn_param(pkey, OSSL_PKEY_PARAM_PRIV_KEY, &d)
             && EC_POINT_mul(k->group, q, d, NULL, NULL, NULL);
    EVP_PKEY_free(pkey);
    if (!ok) { BN_clear_free(d); EC_POINT_free(q); return 0; }
    BN_clear_free(k->priv);
    EC_POINT_clear_free(k->pub);
    k->priv = d;
    k->pub = q;
    return 1;
}

/* The key keeps its own copy of the scalar. */
JNI(jint, EC_1KEY_1set_1private_1key)(JNIEnv *e, jclass c, jobject h, jlong key, jobject h1, jlong d)
{
    BIGNUM *copy = KEY(key) ? BN_dup(BN(d)) : NULL;
    if (!copy) return 0;
    BN_clear_free(KEY(key)->priv);
    KEY(key)->priv = copy;
    return 1;
}

/* Takes ownership of pub, which Java has already duplicated for the key. */
JNI(jint, EC_1KEY_1set_1public_1key)(JNIEnv *e, jclass c, jobject h, jlong key, jobject h1, jlong pub)
{
    if (!KEY(key)) return 0;
    EC_POINT_clear_free(KEY(key)->pub);
    KEY(key)->pub = PT(pub);
    return 1;
}

/* Plain ECDH with no KDF: the x-coordinate of priv * pub, field-sized and cut to len bytes.
   Returns the number of bytes written, or -1. */
JNI(jint, ECDH_1compute_1key)(JNIEnv *e, jclass c, jbyteArray out, jint len, jobject h, jlong pub,
                              jobject h1, jlong key)
{
    eckey *k = KEY(key);
    if (!k || !k->priv || len < 0) return -1;
    int flen = (EC_GROUP_get_degree(k->group) + 7) / 8;
    unsigned char *b = malloc(flen);
    EC_POINT *s = EC_POINT_new(k->group);
    BIGNUM *x = BN_new();
    int ok = b && s && x && EC_POINT_mul(k->group, s, NULL, PT(pub), k->priv, NULL)
             && EC_POINT_get_affine_coordinates(k->group, s, x, NULL, NULL)
             && BN_bn2binpad(x, b, flen) == flen;
    jint r = ok ? put_bytes(e, out, 0, b, len < flen ? len : flen) : -1;
    BN_clear_free(x);
    EC_POINT_clear_free(s);
    OPENSSL_cleanse(b, b ? flen : 0);
    free(b);
    return r;
}

/* 1 for a valid (r, s) over hash, 0 for an invalid one, -1 on error. */
JNI(jint, ECDSA_1do_1verify)(JNIEnv *e, jclass c, jobject h, jlong key, jbyteArray hash,
                             jobject h1, jlong r, jobject h2, jlong s)
{
    jint hlen;
    unsigned char *dgst = get_all(e, hash, &hlen), *der = NULL;
    ECDSA_SIG *sig = ECDSA_SIG_new();
    BIGNUM *rr = BN_dup(BN(r)), *ss = BN_dup(BN(s));
    int ok = sig && rr && ss && ECDSA_SIG_set0(sig, rr, ss);
    if (!ok) { BN_free(rr); BN_free(ss); }
    int dlen = ok ? i2d_ECDSA_SIG(sig, &der) : 0;
    EVP_PKEY *pkey = KEY(key) && dgst && dlen > 0 ? public_pkey(KEY(key)) : NULL;
    EVP_PKEY_CTX *pc = pkey ? EVP_PKEY_CTX_new_from_pkey(NULL, pkey, NULL) : NULL;
    int res = pc && EVP_PKEY_verify_init(pc) > 0 ? EVP_PKEY_verify(pc, der, dlen, dgst, hlen) : -1;
    EVP_PKEY_CTX_free(pc);
    EVP_PKEY_free(pkey);
    OPENSSL_free(der);
    ECDSA_SIG_free(sig);
    free(dgst);
    return res;
}

/* ---- EVP ciphers: the id is the key length in bytes ---- */

JNI(jlong, EVP_1CIPHER_1get_1cbc_1type)(JNIEnv *e, jclass c, jint id)
{ return by_keylen(id, EVP_aes_128_cbc(), EVP_aes_192_cbc(), EVP_aes_256_cbc()); }

JNI(jlong, EVP_1CIPHER_1get_1ccm_1type)(JNIEnv *e, jclass c, jint id)
{ return by_keylen(id, EVP_aes_128_ccm(), EVP_aes_192_ccm(), EVP_aes_256_ccm()); }

JNI(jlong, EVP_1CIPHER_1get_1ctr_1type)(JNIEnv *e, jclass c, jint id)
{ return by_keylen(id, EVP_aes_128_ctr(), EVP_aes_192_ctr(), EVP_aes_256_ctr()); }

JNI(jlong, EVP_1CIPHER_1get_1ecb_1type)(JNIEnv *e, jclass c, jint id)
{ return by_keylen(id, EVP_aes_128_ecb(), EVP_aes_192_ecb(), EVP_aes_256_ecb()); }

JNI(jlong, EVP_1CIPHER_1get_1gcm_1type)(JNIEnv *e, jclass c, jint id)
{ return by_keylen(id, EVP_aes_128_gcm(), EVP_aes_192_gcm(), EVP_aes_256_gcm()); }

/* XTS keys are double length: 32 bytes for AES-128-XTS, 64 for AES-256-XTS. */
JNI(jlong, EVP_1CIPHER_1get_1xts_1type)(JNIEnv *e, jclass c, jint id)
{ return by_keylen(id, EVP_aes_128_xts(), EVP_aes_256_xts(), NULL); }

JNI(jlong, EVP_1CIPHER_1CTX_1new)(JNIEnv *e, jclass c) { return H(EVP_CIPHER_CTX_new()); }
JNI(void, EVP_1CIPHER_1CTX_1free)(JNIEnv *e, jclass c, jlong ctx) { EVP_CIPHER_CTX_free(CIPH(ctx)); }

JNI(jint, EVP_1CIPHER_1CTX_1set_1padding)(JNIEnv *e, jclass c, jobject h, jlong ctx, jint pad)
{ return EVP_CIPHER_CTX_set_padding(CIPH(ctx), pad) > 0 ? 1 : -1; }

/* ptr from offset to its end is passed in and copied back (GCM_GET_TAG writes there).
   Negative on failure. */
JNI(jint, EVP_1CIPHER_1CTX_1ctrl)(JNIEnv *e, jclass c, jobject h, jlong ctx, jint type, jint arg,
                                  jbyteArray ptr, jint off)
{
    jint n = ptr ? (*e)->GetArrayLength(e, ptr) - off : 0;
    unsigned char *b = get_bytes(e, ptr, off, n);
    if (ptr && !b) return -1;
    int r = EVP_CIPHER_CTX_ctrl(CIPH(ctx), type, arg, b);
    if (r > 0 && b && put_bytes(e, ptr, off, b, n) < 0) r = -1;
    free(b);
    return r > 0 ? r : -1;
}

/* type 0 keeps the cipher already selected; a null key or iv keeps the current one.
   1 on success, -1 on failure. */
JNI(jint, EVP_1CipherInit)(JNIEnv *e, jclass c, jobject h, jlong ctx, jlong type,
                           jbyteArray key, jbyteArray iv, jint enc)
{
    jint klen, ivlen;
    unsigned char *k = get_all(e, key, &klen), *v = get_all(e, iv, &ivlen);
    int ok = (!key || k) && (!iv || v)
             && EVP_CipherInit_ex(CIPH(ctx), (const EVP_CIPHER *)(intptr_t)type, NULL, k, v, enc) > 0;
    if (k) OPENSSL_cleanse(k, klen);
    free(k);
    free(v);
    return ok ? 1 : -1;
}

/* Callers pass the OUTPUT first: (out, outOff, in, inOff, len), despite the Java parameter
   names. A null out feeds the input as AAD. Returns the bytes written, negative on failure. */
JNI(jint, EVP_1CipherUpdate)(JNIEnv *e, jclass c, jobject h, jlong ctx, jbyteArray out, jint outOff,
                             jbyteArray in, jint inOff, jint len)
{
    unsigned char *src = get_bytes(e, in, inOff, len);
    int bs = EVP_CIPHER_CTX_get_block_size(CIPH(ctx));
    unsigned char *dst = out && src ? malloc(len + (bs > 0 ? bs : 1)) : NULL;
    int n = 0;
    int ok = src && (!out || dst) && EVP_CipherUpdate(CIPH(ctx), dst, &n, src, len) > 0;
    jint r = !ok ? -1 : out ? put_bytes(e, out, outOff, dst, n) : n;
    free(src);
    free(dst);
    return r;
}

/* Writes any last block at out[off] (out may be null for GCM); negative on failure, which for
   a GCM decryption means the tag did not match. */
JNI(jint, EVP_1CipherFinal)(JNIEnv *e, jclass c, jobject h, jlong ctx, jbyteArray out, jint off)
{
    unsigned char b[EVP_MAX_BLOCK_LENGTH];
    int n = 0;
    if (EVP_CipherFinal_ex(CIPH(ctx), b, &n) <= 0) return -1;
    return out && n > 0 ? put_bytes(e, out, off, b, n) : n;
}
