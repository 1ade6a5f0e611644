package com.tortetix.silferfiletransfer;

import android.app.Activity;
import android.content.Intent;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The web-share server (ServiceTorteTix.messageQueue). Its own issue brings the server itself;
 * until then it holds the shared files and serves nothing.
 */
public final class AppState {
    static boolean running;
    static int port;

    ServerSocket serverSocket;
    Map<String, String> selectedFiles = new LinkedHashMap<>();
    long totalSize;
    boolean startPending;

    /**
     * Starts a web share from a screen: the files are picked in A_FilePicker, whose Send hands
     * them to setSharedFiles and opens A_web_sharing.
     */
    static void startSession(Activity activity, int mode) {
        Intent intent = new Intent(activity, A_FilePicker.class);
        intent.putExtra("web_share", true);
        activity.startActivity(intent);
    }

    static void setSharedFiles(ArrayList<String> paths, long size) {
    }

    void start() {
    }

    void addHost(String ip) {
    }

    void stop() {
        running = false;
    }
}
