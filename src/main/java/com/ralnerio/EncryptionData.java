package com.ralnerio;

import android.util.Base64;

/**
 * A ciphertext with the IV it was made with, as bytes or as the Base64 text that SecureStorage
 * keeps in its preferences.
 */
public class EncryptionData {
    public final byte[] Data;
    public final byte[] IV;

    public EncryptionData(byte[] data, byte[] iv) {
        Data = data;
        IV = iv;
    }

    public EncryptionData(String base64Data, String base64IV) {
        this(Base64.decode(base64Data, Base64.NO_WRAP), Base64.decode(base64IV, Base64.NO_WRAP));
    }

    public String Base64Data() {
        return Base64.encodeToString(Data, Base64.NO_WRAP);
    }

    public String Base64IV() {
        return Base64.encodeToString(IV, Base64.NO_WRAP);
    }
}
