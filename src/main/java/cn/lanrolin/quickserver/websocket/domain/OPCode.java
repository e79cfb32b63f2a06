/*
 * Maps WebSocket frame opcodes to their numeric values.
 */
package cn.lanrolin.quickserver.websocket.domain;

public enum OPCode {
    ContinueFrame(0),
    TextFrame(1),
    BinaryFrame(2),
    Close(8),
    PingFrame(9),
    PongFrame(10);


    public int value;
    OPCode(int value) {
        this.value = value;
    }

    /**
     * Linear search over all constants; a value with no constant, such as 3, returns null.
     */
    public static OPCode getOPCode(int value){
        OPCode[] opCodes = OPCode.values();
        for(OPCode opCode:opCodes){
            if(opCode.value==value){
                return opCode;
            }
        }
        return null;
    }
}
