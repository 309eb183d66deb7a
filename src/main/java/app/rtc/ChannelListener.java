/*
 * Receives a channel's inbound text and binary messages, notices, closure and errors.
 */
package app.rtc;

public interface ChannelListener {
    void onText(String payload);

    void onBinary(byte[] payload);

    void onNotice(String notice);

    void onClosed();

    void onError(String code, String message);
}
