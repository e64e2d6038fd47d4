/*
 * Joins two connections as soon as each holds the other's description, reporting CHECKING and
 * CONNECTED back to back. Candidates, constraints and bitrates play no part in the join, unlike
 * WebRTC, where ICE checks over the exchanged candidates decide it.
 */
package org.webrtc;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the WebRTC engine's PeerConnection, whose native core does not load on the JVM.
 * Peers live in one process: descriptions are plain text with a random ice-ufrag, a line per
 * track and one per data channel, and two connections join when each holds the other's
 * description. Joined, media and data pass between them in memory, uncompressed, on the sending
 * thread; getStats counts what did. As in WebRTC, descriptions, candidates and connection changes
 * are reported on a signaling thread, in order.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onTrack(RtpTransceiver transceiver);
    }

    private static final String UFRAG = "a=ice-ufrag:";
    private static final SecureRandom random = new SecureRandom();
    /**
     * The open connections of this process, among which peers are found.
     */
    private static final List<PeerConnection> connections = new CopyOnWriteArrayList<>();
    private static final ExecutorService signalingThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });

    private final Observer observer;
    private final String iceUfrag = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    private final int port = 49152 + random.nextInt(16384);
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final List<MediaStreamTrack> receivedTracks = new CopyOnWriteArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile PeerConnection peer;
    private Integer maxBitrateBps;

    PeerConnection(Observer observer) {
        this.observer = observer;
        connections.add(this);
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds);
        senders.add(sender);
        return sender;
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(init);
        dataChannels.add(channel);
        return channel;
    }

    /**
     * This stub never calls onCreateFailure and ignores the constraints; it always describes every
     * sender and data channel.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() ->
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() ->
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe())));
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\n" + UFRAG + iceUfrag + "\r\n");
        for (RtpSender sender : senders) {
            sdp.append("a=track:").append(sender.track().kind()).append(' ').append(sender.track().id());
            for (String streamId : sender.streamIds)
                sdp.append(' ').append(streamId);
            sdp.append("\r\n");
        }
        for (DataChannel channel : dataChannels)
            sdp.append("a=datachannel:").append(channel.id).append("\r\n");
        return sdp.toString();
    }

    /**
     * Any description is accepted and onSetFailure is never called, whereas WebRTC parses and can
     * reject it. This stub also never raises onSignalingChange or onIceGatheringChange, which
     * WebRTC raises as descriptions are set and candidates gathered.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            gatherCandidates();
            joinPeer();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            joinPeer();
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * One host candidate per IPv4 address of this machine.
     */
    private void gatherCandidates() {
        try {
            int foundation = 0;
            // Only IPv4 host candidates, all with sdpMid "0" and index 0; WebRTC can also gather
            // IPv6 and server-reflexive ones.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address)
                        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + (++foundation)
                                + " 1 udp 2122260223 " + address.getHostAddress() + " " + port + " typ host"));
                }
            }
        } catch (SocketException e) {
            throw new IllegalStateException("Cannot list the network interfaces", e);
        }
    }

    /**
     * Candidates are only kept; no check ever uses them.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteCandidates.add(candidate);
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        for (IceCandidate candidate : candidates)
            remoteCandidates.removeIf(kept -> kept.sdp.equals(candidate.sdp));
        return true;
    }

    /**
     * Only max is kept, and getStats reports it as availableOutgoingBitrate; in WebRTC that figure
     * is a bandwidth estimate.
     */
    public boolean setBitrate(Integer min, Integer current, Integer max) {
        maxBitrateBps = max;
        return true;
    }

    private static String ufragOf(SessionDescription sdp) {
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith(UFRAG))
                return line.substring(UFRAG.length());
        }
        return null;
    }

    private boolean holdsDescriptionsOf(PeerConnection other) {
        return localDescription != null && remoteDescription != null
                && other.iceUfrag.equals(ufragOf(remoteDescription));
    }

    private void joinPeer() {
        if (peer != null)
            return;
        for (PeerConnection other : connections) {
            if (other != this && other.peer == null && holdsDescriptionsOf(other) && other.holdsDescriptionsOf(this)) {
                peer = other;
                other.peer = this;
                observer.onIceConnectionChange(IceConnectionState.CHECKING);
                other.observer.onIceConnectionChange(IceConnectionState.CHECKING);
                receiveTracksOf(other);
                other.receiveTracksOf(this);
                for (DataChannel mine : dataChannels) {
                    for (DataChannel theirs : other.dataChannels) {
                        if (mine.negotiated && theirs.negotiated && mine.id == theirs.id)
                            DataChannel.link(mine, theirs);
                    }
                }
                observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                other.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                return;
            }
        }
    }

    private void receiveTracksOf(PeerConnection other) {
        for (RtpSender sender : other.senders) {
            sender.negotiated = true;
            MediaStreamTrack track = sender.track().addReceiver();
            receivedTracks.add(track);
            observer.onTrack(new RtpTransceiver(new RtpReceiver(track)));
        }
    }

    /**
     * Ends the join: the peer's media and data stop, and it sees the connection drop. It waits for
     * the signaling thread.
     */
    public void close() {
        try {
            signalingThread.submit(this::leavePeer).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    private void leavePeer() {
        PeerConnection other = peer;
        if (other == null)
            return;
        peer = null;
        other.peer = null;
        for (PeerConnection side : new PeerConnection[] {this, other}) {
            for (RtpSender sender : side.senders) {
                sender.negotiated = false;
                sender.track().receivers.clear();
            }
            for (DataChannel channel : side.dataChannels)
                channel.close();
        }
        other.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
    }

    public void dispose() {
        close();
        connections.remove(this);
    }

    /**
     * The callback runs on the caller's thread before this returns, whereas WebRTC delivers the
     * report later on its signaling thread.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        long now = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> report = new HashMap<>();
        for (int i = 0; i < senders.size(); i++) {
            MediaStreamTrack track = senders.get(i).track();
            Map<String, Object> rtp = members(track);
            rtp.put("bytesSent", track.bytes);
            rtp.put("packetsSent", track.packets);
            Map<String, Object> trackStats = members(track);
            if (track instanceof VideoTrack) {
                VideoTrack video = (VideoTrack) track;
                rtp.put("framesEncoded", video.frames);
                trackStats.put("framesSent", video.frames);
                trackStats.put("hugeFramesSent", 0);
                trackStats.put("frameWidth", video.frameWidth);
                trackStats.put("frameHeight", video.frameHeight);
            } else {
                Map<String, Object> source = members(track);
                source.put("audioLevel", ((AudioTrack) track).audioLevel);
                report.put("RTCAudioSource_" + i, new RTCStats(now, source));
            }
            report.put("RTCOutboundRTP" + streamKind(track) + "Stream_" + i, new RTCStats(now, rtp));
            report.put("RTCMediaStreamTrack_sender_" + i, new RTCStats(now, trackStats));
        }
        for (int i = 0; i < receivedTracks.size(); i++) {
            MediaStreamTrack track = receivedTracks.get(i);
            Map<String, Object> rtp = members(track);
            rtp.put("bytesReceived", track.bytes);
            rtp.put("packetsReceived", track.packets);
            rtp.put("packetsLost", 0);
            rtp.put("jitter", 0.0);
            Map<String, Object> trackStats = members(track);
            if (track instanceof VideoTrack) {
                VideoTrack video = (VideoTrack) track;
                rtp.put("framesDecoded", video.frames);
                trackStats.put("framesReceived", video.frames);
                trackStats.put("framesDropped", 0);
                trackStats.put("frameWidth", video.frameWidth);
                trackStats.put("frameHeight", video.frameHeight);
            } else {
                trackStats.put("audioLevel", ((AudioTrack) track).audioLevel);
            }
            report.put("RTCInboundRTP" + streamKind(track) + "Stream_" + i, new RTCStats(now, rtp));
            report.put("RTCMediaStreamTrack_receiver_" + i, new RTCStats(now, trackStats));
        }
        PeerConnection other = peer;
        if (other != null) {
            String pairId = "RTCIceCandidatePair_" + iceUfrag + "_" + other.iceUfrag;
            Map<String, Object> transport = new HashMap<>();
            transport.put("selectedCandidatePairId", pairId);
            report.put("RTCTransport_0_1", new RTCStats(now, transport));
            // In one process the round trip takes no time; the one check that joined them was
            // answered.
            Map<String, Object> pair = new HashMap<>();
            pair.put("totalRoundTripTime", 0.0);
            pair.put("responsesReceived", 1);
            if (maxBitrateBps != null)
                pair.put("availableOutgoingBitrate", maxBitrateBps);
            report.put(pairId, new RTCStats(now, pair));
        }
        callback.onStatsDelivered(new RTCStatsReport(report));
    }

    private static Map<String, Object> members(MediaStreamTrack track) {
        Map<String, Object> members = new HashMap<>();
        members.put("kind", track.kind());
        return members;
    }

    private static String streamKind(MediaStreamTrack track) {
        return track instanceof VideoTrack ? "Video" : "Audio";
    }
}
