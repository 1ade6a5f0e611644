/*
 * Shows one chat room with a connected peer and turns its controls into socket messages, file
 * sends and short voice recordings. newInstance packs the peer's slot index, side (server or
 * client), image type and version into arguments, which onCreate unpacks into fields that every
 * handler later uses to address SocketTransfer and to gate features. onCreateView builds the view
 * once and hands the same view back on later calls, since the instance is retained. onViewCreated
 * then replays any pending session state for the same index and side. toggleRecording runs the
 * voice recorder as a start/stop pair and shares the volatile recorder field with a background
 * timer thread that ends when that field changes.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

public final class ChatPeerFragment extends Fragment {

    /**
     * Inflated once in onCreateView and kept across view recreation. toggleRecording and the
     * settings menu also look up child views through it, so they need onCreateView to have run
     * first.
     */
    View rootView;
    public String peerName;
    /**
     * isServer and index together select the connection slot: every SocketTransfer call, the
     * pending-session match and the popup's connection check take both. continueTransfer starts
     * true and is flipped only by settings item 0.
     */
    boolean isServer,continueTransfer;
    int index;
    short imgType;
    /**
     * chatEnabled and pptEnabled start false and mirror the check state of the chat and ppt menu
     * items. menuEnabled starts true; while it is false, those two items keep their current state
     * instead of toggling.
     */
    boolean chatEnabled, pptEnabled, menuEnabled;
    boolean sending;
    boolean autoOpened;
    /**
     * Taken from the arguments; a finished voice recording is sent only when it is at least 26,
     * and otherwise a toast is shown.
     */
    int version;

    /**
     * Volatile because the timer thread started in toggleRecording polls it from another thread. A
     * null here means no take is in progress.
     */
    private volatile MediaRecorder recorder;
    /**
     * Absolute path of the current take. It is written when recording starts and read when it
     * stops, to send or delete the file.
     */
    String recordPath;

    /**
     * Builds the fragment through its argument bundle rather than through constructor parameters.
     * The keys written here must match those read in onCreate.
     */
    public static ChatPeerFragment newInstance(String peerName, int index, boolean isServer, short image_type,
                                               short state, int version) {
        ChatPeerFragment chatPeerFragment = new ChatPeerFragment();

        Bundle args = new Bundle();
        args.putString("F_Peer", peerName);
        args.putInt("index", index);
        args.putBoolean("servior", isServer);
        args.putShort("img_type", image_type);
        args.putShort("state", state);
        args.putInt("version", version);

        chatPeerFragment.setArguments(args);
        return chatPeerFragment;
    }

    /**
     * Sets defaults for fields that are not taken from the arguments. onCreate overwrites
     * peerName, index, isServer, imgType and version when arguments exist.
     */
    public ChatPeerFragment() {
        super();
        continueTransfer = true;
        chatEnabled = pptEnabled = false;
        menuEnabled = true;
        sending = false;
        version = 0;
        recorder = null;
        recordPath = "";
    }

    /**
     * Copies the arguments into fields; without arguments they keep their defaults, so index is 0
     * and isServer is false. Retaining the instance keeps rootView and the recorder fields alive
     * across activity recreation.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            peerName = args.getString("F_Peer");
            index = args.getInt("index");
            isServer = args.getBoolean("servior");
            imgType = args.getShort("img_type");
            version = args.getInt("version");
        }

        setRetainInstance(true);
    }

    /**
     * Stops a take in progress when the fragment pauses and sends it, because finish is true. Any
     * exception, including one from super.onPause, is swallowed.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public final void onPause() {
        try {
            super.onPause();

            if (recorder != null)
                toggleRecording(false, true);
        }
        catch (Exception e) {
            // nothing to do
        }
    }

    /**
     * Sets retain again once the activity exists; the flag was already set in onCreate.
     */
    @Override
    public final void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);

        setRetainInstance(true);
    }

    /**
     * Returns the cached view when there is one. Otherwise it inflates the layout and wires every
     * listener once, capturing final view references for use inside the listeners. Any exception
     * is reported, shown as a message and turned into a null return, which leaves the fragment
     * without a view.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // reuse the already inflated view
            if (rootView != null) {
                // A view can have only one parent, so the cached view is detached from its old
                // container before the framework adds it again. Adding it while still attached
                // would throw.
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null)
                    parent.removeView(rootView);
                return rootView;
            }

            // Inflated without a parent and not attached, since the framework attaches the
            // returned view itself.
            rootView = inflater.inflate(R.layout.chat_peer, null, false);

            final TextView tv_chat_peer_name = (TextView) rootView.findViewById(R.id.chat_peer_name);
            tv_chat_peer_name.setText(peerName);

            final ImageButton chat_ib_settings = (ImageButton) rootView.findViewById(R.id.chat_ib_settings);

            final RelativeLayout rl_chat_msg = (RelativeLayout) rootView.findViewById(R.id.rl_chat_msg); // send msg layout
            final View ll_ppt = rootView.findViewById(R.id.ll_ppt);
            final ImageButton chat_ib_send_msg = (ImageButton) rl_chat_msg.findViewById(R.id.chat_ib_send_msg);
            final EditText edt_chat = (EditText) rl_chat_msg.findViewById(R.id.edt_chat);

            // The send button doubles as a microphone button only on SDK 10 or later with imgType
            // 1. In every other case it starts hidden and becomes visible only while the field
            // holds text.
            if (Build.VERSION.SDK_INT < 10 || imgType != 1) {
                chat_ib_send_msg.setVisibility(View.GONE);
                AppUtils.setVectorImage(chat_ib_send_msg, R.drawable.ic_send_mycolor_24dp);
            }

            edt_chat.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String s2 = edt_chat.getText().toString();

                    // The icon is switched only when text first appears in an empty field, typed
                    // or pasted, not on every keystroke.
                    if (s2.length() > 0) {
                        // s2.length() - count + before is the length before this change. Typing
                        // "a" into an empty field gives 1 - 1 + 0 = 0, so the icon switches.
                        // Typing "b" after it gives 2 - 1 + 0 = 1, so nothing is done. Pasting
                        // "hello" into an empty field gives 5 - 5 + 0 = 0.
                        if (s2.length() - count + before == 0) {
                            chat_ib_send_msg.setVisibility(View.VISIBLE);
                            AppUtils.setVectorImage(chat_ib_send_msg, R.drawable.ic_send_mycolor_24dp);
                        }
                    }
                    else {
                        // When the field is emptied, the button goes back to the microphone icon
                        // where recording is allowed, or disappears otherwise, matching the start
                        // state set above.
                        if (Build.VERSION.SDK_INT >= 10 && imgType == 1) {
                            AppUtils.setVectorImage(chat_ib_send_msg, R.drawable.ic_mic_24dp);
                        }
                        else
                            chat_ib_send_msg.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            chat_ib_send_msg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // With text in the field the button sends a chat message; with an empty field
                    // it starts a voice recording instead.
                    if (edt_chat.getText().length() > 0) {
                        // The "msg" prefix is part of both the sent text and the panel entry. The
                        // field is cleared at once so the same text is not sent again by a second
                        // tap.
                        final String msg = "msg" + edt_chat.getText().toString();
                        edt_chat.setText("");

                        // The socket write runs on a new thread so the main thread does not wait
                        // on it. The entry is added to the panel, back on the main thread, only if
                        // sendToSocket returns true, so a failed send leaves no entry.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (SocketTransfer.sendToSocket(index, isServer, msg))
                                    AppUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SocketTransfer.addPanelContent(index, isServer,
                                                    true, msg, false, false, false);
                                        }
                                    });
                            }
                        }).start();
                    }
                    else {
                        MainActivity.hideKeyboard();

                        toggleRecording(true, true);

                        // Finish and cancel listeners are attached each time a take starts,
                        // replacing earlier ones. Finish stops and sends the take; cancel stops
                        // and deletes it.
                        rootView.findViewById(R.id.ib_finish_record).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                toggleRecording(false, true);
                            }
                        });

                        rootView.findViewById(R.id.ib_cancel_record).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                toggleRecording(false, false);
                            }
                        });
                    }
                }
            });

            // One popup is built per view and reused on every tap, so the check and enabled states
            // it holds carry over between taps.
            final PopupMenu popup = new PopupMenu(getActivity(), chat_ib_settings);
            popup.getMenuInflater().inflate(R.menu.chat_settings, popup.getMenu());

            // checked at start
            MenuItem item0 = popup.getMenu().getItem(0);
            item0.setChecked(continueTransfer);

            final ChatPeerFragment fragment = ChatPeerFragment.this;
            chat_ib_settings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The item listener is set again on every tap of the settings button, each one
                    // replacing the last, so only one is ever active. Every branch returns false.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            if (menuItem.getItemId() == R.id.chat_settings_item0) {
                                MyApplication.trackEvent("Features", "Continue Transfer", "", -1L);
                                // The flag and its check mark are flipped together, so the mark
                                // shown on the next tap matches the flag.
                                continueTransfer = !continueTransfer;

                                // check item each time.
                                menuItem.setChecked(continueTransfer);
                            }
                            else if (menuItem.getItemId() == R.id.chat_settings_item1) {
                                MyApplication.trackEvent("Features", "Clear Windows", "", -1L);
                                final LinearLayout ln_content = (LinearLayout) rootView.findViewById(R.id.chat_ln_content);
                                // Clears only the views in the content layout; no other session
                                // state changes here.
                                ln_content.removeAllViews();
                            }
                            else if (menuItem.getItemId() == R.id.chat_settings_item2) {

                                try {
                                    // Leaving the room runs these steps in order: the activity
                                    // handles back first, the fragment is removed with a slide-up
                                    // animation, its row is taken out of the friends layout, and
                                    // the socket is disposed. All steps share one try, so an
                                    // exception silently skips every later step.
                                    MainActivity.mainActivityRef.get().onBackPressed();

                                    final FragmentTransaction ft = MainActivity.mainActivityRef.get().
                                            getSupportFragmentManager().beginTransaction();

                                    ft.setCustomAnimations(R.anim.slide_up, 0);

                                    ft.remove((Fragment) fragment);
                                    ft.commit();

                                    // removes the chat peer layout from the top level layout.
                                    String cT = isServer ? "s" : "c";
                                    // The row is found by its tag, the side letter plus the slot
                                    // index: server slot 3 is "s3" and client slot 3 is "c3".
                                    RelativeLayout rl = ((RelativeLayout)FriendsFragment.contentLayout.get().findViewWithTag(cT + index));
                                    FriendsFragment.contentLayout.get().removeView(rl);

                                    SocketTransfer.disposeSocket(index, isServer);

                                    // hide keyboard when exit the chat room.
                                    MainActivity.hideKeyboard();
                                }
                                catch (Exception ignored) {
                                }
                            }
                            else if (menuItem.getItemId() == R.id.chat_settings_item3) { // message
                                MyApplication.trackEvent("Features", "Chat", "", -1L);

                                // With the menu disabled, the item is given back its stored state
                                // and the handler returns, so neither the flag nor the panel
                                // changes.
                                if (!menuEnabled) { // if menu is disabled
                                    menuItem.setChecked(chatEnabled);
                                    return false;
                                }

                                chatEnabled = !chatEnabled;
                                menuItem.setChecked(chatEnabled);

                                if (chatEnabled) {
                                    rl_chat_msg.setVisibility(View.VISIBLE);
                                }
                                else {
                                    // Turning chat off also ends any take in progress and discards
                                    // it, since finish is false. With no take running,
                                    // toggleRecording returns at once.
                                    toggleRecording(false, false);
                                    rl_chat_msg.setVisibility(View.GONE);
                                }
                            }
                            else if (menuItem.getItemId() == R.id.chat_settings_item4) { // ppt

                                MyApplication.trackEvent("Features", "PPT", "", -1L);

                                if (!menuEnabled) { // if menu is disabled
                                    menuItem.setChecked(pptEnabled);
                                    return false;
                                }

                                pptEnabled = !pptEnabled;
                                menuItem.setChecked(pptEnabled);

                                if (pptEnabled)
                                    ll_ppt.setVisibility(View.VISIBLE);
                                else
                                    ll_ppt.setVisibility(View.GONE);
                            }

                            return false;
                        }
                    });

                    // disable the menu ony
                    // when the user is no longer connected to this slot
                    if (isServer) {
                        // Items 0 to 3 are disabled when this slot has no client or channel. Only
                        // item 3 is re-enabled below, so once disabled, items 0 to 2 stay disabled
                        // for this popup.
                        if (FileTransferServer.clients[index] == null) {

                            popup.getMenu().getItem(0).setEnabled(false);
                            popup.getMenu().getItem(1).setEnabled(false);
                            popup.getMenu().getItem(2).setEnabled(false);
                            popup.getMenu().getItem(3).setEnabled(false); // disable when not connected
                        }
                    }
                    else {
                        if (ClientConnector.channels[index] == null) {

                            popup.getMenu().getItem(0).setEnabled(false);
                            popup.getMenu().getItem(1).setEnabled(false);
                            popup.getMenu().getItem(2).setEnabled(false);
                            popup.getMenu().getItem(3).setEnabled(false); // disable when not connected
                        }
                    }

                    // Item 3's state follows imgType alone and overrides the connection check
                    // above. For imgType 0, 2 and 3 it is enabled even with no connection; for 1
                    // or any other value it is disabled.
                    if (imgType == 0 || imgType == 2 || imgType == 3)
                        popup.getMenu().getItem(3).setEnabled(true);
                    else
                        popup.getMenu().getItem(3).setEnabled(false);

                    popup.show();
                }
            });

            final FloatingActionButton ib_send = (FloatingActionButton) rootView.findViewById(R.id.chat_ib_send);
            ib_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Opens the file picker for this slot, passing the index, side and type 0 as
                    // extras.
                    Intent i = new Intent(MainActivity.mainActivityRef.get(), A_FilePicker.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    i.putExtra("index", index);
                    i.putExtra("servidor", isServer);
                    i.putExtra("type", 0);

                    // On SDK 12 and later, the button is enlarged to 1.25 and shrunk back to 1
                    // over 200 ms, and the picker opens only when that animation ends. Older
                    // versions open it at once with no animation.
                    if (Build.VERSION.SDK_INT >= 12) {
                        ib_send.setScaleX(1.25f);
                        ib_send.setScaleY(1.25f);
                        final Intent i2 = i;
                        ib_send.animate().scaleX(1).scaleY(1).setDuration(200).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // Started through getActivity here, but through mainActivityRef on
                                // older versions.
                                getActivity().startActivity(i2);
                            }
                        });
                    }
                    else
                        MainActivity.mainActivityRef.get().startActivity(i);
                }
            });

            // back button functionality
            final LinearLayout ll_back = (LinearLayout) rootView.findViewById(R.id.ll_back);
            ll_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.hideKeyboard();
                    // Acts like the system back key, after hiding the keyboard.
                    MainActivity.mainActivityRef.get().onBackPressed();
                }
            });

            // PPT next and prev buttons
            View iv_ppt_next = rootView.findViewById(R.id.iv_ppt_next);
            iv_ppt_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Next and previous are sent as "{@ppt@}" followed by "next" or
                            // "back", each on its own thread. The send result is not checked and
                            // nothing is shown here.
                            SocketTransfer.sendToSocket(index, isServer, "{@ppt@}" + "next");
                        }
                    }).start();
                }
            });
            View iv_ppt_prev = rootView.findViewById(R.id.iv_ppt_previews);
            iv_ppt_prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SocketTransfer.sendToSocket(index, isServer, "{@ppt@}" + "back");
                        }
                    }).start();
                }
            });

            return rootView;
        } catch (Exception e) {
            MyApplication.reportException(e, "F_Peer onCreateView");
            MainActivity.showMessage("F_Peer onCreateView: " + e.toString());
            return null;
        }
    }

    /**
     * Restores state held for this slot while no view existed. It matches the first pending
     * session with the same index and side, puts its name, status, progress and panel entries back
     * onto the new view, then drops it from the pending list.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no pending list there is nothing to restore.
        if (SocketTransfer.pendingPanels == null) return;
        for (TransferSession t : SocketTransfer.pendingPanels)
        {
            if (t.peerIndex == index && t.serverSide == isServer)
            {
                TextView tv_name = (TextView) view.findViewById(R.id.chat_peer_name);
                TextView tv_info =  (TextView) view.findViewById(R.id.chat_tv_info);
                ProgressBar pgb_transfer = (ProgressBar) view.findViewById(R.id.pgb_transfer);
                FloatingActionButton ib_send = (FloatingActionButton) view.findViewById(R.id.chat_ib_send);

                tv_name.setText(t.peerName);
                // The icon type is stored as the name view's tag.
                tv_name.setTag(t.iconType);

                // A session that is not connected shows its name in red and hides the send button.
                if (!t.connected)
                {
                    tv_name.setTextColor(Color.RED);
                    ib_send.setVisibility(View.GONE);
                }

                if (t.transferring) {
                    pgb_transfer.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.rl_info).setVisibility(View.VISIBLE);
                    ib_send.setVisibility(View.GONE);

                    for (ClientSession session : SocketTransfer.activeTransfers) {
                        if (session.peerIndex == index && session.serverSide == isServer) {
                            // A progress thread is started only for the first active transfer with
                            // the same index and side.
                            new SocketTransfer.TransferProgressThread(new AtomicReference<>(session)).start();
                            break;
                        }
                    }
                }

                // Sent entries go in with true and received entries with false, as addPanelContent
                // filed them.
                for (TransferSession.PendingPanel entry : t.sentPanels)
                    SocketTransfer.addPanelContent(index, isServer, true,
                            entry.content, entry.error, entry.clickable, false);

                for (TransferSession.PendingPanel entry : t.receivedPanels)
                    SocketTransfer.addPanelContent(index, isServer, false,
                            entry.content, entry.error, entry.clickable, false);

                // Progress views are reattached to only one of the two threads, and sendThread wins
                // when both exist.
                if (t.sendThread != null) {
                    t.sendThread.progressView = tv_info;
                    t.sendThread.progressBar = pgb_transfer;
                } else if (t.receiveThread != null) {
                    t.receiveThread.progressView = tv_info;
                    t.receiveThread.progressBar = pgb_transfer;
                }

                // Removing the entry means it is replayed only once. The loop stops right after,
                // so iteration does not go on over the changed list.
                SocketTransfer.pendingPanels.remove(t);
                break;
            }
        }
    }

    /**
     * yes true starts a take and false stops the current one. On stop, finish decides whether the
     * file is sent (true) or deleted (false). It is called from the send button, the finish and
     * cancel buttons, onPause, the chat toggle, and the recorder's error and info listeners.
     */
    final void toggleRecording(boolean yes, boolean finish) {

        // Stopping with no take does nothing, so repeated stop calls from onPause, the chat toggle
        // and the listeners are harmless.
        if (!yes && recorder == null)
            return;

        final RelativeLayout rr = (RelativeLayout) rootView.findViewById(R.id.rr_record_audio); // pad
        // Takes are stored in a "recording" folder under the app's data directory, which is
        // created here on first use; mkdir's result is not checked.
        File path = new File(MyApplication.instance.getApplicationInfo().dataDir + File.separator + "recording");
        if (!path.exists()){
            path.mkdir();
        }

        if (yes)
        {
            if (Build.VERSION.SDK_INT >= 12) {
                // The panel starts one width off to the left and slides to 0 over 400 ms; on older
                // versions it simply appears.
                rr.setTranslationX(-rr.getWidth());
                rr.setVisibility(View.VISIBLE);

                rr.animate().translationX(0.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
            }
            else
                rr.setVisibility(View.VISIBLE);

            rr.setEnabled(true);
            // The file is named after the current time in milliseconds plus ".m4a", so each take
            // gets its own file.
            recordPath = path.getAbsolutePath() + File.separator + System
                    .currentTimeMillis() +".m4a";
            // MediaRecorder needs the audio source set before the output format, and the format
            // set before the output file, the encoder and prepare; the calls below keep that
            // order. The take is mono AAC at 44100 Hz and 96000 bits per second in an MPEG-4
            // container.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(96000);
            // When 30000 ms is reached, the recorder reports
            // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, and the info listener below stops and
            // sends the take.
            recorder.setMaxDuration(30 * 1000); // 30 seconds
            recorder.setOutputFile(recordPath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // On a recorder error, the recorder is released and the take is stopped as a cancelled
            // one, with finish false.
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    mr.release();
                    toggleRecording(false, false);
                }
            });

            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                        toggleRecording(false, true);
                }
            });

            try { recorder.prepare(); } catch (Exception e) {
                Toast.makeText(MyApplication.instance, R.string.mm12, Toast.LENGTH_LONG).show();
                // Nothing can be recorded: the recorder is let go and the panel closed.
                recorder.release();
                recorder = null;
                rr.setVisibility(View.GONE);
                return;
            }
            // start runs only after prepare succeeded, since the failure path above returns before
            // it.
            recorder.start();

            final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
            // The elapsed milliseconds are formatted as a date in UTC so no zone offset is added.
            // 75000 ms shows "01:15", while in a zone at UTC+05:30 the same value would show
            // "31:15".
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final TextView tv_reccord_time = (TextView) rootView.findViewById(R.id.tv_reccord_time);
            tv_reccord_time.setText(timeFormat.format(new Date(0)));

            // updates the elapsed time every second while recording
            final MediaRecorder timed = recorder;
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // After this 500 ms pause, each tick adds a whole second, so the label
                        // reads 00:01 about 1.5 s after the start.
                        Thread.sleep(500); // initial pause

                        int i = 0;
                        // The loop ends once the stop path sets recorder to null or a new take
                        // replaces it, which makes that assignment the only way this thread exits.
                        while (recorder == timed)
                        {
                            Thread.sleep(1000);
                            ++i;

                            // Converts i seconds to milliseconds for the formatter. The label is
                            // set on the main thread, and any failure there is ignored.
                            final int millis = (i) * 1000;
                            AppUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        tv_reccord_time.setText(timeFormat.format(new Date(
                                                millis)));
                                    }
                                    catch (Exception ignored) {
                                        // nothing to do
                                    }
                                }
                            });
                        }

                    } catch (Exception ignored) { }
                }
            }).start();
        }
        else // out
        {
            // disable again
            rr.setEnabled(false);

            // The order is stop, then release, then null. Nulling comes last because it is also
            // the signal that ends the timer thread. A take that cannot be stopped (too short, or
            // after a recorder error) is discarded as a cancelled one.
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                finish = false;
            }
            recorder.release();
            recorder = null;

            // On stop, the panel slides one width to the left over 400 ms and is hidden when the
            // animation ends; on older versions it is hidden at once.
            if (Build.VERSION.SDK_INT >= 12) {
                rr.animate().translationX(-rr.getWidth()).setDuration(400).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        rr.setVisibility(View.GONE);
                    }
                });
            }
            else
                rr.setVisibility(View.GONE);

            if (finish) {

                File file = new File(recordPath);
                // The finished take is sent as a one-file array with -3 and its byte length. When
                // version is below 26, no file is sent, and only a toast is shown.
                if (version >= 26)
                    new SocketTransfer.SendFileThread(index, isServer, new
                            String[]{recordPath}, -3, file.length()).start();
                else {
                    Toast.makeText(MyApplication.instance, R.string.m12, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // A cancelled or unstoppable take is deleted so no unused file is left in the
                // folder.
                File file = new File(recordPath);
                if (file.exists())
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
            }
        }
    }
}
