/*
 * Serves shared files to browsers over plain HTTP/1.0. setSharedFiles fills the single instance
 * held by ServiceTorteTix and calls start, which binds a server socket and runs an accept loop
 * that hands each connection to serve on a thread of its own. serve reads the request line and
 * headers with readLine, rebuilds the file list through sharedFiles on every request, and answers
 * with an HTML list, a file body or a 404. When nothing is selected, serve passes a POST to
 * receive, which splits the multipart body with copyUntil. The static running, port and
 * sessionMode are read by all of these threads, and stop closes the socket, which ends the accept
 * loop.
 */
package com.tortetix.silferfiletransfer;

import android.app.Activity;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The web-share server (ServiceTorteTix.webShareServer): while running, a browser that opens
 * http://address:port/ gets a page that lists the shared files with their sizes, and each link
 * downloads one of them. A shared folder lists the files inside it. A share with no files (easy
 * mode's receive row) offers a form instead, and stores the files that the browser uploads in the
 * folder that easy mode receives into. While it runs, other devices hear of it by discovery.
 */
public final class WebShareServer {
    /**
     * Set only after the socket is bound in start and cleared by stop; setSharedFiles reads it to
     * decide whether to call start.
     */
    static boolean running;
    /** The port that the server listens on, chosen by the system when it starts. */
    static int port;

    /**
     * Null until start succeeds; the accept loop runs until this socket is closed.
     */
    ServerSocket serverSocket;
    /** The picked paths, files or folders, in order; the picker gets them back for "Add more". */
    Map<String, String> selectedFiles = new LinkedHashMap<>();
    long totalSize;
    boolean startPending;
    /** As startSession was called: 3 streams each file for the browser to play or show, 2 downloads it. */
    static int sessionMode = 2;

    /**
     * Starts a web share from a screen: the files are picked in A_FilePicker, whose Send hands
     * them to setSharedFiles and opens A_web_sharing.
     */
    static void startSession(Activity activity, int mode) {
        // Stored before the picker opens, so every later request that serve answers uses it.
        sessionMode = mode;
        Intent intent = new Intent(activity, A_FilePicker.class);
        intent.putExtra("web_share", true);
        activity.startActivity(intent);
    }

    /** Shares these paths in place of the earlier ones, and starts the server if it is stopped. */
    static void setSharedFiles(ArrayList<String> paths, long size) {
        // Made on first use; later calls reuse the same instance and only change its files.
        if (ServiceTorteTix.webShareServer == null)
            ServiceTorteTix.webShareServer = new WebShareServer();
        WebShareServer server = ServiceTorteTix.webShareServer;
        // The keys are the insertion positions as text, so paths a and b give {"0": a, "1": b},
        // and a repeated path stays as two entries. An empty list leaves the map empty, which
        // serve treats as receive mode.
        Map<String, String> files = new LinkedHashMap<>();
        for (String path : paths)
            files.put(String.valueOf(files.size()), path);
        server.selectedFiles = files;
        server.totalSize = size;
        // A running server keeps its socket and port, and the next request simply sees the new
        // list.
        if (!running)
            server.start();
    }

    void start() {
        try {
            // Port 0 lets the system pick a free port; the backlog is 50, and the socket binds
            // only to the address from AppUtils.listenAddress.
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName(AppUtils.listenAddress()));
            port = serverSocket.getLocalPort();
            running = true;
            startPending = false;
            // The loop keeps this socket in a final local rather than reading the field.
            final ServerSocket server = serverSocket;
            Thread accept = new Thread(new Runnable() {
                public void run() {
                    // After stop closes the socket, accept throws, the catch below swallows it,
                    // and the isClosed check then ends the loop.
                    while (!server.isClosed()) {
                        try {
                            final Socket client = server.accept();
                            // A thread per connection keeps a long download from holding up other
                            // browsers.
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
            // Daemon, so the accept thread does not keep the process alive on its own.
            accept.setDaemon(true);
            accept.start();
            if (ServiceTorteTix.deviceDiscover != null)
                ServiceTorteTix.deviceDiscover.announce("1");
        } catch (Exception e) {
            // When binding fails, running stays false, so the next setSharedFiles tries start
            // again.
            MyApplication.reportException(e, "WebShareServer start");
        }
    }

    /** The shared files, folders opened into the files they hold. */
    final List<File> sharedFiles() {
        // Rebuilt on every request, so a shared folder's current contents are listed, and a link
        // "/n" points at position n of this list.
        List<File> files = new ArrayList<>();
        for (String path : new ArrayList<>(selectedFiles.values())) {
            File file = new File(path);
            // A path that is now neither a folder nor a file is dropped, which moves later files
            // down: with [gone.txt, b.jpg], b.jpg is served as "/0".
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

    /**
     * Answers one request: "/" lists the files, "/n" sends file n, anything else is not found. A
     * POST to "/" of a share with no files stores the uploaded files, and the page lists them.
     */
    final void serve(Socket client) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            // For example "GET /3 HTTP/1.1"; null when the browser closed without sending
            // anything.
            String request = readLine(in);
            String contentType = "";
            // Headers end at the first empty line; only Content-Type is kept, after the 13
            // characters of "content-type:".
            for (String header = readLine(in); header != null && header.length() > 0; header = readLine(in)) {
                if (header.toLowerCase(Locale.ROOT).startsWith("content-type:"))
                    contentType = header.substring(13).trim();
            }
            OutputStream out = client.getOutputStream();
            // A null request gives no parts, so it falls through to the 404.
            String[] parts = request == null ? new String[0] : request.split(" ");
            List<File> files = sharedFiles();
            // Receive mode depends on the selection itself, not on whether its folders hold any
            // files.
            boolean receiving = selectedFiles.isEmpty();
            // Only "/" followed by one to nine digits is an index, which keeps it within int:
            // "/12" gives 12, while "/x", "/3?a" or a ten-digit path gives -1 and so a 404.
            int index = parts.length >= 2 && parts[1].matches("/\\d{1,9}") ? Integer.parseInt(parts[1].substring(1)) : -1;
            if (parts.length >= 2 && parts[1].equals("/")) {
                StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>TorteTix</title></head><body>");
                // A POST to a share that has files is answered with the plain list.
                if (receiving && parts[0].equals("POST")) {
                    List<File> arrived = receive(in, contentType);
                    page.append(arrived.isEmpty() ? "<p>No file was sent.</p><ul>" : "<p>Received:</p><ul>");
                    for (File file : arrived)
                        page.append("<li>").append(escape(file.getName())).append(" ").append(AppUtils.formatFileSize(file.length())).append("</li>");
                } else {
                    page.append("<ul>");
                }
                // In receive mode the selection is empty, so this list is empty and only the
                // received files and the form appear.
                for (int i = 0; i < files.size(); i++) {
                    page.append("<li><a href=\"/").append(i).append("\">").append(escape(files.get(i).getName())).append("</a> ")
                            .append(AppUtils.formatFileSize(files.get(i).length())).append("</li>");
                }
                page.append("</ul>");
                if (receiving)
                    page.append("<form method=\"post\" enctype=\"multipart/form-data\"><input type=\"file\" name=\"file\" multiple>"
                            + "<input type=\"submit\" value=\"Send\"></form>");
                // Content-Length is the count of UTF-8 bytes, not characters.
                byte[] body = page.append("</body></html>").toString().getBytes("UTF-8");
                // HTTP/1.0 with the socket closed after one response, so every page or file is a
                // new connection.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("UTF-8"));
                out.write(body);
            } else if (index >= 0 && index < files.size()) {
                File file = files.get(index);
                // The extension, with its dots removed and lower-cased, is looked up, so
                // "Photo.JPG" is looked up as "jpg".
                String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        AppUtils.getFileExtension(file).replace(".", "").toLowerCase(Locale.ROOT));
                // In mode 3 a known type is sent so the browser can show or play the file;
                // otherwise, or for an unknown type, it is sent as an attachment, with quotes
                // removed from the name so the header stays well formed.
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + file.length() + (sessionMode == 3 && type != null
                        ? "\r\nContent-Type: " + type
                        : "\r\nContent-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=\"" + file.getName().replace("\"", "") + "\"")
                        + "\r\n\r\n").getBytes("UTF-8"));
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
            // Any failure, such as a browser leaving in the middle of a download, just closes the
            // connection.
            try {
                client.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** One line of a request, without its line end; null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        // Reads one byte at a time, so that the stream is left just after the line and receive can
        // read the body from there.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n')
            line.write(b);
        // An empty line gives "", and null comes only when the stream ends before any byte.
        if (b == -1 && line.size() == 0)
            return null;
        String text = line.toString("UTF-8");
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Stores each file of a multipart/form-data body whole, under its own name made safe, in the
     * sub-folder of easy mode's folder that easy receive puts its type in; a clash gets "-N".
     */
    static List<File> receive(InputStream in, String contentType) throws IOException {
        List<File> stored = new ArrayList<>();
        // For example 'multipart/form-data; boundary="xy"' gives the boundary xy after the quotes
        // are removed.
        int at = contentType.indexOf("boundary=");
        String root = AppUtils.prepareBeginnerStorage(null);
        // With no boundary or no storage folder, nothing is read, and the page says that no file
        // was sent.
        if (at < 0 || root == null || !new File(root).isDirectory())
            return stored;
        String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        // The CRLF before each boundary belongs to the delimiter, not to the file, so it is never
        // written into the file.
        byte[] delimiter = ("\r\n--" + boundary).getBytes("UTF-8");
        // Skips any preamble up to the first "--boundary" line; if the stream ends first, nothing
        // is stored.
        for (String line = readLine(in); line == null || !line.equals("--" + boundary); line = readLine(in)) {
            if (line == null)
                return stored;
        }
        while (true) {
            String name = null;
            for (String header = readLine(in); header != null && header.length() > 0; header = readLine(in)) {
                // From 'filename="a b.png"' the name is a b.png; a part without a filename, such
                // as a plain form field, is read and thrown away.
                int start = header.indexOf("filename=\"");
                if (header.toLowerCase(Locale.ROOT).startsWith("content-disposition:") && start >= 0)
                    name = header.substring(start + 10, header.indexOf('"', start + 10));
            }
            File file = null;
            if (name != null) {
                // Drops any folder that the browser sent with the name, for either separator:
                // "C:\x\y.txt" becomes y.txt.
                name = AppUtils.sanitizeFileName(name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1));
                if (name.length() > 0 && !SocketTransfer.hasParentSegment(name))
                    file = new File(root + File.separator + "TorteTix" + File.separator
                            + SocketTransfer.typeFolder(AppUtils.getFileExtension(new File(name))), name);
            }
            if (file != null && file.exists())
                file = new File(SocketTransfer.freePath(file.getPath(), AppUtils.getFileExtension(file)));
            // A null out means that the part is still read up to its delimiter, so the next part
            // starts in the right place.
            OutputStream out = file == null ? null : new BufferedOutputStream(new FileOutputStream(file));
            boolean whole = copyUntil(in, delimiter, out);
            if (out != null) {
                out.close();
                // A part cut short by the end of the stream is deleted rather than listed.
                if (whole)
                    stored.add(file);
                else
                    file.delete();
            }
            // The rest of the delimiter line is "--" after the last part and empty when another
            // part follows.
            String after = whole ? readLine(in) : null;
            if (after == null || after.startsWith("--"))
                return stored;
        }
    }

    /** Copies the stream to out (when there is one) up to the delimiter; false if the stream ends first. */
    static boolean copyUntil(InputStream in, byte[] delimiter, OutputStream out) throws IOException {
        // The count of delimiter bytes matched so far; those bytes are held back and not yet
        // written.
        int matched = 0;
        for (int b; (b = in.read()) != -1; ) {
            // read gives 0 to 255 while the bytes are signed, hence the mask.
            if (b == (delimiter[matched] & 0xff)) {
                if (++matched == delimiter.length)
                    return true;
                continue;
            }
            // On a mismatch the held-back prefix was data after all: with delimiter "\r\n--X",
            // input "\r\n-a" writes "\r\n-" and then "a".
            if (out != null)
                out.write(delimiter, 0, matched);
            // Only the delimiter's first byte, '\r', can start it again.
            matched = b == delimiter[0] ? 1 : 0;
            if (matched == 0 && out != null)
                out.write(b);
        }
        return false;
    }

    /** A connected peer's address: the web share serves any browser, so it needs nothing of it. */
    void addHost(String ip) {
    }

    void stop() {
        // Cleared first, so a later setSharedFiles starts a fresh server; connections already
        // being served go on until they finish.
        running = false;
        try {
            serverSocket.close();
        } catch (Exception e) {
            MyApplication.reportException(e, "WebShareServer stop");
        }
        if (ServiceTorteTix.deviceDiscover != null)
            ServiceTorteTix.deviceDiscover.announce("2");
    }
}
