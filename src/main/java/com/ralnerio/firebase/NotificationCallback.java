/*
 * Listener stored by TokenService, which calls only onNewToken; the other methods carry call
 * identifiers.
 */
package com.ralnerio.firebase;

public interface  NotificationCallback {
    void onNewToken(String token);
    void OnUnhandledIncomingCall(String peerId,String uuid,String callerPeerID,String sdp);
    void onCallAccept(String peerId,String uuid,String callerPeerID,String sdp);
    void onCallReject(String uuid);
}
