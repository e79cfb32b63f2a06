/*
 * Mutable model of one WebSocket frame, filled through chained setters that start from
 * newInstance. Setting the Close opcode or a close code rewrites the payload to the two-byte code.
 * Calling payload afterwards replaces it, so the order of calls decides the final body. Enabling
 * mask draws a fresh random 4-byte key.
 */
package cn.lanrolin.quickserver.websocket.domain;

import cn.lanrolin.quickserver.util.QuickServerUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * WebSocket标准通信包格式
 * */
public class WebSocketFrame {
    /**
     * 消息的最后一部分标记位
     * */
    public boolean fin = true;
    /**
     * 操作代码
     * <ul>
     *     <li>%x0表示连接分片</li>
     *     <li>%x1表示文本帧</li>
     *     <li>%x2表示二进制帧</li>
     *     <li>%x8表示连接关闭</li>
     *     <li>%x9表示Ping操作</li>
     *     <li>%xA表示Pong操作</li>
     * </ul>
     * */
    public OPCode opCode;
    /**
     * 关闭码
     * */
    public CloseCode closeCode = CloseCode.NORMAL_CLOSURE;
    /**
     * 是否进行掩码
     * <p>定义有效载荷数据是否已掩码</p>
     * */
    public boolean mask = false;
    /**
     * 载荷长度
     * */
    public long payloadLength;
    /**
     * 掩码键
     * <p>用于生成掩码的掩码密钥,32位</p>
     * */
    public byte[] maskKey;
    /**
     * 有效载荷
     */
    public byte[] payload;

    public static WebSocketFrame newInstance(){
        return new WebSocketFrame();
    }

    public WebSocketFrame fin(boolean fin){
        this.fin = fin;
        return this;
    }

    public WebSocketFrame opCode(OPCode opCode){
        this.opCode = opCode;
        // Choosing Close immediately puts the normal-closure code into the payload, so a later
        // closeCode or payload call is needed to change it.
        if(OPCode.Close.equals(opCode)){
            closeCode(CloseCode.NORMAL_CLOSURE);
        }
        return this;
    }

    public WebSocketFrame closeCode(CloseCode closeCode){
        this.closeCode = closeCode;
        //关闭码为2位
        payloadLength = 2;
        // The code is stored big-endian, replacing any earlier payload, e.g. 1000 gives
        // {0x03,0xE8} and payloadLength 2.
        payload = new byte[2];
        payload[0] = (byte)(closeCode.code>>8);
        payload[1] = (byte)closeCode.code;
        return this;
    }

    public WebSocketFrame mask(boolean mask){
        this.mask = mask;
        //设置掩码
        if(mask){
            // Each mask(true) call draws a new key; mask(false) leaves any earlier key in place.
            maskKey = new byte[4];
            QuickServerUtil.randomBytes(maskKey);
        }
        return this;
    }

    public WebSocketFrame payload(byte[] payload){
        this.payload = payload;
        // The length follows the array, so a null payload throws NullPointerException here.
        this.payloadLength = payload.length;
        return this;
    }

    @Override
    public String toString() {
        // Text frames show their payload decoded as UTF-8, and other frames show it as uppercase
        // hex. opCode must be set before calling this.
        return new StringBuilder().append("{")
                .append("是否是最后一个分片:").append(fin).append(",")
                .append("操作代码:").append(opCode.name()).append(",")
                .append("是否进行掩码:").append(mask).append(",")
                .append("载荷长度:").append(payloadLength).append(",")
                .append("掩码key:").append(Arrays.toString(maskKey)).append(",")
                .append("实际载荷数据:").append(OPCode.TextFrame.equals(opCode)?new String(payload,StandardCharsets.UTF_8):QuickServerUtil.byteArrayToHex(payload))
                .append("}").toString();
    }
}
