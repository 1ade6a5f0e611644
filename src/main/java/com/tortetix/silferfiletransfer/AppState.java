package com.tortetix.silferfiletransfer;

import android.app.Activity;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The web-share server (ServiceTorteTix.messageQueue): while running, a browser that opens
 * http://address:port/ gets a page that lists the shared files with their sizes, and each link
 * downloads one of them. A shared folder lists the files inside it.
 */
public final class AppState {
    static boolean running;
    /** The port that the server listens on, chosen by the system when it starts. */
    static int port;

    ServerSocket serverSocket;
    /** The picked paths, files or folders, in order; the picker gets them back for "Add more". */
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

    /** Shares these paths in place of the earlier ones, and starts the server if it is stopped. */
    static void setSharedFiles(ArrayList<String> paths, long size) {
        if (ServiceTorteTix.messageQueue == null)
            ServiceTorteTix.messageQueue = new AppState();
        AppState queue = ServiceTorteTix.messageQueue;
        Map<String, String> files = new LinkedHashMap<>();
        for (String path : paths)
            files.put(String.valueOf(files.size()), path);
        queue.selectedFiles = files;
        queue.totalSize = size;
        if (!running)
            queue.start();
    }

    void start() {
        try {
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName(AppUtils.listenAddress()));
            port = serverSocket.getLocalPort();
            running = true;
            startPending = false;
            final ServerSocket server = serverSocket;
            Thread accept = new Thread(new Runnable() {
                public void run() {
                    while (!server.isClosed()) {
                        try {
                            final Socket client = server.accept();
                            new Thread(new Runnable() {
                                public void run() {
                                    serve(client);
                                }
                            }).start();
                        } catch (Exception e) {
                            // closed by stop()
                        }
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        } catch (Exception e) {
            MyApplication.reportException(e, "AppState start");
        }
    }

    /** The shared files, folders opened into the files they hold. */
    final List<File> sharedFiles() {
        List<File> files = new ArrayList<>();
        for (String path : new ArrayList<>(selectedFiles.values())) {
            File file = new File(path);
            if (file.isDirectory()) {
                AtomicReference<ArrayList<String>> inside = new AtomicReference<>(new ArrayList<String>());
                AppUtils.collectFiles(path, inside);
                for (String child : inside.get())
                    files.add(new File(child));
            } else if (file.isFile()) {
                files.add(file);
            }
        }
        return files;
    }

    /** Answers one request: "/" lists the files, "/n" sends file n, anything else is not found. */
    final void serve(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            String request = in.readLine();
            for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
                // headers are not needed
            }
            OutputStream out = client.getOutputStream();
            String[] parts = request == null ? new String[0] : request.split(" ");
            List<File> files = sharedFiles();
            int index = parts.length >= 2 && parts[1].matches("/\\d{1,9}") ? Integer.parseInt(parts[1].substring(1)) : -1;
            if (parts.length >= 2 && parts[1].equals("/")) {
                StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>TorteTix</title></head><body><ul>");
                for (int i = 0; i < files.size(); i++) {
                    String name = files.get(i).getName().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                    page.append("<li><a href=\"/").append(i).append("\">").append(name).append("</a> ")
                            .append(AppUtils.formatFileSize(files.get(i).length())).append("</li>");
                }
                byte[] body = page.append("</ul></body></html>").toString().getBytes("UTF-8");
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("UTF-8"));
                out.write(body);
            } else if (index >= 0 && index < files.size()) {
                File file = files.get(index);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + file.length()
                        + "\r\nContent-Disposition: attachment; filename=\"" + file.getName().replace("\"", "") + "\"\r\n\r\n").getBytes("UTF-8"));
                InputStream data = new FileInputStream(file);
                byte[] buffer = new byte[65536];
                for (int n; (n = data.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
                data.close();
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
            }
            out.flush();
            client.close();
        } catch (Exception e) {
            try {
                client.close();
            } catch (Exception ignored) {
            }
        }
    }

    void addHost(String ip) {
    }

    void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (Exception e) {
            MyApplication.reportException(e, "AppState stop");
        }
    }
}
