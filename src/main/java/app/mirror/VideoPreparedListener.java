/*
 * When a pager page's video has prepared, mutes it and sets it to loop, then starts playback only
 * if the activity is resumed and this page is the pager's current item. Otherwise it seeks to 1 ms
 * and does not play.
 */
package app.mirror;

import android.media.MediaPlayer;
import android.widget.VideoView;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoPagerAdapter host;
    public final int position;
    public final VideoView videoView;

    public VideoPreparedListener(VideoPagerAdapter host, int position, VideoView videoView) {
        this.host = host;
        this.position = position;
        this.videoView = videoView;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        VideoPagerAdapter host = this.host;
        int position = this.position;
        VideoView videoView = this.videoView;

        // Muting and looping are applied before the playback check, so a page that starts later
        // keeps both settings.
        player.setVolume(0.0F, 0.0F);
        player.setLooping(true);
        if (host.activity.resumed) {
            if (host.activity.pager.getCurrentItem() == position) {
                videoView.start();
                return;
            }
        }

        videoView.seekTo(1);
    }
}
