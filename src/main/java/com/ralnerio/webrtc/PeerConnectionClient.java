/*
 * Wraps one WebRTC peer connection that sends locally pushed video frames and microphone audio,
 * receives remote audio and video, and exchanges binary messages over a pre-negotiated data
 * channel. The constructor builds the connection, the local tracks and the channel in one pass.
 * The caller then drives signaling through createOffer, createAnswer, setRemoteDescription and
 * addRemoteIceCandidate, and gets results back through the PeerConnectionEvents callbacks. The
 * nested observers share the outer fields: SDP callbacks use localSdp and the pending flags, track
 * callbacks fill the remote track fields, and a reported failure sets isError, which turns several
 * later calls into no-ops. Teardown is posted to the main looper and ends with
 * onPeerConnectionClosed.
 */
package com.ralnerio.webrtc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralnerio.util.BufferUtils;
import com.ralnerio.util.ByteWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class PeerConnectionClient {
    /**
     * Receives every outgoing notification. It is set once in the constructor and used from
     * observer callbacks as well as from the main-thread teardown.
     */
    private PeerConnectionEvents events;
    /**
     * Latched by reportError and never cleared. Once true, the signaling, stats and bitrate
     * methods return without acting, so one failure ends negotiation for this instance.
     */
    private boolean isError;

    //region WebRTC Stuff
    private AugmentedVideoCapturer videoCapturer;
    /**
     * Frames from the remote video track are routed here once onTrack attaches it. Teardown
     * releases it and sets it to null.
     */
    private AugmentedVideoSink remoteVideoSink;

    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private AudioTrack localAudioTrack;
    /**
     * Filled only by onTrack, so it stays null until the remote side's audio track arrives.
     * startRecording hands it to the recorder.
     */
    private AudioTrack remoteAudioTrack;

    private RecordAudioController audioRecorder;

    /**
     * The sender carrying localVideoTrack, found right after that track is added. Bitrate caps are
     * applied through its RTP parameters.
     */
    private RtpSender localVideoSender;
    private MediaConstraints sdpMediaConstraints;
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();
    private final StatsCollector statsCollector = new StatsCollector();
    private final DataChannelObserver dataChannelObserver = new DataChannelObserver();
    /**
     * Holds the one local description this connection creates. A second onCreateSuccess while it
     * is set is reported as an error, and only teardown clears it.
     */
    private SessionDescription localSdp;
    /**
     * The two flags record which description a set call is in flight for, because one shared
     * SdpObserver receives onSetSuccess for both local and remote sets.
     */
    private boolean pendingSetLocalSdp = false;
    private boolean pendingSetRemoteSdp = false;
    private PeerConnection peerConnection;
    private final PeerConnectionFactory factory;
    /**
     * True until the first pushFrame or startVideoSource starts capture, and again after a stop,
     * so the next pushed frame restarts capture at that frame's size.
     */
    private boolean videoCapturerStopped = true;
    private DataChannel dataChannel;
    private VideoSource videoSource;
    private AudioSource audioSource;
    //endregion

    private boolean renderVideo = true;
    private List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    /**
     * Peer connection events.
     */
    public interface PeerConnectionEvents {
        /**
         * Callback fired once local SDP is created and set.
         */
        void onLocalDescription(final String type, final String sdp);

        /**
         * Callback fired once local Ice candidate is generated.
         */
        void onIceCandidate(final String candidate, final int sdpMLineIndex, final String sdpMid);

        /**
         * Callback fired once ice connection state changes.
         */
        void onIceConnectionChange(final int state);

        /**
         * Callback fired once connection is closed.
         */
        void onPeerConnectionClosed();

        /**
         * Callback fired with one JSON object holding audioReceiver, audioSender, videoReceiver,
         * videoSender and network sections. A value whose stat was not found is left out of its
         * section.
         */
        void onPeerConnectionStatsReady(final String statsJson);

        /**
         * Callback fired once peer connection error happened.
         */
        void onPeerConnectionError(final String error);

        /**
         * Callback fired for each data channel message, with a copy of its bytes.
         */
        void onDataReceived(ByteWrapper data);

        /**
         * Callback fired when the connection asks for a new offer/answer exchange, for example
         * after tracks change.
         */
        void onRenegotiationNeeded();
    }

    /**
     * Creation failures are reported through onPeerConnectionError and then rethrown, so the
     * caller gets the exception and the error callback both. isError is cleared before creation so
     * that reportError can fire.
     */
    public PeerConnectionClient(PeerConnectionFactory peerConnectionFactory, PeerConnectionEvents events, AugmentedVideoSink.UnityVideoSink remoteVideoCallback) {
        this.factory = peerConnectionFactory;
        this.events = events;
        videoCapturer = new AugmentedVideoCapturer();
        remoteVideoSink = new AugmentedVideoSink(remoteVideoCallback);
        isError = false;

        try {
            createMediaConstraints();
            createPeerConnection();
        } catch (final RuntimeException e) {
            reportError("Failed to create peer connection: " + e.getMessage());
            throw e;
        }
    }

    private void createMediaConstraints() {
        sdpMediaConstraints = new MediaConstraints();
        // Both constraints are mandatory, so every offer and answer made here asks to receive
        // audio and video even when the remote side sends none.
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    }

    private void createPeerConnection() {
        Log.d(TAG, "Create peer connection.");
        peerConnection = factory.createPeerConnection(pcObserver);

        // Both local tracks are grouped under one stream label, so the remote side sees them as a
        // single stream.
        List<String> mediaStreamLabels = Collections.singletonList("SCOPEMS");

        // The video track must be added before findVideoSender runs, because the sender is looked
        // up among the connection's existing senders.
        peerConnection.addTrack(createVideoTrack(), mediaStreamLabels);
        findVideoSender();
        peerConnection.addTrack(createAudioTrack(), mediaStreamLabels);

        createDataChannel();

        Log.d(TAG, "Peer connection created.");
    }

    /**
     * Teardown is posted to the main looper rather than run inline. It happens after this call
     * returns, and callers should wait for onPeerConnectionClosed before assuming resources are
     * gone.
     */
    public void disconnect() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(this::internalDisconnect);
    }

    /**
     * Closes the data channel before disposing the peer connection, then releases the sources,
     * capturer, recorder and sinks, and resets all negotiation state. Every step checks for null,
     * but the remote sink and the capturer are nulled here, so frames pushed afterwards have
     * nowhere to go.
     */
    private void internalDisconnect() {
        if (dataChannel != null) {
            dataChannel.close();
            dataChannel.unregisterObserver();
            dataChannel.dispose();
            dataChannel = null;
        }

        Log.d(TAG, "Closing peer connection.");
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }

        Log.d(TAG, "Closing audio source.");
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }

        localAudioTrack = null;
        remoteAudioTrack = null;

        Log.d(TAG, "Stopping capture.");
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                // An interrupt while stopping capture is rethrown unchecked, so the steps below
                // and the closed callback do not run in that case.
                throw new RuntimeException(e);
            }
            videoCapturerStopped = true;
            videoCapturer.dispose();
            videoCapturer = null;
        }

        Log.d(TAG, "Closing video source.");
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        if (audioRecorder != null) {
            Log.d(TAG, "Closing audio file for recorded input audio.");
            audioRecorder.dispose();
            audioRecorder = null;
        }

        localVideoSender = null;
        localVideoTrack = null;
        remoteVideoTrack = null;
        if (remoteVideoSink != null) {
            remoteVideoSink.release();
        }
        remoteVideoSink = null;
        localSdp = null;
        pendingSetLocalSdp = false;
        pendingSetRemoteSdp = false;
        Log.d(TAG, "Closing peer connection done.");
        events.onPeerConnectionClosed();
    }

    public void startRecording(String voicePrefix, String unityAudioFile) {
        // A recording still running is closed before the next one opens.
        stopRecording();
        try {
            // Takes the local and remote audio tracks as they are at this moment. A failure to
            // open the output is logged and reported through reportError, which also latches
            // isError.
            audioRecorder = new RecordAudioController(localAudioTrack, voicePrefix, remoteAudioTrack, unityAudioFile);
        } catch (IOException e) {
            Log.e(TAG, "onWebRTCStartAudioRecordingError: " + e.getMessage());
            reportError(e.getMessage());
        }
    }

    public void stopRecording() {
        if (audioRecorder != null) {
            audioRecorder.dispose();
            audioRecorder = null;
        }
    }

    /**
     * Reports 0 when no recording is active, which callers cannot tell apart from an empty
     * recording.
     */
    public long getRecordingSize() {
        return audioRecorder != null ? audioRecorder.getRecordingSize() : 0;
    }

    /**
     * Asynchronous: results come later through StatsCollector.onStatsDelivered and then
     * onPeerConnectionStatsReady.
     */
    public void getStats() {
        if (peerConnection != null && !isError) {
            peerConnection.getStats(statsCollector);
        }
    }

    public void setVideoEnabled(final boolean enable) {
        // The flag is kept as well as applied, so a remote video track that arrives later in
        // onTrack starts in the same enabled state.
        renderVideo = enable;
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(renderVideo);
        }
        if (remoteVideoTrack != null) {
            remoteVideoTrack.setEnabled(renderVideo);
        }
    }

    /**
     * The created description goes to SDPObserver.onCreateSuccess, which sets it as the local
     * description. onLocalDescription fires only after that set succeeds.
     */
    public void createOffer() {
        if (peerConnection != null && !isError) {
            Log.d(TAG, "PC Create OFFER");
            peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
        }
    }

    public void createAnswer() {
        if (peerConnection != null && !isError) {
            Log.d(TAG, "PC create ANSWER");
            peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);
        }
    }

    public void addRemoteIceCandidate(String candidate, int sdpMLineIndex, String sdpMid) {
        // The library constructor takes the mid first and the candidate string last, the reverse
        // of this method's order.
        IceCandidate candidateObj = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
        peerConnection.addIceCandidate(candidateObj);
    }

    /**
     * Remove a batch of remote candidates from the peer connection.
     */
    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        if (peerConnection == null || isError) {
            return;
        }
        peerConnection.removeIceCandidates(candidates);
    }

    public void setRemoteDescription(String type, String sdp) {
        // The type string must be a canonical form such as "offer" or "answer". It is parsed
        // before the isError check, so a bad type fails even on a closed or failed client.
        SessionDescription sdpObj = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
        if (peerConnection != null && !isError) {
            Log.d(TAG, "Set remote SDP.");
            peerConnection.setRemoteDescription(sdpObserver, sdpObj);
            // Marks the remote set as in flight so the shared onSetSuccess can tell it apart from
            // a local set.
            pendingSetRemoteSdp = true;
        }
    }

    public void muteMicrophone(boolean mute) {
        // Disabling the track silences what is sent without stopping the audio source, so unmuting
        // resumes at once.
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!mute);
        }
    }

    /**
     * The first frame after a stop starts capture with that frame's size. Later frames of a
     * different size do not restart it.
     */
    public void pushFrame(int textureId, int width, int height, long timeMs, long augmentBuffer, int bufferSize) {
        if (videoCapturerStopped) {
            startVideoSource(width, height);
        }
        videoCapturer.pushFrame(textureId, width, height, timeMs, augmentBuffer, bufferSize);
    }

    public void stopVideoSource() {
        // Both checks are needed: the capturer is null after teardown, and stopping an already
        // stopped capturer is skipped.
        if (videoCapturer != null && !videoCapturerStopped) {
            Log.d(TAG, "Stop video source.");
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException ignored) {
            }
            videoCapturerStopped = true;
        }
    }

    /**
     * Runs at most once per stopped period. Each start also re-applies the 1000 kbps video cap,
     * replacing any cap set earlier.
     */
    public void startVideoSource(int width, int height) {
        if (videoCapturer != null && videoCapturerStopped) {
            Log.d(TAG, "Restart video source.");
            videoCapturer.startCapture(width, height, MAX_FPS);
            videoCapturerStopped = false;

            // Cap the video bitrate at 1 Mbps when capture starts.
            setVideoMaxBitrate(1000);
        }
    }

    /**
     * Values go to the connection unchanged, without the kbps-to-bps scaling used in
     * setVideoMaxBitrate, and with no null or isError check.
     */
    public void setMaxBitrate(int minBitrateKbps, int currentBitrateKbps, int maxBitrateKbps) {
        peerConnection.setBitrate(minBitrateKbps, currentBitrateKbps, maxBitrateKbps);
    }

    /**
     * Set max encoding bitrate for video sender.
     */
    public void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        if (peerConnection == null || localVideoSender == null || isError) {
            return;
        }

        Log.d(TAG, "Requested max video bitrate: " + maxBitrateKbps);

        if (localVideoSender == null) {
            Log.w(TAG, "Sender is not ready.");
            return;
        }

        // Encodings can be empty before negotiation has produced them. In that case no cap is
        // applied and the call has no later effect.
        RtpParameters parameters = localVideoSender.getParameters();
        if (parameters.encodings.size() == 0) {
            Log.w(TAG, "RtpParameters are not ready.");
            return;
        }

        for (RtpParameters.Encoding encoding : parameters.encodings) {
            // Null value means no limit.
            encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * BPS_IN_KBPS;
        }
        // A rejected update is only logged. The old limits stay in force and the success log below
        // still prints.
        if (!localVideoSender.setParameters(parameters)) {
            Log.e(TAG, "RtpSender.setParameters failed.");
        }
        Log.d(TAG, "Configured max video bitrate to: " + maxBitrateKbps);
    }

    /**
     * Only the first error reaches onPeerConnectionError; later ones are just logged. Setting
     * isError afterwards means the listener runs before the flag blocks other calls.
     */
    private void reportError(final String errorMessage) {
        Log.e(TAG, "Peerconnection error: " + errorMessage);
        if (!isError) {
            events.onPeerConnectionError(errorMessage);
            isError = true;
        }
    }

    private AudioTrack createAudioTrack() {
        audioSource = factory.createAudioSource();
        localAudioTrack = factory.createAudioTrack(audioSource);
        localAudioTrack.setEnabled(true);
        return localAudioTrack;
    }

    private VideoTrack createVideoTrack() {
        // The source is built from the custom capturer, so video reaches the connection only
        // through frames pushed via pushFrame.
        videoSource = factory.createVideoSource(videoCapturer);
        localVideoTrack = factory.createVideoTrack(videoSource);
        localVideoTrack.setEnabled(renderVideo);
        return localVideoTrack;
    }

    /**
     * Senders without a track are skipped. If several carry video tracks, the last one in list
     * order is kept.
     */
    private void findVideoSender() {
        for (RtpSender sender : peerConnection.getSenders()) {
            if (sender.track() != null) {
                String trackType = sender.track().kind();
                if (trackType.equals("video")) {
                    Log.d(TAG, "Found video sender.");
                    localVideoSender = sender;
                }
            }
        }
    }

    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // The generated candidate is forwarded for signaling, with the fields reordered to the
            // callback's candidate, index, mid order.
            events.onIceCandidate(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
            Log.d(TAG, "SignalingState: " + state);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            Log.d(TAG, "IceConnectionState: " + state);
            // The state goes out as its enum ordinal, so the receiver must decode it using the
            // same order as PeerConnection.IceConnectionState.
            events.onIceConnectionChange(state.ordinal());
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            Log.d(TAG, "IceGatheringState: " + state);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Log.d(TAG, "IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onRenegotiationNeeded() {
            events.onRenegotiationNeeded();
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
            // Tracks are sorted by kind. Remote audio is only stored, for recording, while remote
            // video is also connected to remoteVideoSink so its frames are delivered.
            MediaStreamTrack track = transceiver.getReceiver().track();
            String type = track.kind();
            if (type.equals("audio")) {
                remoteAudioTrack = (AudioTrack)track;
            } else if (type.equals("video")) {
                remoteVideoTrack = (VideoTrack)track;
                remoteVideoTrack.setEnabled(renderVideo);
                remoteVideoTrack.addSink(remoteVideoSink);
            }
        }

        /**
         * The stream-based and data channel callbacks are left empty. Remote media is handled
         * through onTrack, and the data channel is pre-negotiated locally, so onDataChannel is not
         * needed.
         */
        @Override
        public void onAddStream(final MediaStream stream){}

        @Override
        public void onAddTrack(final RtpReceiver receiver, final MediaStream[] mediaStreams) {}

        @Override
        public void onDataChannel(final DataChannel dc) {}

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {}

        @Override
        public void onRemoveStream(final MediaStream stream) {}
    }

    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            // A second create, for example createOffer after createAnswer, is treated as a
            // failure, since localSdp is only cleared by teardown.
            if (localSdp != null) {
                reportError("Multiple SDP create.");
                return;
            }
            localSdp = sdp;
            if (peerConnection != null && !isError) {
                Log.d(TAG, "Set local SDP from " + sdp.type);
                // The same observer gets the result, so completion comes back through onSetSuccess
                // below.
                peerConnection.setLocalDescription(sdpObserver, sdp);
                pendingSetLocalSdp = true;
            }
        }

        @Override
        public void onSetSuccess() {
            // Each flag is cleared only once the connection reports the matching description. A
            // remote set does not cause a local notification, and the reverse is also true.
            if (pendingSetRemoteSdp && peerConnection.getRemoteDescription() != null) {
                pendingSetRemoteSdp = false;
            }
            if (pendingSetLocalSdp && peerConnection.getLocalDescription() != null) {
                pendingSetLocalSdp = false;
                // onLocalDescription is sent only after the local description is applied, so the
                // peer never gets an SDP that failed to set locally.
                events.onLocalDescription(localSdp.type.toString(), localSdp.description);
            }
        }

        @Override
        public void onCreateFailure(final String error) {
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error);
        }
    }

    private class StatsCollector implements RTCStatsCollectorCallback {

        @Override
        public void onStatsDelivered(RTCStatsReport report) {
            // Keeps only track stats whose kind member is "audio". It is used to tell audio and
            // video entries apart when they share an id prefix.
            FilterFunction audioKindFilter = stat -> ((String) stat.getMembers().get("kind")).equals("audio");

            // Audio Receiver Stats
            JSONObject audioReceiver = new JSONObject();
            try {
                // Each put may receive null when no matching stat exists. The org.json put then
                // removes or skips the key, so the section simply lacks that field.
                audioReceiver.put("AudioLevel", getStatAsString(report, "RTCMediaStreamTrack_receiver", "audioLevel", audioKindFilter));
                audioReceiver.put("JitterBufferDelay", getStatAsString(report, "RTCInboundRTPAudioStream", "jitter"));
                audioReceiver.put("BytesReceived", getStatAsString(report, "RTCInboundRTPAudioStream", "bytesReceived"));
                audioReceiver.put("PacketsReceived", getStatAsString(report, "RTCInboundRTPAudioStream", "packetsReceived"));
                audioReceiver.put("PacketsLost", getStatAsString(report, "RTCInboundRTPAudioStream", "packetsLost"));
            } catch (JSONException e) {
                Log.e(TAG, "Failed on audio receiver JSON creation: " + e.getMessage());
            }

            // Audio Sender Stats
            JSONObject audioSender = new JSONObject();
            try {
                audioSender.put("AudioLevel", getStatAsString(report, "RTCAudioSource", "audioLevel"));
                audioSender.put("BytesSent", getStatAsString(report, "RTCOutboundRTPAudioStream", "bytesSent"));
                audioSender.put("PacketsSent", getStatAsString(report, "RTCOutboundRTPAudioStream", "packetsSent"));

            } catch (JSONException e) {
                Log.e(TAG, "Failed on audio sender JSON creation: " + e.getMessage());
            }

            FilterFunction videoKindFilter = stat -> ((String) stat.getMembers().get("kind")).equals("video");

            // Video Receiver Stats
            JSONObject videoReceiver = new JSONObject();
            try {
                videoReceiver.put("PacketsReceived", getStatAsString(report, "RTCInboundRTPVideoStream", "packetsReceived"));
                videoReceiver.put("BytesReceived", getStatAsString(report, "RTCInboundRTPVideoStream", "bytesReceived"));
                videoReceiver.put("FramesDecoded", getStatAsString(report, "RTCInboundRTPVideoStream", "framesDecoded"));
                videoReceiver.put("PacketsLost", getStatAsString(report, "RTCInboundRTPVideoStream", "packetsLost"));
                videoReceiver.put("FramesDropped", getStatAsString(report, "RTCMediaStreamTrack_receiver", "framesDropped", videoKindFilter));
                videoReceiver.put("FramesReceived", getStatAsString(report, "RTCMediaStreamTrack_receiver", "framesReceived", videoKindFilter));
                videoReceiver.put("FrameWidth", getStatAsString(report, "RTCMediaStreamTrack_receiver", "frameWidth", videoKindFilter));
                videoReceiver.put("FrameHeight", getStatAsString(report, "RTCMediaStreamTrack_receiver", "frameHeight", videoKindFilter));
                // No filter is passed here, so the member name alone decides which receiver track
                // entry supplies the timestamp during the prefix scan.
                RTCStats stat = getStat(report, "RTCMediaStreamTrack_receiver", "frameHeight");
                if (stat != null) {
                    videoReceiver.put("TrackStatsTimestampUs", stat.getTimestampUs());
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed on video receiver JSON creation: " + e.getMessage());
            }

            // Video Sender Stats
            JSONObject videoSender = new JSONObject();
            try {
                videoSender.put("FramesEncoded", getStatAsString(report, "RTCOutboundRTPVideoStream", "framesEncoded"));
                videoSender.put("BytesSent", getStatAsString(report, "RTCOutboundRTPVideoStream", "bytesSent"));
                videoSender.put("PacketsSent", getStatAsString(report, "RTCOutboundRTPVideoStream", "packetsSent"));
                videoSender.put("HugeFramesSent", getStatAsString(report, "RTCMediaStreamTrack_sender", "hugeFramesSent", videoKindFilter));
                videoSender.put("FramesSent", getStatAsString(report, "RTCMediaStreamTrack_sender", "framesSent", videoKindFilter));
                videoSender.put("KeyFramesEncoded", getStatAsString(report, "RTCMediaStreamTrack_sender", "keyFramesEncoded", videoKindFilter));
                videoSender.put("FramesPerSecond", getStatAsString(report, "RTCMediaStreamTrack_sender", "framesPerSecond", videoKindFilter));
                videoSender.put("FrameWidth", getStatAsString(report, "RTCMediaStreamTrack_sender", "frameWidth", videoKindFilter));
                videoSender.put("FrameHeight", getStatAsString(report, "RTCMediaStreamTrack_sender", "frameHeight", videoKindFilter));
                RTCStats stat = getStat(report, "RTCMediaStreamTrack_sender", "frameHeight");
                if (stat != null) {
                    videoSender.put("TrackStatsTimestampUs", stat.getTimestampUs());
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed on video sender JSON creation: " + e.getMessage());
            }

            // Network Stats
            JSONObject network = new JSONObject();
            try {
                // The selected pair id names the candidate-pair stat that the next three lookups
                // read. Without a transport stat there is none, and the section stays empty.
                String candidatePairId = getStatAsString(report, "RTCTransport", "selectedCandidatePairId");
                if (candidatePairId != null) {
                    network.put("AvailableOutgoingBitrate", getStatAsString(report, candidatePairId, "availableOutgoingBitrate"));
                    network.put("TotalRoundTripTime", getStatAsString(report, candidatePairId, "totalRoundTripTime"));
                    network.put("ResponsesReceived", getStatAsString(report, candidatePairId, "responsesReceived"));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed on network JSON creation: " + e.getMessage());
            }

            // The sections are attached even when some are empty or partly filled, so the listener
            // always gets all five keys.
            JSONObject statsObject = new JSONObject();
            try {
                statsObject.put("audioReceiver", audioReceiver);
                statsObject.put("audioSender", audioSender);
                statsObject.put("videoReceiver", videoReceiver);
                statsObject.put("videoSender", videoSender);
                statsObject.put("network", network);
            } catch (JSONException e) {
                Log.e(TAG, "Failed on return object JSON creation: " + e.getMessage());
            }

            // Runs on whatever thread the stats callback uses, not on the thread that called
            // getStats.
            events.onPeerConnectionStatsReady(statsObject.toString());
        }

        public RTCStats getStat(RTCStatsReport report, String key, String memberName) {
            return getStat(report, key, memberName, null);
        }

        /**
         * An exact id match is returned as is, without checking memberName or the filter.
         * Otherwise entries are scanned by id prefix, and the first one that has memberName and
         * passes the filter is returned; null if none does.
         */
        public RTCStats getStat(RTCStatsReport report, String key, String memberName, FilterFunction filter) {
            Map<String,RTCStats> allStats = report.getStatsMap();
            RTCStats stat = allStats.get(key);
            if (stat == null) {
                // Worked example: with key "RTCInboundRTPVideoStream", entries whose ids start
                // with that prefix are tried in the map's iteration order. One lacking memberName
                // is skipped, and the next that has it and passes the filter is chosen.
                for (Map.Entry<String, RTCStats> entry : allStats.entrySet()) {
                    if (entry.getKey().startsWith(key)) {
                        RTCStats candidate = entry.getValue();
                        // Make sure the member name is correct
                        if (candidate.getMembers().get(memberName) == null) {
                            continue;
                        }
                        // Make sure it passes the filter
                        if (filter != null && !filter.accept(candidate)) {
                            continue;
                        }
                        stat = candidate;
                        break;
                    }
                }
            }
            return stat;
        }

        /**
         * Maps each stat id to the set of its member names, as a way to inspect what a report
         * contains.
         */
        Map<String,Set<String>> getAllStatsKeys(RTCStatsReport report) {
            Map<String,Set<String>> keys = new HashMap<>();
            Map<String,RTCStats> allStats = report.getStatsMap();
            for (Map.Entry<String, RTCStats> entry : allStats.entrySet()) {
                keys.put(entry.getKey(), entry.getValue().getMembers().keySet());
            }
            return keys;
        }

        public String getStatAsString(RTCStatsReport report, String key, String memberName) {
            return getStatAsString(report, key, memberName, null);
        }

        /**
         * Returns null when no stat matches and "0" when a stat matches but lacks the member. The
         * "0" case can only come from an exact id match, because the prefix scan requires the
         * member.
         */
        public String getStatAsString(RTCStatsReport report, String key, String memberName, FilterFunction filter) {
            RTCStats stat = getStat(report, key, memberName, filter);
            String result;
            if (stat != null) {
                Object obj = stat.getMembers().get(memberName);
                result =  obj != null ? obj.toString() : "0";
            } else {
                result = null;
            }
            return result;
        }

    }

    /**
     * Predicate used by getStat to reject a stat entry that has the requested member but is of the
     * wrong kind.
     */
    interface FilterFunction {
       boolean accept(RTCStats stat);
    }


    private void createDataChannel() {
        DataChannel.Init init = new DataChannel.Init();
        // The channel is negotiated and has a fixed id, so it opens without an in-band
        // announcement. The remote side must create its own negotiated channel with id 1 to match
        // it.
        init.ordered = true;
        init.negotiated = true;
        init.id = 1;
        dataChannel = peerConnection.createDataChannel("data", init);
        dataChannel.registerObserver(dataChannelObserver);
    }

    /**
     * Wraps the native memory at dataPointer as a direct buffer and sends it as a binary message.
     * Returns false when the channel rejects the send or throws.
     */
    public boolean sendData(long dataPointer, int size) {
        ByteBuffer buffer = BufferUtils.newDirectByteBuffer(dataPointer, size);
        try {
            return dataChannel.send(new DataChannel.Buffer(buffer, true));
        } catch (Exception e) {
            Log.e(TAG, "SendData Error: " + e.getMessage());
            return false;
        }
    }

    private class DataChannelObserver implements DataChannel.Observer {
        @Override
        public void onBufferedAmountChange(long l) {}

        @Override
        public void onStateChange() {}

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            // Copies the remaining bytes into a new array, so the ByteWrapper handed on does not
            // share the channel's buffer.
            byte[] data = new byte[buffer.data.remaining()];
            buffer.data.get(data);
            events.onDataReceived(new ByteWrapper(data));
        }
    }


    private static final String TAG = "PeerConnectionClient";
    /**
     * Frame rate passed to the capturer each time capture starts.
     */
    private static final int MAX_FPS = 30;
    /**
     * Converts the kbps values used by this class into the bps units of
     * RtpParameters.Encoding.maxBitrateBps.
     */
    private static final int BPS_IN_KBPS = 1000;

}
