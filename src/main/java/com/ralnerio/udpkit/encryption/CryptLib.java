/*
 * Encrypts or decrypts a byte range with AES in CBC mode with PKCS5 padding; encrypt and decrypt
 * both delegate to encryptDecrypt and differ only in the cipher mode they pass. The caller
 * supplies the key and IV on every call, and a new Cipher is built each time, so calls share no
 * state.
 */
package com.ralnerio.udpkit.encryption;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptLib
{
    public static byte[] decrypt(byte[] buffer, int offset, int count, byte[] key, byte[] iv)throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException
    {
        return encryptDecrypt(buffer, offset, count, key, iv, Cipher.DECRYPT_MODE);
    }

    public static byte[] encrypt(byte[] buffer, int offset, int count, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
    {
        return encryptDecrypt(buffer, offset, count, key, iv, Cipher.ENCRYPT_MODE);
    }

    public static byte[] encryptDecrypt(byte[] buffer, int offset, int count, byte[] key, byte[] iv, int mode) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException
    {
        // The key length selects the AES variant (16, 24 or 32 bytes); init rejects other key
        // lengths with InvalidKeyException, and an IV that is not 16 bytes with
        // InvalidAlgorithmParameterException.
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParamsSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, skeySpec, ivParamsSpec);

        // Setup failures reach the caller as checked exceptions, but any failure inside doFinal is
        // only logged, and the caller gets this empty array.
        byte[] encryptedBytes = new byte[0];
        try
        {
            encryptedBytes = cipher.doFinal(buffer, offset, count - offset);
        }
        catch (Exception e)
        {
            Log.d("ScopeEncryption", "exceptionType: " + e.getClass().toString() + " exceptionmsg: " + e.getMessage());
            e.printStackTrace();
        }
        return encryptedBytes;
    }
}
