/*
 * Stores clipboard images and other mirrored files in a fixed subfolder of the public Downloads
 * directory and turns them into FileProvider content URIs. Writers derive a .png name from a
 * request id. Readers resolve stored paths back to files only when they lie inside that folder,
 * and arbitrary incoming names go through a separate sanitiser. Every method is static and the
 * class holds no state.
 */
package com.mirotra.andfiles.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class MirrorImeClipboardStore {
  static final String FILE_PROVIDER_AUTHORITY = "com.mirotra.andfiles.helper.mirrorfiles";
  private static final String IMAGE_DIRECTORY_NAME = "DraveTix";
  private static final String DEFAULT_IMAGE_FILE_NAME = "clipboard.png";

  private MirrorImeClipboardStore() {}

  /**
   * Creates the folder if needed and overwrites any file with the same derived name; for example,
   * request id "abc 1.jpg" is written as abc_1.png.
   */
  static File storeClipboardImage(byte[] pngBytes, String requestId)
      throws IOException {
    File imageFile = clipboardImageFile(requestId);
    File parentDir = imageFile.getParentFile();
    if (parentDir != null && !parentDir.exists()
        && !parentDir.mkdirs()) {
      throw new IOException("Could not create clipboard image directory");
    }
    try (FileOutputStream output =
             new FileOutputStream(imageFile, false)) {
      output.write(pngBytes);
      output.flush();
    } catch (IOException | RuntimeException error) {
      // A partly written image is removed, so no truncated PNG is left in the folder.
      imageFile.delete();
      throw error;
    }
    return imageFile;
  }

  /**
   * Follows the byte version but encodes the bitmap as PNG at quality 100. A false result from
   * compress becomes an IOException, so the partial file is deleted as well.
   */
  static File storeClipboardImage(Bitmap bitmap, String requestId)
      throws IOException {
    File imageFile = clipboardImageFile(requestId);
    File parentDir = imageFile.getParentFile();
    if (parentDir != null && !parentDir.exists()
        && !parentDir.mkdirs()) {
      throw new IOException("Could not create clipboard image directory");
    }
    try (FileOutputStream output =
             new FileOutputStream(imageFile, false)) {
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
        throw new IOException("Could not encode clipboard image");
      }
      output.flush();
    } catch (IOException | RuntimeException error) {
      imageFile.delete();
      throw error;
    }
    return imageFile;
  }

  /**
   * getUriForFile throws IllegalArgumentException unless the authority matches a declared provider
   * whose configured paths cover the file.
   */
  static Uri mirrorFileUri(Context context, File file) {
    return FileProvider.getUriForFile(
        context,
        FILE_PROVIDER_AUTHORITY,
        file
    );
  }

  static Uri clipboardImageUri(Context context, File file) {
    return mirrorFileUri(context, file);
  }

  /**
   * Both paths are canonicalised before the prefix check so "..", symlinks and a sibling such as
   * "DraveTixX" cannot pass as inside the directory.
   */
  static File resolveStoredMirrorFile(@Nullable String storedPath)
      throws IOException {
    // Null, empty or whitespace-only input is rejected before any canonicalisation.
    if (storedPath == null || storedPath.trim().isEmpty()) {
      throw new IOException("Mirror file path is empty");
    }
    File imageDirectory = imageDirectory().getCanonicalFile();
    File imageFile = new File(storedPath).getCanonicalFile();
    String directoryPath = imageDirectory.getPath();
    String filePath = imageFile.getPath();
    if (!filePath.equals(directoryPath)
        && !filePath.startsWith(directoryPath + File.separator)) {
      throw new IOException("Mirror file path is outside managed directory");
    }
    // The directory itself passes the prefix check but fails here, because it is not a regular
    // file.
    if (!imageFile.exists() || !imageFile.isFile()) {
      throw new IOException("Mirror file does not exist");
    }
    return imageFile;
  }

  static File resolveStoredClipboardImage(@Nullable String storedPath)
      throws IOException {
    return resolveStoredMirrorFile(storedPath);
  }

  /**
   * Keeps the caller's extension, unlike names derived from request ids, which always end in .png.
   */
  static File mirrorFileForName(@Nullable String fileName) {
    return new File(imageDirectory(), sanitizedGeneralFileName(fileName));
  }

  /**
   * Keeps only the text after the last slash or backslash and replaces reserved and control
   * characters with underscores. Empty results or results starting with a dot-dot fall back to the
   * default name. Example: "c:\f?.txt" becomes "f_.txt", and "a/..x" becomes the default
   * clipboard.png.
   */
  private static String sanitizedGeneralFileName(@Nullable String value) {
    String raw = value == null ? "" : value.trim();
    int separator = Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\'));
    if (separator >= 0) {
      raw = raw.substring(separator + 1).trim();
    }
    StringBuilder builder = new StringBuilder(raw.length());
    for (int index = 0; index < raw.length(); index++) {
      char character = raw.charAt(index);
      if (character == ':' || character == '*' || character == '?'
          || character == '"' || character == '<' || character == '>'
          || character == '|' || Character.isISOControl(character)) {
        builder.append('_');
      } else {
        builder.append(character);
      }
    }
    String sanitized = builder.toString().trim();
    if (sanitized.isEmpty() || sanitized.equals(".")
        || sanitized.equals("..") || sanitized.startsWith("..")) {
      return DEFAULT_IMAGE_FILE_NAME;
    }
    return sanitized;
  }

  private static File clipboardImageFile(String requestId) {
    return new File(imageDirectory(), sanitizedFileName(requestId));
  }

  static String clipboardImageFileNameFor(String requestId) {
    return sanitizedFileName(requestId);
  }

  static void clearClipboardImage(Context unused) {
  }

  /**
   * Does not create the folder; the store methods call mkdirs before writing.
   */
  private static File imageDirectory() {
    File downloads = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS
    );
    return new File(downloads, IMAGE_DIRECTORY_NAME);
  }

  /**
   * Drops the last extension only when the dot is not the first character, then turns reserved
   * characters and each whitespace run into underscores and appends .png. Example: " my shot.jpeg
   * " gives my_shot.png, while ".hidden" keeps its dot and gives .hidden.png.
   */
  private static String sanitizedFileName(String requestId) {
    String raw = requestId == null ? "" : requestId.trim();
    int extensionStart = raw.lastIndexOf('.');
    String base = extensionStart > 0 ? raw.substring(0, extensionStart) : raw;
    base = base.replaceAll("[\\\\/:*?\"<>|]", "_");
    base = base.replaceAll("\\s+", "_").trim();
    if (base.isEmpty()) {
      return DEFAULT_IMAGE_FILE_NAME;
    }
    return base + ".png";
  }

}
