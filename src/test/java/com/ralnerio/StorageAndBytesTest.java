/*
 * Robolectric tests for the encrypted key-value store, the CryptLib cipher helper, the byte match
 * and split utilities and the free-space reading. Each test registers the keystore provider if it
 * is missing and starts the app, then checks the results of direct calls. Tests share no state
 * beyond what SecureStorage keeps in its preferences.
 */
package com.ralnerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import com.ralnerio.udpkit.encryption.CryptLib;
import com.ralnerio.util.ByteUtils;
import com.ralnerio.util.DiskUtils;

import device.keystore.AndroidKeyStoreProvider;

import java.security.Security;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageAndBytesTest {

    @Before
    public void setUp() {
        // A device has its keystore built in.
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null)
            Security.addProvider(new AndroidKeyStoreProvider());
        // Started after the provider is in place, so the app starts with the keystore already
        // available.
        Host.startApp();
    }

    @Test
    public void secureStorageKeepsValuesEncrypted() {
        SecureStorage.Set("token", "s3cret");
        assertEquals("s3cret", SecureStorage.Get("token"));
        assertTrue(SecureStorage.Has("token"));
        // The raw preference under the same key differs from the plain text, so Set stores a
        // transformed value rather than the text itself.
        assertNotEquals("s3cret", SecureStorage.GetPrefs().getString("token", null));

        SecureStorage.Clear("token");
        assertFalse(SecureStorage.Has("token"));
        // After Clear, a missing key reads as an empty string, not null.
        assertEquals("", SecureStorage.Get("token"));
    }

    @Test
    public void secureStorageRejectsEmptyKeysAndTamperedData() {
        SecureStorage.Set(null, "x");
        SecureStorage.Set("", "x");
        assertFalse(SecureStorage.Has(null));
        assertFalse(SecureStorage.Has(""));
        assertEquals("", SecureStorage.Get(""));
        // Null and empty keys write nothing at all: the whole preferences store stays empty.
        assertTrue(SecureStorage.GetPrefs().getAll().isEmpty());

        SecureStorage.Set("token", "s3cret");
        byte[] data = Base64.decode(SecureStorage.GetPrefs().getString("token", null), Base64.NO_WRAP);
        // Flips the lowest bit of the first stored byte. Get must then fall back to an empty
        // string instead of throwing or returning altered text.
        data[0] ^= 1;
        // commit writes synchronously, so the next Get reads the altered value.
        SecureStorage.GetPrefs().edit().putString("token", Base64.encodeToString(data, Base64.NO_WRAP)).commit();
        assertEquals("", SecureStorage.Get("token"));
    }

    @Test
    public void cryptLibRoundTripsWithEachKeySize() throws Exception {
        byte[] iv = new byte[16];
        byte[] message = "a message longer than one block".getBytes();
        for (int keySize : new int[] {16, 24, 32}) {
            byte[] key = new byte[keySize];
            // The first key byte differs for each size, so each round uses its own key.
            key[0] = (byte) keySize;
            byte[] encrypted = CryptLib.encrypt(message, 0, message.length, key, iv);
            // The 31-byte message fills two 16-byte blocks, giving 32 bytes for every key size.
            // Output length follows the block size, not the key length.
            assertEquals(32, encrypted.length);
            assertArrayEquals(message, CryptLib.decrypt(encrypted, 0, encrypted.length, key, iv));
        }
        // Not a whole number of blocks: an empty result, not an exception.
        assertEquals(0, CryptLib.decrypt(new byte[20], 0, 20, new byte[16], iv).length);
    }

    @Test
    public void isMatchComparesAtAPosition() {
        byte[] input = {1, 2, 3};
        // The pattern is compared starting at the given offset: {2,3} matches at offset 1, while
        // at offset 0 it meets {1,2}.
        assertTrue(ByteUtils.isMatch(new byte[] {2, 3}, input, 1));
        assertFalse(ByteUtils.isMatch(new byte[] {2, 3}, input, 0));
        // At offset 2 only one byte is left, so a two-byte pattern gives no match rather than an
        // error.
        assertFalse(ByteUtils.isMatch(new byte[] {3, 4}, input, 2));
        // An empty pattern matches even at offset 3, which equals the input length.
        assertTrue(ByteUtils.isMatch(new byte[0], input, 3));
    }

    private static void assertSplit(byte[][] expected, List<byte[]> actual) {
        // Converts the list to an array of arrays, because assertArrayEquals compares nested
        // arrays element by element.
        assertArrayEquals(expected, actual.toArray(new byte[0][]));
    }

    @Test
    public void splitFindsEveryDelimiter() {
        byte[] pattern = {0x7F};
        // With false, delimiters are dropped and the sections between them are returned.
        assertSplit(new byte[][] {{1}, {2}}, ByteUtils.split(pattern, new byte[] {1, 0x7F, 2}, false));
        // With true, each section starts with its delimiter, and the bytes before the first
        // delimiter are dropped: {1} is lost.
        assertSplit(new byte[][] {{0x7F, 2}}, ByteUtils.split(pattern, new byte[] {1, 0x7F, 2}, true));
        // Delimiters that follow one another leave no empty sections.
        assertSplit(new byte[][] {{1}, {2}}, ByteUtils.split(pattern, new byte[] {1, 0x7F, 0x7F, 2}, false));

        byte[] delimiter = {0, 0, 1};
        byte[] input = {0, 0, 1, 5, 5, 0, 0, 1, 0, 0, 1, 7};
        // With a three-byte delimiter, the leading match and the back-to-back pair leave only
        // {5,5} and {7}.
        assertSplit(new byte[][] {{5, 5}, {7}}, ByteUtils.split(delimiter, input, false));
        // In keeping mode, a delimiter followed directly by another still forms its own section
        // {0,0,1}, unlike in dropping mode.
        assertSplit(new byte[][] {{0, 0, 1, 5, 5}, {0, 0, 1}, {0, 0, 1, 7}}, ByteUtils.split(delimiter, input, true));
        // Without a delimiter the second mode returns nothing.
        assertTrue(ByteUtils.split(delimiter, new byte[] {5}, true).isEmpty());
    }

    @Test
    public void freeBytesAreAvailableBlocksTimesBlockSize() {
        // Registers 2000 total, 500 free and 1000 available blocks. The expected value uses 1000,
        // so GetFreeBytes must read available blocks, not free ones.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 500, 1000);
        assertEquals(ShadowStatFs.BLOCK_SIZE * 1000L, DiskUtils.GetFreeBytes());
    }
}
