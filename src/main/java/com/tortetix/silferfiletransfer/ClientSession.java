package com.tortetix.silferfiletransfer;

import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicReference;

public final class ClientSession {

    public AtomicReference<SocketChannel> socketRef;
    public long timestamp;

    public int slotIndex;
    boolean busy;
    public boolean connected;



}
