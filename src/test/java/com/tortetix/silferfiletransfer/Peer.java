/*
 * Starts the other phone as a child JVM that runs PeerApp through JUnitCore, with the same class
 * path, and passes its name, address, SSID and DHCP server as system properties. It talks to the
 * child over the child's stdin and stdout. Each command is one line written to the child, and its
 * reply is the next output line that starts with "@@ "; every other output line, including the
 * merged stderr, is skipped. The constructor blocks until the child's first such line, so a Peer
 * is ready once it is built, and close sends quit.
 */
package com.tortetix.silferfiletransfer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Test helper: the other phone, a {@link PeerApp} in a JVM of its own on the same class path,
 * with its own loopback address.
 */
final class Peer implements AutoCloseable {
    final Process process;
    final BufferedReader out;
    final PrintWriter in;

    Peer(String name, String ip, String ssid, String dhcp) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Drobolectric.usePreinstrumentedJars=false", "-Dpeer.name=" + name, "-Dpeer.ip=" + ip,
                "-Dpeer.ssid=" + ssid, "-Dpeer.dhcp=" + dhcp,
                "org.junit.runner.JUnitCore", PeerApp.class.getName()).redirectErrorStream(true).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        in = new PrintWriter(process.getOutputStream(), true);
        // Consumes the peer's ready line, so that the first ask reads the reply to its own
        // command.
        answer();
    }

    private String answer() throws Exception {
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("@@ ")) return line.substring(3);
        }
        // Reaching end of stream means the child has exited without answering.
        throw new IllegalStateException("the peer app ended");
    }

    /** Sends a command; while the peer works on it, this phone's looper keeps running. */
    String ask(String command) throws Exception {
        in.println(command);
        final String[] result = new String[1];
        Thread wait = new Thread(() -> {
            try {
                result[0] = answer();
            } catch (Exception e) {
                result[0] = "error " + e;
            }
        });
        wait.start();
        while (wait.isAlive()) Phone.pump(50);
        return result[0];
    }

    String waitFor(String command, String expected, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        String got = ask(command);
        // Asks at least once and returns the last reply even when the deadline passes without a
        // match, so the caller must compare it to expected.
        while (!got.equals(expected) && System.currentTimeMillis() < end) {
            Phone.pump(200);
            got = ask(command);
        }
        return got;
    }

    @Override
    public void close() throws Exception {
        in.println("quit");
        // If the child has not exited within 10 s, it is killed.
        if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
