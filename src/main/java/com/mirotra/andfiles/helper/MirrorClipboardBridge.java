/*
 * Moves clipboard contents between the Android primary clip and MirrorImeProtocol.ClipboardPayload
 * values. Reads look only at the first clip item and try, in order, its text (kind 1), an image
 * URI re-encoded as PNG (kind 2) and coerced text (kind 3), falling back to an empty kind 0
 * payload; anything over the size or pixel caps becomes an empty kind 4 payload. Writes accept
 * only kinds 1 and 2, staging image bytes through MirrorImeClipboardStore and publishing a content
 * URI for them. Two access paths sit side by side: a SystemClipboardCompat wrapper and a
 * ClipboardManager taken from a Context, whose activity read variant stages images to a file
 * instead of returning their bytes.
 */
package com.mirotra.andfiles.helper;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.mirotra.andfiles.clipboard.SystemClipboardCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class MirrorClipboardBridge {

    private static final String TAG = "AndDriveMirrorClipboard";
    /**
     * Cap of 10 MiB applied alike to raw stream reads, encoded text, PNG output, stored files and
     * incoming payloads.
     */
    private static final int MAX_TRANSFER_BYTES = 10485760;
    /**
     * Checked against width times height before a full decode; a 4000x4000 image is exactly
     * 16,000,000 pixels and passes, while 4001x4000 is reported as oversized.
     */
    private static final long MAX_IMAGE_PIXELS = 16_000_000L;

    private MirrorClipboardBridge() {
    }

    /**
     * Reads through the Context's ClipboardManager with images always included; a missing service
     * or failed read gives a null clip and so an empty payload.
     */
    static MirrorImeProtocol.ClipboardPayload readPrimaryClip(Context context) {
        return readPrimaryClip(resolvePrimaryClip(context), context, true);
    }

    /**
     * Same order of checks as the private readPrimaryClip, except that an image is decoded from
     * the URI stream and written to a staged file, so the result carries a file path rather than
     * PNG bytes.
     */
    static ActivityClipboardResult readPrimaryClipForActivity(Context context) {
        ClipData clipData = resolvePrimaryClip(context);
        if (clipData == null || clipData.getItemCount() == 0) {
            return ActivityClipboardResult.fromPayload(emptyPayload());
        }
        ClipData.Item item = clipData.getItemAt(0);
        CharSequence text = item.getText();
        if (text != null && text.length() > 0) {
            return ActivityClipboardResult.fromPayload(textPayload((byte) 1, text));
        }
        Uri uri = item.getUri();
        if (uri != null) {
            // Null means the URI was not a decodable image, so the item falls through to coercion;
            // an oversized image gives a non-null result and stops here.
            ActivityClipboardResult imageResult = readPrimaryClipImageForActivity(context, uri);
            if (imageResult != null) {
                return imageResult;
            }
        }

        // Kind 3: text coerced from a non-text item
        CharSequence coerced = item.coerceToText(context);
        if (coerced != null && coerced.length() > 0) {
            return ActivityClipboardResult.fromPayload(textPayload((byte) 3, coerced));
        }
        return ActivityClipboardResult.fromPayload(emptyPayload());
    }

    /**
     * A missing wrapper or context and a failed binder call all give an empty payload rather than
     * an exception, so to the caller a failed read looks like an empty clipboard.
     */
    static MirrorImeProtocol.ClipboardPayload readPrimaryClip(SystemClipboardCompat systemClipboard, Context context,
                                                            boolean includeImage) {
        if (systemClipboard == null || context == null) {
            return emptyPayload();
        }
        ClipData clipData = null;
        try {
            clipData = systemClipboard.getPrimaryClip();
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, "Failed to read primary clip: " + e.getMessage());
            return emptyPayload();
        }
        return readPrimaryClip(clipData, context, includeImage);
    }

    /**
     * Only item 0 is examined and later items are ignored; non-empty text wins even if the item
     * also carries a URI.
     */
    private static MirrorImeProtocol.ClipboardPayload readPrimaryClip(ClipData clipData, Context context,
                                                                    boolean includeImage) {
        if (clipData == null || clipData.getItemCount() == 0) {
            return emptyPayload();
        }
        ClipData.Item item = clipData.getItemAt(0);

        CharSequence text = item.getText();
        if (text != null && text.length() > 0) {
            return textPayload((byte) 1, text);
        }

        Uri uri = item.getUri();
        // With includeImage false an image URI is never opened and the item goes straight to
        // coerceToText.
        if (includeImage && uri != null) {
            // Null means not an image or not readable; kind 4 is non-null and is returned so the
            // caller sees the size failure.
            MirrorImeProtocol.ClipboardPayload imagePayload = readClipboardImagePayload(context, uri);
            if (imagePayload != null) {
                return imagePayload;
            }
        }

        CharSequence coerced = item.coerceToText(context);
        if (coerced != null && coerced.length() > 0) {
            return textPayload((byte) 3, coerced);
        }
        return emptyPayload();
    }

    /**
     * Size is checked before kind, so an oversized payload of any kind fails with the size
     * message. Kind 2 bytes are staged to a file for the token and offered as a content URI under
     * the image label; kind 1 bytes are decoded to text. Clipboard failures are rethrown as
     * IOException with the original as cause.
     */
    static void writePrimaryClip(SystemClipboardCompat systemClipboard, Context context,
                                 MirrorImeProtocol.ClipboardPayload payload, String token) throws IOException {
        if (systemClipboard == null || context == null || payload == null) {
            return;
        }
        if (payload.data.length > MAX_TRANSFER_BYTES) {
            throw new IOException("Clipboard payload is too large");
        }
        if (payload.kind != 1 && payload.kind != 2) {
            throw new IOException("Unsupported clipboard payload kind");
        }
        ClipData clipData;
        if (payload.kind == 2) {
            File imageFile = MirrorImeClipboardStore.storeClipboardImage(payload.data, token);
            Uri uri = MirrorImeClipboardStore.clipboardImageUri(context, imageFile);
            String mimeType = context.getContentResolver().getType(uri);
            // When the resolver reports no type for the staged file's URI, PNG is assumed.
            if (mimeType == null) {
                mimeType = "image/png";
            }
            ClipDescription description = new ClipDescription(
                    context.getString(R.string.mirror_ime_clipboard_image_label),
                    new String[]{mimeType}
            );
            clipData = new ClipData(description, new ClipData.Item(uri));
        } else {
            clipData = ClipData.newPlainText(
                    context.getString(R.string.mirror_ime_clipboard_text_label),
                    payload.decodeText()
            );
        }
        try {
            systemClipboard.setPrimaryClip(clipData);
        } catch (RemoteException | RuntimeException e) {
            IOException failure = new IOException("Failed to write primary clip");
            failure.initCause(e);
            throw failure;
        }
    }

    /**
     * Passes a null token on to the image store for kind 2 payloads.
     */
    static void writePrimaryClip(Context context, Context resolverContext,
                                 MirrorImeProtocol.ClipboardPayload payload) throws IOException {
        writePrimaryClip(context, resolverContext, payload, null);
    }

    /**
     * The ClipboardManager comes from context while the staged file, URI, type lookup and labels
     * all use resolverContext; unlike the SystemClipboardCompat overload, the final write catches
     * Throwable.
     */
    static void writePrimaryClip(Context context, Context resolverContext,
                                 MirrorImeProtocol.ClipboardPayload payload, String token) throws IOException {
        if (context == null || resolverContext == null || payload == null) {
            return;
        }
        ClipboardManager clipboardManager = clipboardManager(context);
        if (clipboardManager == null) {
            throw new IOException("Clipboard service is unavailable");
        }
        if (payload.data.length > MAX_TRANSFER_BYTES) {
            throw new IOException("Clipboard payload is too large");
        }
        if (payload.kind != 1 && payload.kind != 2) {
            throw new IOException("Unsupported clipboard payload kind");
        }
        ClipData clipData;
        if (payload.kind == 2) {
            File imageFile = MirrorImeClipboardStore.storeClipboardImage(payload.data, token);
            Uri uri = MirrorImeClipboardStore.clipboardImageUri(resolverContext, imageFile);
            String mimeType = resolverContext.getContentResolver().getType(uri);
            if (mimeType == null) {
                mimeType = "image/png";
            }
            ClipDescription description = new ClipDescription(
                    resolverContext.getString(R.string.mirror_ime_clipboard_image_label),
                    new String[]{mimeType}
            );
            clipData = new ClipData(description, new ClipData.Item(uri));
        } else {
            // Clears the store's staged clipboard image before text is published.
            MirrorImeClipboardStore.clearClipboardImage(resolverContext);
            clipData = ClipData.newPlainText(
                    resolverContext.getString(R.string.mirror_ime_clipboard_text_label),
                    payload.decodeText()
            );
        }
        try {
            clipboardManager.setPrimaryClip(clipData);
        } catch (Throwable e) {
            IOException failure = new IOException("Failed to write primary clip");
            failure.initCause(e);
            throw failure;
        }
    }

    /**
     * Publishes an already staged image by path, so no bytes are copied or size-checked here;
     * MirrorImeClipboardStore decides which paths resolve to a file.
     */
    static void writePrimaryClipFromStoredImage(Context context, Context resolverContext, String imagePath)
            throws IOException {
        if (context == null || resolverContext == null) {
            return;
        }
        ClipboardManager clipboardManager = clipboardManager(context);
        if (clipboardManager == null) {
            throw new IOException("Clipboard service is unavailable");
        }
        File imageFile = MirrorImeClipboardStore.resolveStoredClipboardImage(imagePath);
        Uri uri = MirrorImeClipboardStore.clipboardImageUri(resolverContext, imageFile);
        String mimeType = resolverContext.getContentResolver().getType(uri);
        if (mimeType == null) {
            mimeType = "image/png";
        }
        ClipDescription description = new ClipDescription(
                resolverContext.getString(R.string.mirror_ime_clipboard_image_label),
                new String[]{mimeType}
        );
        ClipData clipData = new ClipData(description, new ClipData.Item(uri));
        try {
            clipboardManager.setPrimaryClip(clipData);
        } catch (Throwable e) {
            IOException failure = new IOException("Failed to write primary clip");
            failure.initCause(e);
            throw failure;
        }
    }

    /**
     * Equal when both are null or the same object, or when kinds match and the bytes match element
     * by element; two empty payloads of the same kind are therefore equal.
     */
    static boolean payloadEquals(MirrorImeProtocol.ClipboardPayload a, MirrorImeProtocol.ClipboardPayload b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.kind == b.kind && Arrays.equals(a.data, b.data);
    }

    /**
     * A fresh instance with a zero-length array on each call.
     */
    static MirrorImeProtocol.ClipboardPayload emptyPayload() {
        return new MirrorImeProtocol.ClipboardPayload((byte) 0, new byte[0]);
    }

    /**
     * Kind 4 carries no bytes; it only reports that the source went over a cap.
     */
    static MirrorImeProtocol.ClipboardPayload oversizedPayload() {
        return new MirrorImeProtocol.ClipboardPayload((byte) 4, new byte[0]);
    }

    /**
     * The length check skips reading a file already known to be too large; readAllBytes still
     * enforces the cap if the file grows before the read, surfacing as ClipTooLargeException.
     * Other failures are logged with the path redacted and give an empty payload.
     */
    static MirrorImeProtocol.ClipboardPayload readStoredImagePayload(String imagePath) {
        try {
            File file = MirrorImeClipboardStore.resolveStoredClipboardImage(imagePath);
            if (file.length() > MAX_TRANSFER_BYTES) {
                return oversizedPayload();
            }
            byte[] data = readFileBytes(file);
            // A zero-length file counts as no clip rather than as an image.
            if (data == null || data.length == 0) {
                return emptyPayload();
            }
            if (data.length > MAX_TRANSFER_BYTES) {
                return oversizedPayload();
            }
            return new MirrorImeProtocol.ClipboardPayload((byte) 2, data);
        } catch (ClipTooLargeException e) {
            return oversizedPayload();
        } catch (Throwable e) {
            Log.w(TAG, "Failed to read stored clipboard image: "
                    + LogRedaction.redactMessageWithKnownPaths(e.getMessage(), imagePath));
            return emptyPayload();
        }
    }

    /**
     * Builds a fingerprint from the description alone, without opening the image: label Screenshot
     * with types image/png and image/jpeg gives image:Screenshot|image/png,image/jpeg, with a
     * trailing comma, and a null label leaves nothing between image: and the bar. Null when no
     * image type is listed or the description can't be read.
     */
    static String primaryClipImageDescriptionToken(SystemClipboardCompat systemClipboard) {
        if (systemClipboard == null) {
            return null;
        }
        ClipDescription description = null;
        try {
            description = systemClipboard.getPrimaryClipDescription();
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, "Failed to inspect primary clip description: " + e.getMessage());
            return null;
        }
        if (!descriptionHasImageMimeType(description)) {
            return null;
        }
        StringBuilder token = new StringBuilder();
        token.append("image:");
        CharSequence label = description.getLabel();
        if (label != null) {
            token.append(label);
        }
        token.append('|');
        for (int i = 0; i < description.getMimeTypeCount(); i++) {
            token.append(description.getMimeType(i)).append(',');
        }
        return token.toString();
    }

    /**
     * Looks only at the MIME types in the description, so no content is read.
     */
    static boolean primaryClipDescriptionIndicatesImage(SystemClipboardCompat systemClipboard) {
        if (systemClipboard == null) {
            return false;
        }
        try {
            return descriptionHasImageMimeType(systemClipboard.getPrimaryClipDescription());
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, "Failed to inspect primary clip description: " + e.getMessage());
            return false;
        }
    }

    /**
     * Any failure, or a service of another type, gives null, which the public methods turn into an
     * IOException or an empty result.
     */
    private static ClipboardManager clipboardManager(Context context) {
        if (context == null) {
            return null;
        }
        try {
            Object service = context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (service instanceof ClipboardManager) {
                return (ClipboardManager) service;
            }
        } catch (Throwable e) {
            Log.w(TAG, "Failed to resolve clipboard manager: " + e.getMessage());
        }
        return null;
    }

    /**
     * Null covers a missing service, a failed read and an empty clipboard alike.
     */
    private static ClipData resolvePrimaryClip(Context context) {
        ClipboardManager clipboardManager = clipboardManager(context);
        if (clipboardManager == null) {
            return null;
        }
        try {
            return clipboardManager.getPrimaryClip();
        } catch (Throwable e) {
            Log.w(TAG, "Failed to read primary clip: " + e.getMessage());
            return null;
        }
    }

    /**
     * True if any listed type starts with image/, even when text types are listed too.
     */
    private static boolean descriptionHasImageMimeType(ClipDescription description) {
        if (description == null) {
            return false;
        }
        for (int i = 0; i < description.getMimeTypeCount(); i++) {
            String mimeType = description.getMimeType(i);
            if (mimeType != null && mimeType.startsWith("image/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cap counts UTF-8 bytes, not characters: 4,000,000 characters of three bytes each come to
     * 12,000,000 bytes and yield kind 4 although the character count is under the cap.
     */
    private static MirrorImeProtocol.ClipboardPayload textPayload(byte kind, CharSequence text) {
        byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_TRANSFER_BYTES) {
            return oversizedPayload();
        }
        return new MirrorImeProtocol.ClipboardPayload(kind, data);
    }

    /**
     * Reads the whole URI into memory under the readAllBytes cap, decodes only the bounds to check
     * the pixel count, then decodes fully and re-encodes as PNG whatever the source format. Null
     * means not an image or not decodable, letting the caller fall back to text; kind 4 reports a
     * cap exceeded at any of the three stages.
     */
    private static MirrorImeProtocol.ClipboardPayload readClipboardImagePayload(Context context, Uri uri) {
        try {
            ContentResolver resolver = context.getContentResolver();
            String mimeType = resolver.getType(uri);
            if (mimeType == null || !mimeType.startsWith("image/")) {
                return null;
            }
            byte[] bytes = readUriBytes(context, uri);
            if (bytes == null) {
                return null;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // Bounds decoding leaves width and height at zero or below when the bytes aren't a
            // decodable image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            // The long cast keeps the product from wrapping: 50000 by 50000 is 2.5 billion, beyond
            // int range.
            if ((long) bounds.outWidth * bounds.outHeight > MAX_IMAGE_PIXELS) {
                return oversizedPayload();
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                return null;
            }
            // pngData recycles the bitmap itself, so it must not be used after this call.
            byte[] png = pngData(bitmap);
            if (png == null) {
                return null;
            }
            if (png.length > MAX_TRANSFER_BYTES) {
                return oversizedPayload();
            }
            return new MirrorImeProtocol.ClipboardPayload((byte) 2, png);
        } catch (ClipTooLargeException e) {
            return oversizedPayload();
        } catch (Throwable e) {
            Log.w(TAG, "Failed to read clipboard image: " + LogRedaction.redactMessage(e.getMessage()));
            return null;
        }
    }

    /**
     * Opens the URI stream twice, once for bounds and once for the full decode, since the first
     * stream is consumed; the bytes are never buffered here. The bitmap is staged under the
     * clipboard token and the file size is checked after writing, deleting an oversized file. Null
     * sends the caller on to text coercion.
     */
    private static ActivityClipboardResult readPrimaryClipImageForActivity(Context context, Uri uri) {
        try {
            ContentResolver resolver = context.getContentResolver();
            String mimeType = resolver.getType(uri);
            if (mimeType == null || !mimeType.startsWith("image/")) {
                return null;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decodeBitmapStream(context, uri, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            if ((long) bounds.outWidth * bounds.outHeight > MAX_IMAGE_PIXELS) {
                return ActivityClipboardResult.fromPayload(oversizedPayload());
            }
            Bitmap bitmap = decodeBitmapStream(context, uri, null);
            if (bitmap == null) {
                return null;
            }
            File imageFile = null;
            try {
                imageFile = MirrorImeClipboardStore.storeClipboardImage(bitmap, "clipboard");
                if (imageFile.length() > MAX_TRANSFER_BYTES) {
                    if (!imageFile.delete()) {
                        Log.w(TAG, "Failed to delete oversized staged clipboard image: "
                                + LogRedaction.redactPath(imageFile.getAbsolutePath()));
                    }
                    return ActivityClipboardResult.fromPayload(oversizedPayload());
                }
                return ActivityClipboardResult.fromStoredImagePath(imageFile.getAbsolutePath());
            } finally {
                // Recycled whether staging succeeds, reports oversized or throws.
                bitmap.recycle();
            }
        } catch (Throwable e) {
            Log.w(TAG, "Failed to stage clipboard image for activity: " + LogRedaction.redactMessage(e.getMessage()));
            return null;
        }
    }

    /**
     * Returns the first item's URI only when the resolver reports an image type for it; every
     * failure gives null.
     */
    static Uri primaryClipImageUri(Context context) {
        ClipboardManager clipboardManager = clipboardManager(context);
        if (clipboardManager == null) {
            return null;
        }
        ClipData clipData;
        try {
            clipData = clipboardManager.getPrimaryClip();
        } catch (Throwable e) {
            Log.w(TAG, "Failed to resolve primary clip image URI: " + LogRedaction.redactMessage(e.getMessage()));
            return null;
        }
        if (clipData == null || clipData.getItemCount() == 0) {
            return null;
        }
        Uri uri = clipData.getItemAt(0).getUri();
        if (uri == null) {
            return null;
        }
        try {
            String mimeType = context.getContentResolver().getType(uri);
            if (mimeType == null || !mimeType.startsWith("image/")) {
                return null;
            }
        } catch (Throwable e) {
            Log.w(TAG, "Failed to inspect primary clip image URI: " + LogRedaction.redactMessage(e.getMessage()));
            return null;
        }
        return uri;
    }

    /**
     * Null when the provider returns no stream; the stream is closed even if readAllBytes throws.
     */
    private static byte[] readUriBytes(Context context, Uri uri) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) {
                return null;
            }
            return readAllBytes(input);
        }
    }

    /**
     * When options has inJustDecodeBounds set, BitmapFactory only fills in the bounds and returns
     * null, so the return value matters only for full decodes.
     */
    private static Bitmap decodeBitmapStream(Context context, Uri uri, BitmapFactory.Options options)
            throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) {
                return null;
            }
            return BitmapFactory.decodeStream(input, null, options);
        }
    }

    private static byte[] readFileBytes(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return readAllBytes(input);
        }
    }

    /**
     * The running total is checked before each chunk is kept, so no more than the cap is ever
     * buffered: exactly 10,485,760 bytes, 640 full 16 KiB reads, pass, and one byte more throws
     * ClipTooLargeException.
     */
    private static byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            if (total > MAX_TRANSFER_BYTES) {
                throw new ClipTooLargeException();
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * PNG is lossless, so the quality argument has no effect. The bitmap is recycled in every
     * case, so callers give up ownership of it.
     */
    private static byte[] pngData(Bitmap bitmap) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                return null;
            }
            return output.toByteArray();
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Either a ready payload with no path, or a staged image path paired with an empty kind 0
     * payload; a non-null storedImagePath marks the staged case.
     */
    static final class ActivityClipboardResult {
        final MirrorImeProtocol.ClipboardPayload payload;
        final String storedImagePath;

        private ActivityClipboardResult(MirrorImeProtocol.ClipboardPayload payload, String storedImagePath) {
            this.payload = payload;
            this.storedImagePath = storedImagePath;
        }

        static ActivityClipboardResult fromPayload(MirrorImeProtocol.ClipboardPayload payload) {
            return new ActivityClipboardResult(payload, null);
        }

        static ActivityClipboardResult fromStoredImagePath(String storedImagePath) {
            return new ActivityClipboardResult(emptyPayload(), storedImagePath);
        }
    }

    /**
     * Thrown when readAllBytes crosses the cap; callers catch it ahead of their general handler to
     * return kind 4 instead of logging.
     */
    private static final class ClipTooLargeException extends IOException {
    }
}
