package provider;

import static com.mirotra.andfiles.content.SystemExternalContentProviderCompat.invoke;

import com.mirotra.andfiles.content.SystemExternalContentProviderCompat;

import android.content.AttributionSource;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.lang.reflect.Method;

import rpc.VoidL;

/**
 * An app's content provider reached from the shell process. The agent runs under app_process with
 * no app record, so a ContentResolver cannot acquire providers for it; the activity manager's
 * {@code getContentProviderExternal} hands out the provider binder of a user instead (as the
 * {@code content} shell command does), and the calls carry the context's AttributionSource.
 * Android 12+ (API 31) signatures; the acquisition is {@code SystemExternalContentProviderCompat}'s,
 * and this client adds {@code call} and {@code openFile} on the acquired provider.
 */
public final class ProviderClient {
    public final Context context;
    public final int userId;
    private final AttributionSource attributionSource;
    /** The IContentProvider while {@link #call} holds it. */
    private Object provider;
    private String authority;

    public ProviderClient(Context context, int userId) {
        if (context == null) throw new IllegalArgumentException("context == null");
        this.context = context;
        this.userId = userId;
        this.attributionSource = context.getAttributionSource();
    }

    /** Acquires the provider of {@code authority}, runs {@code thunk} on it and releases it. */
    public Object call(String authority, VoidL thunk) throws Exception {
        return SystemExternalContentProviderCompat.create(context, userId).withProvider(authority, external -> {
            this.provider = external.provider();
            this.authority = authority;
            try {
                return thunk.run(this);
            } finally {
                this.provider = null;
            }
        });
    }

    /** IContentProvider.query of the acquired provider; the caller closes the cursor. */
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs) throws Exception {
        Method query = Class.forName("android.content.IContentProvider").getMethod("query", AttributionSource.class,
                Uri.class, String[].class, Bundle.class, Class.forName("android.os.ICancellationSignal"));
        return (Cursor) invoke(query, acquired(), attributionSource, uri, projection, queryArgs, null);
    }

    /** IContentProvider.call of the acquired provider. */
    public Bundle call(String method, String arg, Bundle extras) throws Exception {
        Method call = Class.forName("android.content.IContentProvider").getMethod("call", AttributionSource.class,
                String.class, String.class, String.class, Bundle.class);
        return (Bundle) invoke(call, acquired(), attributionSource, authority, method, arg, extras);
    }

    /** IContentProvider.openFile of the acquired provider. */
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws Exception {
        Method open = Class.forName("android.content.IContentProvider").getMethod("openFile", AttributionSource.class,
                Uri.class, String.class, Class.forName("android.os.ICancellationSignal"));
        return (ParcelFileDescriptor) invoke(open, acquired(), attributionSource, uri, mode, null);
    }

    private Object acquired() {
        if (provider == null) throw new IllegalStateException("provider not acquired");
        return provider;
    }
}
