/*
 * Pushes Bitmap frames into a Surface, either by converting ARGB pixels into the YUV planes of an
 * Image or by drawing through a locked Canvas. The constructor opens an ImageWriter on the surface
 * only for the YUV format; for other formats, or if opening fails, imageWriter stays null.
 * writeBitmapToImage fills the luma plane itself, hands both chroma planes to writeChromaPlane,
 * and reuses one pixel array across frames. close releases the writer and drops that array.
 */
package app.mirror;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageWriter;
import android.view.Surface;

import com.mirotra.andfiles.helper.MirrorServerMain;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

public final class SurfaceFrameWriter implements AutoCloseable {
    public int[] argbPixels;
    public boolean closed;
    public final int format;
    public final int height;
    public ImageWriter imageWriter;
    public final Surface surface;
    public final int width;

    public SurfaceFrameWriter(Surface surface, int i, int i2, int i3) {
        this.surface = surface;
        // Sizes are clamped to at least 1, so the destination rect in drawBitmapToSurface is never
        // empty.
        this.width = Math.max(1, i);
        this.height = Math.max(1, i2);
        this.format = i3;
        // 35 is ImageFormat.YUV_420_888
        if (i3 == 35) {
            try {
                // Up to 3 images can be dequeued at once. On failure the logged cause is unwrapped
                // from an InvocationTargetException.
                this.imageWriter = ImageWriter.newInstance(surface, 3);
            } catch (Throwable th) {
                StringBuilder sb = new StringBuilder("Fusion media bridge: ImageWriter unavailable: ");
                if (th instanceof InvocationTargetException && th.getCause() != null) {
                    th = th.getCause();
                }
                MirrorServerMain.logInfo(sb.append(th).toString());
                this.imageWriter = null;
            }
        }
    }

    // Writes a subsampled chroma plane: U (Cb) when z is true, V (Cr) otherwise.
    public static void writeChromaPlane(int[] iArr, int i, int i2, Image.Plane plane, boolean z) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        // Samples the top-left pixel of each 2x2 block; odd sizes round up and clamp to the last
        // row or column. Width 5 gives 3 samples at columns 0, 2 and 4.
        int max = Math.max(1, (i + 1) / 2);
        int max2 = Math.max(1, (i2 + 1) / 2);
        for (int i3 = 0; i3 < max2; i3++) {
            int i4 = i3 * rowStride;
            int iMin = Math.min(i3 * 2, i2 - 1);
            for (int i5 = 0; i5 < max; i5++) {
                int i6 = iArr[Math.min(i5 * 2, i - 1) + (iMin * i)];
                // Absolute puts honour rowStride and pixelStride, so both planar and interleaved
                // layouts work. For pure red, U = ((-38·255+128)>>8)+128 = 90 and V =
                // ((112·255+128)>>8)+128 = 240.
                buffer.put((i5 * pixelStride) + i4, z ? (byte) Math.max(0, Math.min(255, (((((((i6 >> 16) & 255) * (-38)) - (((i6 >> 8) & 255) * 74)) + ((i6 & 255) * 112)) + 128) >> 8) + 128)) : (byte) Math.max(0, Math.min(255, (((((((i6 >> 16) & 255) * 112) - (((i6 >> 8) & 255) * 94)) - ((i6 & 255) * 18)) + 128) >> 8) + 128)));
            }
        }
    }

    public final void writeBitmapToImage(Bitmap bitmap, Image image) {
        Bitmap bitmap2 = bitmap;
        int width = image.getWidth();
        int height = image.getHeight();
        // The bitmap is scaled to the image's size when they differ, so pixel indexing matches the
        // planes.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int i = width * height;
        int[] iArr = this.argbPixels;
        // The pixel array only grows, so same-sized frames reuse it without allocating.
        if (iArr == null || iArr.length < i) {
            this.argbPixels = new int[i];
        }
        int[] iArr2 = this.argbPixels;
        bitmap2.getPixels(iArr2, 0, width, 0, 0, width, height);
        if (bitmap2 != bitmap) {
            // Only the scaled copy is recycled; the caller's bitmap is left untouched.
            bitmap2.recycle();
        }
        Image.Plane[] planes = image.getPlanes();
        Image.Plane plane = planes[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        // Luma plane, BT.601 limited range
        for (int i2 = 0; i2 < height; i2++) {
            int i3 = i2 * rowStride;
            int i4 = i2 * width;
            for (int i5 = 0; i5 < width; i5++) {
                int i6 = iArr2[i4 + i5];
                // White maps to ((220·255+128)>>8)+16 = 235 and black to 16.
                buffer.put((i5 * pixelStride) + i3, (byte) Math.max(0, Math.min(255, (((((i6 & 255) * 25) + ((((i6 >> 8) & 255) * 129) + (((i6 >> 16) & 255) * 66))) + 128) >> 8) + 16)));
            }
        }
        writeChromaPlane(iArr2, width, height, planes[1], true);
        writeChromaPlane(iArr2, width, height, planes[2], false);
    }

    public final void drawBitmapToSurface(Bitmap bitmap) {
        Surface surface = this.surface;
        Canvas lockCanvas = null;
        try {
            lockCanvas = surface.lockCanvas(null);
            if (lockCanvas == null) {
                return;
            }
            // A null source rect means the whole bitmap is stretched to width × height.
            lockCanvas.drawBitmap(bitmap, (Rect) null, new Rect(0, 0, this.width, this.height), null);
        } catch (Throwable th) {
            MirrorServerMain.logInfo(new StringBuilder("Fusion media bridge: camera canvas frame failed: ").append(th instanceof InvocationTargetException && th.getCause() != null ? th.getCause() : th).toString());
        } finally {
            // Unlocking happens only after a successful lock, and its own errors are ignored so
            // the caught failure is not masked.
            if (lockCanvas != null) {
                try {
                    surface.unlockCanvasAndPost(lockCanvas);
                } catch (Throwable th3) {
                }
            }
        }
    }

    @Override
    public final synchronized void close() {
        // Synchronized with closed set first; errors from closing the writer are ignored and the
        // writer is dropped either way.
        this.closed = true;
        ImageWriter imageWriter = this.imageWriter;
        if (imageWriter != null) {
            try {
                imageWriter.close();
            } catch (Throwable th) {
            }
            this.imageWriter = null;
        }
        this.argbPixels = null;
    }
}
