/*
 * Shared wire constants and serializers for the mirror IME bridge: intent extra keys, message
 * codes, and paired write/read methods for status updates, rects, clipboard payloads, route
 * handshakes and drag routes. Status, rect and clipboard pairs exist for both Data streams and
 * Parcels. Each reader consumes fields in exactly the order its writer emits them, so both sides
 * of a pair must change together. Stream rects mark null with sentinel coordinates, while Parcel
 * rects use a leading presence flag. The value classes copy rects and clamp numbers when built.
 */
package com.mirotra.andfiles.helper;

import android.graphics.Rect;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class MirrorImeProtocol {

    static final String BRIDGE_TARGET_PACKAGE = "com.mirotra.andfiles.helper";
    static final String BRIDGE_ACTION = "com.mirotra.andfiles.helper.action.BIND_MIRROR_IME_BRIDGE";
    static final String BRIDGE_EXTRA_BINDER = "com.mirotra.andfiles.helper.extra.MIRROR_IME_BRIDGE";
    static final String BRIDGE_EXTRA_SESSION_TOKEN = "com.mirotra.andfiles.helper.extra.MIRROR_IME_SESSION_TOKEN";
    static final String BRIDGE_EXTRA_SERVER_EPOCH = "com.mirotra.andfiles.helper.extra.MIRROR_IME_SERVER_EPOCH";
    static final String BRIDGE_EXTRA_GENERATION = "com.mirotra.andfiles.helper.extra.MIRROR_IME_GENERATION";
    static final String BRIDGE_EXTRA_REGISTER_SEQ = "com.mirotra.andfiles.helper.extra.MIRROR_IME_REGISTER_SEQ";
    static final String BRIDGE_EXTRA_USER_ID = "com.mirotra.andfiles.helper.extra.MIRROR_IME_USER_ID";
    static final String BRIDGE_EXTRA_DISPLAY_ID = "com.mirotra.andfiles.helper.extra.MIRROR_IME_DISPLAY_ID";
    static final String BRIDGE_EXTRA_CAN_OWN_TEXT_INPUT =
            "com.mirotra.andfiles.helper.extra.MIRROR_IME_CAN_OWN_TEXT_INPUT";
    static final String BRIDGE_EXTRA_CAN_USE_CLIPBOARD_BRIDGE =
            "com.mirotra.andfiles.helper.extra.MIRROR_IME_CAN_USE_CLIPBOARD_BRIDGE";
    static final String BRIDGE_EXTRA_IME_SWITCHING_SUPPORTED =
            "com.mirotra.andfiles.helper.extra.MIRROR_IME_SWITCHING_SUPPORTED";
    static final String BRIDGE_EXTRA_PROTOCOL_VERSION =
            "com.mirotra.andfiles.helper.extra.MIRROR_IME_PROTOCOL_VERSION";

    /**
     * Message codes passed over the bridge binder; the DRAG_TRANSFER_ values below are numbered
     * independently and reuse 1 to 4.
     */
    static final int BRIDGE_PROTOCOL_VERSION = 8;
    static final int BRIDGE_REGISTER_CLIENT = 1;
    static final int BRIDGE_SEND_STATUS = 2;
    static final int BRIDGE_ACK_REGISTER = 3;
    static final int BRIDGE_SWITCHED_AWAY = 5;
    static final int BRIDGE_COMMIT_TEXT = 6;
    static final int BRIDGE_SET_CLIPBOARD = 7;
    static final int BRIDGE_EDITOR_COMMAND = 8;
    static final int BRIDGE_SEND_READ_CLIPBOARD_SNAPSHOT = 9;
    static final int BRIDGE_SEND_READ_CLIPBOARD_IMAGE_PATH = 10;
    static final int BRIDGE_IMPORT_FILES = 11;
    static final int BRIDGE_USER_CLOSED = 12;
    static final int BRIDGE_PREPARE_DRAG_CATCHER = 13;
    static final int BRIDGE_CANCEL_DRAG_CATCHER = 14;
    static final int BRIDGE_SEND_DRAG_CATCHER_READY = 15;
    static final int BRIDGE_SEND_DRAG_EVENT = 16;
    static final int BRIDGE_SEND_DRAG_METADATA = 17;
    static final int BRIDGE_SEND_DRAG_TERMINAL = 18;
    static final int BRIDGE_DRAG_TRANSFER_START = 19;
    static final int BRIDGE_DRAG_TRANSFER_ACK = 20;
    static final int BRIDGE_DRAG_TRANSFER_TERMINAL = 21;
    static final int DRAG_TRANSFER_CHUNK = 1;
    static final int DRAG_TRANSFER_ITEM_DONE = 2;
    static final int DRAG_TRANSFER_FAILED = 3;
    static final int DRAG_TRANSFER_DUPLICATE_ACK = 4;

    /**
     * Single-byte tags for stream messages, numbered separately for each direction (SERVER_ and
     * CLIENT_), so equal values do not clash.
     */
    static final byte SERVER_COMMIT_TEXT = 1;
    static final byte SERVER_SET_CLIPBOARD = 2;
    static final byte SERVER_EDITOR_COMMAND = 3;

    static final byte CLIENT_STATUS = 1;
    static final byte CLIENT_SWITCHED_AWAY = 4;

    /**
     * Kinds stored in ClipboardPayload.kind; the EDITOR_COMMAND_ bytes that follow form their own
     * numbering from 1.
     */
    static final byte CLIPBOARD_NONE = 0;
    static final byte CLIPBOARD_TEXT = 1;
    static final byte CLIPBOARD_IMAGE = 2;
    static final byte CLIPBOARD_UNSUPPORTED = 3;
    static final byte CLIPBOARD_TOO_LARGE = 4;
    static final byte EDITOR_COMMAND_COPY = 1;
    static final byte EDITOR_COMMAND_PASTE = 2;
    static final byte EDITOR_COMMAND_SELECT_ALL = 3;
    static final byte EDITOR_COMMAND_SELECT_LEFT = 4;
    static final byte EDITOR_COMMAND_SELECT_RIGHT = 5;
    static final byte EDITOR_COMMAND_SELECT_UP = 6;
    static final byte EDITOR_COMMAND_SELECT_DOWN = 7;
    static final byte EDITOR_COMMAND_CUT = 8;
    static final byte EDITOR_COMMAND_UNDO = 9;
    static final byte EDITOR_COMMAND_REDO = 10;

    /**
     * Null marker for stream rects: any real rect with Integer.MIN_VALUE in any coordinate reads
     * back as null.
     */
    private static final int NULL_COORDINATE = Integer.MIN_VALUE;

    private MirrorImeProtocol() {
    }

    /**
     * A blank or null token gives the bare action; otherwise the trimmed token is appended after
     * ':'. For example, " abc " becomes BRIDGE_ACTION + ":abc".
     */
    static String bridgeIdentifier(String sessionToken) {
        if (sessionToken == null || sessionToken.trim().isEmpty()) {
            return BRIDGE_ACTION;
        }
        return BRIDGE_ACTION + ":" + sessionToken.trim();
    }

    /**
     * Compares all six fields. Rects compare by coordinates, and a null rect equals only another
     * null rect.
     */
    public static boolean statusSemanticallyEquals(StatusUpdate left, StatusUpdate right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.active == right.active
                && left.displayId == right.displayId
                && left.darkAppearance == right.darkAppearance
                && rectEquals(left.cursorRect, right.cursorRect)
                && rectEquals(left.clipboardButtonRect, right.clipboardButtonRect)
                && rectEquals(left.closeButtonRect, right.closeButtonRect);
    }

    static boolean rectEquals(Rect left, Rect right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.equals(right);
    }

    /**
     * Stream layout is 1 byte active, 4 bytes displayId, 1 byte darkAppearance, then three 16-byte
     * rects: 54 bytes in all, with nulls included.
     */
    static void writeStatus(DataOutputStream output, StatusUpdate status) throws IOException {
        output.writeBoolean(status.active);
        output.writeInt(status.displayId);
        output.writeBoolean(status.darkAppearance);
        writeRect(output, status.cursorRect);
        writeRect(output, status.clipboardButtonRect);
        writeRect(output, status.closeButtonRect);
    }

    /**
     * Java evaluates constructor arguments left to right, so the reads follow the same order
     * writeStatus wrote them in.
     */
    static StatusUpdate readStatus(DataInputStream input) throws IOException {
        return new StatusUpdate(
                input.readBoolean(),
                input.readInt(),
                input.readBoolean(),
                readRect(input),
                readRect(input),
                readRect(input)
        );
    }

    /**
     * A null rect still takes four ints, so every rect is exactly 16 bytes and the fields after it
     * stay aligned.
     */
    static void writeRect(DataOutputStream output, Rect value) throws IOException {
        if (value == null) {
            output.writeInt(NULL_COORDINATE);
            output.writeInt(NULL_COORDINATE);
            output.writeInt(NULL_COORDINATE);
            output.writeInt(NULL_COORDINATE);
            return;
        }
        output.writeInt(value.left);
        output.writeInt(value.top);
        output.writeInt(value.right);
        output.writeInt(value.bottom);
    }

    static Rect readRect(DataInputStream input) throws IOException {
        int left = input.readInt();
        int top = input.readInt();
        int right = input.readInt();
        int bottom = input.readInt();
        // A single sentinel coordinate is enough to treat the whole rect as null.
        if (left == NULL_COORDINATE || top == NULL_COORDINATE || right == NULL_COORDINATE || bottom == NULL_COORDINATE) {
            return null;
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * Layout is 1 kind byte, a 4-byte length, then the data; for example, text "hi" takes 1 + 4 +
     * 2 = 7 bytes. A null payload is written as CLIPBOARD_NONE with length 0.
     */
    static void writeClipboardPayload(DataOutputStream output, ClipboardPayload payload) throws IOException {
        if (payload == null) {
            payload = new ClipboardPayload(CLIPBOARD_NONE, new byte[0]);
        }
        output.writeByte(payload.kind);
        output.writeInt(payload.data.length);
        if (payload.data.length > 0) {
            output.write(payload.data);
        }
    }

    static ClipboardPayload readClipboardPayload(DataInputStream input) throws IOException {
        byte kind = input.readByte();
        int length = input.readInt();
        // A negative length is read as 0 bytes. readFully blocks until the array is filled, or
        // throws EOFException if the stream ends first.
        byte[] data = new byte[Math.max(0, length)];
        input.readFully(data);
        return new ClipboardPayload(kind, data);
    }

    static Rect copyRect(Rect value) {
        return value != null ? new Rect(value) : null;
    }

    /**
     * Same field order as the stream version, but each rect is written as a presence int followed
     * by the Rect's own parcel form.
     */
    static void writeStatus(Parcel output, StatusUpdate status) {
        output.writeBoolean(status.active);
        output.writeInt(status.displayId);
        output.writeBoolean(status.darkAppearance);
        writeRect(output, status.cursorRect);
        writeRect(output, status.clipboardButtonRect);
        writeRect(output, status.closeButtonRect);
    }

    static StatusUpdate readStatus(Parcel input) {
        return new StatusUpdate(
                input.readBoolean(),
                input.readInt(),
                input.readBoolean(),
                readRect(input),
                readRect(input),
                readRect(input)
        );
    }

    /**
     * Writes 1 followed by the rect, or a lone 0 for null; readRect(Parcel) reads this flag first.
     */
    public static void writeRect(Parcel output, Rect value) {
        output.writeInt(value != null ? 1 : 0);
        if (value != null) {
            value.writeToParcel(output, 0);
        }
    }

    static Rect readRect(Parcel input) {
        return input.readInt() == 0 ? null : Rect.CREATOR.createFromParcel(input);
    }

    /**
     * A null handshake is written as an empty token, zero counters and ids, no text-input or
     * clipboard capability, and switching supported. Booleans go out as ints 1/0, in constructor
     * order.
     */
    static void writeRouteHandshake(Parcel output, RouteHandshake value) {
        RouteHandshake normalized = value != null
                ? value
                : new RouteHandshake("", 0L, 0L, 0L, 0, 0, false, false, true);
        output.writeString(normalized.sessionToken);
        output.writeLong(normalized.serverEpoch);
        output.writeLong(normalized.generation);
        output.writeLong(normalized.registerSeq);
        output.writeInt(normalized.userId);
        output.writeInt(normalized.displayId);
        output.writeInt(normalized.canOwnTextInput ? 1 : 0);
        output.writeInt(normalized.canUseClipboardBridge ? 1 : 0);
        output.writeInt(normalized.imeSwitchingSupported ? 1 : 0);
    }

    /**
     * Any nonzero int reads as true, and the constructor clamps and trims the values again on the
     * way in.
     */
    public static RouteHandshake readRouteHandshake(Parcel input) {
        return new RouteHandshake(
                input.readString(),
                input.readLong(),
                input.readLong(),
                input.readLong(),
                input.readInt(),
                input.readInt(),
                input.readInt() != 0,
                input.readInt() != 0,
                input.readInt() != 0
        );
    }

    /**
     * writeByteArray writes the array length before the bytes; a null payload becomes
     * CLIPBOARD_NONE with no data.
     */
    static void writeClipboardPayload(Parcel output, ClipboardPayload payload) {
        ClipboardPayload normalized = payload != null
                ? payload
                : new ClipboardPayload(CLIPBOARD_NONE, new byte[0]);
        output.writeByte(normalized.kind);
        output.writeByteArray(normalized.data);
    }

    public static ClipboardPayload readClipboardPayload(Parcel input) {
        byte kind = input.readByte();
        byte[] data = input.createByteArray();
        // A null array from the parcel becomes an empty one, matching the constructor's own guard.
        return new ClipboardPayload(kind, data != null ? data : new byte[0]);
    }

    /**
     * A null route is written as an empty token, -1 for both ids and transaction 0. Field order is
     * token, displayId, userId, transactionId.
     */
    static void writeDragRoute(Parcel output, MirrorDragOutSession.Route route) {
        MirrorDragOutSession.Route normalized = route != null
                ? route
                : new MirrorDragOutSession.Route("", -1, -1, 0L);
        output.writeString(normalized.sessionToken);
        output.writeInt(normalized.displayId);
        output.writeInt(normalized.userId);
        output.writeLong(normalized.transactionId);
    }

    static MirrorDragOutSession.Route readDragRoute(Parcel input) {
        MirrorDragOutSession.Route route = new MirrorDragOutSession.Route(
                input.readString(),
                input.readInt(),
                input.readInt(),
                input.readLong()
        );
        // Returns null unless the route passes its own isValid check and its token is at most 256
        // UTF-8 bytes, so callers must handle a null route.
        return route.isValid() && utf8Length(route.sessionToken) <= 256 ? route : null;
    }

    /**
     * Null passes only when allowed. Otherwise the size is measured in UTF-8 bytes, an empty
     * string passes only when nullAllowed is true, and a negative limit acts as 0. For example,
     * "é" is 2 bytes, so a limit of 1 rejects it.
     */
    static boolean isBoundedOpaque(String value, int maxUtf8Bytes, boolean nullAllowed) {
        if (value == null) {
            return nullAllowed;
        }
        int size = utf8Length(value);
        return (nullAllowed || size > 0) && size <= Math.max(0, maxUtf8Bytes);
    }

    /**
     * Counts encoded bytes, not chars; null counts as 0.
     */
    static int utf8Length(String value) {
        return value != null ? value.getBytes(StandardCharsets.UTF_8).length : 0;
    }

    /**
     * Status snapshot sent over the bridge. All three rects are copied on construction, so later
     * changes to a caller's Rect do not alter it.
     */
    public static final class StatusUpdate {
        public final boolean active;
        public final int displayId;
        public final boolean darkAppearance;
        public final Rect cursorRect;
        final Rect clipboardButtonRect;
        final Rect closeButtonRect;

        public StatusUpdate(boolean active, int displayId, boolean darkAppearance, Rect cursorRect,
                     Rect clipboardButtonRect, Rect closeButtonRect) {
            this.active = active;
            this.displayId = displayId;
            this.darkAppearance = darkAppearance;
            this.cursorRect = copyRect(cursorRect);
            this.clipboardButtonRect = copyRect(clipboardButtonRect);
            this.closeButtonRect = copyRect(closeButtonRect);
        }

        /**
         * Keeps displayId and darkAppearance but clears every rect along with active.
         */
        StatusUpdate inactiveCopy() {
            return new StatusUpdate(false, displayId, darkAppearance, null, null, null);
        }
    }

    /**
     * Clipboard kind plus raw bytes. The array is stored as passed (null becomes empty), so
     * callers should not change it afterwards.
     */
    public static final class ClipboardPayload {
        public final byte kind;
        final byte[] data;

        ClipboardPayload(byte kind, byte[] data) {
            this.kind = kind;
            this.data = data != null ? data : new byte[0];
        }

        /**
         * A CLIPBOARD_TEXT payload with zero bytes also counts as empty.
         */
        boolean isEmpty() {
            return kind == CLIPBOARD_NONE || data.length == 0;
        }

        /**
         * Only TEXT and UNSUPPORTED kinds are decoded as UTF-8; image and other kinds give "".
         */
        String decodeText() {
            if (kind != CLIPBOARD_TEXT && kind != CLIPBOARD_UNSUPPORTED) {
                return "";
            }
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * Route identity and capabilities exchanged at registration. The constructor trims the token
     * (null becomes ""), clamps the three counters and both ids to at least 0 (userId -1 becomes
     * 0) and keeps the flags as given.
     */
    public static final class RouteHandshake {
        final String sessionToken;
        final long serverEpoch;
        public final long generation;
        public final long registerSeq;
        final int userId;
        final int displayId;
        final boolean canOwnTextInput;
        final boolean canUseClipboardBridge;
        final boolean imeSwitchingSupported;

        RouteHandshake(String sessionToken, long serverEpoch, long generation, long registerSeq,
                       int userId, int displayId, boolean canOwnTextInput,
                       boolean canUseClipboardBridge, boolean imeSwitchingSupported) {
            this.sessionToken = sessionToken != null ? sessionToken.trim() : "";
            this.serverEpoch = Math.max(0L, serverEpoch);
            this.generation = Math.max(0L, generation);
            this.registerSeq = Math.max(0L, registerSeq);
            this.userId = Math.max(0, userId);
            this.displayId = Math.max(0, displayId);
            this.canOwnTextInput = canOwnTextInput;
            this.canUseClipboardBridge = canUseClipboardBridge;
            this.imeSwitchingSupported = imeSwitchingSupported;
        }
    }
}
