/*
 * Plays a muted video resource in a rounded-corner frame that sizes itself to the video's aspect
 * ratio, with a centered icon shown whenever playback is stopped. The TextureView hands its
 * Surface to the MediaPlayer, and setVideoResource starts asynchronous preparation, whose callback
 * records the real aspect ratio and requests a new layout. Taps toggle playback, but starting
 * waits until both the surface and the prepared player exist. Completion and pauseAndReset rewind
 * to the start and show the icon again.
 */
package moe.shizuku.manager.wireless_adb.view

import android.content.Context
import android.graphics.Outline
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import moe.shizuku.manager.R

// 带圆角的视频播放器，播放前展示加载图标，支持点击播放/暂停
class RawVideoPlayerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    var widthScale = 1f  // 宽度缩放（相对父容器）
    var heightScale = 1f  // 高度缩放（相对父容器）

    /**
     * Fits the largest box of aspectRatio inside the scaled width and height limits; for example,
     * 1000 by 400 limits at 16:9 first give a height of 562.5, which is over 400, so the height
     * becomes 400 and the width 711.1.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val pw = MeasureSpec.getSize(widthMeasureSpec) * widthScale

        // With an UNSPECIFIED height the limit stays unbounded, so only the width decides the
        // size.
        var ph = Float.MAX_VALUE
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            ph = MeasureSpec.getSize(heightMeasureSpec) * heightScale
        }

        var resultWidth = pw
        var resultHeight = resultWidth / aspectRatio

        if (resultHeight > ph) {
            resultHeight = ph
            resultWidth = resultHeight * aspectRatio
        }

        // Both sizes are forced EXACTLY so children fill the computed box; toInt drops fractions.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(resultWidth.toInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(resultHeight.toInt(), MeasureSpec.EXACTLY)
        )
    }

    // 加载图标，居中显示，播放后隐藏
    private val thumbnail = ImageView(context)
    private val player = MediaPlayer()
    private var surface: Surface? = null
    private var surfaceReady = false
    private var prepared = false
    /**
     * Stays 16:9 until the prepared callback replaces it with the video's own width over height.
     */
    private var aspectRatio = 16 / 9f  // 宽高比

    init {
        // 背景色
        setBackgroundColor(context.getColor(R.color.background_alpha))

        // 圆角裁切
        val cornerRadius = (16 * resources.displayMetrics.density)
        // The outline reads the view's current size each time it is queried, so the rounded clip
        // follows resizes.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
        }
        clipToOutline = true

        // 视频绘制区
        val texture = TextureView(context)
        addView(texture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        thumbnail.setImageResource(R.drawable.ic_obs)
        thumbnail.alpha = 0.8f
        addView(thumbnail, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, w: Int, h: Int) {
                surfaceReady = true
                // Any Surface wrapping an earlier texture is released before the new one is
                // wrapped and given to the player.
                surface?.release()
                surface = Surface(surfaceTexture)
                player.setSurface(surface)
            }
            override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean {
                surfaceReady = false
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true
            }
            override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
        }

        // 点击播放/暂停
        setOnClickListener {
            if (player.isPlaying) {
                player.pause()
                thumbnail.visibility = VISIBLE
            } else {
                // Taps before the surface exists or preparation finishes are ignored, and the icon
                // stays visible.
                if (!surfaceReady || !prepared) {
                    return@setOnClickListener
                }
                player.start()
                thumbnail.visibility = GONE
            }
        }
    }

    fun setVideoResource(resId: Int) {
        val uri = Uri.parse("android.resource://${context.packageName}/$resId")
        // setDataSource is only valid while the player is idle, so this should run once per
        // player.
        player.setDataSource(context, uri)
        player.setVolume(0f, 0f)  // 静音
        player.setOnPreparedListener {
            prepared = true
            aspectRatio = it.videoWidth.toFloat() / it.videoHeight
            requestLayout()
        }
        player.setOnCompletionListener {
            // 播完暂停，重置视频到开头，显示加载图标
            player.pause()
            player.seekTo(0)
            thumbnail.visibility = VISIBLE
        }
        // Until the prepared listener fires, prepared stays false and pauseAndReset and play taps
        // do nothing.
        player.prepareAsync()
    }

    /** Stops playback and rewinds, showing the loading icon again. */
    fun pauseAndReset() {
        if (!prepared) return
        if (player.isPlaying) player.pause()
        player.seekTo(0)
        thumbnail.visibility = VISIBLE
    }

    fun release() {
        // Clearing prepared makes later pauseAndReset calls return early.
        prepared = false
        player.release()
    }

}
