package com.ralnerio;

/**
 * WifiNotifier reports the ordinal, so the order is part of what Unity reads.
 */
public enum InternetState {
    UNKNOWN,
    NOT_CONNECTED,
    CONNECTED
}
