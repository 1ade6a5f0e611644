package com.tortetix.silferfiletransfer;

import android.net.wifi.ScanResult;

import java.util.concurrent.CountDownLatch;

public final class TransferModels {

    public static final class ReplyHeader {
        int id;
        boolean isServer;
        String name;
        short osType;
        boolean selected;
    }

    public static final class FileHeader {
        int peerIndex;
        boolean serverSide;
        int fileCount;
        long fileSize;
        short iconType;
        String peerName;
        String message;
    }

    public static final class ChunkHeader {
        String name;
        /**
         * Short fields limit the icon type and the state to 32767.
         */
        short iconType;
        short state;
        boolean sentImplicit;
        int version;
    }

    /** A Wi-Fi scan result paired with the device it belongs to */
    public static final class ScanEntry {
        ScanResult scanResult;
        DeviceDiscover.Peer peer;
    }

    /** Single-count latch that also carries an int result */
    public static final class PeerLatch extends CountDownLatch {
        /**
         * Set this before countDown. Threads returning from await are then guaranteed to see the
         * value.
         */
        public int result;

        public PeerLatch() {
            // The count is one, so the first countDown releases every waiter.
            super(1);
        }
    }
}
