/*
 * Plays a video from a file path or a URI string in a VideoView with media controls, and keeps its
 * position and play/pause state across pauses and recreation. newInstance puts the path in the
 * arguments, onCreate reads it back and restores any saved state, and onCreateView inflates the
 * view. onStart turns the path into a Uri, starts playback and installs listeners. Once the player
 * is prepared, it seeks to the kept position and pauses if playback had been stopped. A playback
 * error removes the fragment.
 */
package com.tortetix.silferfiletransfer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.lang.ref.WeakReference;

public final class VideoDialogFragment extends Fragment {
    VideoView videoView;
    int position;
    boolean isPlaying;
    boolean firstLaunch;
    public String videoPath;
    /**
     * Points to the most recently created fragment without keeping it alive; onCreate sets it on
     * every creation.
     */
    static WeakReference<Fragment> instance;

    public static VideoDialogFragment newInstance(String filePath) {
        MyApplication.trackEvent("View", "Video", "", -1L);
        VideoDialogFragment fragment = new VideoDialogFragment();
        Bundle args = new Bundle();
        // The path is stored under "imgPath", the same key onCreate reads back.
        args.putString("imgPath", filePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null)
            videoPath = bundle.getString("imgPath");

        // With no saved state, playback starts from position 0 and plays at once.
        if (savedInstanceState == null) {
            position = 0;
            isPlaying = true;
            firstLaunch = true;
        } else {
            // On restore, the keys must match those written in onSaveInstanceState; firstLaunch stays
            // false here.
            position = savedInstanceState.getInt("position");
            isPlaying = savedInstanceState.getBoolean("isplaying");
        }
        instance = new WeakReference<Fragment>(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The fields are copied here so that the prepared listener set in onStart can bring back
        // the same point and state when the fragment resumes.
        if (videoView.isPlaying())
            isPlaying = true;
        else
            isPlaying = false;
        position = videoView.getCurrentPosition();

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Reads the values straight from the view rather than from the fields set in onPause;
        // onCreate reads them back under the same two keys.
        outState.putInt("position",videoView.getCurrentPosition());
        outState.putBoolean("isplaying",videoView.isPlaying());
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A remove transaction is committed only when the fragment itself is being removed, not
        // when it is destroyed for recreation.
        if (isRemoving()) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dilogvideo, container, false);
        videoView = (VideoView) view.findViewById(R.id.dlg_vdView);
        // Puts the video surface above the window's other content so that the video can be seen.
        videoView.setZOrderOnTop(true);
        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        try {
            Uri uri = null;
            // A string naming an existing file is played through a file Uri. Otherwise it is
            // parsed as a Uri, and nothing plays if SafUtils.fromUriString returns null for it.
            File f = new File(videoPath);
            if (f.exists())
                uri = Uri.fromFile(f);
            else {
                if (SafUtils.fromUriString(videoPath) == null)
                    return;
                uri = Uri.parse(videoPath);
            }
            videoView.setVideoURI(uri);
            MediaController media = new MediaController(getActivity());
            media.setAnchorView(videoView);
            media.setMediaPlayer(videoView);
            videoView.setMediaController(media);
            videoView.requestFocus();
            videoView.start();
            // The prepared listener seeks to the kept position, for example 5000 ms, and then
            // pauses if isPlaying is false. A new fragment, at position 0 with isPlaying true,
            // simply plays from the start.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    videoView.seekTo(position);
                    if (!isPlaying) {
                        videoView.pause();

                    }
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Disables the view and stops playback before the fragment is removed.
                    videoView.setEnabled(false);
                    videoView.stopPlayback();
                    getActivity().getSupportFragmentManager().beginTransaction().remove(VideoDialogFragment.this).commit();
                    return false;
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // When playback ends, the view seeks 100 ms into the video.
                    videoView.seekTo(100);

                }
            });
        } catch (Exception e) {

        }
    }
}
