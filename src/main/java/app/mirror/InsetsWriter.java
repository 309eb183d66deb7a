package app.mirror;

import android.graphics.Rect;
import android.os.Parcel;
import android.view.WindowInsets;

import com.mirotra.andfiles.helper.MirrorImeProtocol;
import com.mirotra.andfiles.helper.MirrorInputMethodService;

public final class InsetsWriter implements ParcelWritable {
    public final MirrorInputMethodService service;
    public final GestureState state;
    public final Rect bounds;
    public final float density;

    public InsetsWriter(MirrorInputMethodService s, GestureState st, Rect b, float d) {
        service = s; state = st; bounds = b; density = d;
    }

    /**
     * Field order here is the parcel layout; readers must read id, start, end, sequence, text,
     * rect, inset in this order (the drag route first: token, display, user, transaction).
     */
    @Override public void writeToParcel(Parcel out) {
        GestureState st = state;
        out.writeString(st.key);
        out.writeInt(st.height);
        out.writeInt(st.width);
        out.writeLong(st.deadline);
        out.writeString(st.pendingLabel);
        MirrorImeProtocol.writeRect(out, bounds);
        WindowInsets i = service.lastInsets;
        // No insets seen yet writes 0; otherwise the bottom system bar inset in pixels is
        // converted to dp, for example 126 px at density 3.0 becomes 42.
        int bottom = i == null ? 0 : i.getInsets(WindowInsets.Type.systemBars()).bottom;
        out.writeInt(Math.round(bottom / density));
    }
}
