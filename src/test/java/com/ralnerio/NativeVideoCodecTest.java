/*
 * Checks NativeVideoCodec's encode and decode paths against Robolectric's fake MediaCodec. The
 * registered encoder and decoder copy input to output and record the format of each configure
 * call. The tests hand over native memory through Host.nativeAddress on direct buffers and read
 * back what the codec wrote. Each format list grows by one per configure, so a list index counts
 * rebuilds and shows which settings they used.
 */
package com.ralnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import com.ralnerio.ScopeDecoder.Texture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoCodecTest {
    private final List<MediaFormat> encoderFormats = new ArrayList<>();
    private final List<MediaFormat> decoderFormats = new ArrayList<>();
    /**
     * JUnit makes a new test object for each test method, so every test starts with a fresh codec.
     */
    private final NativeVideoCodec codec = new NativeVideoCodec();

    /**
     * The device's codecs: they copy each input buffer to the output and tell how they were set up.
     */
    private static ShadowMediaCodec.CodecConfig copying(List<MediaFormat> formats) {
        // Both buffers are 8192 bytes, which holds a 64×48 YUV frame of 4608 bytes.
        return new ShadowMediaCodec.CodecConfig(8192, 8192, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                formats.add(format);
            }
        });
    }

    @Before
    public void setUp() {
        // The fakes are registered by MIME type before each test, with the format lists still
        // empty.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copying(encoderFormats));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, copying(decoderFormats));
    }

    @Test
    public void aTextureIsEncodedIntoNativeMemory() {
        codec.setBitrate(200000);
        // The arguments are texture 1, a 64×48 size and timestamp 33.
        codec.encodeTexture(1, 64, 48, 33);
        ByteBuffer encoded = ByteBuffer.allocateDirect(8192);

        // GL draws nothing here, so the frame is black: Y 16, U and V 128.
        assertEquals(64 * 48 * 3 / 2, codec.getEncodedFrame(Host.nativeAddress(encoded), 8192));
        assertEquals(16, encoded.get(0));
        // The U plane starts right after the 64 × 48 = 3072 luma bytes.
        assertEquals((byte) 128, encoded.get(64 * 48));
        // Timestamp 33 survives the ×1000 on queueing and the ÷1000 on readback.
        assertEquals(33, codec.getLastEncodedPresentationTimestamp());
        assertTrue(codec.getLastOutputIncludesFrame());
        // The copying codec flags nothing as a key frame, so the frame is not marked important.
        assertFalse(codec.IsLastFrameImportant());
        assertEquals(200000, encoderFormats.get(0).getInteger(MediaFormat.KEY_BIT_RATE));
    }

    @Test
    public void encoderSettingsSurviveRebuildsAndStopResets() {
        // The frame is encoded first, and the bitrate is set after it but before the size change.
        codec.encodeTexture(1, 64, 48, 33);
        codec.setBitrate(300000);
        codec.encodeTexture(1, 32, 24, 66);
        // Format 1 is the second configure, caused by the switch to 32×24, and it carries the
        // newer bitrate.
        MediaFormat rebuilt = encoderFormats.get(1);
        assertEquals(32, rebuilt.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(300000, rebuilt.getInteger(MediaFormat.KEY_BIT_RATE));

        // The GOP change forces a third configure. The key-frame request sent in between must not
        // prevent that.
        codec.setGOP(5);
        codec.requestKeyFrame();
        codec.encodeTexture(1, 32, 24, 99);
        assertEquals(5, encoderFormats.get(2).getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        assertEquals(99, codec.getLastEncodedPresentationTimestamp());

        // stop clears the timestamp and the importance, but the includes-frame flag stays true and
        // no bytes remain to copy.
        codec.stop();
        assertEquals(0, codec.getLastEncodedPresentationTimestamp());
        assertFalse(codec.IsLastFrameImportant());
        assertTrue(codec.getLastOutputIncludesFrame());
        assertEquals(0, codec.getEncodedFrame(Host.nativeAddress(ByteBuffer.allocateDirect(16)), 16));
    }

    @Test
    public void framesAreDecodedToTheSurface() {
        Surface surface = new Surface(new SurfaceTexture(1));
        ByteBuffer frame = ByteBuffer.allocateDirect(100);
        // Input of size 0 returns 1 without configuring a decoder.
        assertEquals(1, codec.decodeImageNativeTexture(Host.nativeAddress(frame), 0, 64, 48, 10, surface));
        assertTrue(decoderFormats.isEmpty());

        // The codec reports its output format first, so a frame comes out on the next call.
        assertEquals(1, codec.decodeImageNativeTexture(Host.nativeAddress(frame), 100, 64, 48, 40, surface));
        assertEquals(1, codec.decodeImageNativeTexture(Host.nativeAddress(frame), 100, 64, 48, 45, surface));
        // The output lags one call, so the call with 45 yields the frame queued with 40.
        assertEquals(40, codec.getLastDecodedPresentationTimestamp());

        // The new 32×24 size rebuilds the decoder, and the frame from 50 comes out on the call
        // with 55.
        codec.decodeImageNativeTexture(Host.nativeAddress(frame), 100, 32, 24, 50, surface);
        codec.decodeImageNativeTexture(Host.nativeAddress(frame), 100, 32, 24, 55, surface);
        assertEquals(32, decoderFormats.get(1).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(50, codec.getLastDecodedPresentationTimestamp());

        codec.stop();
        assertEquals(0, codec.getLastDecodedPresentationTimestamp());
        // Texture updates with 4 × 2 × 3 = 24 bytes and with null are only checked not to throw.
        new Texture(1, 4, 2).updateTexture(new byte[4 * 2 * 3]);
        new Texture(1, 4, 2).updateTexture(null);
    }
}
