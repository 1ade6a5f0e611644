package com.tortetix.silferfiletransfer;

import android.net.wifi.ScanResult;

import java.util.concurrent.CountDownLatch;

public final class TransferModels {

    public static final class ReplyHeader {
        int progressPercent;
        boolean allowDownload;
        String message;
        short version;
        boolean completed;
    }

    public static final class FileHeader {
        int type;
        boolean isLastChunk;
        int chunkIndex;
        long fileSize;
        short capabilityFlags;
        String fileHash;
        String filePath;
    }

    public static final class ChunkHeader {
        String checksum;
        /**
         * Short fields limit the chunk index and chunk count to 32767.
         */
        short chunkIndex;
        short totalChunks;
        boolean hasMore;
        int chunkSize;
    }

    /** A Wi-Fi scan result paired with the device it belongs to */
    public static final class ScanEntry {
        ScanResult scanResult;
        DeviceModels.DeviceItem device;
    }

    /** Single-count latch that also carries an int result */
    public static final class PeerLatch extends CountDownLatch {
        /**
         * Set this before countDown. Threads returning from await are then guaranteed to see the
         * value.
         */
        public int availableSlots;

        public PeerLatch() {
            // The count is one, so the first countDown releases every waiter.
            super(1);
        }
    }
}
