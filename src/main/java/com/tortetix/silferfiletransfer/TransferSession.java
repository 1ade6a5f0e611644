package com.tortetix.silferfiletransfer;

import java.util.ArrayList;

/**
 * State of one transfer. sentPanels and receivedPanels list the panels handled in each direction.
 */
public final class TransferSession {

    SocketTransfer.ReceiveFileThread receiveThread;

    SocketTransfer.SendFileThread sendThread;

    int peerIndex;
    short iconType;
    boolean connected;
    boolean transferring;
    boolean serverSide;
    int version;
    String peerName;

    public static final class PendingPanel {
        String content;
        boolean error;
        boolean clickable;
    }

    ArrayList<PendingPanel> sentPanels;
    ArrayList<PendingPanel> receivedPanels;
}
