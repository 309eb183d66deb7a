package dravetix.widget;

import android.media.Image;
import android.media.ImageReader;

/** Drains the widget display's reader: the widgets are snapshotted from their views, not from it. */
public final class ImageDrainListener implements ImageReader.OnImageAvailableListener {
    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image != null) {
            image.close();
        }
    }
}
