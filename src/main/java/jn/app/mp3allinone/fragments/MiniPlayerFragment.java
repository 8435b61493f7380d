/*
 * Shows the current track in a compact player bar: title, subtitle, album art and a play or pause
 * icon, all read from PlaybackController. It registers with the host BaseActivity as a
 * PlaybackListener, so the host must be a BaseActivity, and it redraws on resume and on each
 * metadata change. Taps on the bar open NowPlayingActivity, while the play and skip buttons
 * forward to PlaybackController.
 */
package jn.app.mp3allinone.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import jn.app.mp3allinone.BaseActivity;
import jn.app.mp3allinone.NowPlayingActivity;
import jn.app.mp3allinone.PlaybackController;
import jn.app.mp3allinone.R;
import jn.app.mp3allinone.listeners.PlaybackListener;
import jn.app.mp3allinone.utils.DeviceUtils;
import jn.app.mp3allinone.utils.FontUtils;

public final class MiniPlayerFragment extends Fragment implements View.OnClickListener, PlaybackListener {
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    private ImageView albumArt, playButton;
    private RelativeLayout container;
    private TextView titleView;
    private TextView detailView;

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_miniplayer, parent, false);
        ((BaseActivity) getActivity()).registerListener(this);
        titleView = (TextView) view.findViewById(R.id.textNowPlayingTitle);
        detailView = (TextView) view.findViewById(R.id.textNowPlayingDetail);
        playButton = (ImageView) view.findViewById(R.id.playButton);
        albumArt = (ImageView) view.findViewById(R.id.album_image);
        container = (RelativeLayout) view.findViewById(R.id.mainplayerlayout);
        container.setOnClickListener(this);
        playButton.setOnClickListener(this);
        view.findViewById(R.id.skipButton).setOnClickListener(this);
        FontUtils.setFont(titleView, "Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
        FontUtils.setFont(detailView, "HelveticaNeue Light.ttf");
        return view;
    }

    public void onResume() {
        super.onResume();
        updateNowPlaying();
    }

    private void updateNowPlaying() {
        // With no service, or a null or empty title, nothing is touched and the views keep
        // whatever they last showed.
        if (PlaybackController.service != null && PlaybackController.getTrackTitle() != null && !PlaybackController.getTrackTitle().isEmpty()) {
            titleView.setText(PlaybackController.getTrackTitle());
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.showImageOnFail(R.drawable.ic_default_image);
            // The art view is cleared before each load so the previous track's cover is not left
            // showing; a failed load shows the default image.
            optionsBuilder.resetViewBeforeLoading(true);
            // The image URI comes from DeviceUtils for the current album id, and loaded images are
            // cached in memory.
            ImageLoader.getInstance().displayImage(DeviceUtils.getAlbumArtUri(PlaybackController.getCurrentAlbumId()).toString(), new ImageViewAware(this.albumArt),
                    optionsBuilder.build(), null);
            detailView.setText(PlaybackController.getTrackSubtitle());
            // The icon shows the action a tap will take: pause while playing, play otherwise.
            if (PlaybackController.isPlaying()) {
                playButton.setImageResource(R.drawable.ic_paus_player);
                return;
            }
            playButton.setImageResource(R.drawable.ic_play_player);
        }
    }

    public void onClick(View v) {
        // Dispatches on view id; any id other than the three registered falls to default and does
        // nothing.
        switch (v.getId()) {
            default:
                break;
            case R.id.mainplayerlayout:
                startActivity(new Intent(getActivity(), NowPlayingActivity.class));
                break;
            case R.id.playButton:
                PlaybackController.playOrPause();
                break;
            case R.id.skipButton:
                PlaybackController.next();
                break;
        }
    }

    /**
     * A change in play state alone does not redraw the button; it is refreshed only on resume or a
     * metadata change.
     */
    @Override
    public void onPlaybackChanged() {

    }

    @Override
    public void onPlaylistChanged() {

    }

    /**
     * Every metadata change redraws the whole bar through updateNowPlaying.
     */
    @Override
    public void onMetaChanged() {
        updateNowPlaying();
    }
}
