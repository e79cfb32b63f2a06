/*
 * Lifecycle stages of a WebSocket connection, from connecting through open and closing to closed.
 */
package cn.lanrolin.quickserver.websocket.domain;

public enum WebSocketState {
    Connecting,
    Connected,
    Closing,
    Closed
}
