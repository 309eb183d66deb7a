/*
 * Wraps one text cursor, carries the Progressive marker, and hands out a new iterator over that
 * cursor on each request.
 */
package app.iterators;

import app.text.TextCursor;
import app.text.TextCursorIterator;
import markers.Progressive;

import java.util.Iterator;

// Exposes a TextCursor as an Iterable.
public final class CursorIterable implements Iterable,Progressive{
    public final TextCursor cursor;

    public CursorIterable(TextCursor cursor){
        this.cursor=cursor;
    }

    @Override
    public final Iterator iterator(){
        // A new iterator object is built on every call.
        return new TextCursorIterator(this.cursor);
    }
}
