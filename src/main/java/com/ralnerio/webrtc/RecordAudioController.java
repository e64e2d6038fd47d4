/*
 * Tees a call's audio tracks into files. Each file is a PcmFile sink attached to an AudioTrack,
 * which appends the raw sample bytes it receives and counts them. No header is written, and the
 * bits, rate and channels passed to onData are not stored. The constructor opens every file before
 * attaching any sink, and dispose detaches each sink before closing its file.
 */
package com.ralnerio.webrtc;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.webrtc.AudioTrack;
import org.webrtc.AudioTrackSink;

/**
 * Records a call's audio as raw 16-bit PCM: the local (microphone) track to voicePrefix + ".pcm",
 * and the remote track, when there is one, to unityAudioFile.
 */
public class RecordAudioController {
    private static final String TAG = "RecordAudioController";

    private final AudioTrack localAudioTrack;
    private final AudioTrack remoteAudioTrack;
    private final PcmFile voiceFile;
    /**
     * This stays null when there is no remote track, and size and dispose check for that.
     */
    private PcmFile unityFile;

    public RecordAudioController(AudioTrack localAudioTrack, String voicePrefix, AudioTrack remoteAudioTrack, String unityAudioFile) throws IOException {
        this.localAudioTrack = localAudioTrack;
        this.remoteAudioTrack = remoteAudioTrack;
        voiceFile = new PcmFile(voicePrefix + ".pcm");
        if (remoteAudioTrack != null) {
            try {
                // If the remote file cannot be opened, the voice file is closed before rethrowing.
                // The caller gets no object it could dispose.
                unityFile = new PcmFile(unityAudioFile);
            } catch (IOException e) {
                voiceFile.close();
                throw e;
            }
            remoteAudioTrack.addSink(unityFile);
        }
        // Sinks are attached only after both files are open, so a failed constructor leaves no
        // track writing.
        localAudioTrack.addSink(voiceFile);
    }

    /**
     * Bytes recorded so far, both files together.
     */
    public long getRecordingSize() {
        // Counts bytes handed to the streams, including bytes still buffered. For example, 10 ms
        // of 48 kHz mono 16-bit audio on the local track alone is 480 frames, or 960 bytes.
        return voiceFile.size() + (unityFile != null ? unityFile.size() : 0);
    }

    public void dispose() {
        localAudioTrack.removeSink(voiceFile);
        voiceFile.close();
        if (unityFile != null) {
            remoteAudioTrack.removeSink(unityFile);
            unityFile.close();
        }
    }

    private static class PcmFile implements AudioTrackSink {
        private final OutputStream out;
        private long size = 0;

        PcmFile(String path) throws IOException {
            out = new BufferedOutputStream(new FileOutputStream(path));
        }

        /**
         * These methods are synchronized, so close cannot run in the middle of a write, and size
         * reads a count that is not half-updated.
         */
        @Override
        public synchronized void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels,
                                        int numberOfFrames, long absoluteCaptureTimestampMs) {
            // The buffer's remaining bytes are copied whole; the format arguments are ignored.
            byte[] pcm = new byte[audioData.remaining()];
            audioData.get(pcm);
            try {
                out.write(pcm);
                size += pcm.length;
            } catch (IOException e) {
                // A failed write drops that chunk and leaves size unchanged, so size counts only
                // accepted bytes.
                Log.e(TAG, "Failed to write audio: " + e.getMessage());
            }
        }

        synchronized long size() {
            return size;
        }

        synchronized void close() {
            try {
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed to close audio file: " + e.getMessage());
            }
        }
    }
}
