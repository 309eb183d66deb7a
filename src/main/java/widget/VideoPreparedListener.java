package widget;

import android.media.MediaPlayer;

import com.mirotra.andfiles.helper.DraveTixMainActivity;

/** Kind 1: the intro dialog's video plays muted and in a loop. */
public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final DraveTixMainActivity activity;
    public final int kind;

    public VideoPreparedListener(DraveTixMainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        player.setVolume(0.0f, 0.0f);
        player.setLooping(true);
    }
}
