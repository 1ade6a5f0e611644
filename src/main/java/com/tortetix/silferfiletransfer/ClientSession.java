/*
 * Holds the state of one client-side transfer connection, and on loss of the Wi-Fi link disposes
 * every open client socket.
 */
package com.tortetix.silferfiletransfer;

import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicReference;

public final class ClientSession {

    public AtomicReference<SocketChannel> socketRef;
    public long totalBytes;

    public int peerIndex;
    boolean succeeded;
    public boolean serverSide;

    /**
     * The Wi-Fi link to the peer's network went down: every client-side socket is closed.
     */
    static void onDisconnected() {
        // Nothing has been connected yet when the client channel array was never created.
        if (ClientConnector.channels == null) return;
        for (int i = 0; i < ClientConnector.channels.length; i++) {
            // Passes false where the server's selector loop passes true, so each slot is disposed
            // as a client-side socket.
            if (ClientConnector.channels[i] != null) SocketTransfer.disposeSocket(i, false);
        }
    }
}
