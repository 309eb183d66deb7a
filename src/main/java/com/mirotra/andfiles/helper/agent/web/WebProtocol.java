/*
 * Holds constants shared by the web gateway: the attach protocol version, port ranges, timeouts
 * and limits, deny codes, envelope channel and type ids, control command names and short JSON
 * keys. The media connection uses them to check the attach message, set read timeouts, cap its
 * send queue and route envelopes by their channel and type bytes.
 */
package com.mirotra.andfiles.helper.agent.web;

/**
 * Protocol constants shared by the web gateway components.
 */
public final class WebProtocol {
    private WebProtocol() {
    }

    /**
     * An attach message must carry exactly this value in its proto field, or the media connection
     * denies it with PROTO.
     */
    public static final int PROTO_VERSION = 2;
    public static final int WEB_VERSION_CODE = 109;
    public static final int WEB_PORT_DEFAULT = 45780;
    public static final int WEB_PORT_MAX = 45789;

    public static final String ACTION_WEB_CLIENT_CONNECTED =
            "com.mirotra.andfiles.helper.action.WEB_CLIENT_CONNECTED";

    /**
     * Five minutes, 300000 ms.
     */
    public static final long TICKET_TTL_MS = 5 * 60_000L;
    public static final int TICKET_MAX_OUTSTANDING = 8;
    public static final long DOWNLOAD_TOKEN_TTL_MS = 5 * 60_000L;

    /**
     * Upload size limit.
     */
    public static final long UPLOAD_MAX_BYTES = 4L * 1024 * 1024 * 1024;
    /**
     * Read timeout once media is attached. Reaching it sends one ping, so with the grace timeout
     * below a silent client is dropped after 60 s plus 15 s.
     */
    public static final int CONNECTION_READ_TIMEOUT_MS = 60_000;
    /** Read timeout after an idle ping has been sent. */
    public static final int PING_GRACE_TIMEOUT_MS = 15_000;

    public static final int MAX_TOTAL_CONNECTIONS = 32;
    public static final int MAX_HTTP_HEADERS = 64;
    public static final int MAX_HTTP_LINE_BYTES = 8 * 1024;

    public static final int SESSION_ALIVE = 1;

    public static final long SESSION_DETACH_GRACE_MS = 60_000L;

    public static final String END_REASON_PREEMPTED = "preempted";
    public static final String END_REASON_REVOKED = "revoked";
    public static final String END_REASON_CLOSED_BY_PHONE = "closed-by-phone";

    /**
     * Deny codes go out as the reason field of the deny JSON and as the close-frame reason.
     */
    public static final String DENY_BUSY = "BUSY";
    public static final String DENY_DENIED = "DENIED";
    public static final String DENY_PROTO = "PROTO";
    public static final String DENY_TIMEOUT = "TIMEOUT";
    public static final String DENY_UNAUTHORIZED = "UNAUTHORIZED";

    /**
     * Envelope channel ids.
     */
    public static final int CHAN_SESSION = 0x00;
    /**
     * The channel id is byte 0 of every envelope and the type id is byte 1. Type values repeat
     * across channels, so 0x01 is video config on the video channel but audio config on the audio
     * channel.
     */
    public static final int CHAN_VIDEO = 0x01;
    public static final int CHAN_AUDIO = 0x02;
    public static final int CHAN_CLIPBOARD = 0x03;
    public static final int CHAN_CONTROL = 0x04;
    public static final int CHAN_FILE = 0x05;
    /**
     * Type byte for a JSON body. The session and control channels accept only this type on the
     * media socket.
     */
    public static final int CONTROL_JSON = 0x01;

    /**
     * Clipboard and file types never arrive through the media socket, which rejects both channels
     * outright.
     */
    public static final int CLIPBOARD_SET = 0x01;
    public static final int CLIPBOARD_GET = 0x02;
    public static final int CLIPBOARD_ENABLE = 0x03;

    public static final int FILE_BEGIN = 0x01;
    public static final int FILE_CHUNK = 0x02;
    public static final int FILE_END = 0x03;
    public static final int FILE_ABORT = 0x04;
    public static final int FILE_DRAGOUT_DATA = 0x05;

    public static final int VIDEO_CONFIG = 0x01;
    public static final int VIDEO_FRAME = 0x02;
    /**
     * The only video type a client may send; the media connection answers it by calling the
     * session's requestIdr.
     */
    public static final int VIDEO_IDR_REQ = 0x03;

    public static final int AUDIO_CONFIG = 0x01;
    public static final int AUDIO_PCM = 0x02;
    /**
     * The JSON body's "on" flag switches the session's audio.
     */
    public static final int AUDIO_ENABLE = 0x03;

    public static final String CONTROL_OPEN_WINDOW = "open-window";
    public static final String CONTROL_CLOSE_WINDOW = "close-window";
    public static final String CONTROL_DEVICE_INFO = "device-info";
    public static final String CONTROL_WINDOW_STATE = "window-state";
    public static final String CONTROL_APP_ICONS = "app-icons";
    public static final String CONTROL_APP_LIST = "app-list";
    /**
     * The only control name here that the media socket's command allowlist also contains.
     */
    public static final String CONTROL_DECOR_INSETS = "decor-insets";
    public static final String[] ALLOWED_ORIGINS = new String[]{
            "https://webclient.example", "https://app.webclient.example"
    };
    public static final String[] CAPS = new String[]{
            "video", "audio", "clipboard", "file", "control", "multi-session", "app-list", "multi-touch"
    };

    public static final int ADMIN_PORT_DEFAULT = 45790;
    public static final int ADMIN_PORT_MAX = 45799;
    /**
     * Key of the message type in attach JSON, matching the literal "t" written in attached and
     * deny messages.
     */
    public static final String FIELD_TYPE = "t";
    public static final String MESSAGE_WELCOME = "welcome";
    public static final String MESSAGE_ATTACH = "attach";
    public static final String MESSAGE_ATTACHED = "attached";
    /**
     * Timeout for the first (attach) frame.
     */
    public static final int AUTH_TIMEOUT_MS = 5_000;
    /**
     * The send queue counts as saturated when either limit is reached: 24 envelopes or 6 MiB
     * (6291456 bytes). The long literal keeps the byte product in long arithmetic.
     */
    public static final int SEND_QUEUE_MAX_FRAMES = 24;
    public static final long SEND_QUEUE_MAX_BYTES = 6L * 1024 * 1024;
    public static final String FIELD_PROTO = "proto";
    public static final String FIELD_TOKEN = "token";
    public static final String FIELD_SESSION_ID = "sessionId";
    public static final String FIELD_DEVICE = "device";
    public static final String FIELD_CAPS = "caps";
    public static final String FIELD_AGENT = "agent";
    /**
     * Key of the command name inside control-channel JSON.
     */
    public static final String FIELD_COMMAND = "c";
    public static final String FIELD_WIDTH = "w";
    public static final String FIELD_HEIGHT = "h";
    public static final String FIELD_PACKAGE = "pkg";
    public static final String FIELD_USER_ID = "userId";
    public static final String FIELD_INTENT_URL = "intentUrl";
    public static final String FIELD_SESSIONS = "sessions";
    public static final String FIELD_WEB = "web";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_GAME = "game";
}
