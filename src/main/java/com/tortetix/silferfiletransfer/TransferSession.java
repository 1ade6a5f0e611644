package com.tortetix.silferfiletransfer;

import java.util.ArrayList;

/**
 * State of one transfer. sent and received list the file entries handled in each direction.
 */
public final class TransferSession {

    ChatSender.ReceiveFileThread recvState;

    ChatSender.TransferTask sendState;

    int mode;
    short flags;
    boolean paused;
    boolean finished;
    boolean active;
    int progress;
    String token;

    public static final class FileEntry {
        String path;
        boolean isDirectory;
        boolean isDone;
    }

    ArrayList<FileEntry> sent;
    ArrayList<FileEntry> received;
}
