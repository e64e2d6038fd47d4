/*
 * Stores string values encrypted with AES-GCM in a private SharedPreferences file, using a key
 * kept in the Android Keystore. Set encrypts a value and writes the ciphertext under the caller's
 * key and the IV under that key with "iv" appended, and Get reads both back and decrypts them. One
 * keystore key, under one alias, is created on first use and shared by all entries. Failures are
 * logged and swallowed, so Get returns an empty string and Set stores nothing.
 */
package com.ralnerio;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class SecureStorage {
    final static String ALIAS = "RemoteARSecureStorage";
    final static String PREF = "RemoteARSecureStoragePrefs";
    final static String PROVIDER = "AndroidKeyStore";
    final static String TRANSFORMATION = "AES/GCM/NoPadding";
    final static String UTF8 = "UTF-8";
    final static String IV = "iv";

    static SharedPreferences GetPrefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return ContextManager.getContext().getSharedPreferences(PREF, 0);
    }

    public static boolean Has(String key) {
        if (key == null || key.isEmpty())
            return false;
        // An entry counts only when both the ciphertext and its IV are present.
        return GetPrefs().contains(key) && GetPrefs().contains(key + IV);
    }
    public static void Clear(String key) {
        if (key == null || key.isEmpty())
            return;
        SharedPreferences.Editor editor = GetPrefs().edit();
        editor.remove(key);
        editor.remove(key + IV);
        editor.apply();
    }
    /**
     * Returns an empty string for a null or blank key, a half-written entry or any decryption
     * failure, so callers cannot tell these cases from a stored empty value.
     */
    public static String Get(String key) {
        if (!Has(key))
            return "";
        try {
            String iv = GetPrefs().getString(key + IV, null);
            String data = GetPrefs().getString(key, null);
            return Decrypt(new EncryptionData(data, iv));
        } catch (Exception ex) {
            Log.e(ALIAS, ex.toString());
            ex.printStackTrace();
        }
        return "";
    }
    public static void Set(String key, String value) {
        if (key == null || key.isEmpty())
            return;
        try {
            // Encrypt takes a fresh IV from the cipher on every call, which is why an IV is stored
            // beside each value. A null value throws inside Encrypt and is caught below, which
            // leaves any earlier entry untouched.
            EncryptionData data = Encrypt(value);
            SharedPreferences.Editor editor = GetPrefs().edit();
            editor.putString(key, data.Base64Data());
            editor.putString(key + IV, data.Base64IV());
            // apply writes to disk asynchronously, while the in-memory preferences show the change
            // at once.
            editor.apply();
        } catch (Exception ex) {
            Log.e(ALIAS, ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Creates an AES key inside the Android Keystore under ALIAS, limited to encrypt and decrypt
     * with GCM and no padding so that it matches TRANSFORMATION. Callers reach the key by its
     * alias.
     */
    final static SecretKey GenerateKey() throws Exception {
        final KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        final KeyGenParameterSpec keyGenSpec =
                new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT |  KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build();
        keyGen.init(keyGenSpec);
        return keyGen.generateKey();
    }
    final static SecretKey GetSecretKey() {
        try {
            final KeyStore keyStore = KeyStore.getInstance(PROVIDER);
            // An AndroidKeyStore instance must be loaded, here with null, before it can be
            // queried.
            keyStore.load(null);
            final KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null);
            // A missing entry means first use, so a key is generated. Any exception is logged and
            // null is returned, and Cipher.init then throws inside Encrypt or Decrypt.
            if (secretKeyEntry != null) {
                return secretKeyEntry.getSecretKey();
            }
            else
            {
                return GenerateKey();
            }
        } catch (Exception ex) {
            Log.w(ALIAS, ex.toString());
            ex.printStackTrace();
        }
        return null;
    }
    static EncryptionData Encrypt(final String data) throws Exception {
        final Cipher c = Cipher.getInstance(TRANSFORMATION);
        c.init(Cipher.ENCRYPT_MODE, GetSecretKey());
        final byte[] encodedBytes = c.doFinal(data.getBytes(UTF8));
        return new EncryptionData(encodedBytes, c.getIV());
    }
    static String Decrypt(final EncryptionData data) throws Exception {
        final Cipher c = Cipher.getInstance(TRANSFORMATION);
        // 128 is the GCM tag length in bits. doFinal checks the tag, so altered data or a wrong IV
        // throws, and Get then returns an empty string.
        c.init(Cipher.DECRYPT_MODE, GetSecretKey(), new GCMParameterSpec(128, data.IV));
        return new String(c.doFinal(data.Data), UTF8);
    }
}
