/*
 * Transparent activity that opens the system share chooser for one or more URIs. createIntent
 * packs URIs as strings; onCreate rebuilds the list from file names resolved by
 * MirrorImeClipboardStore when present, otherwise from those strings or a single legacy URI extra.
 * It then derives a MIME type when none was given, builds a SEND or SEND_MULTIPLE intent whose
 * ClipData and EXTRA_STREAM both hold the URIs, and starts a chooser. The activity ends on an
 * empty list, a failed launch, or the first pause or stop after launch, and finishActivity cancels
 * the 15-second timeoutTask.
 */
package com.mirotra.andfiles.helper;

import app.mirror.AcceptLoop;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Window;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;


public final class ShareActivity extends Activity {
    private static final String EXTRA_LOCAL_FILE_NAMES = "anddrive_share_local_file_names";
    private static final String EXTRA_MIME_TYPE = "anddrive_share_mime_type";
    private static final String EXTRA_URIS = "anddrive_share_file_uris";
    public static final int STABILITY;
    public final Runnable timeoutTask;
    public final Handler handler = new Handler(Looper.getMainLooper());

    static {
        STABILITY = 0;
    }

    {
        this.timeoutTask = new AcceptLoop(this, 3);
    }

    public ShareActivity() {
        super();
    }

    /**
     * Null entries are dropped, and the empty MIME type makes onCreate derive the type through the
     * content resolver.
     */
    public static Intent createIntent(Context context, ArrayList<Uri> uris) {
        ArrayList<String> uriStrings = new ArrayList<>();
        Iterator<Uri> iterator = uris.iterator();
        while (iterator.hasNext()) {
            Uri uri = iterator.next();
            if (uri == null) {
                continue;
            }
            uriStrings.add(uri.toString());
        }
        return new Intent(context, ShareActivity.class).putStringArrayListExtra(EXTRA_URIS, uriStrings).putExtra(EXTRA_MIME_TYPE, "").addFlags(268435456).addFlags(67108864).addFlags(1);
    }

    public final void finishActivity() {
        this.handler.removeCallbacks(this.timeoutTask);
        if (!this.isFinishing()) {
            this.finish();
            this.overridePendingTransition(0, 0);
        }
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(0, 0);
        Window window = this.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        this.handler.postDelayed(this.timeoutTask, 15000);
        ArrayList<String> localFileNames = this.getIntent().getStringArrayListExtra(EXTRA_LOCAL_FILE_NAMES);
        ArrayList<Uri> uris = null;
        // A missing or empty name list leaves uris null, which selects the URI-string path below.
        if (localFileNames != null && !localFileNames.isEmpty()) {
            uris = new ArrayList<>();
            Iterator<String> iterator = localFileNames.iterator();
            while (iterator.hasNext()) {
                String fileName = iterator.next();
                File clipboardFile = MirrorImeClipboardStore.mirrorFileForName(fileName);
                // One missing file or failing URI replaces the list with an empty one and stops;
                // because it is no longer null, the string fallback is skipped and the activity
                // finishes with nothing shared.
                if (!clipboardFile.exists() || !clipboardFile.isFile()) {
                    uris = new ArrayList<>();
                    break;
                }
                try {
                    uris.add(MirrorImeClipboardStore.mirrorFileUri(this, clipboardFile));
                }
                catch (Throwable throwable) {
                    uris = new ArrayList<>();
                    break;
                }
            }
        }
        if (uris == null) {
            uris = new ArrayList<>();
            ArrayList<String> uriStrings = this.getIntent().getStringArrayListExtra(EXTRA_URIS);
            if (uriStrings != null) {
                for (String uriString : uriStrings) {
                    // Null and empty strings are skipped; every other string is parsed as given.
                    if (uriString == null || uriString.isEmpty()) {
                        continue;
                    }
                    uris.add(Uri.parse(uriString));
                }
            }
            // The legacy single-URI extra is read only when the string list produced nothing.
            if (uris.isEmpty()) {
                String legacyUri = this.getIntent().getStringExtra("anddrive_share_image_uri");
                if (legacyUri != null && !legacyUri.isEmpty()) {
                    uris.add(Uri.parse(legacyUri));
                }
            }
        }
        if (uris.isEmpty()) {
            this.finishActivity();
            return;
        }
        String mimeType = this.getIntent().getStringExtra(EXTRA_MIME_TYPE);
        if (mimeType == null || mimeType.isEmpty()) {
            int allImages = 1;
            String commonType = null;
            boolean hasType = false;
            // Used when a type is missing or the types differ.
            String fallbackType = "*/*";
            for (Uri sharedUri : uris) {
                String type = this.getContentResolver().getType(sharedUri);
                if (type == null || type.isEmpty()) {
                    hasType = false;
                    break;
                }
                hasType = true;
                if (!type.startsWith("image/")) {
                    allImages = 0;
                }
                if (commonType == null) {
                    commonType = type;
                    continue;
                }
                if (commonType.equals(type)) {
                    continue;
                }
                if (allImages != 0) {
                    fallbackType = "image/*";
                }
                hasType = false;
                break;
            }
            mimeType = hasType && commonType != null && !commonType.isEmpty()
                    ? (allImages != 0 && uris.size() > 1 ? "image/*" : commonType)
                    : fallbackType;
        }
        Intent shareIntent = new Intent(uris.size() > 1 ? "android.intent.action.SEND_MULTIPLE" : "android.intent.action.SEND").setType(mimeType).addFlags(1);
        // ClipData carries every URI so flags set on the intent apply to all of them, not only to
        // EXTRA_STREAM.
        ClipData clipData = ClipData.newRawUri(null, uris.get(0));
        for (int index = 1; index < uris.size(); ++index) {
            clipData.addItem(new ClipData.Item(uris.get(index)));
        }
        shareIntent.setClipData(clipData);
        // One URI goes in as a single Parcelable and several as a list, matching what SEND and
        // SEND_MULTIPLE receivers read.
        if (uris.size() == 1) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable)uris.get(0));
        } else {
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // The title resource is picked by count first, then by whether the type starts with
        // image/.
        Intent chooserIntent = Intent.createChooser(shareIntent, uris.size() > 1 ? this.getString(2131689603) : (mimeType.startsWith("image/") ? this.getString(2131689604) : this.getString(2131689602))).addFlags(268435456).addFlags(1);
        try {
            // Set before starting, so the pause caused by the chooser covering this activity
            // finishes it.
            this.launched = true;
            this.startActivity(chooserIntent);
        }
        catch (ActivityNotFoundException | IllegalArgumentException | SecurityException | IllegalStateException ignored) {
            this.finishActivity();
        }
    }

    public final void onDestroy() {
        this.handler.removeCallbacks(this.timeoutTask);
        super.onDestroy();
    }

    public final void onPause() {
        super.onPause();
        // Nothing finishes here before launch, so a pause during setup does not end the activity.
        if (launched) {
            this.finishActivity();
        }
    }

    public final void onStop() {
        super.onStop();
        if (launched) {
            this.finishActivity();
        }
    }

    public boolean launched = false;
}
