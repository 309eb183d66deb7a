package app.mirror;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;

import com.mirotra.andfiles.helper.DraveTixMainActivity;

/** The intro pager: one muted, looping video per page (DraveTixMainActivity.introVideoRawIds). */
public final class VideoPagerAdapter extends PagerAdapter {
    public final DraveTixMainActivity activity;

    public VideoPagerAdapter(DraveTixMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getCount() {
        return DraveTixMainActivity.introVideoRawIds.length;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        VideoView videoView = new VideoView(activity);
        videoView.setOnPreparedListener(new VideoPreparedListener(this, position, videoView));
        videoView.setOnErrorListener(new PlayerErrorListener(0));
        videoView.setVideoURI(Uri.parse("android.resource://" + activity.getPackageName() + "/"
                + DraveTixMainActivity.introVideoRawIds[position]));
        activity.clipToRoundedOutline(videoView);
        activity.videoViews[position] = videoView;
        container.addView(videoView);
        return videoView;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        VideoView videoView = (VideoView) object;
        videoView.stopPlayback();
        container.removeView(videoView);
        if (activity.videoViews[position] == videoView) {
            activity.videoViews[position] = null;
        }
    }
}
