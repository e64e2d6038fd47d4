/*
 * Single-method callback through which implementers receive a URL string.
 */
package com.ralnerio;

public interface URLChangeNotifier {
    void OnChanged( String url);
}
