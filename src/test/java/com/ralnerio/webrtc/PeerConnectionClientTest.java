/*
 * Runs two PeerConnectionClient instances against each other in one Robolectric process, each Peer
 * playing the Unity side by logging its callbacks and, in connect, passing the offer, answer and
 * candidates between them. The WebRTC stubs join the two connections in memory, so media, data and
 * stats move on the calling thread or the stub's signaling thread. Tests wait with Host.idleUntil
 * and drain the main looper with idle. Frames and data go in as native addresses from bytes, which
 * keeps their buffers alive.
 */
package com.ralnerio.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.ralnerio.Host;
import com.ralnerio.util.ByteWrapper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.AudioSource;
import org.webrtc.AugmentedVideoBuffer;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RtpSender;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class PeerConnectionClientTest {

    /**
     * One end of a call, playing Unity for its client and keeping what reached it.
     */
    static class Peer implements PeerConnectionClient.PeerConnectionEvents, AugmentedVideoSink.UnityVideoSink {
        /**
         * Callbacks in arrival order, written from the stub's signaling thread and others while
         * the test polls: description types such as OFFER, "ice <ordinal>", "closed", "error
         * <message>" and "texture <w>x<h>".
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<IceCandidate> candidates = new CopyOnWriteArrayList<>();
        final List<byte[]> data = new CopyOnWriteArrayList<>();
        final List<byte[]> frames = new CopyOnWriteArrayList<>();
        volatile AugmentedVideoSink videoSink;
        String sdp;
        String stats;
        PeerConnection connection;
        AudioSource microphone;
        /**
         * The overrides keep the PeerConnection and AudioSource the client asks the factory for,
         * so tests can read the video sender's parameters and feed in PCM as if from the
         * microphone.
         */
        final PeerConnectionClient client = new PeerConnectionClient(new PeerConnectionFactory(RuntimeEnvironment.getApplication()) {
            @Override
            public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
                return connection = super.createPeerConnection(observer);
            }

            @Override
            public AudioSource createAudioSource() {
                return microphone = super.createAudioSource();
            }
        }, this, this);

        public void onLocalDescription(String type, String sdp) {
            events.add(type);
            this.sdp = sdp;
        }

        public void onIceCandidate(String candidate, int sdpMLineIndex, String sdpMid) {
            candidates.add(new IceCandidate(sdpMid, sdpMLineIndex, candidate));
        }

        public void onIceConnectionChange(int state) {
            // The state is an IceConnectionState ordinal, so CHECKING logs as "ice 1" and
            // CONNECTED as "ice 2".
            events.add("ice " + state);
        }

        public void onPeerConnectionClosed() {
            events.add("closed");
        }

        public void onPeerConnectionStatsReady(String statsJson) {
            stats = statsJson;
        }

        public void onPeerConnectionError(String error) {
            events.add("error " + error);
        }

        public void onDataReceived(ByteWrapper bytes) {
            data.add(bytes.Buffer);
        }

        public void onRenegotiationNeeded() {
        }

        public void onFrame(ByteWrapper wrapper) {
            frames.add(wrapper.Buffer);
        }

        public void requestTextureChange(AugmentedVideoSink sink, int width, int height) {
            videoSink = sink;
            events.add("texture " + width + "x" + height);
        }

        JSONObject stats(String section) throws Exception {
            // The report is read right after getStats, so it must already have arrived; a null
            // string or a missing section makes JSONObject throw.
            client.getStats();
            return new JSONObject(stats).getJSONObject(section);
        }

        RtpSender videoSender() {
            return connection.getSenders().stream().filter(s -> s.track().kind().equals("video")).findFirst().get();
        }
    }

    private Peer a;
    private Peer b;
    private final List<ByteBuffer> nativeMemory = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        a = new Peer();
        b = new Peer();
    }

    @After
    public void tearDown() {
        a.client.disconnect();
        b.client.disconnect();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The signalling between the two ends, which is the Unity side's part.
     */
    private void connect() {
        // In the stubs a connection joins once it holds its own description and the peer's, which
        // first happens for both ends when a sets b's answer, so the CONNECTED wait needs both
        // logs. Candidates are passed on only after that; the stubs store them and never use them
        // to join.
        a.client.createOffer();
        Host.idleUntil(() -> a.sdp != null);
        b.client.setRemoteDescription("offer", a.sdp);
        b.client.createAnswer();
        Host.idleUntil(() -> b.sdp != null);
        a.client.setRemoteDescription("answer", b.sdp);
        String connected = "ice " + PeerConnection.IceConnectionState.CONNECTED.ordinal();
        Host.idleUntil(() -> a.events.contains(connected) && b.events.contains(connected));
        for (IceCandidate candidate : a.candidates)
            b.client.addRemoteIceCandidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid);
        for (IceCandidate candidate : b.candidates)
            a.client.addRemoteIceCandidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid);
    }

    /**
     * Native memory holding the values; kept referenced so that it outlives the test.
     */
    private long bytes(int... values) {
        // A direct buffer has a native address the client can read; keeping it in nativeMemory
        // stops the collector freeing that memory while the address is still in use.
        ByteBuffer memory = ByteBuffer.allocateDirect(values.length);
        for (int value : values)
            memory.put((byte) value);
        nativeMemory.add(memory);
        return Host.nativeAddress(memory);
    }

    private void pushFrame() {
        // 64 by 48 is the frame size that b's texture request and the stats report, and 3 is the
        // count of augment bytes 9, 8, 7 that reach b's onFrame.
        a.client.pushFrame(5, 64, 48, 33, bytes(9, 8, 7), 3);
    }

    @Test
    public void aCallJoinsAndCloses() {
        connect();
        assertEquals("OFFER", a.events.get(0));
        assertEquals("ANSWER", b.events.get(0));
        assertTrue(a.candidates.stream().anyMatch(c -> c.sdp.contains(" 127.0.0.1 ")));
        assertFalse(b.candidates.isEmpty());
        assertEquals(Arrays.asList("ice 1", "ice 2"), b.events.subList(1, 3));

        a.client.disconnect();
        idle();
        assertTrue(a.events.contains("closed"));
    }

    @Test
    public void onlyTheFirstErrorIsReportedAndItStopsTheClient() {
        connect();
        // A second createOffer once the call is up is expected to fail with this message; the
        // getStats and the recording into a missing folder that follow must then raise no second
        // error and no stats report.
        a.client.createOffer();
        Host.idleUntil(() -> a.events.contains("error Multiple SDP create."));
        a.client.getStats();
        a.client.startRecording("/no/such/folder/voice", "/no/such/folder/unity.pcm");
        assertEquals(1, a.events.stream().filter(e -> e.startsWith("error")).count());
        assertTrue(a.events.contains("error Multiple SDP create."));
        assertNull(a.stats);
    }

    @Test
    public void dataReachesThePeerWhileTheChannelIsOpen() {
        connect();
        // The stub DataChannel hands the bytes to b on the sending thread, so they are there when
        // sendData returns.
        assertTrue(a.client.sendData(bytes(1, 2, 3, 4, 5), 5));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, b.data.get(0));

        b.client.disconnect();
        idle();
        assertFalse(a.client.sendData(bytes(1), 1));
    }

    @Test
    public void framesCarryTheirAugmentBytesToThePeersSink() {
        connect();
        // The first frame only makes b request a 64x48 texture; with no surface yet, nothing
        // reaches Unity.
        pushFrame();
        assertTrue(b.events.contains("texture 64x48"));
        assertTrue(b.frames.isEmpty());

        b.videoSink.setTexture(new Surface(new SurfaceTexture(1)));
        pushFrame();
        assertArrayEquals(new byte[] {9, 8, 7}, b.frames.get(0));

        // One frame is sent with video off at a, one with it off at b; neither may arrive, so b
        // keeps one.
        a.client.setVideoEnabled(false);
        pushFrame();
        a.client.setVideoEnabled(true);
        b.client.setVideoEnabled(false);
        pushFrame();
        assertEquals(1, b.frames.size());

        // Restarting capture caps the video bitrate again.
        b.client.setVideoEnabled(true);
        // The next push after stopVideoSource is expected to start capture again and deliver, and
        // the encoding's cap is then 1000000 bps, not the 500000 that setVideoMaxBitrate(500)
        // gives.
        a.client.setVideoMaxBitrate(500);
        a.client.stopVideoSource();
        pushFrame();
        assertEquals(2, b.frames.size());
        assertEquals(Integer.valueOf(1000000), a.videoSender().getParameters().encodings.get(0).maxBitrateBps);
    }

    private static void waitUntilWaiting(Thread thread) {
        // WAITING is reached by an untimed wait, join, park or Lock; a thread stuck entering a
        // synchronized block is BLOCKED instead and never satisfies this.
        Host.idleUntil(() -> thread.getState() == Thread.State.WAITING);
    }

    @Test
    public void aSurfaceSetWhileTheSinkIsReleasedReturns() throws Exception {
        CountDownLatch drawing = new CountDownLatch(1);
        CountDownLatch drawn = new CountDownLatch(1);
        // This Unity side blocks inside requestTextureChange until drawn opens, holding the sink
        // mid-frame while the other two threads queue behind it.
        AugmentedVideoSink sink = new AugmentedVideoSink(new AugmentedVideoSink.UnityVideoSink() {
            public void onFrame(ByteWrapper wrapper) {
            }

            public void requestTextureChange(AugmentedVideoSink sink, int width, int height) {
                drawing.countDown();
                try {
                    drawn.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        TextureBufferImpl pixels = new TextureBufferImpl(64, 48, VideoFrame.TextureBuffer.Type.RGB, 5, new Matrix(), null, null, null);
        new Thread(() -> sink.onFrame(new VideoFrame(pixels, 0, 0))).start();
        drawing.await();
        // While the frame is drawn, a surface waits in the queue and then the release ahead of it.
        Thread surface = new Thread(() -> sink.setTexture(null));
        surface.start();
        waitUntilWaiting(surface);
        Thread release = new Thread(sink::release);
        release.start();
        waitUntilWaiting(release);
        drawn.countDown();
        surface.join(5000);
        assertFalse(surface.isAlive());
    }

    @Test
    public void augmentedBuffersKeepTheirBytesAndReleaseOnce() {
        int[] released = {0};
        TextureBufferImpl pixels = new TextureBufferImpl(64, 48, VideoFrame.TextureBuffer.Type.RGB, 5, new Matrix(), null, null, () -> released[0]++);
        ByteBuffer augment = ByteBuffer.wrap(new byte[] {1, 2});
        AugmentedVideoBuffer buffer = new AugmentedVideoBuffer(pixels, augment);

        // A 32x24 region from the origin scaled to 16x12 gives width 16 and shares the very same
        // augment buffer.
        VideoFrame.AugmentedBuffer crop = (VideoFrame.AugmentedBuffer) buffer.cropAndScale(0, 0, 32, 24, 16, 12);
        assertSame(augment, crop.getAugmentData());
        assertEquals(16, crop.getWidth());
        // The crop holds its own reference to the pixels, so only the later of the two releases
        // runs the callback, and only once.
        buffer.release();
        assertEquals(0, released[0]);
        crop.release();
        assertEquals(1, released[0]);
    }

    @Test
    public void statsCountWhatWasSentAndReceived() throws Exception {
        // Before the peers join there is no transport, so no network stats.
        assertEquals(0, a.stats("network").length());
        connect();
        pushFrame();
        a.microphone.deliverPcm(new byte[320], 16000, 1);
        JSONObject sent = a.stats("audioSender");
        assertEquals("320", sent.getString("BytesSent"));
        assertEquals("1", sent.getString("PacketsSent"));
        assertEquals("1", a.stats("videoSender").getString("FramesSent"));
        assertEquals("64", a.stats("videoSender").getString("FrameWidth"));
        assertEquals(5, new JSONObject(a.stats).length());
        assertEquals("1", b.stats("videoReceiver").getString("FramesReceived"));
        assertEquals("48", b.stats("videoReceiver").getString("FrameHeight"));

        a.client.muteMicrophone(true);
        a.microphone.deliverPcm(new byte[320], 16000, 1);
        // Still 320 from the first delivery, so the PCM sent while muted must not reach b.
        assertEquals("320", b.stats("audioReceiver").getString("BytesReceived"));

        a.client.setVideoMaxBitrate(500);
        assertEquals(Integer.valueOf(500000), a.videoSender().getParameters().encodings.get(0).maxBitrateBps);
        a.client.setMaxBitrate(100, 200, 300);
        // The third value comes back as the network's outgoing bitrate, which the stub takes
        // straight from the max last set.
        assertEquals("300", a.stats("network").getString("AvailableOutgoingBitrate"));
    }

    @Test
    public void callAudioIsRecordedUntilStopped() throws Exception {
        connect();
        File folder = Files.createTempDirectory("recording").toFile();
        a.client.startRecording(folder + "/voice", folder + "/unity.pcm");
        byte[] voice = {1, 0, 2, 0, 3, 0};
        a.microphone.deliverPcm(voice, 16000, 1);
        b.microphone.deliverPcm(new byte[4], 16000, 1);
        // 10 is a's own 6 bytes of voice plus the 4 bytes received from b.
        assertEquals(10, a.client.getRecordingSize());

        a.client.stopRecording();
        // Stopping resets the size to 0 and leaves voice.pcm with a's microphone bytes and
        // unity.pcm with b's 4.
        assertEquals(0, a.client.getRecordingSize());
        assertArrayEquals(voice, Files.readAllBytes(new File(folder, "voice.pcm").toPath()));
        assertEquals(4, new File(folder, "unity.pcm").length());

        b.client.startRecording("/no/such/folder/voice", "/no/such/folder/unity.pcm");
        assertTrue(b.events.stream().anyMatch(e -> e.startsWith("error")));
    }
}
