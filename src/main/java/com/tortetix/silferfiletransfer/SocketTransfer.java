/*
 * Moves files and chat messages between peers over NIO socket channels kept in the slot arrays of
 * FileTransferServer (accepted channels, tag prefix "s") and ClientConnector (opened channels,
 * prefix "c"). prepareNewSocket fills a slot, registers it with that side's selector and builds
 * the chat window. addNewMessage handles incoming announcements, texts and name updates, and
 * disposeSocket tears a slot down. A transfer takes the channel off its selector with
 * setTransferEnabled, runs a text handshake and a raw byte stream between SendFileThread and
 * ReceiveFileThread, and ends in finishTransfer. Progress flows through per-slot byte counters
 * that TransferProgressThread samples once a second.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.FloatingActionButton;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;


import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Every member is static, and most state lives in other classes' static arrays indexed by slot
 * number. The string prefix + index, for example "s2" or "c0", is used as the chat fragment tag,
 * the peer card view tag and the back-stack entry name, so all three must stay in step. The
 * per-slot counters FileTransferServer.clientIds and ClientConnector.counters hold -1 while no
 * transfer runs, 0 when one starts and the running byte count during it.
 */
public final class SocketTransfer {

    /**
     * List of all currently active file transfers.
     */
    static List<ClientSession> activeTransfers = new ArrayList<>();

    /**
     * Reads a string from a socket channel.
     *
     * @param socketChannel The channel to read from.
     * @param timeoutRef Holds the buffer size to read; receives the number of bytes read, or -1 on error.
     * @param successRef Reference that receives true on success, false on failure.
     * @param useChannelWrapper If true, reads through a channel wrapping the socket's input stream.
     * @return The decoded string, or empty string on error.
     */
    static String readFromChannel(
            final SocketChannel socketChannel,
            final AtomicReference<Integer> timeoutRef,
            final AtomicReference<Boolean> successRef,
            final boolean useChannelWrapper) {
        // Returns "" on any failure, so callers must check successRef and timeoutRef rather than
        // test the string.
        String result = "";

        try {
            // Malformed or unmappable bytes become a space instead of raising an error, so a read
            // that ends in the middle of a multi-byte character still decodes. The trim at the end
            // removes such a space if it lands at either end.
            final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
            decoder.onMalformedInput(CodingErrorAction.REPLACE);
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            decoder.replaceWith(" ");

            final ReadableByteChannel channel = Channels.newChannel(socketChannel.socket().getInputStream());
            // The value held in timeoutRef is used only as the buffer capacity, so it caps how
            // much one call can return. With 100, a 150-byte message arrives over two calls.
            final int bufferSize = timeoutRef.get();
            final ByteBuffer buffer = ByteBuffer.allocate(bufferSize);

            final int bytesRead;
            // Both paths do a single read and return whatever has already arrived, up to the
            // capacity. A non-blocking channel can return 0 bytes, which gives "" with success
            // true. Reading through the stream wrapper of a non-blocking channel throws
            // IllegalBlockingModeException, which ends in the failure branch.
            if (useChannelWrapper) {
                bytesRead = channel.read(buffer);
            } else {
                bytesRead = socketChannel.read(buffer);
            }

            // flip sets the limit to the bytes actually read, so only received data is decoded and
            // no unused tail reaches the string.
            buffer.flip();
            result = decoder.decode(buffer).toString().trim();

            // At end of stream, read returns -1, so timeoutRef ends at -1 even though successRef
            // is true. Callers that test either value treat that as a failed read.
            successRef.set(true);
            timeoutRef.set(bytesRead);
        } catch (Exception e) {
            // Both out-values are reset on failure so that a caller's usual test "timeoutRef == -1
            // or not success" is true whatever the exception was.
            timeoutRef.set(-1);
            successRef.set(false);
            result = "";
        }

        return result;
    }

    /**
     * Reads a string from an input stream.
     *
     * @param inputStream The stream to read from.
     * @param timeoutRef Holds the buffer size to read; receives the number of bytes read, or -1 on error.
     * @param successRef Reference that receives true on success, false on failure.
     * @return The decoded string, or empty string on error.
     */
    static String readFromStream(
            final InputStream inputStream,
            final AtomicReference<Integer> timeoutRef,
            final AtomicReference<Boolean> successRef) {
        String result = "";

        try {
            final CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
            // Unlike readFromChannel, bad bytes are dropped outright rather than replaced by a
            // space.
            decoder.onMalformedInput(CodingErrorAction.IGNORE);
            decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);

            // The capacity comes from timeoutRef. ReceiveFileThread sets it from 100 bytes for
            // short control words up to 3000000 bytes for very long folder lists before each call.
            final int bufferSize = timeoutRef.get();
            final byte[] buffer = new byte[bufferSize];
            // One read only, which may fill part of the array; how much depends on what the peer
            // has already sent.
            final int bytesRead = inputStream.read(buffer);

            // The whole array is decoded, including the unfilled zero tail. Zero bytes decode to
            // NUL characters, and trim() strips them because it removes every char at or below
            // U+0020. Example: a 100-byte buffer receiving the 10 bytes of "{@fready@}" yields 90
            // NULs that trim removes, leaving the exact marker for equals().
            final ByteBuffer wrappedBuffer = ByteBuffer.wrap(buffer);
            result = decoder.decode(wrappedBuffer).toString().trim();

            // If the stream is at its end, bytesRead is -1, and that is stored here. Callers then
            // fail the transfer exactly as they do for an exception.
            timeoutRef.set(bytesRead);
            successRef.set(true);
        } catch (Exception e) {
            // A SocketTimeoutException after setSoTimeout(20000) in SendFileThread also lands
            // here, turning a silent peer into the -1/false failure result.
            e.printStackTrace();
            timeoutRef.set(-1);
            successRef.set(false);
            result = "";
        }

        return result;
    }

    /**
     * Sends a string message over a socket channel (server or client side).
     *
     * @param clientIndex The index of the connected client.
     * @param isServerSide True if sending from the server side.
     * @param message The message string to send.
     * @return True if the message was sent successfully.
     */
    static boolean sendToSocket(final int clientIndex, final boolean isServerSide, final String message) {
        boolean success = false;

        try {
            // Characters that cannot be encoded are dropped, so the bytes sent can be fewer than
            // the characters given.
            final CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
            encoder.onMalformedInput(CodingErrorAction.IGNORE);
            encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);

            // Allocate 100 extra bytes to accommodate encoding overhead
            final ByteBuffer buffer = ByteBuffer.allocate(message.length() + 100);
            // clear on a freshly allocated buffer changes nothing. put then copies the encoded
            // bytes, and flip limits the buffer to exactly those bytes for writing.
            buffer.clear();
            final CharBuffer charBuffer = CharBuffer.wrap(message);
            // If the encoded bytes exceed message length + 100, put throws BufferOverflowException
            // and the method returns false. Example: 40 three-byte characters encode to 120 bytes,
            // which fits in the 140-byte buffer.
            buffer.put(encoder.encode(charBuffer));
            buffer.flip();

            // Select the appropriate channel
            final SocketChannel channel;
            // The index must be a valid slot in the chosen array. A null slot, such as one cleared
            // by disposeSocket, raises NullPointerException on write and gives false.
            if (isServerSide) {
                channel = FileTransferServer.clients[clientIndex];
            } else {
                channel = ClientConnector.channels[clientIndex];
            }

            // Write all bytes to the channel
            while (buffer.hasRemaining()) {
                // The registered channels are non-blocking, so one write may send only part of the
                // buffer, or nothing. The loop repeats until every byte has gone out, spinning if
                // the socket send buffer stays full.
                channel.write(buffer);
            }

            success = true;
        } catch (Exception ignored) {
            // Send failed; success remains false
        }

        return success;
    }

    /**
     * Sends a string message over a raw socket channel.
     *
     * @param channel The socket channel to write to.
     * @param message The message string to send.
     * @return True if the message was sent successfully.
     */
    static boolean writeStringToChannel(final SocketChannel channel, final String message) {
        // Same encoding and write loop as sendToSocket, but on a channel passed in directly.
        // ReceiveFileThread uses it to send the refusal marker "{@~ready@}".
        boolean success = false;

        try {
            final CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
            encoder.onMalformedInput(CodingErrorAction.IGNORE);
            encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);

            // Allocate 10 extra bytes to accommodate encoding overhead
            final ByteBuffer buffer = ByteBuffer.allocate(message.length() + 10);
            buffer.clear();
            final CharBuffer charBuffer = CharBuffer.wrap(message);
            // The buffer holds message length + 10 bytes. Twenty ASCII characters (20 bytes) fit
            // in 30, and ten two-byte characters (20 bytes) fit in 20. More encoded bytes than
            // that make put throw, and false is returned.
            buffer.put(encoder.encode(charBuffer));
            buffer.flip();

            // Write all bytes to the channel
            while (buffer.hasRemaining()) {
                // On a blocking channel a single write sends everything; the loop matters only if
                // the channel is non-blocking.
                channel.write(buffer);
            }

            success = true;
        } catch (Exception ignored) {
            // Write failed; success remains false
        }

        return success;
    }

    /**
     * Sends a string message over an output stream.
     *
     * @param outputStream The output stream to write to.
     * @param message The message string to send.
     * @return True if the message was sent successfully.
     */
    static boolean writeStringToStream(final OutputStream outputStream, final String message) {
        // This is the writer used during transfers, once setTransferEnabled has put the channel
        // back into blocking mode. Stream I/O on a channel's socket throws
        // IllegalBlockingModeException while the channel is non-blocking.
        boolean success = false;

        try {
            final CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
            encoder.onMalformedInput(CodingErrorAction.IGNORE);
            encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);

            final CharBuffer charBuffer = CharBuffer.wrap(message);
            // encode returns a buffer flipped to the encoded bytes, but its backing array can be
            // longer than them.
            final ByteBuffer buffer = encoder.encode(charBuffer);

            // array() writes the whole backing array, so any unused trailing zero bytes are sent
            // as well. readFromStream on the other side removes them with trim(), which keeps
            // exact comparisons such as equals("yes") working.
            outputStream.write(buffer.array());
            // flush pushes each control word out at once, because the peer does a single read for
            // it and waits until it arrives.
            outputStream.flush();

            success = true;
        } catch (Exception ignored) {
            // Write failed; success remains false
        }

        return success;
    }

    /**
     * Configures a newly established socket channel, registers it with the appropriate
     * selector and creates the chat window for the peer. Optionally starts sending files
     * right away.
     *
     * @param socketChannel The newly connected socket channel.
     * @param isServerSide True if the channel was accepted by the server, false if it was opened as client.
     * @param transferPaths Optional array of file paths to send immediately. Null if none.
     * @param peerInfo Peer info string in the format "[0-3]name" (icon digit + display name).
     * @param protocolVersion The protocol version of the peer.
     * @return True if the channel was successfully registered.
     */
    static boolean prepareNewSocket(
            final SocketChannel socketChannel,
            final boolean isServerSide,
            final String[] transferPaths,
            final String peerInfo,
            final int protocolVersion) {

        boolean success;

        try {
            // Clear the "never connected" flag on the first connection
            if (ServiceTorteTix.neverConnect) {
                // Clears the first-connection flag once, both in the user_preference store and in
                // ServiceTorteTix.neverConnect, so later connections skip this write.
                final SharedPreferences preferences = MyApplication.instance
                        .getSharedPreferences("user_preference", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("b_never_connect", false);
                ServiceTorteTix.neverConnect = false;
                editor.apply();
            }

            // slotIndex becomes either a reused free index or the current count. wasReused decides
            // whether the count must grow later.
            int slotIndex = 0;
            boolean wasReused = false;

            if (isServerSide) {
                // Look for a reusable free slot
                if (FileTransferServer.freeSlots.size() > 0) {
                    // A freed index is reused only if no chat fragment with tag "s" + index is
                    // still present. disposeSocket frees the index but leaves the fragment until
                    // the user removes the peer, and reusing the index earlier would clash with
                    // that tag.
                    for (int i = 0; i < FileTransferServer.freeSlots.size(); i++) {
                        final int candidateId = FileTransferServer.freeSlots.get(i);
                        if (MainActivity.mainActivityRef.get().getSupportFragmentManager().findFragmentByTag("s" + candidateId) == null) {
                            slotIndex = candidateId;
                            // remove(i) with an int removes the list position i, not the value,
                            // which is the entry just matched.
                            FileTransferServer.freeSlots.remove(i);
                            wasReused = true;
                            break;
                        }
                    }
                }

                // No reusable slot found; append a new client slot
                if (!wasReused) {
                    // Appends a slot: with clientCount 3 and no reusable index, the slot is 3 and
                    // the three parallel arrays grow from length 3 to 4. The count itself rises
                    // only after the channel has been stored.
                    slotIndex = FileTransferServer.clientCount;
                    FileTransferServer.clients = Arrays.copyOf(FileTransferServer.clients, FileTransferServer.clientCount + 1);
                    FileTransferServer.clientIds = Arrays.copyOf(FileTransferServer.clientIds, FileTransferServer.clientCount + 1);
                    FileTransferServer.clientNames = Arrays.copyOf(FileTransferServer.clientNames, FileTransferServer.clientCount + 1);
                }
            } else {
                // Look for a reusable channel slot
                if (ClientConnector.pendingIds.size() > 0) {
                    for (int i = 0; i < ClientConnector.pendingIds.size(); i++) {
                        final int candidateId = ClientConnector.pendingIds.get(i);
                        // Same reuse rule as the server side, with the "c" prefix and
                        // ClientConnector.pendingIds as the free list.
                        if (MainActivity.mainActivityRef.get().getSupportFragmentManager().findFragmentByTag("c" + candidateId) == null) {
                            slotIndex = candidateId;
                            ClientConnector.pendingIds.remove(i);
                            wasReused = true;
                            break;
                        }
                    }
                }

                // No reusable slot found; append a new channel slot
                if (!wasReused) {
                    // Grows the two client arrays by one, just like the server branch;
                    // channelCount rises after the channel is stored.
                    slotIndex = ClientConnector.channelCount;
                    ClientConnector.channels = Arrays.copyOf(ClientConnector.channels, ClientConnector.channelCount + 1);
                    ClientConnector.counters = Arrays.copyOf(ClientConnector.counters, ClientConnector.channelCount + 1);
                }
            }

            // A channel must be non-blocking before Selector registration; register throws
            // IllegalBlockingModeException otherwise.
            socketChannel.configureBlocking(false);

            if (isServerSide) {
                // Vibrate to notify the user of a new connection
                MainActivity.vibrate2(200L);

                // The slot is filled before registration, because the selector side and
                // sendToSocket look channels up by this index.
                FileTransferServer.clients[slotIndex] = socketChannel;

                if (!wasReused) {
                    // A reused slot is already counted, so only an appended slot raises
                    // clientCount.
                    FileTransferServer.clientCount++;
                }

                // Start the selector thread if not already running
                if (!FileTransferServer.selectorThread.isAlive() &&
                        FileTransferServer.selectorThread.getState() == Thread.State.NEW) {
                    // A Thread object can be started only once, so the selector thread is started
                    // only while it is still in state NEW.
                    FileTransferServer.selectorThread.start();
                }

                // wakeup makes a select() in progress return, because register can block while
                // another thread is inside select on the same selector. Holding the lock keeps the
                // wakeup and the register together. The attachment carries the slot index, so a
                // ready key identifies its slot.
                FileTransferServer.lock.lock();
                try {
                    FileTransferServer.selector.wakeup();
                    FileTransferServer.clients[slotIndex]
                            .register(FileTransferServer.selector, SelectionKey.OP_READ)
                            .attach(slotIndex);
                } finally {
                    FileTransferServer.lock.unlock();
                }

                // Builds the peer card and hidden chat fragment on the main thread; the call
                // re-posts itself if this thread is not the main one.
                createChatWindow(true, slotIndex, null, peerInfo, protocolVersion);
                Thread.sleep(100L);

                // Launch immediate file send if requested
                if (transferPaths != null) {
                    final int finalSlotIndex = slotIndex;
                    // The send starts a second later through the main thread, so the posted
                    // createChatWindow has normally run by then. SendFileThread can then find the
                    // chat fragment or pending panel for its progress views. Mode -1 makes it
                    // split the paths into files and folders.
                    AppUtils.runOnMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new SendFileThread(finalSlotIndex, true, transferPaths, -1, 0L).start();
                        }
                    }, 1000L);
                }

                // Record the client IP address
                final InetSocketAddress remoteAddr = (InetSocketAddress) socketChannel.socket().getRemoteSocketAddress();
                // The remote IP is kept per slot; disposeSocket uses it to remove the host from
                // FileTransferServer.connectedHosts.
                FileTransferServer.clientNames[slotIndex] = remoteAddr.getAddress().getHostAddress();
            } else {
                // Client-side mirror of the server branch, using ClientConnector.channels,
                // channelCount and the ClientConnector selector and lock.
                ClientConnector.channels[slotIndex] = socketChannel;

                if (!wasReused) {
                    ClientConnector.channelCount++;
                }

                // Start a new client selector thread if not already running
                if (!ClientConnector.selectorThread.isAlive() &&
                        ClientConnector.selectorThread.getState() == Thread.State.NEW) {
                    // A fresh SelectorThread object replaces the current one before it is started,
                    // instead of starting the existing instance.
                    ClientConnector.selectorThread = new ClientConnector.SelectorThread();
                    ClientConnector.selectorThread.start();
                }

                // Same wakeup-then-register pairing under ClientConnector.selectorLock as on the
                // server side.
                ClientConnector.selectorLock.lock();
                try {
                    ClientConnector.selector.wakeup();
                    ClientConnector.channels[slotIndex]
                            .register(ClientConnector.selector, SelectionKey.OP_READ)
                            .attach(slotIndex);
                } finally {
                    ClientConnector.selectorLock.unlock();
                }

                createChatWindow(false, slotIndex, null, peerInfo, protocolVersion);

                // Launch immediate file send if requested
                if (transferPaths != null) {
                    Thread.sleep(50L);
                    final int finalSlotIndex = slotIndex;
                    AppUtils.runOnMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new SendFileThread(finalSlotIndex, false, transferPaths, -1, 0L).start();
                        }
                    }, 1000L);
                }
            }

            // Success means the slot was filled, registered and the chat window requested; the
            // file send, if any, is still only scheduled.
            success = true;
        } catch (Exception e) {
            // Any failure is reported and false returned. A slot taken or array grown before the
            // failure stays as it is.
            MyApplication.reportException(e, "connection F_preepare_new_socket");
            success = false;
        }

        return success;
    }

    /**
     * Tears down a socket connection: frees the slot, closes the channel, removes the chat
     * bubble, marks the peer card as disconnected and updates the chat fragment UI.
     *
     * @param clientIndex The index of the client connection to tear down.
     * @param isServerSide True if this is a server-side connection; false for client-side.
     */
    static void disposeSocket(final int clientIndex, final boolean isServerSide) {
        try {
            // Ensure execution on the main thread
            if (Looper.myLooper() != Looper.getMainLooper()) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        disposeSocket(clientIndex, isServerSide);
                    }
                });
            } else {
                final String prefix;
                if (isServerSide) {
                    prefix = "s";
                } else {
                    prefix = "c";
                }

                if (isServerSide) {
                    // The freed index joins the free list once. prepareNewSocket reuses it only
                    // after the chat fragment with the same tag is gone.
                    if (!FileTransferServer.freeSlots.contains(clientIndex)) {
                        FileTransferServer.freeSlots.add(Integer.valueOf(clientIndex));
                    }

                    // clientNames holds the remote IP stored by prepareNewSocket, so the host is
                    // dropped from the connected set.
                    final String clientName = FileTransferServer.clientNames[clientIndex];
                    if (FileTransferServer.connectedHosts.contains(clientName)) {
                        FileTransferServer.connectedHosts.remove(clientName);
                    }

                    // The length check guards against an index beyond the array. The slot is
                    // nulled even when the channel was already disconnected, so the transfer
                    // threads' null checks return early for this peer.
                    if (FileTransferServer.clients.length > clientIndex &&
                            FileTransferServer.clients[clientIndex] != null) {
                        if (FileTransferServer.clients[clientIndex].isConnected()) {
                            FileTransferServer.clients[clientIndex].close();
                        }
                        FileTransferServer.clients[clientIndex] = null;
                    }
                } else {
                    // Client-side mirror: the index goes to ClientConnector.pendingIds and the
                    // channel is closed and cleared.
                    if (!ClientConnector.pendingIds.contains(clientIndex)) {
                        ClientConnector.pendingIds.add(Integer.valueOf(clientIndex));
                    }

                    if (ClientConnector.channels.length > clientIndex &&
                            ClientConnector.channels[clientIndex] != null) {
                        if (ClientConnector.channels[clientIndex].isConnected()) {
                            ClientConnector.channels[clientIndex].close();
                        }
                        ClientConnector.channels[clientIndex] = null;
                    }
                }

                // Remove the chat bubble associated with this connection
                final ChatBubbleManager bubbleManager = ServiceTorteTix.chatBubbleManager;
                try {
                    // Each floating bubble's tag is the FileHeader it was shown for; bubbles for
                    // this slot and side are removed.
                    for (int i = 0; i < bubbleManager.bubbleViews.size(); i++) {
                        final LinearLayout view = bubbleManager.bubbleViews.get(i);
                        final TransferModels.FileHeader fileInfo =
                                (TransferModels.FileHeader) view.getTag();

                        // The touch listener is removed and the bubble taken out of the list
                        // before the animation, so it cannot be dragged or matched again while it
                        // flies off.
                        if (fileInfo.peerIndex == clientIndex && fileInfo.serverSide == isServerSide) {
                            view.setOnTouchListener(null);
                            bubbleManager.bubbleViews.remove(i);
                            final WindowManager.LayoutParams layoutParams =
                                    (WindowManager.LayoutParams) view.getLayoutParams();

                            // Steps towards the bottom center of the screen
                            final int moveStepsY = (bubbleManager.screenHeight - layoutParams.y) / 20;
                            // Each offset is split into 20 equal steps toward the bottom centre.
                            // Example: with screen height 1920 and y 400 the step is 76 px; with
                            // width 1080, bubble size 120 and x 100 the target x is 480 and the
                            // step is 19 px.
                            final int moveStepsX = (bubbleManager.screenWidth / 2 - bubbleManager.bubbleSize / 2
                                    - layoutParams.x) / 20;

                            // The animation runs on its own thread, but join waits for it, so
                            // bubbles are removed one after another.
                            final Thread animThread = new Thread(new BubbleFlingRunnable(
                                    bubbleManager, fileInfo, layoutParams,
                                    moveStepsY, moveStepsX, view));
                            animThread.start();
                            animThread.join();
                            // The index is stepped back because remove(i) shifted the next bubble
                            // into position i.
                            i--; // Adjust index after removal
                        }
                    }
                } catch (Exception e) {
                    MyApplication.reportException(e, "ManegerBubble F_remove_chat_bubble");
                    MainActivity.showMessage("F_remove_chat_bubble: " + e.toString());
                }

                // Mark the peer card as disconnected (red indicator)
                final View peerCard = FriendsFragment.contentLayout.get()
                        .findViewWithTag(prefix + clientIndex);
                if (peerCard != null) {
                    final ImageView stateIndicator = (ImageView) peerCard.findViewById(R.id.imv_state);
                    stateIndicator.setBackgroundColor(Color.RED);
                }

                // Update the chat fragment UI to reflect the disconnected state
                final android.support.v4.app.Fragment chatFragment = MainActivity.mainActivityRef.get().getSupportFragmentManager()
                        .findFragmentByTag(prefix + clientIndex);

                if (chatFragment != null) {
                    try {
                        final View chatView = chatFragment.getView();
                        // The chat fragment stays open but turns read-only: send button and
                        // transfer views are hidden, and the peer name turns red with a suffix.
                        final TextView peerNameView = (TextView) chatView.findViewById(R.id.chat_peer_name);
                        final FloatingActionButton sendButton = (FloatingActionButton) chatView.findViewById(R.id.chat_ib_send);

                        sendButton.setVisibility(View.GONE);
                        peerNameView.setTextColor(Color.RED);
                        peerNameView.setText(peerNameView.getText() + " - " +
                                AppUtils.getResourceString(R.string.lbl_pc_name));

                        if (((ChatPeerFragment) chatFragment).chatEnabled) {
                            chatView.findViewById(R.id.rl_chat_msg).setVisibility(View.GONE);
                        }
                        if (((ChatPeerFragment) chatFragment).pptEnabled) {
                            chatView.findViewById(R.id.ll_ppt).setVisibility(View.GONE);
                        }

                        chatView.findViewById(R.id.rl_info).setVisibility(View.GONE);
                        chatView.findViewById(R.id.pgb_transfer).setVisibility(View.GONE);

                        // A state of 0 in the fragment arguments makes getPeerInfo report the peer
                        // as disconnected, so sendImplicitFiles no longer offers it and a rebuilt
                        // card shows red.
                        chatFragment.getArguments().putShort("state", (short) 0);
                    } catch (Exception ignored) {
                        // Chat UI may not be available
                    }
                } else if (pendingPanels != null) {
                    // Chat fragment not yet created; mark the pending panel as disconnected
                    for (TransferSession session : pendingPanels) {
                        // Without a chat fragment the pending session carries the state instead;
                        // connected false also reads as state 0 in getPeerInfo.
                        if (session.peerIndex == clientIndex && session.serverSide == isServerSide) {
                            session.connected = false;
                            break;
                        }
                    }
                }

                // Refreshes the send button, since the set of connected peers has changed.
                FriendsFragment.updateSendFabVisibility();
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "connection F_dispose_socket");
        }
    }

    /** Chat panels kept for peers whose chat fragment has not been created. */
    static List<TransferSession> pendingPanels;

    /**
     * Creates a chat fragment and its corresponding peer card in the friends panel.
     * If the activity is not in the foreground, the panel is saved for later creation.
     *
     * @param isServerSide True if this is a server-side connection; false for client-side.
     * @param slotIndex The client index.
     * @param chatFragment The existing chat fragment, or null to create a new one.
     * @param peerInfo The peer info string in the format "[0-3]name".
     * @param protocolVersion The protocol version.
     */
    static void createChatWindow(
            final boolean isServerSide,
            final int slotIndex,
            final ChatPeerFragment chatFragment,
            final String peerInfo,
            final int protocolVersion) {
        try {
            // Ensure execution on the main thread
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Re-posts itself to the main thread, because it adds views and runs fragment
                // transactions.
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        createChatWindow(isServerSide, slotIndex, chatFragment, peerInfo, protocolVersion);
                    }
                });
            } else {
                final String prefix;
                if (isServerSide) {
                    prefix = "s";
                } else {
                    prefix = "c";
                }

                // The transaction is prepared now but committed only if the activity is resumed;
                // otherwise it is dropped and the panel data kept instead.
                final android.support.v4.app.FragmentTransaction fragmentTransaction = MainActivity.mainActivityRef.get().getSupportFragmentManager().beginTransaction();
                final RelativeLayout peerLayout = (RelativeLayout) LayoutInflater
                        .from(MainActivity.mainActivityRef.get().getApplicationContext())
                        .inflate(R.layout.new_peer, null);

                // This tag is how disposeSocket and addNewMessage find the card again.
                peerLayout.setTag(prefix + slotIndex);

                // Bind UI references
                final ImageView photoView = (ImageView) peerLayout.findViewById(R.id.imv_photo);
                final TextView nameView = (TextView) peerLayout.findViewById(R.id.tv_name_phone);
                final ImageView stateIndicator = (ImageView) peerLayout.findViewById(R.id.imv_state);

                // Populate peer info: icon type + display name + state
                final TransferModels.ChunkHeader fileString = new TransferModels.ChunkHeader();

                // With no existing fragment the data comes from peerInfo, whose first character is
                // the icon digit: "1Phone" gives icon 1 and name "Phone". A non-digit first
                // character makes Short.valueOf throw, the exception is reported and nothing is
                // shown.
                if (chatFragment == null) {
                    fileString.name = peerInfo.substring(1);
                    fileString.iconType = Short.valueOf(peerInfo.substring(0, 1));
                    fileString.state = 1;
                    fileString.version = protocolVersion;

                    final ChatPeerFragment newChatFragment = ChatPeerFragment.newInstance(
                            peerInfo.substring(1),
                            slotIndex,
                            isServerSide,
                            Short.valueOf(peerInfo.substring(0, 1)).shortValue(),
                            (short) 1,
                            protocolVersion);

                    // The fragment is added hidden under the prefix + slot tag; it becomes visible
                    // only when the card is tapped or auto-opened below.
                    fragmentTransaction.add(R.id.frameLayout_main, newChatFragment, prefix + slotIndex);
                    fragmentTransaction.hide(newChatFragment);
                } else {
                    // An existing fragment rebuilds the card from its arguments, with icon and
                    // state defaulting to 1 and version to 0 when missing.
                    final Bundle bundle = chatFragment.getArguments();
                    fileString.name = bundle.getString("F_Peer");
                    fileString.iconType = bundle.getShort("img_type", (short) 1);
                    fileString.state = bundle.getShort("state", (short) 1);
                    fileString.version = bundle.getInt("version", 0);
                }

                // Set device icon based on type
                if (fileString.iconType != 0) {
                    if (fileString.iconType == 1) {
                        photoView.setImageResource(R.drawable.android);
                    } else if (fileString.iconType == 2) {
                        photoView.setImageResource(R.drawable.apple);
                    } else if (fileString.iconType == 3) {
                        photoView.setImageResource(R.drawable.linux);
                    } else {
                        photoView.setImageResource(R.drawable.windows);
                    }
                } else {
                    photoView.setImageResource(R.drawable.windows);
                }

                // Set connection state indicator
                if (fileString.state == 1) {
                    stateIndicator.setBackgroundColor(
                            MyApplication.instance.getResources().getColor(R.color.green));
                    stateIndicator.setTag(Short.valueOf((short) 1));
                } else {
                    stateIndicator.setBackgroundColor(Color.RED);
                    stateIndicator.setTag(Short.valueOf((short) 0));
                }

                nameView.setText(fileString.name);

                // A recognised gesture on the peer card opens its chat fragment
                final String finalPrefix = prefix;
                peerLayout.setOnTouchListener(new View.OnTouchListener() {
                    private int touchState = -1;

                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        boolean consumed;

                        // Only touches that the activity's gesture detector reports are consumed;
                        // every other touch returns false and reaches the card's normal handling.
                        if (MainActivity.mainActivityRef.get().gestureDetector.onTouchEvent(event)) {
                            final android.support.v4.app.FragmentTransaction ft = MainActivity.mainActivityRef.get().getSupportFragmentManager().beginTransaction();
                            // The transaction is committed only after the scale-up animation ends,
                            // so the card finishes animating before the chat slides in.
                            ft.setCustomAnimations(R.anim.abc_slide_in_bottom, 0);
                            ft.show(MainActivity.mainActivityRef.get().getSupportFragmentManager().findFragmentByTag(finalPrefix + slotIndex));
                            // The back-stack entry takes the fragment tag as its name, which
                            // addNewMessage reads to tell whether this chat is on screen.
                            ft.addToBackStack(finalPrefix + slotIndex);

                            // View.animate needs API level 12; older versions show the chat at
                            // once without the scale effect.
                            if (Build.VERSION.SDK_INT >= 12) {
                                peerLayout.setScaleX(0.75f);
                                peerLayout.setScaleY(0.75f);
                                peerLayout.animate().scaleX(1f).scaleY(1f)
                                        .setDuration(300L)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(final Animator animation) {
                                                super.onAnimationEnd(animation);
                                                ft.commit();
                                            }
                                        });
                            } else {
                                ft.commit();
                            }

                            consumed = true;
                        } else {
                            consumed = false;
                        }
                        return consumed;
                    }
                });

                // The state indicator opens a popup menu to remove the peer
                final ImageView menuAnchor = (ImageView) peerLayout.findViewById(R.id.imv_state);
                // The popup is anchored on the state indicator, the same imv_state view that shows
                // the connection colour.
                final android.support.v7.widget.PopupMenu popup =
                        new android.support.v7.widget.PopupMenu(MainActivity.mainActivityRef.get(), menuAnchor);
                popup.getMenuInflater().inflate(R.menu.list_amigos, popup.getMenu());
                menuAnchor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        popup.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public final boolean onMenuItemClick(final MenuItem menuItem) {
                                // Removing a peer slides the card out, removes its chat fragment
                                // and disposes the socket. The card is disabled first so it cannot
                                // be tapped while it animates.
                                if (menuItem.getItemId() == R.id.item1) {
                                    peerLayout.setEnabled(false);
                                    if (Build.VERSION.SDK_INT >= 12) {
                                        peerLayout.animate()
                                                .translationX((float) peerLayout.getWidth())
                                                .alpha(0.0F)
                                                .setDuration(300L)
                                                .setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(final Animator animation) {
                                                        super.onAnimationEnd(animation);
                                                        FriendsFragment.contentLayout.get().removeView(peerLayout);
                                                    }
                                                });
                                    } else {
                                        FriendsFragment.contentLayout.get().removeView(peerLayout);
                                    }

                                    final String tagPrefix = isServerSide ? "s" : "c";
                                    final android.support.v4.app.Fragment fragment = MainActivity.mainActivityRef.get().getSupportFragmentManager()
                                            .findFragmentByTag(tagPrefix + slotIndex);
                                    if (fragment != null) {
                                        final android.support.v4.app.FragmentTransaction ft = MainActivity.mainActivityRef.get().getSupportFragmentManager().beginTransaction();
                                        ft.remove(fragment);
                                        ft.commit();
                                    }

                                    // disposeSocket also frees the slot index, so a later
                                    // connection can reuse it once the fragment removal above has
                                    // run.
                                    disposeSocket(slotIndex, isServerSide);
                                }
                                return false;
                            }
                        });
                        popup.show();
                    }
                });

                // Commit the chat fragment when the activity is in the foreground
                boolean committed;
                // Fragment commits are only attempted while the activity is resumed; a failing
                // commit is caught and treated as not committed.
                if (MainActivity.mainActivityRef.get().resumed) {
                    try {
                        fragmentTransaction.commit();
                        // Running the commit at once makes the new fragment findable by tag in the
                        // next steps.
                        MainActivity.mainActivityRef.get().getSupportFragmentManager().executePendingTransactions();
                        // With no chat currently open, the new chat is opened directly and flagged
                        // as auto-opened.
                        if (MainActivity.mainActivityRef.get().getSupportFragmentManager().getBackStackEntryCount() == 0) {
                            final android.support.v4.app.FragmentTransaction openTransaction = MainActivity.mainActivityRef.get().getSupportFragmentManager().beginTransaction();
                            openTransaction.setCustomAnimations(R.anim.abc_slide_in_bottom, 0);
                            final ChatPeerFragment openedFragment =
                                    (ChatPeerFragment) MainActivity.mainActivityRef.get().getSupportFragmentManager().findFragmentByTag(prefix + slotIndex);
                            openedFragment.autoOpened = true;
                            openTransaction.show(openedFragment);
                            openTransaction.addToBackStack(prefix + slotIndex);
                            openTransaction.commit();
                            MainActivity.mainActivityRef.get().getSupportFragmentManager().executePendingTransactions();
                        }
                        committed = true;
                    } catch (Exception e) {
                        committed = false;
                    }
                } else {
                    committed = false;
                }

                // Otherwise keep the panel data for later creation
                if (!committed) {
                    // Not committed means there is no fragment for this peer, so its data goes to
                    // pendingPanels. addPanelContent, getPeerInfo and the transfer threads fall
                    // back to this entry.
                    if (pendingPanels == null) {
                        pendingPanels = new ArrayList<>();
                    }

                    // The session starts connected, with empty panel lists that addPanelContent
                    // fills until the fragment exists.
                    final TransferSession pendingSession = new TransferSession();
                    pendingSession.peerName = fileString.name;
                    pendingSession.iconType = fileString.iconType;
                    pendingSession.peerIndex = slotIndex;
                    pendingSession.connected = true;
                    pendingSession.serverSide = isServerSide;
                    pendingSession.version = fileString.version;
                    pendingSession.receivedPanels = new ArrayList<>();
                    pendingSession.sentPanels = new ArrayList<>();
                    pendingPanels.add(pendingSession);
                }

                // Show the peer card in the main activity
                FriendsFragment.contentLayout.get().addView(peerLayout);

                // Only a new connection switches the pager to page 2; rebuilding a card for an
                // existing fragment leaves the page alone.
                if (chatFragment == null) {
                    MainActivity.mainActivityRef.get().pagerRef.get().setCurrentItem(2);
                }

                if (!isServerSide) {
                    // A client-side connection has finished, so the search view is enabled again.
                    QrScanFragment.searchView.setEnabled(true);
                }

                // The new peer may be eligible for files waiting to be sent, so the picker check
                // runs again.
                sendImplicitFiles();
                FriendsFragment.updateSendFabVisibility();
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "F_criar_janela_chat");
        }
    }

    /**
     * Resets the "sended_implicit" flag for all chat fragments so that files
     * can be sent implicitly again.
     */
    public static void resetAllUserSendImplicit() {
        try {
            // Errors for single fragments are swallowed so that one bad entry does not stop the
            // rest.
            for (android.support.v4.app.Fragment fragment : MainActivity.mainActivityRef.get().getSupportFragmentManager().getFragments()) {
                try {
                    // The read value is unused. A fragment whose getArguments() is null throws
                    // here and is skipped, while every fragment with arguments gets the flag
                    // cleared.
                    fragment.getArguments().getString("F_Peer");
                    fragment.getArguments().putBoolean("sended_implicit", false);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "connection F_reset_all_user_send_implicit");
        }
    }

    /**
     * If files are waiting to be sent, shows the device picker dialog for the connected
     * peers that are not busy with a transfer, or marks the send as pending.
     */
    public static void sendImplicitFiles() {
        try {
            // If the picker already has items, only mark the send as pending
            if (ImplicitFileSendFragment.fileItems != null) {
                ImplicitFileSendFragment.transferPending = true;
            } else if (MainActivity.pendingFiles != null) {
                // One ReplyHeader per eligible peer, preselected, becomes the picker's item list.
                final ArrayList<TransferModels.ReplyHeader> fileList = new ArrayList<>();

                // Collect server-side peers already involved in an active transfer
                final ArrayList<Integer> busyServerClients = new ArrayList<>();
                // Peers already sending or receiving, per activeTransfers, are left out of the
                // picker.
                if (activeTransfers != null) {
                    for (ClientSession session : activeTransfers) {
                        if (session.serverSide) {
                            busyServerClients.add(Integer.valueOf(session.peerIndex));
                        }
                    }
                }

                // Collect eligible server-side peers
                final int serverCount = FileTransferServer.clients.length;
                // Every index of the server array is tried, freed ones included. getPeerInfo
                // returns null for slots without a fragment or pending entry, and disposed peers
                // report state 0, so both are skipped.
                for (int clientIndex = 0; clientIndex < serverCount; clientIndex++) {
                    final TransferModels.ChunkHeader peerHeader = getPeerInfo(clientIndex, true);

                    // Eligible means connected, not yet sent to implicitly, and not busy.
                    if (peerHeader != null && peerHeader.state == 1 && !peerHeader.sentImplicit &&
                            busyServerClients.indexOf(Integer.valueOf(clientIndex)) == -1) {
                        final TransferModels.ReplyHeader replyHeader = new TransferModels.ReplyHeader();
                        replyHeader.id = clientIndex;
                        replyHeader.isServer = true;
                        replyHeader.selected = true;
                        replyHeader.name = peerHeader.name;
                        replyHeader.osType = peerHeader.iconType;
                        fileList.add(replyHeader);
                    }
                }

                // The client array is checked for null before use; the server array is used
                // without that check.
                if (ClientConnector.channels != null) {
                    // Collect client-side peers already involved in an active transfer
                    final ArrayList<Integer> busyClients = new ArrayList<>();
                    if (activeTransfers != null) {
                        for (ClientSession session : activeTransfers) {
                            if (!session.serverSide) {
                                busyClients.add(Integer.valueOf(session.peerIndex));
                            }
                        }
                    }

                    // Collect eligible client-side peers
                    final int clientCount = ClientConnector.channels.length;
                    for (int i = 0; i < clientCount; i++) {
                        final TransferModels.ChunkHeader peerHeader = getPeerInfo(i, false);

                        if (peerHeader != null && peerHeader.state == 1 && !peerHeader.sentImplicit &&
                                busyClients.indexOf(Integer.valueOf(i)) == -1) {
                            final TransferModels.ReplyHeader replyHeader = new TransferModels.ReplyHeader();
                            replyHeader.id = i;
                            replyHeader.isServer = false;
                            replyHeader.selected = true;
                            replyHeader.name = peerHeader.name;
                            replyHeader.osType = peerHeader.iconType;
                            fileList.add(replyHeader);
                        }
                    }
                }

                // If there are eligible peers, show the device picker dialog
                if (fileList.size() > 0) {
                    // The dialog is shown only while the activity is resumed; otherwise the
                    // pending flag keeps the send for later.
                    if (MainActivity.mainActivityRef.get().resumed) {
                        final ImplicitFileSendFragment dialog = new ImplicitFileSendFragment();
                        // The item list is handed over through a static field that is set before
                        // show.
                        ImplicitFileSendFragment.fileItems = fileList;
                        dialog.show(MyApplication.foregroundActivity.get().getSupportFragmentManager().beginTransaction(), "cee");
                    } else {
                        ImplicitFileSendFragment.transferPending = true;
                    }
                }
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "connection F_send_implicit_file");
        }
    }

    /**
     * Handles a message received from a peer.
     *
     * @param message The message content. Supports the following prefixes:
     *                "@file@&lt;", "@pile@", "@tile@" — incoming files (shown as bubble),
     *                "@audio@" — incoming voice recording (received directly),
     *                "{@PC@&lt;" — peer name and icon update,
     *                "msg" — plain text message.
     * @param slotIndex The client index.
     * @param isServerSide True if server-side connection; false for client-side.
     */
    static void addNewMessage(
            final String message,
            final int slotIndex,
            final boolean isServerSide) {
        try {
            // Ensure execution on the main thread
            if (Looper.myLooper() != Looper.getMainLooper()) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        addNewMessage(message, slotIndex, isServerSide);
                    }
                });
            } else {
                // ----- Incoming files or voice recording -----
                if (message.startsWith("@file@<") || message.startsWith("@pile@") || message.startsWith("@tile@")
                        || message.startsWith("@audio@")) {
                    // Alert the user
                    AppUtils.playSound("new_file.wav");
                    // File and voice announcements are handled together. The counts sit in the
                    // first and last "<...>" groups, whatever prefix the announcement carries.
                    MainActivity.vibrate2(100L);

                    // Example: "@tile@<3><5000>[20]" gives 3 files from the first group and 5000
                    // bytes from the last group.
                    final int posStart = message.lastIndexOf("<");
                    final int posEnd = message.lastIndexOf(">");
                    final int infoStart = message.indexOf("<");
                    final int infoEnd = message.indexOf(">");

                    final long fileSize = Long.parseLong(message.substring(posStart + 1, posEnd));
                    final int fileCount = Integer.parseInt(message.substring(infoStart + 1, infoEnd));

                    // Verify sufficient free space before accepting
                    final ArrayList<FileEntry> sdRoots =
                            FileBrowserFragment.getStorageRoots(true, fileSize, null);

                    // "{@~ready@}" is the refusal that SendFileThread waits for; it offers to
                    // resend or ends the transfer. It is sent on a new thread because Android
                    // forbids network I/O on the main thread.
                    if (sdRoots.size() == 0) {
                        // Not enough free space; notify the peer and show an error
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sendToSocket(slotIndex, isServerSide, "{@~ready@}");
                            }
                        }).start();

                        MainActivity.showMessage(
                                String.format(AppUtils.getResourceString(R.string.mm29),
                                        AppUtils.formatFileSize(fileSize)));
                    } else if (!message.startsWith("@audio@")) {
                        // Regular files: show the file info bubble
                        final TransferModels.ChunkHeader peerHeader =
                                getPeerInfo(slotIndex, isServerSide);

                        // Regular files are not received at once: the bubble shows the
                        // announcement, and receiving starts from there.
                        final TransferModels.FileHeader fileHeader = new TransferModels.FileHeader();
                        fileHeader.peerIndex = slotIndex;
                        fileHeader.serverSide = isServerSide;
                        fileHeader.fileSize = fileSize;
                        fileHeader.fileCount = fileCount;
                        fileHeader.iconType = peerHeader.iconType;
                        fileHeader.peerName = peerHeader.name;
                        fileHeader.message = message;

                        // The whole announcement travels in fileHeader.message, so the bubble side
                        // can build ReceiveFileThread's command from it.
                        ServiceTorteTix.chatBubbleManager.showBubble(fileHeader);
                    } else {
                        // Voice message: receive it into the recording directory
                        final File dirFile = new File(
                                MyApplication.instance.getApplicationInfo().dataDir
                                        + File.separator + "recording");
                        // Voice notes go to a "recording" folder in the app's data directory,
                        // created on first use.
                        if (!dirFile.exists()) {
                            dirFile.mkdir();
                        }

                        // Example: "@audio@<1><2048>[9]" from server slot 3 becomes
                        // "a@audio@<1><2048>[9]<s3><dir>". ReceiveFileThread strips the leading
                        // "a" and reads the last two groups as the peer tag and folder.
                        final String baseName = "a" + message
                                + (isServerSide ? "<s" : "<c") + slotIndex + "><" + dirFile.getAbsolutePath() + ">";

                        // A voice note is accepted without asking and without a progress UI.
                        new ReceiveFileThread(baseName).start();
                    }
                } else {
                    // ----- Peer name update: "{@PC@<...>" -----
                    if (message.startsWith("{@PC@<")) {
                        try {
                            Thread.sleep(200L);
                        } catch (Exception ignored) {
                        }

                        // "{@PC@<Desk>}3" gives the name "Desk" (text between the sixth character
                        // and ">}") and icon 3 from the final digit.
                        final String peerName = message.substring(6, message.indexOf(">}"));
                        int iconType;

                        // Only a final digit 1, 2 or 3 selects a specific icon; anything else, 0
                        // included, maps to 0.
                        if (!message.endsWith("0")) {
                            if (message.endsWith("1")) {
                                iconType = 1;
                            } else if (message.endsWith("2")) {
                                iconType = 2;
                            } else if (message.endsWith("3")) {
                                iconType = 3;
                            } else {
                                iconType = 0;
                            }
                        } else {
                            iconType = 0;
                        }

                        final String prefix = isServerSide ? "s" : "c";

                        // Update the peer card icon and name
                        final RelativeLayout peerCard =
                                (RelativeLayout) FriendsFragment.contentLayout.get().findViewWithTag(prefix + slotIndex);

                        // The card may be missing, for example after the user removed the peer;
                        // then only the fragment or pending data is updated.
                        if (peerCard != null) {
                            final ImageView photoView = (ImageView) peerCard.findViewById(R.id.imv_photo);
                            ((TextView) peerCard.findViewById(R.id.tv_name_phone)).setText(peerName);

                            if (iconType != 0) {
                                if (iconType == 1) {
                                    photoView.setImageResource(R.drawable.android);
                                } else if (iconType == 2) {
                                    photoView.setImageResource(R.drawable.apple);
                                } else if (iconType == 3) {
                                    photoView.setImageResource(R.drawable.linux);
                                } else {
                                    photoView.setImageResource(R.drawable.windows);
                                }
                            } else {
                                photoView.setImageResource(R.drawable.windows);
                            }

                            // The icon code is kept in the photo view's tag as a Short.
                            photoView.setTag(Short.valueOf((short) iconType));
                        }

                        // Update the chat fragment title
                        final android.support.v4.app.Fragment fragment =
                                MainActivity.mainActivityRef.get().getSupportFragmentManager().findFragmentByTag(prefix + slotIndex);

                        if (fragment != null) {
                            // The name is also written to the fragment arguments, so getPeerInfo
                            // and rebuilt cards see it.
                            fragment.getArguments().putString("F_Peer", peerName);
                            final TextView titleView = (TextView) fragment.getView().findViewById(R.id.chat_peer_name);
                            titleView.setText(peerName);
                            titleView.setTag(Short.valueOf((short) iconType));
                        } else if (peerCard != null && pendingPanels != null) {
                            // Chat fragment not created yet; update the pending panel
                            for (TransferSession session : pendingPanels) {
                                // The pending session is updated only when a card exists; a
                                // removed peer's pending entry keeps its old data.
                                if (session.serverSide == isServerSide && session.peerIndex == slotIndex) {
                                    session.peerName = peerName;
                                    session.iconType = (short) iconType;
                                    session.connected = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        // ----- Plain text message: "msg" -----
                        if (message.startsWith("msg")) {
                            // "msgHello" appears as a panel reading "Hello"; addPanelContent
                            // strips the three-letter prefix.
                            MainActivity.vibrate2(100L);
                            AppUtils.playSound("new_file.wav");

                            // Add the message panel to the chat layout
                            addPanelContent(slotIndex, isServerSide, false, message, false, false, false);

                            // If this peer's chat is in the foreground, skip the bubble
                            if (MainActivity.mainActivityRef.get().getSupportFragmentManager().getBackStackEntryCount() != 0) {
                                // The newest back-stack entry's name is the tag of the chat on
                                // screen, because cards add their chat under that name.
                                final String currentTag =
                                        MainActivity.mainActivityRef.get().getSupportFragmentManager()
                                                .getBackStackEntryAt(MainActivity.mainActivityRef.get().getSupportFragmentManager().getBackStackEntryCount() - 1).getName();

                                // While this peer's chat is visible and the activity resumed, the
                                // panel is enough and no bubble is shown.
                                if (MainActivity.mainActivityRef.get().resumed && currentTag != null &&
                                        currentTag.equals((isServerSide ? "s" : "c") + slotIndex)) {
                                    return;
                                }
                            }

                            // Show a message bubble
                            final TransferModels.ChunkHeader peerHeader =
                                    getPeerInfo(slotIndex, isServerSide);

                            // A file size and count of -1 mark the bubble as a text message rather
                            // than a file announcement.
                            final TransferModels.FileHeader fileHeader = new TransferModels.FileHeader();
                            fileHeader.peerIndex = slotIndex;
                            fileHeader.serverSide = isServerSide;
                            fileHeader.fileSize = -1L;
                            fileHeader.fileCount = -1;
                            fileHeader.iconType = peerHeader.iconType;
                            fileHeader.peerName = peerHeader.name;
                            fileHeader.message = message;

                            ServiceTorteTix.chatBubbleManager.showBubble(fileHeader);
                        }
                    }
                }
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "connection F_add_new_message");
        }
    }

    /**
     * Ends a transfer: removes its session, stops the progress counters and either
     * re-enables the connection (success) or disposes it (failure).
     *
     * @param peerIndex  The client index, or -1 for the beginner transfer screen.
     * @param fromServer True if server-side connection; false for client-side.
     * @param sessionRef Reference to the session of the transfer.
     * @param socketRef  Reference to the socket channel of the transfer.
     * @param succeeded  True if the connection is still usable.
     */
    static void finishTransfer(
            final int peerIndex,
            final boolean fromServer,
            final AtomicReference<ClientSession> sessionRef,
            final AtomicReference<SocketChannel> socketRef,
            final boolean succeeded) {
        try {
            // The session leaves activeTransfers, so sendImplicitFiles treats the peer as free
            // again.
            if (activeTransfers.contains(sessionRef.get())) {
                activeTransfers.remove(sessionRef.get());
            }
            // TransferProgressThread reads this flag after its loop to choose the final
            // notification text.
            sessionRef.get().succeeded = succeeded;
            if (peerIndex != -1) {
                if (fromServer) {
                    // -1 is the value that TransferProgressThread's loop waits for, so the speed
                    // display for this slot stops.
                    FileTransferServer.clientIds[peerIndex] = -1L;
                } else {
                    ClientConnector.counters[peerIndex] = -1L;
                }
                // Success puts the channel back on the selector and restores the chat UI. Failure
                // tears the whole connection down.
                if (succeeded) {
                    setTransferEnabled(peerIndex, fromServer, true, socketRef, true);
                } else {
                    disposeSocket(peerIndex, fromServer);
                }
            } else {
                // -1 ends TransferProgressThread's loop for the beginner screen, and the screen is
                // told the result if it still exists.
                A_beginner_transfer.transferredBytes = -1L;
                if (A_beginner_transfer.isActivityAlive()) {
                    A_beginner_transfer.activityRef.get().endTransfer(succeeded);
                }
            }
            // The Wi-Fi lock taken when the transfer started is released on every outcome.
            ServiceTorteTix.hotspotManager.setWifiLock(Boolean.valueOf(false));
        } catch (Exception e) {
            MyApplication.reportException(e, "connection goto_fin");
        }
    }

    /**
     * Receives file(s) or an audio recording from a peer and saves them locally.
     * Handles folder creation, overwrite confirmation, resuming of partial ".tortetix" files
     * and post-transfer media scanning.
     */
    public static final class ReceiveFileThread extends Thread {

        /** Localized "file" label used in the progress text. */
        String fileLabel = AppUtils.getResourceString(R.string.Ficheiro);

        /** The full command string describing the incoming transfer. */
        String commandText;

        /** Progress value reported for a finished file; -3 for voice recordings. */
        int progressThreshold = 100;

        /** True to ask before writing into existing folders and to skip files already present with the same size. */
        boolean allowOverwrite = true;

        /** TextView for progress information. */
        TextView progressView = null;

        /** ProgressBar for transfer progress. */
        ProgressBar progressBar = null;

        /** Current transfer progress percentage. */
        int progressPercent = 0;

        /** True if the peer is a server-side connection. */
        boolean isServerSource = false;

        /** The peer index, or -1 for the beginner transfer screen. */
        int peerIndex = 0;

        /** Holds the read buffer size; receives the bytes read or -1. */
        AtomicReference<Integer> timeoutRef = new AtomicReference<>(Integer.valueOf(50));

        /** Reference that signals whether a read operation succeeded. */
        AtomicReference<Boolean> readSuccessRef = new AtomicReference<>(Boolean.valueOf(false));

        /** Reference to the current client session state. */
        AtomicReference<ClientSession> sessionRef = new AtomicReference<>(new ClientSession());

        /** Paths of the received files, used for media scanning. */
        ArrayList<String> receivedFiles = new ArrayList<>();

        /** Reset between files; not read otherwise. */
        int batchByteCount = 0;

        /** Input stream from the peer. */
        InputStream inputStream;

        /** Output stream to the peer. */
        OutputStream outputStream;

        /** Last message read from the peer. */
        String buffer;

        /** The underlying socket channel connection to the peer. */
        AtomicReference<SocketChannel> socketRef;

        /** True if saving through the Storage Access Framework. */
        boolean usingSaf;

        /** Total number of files to receive. */
        int totalFiles;

        /** Total byte size of all files to receive. */
        long totalBytes;

        /** Formatted total byte size string for display. */
        String totalBytesFormatted;

        /** Root document for SAF-based saving, or null. */
        android.support.v4.provider.DocumentFile sdCardDocRef;

        /** Target save directory path. */
        String saveDir;

        /** Save directory as first resolved. */
        String baseDir;

        /** True once the sender answered "no", i.e. the remaining files come from folders. */
        boolean skipAll;

        /** Path of the file currently being received. */
        String currentFilePath = "";

        /** Running total bytes received across all files. */
        long bytesReceived = 0L;

        /** Separator character used by the sender in paths. */
        String dirCode;

        /** Answer of the sender on whether loose files are sent. */
        String headerString;

        /**
         * Creates a new ReceiveFileThread with the given command string.
         *
         * @param commandText The command string, starting with "a" for voice recordings.
         */
        public ReceiveFileThread(final String commandText) {
            this.commandText = commandText;
        }

        @Override
        public final void run() {
            // Holds the text of panels to add once all files are in; no step in this method adds
            // to it.
            final List<String> finishedPanels;
            android.support.v4.provider.DocumentFile outputDocument;
            int currentIndex;
            try {
                // The command is parsed in place. Its first character is always dropped, and an
                // "a" there marks a voice note.
                buffer = commandText;
                if (buffer.startsWith("a")) {
                    // Voice notes use -3, which hides the progress UI and the finish sound, and
                    // they never ask about existing folders.
                    progressThreshold = -3;
                    allowOverwrite = false;
                }
                buffer = buffer.substring(1);
                // Example after stripping: "@audio@<1><2048>[9]<s3></data/rec>" gives 1 file and
                // 2048 bytes from the first two groups.
                final int idx1 = buffer.indexOf("<");
                final int idx2 = buffer.indexOf(">", idx1);
                final int idx3 = buffer.indexOf("<", idx2);
                final int idx4 = buffer.indexOf(">", idx3);
                // The slot and folder that this side appended come last, so they are read from
                // the end, whatever the peer's part holds.
                final int idx5 = buffer.lastIndexOf("<", buffer.lastIndexOf("<") - 1);
                final int idx6 = buffer.indexOf(">", idx5);
                final int idx7 = buffer.lastIndexOf("<");
                final int idx8 = buffer.lastIndexOf(">");

                // totalFiles and totalBytes come from the sender's announcement. totalBytes later
                // divides every progress percentage.
                totalFiles = Integer.parseInt(buffer.substring(idx1 + 1, idx2));
                totalBytesFormatted = buffer.substring(idx3 + 1, idx4);
                totalBytes = Long.parseLong(totalBytesFormatted);
                final String peerTag = buffer.substring(idx5 + 1, idx6);
                // peerTag is like "s3" or "c0": the letter picks the side and the rest is the slot
                // index. A number of -1 selects the beginner screen.
                peerIndex = Integer.parseInt(peerTag.substring(1));
                saveDir = buffer.substring(idx7 + 1, idx8);

                final File file = new File(saveDir);
                // A path that is missing or not writable is treated as a Storage Access Framework
                // tree URI string, and every later write goes through DocumentFile.
                usingSaf = !file.exists() || !file.canWrite();
                if (usingSaf) {
                    sdCardDocRef = SafUtils.fromUriString(saveDir);
                    if (peerIndex == -1) {
                        // The beginner screen saves into a fixed sub-folder, found as a child
                        // document with SAF or appended to the path otherwise.
                        sdCardDocRef = SafUtils.findChild(sdCardDocRef, "TorteTix");
                    }
                } else if (peerIndex == -1) {
                    saveDir = saveDir + File.separator + "TorteTix";
                }

                // baseDir keeps the resolved folder, because saveDir later gains and loses a
                // trailing separator as the sender switches between loose files and folders.
                baseDir = saveDir;
                socketRef = null;
                if (peerIndex == -1) {
                    socketRef = new AtomicReference<>(A_beginner_transfer.activityRef.get().socketChannel);
                    A_beginner_transfer.transferredBytes = 0L;
                } else if (peerTag.indexOf("s") == 0) {
                    // A slot that disposeSocket has already cleared ends the thread without any
                    // reply to the peer.
                    if (FileTransferServer.clients[peerIndex] == null) {
                        return;
                    }
                    isServerSource = true;
                    // Setting the counter to 0 marks the transfer as running for
                    // TransferProgressThread, whose loop only stops at -1.
                    FileTransferServer.clientIds[peerIndex] = 0L;
                    socketRef = new AtomicReference<>(FileTransferServer.clients[peerIndex]);
                } else {
                    if (ClientConnector.channels[peerIndex] == null) {
                        return;
                    }
                    isServerSource = false;
                    ClientConnector.counters[peerIndex] = 0L;
                    socketRef = new AtomicReference<>(ClientConnector.channels[peerIndex]);
                }
                if (peerIndex != -1) {
                    // A timeout of 0 means reads wait without limit during the handshake.
                    socketRef.get().socket().setSoTimeout(0);
                    // Removes the channel from its selector and puts it into blocking mode, so the
                    // socket streams below can be used. For voice notes the chat UI is left alone.
                    setTransferEnabled(peerIndex, isServerSource, false, socketRef, progressThreshold != -3);
                }
                inputStream = socketRef.get().socket().getInputStream();
                outputStream = socketRef.get().socket().getOutputStream();
                // "{@fready@}" answers the announcement; SendFileThread waits for exactly this
                // string before sending the folder list.
                if (!writeStringToStream(outputStream, "{@fready@}")) {
                    finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                    return;
                }

                // Larger transfers announce a longer folder list
                timeoutRef.set(500000);
                // readFromStream reads only once, so it only gets bytes that have already arrived.
                // More files mean a longer folder list, so the wait grows from 200 ms to 1 s and
                // the buffer from 500000 to 1000000, or 3000000 bytes above 20000 files.
                if (totalFiles < 50) {
                    Thread.sleep(200L);
                } else if (totalFiles < 100) {
                    Thread.sleep(300L);
                } else if (totalFiles < 500) {
                    Thread.sleep(600L);
                } else {
                    timeoutRef.set(1000000);
                    Thread.sleep(1000L);
                    if (totalFiles > 20000) {
                        timeoutRef.set(3000000);
                    }
                }
                final String folderHeader = readFromStream(inputStream, timeoutRef, readSuccessRef);
                // A failed read ends the transfer as failed, which disposes the connection.
                if (timeoutRef.get() == -1 || !readSuccessRef.get()) {
                    finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                    return;
                }
                // Any reply other than a folder header ends the transfer but keeps the connection.
                if (!folderHeader.startsWith("{@folder@}")) {
                    finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, true);
                    return;
                }
                // Progress views come from the beginner screen or the peer's chat fragment. Voice
                // notes get none, so later updateProgress calls add an audio panel instead.
                if (peerIndex == -1) {
                    progressBar = A_beginner_transfer.activityRef.get().progressBar;
                    progressView = A_beginner_transfer.activityRef.get().infoText;
                } else if (progressThreshold != -3) {
                    final String p_tag = isServerSource ? "s" : "c";
                    final ChatPeerFragment fragment =
                            (ChatPeerFragment) MainActivity.mainActivityRef.get().getSupportFragmentManager().findFragmentByTag(p_tag + peerIndex);
                    if (fragment != null) {
                        // The fragment's continueTransfer flag decides whether existing folders
                        // are confirmed or refused.
                        allowOverwrite = fragment.continueTransfer;
                        final View view = fragment.getView();
                        progressView = (TextView) view.findViewById(R.id.chat_tv_info);
                        progressBar = (ProgressBar) view.findViewById(R.id.pgb_transfer);
                    } else if (pendingPanels != null) {
                        for (TransferSession transferSession : pendingPanels) {
                            if (transferSession.peerIndex == peerIndex && transferSession.serverSide == isServerSource) {
                                // Without a fragment the thread registers itself in the pending
                                // session so it can be found later.
                                transferSession.receiveThread = this;
                                break;
                            }
                        }
                    }
                }
                Thread.sleep(1000L);
                // Character 10 is the one after "{@folder@}", the sender's path separator.
                // Example: "{@folder@}//Docs\n/Docs/Sub\n" gives "/" and folders "/Docs" and
                // "/Docs/Sub".
                dirCode = folderHeader.substring(10, 11);
                // The sender's separator is swapped for the local one, so paths still match when
                // the two sides use different separators.
                final String folderString = folderHeader.substring(11).replace(dirCode, File.separator);
                if (!folderString.equals("")) {
                    final String[] folderArray = folderString.split("\n");
                    for (String folder : folderArray) {
                        // A ".." segment could place files outside the save folder, so the whole
                        // transfer is refused with "{@~ready@}" while the connection stays up.
                        if (hasParentSegment(folder)) {
                            writeStringToChannel(socketRef.get(), "{@~ready@}");
                            finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, true);
                            return;
                        }
                    }
                    if (!usingSaf) {
                        // Folders received on the beginner screen go under an extra "Files" folder
                        // inside the save folder.
                        final String pathSegments = peerIndex == -1 ? File.separator + "Files" : "";

                        // Ask once if a folder already exists
                        for (int folderIdx = 0; folderIdx < folderArray.length; folderIdx++) {
                            // Only the first folder that already exists triggers a question; the
                            // break after a confirmation skips the rest.
                            if (!new File(saveDir + pathSegments + folderArray[folderIdx]).exists()) {
                                continue;
                            }
                            final String folders = "\"" + folderArray[folderIdx].replace(File.separator, "") + "\"";
                            // With overwriting not allowed, the peer is refused and a dialog names
                            // the clashing folder.
                            if (!allowOverwrite) {
                                writeStringToChannel(socketRef.get(), "{@~ready@}");
                                MainActivity.showDialog(String.format(AppUtils.getResourceString(R.string.m29), folders,
                                        saveDir + pathSegments, saveDir + pathSegments + folderArray[folderIdx]),
                                        peerIndex != -1 ? (android.support.v7.app.AppCompatActivity) MainActivity.mainActivityRef.get()
                                                : (android.support.v7.app.AppCompatActivity) A_beginner_transfer.activityRef.get());
                                finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, true);
                                return;
                            }
                            // showConfirmDialog waits for the answer on this thread. A result of 0
                            // cancels, refuses the peer and ends the transfer with the connection
                            // kept.
                            if (AppUtils.showConfirmDialog(AppUtils.getResourceString(R.string.Continue),
                                    AppUtils.getResourceString(R.string.cancel),
                                    String.format(AppUtils.getResourceString(R.string.mm31), folders),
                                    peerIndex != -1 ? (android.support.v7.app.AppCompatActivity) MainActivity.mainActivityRef.get()
                                            : (android.support.v7.app.AppCompatActivity) A_beginner_transfer.activityRef.get()) == 0) {
                                writeStringToChannel(socketRef.get(), "{@~ready@}");
                                finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, true);
                                return;
                            }
                            break;
                        }

                        // Create the folders, removing the created ones on failure
                        for (int index = 0; index < folderArray.length; index++) {
                            // mkdir creates one level only, so each folder's parent must exist
                            // already or come earlier in the list, as the sender lists a folder
                            // before its sub-folders.
                            final File folder = new File(saveDir + pathSegments + folderArray[index]);
                            if (!folder.exists() && !folder.mkdir()) {
                                for (int created = 0; created < index; created++) {
                                    final File createdFolder = new File(saveDir + pathSegments + folderArray[created]);
                                    // On failure, earlier entries whose length() reports 0 are
                                    // deleted and the transfer ends with the connection kept. The
                                    // peer gets no refusal message here.
                                    if (createdFolder.length() == 0L) {
                                        createdFolder.delete();
                                    }
                                }
                                finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, true);
                                return;
                            }
                        }
                    } else {
                        final String pathPrefix = peerIndex == -1 ? "Files" + File.separator : "";

                        // Ask once if a top folder already exists
                        for (int currentFileNumber = 0; currentFileNumber < folderArray.length; currentFileNumber++) {
                            // Only the first segment matters: "/Docs/Sub" checks for a top folder
                            // "Docs", with "Files/" added in front on the beginner screen.
                            final String topFolder = pathPrefix
                                    + folderArray[currentFileNumber].substring(1).split(File.separator)[0];
                            if (SafUtils.findChild(sdCardDocRef, topFolder) == null) {
                                continue;
                            }
                            final String resolvedPath = File.separator + topFolder;
                            if (!allowOverwrite) {
                                writeStringToChannel(socketRef.get(), "{@~ready@}");
                                MainActivity.showDialog(String.format(AppUtils.getResourceString(R.string.m29), resolvedPath,
                                        sdCardDocRef.getName(), sdCardDocRef.getName() + resolvedPath),
                                        peerIndex != -1 ? (android.support.v7.app.AppCompatActivity) MainActivity.mainActivityRef.get()
                                                : (android.support.v7.app.AppCompatActivity) A_beginner_transfer.activityRef.get());
                                finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, true);
                                return;
                            }
                            if (AppUtils.showConfirmDialog(AppUtils.getResourceString(R.string.Continue),
                                    AppUtils.getResourceString(R.string.cancel),
                                    String.format(AppUtils.getResourceString(R.string.mm31), resolvedPath),
                                    peerIndex != -1 ? (android.support.v7.app.AppCompatActivity) MainActivity.mainActivityRef.get()
                                            : (android.support.v7.app.AppCompatActivity) A_beginner_transfer.activityRef.get()) == 0) {
                                writeStringToChannel(socketRef.get(), "{@~ready@}");
                                finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, true);
                                return;
                            }
                            break;
                        }

                        final android.support.v4.provider.DocumentFile parentDocument =
                                peerIndex != -1 ? sdCardDocRef : SafUtils.findChild(sdCardDocRef, "Files");
                        for (String folder : folderArray) {
                            // ensurePath walks the segments under the parent document; its shown
                            // call ignores any result.
                            SafUtils.ensurePath(parentDocument, folder.substring(1).split(File.separator));
                        }
                    }
                }
                // Second "{@fready@}": folders are ready, so SendFileThread next says whether
                // loose files come first.
                if (!writeStringToStream(outputStream, "{@fready@}")) {
                    finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                    return;
                }

                batchByteCount = 0;
                currentFilePath = "";
                bytesReceived = 0L;
                totalBytesFormatted = AppUtils.formatFileSize(totalBytes);
                fileLabel = AppUtils.getResourceString(R.string.Ficheiro);
                // A 100-byte buffer is enough for the short "yes" or "no" answer.
                timeoutRef.set(100);
                headerString = readFromStream(inputStream, timeoutRef, readSuccessRef);
                if (timeoutRef.get() == -1 || !readSuccessRef.get()) {
                    finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                    return;
                }
                // "yes" means loose files come first; any other answer means only folder contents
                // follow.
                skipAll = !headerString.equals("yes");
                // Loose file names come without a leading separator ("a.txt"), so the folder needs
                // a trailing one: "/x/" + "a.txt". Folder files come as "/Docs/a.txt" and use "/x"
                // unchanged.
                if (!usingSaf && !skipAll && !saveDir.endsWith(File.separator)) {
                    saveDir = baseDir + File.separator;
                }
                if (!writeStringToStream(outputStream, "{@fready@}")) {
                    finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                    return;
                }
                // The session is filled in and registered in activeTransfers only now, after the
                // handshake has succeeded.
                sessionRef.get().serverSide = isServerSource;
                sessionRef.get().peerIndex = peerIndex;
                sessionRef.get().totalBytes = totalBytes;
                sessionRef.get().socketRef = socketRef;
                activeTransfers.add(sessionRef.get());
                if (progressView != null) {
                    // The speed thread starts only when there are progress views, so voice notes
                    // never get one.
                    new TransferProgressThread(sessionRef).start();
                }
                finishedPanels = new ArrayList<>();
                // A Wi-Fi lock is held for the transfer; finishTransfer releases it.
                ServiceTorteTix.hotspotManager.setWifiLock(Boolean.valueOf(true));
                if (peerIndex != -1) {
                    MyApplication.trackEvent("Transfer", "Receive",
                            "" + (int) getPeerInfo(peerIndex, isServerSource).iconType, totalBytes);
                } else {
                    final TransferModels.ChunkHeader fileString = new TransferModels.ChunkHeader();
                    fileString.name = A_beginner_transfer.activityRef.get().transferInfo.name;
                    // On the beginner screen the peer's icon code comes from its deviceModel text,
                    // decoded as a number.
                    fileString.iconType = Short.decode(A_beginner_transfer.activityRef.get().transferInfo.deviceModel);
                    MyApplication.trackEvent("Transfer BM", "Receive", "" + (int) fileString.iconType, totalBytes);
                }
                // outputDocument carries the current SAF document between file steps.
                outputDocument = null;
                currentIndex = 0;
            } catch (Exception e) {
                MyApplication.reportException(e, "connection F_recv_file_drop");
                return;
            }

            try {
                while (true) {
                    // After the last file: panels are added, the transfer ends with success, the
                    // sound plays (not for voice notes), and received files go to the media
                    // scanner.
                    if (currentIndex >= totalFiles) {
                        for (String finalString : finishedPanels) {
                            addClickablePanel(peerIndex, isServerSource, false, finalString, true, false);
                        }
                        finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, true);
                        if (progressThreshold != -3) {
                            AppUtils.playSound("file_finish.wav");
                        }
                        if (receivedFiles.size() > 0) {
                            final String[] filePathString = new String[receivedFiles.size()];
                            // Without SAF the stored paths are real file paths and are scanned
                            // directly.
                            if (!usingSaf) {
                                scanFiles(receivedFiles.toArray(filePathString));
                                return;
                            }

                            // SAF entries look like "volume:relative/path"
                            final List<String> filesPaths = new ArrayList<>();
                            // SAF entries are "volume:relative/path". The volume is matched to a
                            // storage root, and each entry becomes root + "/" + relative path.
                            // Example: "ABCD:Docs/a.txt" on a root ending in "ABCD" gives
                            // "<root>/Docs/a.txt".
                            final String first = receivedFiles.get(0);
                            final String volume = first.substring(0, first.indexOf(":"));
                            String sdPathString = null;
                            final ArrayList<FileEntry> roots = FileBrowserFragment.getStorageRoots(false, 0L, null);
                            // For "primary" the second storage root is used when there is one; for
                            // other volumes a root whose path ends with the volume id is used.
                            if (!volume.toLowerCase().equals("primary")) {
                                for (FileEntry entry : roots) {
                                    if (entry.path.endsWith(volume)) {
                                        sdPathString = entry.path;
                                        break;
                                    }
                                }
                            } else if (roots.size() > 1) {
                                sdPathString = roots.get(1).path;
                            }
                            // If no root matches, nothing is scanned.
                            if (sdPathString != null) {
                                for (String caminho : receivedFiles) {
                                    filesPaths.add(sdPathString + File.separator + caminho.substring(caminho.indexOf(":") + 1));
                                }
                                scanFiles(filesPaths.toArray(filePathString));
                                return;
                            }
                        }
                        return;
                    }

                    try {
                        // The label lets every path for one file leave with "break nextFile",
                        // which reaches currentIndex++ and the next file.
                        nextFile:
                        {
                            // Wait for the next file header, answering "no" markers
                            while (true) {
                                // Each pass reads one message: either a file header or the "no"
                                // that marks the switch to folder contents.
                                timeoutRef.set(500);
                                buffer = readFromStream(inputStream, timeoutRef, readSuccessRef);
                                if (timeoutRef.get() == -1 || !readSuccessRef.get()) {
                                    finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                                    return;
                                }
                                if (!buffer.equals("no")) {
                                    break;
                                }
                                // After "no", names arrive as "/Folder/file", so the trailing
                                // separator must go. The SAF branch restores baseDir; the file
                                // branch keeps saveDir as set before.
                                skipAll = true;
                                if (usingSaf) {
                                    saveDir = baseDir;
                                }
                                // Each "no" is answered with "{@continue@}", because the sender
                                // waits for a reply before sending the next header.
                                writeStringToStream(outputStream, "{@continue@}");
                            }

                            // Header: {@name@<name><size><extension><date>
                            final int idx1 = buffer.indexOf("<");
                            // Header format: "{@name@<name><size><extension><date>". Pairs one to
                            // three give name, byte length and extension; the date is not read.
                            final int idx2 = buffer.indexOf(">");
                            final int idx3 = buffer.indexOf("<", idx2 + 1);
                            final int idx4 = buffer.indexOf(">", idx3 + 1);
                            final int idx5 = buffer.indexOf("<", idx4 + 1);
                            final int idx6 = buffer.indexOf(">", idx5 + 1);

                            String name = buffer.substring(idx1 + 1, idx2);
                            final String contentLenStr = buffer.substring(idx3 + 1, idx4);
                            // "?" characters are removed from the name before it is used as a
                            // path.
                            if (name.contains("?")) {
                                name = name.replace("?", "");
                            }
                            String nome = name.replace(dirCode, File.separator);
                            // On the beginner screen loose files are sorted into a type folder
                            // such as "Pictures/a.jpg", and folder contents go under "Files".
                            if (peerIndex == -1) {
                                if (!skipAll) {
                                    // Sort loose files by type
                                    nome = typeFolder(buffer.substring(idx5 + 1, idx6)) + File.separator + nome;
                                } else if (usingSaf) {
                                    nome = "Files" + nome;
                                } else {
                                    nome = File.separator + "Files" + File.separator + nome;
                                }
                            }
                            // The header name gets the same ".." check as the folder list, but
                            // here it ends the transfer as failed.
                            if (hasParentSegment(nome)) {
                                finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                                return;
                            }
                            // With SAF the path stays relative to the tree document; otherwise it
                            // is the full file path.
                            if (!usingSaf) {
                                currentFilePath = saveDir + nome;
                            } else {
                                currentFilePath = nome;
                            }

                            // newPosition is the sender's file length, the number of bytes to read
                            // for this file.
                            final long newPosition = Long.parseLong(contentLenStr);
                            long contentLength = 0L;
                            // A header ending in "error" counts its size as done, adds an error
                            // panel through updateProgress with -2, and runs the end-of-file reply
                            // sequence without reading any bytes.
                            if (buffer.endsWith("error")) {
                                // The sender could not read this file
                                bytesReceived += newPosition;
                                // Overall percent is bytesReceived * 100 / totalBytes; for example
                                // 250 of 1000 bytes gives 25.
                                progressPercent = (int) (bytesReceived * 100L / totalBytes);
                                final String str = peerIndex != -1
                                        ? progressPercent + "%\n" + fileLabel + " " + (currentIndex + 1) + "/" + totalFiles + "\n"
                                        + AppUtils.formatFileSize(bytesReceived) + "/ " + totalBytesFormatted
                                        : progressPercent + "%      " + AppUtils.formatFileSize(bytesReceived) + "/ "
                                        + totalBytesFormatted + "     " + (currentIndex + 1) + "/" + totalFiles;
                                updateProgress(peerIndex, isServerSource, progressView, -2, false, currentFilePath, str,
                                        progressPercent, false, progressBar);
                                writeStringToStream(outputStream, "{@continue@}");
                                batchByteCount = 0;
                                timeoutRef.set(100);
                                headerString = readFromStream(inputStream, timeoutRef, readSuccessRef);
                                if (timeoutRef.get() == -1 || !readSuccessRef.get()) {
                                    finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                                    return;
                                }
                                // The sender's next word may be "no": folder contents follow, so
                                // the folder path loses its trailing separator.
                                if (headerString.equals("no")) {
                                    skipAll = true;
                                    saveDir = baseDir;
                                    if (!usingSaf && saveDir.endsWith(File.separator)) {
                                        saveDir = saveDir.substring(0, saveDir.length() - 1);
                                    }
                                }
                                writeStringToStream(outputStream, "{@continue@}");
                                break nextFile;
                            }

                            FileOutputStream fileOutputStream = null;
                            FileChannel fileChannel = null;
                            File theFile = null;
                            boolean fileExists = false;
                            // Which kind of target already exists decides the next step: a
                            // finished file, a partial file, or nothing.
                            if (!usingSaf) {
                                theFile = new File(currentFilePath);
                                fileExists = theFile.exists();
                            } else {
                                outputDocument = SafUtils.findPath(sdCardDocRef, currentFilePath);
                                if (outputDocument != null && outputDocument.exists()) {
                                    fileExists = true;
                                }
                            }

                            if (fileExists) {
                                final String fileExtension;
                                final long existingLength;
                                if (!usingSaf) {
                                    fileExtension = AppUtils.getFileExtension(theFile);
                                    existingLength = theFile.length();
                                } else {
                                    fileExtension = SafUtils.getFileExtension(outputDocument.getName());
                                    existingLength = outputDocument.length();
                                }
                                // An existing file of the same length is skipped when
                                // allowOverwrite is true. "continue" tells the sender, which
                                // answers without sending any bytes.
                                if (allowOverwrite && newPosition == existingLength) {
                                    // Same file already present: skip it
                                    if (!writeStringToStream(outputStream, "continue")) {
                                        finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                                        return;
                                    }
                                    // The skipped file's bytes still count toward the total, so
                                    // the percentage keeps its scale.
                                    bytesReceived = existingLength + bytesReceived;
                                    progressPercent = (int) (bytesReceived * 100L / totalBytes);
                                    final String str = peerIndex != -1
                                            ? progressPercent + "%\n" + fileLabel + " " + (currentIndex + 1) + "/" + totalFiles + "\n"
                                            + AppUtils.formatFileSize(bytesReceived) + "/ " + totalBytesFormatted
                                            : progressPercent + "%      " + AppUtils.formatFileSize(bytesReceived) + "/ "
                                            + totalBytesFormatted + "     " + (currentIndex + 1) + "/" + totalFiles;
                                    updateProgress(peerIndex, isServerSource, progressView, progressThreshold, false, "", str,
                                            progressPercent, false, progressBar);
                                    // Reads the sender's "{@continue@}", answers, then reads
                                    // "@noo@" or "no" and answers again, as the sender's
                                    // "continue" branch expects.
                                    timeoutRef.set(500);
                                    buffer = readFromStream(inputStream, timeoutRef, readSuccessRef);
                                    if (timeoutRef.get() == -1 || !readSuccessRef.get()) {
                                        finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                                        return;
                                    }
                                    writeStringToStream(outputStream, "{@continue@}");
                                    batchByteCount = 0;
                                    timeoutRef.set(100);
                                    buffer = readFromStream(inputStream, timeoutRef, readSuccessRef);
                                    if (timeoutRef.get() == -1 || !readSuccessRef.get()) {
                                        finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                                        return;
                                    }
                                    if (buffer.equals("no")) {
                                        skipAll = true;
                                        saveDir = baseDir;
                                        if (!usingSaf && saveDir.endsWith(File.separator)) {
                                            saveDir = saveDir.substring(0, saveDir.length() - 1);
                                        }
                                    }
                                    writeStringToStream(outputStream, "{@continue@}");
                                    break nextFile;
                                }

                                // Find a free "-N" name
                                if (!usingSaf) {
                                    // A same-name file of a different length, or any existing file
                                    // when allowOverwrite is false, is received under the first
                                    // free "-N" name.
                                    currentFilePath = freePath(currentFilePath, fileExtension);
                                } else {
                                    int index = 1;
                                    String testPath;
                                    while (true) {
                                        // SAF copy of freePath: "a.txt" tries "a-1.txt",
                                        // "a-2.txt", and so on until no document exists with that
                                        // name.
                                        testPath = currentFilePath.substring(0,
                                                currentFilePath.length() - fileExtension.length()) + "-" + index + fileExtension;
                                        outputDocument = SafUtils.findPath(sdCardDocRef, testPath);
                                        if (outputDocument == null || !outputDocument.exists()) {
                                            break;
                                        }
                                        index++;
                                    }
                                    currentFilePath = testPath;
                                }
                            } else {
                                // Resume a partial ".tortetix" file when present
                                File partialFile = null;
                                // With no finished file, a partial file with the ".tortetix"
                                // suffix, if present, is resumed.
                                boolean partialExists = false;
                                final String partialPath = currentFilePath + ".tortetix";
                                if (!usingSaf) {
                                    partialFile = new File(partialPath);
                                    partialExists = partialFile.exists();
                                } else {
                                    outputDocument = SafUtils.findPath(sdCardDocRef, partialPath);
                                    if (outputDocument != null && outputDocument.exists()) {
                                        partialExists = true;
                                    }
                                }
                                if (partialExists) {
                                    // From here currentFilePath names the partial file, so the
                                    // final rename strips the suffix again.
                                    currentFilePath = partialPath;
                                    final long partialLength;
                                    if (partialFile != null) {
                                        partialLength = partialFile.length();
                                    } else {
                                        partialLength = outputDocument.length();
                                    }
                                    // A partial file as long as the announced size gets no resume
                                    // offer; the code below then opens a new, empty partial file.
                                    if (newPosition != partialLength) {
                                        if (!usingSaf) {
                                            // Opening in append mode makes writes continue after
                                            // the bytes already present.
                                            fileOutputStream = new FileOutputStream(currentFilePath, true);
                                            fileChannel = fileOutputStream.getChannel();
                                        } else {
                                            final ParcelFileDescriptor descriptor = MyApplication.instance.getContentResolver()
                                                    .openFileDescriptor(outputDocument.getUri(), "rw");
                                            fileOutputStream = new FileOutputStream(descriptor.getFileDescriptor());
                                            fileChannel = fileOutputStream.getChannel();
                                            // A descriptor stream starts at offset 0, so the
                                            // channel is moved to the end of the partial data.
                                            fileChannel.position(partialLength);
                                        }
                                        // "imcomple" + length tells the sender where to resume;
                                        // for example "imcomple4096" makes it seek to byte 4096.
                                        if (!writeStringToStream(outputStream, "imcomple" + partialLength)) {
                                            finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                                            return;
                                        }
                                        timeoutRef.set(500);
                                        // The sender answers with "{@ready@}" after seeking; then
                                        // the common "{@ready@}" below starts the byte stream.
                                        buffer = readFromStream(inputStream, timeoutRef, readSuccessRef);
                                        if (timeoutRef.get() == -1 || !readSuccessRef.get()) {
                                            finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                                            return;
                                        }
                                        // The bytes already on disk count toward this file and the
                                        // total, so the loop reads only the remainder.
                                        bytesReceived += partialLength;
                                        contentLength = partialLength;
                                    }
                                }
                            }

                            if (fileOutputStream == null) {
                                // Create a new partial file
                                try {
                                    // New data always goes to a file with the ".tortetix" suffix,
                                    // which is renamed once complete, so an interrupted file can
                                    // be resumed later.
                                    currentFilePath = currentFilePath + ".tortetix";
                                    if (!usingSaf) {
                                        fileOutputStream = new FileOutputStream(currentFilePath, false);
                                        fileChannel = fileOutputStream.getChannel();
                                    } else {
                                        outputDocument = SafUtils.createFile(sdCardDocRef, currentFilePath);
                                        fileOutputStream = SafUtils.openOutputStream(outputDocument);
                                        fileChannel = fileOutputStream.getChannel();
                                        // force(true) asks the channel to write the new document's
                                        // content and metadata to storage.
                                        fileChannel.force(true);
                                    }
                                } catch (Exception e) {
                                    try {
                                        // If creating fails, for example because of characters the
                                        // file system rejects, one retry uses
                                        // AppUtils.sanitizeFileName on the path.
                                        currentFilePath = AppUtils.sanitizeFileName(currentFilePath);
                                        if (!usingSaf) {
                                            fileOutputStream = new FileOutputStream(currentFilePath, false);
                                            fileChannel = fileOutputStream.getChannel();
                                        } else {
                                            outputDocument = SafUtils.createFile(sdCardDocRef, currentFilePath);
                                            fileOutputStream = SafUtils.openOutputStream(outputDocument);
                                            fileChannel = fileOutputStream.getChannel();
                                            fileChannel.force(true);
                                        }
                                    } catch (Exception e2) {
                                        // A second failure ends the transfer but keeps the
                                        // connection, without sending a refusal.
                                        finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, true);
                                        return;
                                    }
                                }
                                if (fileOutputStream == null) {
                                    writeStringToStream(outputStream, "{@~ready@}");
                                    finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, true);
                                    return;
                                }
                            }

                            // "{@ready@}" starts the sender's byte stream, both for new files and
                            // after a resume handshake.
                            if (!writeStringToStream(outputStream, "{@ready@}")) {
                                finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                                return;
                            }
                            // The read buffer matches the socket's receive buffer size.
                            final ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[socketRef.get().socket().getReceiveBufferSize()]);
                            int chunkCount = 0;
                            // Reads until the announced length is reached; after a resume
                            // contentLength starts at the partial length.
                            while (contentLength < newPosition) {
                                chunkCount++;
                                try {
                                    byteBuffer.clear();
                                    // The channel is in blocking mode here, so read waits for data
                                    // instead of returning 0.
                                    final long bytesRead = socketRef.get().read(byteBuffer);
                                    byteBuffer.flip();
                                    // End of stream in the middle of a file closes the output and
                                    // fails the transfer; the partial file stays for a later
                                    // resume.
                                    if (bytesRead == -1L) {
                                        fileOutputStream.close();
                                        finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                                        return;
                                    }
                                    try {
                                        // The whole buffer is written, so every byte from this
                                        // read goes to the file.
                                        fileChannel.write(byteBuffer);
                                    } catch (IOException writeError) {
                                        if (!usingSaf) {
                                            MyApplication.reportException(writeError, "rcv_file_f_channel.write");
                                            finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                                            return;
                                        }
                                        // Reopen the document and write again at the same position
                                        fileOutputStream = SafUtils.openOutputStream(outputDocument);
                                        fileChannel = fileOutputStream.getChannel();
                                        // For a SAF document the stream is reopened and moved back
                                        // to the bytes already written, then the same buffer is
                                        // written again.
                                        fileChannel.position(contentLength);
                                        fileChannel.write(byteBuffer);
                                    }
                                    contentLength += bytesRead;
                                    bytesReceived += bytesRead;

                                    // Update the progress every 90 chunks and at the end of the file
                                    if (contentLength != newPosition && chunkCount < 90) {
                                        continue;
                                    }
                                    // File percent from this file's bytes: 3000 of 12000 gives 25.
                                    final int percentaChunk = (int) (100L * contentLength / newPosition);
                                    progressPercent = (int) (bytesReceived * 100L / totalBytes);
                                    final String str;
                                    if (peerIndex != -1) {
                                        str = progressPercent + "%\n" + fileLabel + " " + (currentIndex + 1) + "/" + totalFiles + "\n"
                                                + AppUtils.formatFileSize(bytesReceived) + "/ " + totalBytesFormatted;
                                        if (isServerSource) {
                                            // The slot counter is what TransferProgressThread
                                            // samples once a second to compute speed.
                                            FileTransferServer.clientIds[peerIndex] = bytesReceived;
                                        } else {
                                            ClientConnector.counters[peerIndex] = bytesReceived;
                                        }
                                    } else {
                                        str = progressPercent + "%      " + AppUtils.formatFileSize(bytesReceived) + "/ "
                                                + totalBytesFormatted + "     " + (currentIndex + 1) + "/" + totalFiles;
                                        A_beginner_transfer.transferredBytes = bytesReceived;
                                    }
                                    updateProgress(peerIndex, isServerSource, progressView, percentaChunk, false, "", str,
                                            progressPercent, false, progressBar);
                                    // The chunk counter restarts after each update, so the next
                                    // update comes 90 reads later.
                                    chunkCount = 0;
                                } catch (Exception e) {
                                    // Any read, write or update error fails the transfer, then
                                    // closes the file if its channel is still open.
                                    finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                                    try {
                                        if (fileChannel.isOpen()) {
                                            fileOutputStream.flush();
                                            fileOutputStream.close();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    return;
                                }
                            }

                            // fileOutputStream is non-null whenever this point is reached; the
                            // check only guards the rename block.
                            if (fileOutputStream != null) {
                                fileOutputStream.flush();
                                fileOutputStream.close();
                                final String str;
                                if (peerIndex != -1) {
                                    str = progressPercent + "%\n" + fileLabel + " " + (currentIndex + 1) + "/" + totalFiles + "\n"
                                            + AppUtils.formatFileSize(bytesReceived) + "/ " + totalBytesFormatted;
                                } else {
                                    str = progressPercent + "%      " + AppUtils.formatFileSize(bytesReceived) + "/ "
                                            + totalBytesFormatted + "     " + (currentIndex + 1) + "/" + totalFiles;
                                }

                                // Rename the ".tortetix" file to a free final name
                                final String attempt = currentFilePath.substring(0, currentFilePath.lastIndexOf(".tortetix"));
                                String finalString;
                                if (!usingSaf) {
                                    // The suffix-free name may be taken by now, in which case
                                    // freePath picks the next free "-N" name.
                                    if (new File(attempt).exists()) {
                                        finalString = freePath(attempt, AppUtils.getExtension(attempt));
                                    } else {
                                        finalString = attempt;
                                    }
                                    // The result of renameTo is not checked; the panel shows
                                    // finalString either way.
                                    new File(currentFilePath).renameTo(new File(finalString));
                                    updateProgress(peerIndex, isServerSource, progressView, 100, false, finalString, str,
                                            progressPercent, false, progressBar);
                                } else {
                                    // SAF version of the free-name search, using the same "-N"
                                    // pattern as freePath.
                                    final android.support.v4.provider.DocumentFile existingFileDoc = SafUtils.findPath(sdCardDocRef, attempt);
                                    if (existingFileDoc != null && existingFileDoc.exists()) {
                                        final String extension = SafUtils.getFileExtension(attempt);
                                        int index = 1;
                                        while (true) {
                                            finalString = attempt.substring(0, attempt.length() - extension.length()) + "-"
                                                    + index + extension;
                                            final android.support.v4.provider.DocumentFile secondExistingFileDoc =
                                                    SafUtils.findPath(sdCardDocRef, finalString);
                                            if (secondExistingFileDoc == null || !secondExistingFileDoc.exists()) {
                                                break;
                                            }
                                            index++;
                                        }
                                    } else {
                                        finalString = attempt;
                                    }
                                    // DocumentFile.renameTo takes a display name, so only the part
                                    // after the last separator is passed.
                                    int lastIndexOf = finalString.lastIndexOf(File.separator);
                                    if (lastIndexOf != -1) {
                                        lastIndexOf++;
                                        finalString = finalString.substring(lastIndexOf);
                                    }
                                    // The panel for a SAF file gets the document URI string, which
                                    // addPanelContent resolves with SafUtils.fromUriString.
                                    outputDocument.renameTo(finalString);
                                    updateProgress(peerIndex, isServerSource, progressView, progressThreshold, false,
                                            outputDocument.getUri().toString(), str, progressPercent, false, progressBar);
                                }
                                if (!usingSaf) {
                                    receivedFiles.add(finalString);
                                } else {
                                    // For SAF files the last URI segment ("volume:relative/path")
                                    // is stored and later turned into a path for scanning.
                                    receivedFiles.add(outputDocument.getUri().getLastPathSegment());
                                }
                            }

                            // For an empty file the sender sends an extra "{@continue@}" that must
                            // be read first, or every later reply would be one step out of line.
                            if (newPosition == 0L) {
                                timeoutRef.set(100);
                                buffer = readFromStream(inputStream, timeoutRef, readSuccessRef);
                                if (timeoutRef.get() == -1 || !readSuccessRef.get()) {
                                    finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                                    return;
                                }
                            }
                            // End-of-file reply sequence: answer, read "@noo@" (next loose file)
                            // or "no" (folders follow), answer again.
                            writeStringToStream(outputStream, "{@continue@}");
                            batchByteCount = 0;
                            timeoutRef.set(100);
                            buffer = readFromStream(inputStream, timeoutRef, readSuccessRef);
                            if (timeoutRef.get() == -1 || !readSuccessRef.get()) {
                                finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, false);
                                return;
                            }
                            // On "no" saveDir returns to baseDir; the trailing separator is
                            // trimmed only on the SAF branch here.
                            if (buffer.equals("no")) {
                                skipAll = true;
                                saveDir = baseDir;
                                if (usingSaf && saveDir.endsWith(File.separator)) {
                                    saveDir = saveDir.substring(0, saveDir.length() - 1);
                                }
                            }
                            writeStringToStream(outputStream, "{@continue@}");
                        }
                    } catch (Exception e) {
                        // An exception while handling one file calls finishTransfer with success,
                        // and the index still advances.
                        finishTransfer(peerIndex, isServerSource, sessionRef, socketRef, true);
                    }
                    currentIndex++;
                }
            } catch (Exception e) {
                MyApplication.reportException(e, "connection F_recv_file_drop");
            }
        }
    }

    /**
     * Sends one or more files and folders to a peer: announces the transfer, sends the
     * folder list, then each file with its header, supporting skipping and resuming.
     */
    public static final class SendFileThread extends Thread {

        /** TextView for progress information. */
        TextView progressView = null;

        /** ProgressBar view for transfer progress. */
        ProgressBar progressBar = null;

        /** -3 for voice recordings (no progress UI, no finish sound), else 100. */
        int progressMax = 100;

        /** The peer/client index, or -1 for the beginner transfer screen. */
        final int peerIndex;

        /** True if sending through a server-side connection. */
        final boolean fromServer;

        /** The paths to send. */
        final String[] filePaths;

        /**
         * Mode flag: -3 = voice recording, -1 = split the paths into files and folders.
         */
        int mode;

        /** Total size handed on when the transfer is restarted. */
        final long sizeTotal;

        /** Folders to send with their contents. */
        String[] dirPaths;

        /**
         * Creates a new SendFileThread.
         *
         * @param peerId       The peer/client index to send to.
         * @param isServerSide True to send through the server; false for client connection.
         * @param files        The paths to send.
         * @param mode         -3 for a voice recording, -1 to split the paths into files and folders.
         * @param totalSize    Total size handed on when the transfer is restarted.
         */
        public SendFileThread(final int peerId, final boolean isServerSide,
                              final String[] files, final int mode, final long totalSize) {
            this.peerIndex = peerId;
            this.fromServer = isServerSide;
            this.filePaths = files;
            this.mode = mode;
            this.sizeTotal = totalSize;
            this.dirPaths = new String[0];
        }

        @Override
        public final void run() {
            try {
                // Voice notes are sent as plain loose files (mode 1, no splitting) with the
                // progress UI turned off.
                if (mode == -3) {
                    progressMax = -3;
                    mode = 1;
                }

                // Read buffer size for the next handshake read, reset before each call.
                final AtomicReference<Integer> timeout = new AtomicReference<>(Integer.valueOf(50));
                final AtomicReference<Boolean> readSuccess = new AtomicReference<>(Boolean.valueOf(true));
                final AtomicReference<ClientSession> session = new AtomicReference<>(new ClientSession());
                int progressPercent = 0;
                final AtomicReference<SocketChannel> ms;

                // The beginner screen gets its channel from its own activity; slots in either
                // array must not have been disposed.
                if (peerIndex == -1) {
                    A_beginner_transfer.transferredBytes = 0L;
                    ms = new AtomicReference<>(A_beginner_transfer.activityRef.get().socketChannel);
                } else if (fromServer) {
                    if (FileTransferServer.clients[peerIndex] == null) {
                        return;
                    }
                    // A counter of 0 marks the slot as transferring and gives
                    // TransferProgressThread its start value.
                    FileTransferServer.clientIds[peerIndex] = 0L;
                    ms = new AtomicReference<>(FileTransferServer.clients[peerIndex]);
                } else {
                    if (ClientConnector.channels[peerIndex] == null) {
                        return;
                    }
                    ClientConnector.counters[peerIndex] = 0L;
                    ms = new AtomicReference<>(ClientConnector.channels[peerIndex]);
                }
                // fpn is the list being sent: first the loose files, later each folder's contents
                // in turn.
                String[] fpn = filePaths;

                // Mode -1 sorts the paths into files and folders; paths that do not exist are
                // dropped.
                if (mode == -1) {
                    final ArrayList<String> arquivos = new ArrayList<>();
                    final ArrayList<String> pastas = new ArrayList<>();
                    for (String caminho : filePaths) {
                        final File file = new File(caminho);
                        if (file.exists()) {
                            if (file.isFile()) {
                                arquivos.add(caminho);
                            } else {
                                pastas.add(caminho);
                            }
                        }
                    }
                    fpn = arquivos.toArray(new String[arquivos.size()]);
                    dirPaths = new String[pastas.size()];
                    dirPaths = pastas.toArray(dirPaths);
                }

                // No read timeout during the handshake; it is raised to 20 s once the folder list
                // has been confirmed.
                ms.get().socket().setSoTimeout(0);
                if (peerIndex != -1) {
                    // Takes the channel off its selector into blocking mode; the chat UI is
                    // switched only for non-voice sends.
                    setTransferEnabled(peerIndex, fromServer, false, ms, progressMax != -3);
                }
                session.get().serverSide = fromServer;
                session.get().peerIndex = peerIndex;
                session.get().totalBytes = 0L;
                // The session enters activeTransfers with size 0 so the peer counts as busy during
                // the handshake.
                activeTransfers.add(session.get());

                // Count the loose files and their longest name
                int maxNameLength = 0;
                // Only files that exist, are not hidden and can be read are counted; the same
                // check in the send loop skips the others.
                int fileCount = 0;
                long totalFilesSize = 0L;
                for (String caminho : fpn) {
                    final File file = new File(caminho);
                    if (file.exists() && !file.isHidden() && file.canRead()) {
                        totalFilesSize += file.length();
                        fileCount++;
                        final int nameLength = file.getName().length();
                        if (nameLength > maxNameLength) {
                            maxNameLength = nameLength;
                        }
                    }
                }

                // Count the folder files and build the folder list
                String folderList = "";
                for (String folder : dirPaths) {
                    final AtomicReference<ArrayList<String>> folderFiles = new AtomicReference<>(new ArrayList<String>());
                    // The longest relative path inside a folder counts too. Example: folder
                    // "/sdcard/Docs" and file "/sdcard/Docs/a.txt" give 18 - 12 = 6, the length of
                    // "/a.txt".
                    AppUtils.collectFiles(folder, folderFiles);
                    for (String path : folderFiles.get()) {
                        final File file = new File(path);
                        if (file.exists() && !file.isHidden() && file.canRead()) {
                            totalFilesSize = file.length() + totalFilesSize;
                            fileCount++;
                            final int relativeLength = file.getAbsolutePath().length() - folder.length();
                            if (relativeLength > maxNameLength) {
                                maxNameLength = relativeLength;
                            }
                        }
                    }
                    final AtomicReference<ArrayList<String>> subFolders = new AtomicReference<>(new ArrayList<String>());
                    // The folder list holds each folder from its own name downward, one line each.
                    // "/sdcard/Docs" with sub-folder "/sdcard/Docs/Sub" gives
                    // "/Docs\n/Docs/Sub\n", the form ReceiveFileThread creates below its save
                    // folder.
                    AppUtils.collectDirectories(folder, subFolders);
                    final int lastSeparator = folder.lastIndexOf(File.separator);
                    folderList = folderList + folder.substring(lastSeparator) + "\n";
                    final String parent = folder.substring(0, lastSeparator);
                    for (String subFolder : subFolders.get()) {
                        folderList = folderList + subFolder.substring(parent.length()) + "\n";
                    }
                }

                // Nothing readable to send: the transfer ends as a success before anything is
                // announced to the peer.
                if (fileCount == 0) {
                    finishTransfer(peerIndex, fromServer, session, ms, true);
                    return;
                }
                final String totalSizeText = AppUtils.formatFileSize(totalFilesSize);
                final String fileLabel = AppUtils.getResourceString(R.string.Ficheiro);
                final String prefix = fromServer ? "s" : "c";
                // Progress views come from the beginner screen or the chat fragment; voice notes
                // use none.
                if (peerIndex == -1) {
                    progressBar = A_beginner_transfer.activityRef.get().progressBar;
                    progressView = A_beginner_transfer.activityRef.get().infoText;
                } else if (progressMax != -3) {
                    final android.support.v4.app.Fragment fragment = MainActivity.mainActivityRef.get().getSupportFragmentManager().findFragmentByTag(prefix + peerIndex);
                    if (fragment != null) {
                        final View view = fragment.getView();
                        progressView = (TextView) view.findViewById(R.id.chat_tv_info);
                        progressBar = (ProgressBar) view.findViewById(R.id.pgb_transfer);
                        // The starting text shows 0 of fileCount files and 0 of the total size,
                        // set on the main thread.
                        final String initialText = "0%\n" + fileLabel + " 0/" + fileCount + "\n"
                                + AppUtils.formatFileSize(0L) + "/ " + totalSizeText;
                        AppUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                SendFileThread.this.progressView.setText(initialText);
                            }
                        });
                    } else if (pendingPanels != null) {
                        for (TransferSession pending : pendingPanels) {
                            if (pending.peerIndex == peerIndex && pending.serverSide == fromServer) {
                                // Without a fragment the thread registers itself with the pending
                                // session, as ReceiveFileThread does.
                                pending.sendThread = this;
                                break;
                            }
                        }
                    }
                }

                final InputStream inputStream = ms.get().socket().getInputStream();
                final OutputStream outputStream = ms.get().socket().getOutputStream();
                final String tag;
                if (progressMax != -3) {
                    // Announcement "@tile@<files><bytes>[longest name]" or "@audio@...";
                    // addNewMessage on the peer reads the first and last "<...>" groups.
                    tag = "@tile@<" + fileCount + "><" + totalFilesSize + ">[" + maxNameLength + "]";
                } else {
                    tag = "@audio@<" + fileCount + "><" + totalFilesSize + ">[" + maxNameLength + "]";
                }
                timeout.set(100);
                if (!writeStringToStream(outputStream, tag)) {
                    finishTransfer(peerIndex, fromServer, session, ms, false);
                    return;
                }

                // The peer's name and icon are needed for the resend dialog and the tracked event.
                final TransferModels.ChunkHeader peerHeader;
                if (peerIndex != -1) {
                    peerHeader = getPeerInfo(peerIndex, fromServer);
                } else {
                    peerHeader = new TransferModels.ChunkHeader();
                    peerHeader.name = A_beginner_transfer.activityRef.get().transferInfo.name;
                    peerHeader.iconType = Short.decode(A_beginner_transfer.activityRef.get().transferInfo.deviceModel);
                }

                // Wait until the receiver is ready, refuses or is busy
                String readResult;
                do {
                    // Waits in 200-byte reads until the exact "{@fready@}" arrives; refusal and
                    // busy replies end the loop first.
                    timeout.set(200);
                    readSuccess.set(false);
                    readResult = readFromStream(inputStream, timeout, readSuccess);
                    if (timeout.get() == -1 || !readSuccess.get()) {
                        finishTransfer(peerIndex, fromServer, session, ms, false);
                        return;
                    }

                    // "{@~ready@}" is the peer's refusal (for example no free space or a declined
                    // folder). For a chat peer a dialog offers to start a new SendFileThread with
                    // the same arguments.
                    if (readResult.contains("{@~ready@}")) {
                        if (peerIndex != -1 && peerHeader != null) {
                            // Offer to send the files again
                            AppUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    final android.support.v7.app.AlertDialog.Builder builder =
                                            new android.support.v7.app.AlertDialog.Builder(MyApplication.foregroundActivity.get());
                                    final View dialog = MyApplication.foregroundActivity.get().getLayoutInflater()
                                            .inflate(R.layout.alert_dialog_confirm, null);
                                    final Button ok = (Button) dialog.findViewById(R.id.btt_ok);
                                    final Button no = (Button) dialog.findViewById(R.id.btt_no);
                                    ((TextView) dialog.findViewById(R.id.tv_msg))
                                            .setText(String.format(AppUtils.getResourceString(R.string.m62), peerHeader.name));
                                    ok.setText(R.string.Resend);
                                    builder.setView(dialog);
                                    final android.support.v7.app.AlertDialog dialogFull = builder.create();
                                    ok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View v) {
                                            new SendFileThread(peerIndex, fromServer, filePaths, mode, sizeTotal).start();
                                            dialogFull.dismiss();
                                        }
                                    });
                                    no.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View v) {
                                            dialogFull.dismiss();
                                        }
                                    });
                                    dialogFull.show();
                                }
                            });
                            // A refused send ends with success so the connection stays; on the
                            // beginner screen a refusal fails the transfer.
                            finishTransfer(peerIndex, fromServer, session, ms, true);
                            return;
                        }
                        finishTransfer(peerIndex, fromServer, session, ms, false);
                        return;
                    }

                    // "{@busy@}" makes the app connect to the same remote address again through
                    // ClientConnector and hand over the file paths, then this transfer ends with
                    // the connection kept.
                    if (readResult.equals("{@busy@}")) {
                        // getHostAddress gives the literal IPv4 or IPv6 address as text.
                        final InetAddress socketAddress =
                                ((InetSocketAddress) ms.get().socket().getRemoteSocketAddress()).getAddress();
                        final Inet6Address ipv6address2;
                        if (socketAddress instanceof Inet6Address) {
                            ipv6address2 = (Inet6Address) socketAddress;
                        } else {
                            ipv6address2 = null;
                        }
                        final String addr;
                        if (ipv6address2 == null) {
                            addr = ((Inet4Address) socketAddress).getHostAddress();
                        } else {
                            addr = ipv6address2.getHostAddress();
                        }

                        AppUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ClientConnector.pendingUrl = "";
                                MainActivity.clientConnector.connectPeerAuto(addr, "noinfo", filePaths);
                            }
                        });
                        finishTransfer(peerIndex, fromServer, session, ms, true);
                        return;
                    }
                } while (!readResult.equals("{@fready@}"));

                // The separator written first tells the receiver which character to swap for its
                // own; with no folders the header is only "{@folder@}" plus that separator.
                if (!writeStringToStream(outputStream, "{@folder@}" + File.separator + folderList)) {
                    finishTransfer(peerIndex, fromServer, session, ms, false);
                    return;
                }
                timeout.set(100);
                readSuccess.set(false);
                readResult = readFromStream(inputStream, timeout, readSuccess);
                if (timeout.get() == -1 || !readSuccess.get()) {
                    finishTransfer(peerIndex, fromServer, session, ms, false);
                    return;
                }
                // The receiver sends its refusal instead of "{@fready@}" after a declined folder
                // or a ".." path; the send then ends with the connection kept.
                if (!readResult.contains("{@fready@}")) {
                    finishTransfer(peerIndex, fromServer, session, ms, true);
                    return;
                }

                // From now on a read waits at most 20 s; a timeout fails the read and with it the
                // transfer.
                ms.get().socket().setSoTimeout(20000);
                // "yes" means loose files come first; "no" means only folder contents follow, and
                // the receiver drops the trailing separator it would add.
                if (fpn.length > 0) {
                    writeStringToStream(outputStream, "yes");
                } else {
                    writeStringToStream(outputStream, "no");
                }

                timeout.set(100);
                readSuccess.set(false);
                // This read takes the receiver's "{@fready@}"; its text is not checked.
                readFromStream(inputStream, timeout, readSuccess);
                if (timeout.get() == -1 || !readSuccess.get()) {
                    finishTransfer(peerIndex, fromServer, session, ms, false);
                    return;
                }

                long sentBytes = 0L;
                int fileNumber = 0;
                boolean inFolder = false;
                String currentFolder = "";
                int folderIndex = 0;
                session.get().socketRef = ms;
                session.get().peerIndex = peerIndex;
                session.get().serverSide = fromServer;
                session.get().totalBytes = totalFilesSize;
                activeTransfers.remove(session.get());
                // Removing and adding again keeps one entry in activeTransfers, now with the real
                // total size.
                activeTransfers.add(session.get());

                if (progressView != null) {
                    // The speed thread starts only when there are progress views.
                    new TransferProgressThread(session).start();
                }

                ServiceTorteTix.hotspotManager.setWifiLock(Boolean.valueOf(true));

                if (peerIndex != -1) {
                    MyApplication.trackEvent("Transfer", "Send", "" + (int) peerHeader.iconType, totalFilesSize);
                } else {
                    MyApplication.trackEvent("Transfer BM", "Send", "" + (int) peerHeader.iconType, totalFilesSize);
                }

                final List<String> sentFiles = new ArrayList<>();
                // One timestamp, formatted once, goes into every header of this transfer.
                final String dateString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()).toString();

                // Send the loose files first, then the contents of each folder
                while (true) {
                    boolean switchToFolders = false;
                    // Each pass of the outer loop sends one list: first the loose files, then one
                    // folder's contents per pass.
                    for (int i = 0; i < fpn.length; i++) {
                        final String uploadFile = fpn[i];
                        // fileNumber rises before the hidden and unreadable check, so skipped
                        // files still use up a number in the "n/total" text.
                        fileNumber++;
                        try {
                            final File file = new File(uploadFile);
                            final String fileInfo = "" + file.length();
                            final String extension = AppUtils.getFileExtension(file);
                            String sendName;
                            if (inFolder) {
                                // Folder files are named relative to the folder's parent: folder
                                // "/sdcard/Docs" and file "/sdcard/Docs/Sub/a.txt" give
                                // "/Docs/Sub/a.txt".
                                sendName = uploadFile.substring(currentFolder.lastIndexOf(File.separator));
                            } else {
                                sendName = file.getName();
                            }

                            // Send APKs under their app label when that name can be used as a file name
                            if (extension.equals(".apk")) {
                                try {
                                    String appName = ApkFragment.getAppLabel(uploadFile);
                                    if (appName != null) {
                                        appName = appName + ".apk";
                                    }
                                    File savingPathFile;
                                    // The app label is used only if a file with that name can be
                                    // created (and is deleted again) in the external storage root;
                                    // otherwise the normal file name is kept.
                                    if (appName != null
                                            && !(savingPathFile = new File(Environment.getExternalStorageDirectory()
                                            + File.separator + appName)).exists()
                                            && savingPathFile.createNewFile()) {
                                        savingPathFile.delete();
                                    } else {
                                        appName = sendName;
                                    }
                                    sendName = appName;
                                } catch (Exception ignored) {
                                }
                            }

                            if (file.isHidden() || !file.canRead()) {
                                continue;
                            }
                            // The file is opened before the header, so a resume can seek in it.
                            final FileInputStream fileReaderResource = new FileInputStream(uploadFile);
                            final FileChannel fileChannel = fileReaderResource.getChannel();
                            // Header "{@name@<name><length><extension><date>", parsed by
                            // ReceiveFileThread with the same angle-bracket pairs.
                            if (!writeStringToStream(outputStream, "{@name@<" + sendName + "><" + fileInfo + "><"
                                    + extension + "><" + dateString + ">")) {
                                finishTransfer(peerIndex, fromServer, session, ms, false);
                                return;
                            }

                            // The receiver's answer decides the path: "{@ready@}" for a new file,
                            // "continue" for a duplicate, "imcomple<n>" to resume.
                            timeout.set(100);
                            readSuccess.set(false);
                            final String ack = readFromStream(inputStream, timeout, readSuccess);
                            if (timeout.get() == -1 || !readSuccess.get()) {
                                finishTransfer(peerIndex, fromServer, session, ms, false);
                                return;
                            }

                            if (ack.contains("{@long@}")) {
                                sentBytes += file.length();
                                sentFiles.add("{@file@}" + uploadFile);
                                if (dirPaths.length == fileNumber && !inFolder) {
                                    switchToFolders = true;
                                    break;
                                }
                            }

                            long fileSent;
                            long position;
                            // A new file starts at byte 0. An empty file gets its panel at once,
                            // since the send loop below does not run for it.
                            if (ack.contains("{@ready@}")) {
                                if (file.length() == 0L) {
                                    final String progressString = peerIndex != -1
                                            ? progressPercent + "%\n" + fileLabel + " " + fileNumber + "/" + fileCount + "\n"
                                            + AppUtils.formatFileSize(sentBytes) + "/ " + totalSizeText
                                            : progressPercent + "%      " + AppUtils.formatFileSize(sentBytes) + "/ "
                                            + totalSizeText + "     " + fileNumber + "/" + fileCount;
                                    updateProgress(peerIndex, fromServer, progressView, 100, true, uploadFile,
                                            progressString, progressPercent, false, progressBar);
                                    Thread.sleep(100L);
                                }
                                fileSent = 0L;
                                position = 0L;
                            } else {
                                // The receiver already has an identical file. Its size counts as
                                // sent, and the end-of-file exchange runs without sending data.
                                if (ack.contains("continue")) {
                                    // The receiver already has this file
                                    sentBytes += file.length();
                                    // Overall percent from the bytes counted as sent; 600 of 2400
                                    // gives 25.
                                    progressPercent = (int) (100L * sentBytes / totalFilesSize);
                                    writeStringToStream(outputStream, "{@continue@}");
                                    timeout.set(100);
                                    readFromStream(inputStream, timeout, readSuccess);
                                    if (timeout.get() != -1 && readSuccess.get()) {
                                        // After the last loose file, when folders remain, the
                                        // switch to folders replaces "@noo@" with "no".
                                        if (fpn.length == fileNumber && !inFolder && dirPaths.length > 0) {
                                            switchToFolders = true;
                                            break;
                                        }
                                        writeStringToStream(outputStream, "@noo@");
                                        timeout.set(100);
                                        readFromStream(inputStream, timeout, readSuccess);
                                        if (timeout.get() != -1 && readSuccess.get()) {
                                            continue;
                                        }
                                        finishTransfer(peerIndex, fromServer, session, ms, false);
                                        return;
                                    }
                                    finishTransfer(peerIndex, fromServer, session, ms, false);
                                    return;
                                }

                                // Any other answer is unexpected and fails the transfer.
                                if (!ack.startsWith("imcomple")) {
                                    finishTransfer(peerIndex, fromServer, session, ms, false);
                                    return;
                                }

                                // Resume from the length the receiver already has
                                fileSent = Long.parseLong(ack.replace("imcomple", ""));
                                // The file channel seeks to the receiver's length, so only the
                                // missing tail is sent.
                                fileChannel.position(fileSent);
                                sentBytes += fileSent;
                                // Confirms the seek; the receiver then sends its own "{@ready@}",
                                // which the read below takes before the bytes start.
                                writeStringToStream(outputStream, "{@ready@}");
                                timeout.set(100);
                                readFromStream(inputStream, timeout, readSuccess);
                                if (timeout.get() == -1 || !readSuccess.get()) {
                                    finishTransfer(peerIndex, fromServer, session, ms, false);
                                    return;
                                }
                                position = fileSent;
                            }

                            // The send buffer matches the socket's send buffer size.
                            final ByteBuffer buffer2 = ByteBuffer.wrap(new byte[ms.get().socket().getSendBufferSize()]);
                            final long fileSizeRemaining = file.length();

                            // Loops until the file position reaches the length measured now, so
                            // bytes appended later are not sent.
                            while (position < fileSizeRemaining) {
                                try {
                                    buffer2.clear();
                                    final long bytesRead = fileChannel.read(buffer2);
                                    buffer2.flip();
                                    // A read of 0 tries again; -1 before the expected end fails
                                    // the transfer.
                                    if (bytesRead <= 0L) {
                                        if (bytesRead == -1L) {
                                            finishTransfer(peerIndex, fromServer, session, ms, false);
                                            return;
                                        }
                                        continue;
                                    }

                                    // The channel is in blocking mode here, so write sends the
                                    // whole buffer.
                                    final long bytesWritten = ms.get().write(buffer2);
                                    fileSent += bytesWritten;
                                    sentBytes += bytesWritten;
                                    // The file percent uses this file's bytes, including those
                                    // skipped by a resume.
                                    final int filePercent = (int) (100L * fileSent / file.length());
                                    progressPercent = (int) (100L * sentBytes / totalFilesSize);
                                    final String progressString;
                                    if (peerIndex != -1) {
                                        progressString = progressPercent + "%\n" + fileLabel + " " + fileNumber + "/" + fileCount
                                                + "\n" + AppUtils.formatFileSize(sentBytes) + "/ " + totalSizeText;
                                        if (fromServer) {
                                            // The slot counter feeds TransferProgressThread's
                                            // speed estimate.
                                            FileTransferServer.clientIds[peerIndex] = sentBytes;
                                        } else {
                                            ClientConnector.counters[peerIndex] = sentBytes;
                                        }
                                    } else {
                                        progressString = progressPercent + "%      " + AppUtils.formatFileSize(sentBytes) + "/ "
                                                + totalSizeText + "     " + fileNumber + "/" + fileCount;
                                        A_beginner_transfer.transferredBytes = sentBytes;
                                    }
                                    // Sent-file progress is sent on every buffer, unlike the
                                    // receiver, which updates every 90 reads; at 100 percent
                                    // updateProgress adds the file panel.
                                    updateProgress(peerIndex, fromServer, progressView, filePercent, true, uploadFile,
                                            progressString, progressPercent, false, progressBar);
                                    position += bytesRead;
                                } catch (Exception e) {
                                    finishTransfer(peerIndex, fromServer, session, ms, false);
                                    return;
                                }
                            }

                            fileReaderResource.close();
                            // For an empty file an extra "{@continue@}" is sent, which the
                            // receiver reads before its own reply.
                            if (fileSizeRemaining == 0L) {
                                writeStringToStream(outputStream, "{@continue@}");
                            }

                            // Takes the receiver's "{@continue@}" that ends this file.
                            timeout.set(100);
                            readFromStream(inputStream, timeout, readSuccess);
                            if (timeout.get() == -1 || !readSuccess.get()) {
                                finishTransfer(peerIndex, fromServer, session, ms, false);
                                return;
                            }

                            // The last loose file with folders waiting: leave the loop so "no" can
                            // be sent instead of "@noo@".
                            if (fpn.length == fileNumber && !inFolder && dirPaths.length > 0) {
                                switchToFolders = true;
                                break;
                            }

                            // "@noo@" tells the receiver the next loose file follows; the reply is
                            // read before the next header.
                            if (!writeStringToStream(outputStream, "@noo@")) {
                                finishTransfer(peerIndex, fromServer, session, ms, false);
                                return;
                            }

                            timeout.set(100);
                            readFromStream(inputStream, timeout, readSuccess);
                            if (timeout.get() == -1 || !readSuccess.get()) {
                                finishTransfer(peerIndex, fromServer, session, ms, false);
                                return;
                            }
                        } catch (Exception ignored) {
                            // Continue with the next file
                        }
                    }

                    // Another folder is loaded while any remain. "no" is sent only when moving
                    // from loose files to folders; folder-to-folder moves send nothing.
                    if (folderIndex < dirPaths.length || switchToFolders) {
                        if (fpn.length != 0 && !inFolder || switchToFolders) {
                            writeStringToStream(outputStream, "no");
                            timeout.set(100);
                            readFromStream(inputStream, timeout, readSuccess);
                            if (timeout.get() == -1 || !readSuccess.get()) {
                                finishTransfer(peerIndex, fromServer, session, ms, false);
                                return;
                            }
                        }

                        // The next folder's files replace fpn; inFolder makes their names relative
                        // to this folder's parent.
                        currentFolder = dirPaths[folderIndex];
                        final AtomicReference<ArrayList<String>> list = new AtomicReference<>(new ArrayList<String>());
                        AppUtils.collectFiles(currentFolder, list);
                        fpn = new String[list.get().size()];
                        fpn = list.get().toArray(fpn);
                        inFolder = true;
                        folderIndex++;
                        continue;
                    }
                    break;
                }

                // All lists sent: the transfer ends as a success and the channel goes back to the
                // selector.
                finishTransfer(peerIndex, fromServer, session, ms, true);
                // sentFiles holds only the files that got the "{@long@}" answer; they get panels
                // after the transfer.
                for (String panel : sentFiles) {
                    if (peerIndex != -1) {
                        addClickablePanel(peerIndex, fromServer, true, panel, true, false);
                    }
                }
            } catch (Exception e) {
                MyApplication.reportException(e, "in final Thead_F_send_file");
            }

            // A return inside the try skips the sound; it plays after a normal end or after an
            // exception.
            if (progressMax != -3) {
                AppUtils.playSound("file_finish.wav");
            }
        }
    }

    /**
     * Configures the selector registration for a socket channel (server or client side).
     * When enabling, stops the byte counter and registers for read events.
     * When disabling, deregisters the key and puts the channel back into blocking mode.
     * Optionally updates the chat fragment UI (progress bar visibility, button state).
     *
     * @param peerIndex  The client index.
     * @param fromServer True if this is a server-side connection; false for client-side.
     * @param enable     True to enable reads; false to pause reads.
     * @param socketRef  Reference to the socket channel to configure.
     * @param updateUi   If true, updates the chat fragment UI to reflect the state.
     */
    static void setTransferEnabled(
            final int peerIndex,
            final boolean fromServer,
            final boolean enable,
            final AtomicReference<SocketChannel> socketRef,
            final boolean updateUi) {
        try {
            // hasError leads to disposing the socket; the UI is updated only without an error.
            boolean hasError;
            String prefix;

            if (fromServer) {
                prefix = "s";
                if (enable) {
                    // The diagnostic string collects one character per step reached, so an error
                    // report shows where the sequence stopped.
                    String diagnostic = "0";
                    boolean hasExc = false;

                    try {
                        // -1 ends TransferProgressThread's loop for this slot.
                        FileTransferServer.clientIds[peerIndex] = -1L;
                        diagnostic += "1";
                        // Wake the selector thread to apply the registration change
                        FileTransferServer.lock.lock();
                        diagnostic += "2";
                        // wakeup makes the selector thread's select() return, so the register
                        // below does not wait on the selector's key set.
                        FileTransferServer.selector.wakeup();
                        diagnostic += "3";
                        // Non-blocking mode is required before register; the transfer used
                        // blocking mode.
                        socketRef.get().configureBlocking(false);
                        diagnostic += "4";
                        // The attachment is the slot index, just as prepareNewSocket sets it.
                        final SelectionKey selKey = socketRef.get().register(
                                FileTransferServer.selector, SelectionKey.OP_READ);
                        diagnostic += "5";
                        if (selKey != null) {
                            selKey.attach(peerIndex);
                        }
                        diagnostic += "6";
                        FileTransferServer.lock.unlock();
                    } catch (Exception e) {
                        // The lock is released on failure only if this thread still holds it, so
                        // an error before lock() does not cause a second error.
                        if (FileTransferServer.lock.isHeldByCurrentThread())
                            FileTransferServer.lock.unlock();
                        MyApplication.reportException(e, diagnostic + "in F_set_enable_ms 0");
                        hasExc = true;
                    }

                    hasError = hasExc;
                } else {
                    String diagnostic = "0";
                    boolean hasExc = false;

                    try {
                        // Wake the selector thread and deregister the key
                        FileTransferServer.lock.lock();
                        diagnostic += "1";
                        FileTransferServer.selector.wakeup();
                        diagnostic += "2";
                        // keyFor returns null when the channel is not registered with this
                        // selector, and then there is nothing to cancel.
                        final SelectionKey selKey = socketRef.get().keyFor(FileTransferServer.selector);
                        diagnostic += "3";
                        if (selKey != null) {
                            selKey.cancel();
                        }
                        FileTransferServer.lock.unlock();
                        diagnostic += "4";
                        if (socketRef.get() != null) {
                            // Blocking mode lets the transfer threads use the socket's input and
                            // output streams, which throw IllegalBlockingModeException on a
                            // non-blocking channel.
                            socketRef.get().configureBlocking(true);
                        }
                    } catch (Exception e) {
                        if (FileTransferServer.lock.isHeldByCurrentThread())
                            FileTransferServer.lock.unlock();
                        MyApplication.reportException(e, diagnostic + "in F_set_enable_ms 1");
                        hasExc = true;
                    }

                    hasError = hasExc;
                }
            } else {
                prefix = "c";
                boolean hasExc;

                if (enable) {
                    hasExc = false;
                    try {
                        // Client-side enable: same steps under ClientConnector.selectorLock. An
                        // error here is not reported but still disposes the socket.
                        ClientConnector.counters[peerIndex] = -1L;
                        ClientConnector.selectorLock.lock();
                        ClientConnector.selector.wakeup();
                        socketRef.get().configureBlocking(false);
                        socketRef.get().register(ClientConnector.selector, SelectionKey.OP_READ)
                                .attach(peerIndex);
                        ClientConnector.selectorLock.unlock();
                    } catch (Exception e) {
                        if (ClientConnector.selectorLock.isHeldByCurrentThread())
                            ClientConnector.selectorLock.unlock();
                        hasExc = true;
                    }
                    hasError = hasExc;
                } else {
                    String diagnostic = "0";
                    hasExc = false;
                    try {
                        // Client-side disable, in the same order as on the server side: lock,
                        // wakeup, cancel key, unlock, blocking mode.
                        ClientConnector.selectorLock.lock();
                        diagnostic += "a";
                        ClientConnector.selector.wakeup();
                        diagnostic += "b";
                        final SelectionKey selKey = socketRef.get().keyFor(ClientConnector.selector);
                        diagnostic += "1";
                        if (selKey != null) {
                            selKey.cancel();
                        }
                        diagnostic += "2";
                        ClientConnector.selectorLock.unlock();
                        diagnostic += "3";
                        if (socketRef.get() != null) {
                            socketRef.get().configureBlocking(true);
                        }
                    } catch (Exception e) {
                        if (ClientConnector.selectorLock.isHeldByCurrentThread())
                            ClientConnector.selectorLock.unlock();
                        MyApplication.reportException(e, diagnostic + "in F_set_enable_ms 2");
                        hasExc = true;
                    }
                    hasError = hasExc;
                }
            }

            // A failed selector change makes the connection unusable, so it is torn down instead
            // of being shown as idle.
            if (hasError) {
                disposeSocket(peerIndex, fromServer);
            } else if (updateUi) {
                final String uiPrefix = prefix;
                // Views change only on the main thread; transfer threads call this method from
                // their own threads.
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final android.support.v4.app.Fragment chatFragment =
                                MainActivity.mainActivityRef.get().getSupportFragmentManager().findFragmentByTag(uiPrefix + peerIndex);

                        if (chatFragment != null) {
                            final View chatView = chatFragment.getView();
                            final FloatingActionButton buttonFragment =
                                    (FloatingActionButton) chatView.findViewById(R.id.chat_ib_send);
                            final View frameLayoutMain = chatView.findViewById(R.id.rl_info);
                            final View progress = chatView.findViewById(R.id.pgb_transfer);
                            final View peerName = chatView.findViewById(R.id.rl_chat_msg);
                            final View everything = chatView.findViewById(R.id.ll_ppt);

                            ((ChatPeerFragment) chatFragment).menuEnabled = enable;

                            // Enabled shows the send button and the message and presentation areas
                            // that are on; disabled shows the progress area and resets its bar and
                            // texts to zero.
                            if (enable) {
                                buttonFragment.setVisibility(View.VISIBLE);
                                frameLayoutMain.setVisibility(View.INVISIBLE);
                                progress.setVisibility(View.INVISIBLE);
                                if (((ChatPeerFragment) chatFragment).chatEnabled) {
                                    peerName.setVisibility(View.VISIBLE);
                                }
                                if (((ChatPeerFragment) chatFragment).pptEnabled) {
                                    everything.setVisibility(View.VISIBLE);
                                }
                            } else {
                                frameLayoutMain.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.VISIBLE);
                                buttonFragment.setVisibility(View.GONE);
                                if (((ChatPeerFragment) chatFragment).chatEnabled) {
                                    peerName.setVisibility(View.GONE);
                                }
                                if (((ChatPeerFragment) chatFragment).pptEnabled) {
                                    everything.setVisibility(View.GONE);
                                }

                                ((ProgressBar) progress).setProgress(0);
                                ((TextView) frameLayoutMain.findViewById(R.id.chat_tv_info))
                                        .setText("");
                                ((TextView) frameLayoutMain.findViewById(R.id.chat_tv_info2))
                                        .setText("00:00:00\n0 MB/s");
                            }
                        } else if (pendingPanels != null) {
                            // Chat fragment not yet created; update the pending panel
                            for (TransferSession session : pendingPanels) {
                                // Without a fragment the pending session's transferring flag is
                                // set to the opposite of enable.
                                if (session.peerIndex == peerIndex && session.serverSide == fromServer) {
                                    if (enable) {
                                        session.transferring = false;
                                    } else {
                                        session.transferring = true;
                                    }
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "connection F_set_enable_ms");
        }
    }

    /**
     * Background thread that shows the transfer speed and remaining time, and for large
     * transfers a progress notification. Loops every second until the transfer ends.
     */
    public static final class TransferProgressThread extends Thread {

        /** Reference to the client session being tracked. */
        AtomicReference<ClientSession> state;

        /**
         * Creates a new TransferProgressThread.
         *
         * @param state Reference to the ClientSession to track.
         */
        public TransferProgressThread(final AtomicReference<ClientSession> state) {
            this.state = state;
        }

        @Override
        public final void run() {
            try {
                // Peer index, side and total size are read once; the counters are sampled once a
                // second after that.
                final String prefix = state.get().serverSide ? "s" : "c";
                final int peerId = state.get().peerIndex;
                long lastBytes = 0L;
                long remaining = 0L;
                final long sizeTotal = state.get().totalBytes;
                int deviceIcon;
                String deviceName;
                TextView textInfo2;

                if (peerId != -1) {
                    final android.support.v4.app.Fragment chatFragment =
                            MainActivity.mainActivityRef.get().getSupportFragmentManager().findFragmentByTag(prefix + peerId);
                    // Without a chat fragment the thread ends at once, so no speed text and no
                    // notification appear for that transfer.
                    if (chatFragment == null) {
                        return;
                    }
                    textInfo2 = (TextView) chatFragment.getView().findViewById(R.id.chat_tv_info2);
                    final TransferModels.ChunkHeader peerHeader = getPeerInfo(peerId, state.get().serverSide);
                    if (peerHeader != null) {
                        deviceIcon = peerHeader.iconType;
                        deviceName = peerHeader.name;
                    } else {
                        // If the peer cannot be found, the android icon and an empty name are
                        // used.
                        deviceIcon = 1;
                        deviceName = "";
                    }
                } else {
                    // On the beginner screen the icon code is parsed from deviceModel, and the
                    // screen's own text view shows the speed.
                    if (!A_beginner_transfer.isActivityAlive()) {
                        return;
                    }
                    textInfo2 = A_beginner_transfer.activityRef.get().detailText;
                    deviceIcon = Integer.parseInt(A_beginner_transfer.activityRef.get().transferInfo.deviceModel);
                    deviceName = A_beginner_transfer.activityRef.get().transferInfo.name;
                }

                // Tapping the notification opens MainActivity through this PendingIntent;
                // FLAG_CANCEL_CURRENT replaces any earlier one.
                final Intent backToHome = new Intent(MainActivity.mainActivityRef.get(), MainActivity.class);
                backToHome.addFlags(272629760);
                final PendingIntent pendingIntent = PendingIntent.getActivity(
                        MainActivity.mainActivityRef.get(), 0, backToHome,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                // Maps the icon code to the large notification image, using the same code meanings
                // as the peer cards.
                final int device = deviceIcon == 0 ? R.drawable.windows
                        : deviceIcon == 1 ? R.drawable.android
                        : deviceIcon == 2 ? R.drawable.apple
                        : deviceIcon == 3 ? R.drawable.linux
                        : deviceIcon == 4 ? R.drawable.windows : deviceIcon;

                // The user preference "notification" defaults to on.
                boolean wantNotification = MyApplication.instance
                        .getSharedPreferences("user_preference", Context.MODE_PRIVATE)
                        .getBoolean("notification", true);

                // Notifications only for transfers above 300 MB
                android.support.v4.app.NotificationCompat.Builder mBuilder;
                if (peerId != -1) {
                    // The notification stays ongoing and not auto-cancelled while the transfer
                    // runs.
                    if (wantNotification && sizeTotal > 314572800L) {
                        final android.support.v4.app.NotificationCompat.Builder builder =
                                new android.support.v4.app.NotificationCompat.Builder(MyApplication.instance)
                                        .setSmallIcon(R.drawable.tortetix_status_bar).setContentTitle(deviceName).setProgress(100, 0, false).setContentText("");
                        builder.setContentIntent(pendingIntent);
                        builder.setOngoing(true);
                        mBuilder = builder.setAutoCancel(false);
                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(MyApplication.instance.getResources(), device));
                    } else {
                        mBuilder = null;
                    }
                } else {
                    mBuilder = null;
                    wantNotification = false;
                }

                // Server slots use their index as notification id, client slots index + 2000 and
                // the beginner screen 10000, so their notifications do not replace each other.
                final int idNotification;
                if (peerId != -1) {
                    if (state.get().serverSide) {
                        idNotification = peerId;
                    } else {
                        idNotification = peerId + 2000;
                    }
                } else {
                    idNotification = 10000;
                }

                if (peerId != -1) {
                    if (state.get().serverSide) {
                        // Runs until finishTransfer or setTransferEnabled sets the counter back to
                        // -1.
                        while (FileTransferServer.clientIds[peerId] != -1L) {
                            // The counter gain over about one second is the speed. Example: the
                            // counter goes from 300000 to 400000 with 1000000 total, so speed is
                            // 100000 B/s and (1000000 - 400000) / 100000 = 6 s remain.
                            final long bytesPerSecond = FileTransferServer.clientIds[peerId] - lastBytes;
                            lastBytes = FileTransferServer.clientIds[peerId];
                            final String speedText = AppUtils.formatFileSize(bytesPerSecond);
                            // At speed 0 the last estimate is kept instead of dividing by zero.
                            if (bytesPerSecond != 0L) {
                                remaining = (sizeTotal - FileTransferServer.clientIds[peerId]) / bytesPerSecond;
                            }

                            // The values are copied into final locals so the posted Runnable shows
                            // this second's numbers.
                            final TextView infoView1 = textInfo2;
                            final long secondsLeft = remaining;
                            AppUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (infoView1 != null) {
                                            infoView1.setText(AppUtils.formatDuration(secondsLeft) + "\n" + speedText + "/s");
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            });

                            // The notification bar uses the whole transfer's fraction: 400000 of
                            // 1000000 gives 40.
                            if (wantNotification && sizeTotal > 314572800L) {
                                mBuilder.setContentText(AppUtils.formatFileSize(FileTransferServer.clientIds[peerId]) + "/ "
                                        + AppUtils.formatFileSize(sizeTotal));
                                mBuilder.setProgress(100, (int) (100L * FileTransferServer.clientIds[peerId] / sizeTotal), false);
                                MainActivity.notificationManager.notify(idNotification, mBuilder.build());
                            }

                            // The one-second sleep is what makes the counter gain a
                            // bytes-per-second figure.
                            Thread.sleep(1000L);
                        }
                    } else {
                        // Client-side mirror of the server loop, sampling
                        // ClientConnector.counters.
                        while (ClientConnector.counters[peerId] != -1L) {
                            final long bytesPerSecond = ClientConnector.counters[peerId] - lastBytes;
                            lastBytes = ClientConnector.counters[peerId];
                            final String speedText = AppUtils.formatFileSize(bytesPerSecond);
                            if (bytesPerSecond != 0L) {
                                remaining = (sizeTotal - ClientConnector.counters[peerId]) / bytesPerSecond;
                            }

                            final TextView infoView1 = textInfo2;
                            final long secondsLeft = remaining;
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        infoView1.setText(AppUtils.formatDuration(secondsLeft) + "\n" + speedText + "/s");
                                    } catch (Exception ignored) {
                                    }
                                }
                            };

                            if (wantNotification && sizeTotal > 314572800L) {
                                mBuilder.setContentText(AppUtils.formatFileSize(ClientConnector.counters[peerId]) + "/ "
                                        + AppUtils.formatFileSize(sizeTotal));
                                mBuilder.setProgress(100, (int) (100L * ClientConnector.counters[peerId] / sizeTotal), false);
                                MainActivity.notificationManager.notify(idNotification, mBuilder.build());
                            }

                            // Unlike the server loop, the Runnable is posted after the
                            // notification has been updated.
                            AppUtils.runOnMainThread(runnable);
                            Thread.sleep(1000L);
                        }
                    }
                } else {
                    long previous = 0L;
                    // Beginner screen: samples A_beginner_transfer.transferredBytes until
                    // finishTransfer sets it to -1.
                    while (A_beginner_transfer.transferredBytes != -1L) {
                        final long bytesPerSecond = A_beginner_transfer.transferredBytes - previous;
                        previous = A_beginner_transfer.transferredBytes;
                        final String speedText = AppUtils.formatFileSize(bytesPerSecond);
                        if (bytesPerSecond != 0L) {
                            remaining = (sizeTotal - A_beginner_transfer.transferredBytes) / bytesPerSecond;
                        }

                        final TextView infoView1 = textInfo2;
                        final long secondsLeft = remaining;
                        AppUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    infoView1.setText(AppUtils.formatDuration(secondsLeft) + "     " + speedText + "/s");
                                } catch (Exception ignored) {
                                }
                            }
                        });

                        Thread.sleep(1000L);
                    }
                }

                // Transfer ended: show the result in the notification
                if (wantNotification && sizeTotal > 314572800L) {
                    // When the loop ends, the notification drops its bar, becomes dismissible and
                    // shows success or failure from the session flag.
                    mBuilder.setProgress(0, 0, false);
                    mBuilder.setOngoing(false);
                    mBuilder.setAutoCancel(true);
                    if (state.get().succeeded) {
                        mBuilder.setContentText(AppUtils.getResourceString(R.string.mm26));
                    } else {
                        mBuilder.setContentText(AppUtils.getResourceString(R.string.mm27));
                    }
                    MainActivity.notificationManager.notify(idNotification, mBuilder.build());
                }
            } catch (Exception e) {
                MyApplication.reportException(e, "connection thread_F_time_and_MB_per_socond");
            }
        }
    }

    /**
     * Updates the transfer progress UI and adds a file panel to the chat when a file
     * finished or failed. Dispatches to the main thread unless {@code mainThread} is set.
     *
     * @param peerIndex        The client index, or -1 for the beginner transfer screen.
     * @param fromServer       True if server-side connection; false for client-side.
     * @param transferComplete The TextView to update with progress info.
     * @param percentage       The file progress (0–100), or -1/-2 for a failed file (-2 = error panel).
     * @param isWritten        True if the file was sent by this device; false if received.
     * @param filePath         The file path (or empty string if no panel should be added).
     * @param str              The formatted progress string to display.
     * @param percent          The overall progress percentage.
     * @param mainThread       True if already on the main thread.
     * @param progressBar      The ProgressBar view to update.
     */
    static void updateProgress(
            final int peerIndex,
            final boolean fromServer,
            final TextView transferComplete,
            final int percentage,
            final boolean isWritten,
            final String filePath,
            final String str,
            final int percent,
            final boolean mainThread,
            final ProgressBar progressBar) {
        try {
            // Transfer threads call this from their own threads; it re-posts itself with
            // mainThread true.
            if (!mainThread) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(peerIndex, fromServer, transferComplete, percentage, isWritten, filePath, str,
                                percent, true, progressBar);
                    }
                });
            } else {
                // The bar and text take the overall percent; the -1 and -2 failure codes leave
                // them as they are.
                if (percentage != -1 && percentage != -2 && transferComplete != null) {
                    progressBar.setProgress(percent);
                    transferComplete.setText(str);
                }

                // && binds tighter than ||, so a panel is added for 100 with a text view or for -1
                // or -2 in any case. With no text view (voice notes) a 100 adds an audio panel
                // instead.
                if (transferComplete != null && percentage == 100 || percentage == -1 || percentage == -2) {
                    if (!filePath.equals("")) {
                        // Error codes turn the panel into an error bubble; -2 also uses the
                        // "{@erro@}" prefix so the panel shows the name without resolving the
                        // file.
                        final boolean error = percentage == -1 || percentage == -2;
                        if (peerIndex != -1) {
                            // An overall percent of exactly 100 asks addClickablePanel to also
                            // load an ad after the panel.
                            addClickablePanel(peerIndex, fromServer, isWritten,
                                    percentage == -2 ? "{@erro@}" + filePath : "{@file@}" + filePath,
                                    error, percent == 100);
                        } else {
                            try {
                                // On the beginner screen the file goes into that activity's list
                                // instead of a chat panel.
                                A_beginner_transfer.activityRef.get().addFile(filePath, isWritten, !isWritten);
                            } catch (Exception ignored) {
                                // Activity may not be available
                            }
                        }
                    }
                } else if (percentage == 100) {
                    // Without progress views a finished file is a voice recording
                    addPanelContent(peerIndex, fromServer, isWritten,
                            "{@audio@}" + filePath, false, false, false);
                }
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "connection F_update_pgb");
        }
    }

    /** Adds a clickable panel to the chat of the given peer. */
    static void addClickablePanel(
            final int peerIndex,
            final boolean fromServer,
            final boolean isWritten,
            final String filePath,
            final boolean error,
            final boolean showAd) {
        // Same as addPanelContent with clickable always true.
        addPanelContent(peerIndex, fromServer, isWritten, filePath, error, true, showAd);
    }

    /**
     * Creates and appends a chat panel (bubble) to the peer's chat fragment.
     * Handles file, text, and audio panels, sets up popup menus, and optionally
     * shows an advertisement. If the chat fragment is not yet created, the panel
     * is stored in the pending panel of the peer.
     *
     * @param peerId       The client index.
     * @param isServerSide True if server-side connection; false for client-side.
     * @param isWritten    True if the file was sent by this device; false if received.
     * @param filePath     The file path or message string with prefix, e.g. "{@file@}/path/to/file".
     * @param error        True if this panel represents a failed transfer.
     * @param clickable    True to open a popup menu when the panel is clicked.
     * @param loadAd       True to load an advertisement after the panel is added.
     */
    static void addPanelContent(
            final int peerId,
            final boolean isServerSide,
            final boolean isWritten,
            final String filePath,
            final boolean error,
            final boolean clickable,
            final boolean loadAd) {
        try {
            // The fragment is looked up by the prefix + index tag; with no fragment or view the
            // panel is kept in the pending session.
            final String peerPrefix = isServerSide ? "s" : "c";
            final android.support.v4.app.Fragment fragment =
                    MainActivity.mainActivityRef.get().getSupportFragmentManager().findFragmentByTag(peerPrefix + peerId);

            // A fragment without a view cannot take panels yet, so it takes the pending path as
            // well.
            if (fragment != null && fragment.getView() != null) {
                final View view = fragment.getView();
                final LinearLayout container = (LinearLayout) view.findViewById(R.id.chat_ln_content);
                final ScrollView scrollView = (ScrollView) view.findViewById(R.id.chat_sv_content);
                final LayoutInflater inflater =
                        LayoutInflater.from(MainActivity.mainActivityRef.get().getApplicationContext());

                // ---------- Create the text panel view ----------
                TextView tv;
                // File, error and text panels use one inflated TextView chosen by direction and
                // error state; audio panels build their own layout below.
                if (!filePath.startsWith("{@audio@}")) {
                    if (!error) {
                        if (isWritten) {
                            tv = (TextView) inflater.inflate(R.layout.chat_bubble_send, container, false);
                        } else {
                            tv = (TextView) inflater.inflate(R.layout.chat_bubble_recv, container, false);
                        }
                    } else if (isWritten) {
                        tv = (TextView) inflater.inflate(R.layout.chat_bubble_error_send, container, false);
                    } else {
                        tv = (TextView) inflater.inflate(R.layout.chat_bubble_error_recv, container, false);
                    }
                } else {
                    tv = null;
                }

                // ---------- Popup menu for file panels ----------
                if (clickable && (!error || isWritten)) {
                    // Received error panels get no menu, because the file they name was not saved.
                    final TextView finalPanela = tv;
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final android.support.v7.widget.PopupMenu popup = new android.support.v7.widget.PopupMenu(
                                    MainActivity.mainActivityRef.get(), finalPanela);
                            popup.getMenuInflater().inflate(R.menu.file_rcv, popup.getMenu());
                            // Menu item 4 is hidden for file panels; text panels show only that
                            // item.
                            popup.getMenu().getItem(4).setVisible(false);
                            popup.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public final boolean onMenuItemClick(final MenuItem menuItem) {
                                    // The panel's tag holds the file path or document URI string
                                    // set further down.
                                    final String tag = (String) finalPanela.getTag();
                                    final File f2 = new File(tag);
                                    final android.support.v4.provider.DocumentFile df = SafUtils.fromUriString(tag);
                                    boolean fileExists = f2.exists();
                                    String caminho;

                                    // If the file doesn't exist locally, try resolving via SAF
                                    if (!fileExists && df != null) {
                                        // If the path is not a local file, it is tried as a SAF
                                        // document, and its last URI segment is turned into a
                                        // volume path for scanning and playback.
                                        caminho = SafUtils.resolveVolumePath(df.getUri().getLastPathSegment());
                                        fileExists = df.exists();
                                        if (caminho == null) {
                                            caminho = tag;
                                        }
                                    } else {
                                        caminho = tag;
                                    }

                                    // A file that has been moved or deleted makes any menu choice
                                    // remove its panel.
                                    if (!fileExists) {
                                        // File was moved or deleted — remove the panel
                                        container.removeView(finalPanela);
                                    } else if (menuItem.getItemId() == R.id.item0) {
                                        // Delete option
                                        final android.support.v7.app.AlertDialog.Builder d_builder =
                                                new android.support.v7.app.AlertDialog.Builder(MyApplication.foregroundActivity.get());
                                        final View dialogLayout = MyApplication.foregroundActivity.get()
                                                .getLayoutInflater()
                                                .inflate(R.layout.alert_dialog_confirm, null);
                                        final Button dialogButtonOK = (Button) dialogLayout.findViewById(R.id.btt_ok);
                                        final Button dialogButtonNo = (Button) dialogLayout.findViewById(R.id.btt_no);
                                        d_builder.setView(dialogLayout);
                                        final android.support.v7.app.AlertDialog dialog = d_builder.create();
                                        final String finalCaminho = caminho;
                                        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View v23) {
                                                // For a local file the media scanner is asked for
                                                // the content URI first. The entry is deleted
                                                // through the content resolver, then the file
                                                // itself, and the panel is removed.
                                                if (df == null) {
                                                    // File-system deletion: scan first, then delete
                                                    if (!f2.exists()) {
                                                        return;
                                                    }
                                                    try {
                                                        // If scanning throws, the panel is still removed;
                                                        // the file remains.
                                                        MediaScannerConnection.scanFile(
                                                                MyApplication.instance,
                                                                new String[]{f2.getAbsolutePath()},
                                                                null,
                                                                new MediaScannerConnection.OnScanCompletedListener() {
                                                                    @Override
                                                                    public void onScanCompleted(final String path, final Uri uri) {
                                                                        MyApplication.instance.getContentResolver()
                                                                                .delete(uri, null, null);
                                                                        AppUtils.runOnMainThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                container.removeView(finalPanela);
                                                                            }
                                                                        });
                                                                        try {
                                                                            if (f2.exists()) {
                                                                                f2.delete();
                                                                            }
                                                                        } catch (Exception ignored) {
                                                                        }
                                                                    }
                                                                });
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        try {
                                                            AppUtils.runOnMainThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    container.removeView(finalPanela);
                                                                }
                                                            });
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                } else {
                                                    // SAF-based deletion
                                                    try {
                                                        // For a SAF document the document is deleted first,
                                                        // then its resolved path is scanned so its media
                                                        // entry can be removed. The panel is removed in any
                                                        // case.
                                                        if (df.exists() && df.delete()) {
                                                            MediaScannerConnection.scanFile(
                                                                    MyApplication.instance,
                                                                    new String[]{finalCaminho},
                                                                    null,
                                                                    new MediaScannerConnection.OnScanCompletedListener() {
                                                                        @Override
                                                                        public void onScanCompleted(final String path, final Uri uri) {
                                                                            MyApplication.instance.getContentResolver()
                                                                                    .delete(uri, null, null);
                                                                            AppUtils.runOnMainThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    container.removeView(finalPanela);
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                        }
                                                        AppUtils.runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                container.removeView(finalPanela);
                                                            }
                                                        });
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                                dialog.dismiss();
                                            }
                                        });
                                        dialogButtonNo.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View v23) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show();
                                    } else if (menuItem.getItemId() == R.id.item1) {
                                        // File size
                                        if (df == null) {
                                            // The size toast uses the local file's length or the
                                            // document's length, depending on how the path was
                                            // resolved.
                                            Toast.makeText(MyApplication.instance,
                                                    AppUtils.formatFileSize(f2.length()),
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(MyApplication.instance,
                                                    AppUtils.formatFileSize(df.length()),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (menuItem.getItemId() == R.id.item2) {
                                        // Play or show depending on the file type
                                        final int icone = FileBrowserFragment.iconForPath(caminho);
                                        // The open action picks the viewer by the icon that
                                        // FileBrowserFragment gives the path: audio player, video
                                        // fragment or image dialog.
                                        if (icone == R.drawable.file_audio
                                                || icone == R.drawable.file_audio_unsoport) {
                                            if (Build.VERSION.SDK_INT >= 10) {
                                                try {
                                                    // The audio player gets title and type when the
                                                    // audio list knows the file; otherwise, or on error,
                                                    // only the path.
                                                    final TransferItem item = AudioFragment.findAudioByPath(caminho);
                                                    if (item != null) {
                                                        AudioPlayerDialog.newInstance(caminho, item.title, item.type)
                                                                .show(MainActivity.mainActivityRef.get().getSupportFragmentManager().beginTransaction(), "cee");
                                                    } else {
                                                        AudioPlayerDialog.newInstance(caminho)
                                                                .show(MainActivity.mainActivityRef.get().getSupportFragmentManager().beginTransaction(), "cee");
                                                    }
                                                } catch (Exception ex) {
                                                    AudioPlayerDialog.newInstance(caminho)
                                                            .show(MainActivity.mainActivityRef.get().getSupportFragmentManager().beginTransaction(), "cee");
                                                }
                                            } else {
                                                AudioPlayerDialog.newInstance(caminho)
                                                        .show(MainActivity.mainActivityRef.get().getSupportFragmentManager().beginTransaction(), "cee");
                                            }
                                        } else if (icone == R.drawable.video
                                                || icone == R.drawable.video_unsuport) {
                                            // Video opens as a full fragment on the back stack, so
                                            // Back closes it.
                                            final android.support.v4.app.FragmentTransaction t2 = MainActivity.mainActivityRef.get().getSupportFragmentManager().beginTransaction();
                                            final VideoDialogFragment player = VideoDialogFragment.newInstance(caminho);
                                            t2.add(R.id.frameLayout_main, player, "display");
                                            t2.show(player);
                                            t2.addToBackStack((String) null);
                                            t2.commit();
                                        } else if (icone == R.drawable.file_picture) {
                                            ImageViewDialog.newInstance(caminho)
                                                    .show(MainActivity.mainActivityRef.get().getSupportFragmentManager().beginTransaction(), "ce");
                                        }
                                    } else if (menuItem.getItemId() == R.id.item3) {
                                        // Open with another app (APK install, etc.)
                                        AppUtils.openFile(MainActivity.mainActivityRef.get(), caminho);
                                    }
                                    return false;
                                }
                            });

                            // Show/hide menu items based on file type
                            final String caminho = (String) finalPanela.getTag();
                            // The open item stays visible only for pictures, videos and audio.
                            final int icone = FileBrowserFragment.iconForPath(caminho);
                            if (icone != R.drawable.file_picture
                                    && icone != R.drawable.video
                                    && icone != R.drawable.video_unsuport
                                    && icone != R.drawable.file_audio
                                    && icone != R.drawable.file_audio_unsoport) {
                                popup.getMenu().getItem(2).setVisible(false);
                            }

                            // For APK files the open-with item is relabelled as install.
                            if (caminho.endsWith(".apk") || caminho.endsWith(".APK")) {
                                popup.getMenu().getItem(3).setTitle(R.string.install);
                            }
                            popup.show();
                        }
                    });
                }

                // ---------- Populate the panel content based on message type ----------
                if (filePath.startsWith("{@file@}") || filePath.startsWith("{@erro@}")) {
                    // File panel or error panel
                    String fileString = filePath.substring(8);
                    // Both "{@file@}" and "{@erro@}" are 8 characters long, so substring(8) strips
                    // either and the tag keeps the bare path or URI.
                    tv.setTag(fileString);
                    if (!error) {
                        final File fxx = new File(fileString);
                        // Sent APKs show the app label; other files show their name, or the SAF
                        // document's display name when the path is not a local file.
                        if (isWritten && fileString.endsWith(".apk")) {
                            // Show the app label instead of the APK file name
                            final String label = ApkFragment.getAppLabel(fileString);
                            if (label != null) {
                                fileString = label + ".apk";
                            }
                        } else if (fxx.exists()) {
                            fileString = fxx.getName();
                        } else {
                            fileString = SafUtils.fromUriString(fileString).getName();
                        }
                        tv.setText(fileString);
                    } else {
                        // Error panels show the path text as given, without checking the file.
                        tv.setText(fileString);
                    }
                } else if (filePath.startsWith("msg")) {
                    // Text message panel
                    tv.setText(filePath.substring(3));
                    // Offer copying the text to the clipboard
                    if (Build.VERSION.SDK_INT >= 11) {
                        // Text panels get a copy menu: items 0 to 3 are hidden and any remaining
                        // choice copies the text to the clipboard.
                        final TextView textFinal = tv;
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                final android.support.v7.widget.PopupMenu popup = new android.support.v7.widget.PopupMenu(
                                        MainActivity.mainActivityRef.get(), textFinal);
                                popup.getMenuInflater().inflate(R.menu.file_rcv, popup.getMenu());
                                popup.getMenu().getItem(0).setVisible(false);
                                popup.getMenu().getItem(1).setVisible(false);
                                popup.getMenu().getItem(2).setVisible(false);
                                popup.getMenu().getItem(3).setVisible(false);
                                popup.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public final boolean onMenuItemClick(final MenuItem item) {
                                        try {
                                            ((ClipboardManager) MyApplication.instance
                                                    .getSystemService(Context.CLIPBOARD_SERVICE))
                                                    .setPrimaryClip(ClipData.newPlainText("TorteTix", textFinal.getText()));
                                        } catch (Exception ignored) {
                                        }
                                        return false;
                                    }
                                });
                                popup.show();
                            }
                        });
                    }
                } else if (filePath.startsWith("{@audio@}")) {
                    // Audio panel
                    final RelativeLayout layout;
                    // Audio panels use send or receive layouts; the Boolean tag starts as false.
                    if (isWritten) {
                        layout = (RelativeLayout) inflater.inflate(R.layout.chat_bubble_audio_send, container, false);
                    } else {
                        layout = (RelativeLayout) inflater.inflate(R.layout.chat_bubble_audio_recv, container, false);
                    }
                    layout.setTag(Boolean.valueOf(false));

                    final SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seekBar);
                    final ImageView imvButton = (ImageView) layout.findViewById(R.id.iv_play);
                    final TextView tvime = (TextView) layout.findViewById(R.id.tv_info);

                    AppUtils.setVectorImage(imvButton, R.drawable.ic_play_arrow_24dp);

                    // A path that gives no URI, or media that MediaPlayer cannot open, leaves the
                    // method without adding a panel.
                    final Uri u = SafUtils.toFileUri(filePath.replace("{@audio@}", ""));
                    if (u == null) {
                        return;
                    }

                    final MediaPlayer player = MediaPlayer.create(MyApplication.instance, u);
                    if (player == null) {
                        return;
                    }

                    // Duration in milliseconds, shown as mm:ss. UTC keeps the time zone offset
                    // out: 75000 ms shows "01:15".
                    final int dursulong = player.getDuration();
                    final SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    tvime.setText(sdf.format(new Date(dursulong)));

                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(final MediaPlayer mp) {
                            // When playback ends, the player rewinds and the bar and time text
                            // reset to the full length.
                            player.seekTo(0);
                            seekBar.setProgress(0);
                            tvime.setText(sdf.format(new Date(dursulong)));
                        }
                    });

                    // Track the MediaPlayer for cleanup on activity close
                    if (MainActivity.isActivityAlive()) {
                        // Each player is added to the activity's list, created on first use, so it
                        // can be released when the activity closes.
                        if (MainActivity.mainActivityRef.get().mediaPlayers == null) {
                            MainActivity.mainActivityRef.get().mediaPlayers = new ArrayList<>();
                        }
                        MainActivity.mainActivityRef.get().mediaPlayers.add(player);
                    }

                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(final MediaPlayer mp) {
                        }
                    });

                    // Play/pause button
                    imvButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            try {
                                // The button toggles playback; starting also starts the shared
                                // timer that moves the seek bar and time text.
                                if (player.isPlaying()) {
                                    player.pause();
                                } else {
                                    player.start();
                                    AudioPlayerDialog.startProgressTimer(player, seekBar, tvime, imvButton);
                                }
                            } catch (Exception e) {
                                MyApplication.reportException(e, "PlayChat_audio");
                            }
                        }
                    });

                    // SeekBar scrubbing
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                            if (fromUser) {
                                try {
                                    // Bar positions run 0 to 100 and are scaled to milliseconds:
                                    // progress 25 on a 60000 ms clip seeks to 15000.
                                    player.seekTo(player.getDuration() * progress / 100);
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(final SeekBar bar) {
                        }

                        @Override
                        public void onStopTrackingTouch(final SeekBar bar) {
                        }
                    });
                    container.addView(layout);
                }

                // ---------- Add the text panel to the chat container ----------
                if (!filePath.startsWith("{@audio@}")) {
                    // The text panel is added here for every kind except audio, which added its
                    // own layout above.
                    container.addView(tv);
                }

                // Scroll to the bottom after a short delay to allow layout measurement
                AppUtils.runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolling waits 200 ms so the new panel is laid out before the height is
                        // read.
                        scrollView.scrollTo(0, container.getHeight() - 1);
                    }
                }, 200L);

                // ---------- Optionally show an advertisement ----------
                if (loadAd && ServiceTorteTix.hotspotManager.isOnline()) {
                    // An ad is loaded only when asked and when ServiceTorteTix.hotspotManager
                    // reports online.
                    loadAds(0, scrollView, container);
                }
            } else if (pendingPanels != null) {
                // Chat fragment not yet created — keep the panel for later
                for (TransferSession session : pendingPanels) {
                    // Panels wait in the pending session, split by direction, until the chat
                    // fragment is created.
                    if (session.peerIndex == peerId && session.serverSide == isServerSide) {
                        final TransferSession.PendingPanel data = new TransferSession.PendingPanel();
                        data.content = filePath;
                        data.error = error;
                        data.clickable = clickable;
                        if (isWritten) {
                            session.sentPanels.add(data);
                        } else {
                            session.receivedPanels.add(data);
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "connection F_add_panel_to_flp");
        }
    }

    /**
     * Loads and displays an advertisement in the chat panel (Facebook Audience Network
     * or Google AdMob).
     *
     * @param loadMethode 0 = check the remote configuration first, 2 = skip Facebook
     *                    (used after a Facebook "no fill" error).
     * @param scroll      The ScrollView to scroll after the ad loads.
     * @param parent      The LinearLayout to which the ad view is added.
     */
    static void loadAds(final int loadMethode, final ScrollView scroll, final LinearLayout parent) {
        // tryFB chooses between the com.facebook.ads native ad and the gms NativeExpressAdView
        // below.
        boolean tryFB = true;

        // Determine whether ads should be loaded based on the remote config
        if (loadMethode == 0) {
            if (ServiceTorteTix.remoteConfig != null) {
                // With remote configuration, the screen height picks which settings apply: large
                // screens check ads_user_window and ads_user_window_fb, small screens
                // ads_user_window_small.
                if (MyApplication.screenSize.y >= ServiceTorteTix.remoteConfig.getLong(
                        "ads_main_size", "configns:firebase")) {
                    if (!ServiceTorteTix.remoteConfig.getBoolean("ads_user_window", "configns:firebase")) {
                        return;
                    }
                    // On large screens the remote flag decides whether the com.facebook.ads ad is
                    // tried first.
                    tryFB = ServiceTorteTix.remoteConfig.getBoolean("ads_user_window_fb", "configns:firebase");
                } else if (!ServiceTorteTix.remoteConfig.getBoolean("ads_user_window_small", "configns:firebase")) {
                    return;
                }
            } else if (!ServiceTorteTix.playServicesAvailable
                    && !MyApplication.instance.getResources().getBoolean(R.bool.ads_user_window)) {
                return;
            }
        }

        // Method 2 comes back from the com.facebook.ads error handler and goes straight to the gms
        // ad.
        if (loadMethode == 2) {
            tryFB = false;
        }

        // ---- Facebook Audience Network ----
        if (Build.VERSION.SDK_INT >= 15 && tryFB) {
            // The com.facebook.ads path needs API level 15 and AppUtils.isAdsFacebookEnabled; if
            // that check fails, no ad is loaded at all.
            if (AppUtils.isAdsFacebookEnabled()) {
                final com.facebook.ads.NativeAd fbAd =
                        new com.facebook.ads.NativeAd(MainActivity.mainActivityRef.get(), "YOUR_FACEBOOK_PLACEMENT_ID");
                fbAd.setAdListener(new com.facebook.ads.AdListener() {
                    @Override
                    public void onError(com.facebook.ads.Ad failedAd, final com.facebook.ads.AdError adError) {
                        // No fill on Facebook — fall back to AdMob
                        try {
                            // Only this error code retries with method 2; other errors show
                            // nothing.
                            if (adError.getErrorCode() == 1001) {
                                loadAds(2, scroll, parent);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onAdLoaded(com.facebook.ads.Ad loadedAd) {
                        // Facebook ad loaded successfully — display it
                        try {
                            final Context context = MainActivity.mainActivityRef.get();
                            // The loaded ad is rendered at its fixed height type, centred with 30
                            // dp margins above and below.
                            final View adView = com.facebook.ads.NativeAdView.render(context, fbAd, com.facebook.ads.NativeAdView.Type.HEIGHT_300);
                            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.gravity = Gravity.CENTER;
                            params.setMargins(0, MainActivity.dpToPixel(30), 0, MainActivity.dpToPixel(30));
                            adView.setLayoutParams(params);
                            parent.addView(adView);
                            AppUtils.runOnMainThreadDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, parent.getHeight() - 1);
                                }
                            }, 200L);
                            // The activity is told an ad is visible so it can update its ad
                            // layout.
                            MainActivity.mainActivityRef.get().adVisible = true;
                            MainActivity.mainActivityRef.get().updateAdVisibility();
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onAdClicked(final com.facebook.ads.Ad arg0) {
                        MyApplication.trackEvent("Facebook", "After FT", arg0.getPlacementId(), -1L);
                    }
                });
                fbAd.loadAd();
            }
        } else {
            // ---- Google AdMob ----
            final String adId;
            // The ad unit is chosen by comparing screen height with the ads_main_size resource.
            if (MyApplication.screenSize.y >= MyApplication.instance.getResources()
                    .getInteger(R.integer.ads_main_size)) {
                adId = "YOUR_ADMOB_UNIT_ID_LARGE";
            } else {
                adId = "YOUR_ADMOB_UNIT_ID_SMALL";
            }

            final int xSize = MyApplication.screenSize.x;
            final int ySize = MyApplication.screenSize.y;

            final com.google.android.gms.ads.NativeExpressAdView adView =
                    new com.google.android.gms.ads.NativeExpressAdView(MainActivity.mainActivityRef.get());
            // The view stays hidden until onAdLoaded, so a failed load leaves no empty gap.
            adView.setVisibility(View.GONE);
            adView.setAdUnitId(adId);

            // Choose ad size based on screen size
            int adWidth = 280;
            // Width is 280 by default, 350 when the screen x size is at least 350, or the x size
            // itself in between: 320 gives 320.
            if (xSize >= 350) {
                adWidth = 350;
            } else if (xSize >= 280) {
                adWidth = xSize;
            }
            // Height is 300, or 400 when the screen y size is at least 1000.
            int adHeight = 300;
            if (ySize >= 1000) {
                adHeight = 400;
            }
            adView.setAdSize(new com.google.android.gms.ads.AdSize(adWidth, adHeight));

            final LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lpView.gravity = Gravity.CENTER;
            lpView.setMargins(0, MainActivity.dpToPixel(30), 0, MainActivity.dpToPixel(30));
            adView.setLayoutParams(lpView);
            // The view is added before loading; the listener only switches its visibility.
            parent.addView(adView);

            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(final int cód) {
                    super.onAdFailedToLoad(cód);
                    try {
                        // Ad failed to load — keep the view hidden
                        adView.setVisibility(View.GONE);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onAdLoaded() {
                    // Ad loaded successfully — show the view
                    try {
                        super.onAdLoaded();
                        adView.setVisibility(View.VISIBLE);
                        AppUtils.runOnMainThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    scroll.scrollTo(0, parent.getHeight() - 1);
                                } catch (Exception ignored) {
                                }
                            }
                        }, 200L);
                        // As with the other network, a loaded ad marks the activity as showing an
                        // ad.
                        MainActivity.mainActivityRef.get().adVisible = true;
                        MainActivity.mainActivityRef.get().updateAdVisibility();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    MyApplication.trackEvent("Google", "After FT", adView.getAdUnitId(), -1L);
                }
            });
            // Loading starts after the listener is attached, so no callback is missed.
            adView.loadAd(new AdRequest.Builder().build());

        }
    }

    /**
     * Returns the peer info (device name, OS icon code, state) for the given peer,
     * read from the chat fragment's arguments if available, or from the pending panel.
     *
     * @param peerId       The client index.
     * @param isServerSide True if resolving from a server-side connection.
     * @return The peer info, or null if not found.
     */
    static TransferModels.ChunkHeader getPeerInfo(final int peerId, final boolean isServerSide) {
        try {
            // The fragment arguments are the main source; a pending session is the fallback before
            // the fragment exists.
            final String prefix = isServerSide ? "s" : "c";
            final android.support.v4.app.Fragment fragment =
                    MainActivity.mainActivityRef.get().getSupportFragmentManager().findFragmentByTag(prefix + peerId);
            if (fragment != null) {
                // Chat fragment exists — read info from its arguments
                final TransferModels.ChunkHeader peerHeader = new TransferModels.ChunkHeader();
                final Bundle bundle = fragment.getArguments();
                peerHeader.name = bundle.getString("F_Peer");
                // Missing keys default to state 1 (connected), icon 1 and sentImplicit false.
                peerHeader.state = bundle.getShort("state", (short) 1);
                peerHeader.iconType = bundle.getShort("img_type", (short) 1);
                peerHeader.sentImplicit = bundle.getBoolean("sended_implicit", false);
                return peerHeader;
            }
            // With pendingPanels null and no fragment, the method falls through to the final null.
            if (pendingPanels != null) {
                // Chat fragment not yet created — read info from the pending session
                for (TransferSession session : pendingPanels) {
                    if (session.peerIndex == peerId && session.serverSide == isServerSide) {
                        final TransferModels.ChunkHeader peerHeader = new TransferModels.ChunkHeader();
                        peerHeader.name = session.peerName;
                        peerHeader.iconType = session.iconType;
                        // A pending session reports connected as state 1, disconnected as 0,
                        // matching the fragment's "state" argument.
                        peerHeader.state = session.connected ? (short) 1 : (short) 0;
                        // Pending peers always read as not yet sent to, so sendImplicitFiles may
                        // offer them.
                        peerHeader.sentImplicit = false;
                        return peerHeader;
                    }
                }
                // null means the slot has neither fragment nor pending session, for example a
                // freed index.
                return null;
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "connection F_get_perInfo");
        }
        return null;
    }

    /**
     * Notifies the system media scanner about newly written files so they appear
     * in the gallery and file manager.
     *
     * @param fileNames The file paths to register with the media scanner.
     */
    static void scanFiles(final String[] fileNames) {
        try {
            // A null MIME type list lets the scanner infer types from the file names; errors are
            // ignored.
            MediaScannerConnection.scanFile(MyApplication.instance, fileNames, null, null);
        } catch (Exception ignored) {
        }
    }

    /** The first "-N" variant of an existing file's path that is free: a.txt gives a-1.txt, then a-2.txt. */
    static String freePath(final String path, final String extension) {
        // The extension must be the exact suffix of path; an empty extension puts the number at
        // the end, as in "notes-1".
        int index = 1;
        while (true) {
            // Each attempt rebuilds the name from the original path, so "-1" and "-2" are not
            // stacked.
            final String testPath = path.substring(0, path.length() - extension.length()) + "-" + index + extension;
            if (!new File(testPath).exists()) {
                return testPath;
            }
            index++;
        }
    }

    /** The sub-folder of easy mode's folder that a file with this extension is put in. */
    static String typeFolder(final String extension) {
        // The folder follows the icon that FileBrowserFragment gives the extension: pictures,
        // audio, video and APK icons pick their folders, everything else "Files".
        final int folderIndex = FileBrowserFragment.iconForExtension(extension);
        if (folderIndex == R.drawable.file_picture) {
            return "Pictures";
        } else if (folderIndex == R.drawable.file_audio || folderIndex == R.drawable.file_audio_unsoport) {
            return "Audios";
        } else if (folderIndex == R.drawable.video || folderIndex == R.drawable.video_unsuport) {
            return "Videos";
        } else if (folderIndex == R.drawable.file_apk) {
            return "Apps";
        } else {
            return "Files";
        }
    }

    /**
     * Returns true if the relative path contains a ".." segment.
     */
    static boolean hasParentSegment(final String path) {
        // The split accepts both '/' and '\', so "a/../b" and "a\..\b" both return true, while
        // "a..b" does not.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

}
