/*
 * Plays a single audio track in a dialog: newInstance packs the path (a file path or document Uri
 * string), title and artist into arguments, onCreate reads them back, onCreateView wires the play
 * button and seek bar, and onStart builds the MediaPlayer once and attaches its listeners. The
 * prepared listener applies the saved position and play state, picks the time format and starts a
 * one-second main-thread loop that moves the seek bar and elapsed label. That loop ends once
 * onDestroyView releases and nulls the player. onSaveInstanceState records position and play state
 * for onCreate to restore, and startProgressTimer is a separate static helper that drives a
 * caller's own player and views.
 */
package com.tortetix.silferfiletransfer;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dialog that plays one audio file or document Uri, with a play/pause button, a seek bar and
 * elapsed/total time labels. The player is built once and kept across repeated calls of onStart.
 * Playback state survives recreation through the "position" and "isplaying" keys.
 */
public final class AudioPlayerDialog extends android.support.v4.app.DialogFragment {

    /**
     * Path or document Uri string from the "imgPath" argument; onStart turns it into a Uri through
     * SafUtils.toFileUri.
     */
    public String filePath;

    public String title;

    public String artist;

    /**
     * Created lazily in onStart and released in onDestroyView; the listeners, the play button and
     * the progress loop all go through it, so null means there is no playback to control.
     */
    public MediaPlayer mediaPlayer;

    ImageButton playButton;

    TextView elapsedView;

    TextView durationView;

    /**
     * Set only in the prepared listener, where its pattern is chosen from the duration; the
     * progress loop reads it on every tick.
     */
    SimpleDateFormat timeFormat;

    SeekBar seekBar;

    /**
     * Total length in ms, read right after creation and used both for the total-time label and as
     * the divisor for the seek bar percent.
     */
    Integer duration;

    /**
     * Desired play state, true by default so a fresh dialog starts playing; flipped by the play
     * button and the completion listener and restored from saved state.
     */
    Boolean isPlaying = true;

    /**
     * Start offset in ms restored from saved state and applied by the prepared listener; stays 0
     * for a new dialog.
     */
    int position = 0;

    /**
     * Reads the path, title and artist stored by newInstance, with the path under the "imgPath"
     * key even for audio. Also restores the position and play state saved by onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.trackEvent("View", "Music", "", (long) -1);
        // fragment arguments
        Bundle args = getArguments();
        if (args != null) {
            filePath = args.getString("imgPath");
            title = args.getString("title");
            artist = args.getString("artist");
        }
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
            isPlaying = savedInstanceState.getBoolean("isplaying");
        }
    }

    /**
     * Nulling mediaPlayer here is what ends the one-second progress loop, whose next run finds it
     * null and does not reschedule itself.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            isPlaying = null;
            duration = null;
            filePath = null;
            title = null;
            artist = null;
            playButton = null;
            elapsedView = null;
            durationView = null;
            timeFormat = null;
            seekBar = null;
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) { }
    }

    /**
     * Pauses after recording the state so nothing keeps playing while the dialog is away; onCreate
     * reads both values back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mediaPlayer != null) {
            try {
                outState.putInt("position", mediaPlayer.getCurrentPosition());
                outState.putBoolean("isplaying", mediaPlayer.isPlaying());
                mediaPlayer.pause();
            } catch (Exception e) { }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Title and artist are passed through unchanged; the path goes under "imgPath", the key
     * onCreate reads.
     */
    public static AudioPlayerDialog newInstance(String imgPath, String title, String artist) {
        AudioPlayerDialog gpp = new AudioPlayerDialog();
        Bundle args = new Bundle();
        args.putString("imgPath", imgPath);
        args.putString("title", title);
        args.putString("artist", artist);
        gpp.setArguments(args);
        return gpp;
    }

    /**
     * Derives the title from the file name, or from the document name when the path is not an
     * existing file; if neither resolves, no title or artist is stored and onCreate reads null for
     * both.
     */
    public static AudioPlayerDialog newInstance(String path) {
        AudioPlayerDialog gpp = new AudioPlayerDialog();
        Bundle args = new Bundle();
        args.putString("imgPath", path);
        File file = new File(path);
        if (file.exists()) {
            args.putString("title", file.getName());
            args.putString("artist", "");
        } else {
            android.support.v4.provider.DocumentFile doc = SafUtils.fromUriString(path);
            if(doc != null){
                args.putString("title", doc.getName());
                args.putString("artist", "");
            }
        }
        gpp.setArguments(args);
        return gpp;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.dialogaudio, container, false);
        TextView titleView = (TextView) view.findViewById(R.id.dgAudio_tvTitle);
        TextView artistView = (TextView) view.findViewById(R.id.dgAudio_tvArtist);
        elapsedView = (TextView) view.findViewById(R.id.dgaudio_tv_1);
        durationView = (TextView) view.findViewById(R.id.dgaudio_tv_2);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        titleView.setText(title);
        artistView.setText(artist);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if ((mediaPlayer != null) && (fromTouch)) {
                    try {
                        // Progress is treated as a percent of the track: for a 200000 ms track,
                        // progress 25 seeks to 200000 * 25 / 100 = 50000 ms. Only touch changes
                        // seek, so the loop's own setProgress calls do not feed back into seekTo.
                        int seekValue = mediaPlayer.getDuration() * progress / 100;
                        mediaPlayer.seekTo(seekValue);
                    } catch (Exception e) { }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        playButton = (ImageButton) view.findViewById(R.id.ib_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the player's actual state rather than the field, then keeps isPlaying
                // in step so onStart and saved state follow the user's choice.
                try {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            playButton.setImageResource(R.drawable.play);
                            isPlaying = false;
                        } else {
                            mediaPlayer.start();
                            playButton.setImageResource(R.drawable.pause);
                            isPlaying = true;
                        }
                    }
                } catch (Exception e) { }
            }
        });
        // Sets the first icon from the desired state, which after recreation comes from saved
        // state.
        if (isPlaying) {
            playButton.setImageResource(R.drawable.pause);
        } else {
            playButton.setImageResource(R.drawable.play);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, which DialogFragment does
        // inside super.onActivityCreated; called afterwards, it throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);
        int ID_ANIMATION = R.style.dialog_animation;
        getDialog().getWindow().getAttributes().windowAnimations = ID_ANIMATION;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            try {
                Uri uri = SafUtils.toFileUri(filePath);
                // With no usable Uri the dialog closes without ever creating a player.
                if (uri == null) {
                    dismiss();
                } else {
                    // The player is built only on the first onStart; later calls, such as after
                    // returning from the background, reuse it and only resume it below.
                    if (mediaPlayer == null) {
                        mediaPlayer = MediaPlayer.create(MyApplication.instance, uri);
                        // A file that cannot be played is treated as one without a Uri.
                        if (mediaPlayer == null) {
                            dismiss();
                            return;
                        }
                        duration = mediaPlayer.getDuration();
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Applies the restored position and starts; when the saved state
                                // was paused it pauses again at once and fills the elapsed label
                                // here, since the loop only updates while playing.
                                mediaPlayer.seekTo(position);
                                mp.start();
                                // show hours only for tracks longer than one hour
                                if (duration > 3600000) {
                                    timeFormat = new SimpleDateFormat("kk:mm:ss", Locale.getDefault());
                                } else {
                                    timeFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
                                }
                                // Formatting in UTC makes a Date of N ms print as N ms of elapsed
                                // time, so 185000 ms prints "03:05" with mm:ss; the device zone
                                // would add its offset.
                                timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                if (!isPlaying) {
                                    mp.pause();
                                    int currentPosition = mediaPlayer.getCurrentPosition();
                                    Date currentPositionDate = new Date((long) currentPosition);
                                    String currentPositionString = timeFormat.format(currentPositionDate);
                                    elapsedView.setText(currentPositionString);
                                }
                                Date dd = new Date((long) duration);
                                String  cc2 = timeFormat.format(dd);
                                durationView.setText(cc2);
                                AppUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(mediaPlayer != null){
                                            try {
                                                if(mediaPlayer.isPlaying()){
                                                    int currentPosition = mediaPlayer.getCurrentPosition();
                                                    // Percent of the track for the seek bar: 50000 ms of
                                                    // a 200000 ms track gives 50000 * 100 / 200000 = 25.
                                                    int pp = (currentPosition * 100 / duration);
                                                    Date currentPositionDate = new Date((long) currentPosition);
                                                    String currentPositionString = timeFormat.format(currentPositionDate);
                                                    seekBar.setProgress(pp);
                                                    elapsedView.setText(currentPositionString);
                                                }
                                                // Reschedules itself every second even while paused,
                                                // so the label moves again after play is pressed; an
                                                // exception skips this call and ends the loop.
                                                AppUtils.runOnMainThreadDelayed(this, 1000);
                                            } catch (Exception e) { }
                                        }
                                    }
                                });
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Rewinds and resets the UI. Clearing isPlaying keeps a later onStart
                                // from restarting the track.
                                mediaPlayer.seekTo(0);
                                seekBar.setProgress(0);
                                playButton.setImageResource(R.drawable.play);
                                elapsedView.setText("00:00");
                                isPlaying = false;
                            }
                        });
                        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                            @Override
                            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                                // Shows the buffered percent on the same bar; while playing, the
                                // next loop tick overwrites it with the playback percent.
                                seekBar.setProgress(percent);
                            }
                        });
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                // Returning false leaves the error unhandled, so MediaPlayer goes
                                // on to call the completion listener, which rewinds and resets the
                                // controls.
                                return false;
                            }
                        });
                        mediaPlayer.prepareAsync();
                    }
                    // Runs on every onStart, so a reused player resumes after the dialog comes
                    // back whenever the desired state is playing.
                    if (isPlaying) {
                        mediaPlayer.start();
                    }
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Drives a caller's player and views: sets the icon to pause, then every 500 ms updates the
     * bar and elapsed label while the player is playing, and once it is not, switches the icon to
     * play and stops polling. Duration and time format are fixed at the call, so the player must
     * already know its length.
     */
    static void startProgressTimer(final MediaPlayer mediaPlayer, final SeekBar seekBar, final TextView elapsedView, final ImageView icon){
        try {
            final int duration = mediaPlayer.getDuration();
            SimpleDateFormat timeFormat;
            if (duration > 3600000) {
                timeFormat = new SimpleDateFormat("kk:mm:ss", Locale.getDefault());
            } else {
                timeFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
            }
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final SimpleDateFormat formatter = timeFormat;
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.setVectorImage(icon, R.drawable.ic_pause_24dp);
                }
            });
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(mediaPlayer.isPlaying()){
                            int currentPosition = mediaPlayer.getCurrentPosition();
                            // Same percent rule as the dialog's own loop: position * 100 /
                            // duration.
                            int pp = (currentPosition * 100 / duration);
                            Date currentPositionDate = new Date((long) currentPosition);
                            seekBar.setProgress(pp);
                            elapsedView.setText(formatter.format(currentPositionDate));
                            AppUtils.runOnMainThreadDelayed(this, 500);
                        }else{
                            AppUtils.setVectorImage(icon, R.drawable.ic_play_arrow_24dp);
                        }
                    } catch (Exception e) { }
                }
            });
        }catch (Exception e){}
    }

}
