/*
 * Enumerates WebSocket close status codes, each with a short description. toString renders a code
 * such as "1000(正常关闭)". getCloseCodeByCode maps the first two bytes of a close payload back to a
 * constant.
 */
package cn.lanrolin.quickserver.websocket.domain;

/**
 * WebSocket关闭码
 * <p>必须含有关闭码，两个字节，网络字节序</p>
 * */
public enum CloseCode {
    NORMAL_CLOSURE(1000,"正常关闭"),
    GOING_AWAY(1001,"终端离线"),
    PROTOCOL_ERROR(1002,"协议错误"),
    CANNOT_ACCEPT(1003,"不支持的数据类型"),
    RESERVED(1004,"保留"),
    NO_STATUS_CODE(1005,"保留"),
    CLOSED_ABNORMALLY(1006,"保留"),
    NOT_CONSISTENT(1007,"类型不连续的消息"),
    VIOLATED_POLICY(1008,"违反政策的消息"),
    TOO_BIG(1009,"消息超过限制大小"),
    NO_EXTENSION(1010,"扩展协议协商失败"),
    UNEXPECTED_CONDITION(1011,"内部服务器错误"),
    SERVICE_RESTART(1012,"服务正在重启"),
    TRY_AGAIN_LATER(1013,"稍后重试"),
    TLS_HANDSHAKE_FAILURE(1015,"TLS握手失败");

    public int code;
    public String message;
    CloseCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code+"("+message+")";
    }

    public static CloseCode getCloseCodeByCode(byte[] payload){
        // The first two bytes are read as a big-endian unsigned value, e.g. {0x03,0xE8} gives
        // 1000. A payload shorter than two bytes throws ArrayIndexOutOfBoundsException.
        int code = ((payload[0]&0xFF)<<8)+(payload[1]&0xFF);
        CloseCode[] closeCodes = values();
        for(CloseCode closeCode:closeCodes){
            if(closeCode.code==code){
                return closeCode;
            }
        }
        // Codes with no matching constant return null, so callers must handle null.
        return null;
    }
}
