package app.task;

import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;

import provider.ProviderClient;
import rpc.VoidL;

/**
 * R8-merged callback; {@code kind} picks the job. Only kind 28 is in this build: the JSON text of
 * a helper-files provider query ({@code target} = the query Uri), the first column of its one row.
 * No cursor or no row means the provider found nothing at the path ({@link FileNotFoundException}).
 */
public final class CallbackHolder implements VoidL {
    public final Object target;
    public final int kind;

    public CallbackHolder(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public Object run(ProviderClient provider) throws Exception {
        Uri uri = (Uri) target;
        try (Cursor cursor = provider.query(uri, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new FileNotFoundException("no result for " + uri.getLastPathSegment());
            }
            return cursor.getString(0);
        }
    }
}
