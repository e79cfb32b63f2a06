/*
 * Reads WebSocket frames from a wrapped WebSocketStream and writes frames back to it. On the read
 * side, fragmented messages are joined into one frame and masked payloads are unmasked. On the
 * write side, payloads of 1 MiB or more are split into fragments. Reads go from the public getters
 * through getCompleteDataFrame to getWebSocketFrame under readLock, and writes go from
 * writeWebSocketFrame to doWriteWebSocketFrame under writeLock. One reader and one writer can
 * therefore run at once, but two writers cannot interleave their fragments on the socket. Masking
 * is an in-place XOR: it is applied once on read, and on write it is applied and then undone.
 */
package cn.lanrolin.quickserver.websocket.stream;

import cn.lanrolin.quickserver.exception.HttpStatusException;
import cn.lanrolin.quickserver.util.BitUtil;
import cn.lanrolin.quickserver.util.QuickServerUtil;
import cn.lanrolin.quickserver.websocket.domain.CloseCode;
import cn.lanrolin.quickserver.websocket.domain.OPCode;
import cn.lanrolin.quickserver.websocket.domain.WebSocketFrame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketFrameStreamImpl implements WebSocketFrameStream {
    private Logger logger= LoggerFactory.getLogger(WebSocketFrameStreamImpl.class);

    /**
     * 服务器分片数据大小(字节)
     */
    private static final int FRAGMENT_SIZE=1024*1024;

    /**
     * Shared by every read and write, and closed here when a frame breaks the masking rule.
     */
    private WebSocketStream webSocketStream;

    /**读锁*/
    private final Object readLock = new Object();
    /**写锁*/
    private final Object writeLock = new Object();

    public WebSocketFrameStreamImpl(WebSocketStream webSocketStream){
        this.webSocketStream = webSocketStream;
    }

    @Override
    public WebSocketFrame getClientWebSocketFrame() throws IOException {
        WebSocketFrame webSocketFrame = getCompleteDataFrame();
        // Frames from a client must be masked. An unmasked one is answered with an unmasked
        // PROTOCOL_ERROR Close frame, the stream is closed, and the caller gets an IOException
        // instead of the frame.
        if(!webSocketFrame.mask){
            WebSocketFrame closeWebSocketFrame = WebSocketFrame.newInstance()
                    .opCode(OPCode.Close)
                    .closeCode(CloseCode.PROTOCOL_ERROR)
                    .mask(false);
            writeWebSocketFrame(closeWebSocketFrame);
            this.webSocketStream.close();
            throw new IOException("客户端数据帧未设置掩码!");
        }
        return webSocketFrame;
    }

    @Override
    public WebSocketFrame getServerWebSocketFrame() throws IOException {
        WebSocketFrame webSocketFrame = getCompleteDataFrame();
        // Frames from a server must be unmasked. Here the side reading is the client, so its Close
        // reply is flagged as masked.
        if(webSocketFrame.mask){
            WebSocketFrame closeWebSocketFrame = WebSocketFrame.newInstance()
                    .opCode(OPCode.Close)
                    .closeCode(CloseCode.PROTOCOL_ERROR)
                    .mask(true);
            writeWebSocketFrame(closeWebSocketFrame);
            this.webSocketStream.close();
            throw new IOException("服务端数据帧设置了掩码!");
        }
        return webSocketFrame;
    }

    @Override
    public void writeWebSocketFrame(WebSocketFrame webSocketFrame) throws IOException {
        synchronized (writeLock){
            // A null payload or one under FRAGMENT_SIZE goes out as a single frame, so a payload
            // of exactly 1048576 bytes already takes the fragmented path.
            if(null==webSocketFrame.payload||webSocketFrame.payload.length<FRAGMENT_SIZE){
                doWriteWebSocketFrame(webSocketFrame);
            }else{
                ByteArrayInputStream bais = new ByteArrayInputStream(webSocketFrame.payload);
                byte[] fragmentBytes = new byte[FRAGMENT_SIZE];
                int total = 0;
                int length = bais.read(fragmentBytes, 0, fragmentBytes.length);
                // The first fragment keeps the original opcode with fin false. Every fragment
                // reuses fragmentBytes, which is safe only because each frame is fully written
                // before the next read overwrites the buffer.
                WebSocketFrame startWebSocketFrame = WebSocketFrame.newInstance()
                        .fin(false)
                        .opCode(webSocketFrame.opCode)
                        .mask(webSocketFrame.mask)
                        .payload(fragmentBytes);
                total += length;
                logger.trace("发送起始帧,数据长度范围:{}-{}",0,total);
                doWriteWebSocketFrame(startWebSocketFrame);
                // The loop runs while a full buffer was read. With a 2.5 MiB payload, the first
                // frame covers 0–1 MiB, the loop sends 1–2 MiB, and then read returns 512 KiB,
                // which ends the loop. With exactly 2 MiB, the next read returns -1 instead.
                while ((length = bais.read(fragmentBytes, 0, fragmentBytes.length)) == fragmentBytes.length) {
                    WebSocketFrame continueWebSocketFrame = WebSocketFrame.newInstance()
                            .fin(false)
                            .opCode(OPCode.ContinueFrame)
                            .mask(webSocketFrame.mask)
                            .payload(fragmentBytes);
                    logger.trace("发送持续帧,数据长度范围:{}-{}",total,(total+length));
                    total += length;
                    doWriteWebSocketFrame(continueWebSocketFrame);
                }
                //负载长度恰为分片大小整数倍时,结尾帧为空
                if(length<0){
                    length = 0;
                }
                // Only the remainder is copied, because fragmentBytes still holds bytes from the
                // previous fragment past length.
                byte[] endFragmentBytes = new byte[length];
                System.arraycopy(fragmentBytes, 0, endFragmentBytes, 0, endFragmentBytes.length);
                WebSocketFrame endWebSocketFrame = WebSocketFrame.newInstance()
                        .fin(true)
                        .opCode(OPCode.ContinueFrame)
                        .mask(webSocketFrame.mask)
                        .payload(endFragmentBytes);
                logger.trace("发送结尾帧,数据长度范围:{}-{}",total,(total+length));
                doWriteWebSocketFrame(endWebSocketFrame);
                bais.close();
            }
        }
    }

    @Override
    public WebSocketStream getWebSocketStream() {
        return this.webSocketStream;
    }

    /**
     * Reads exactly one frame. bits[0] of the first byte is FIN and bits 4–7 are the opcode. In
     * the second byte, bits[0] is the mask flag and bits 1–7 are the length, where 126 and 127
     * mean an extended length follows.
     */
    private WebSocketFrame getWebSocketFrame() throws IOException {
        WebSocketFrame webSocketFrame = new WebSocketFrame();
        //第1个字节(FIN位与OPCode)
        int[] bits = webSocketStream.readBitByte();
        webSocketFrame.fin = bits[0] == 1;
        webSocketFrame.opCode = OPCode.getOPCode(BitUtil.getBitValue(bits, 4, 7));
        logger.trace("读取websocket帧第1个字节:{}", Arrays.toString(bits));

        //第2个字节
        bits = webSocketStream.readBitByte();
        webSocketFrame.mask = bits[0] == 1;
        webSocketFrame.payloadLength = BitUtil.getBitValue(bits, 1, 7);
        //获取数据位
        if (webSocketFrame.payloadLength == 126) {
            logger.trace("负载长度为126,读取接下来2个字节作为实际长度!");
            // readShort is signed, so the mask restores the unsigned value. For example, a length
            // of 40000 comes back as -25536 and becomes 40000 again.
            webSocketFrame.payloadLength = webSocketStream.readShort() & 0xFFFF;
        } else if (webSocketFrame.payloadLength == 127) {
            logger.trace("负载长度为127,读取接下来8个字节作为实际长度!");
            webSocketFrame.payloadLength = webSocketStream.readLong();
        }
        logger.trace("负载数据长度为:{}字节", webSocketFrame.payloadLength);
        // An 8-byte length with its top bit set reads as negative. The payload must also fit in
        // one int-sized array, so either case is rejected with status 400.
        if(webSocketFrame.payloadLength<0||webSocketFrame.payloadLength>Integer.MAX_VALUE){
            throw new HttpStatusException(400,"负载数据长度不合法!长度:"+webSocketFrame.payloadLength);
        }

        //是否掩码
        if (webSocketFrame.mask) {
            webSocketFrame.maskKey = new byte[4];
            // A short read of the key is treated as a failure rather than retried.
            int length = this.webSocketStream.read(webSocketFrame.maskKey, 0, webSocketFrame.maskKey.length);
            logger.trace("读取掩码!key长度:{},值:{}", length, Arrays.toString(webSocketFrame.maskKey));
            if(length!=webSocketFrame.maskKey.length){
                throw new HttpStatusException(400,"读取掩码失败!预期字节长度:4,实际长度:"+length);
            }
        }
        //获取负载数据
        webSocketFrame.payload = this.webSocketStream.readByteArray((int) webSocketFrame.payloadLength);

        // The payload is unmasked in place, so callers receive plain data. Empty payloads skip
        // this step.
        if (webSocketFrame.mask && webSocketFrame.payloadLength > 0) {
            logger.trace("服务端进行反掩码操作,掩码key:{},负载数据长度:{}", Arrays.toString(webSocketFrame.maskKey), webSocketFrame.payload.length);
            this.mask(webSocketFrame.payload, webSocketFrame.maskKey);
        }
        // A close code is parsed only when the payload holds at least 2 bytes. Shorter Close
        // frames leave closeCode unset.
        if(OPCode.Close.equals(webSocketFrame.opCode)&&webSocketFrame.payload.length>=2){
            webSocketFrame.closeCode = CloseCode.getCloseCodeByCode(webSocketFrame.payload);
        }
        return webSocketFrame;
    }

    /**
     * 写入webscoket数据帧
     */
    private void doWriteWebSocketFrame(WebSocketFrame webSocketFrame) throws IOException {
        /**备份内存流*/
        try (WebSocketStream cacheStream = new WebSocketStreamImpl()) {
            //写入头部第1个字节
            int[] bits = new int[8];
            // The whole frame is built in an in-memory stream and then sent with one write and a
            // flush, so the header and payload reach the socket together.
            bits[0] = webSocketFrame.fin ? 1 : 0;
            BitUtil.setBitValue(bits, 4, 7, webSocketFrame.opCode.value);
            logger.trace("写入websocket帧第1个字节:{}", Arrays.toString(bits));
            cacheStream.writeBit(bits);

            //写入头部第2个字节
            bits = new int[8];
            bits[0] = webSocketFrame.mask ? 1 : 0;
            // The header length comes from payloadLength, not payload.length, so the two must
            // agree. Values under 126 fit inline, values up to 65535 use 126 followed by 2 bytes,
            // and larger values use 127 followed by 8 bytes. For example, 300 is written as 126
            // then 0x012C.
            if (webSocketFrame.payloadLength < 126) {
                BitUtil.setBitValue(bits, 1, 7, (int) webSocketFrame.payloadLength);
                cacheStream.writeBit(bits);
                logger.trace("写入websocket帧第2个字节:{},负载数据长度:{}", Arrays.toString(bits), webSocketFrame.payloadLength);
            } else if (webSocketFrame.payloadLength <= 0xFFFF) {
                //设置负载长度
                BitUtil.setBitValue(bits, 1, 7, 126);
                cacheStream.writeBit(bits);
                //写入实际负载长度
                cacheStream.writeShort((int) webSocketFrame.payloadLength);
                logger.trace("写入websocket帧第2个字节:{},126+{}(大小小于2字节)", Arrays.toString(bits), webSocketFrame.payloadLength);
            } else {
                BitUtil.setBitValue(bits, 1, 7, 127);
                cacheStream.writeBit(bits);
                //写入实际负载长度
                cacheStream.writeLong(webSocketFrame.payloadLength);
                logger.trace("写入websocket帧第2个字节:{},127+{}(大小小于8字节)", Arrays.toString(bits), webSocketFrame.payloadLength);
            }

            //写入掩码
            if (webSocketFrame.mask) {
                cacheStream.write(webSocketFrame.maskKey);
                logger.trace("写入掩码key:{}", Arrays.toString(webSocketFrame.maskKey));

                //写入负载数据
                if(OPCode.Close.equals(webSocketFrame.opCode)){
                    logger.trace("写入关闭状态码:{}",webSocketFrame.closeCode);
                }else if(null!=webSocketFrame.payload){
                    logger.trace("写入负载数据,长度:{}, 文本:{}, 十六进制:{}", webSocketFrame.payloadLength, new String(webSocketFrame.payload, StandardCharsets.UTF_8), QuickServerUtil.byteArrayToHex(webSocketFrame.payload));
                }
                // Logging happens before this point, so it shows unmasked data. Masking is in
                // place, so the caller's array is altered until it is restored after the write.
                if(webSocketFrame.payloadLength > 0&&null!=webSocketFrame.payload) {
                    this.mask(webSocketFrame.payload, webSocketFrame.maskKey);
                }
            }
            if(null!=webSocketFrame.payload){
                cacheStream.write(webSocketFrame.payload);
            }
            this.webSocketStream.write(cacheStream.toByteArray());
            this.webSocketStream.flush();
            // XOR with the same key a second time restores the caller's original bytes.
            if(webSocketFrame.mask) {
                //写入后还原负载数据
                if (webSocketFrame.payloadLength > 0&&null!=webSocketFrame.payload) {
                    this.mask(webSocketFrame.payload, webSocketFrame.maskKey);
                }
            }
        }
    }

    /**
     * Header fields such as opcode, mask and closeCode come from the first frame, and each later
     * frame's payload is appended until one has FIN set. For example, fragments of 10, 20 and 5
     * bytes give one 35-byte payload.
     */
    private WebSocketFrame getCompleteDataFrame() throws IOException {
        WebSocketFrame webSocketFrame;
        synchronized (readLock){
            webSocketFrame = this.getWebSocketFrame();
            /**是否为最后一个分片*/
            boolean fin = webSocketFrame.fin;
            while (!fin) {
                logger.trace("当前帧不是最后一个片段!继续读取下一个帧!");
                logger.trace("当前负载长度:{}",webSocketFrame.payload.length);
                WebSocketFrame nextFrame = this.getWebSocketFrame();
                // The sum is computed as a long so that overflow is caught before the array is
                // allocated.
                long totalLength = (long) webSocketFrame.payload.length + nextFrame.payload.length;
                if(totalLength>Integer.MAX_VALUE){
                    throw new HttpStatusException(400,"分片负载数据总长度不合法!长度:"+totalLength);
                }
                byte[] data = new byte[(int) totalLength];
                System.arraycopy(webSocketFrame.payload, 0, data, 0, webSocketFrame.payload.length);
                System.arraycopy(nextFrame.payload, 0, data, webSocketFrame.payload.length, nextFrame.payload.length);
                webSocketFrame.payload = data;
                logger.trace("待复制帧长度:{},复制以后负载长度:{}",nextFrame.payload.length,webSocketFrame.payload.length);
                fin = nextFrame.fin;
            }
        }
        return webSocketFrame;
    }

    /**
     * The same XOR both masks and unmasks. Byte i uses key byte i % 4, so byte 5 uses maskKey[1].
     * The key must hold at least 4 bytes.
     */
    private void mask(byte[] payload, byte[] maskKey) {
        for (int i = 0; i < payload.length; i++) {
            payload[i] ^= maskKey[i % 4];
        }
    }
}
