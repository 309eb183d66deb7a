/*
 * Pushes Bitmap frames into a Surface. It uses an ImageWriter when the stream format is
 * YUV_420_888 and the writer could be created, and otherwise draws onto a locked canvas. The YUV
 * path scales each bitmap to the size of the dequeued image and reads its ARGB pixels into a
 * reused int buffer. It then writes a full-resolution Y plane and half-resolution U and V planes
 * using integer studio-range BT.601 coefficients. writeFrame and close are synchronized, so a
 * write never overlaps close, and writes after close are ignored.
 */
package com.mirotra.andfiles.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageWriter;
import android.view.Surface;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

final class MirrorFusionCameraStream implements AutoCloseable {
    private final Surface surface;
    private final int width;
    private final int height;
    private final int format;
    private ImageWriter imageWriter;
    private int[] pixelBuffer;
    private boolean closed;

    MirrorFusionCameraStream(Surface surface, int width, int height, int format) {
        this.surface = surface;
        // Width and height are clamped to at least 1 so the canvas destination rect is never
        // empty. Only the canvas path uses them; the YUV path takes its size from each dequeued
        // image.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        this.format = format;
        if (format == ImageFormat.YUV_420_888) {
            try {
                // At most 3 images may be dequeued at once. If creation throws, imageWriter stays
                // null and every frame goes through the canvas path instead.
                this.imageWriter = ImageWriter.newInstance(surface, 3);
            } catch (Throwable t) {
                MirrorServerMain.log("Fusion media bridge: ImageWriter unavailable: " + unwrap(t));
            }
        }
    }

    synchronized void writeFrame(Bitmap frame) {
        if (closed || frame == null || surface == null) {
            return;
        }
        ImageWriter localImageWriter = imageWriter;
        if (format == ImageFormat.YUV_420_888 && localImageWriter != null) {
            writeYuvFrame(frame, localImageWriter);
            return;
        }
        writeCanvasFrame(frame);
    }

    private void writeCanvasFrame(Bitmap frame) {
        Canvas canvas = null;
        try {
            // A null dirty rect locks the whole surface. A null canvas means no buffer could be
            // locked, so this frame is dropped.
            canvas = surface.lockCanvas(null);
            if (canvas == null) {
                return;
            }
            // The null source rect draws the whole bitmap stretched to the destination, e.g. a
            // 640x360 frame onto a 1280x720 stream is scaled 2x in each direction.
            canvas.drawBitmap(frame, null, new Rect(0, 0, width, height), null);
        } catch (Throwable t) {
            MirrorServerMain.log("Fusion media bridge: camera canvas frame failed: " + unwrap(t));
        } finally {
            if (canvas != null) {
                try {
                    // Unlocking sits in finally so a failed draw still releases the canvas; a
                    // surface left locked would make the next lockCanvas fail.
                    surface.unlockCanvasAndPost(canvas);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private void writeYuvFrame(Bitmap frame, ImageWriter localImageWriter) {
        Image image = null;
        try {
            image = localImageWriter.dequeueInputImage();
            if (image == null) {
                return;
            }
            fillYuvImage(frame, image);
            // A queued image is owned by the writer and must not be closed here.
            localImageWriter.queueInputImage(image);
        } catch (Throwable t) {
            try {
                MirrorServerMain.log("Fusion media bridge: camera YUV frame failed: " + unwrap(t));
            } finally {
                if (image != null) {
                    try {
                        // If filling or queueing threw, the image is closed here so it is not kept
                        // out of the writer's pool.
                        image.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    private void fillYuvImage(Bitmap frame, Image image) {
        int yWidth = image.getWidth();
        int yHeight = image.getHeight();
        Bitmap source = frame;
        if (frame.getWidth() != yWidth || frame.getHeight() != yHeight) {
            // Filtered scaling to the image size, because the plane loops index pixels by the
            // image's width and height.
            source = Bitmap.createScaledBitmap(frame, yWidth, yHeight, true);
        }

        int pixelCount = yWidth * yHeight;
        // The buffer only grows and is reused across frames, so a steady frame size allocates it
        // once.
        if (pixelBuffer == null || pixelBuffer.length < pixelCount) {
            pixelBuffer = new int[pixelCount];
        }
        source.getPixels(pixelBuffer, 0, yWidth, 0, 0, yWidth, yHeight);
        if (source != frame) {
            // Only the scaled copy is recycled; the caller's bitmap is left untouched.
            source.recycle();
        }

        Image.Plane[] planes = image.getPlanes();
        fillYPlane(pixelBuffer, yWidth, yHeight, planes[0]);
        fillChromaPlane(pixelBuffer, yWidth, yHeight, planes[1], true);
        fillChromaPlane(pixelBuffer, yWidth, yHeight, planes[2], false);
    }

    private void fillYPlane(int[] pixels, int srcWidth, int srcHeight, Image.Plane plane) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int y = 0; y < srcHeight; y++) {
            int rowOffset = y * rowStride;
            int pixelOffset = y * srcWidth;
            for (int x = 0; x < srcWidth; x++) {
                int pixel = pixels[pixelOffset + x];
                // Absolute puts use rowStride and pixelStride, so row padding is skipped, e.g. a
                // 1080-wide image with rowStride 1088 leaves 8 bytes untouched per row.
                buffer.put(rowOffset + x * pixelStride, (byte) luma(pixel));
            }
        }
    }

    private void fillChromaPlane(int[] pixels, int srcWidth, int srcHeight, Image.Plane plane, boolean uPlane) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        // Rounds up for odd sizes: a width of 5 gives 3 chroma columns.
        int chromaWidth = Math.max(1, (srcWidth + 1) / 2);
        int chromaHeight = Math.max(1, (srcHeight + 1) / 2);
        for (int y = 0; y < chromaHeight; y++) {
            int rowOffset = y * rowStride;
            int sourceY = Math.min(y * 2, srcHeight - 1);
            for (int x = 0; x < chromaWidth; x++) {
                // Each chroma sample copies the top-left pixel of its 2x2 block, clamped to the
                // last column and row, with no averaging. For example, x=2 in a 5-wide image reads
                // source column 4.
                int sourceX = Math.min(x * 2, srcWidth - 1);
                int pixel = pixels[sourceY * srcWidth + sourceX];
                int value = uPlane ? chromaU(pixel) : chromaV(pixel);
                // With a pixelStride of 2, the U and V samples are interleaved in a shared buffer,
                // and each sample lands one slot apart.
                buffer.put(rowOffset + x * pixelStride, (byte) value);
            }
        }
    }

    private int luma(int pixel) {
        int r = (pixel >> 16) & 0xff;
        int g = (pixel >> 8) & 0xff;
        int b = pixel & 0xff;
        // White (255,255,255) gives ((220*255+128)>>8)+16 = 219+16 = 235, and black gives 16, so
        // luma stays within 16..235.
        return clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
    }

    private int chromaU(int pixel) {
        int r = (pixel >> 16) & 0xff;
        int g = (pixel >> 8) & 0xff;
        int b = pixel & 0xff;
        // The coefficients sum to zero, so any gray pixel gives ((0+128)>>8)+128 = 128, the
        // neutral chroma value. The same holds for chromaV.
        return clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
    }

    private int chromaV(int pixel) {
        int r = (pixel >> 16) & 0xff;
        int g = (pixel >> 8) & 0xff;
        int b = pixel & 0xff;
        return clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
    }

    private int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    @Override
    public synchronized void close() {
        // The flag is set first so any writeFrame after this returns before touching the writer.
        closed = true;
        if (imageWriter != null) {
            try {
                imageWriter.close();
            } catch (Throwable ignored) {
            }
            imageWriter = null;
        }
        pixelBuffer = null;
    }

    private static Throwable unwrap(Throwable t) {
        // Reports the real cause when an exception arrives wrapped by a reflective call.
        return t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
    }
}
