package cn.lanrolin.quickserver.websocket.stream;

import cn.lanrolin.quickserver.util.BitUtil;
import cn.lanrolin.quickserver.util.QuickServerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于套接字或内存的数据流
 * 套接字流不做缓冲,读取后剩余的数据仍留在套接字中
 * */
public class WebSocketStreamImpl implements WebSocketStream {
    private Logger logger = LoggerFactory.getLogger(WebSocketStreamImpl.class);

    private Socket socket;
    private DataInputStream dataInputStream;
    private DataOutputStream dataOutputStream;
    /**内存流,仅内存模式时存在*/
    private ByteArrayOutputStream byteArrayOutputStream;

    public WebSocketStreamImpl(Socket socket) throws IOException {
        this.socket = socket;
        this.dataInputStream = new DataInputStream(socket.getInputStream());
        this.dataOutputStream = new DataOutputStream(socket.getOutputStream());
    }

    /**内存流,写入的数据通过toByteArray获取*/
    public WebSocketStreamImpl() {
        this.byteArrayOutputStream = new ByteArrayOutputStream();
        this.dataInputStream = new DataInputStream(new ByteArrayInputStream(new byte[0]));
        this.dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    }

    @Override
    public int read() throws IOException {
        return dataInputStream.read();
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    /**读满len个字节,流结束时返回已读取的字节数*/
    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int length = dataInputStream.read(bytes, off + total, len - total);
            if (length < 0) {
                return total == 0 ? -1 : total;
            }
            total += length;
        }
        return total;
    }

    /**读满length个字节,按块读取,内存随实际到达的数据增长,流提前结束时抛出EOFException*/
    @Override
    public byte[] readByteArray(int length) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bytes = new byte[Math.min(length, 8 * 1024)];
        while (baos.size() < length) {
            int size = Math.min(length - baos.size(), bytes.length);
            dataInputStream.readFully(bytes, 0, size);
            baos.write(bytes, 0, size);
        }
        return baos.toByteArray();
    }

    /**读取头部直到空行,头部名称大小写不敏感*/
    @Override
    public TreeMap<String, List<String>> readHeaders() throws IOException {
        TreeMap<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String line;
        while (null != (line = readLine()) && !line.isEmpty()) {
            int index = line.indexOf(':');
            if (index > 0) {
                headers.computeIfAbsent(line.substring(0, index).trim(), k -> new ArrayList<>()).add(line.substring(index + 1).trim());
            }
        }
        return headers;
    }

    @Override
    public int[] readBitByte() throws IOException {
        return BitUtil.getBitByte(dataInputStream.readByte());
    }

    @Override
    public int[] readBitByte(int length) throws IOException {
        return BitUtil.getBitBytes(readByteArray(length));
    }

    @Override
    public void writeLine(String line) throws IOException {
        write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void writeBit(int[] bits) throws IOException {
        write(BitUtil.bits2Bytes(bits));
    }

    @Override
    public void flush() throws IOException {
        dataOutputStream.flush();
    }

    @Override
    public int size() {
        return dataOutputStream.size();
    }

    @Override
    public byte[] toByteArray() {
        return null == byteArrayOutputStream ? new byte[0] : byteArrayOutputStream.toByteArray();
    }

    @Override
    public void close() {
        try {
            if (null != socket) {
                socket.close();
            }
        } catch (IOException e) {
            logger.error("关闭套接字失败", e);
        }
    }

    @Override
    public Socket getSocket() {
        return socket;
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        dataInputStream.readFully(b);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        dataInputStream.readFully(b, off, len);
    }

    @Override
    public int skipBytes(int n) throws IOException {
        return dataInputStream.skipBytes(n);
    }

    @Override
    public boolean readBoolean() throws IOException {
        return dataInputStream.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return dataInputStream.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return dataInputStream.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException {
        return dataInputStream.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return dataInputStream.readUnsignedShort();
    }

    @Override
    public char readChar() throws IOException {
        return dataInputStream.readChar();
    }

    @Override
    public int readInt() throws IOException {
        return dataInputStream.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return dataInputStream.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return dataInputStream.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return dataInputStream.readDouble();
    }

    /**读取一行,不含CRLF,流结束时返回null*/
    @Override
    public String readLine() throws IOException {
        return QuickServerUtil.readLine(dataInputStream, "utf-8");
    }

    @Override
    public String readUTF() throws IOException {
        return dataInputStream.readUTF();
    }

    @Override
    public void write(int b) throws IOException {
        dataOutputStream.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        dataOutputStream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        dataOutputStream.write(b, off, len);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        dataOutputStream.writeBoolean(v);
    }

    @Override
    public void writeByte(int v) throws IOException {
        dataOutputStream.writeByte(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        dataOutputStream.writeShort(v);
    }

    @Override
    public void writeChar(int v) throws IOException {
        dataOutputStream.writeChar(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        dataOutputStream.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        dataOutputStream.writeLong(v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        dataOutputStream.writeFloat(v);
    }

    @Override
    public void writeDouble(double v) throws IOException {
        dataOutputStream.writeDouble(v);
    }

    @Override
    public void writeBytes(String s) throws IOException {
        dataOutputStream.writeBytes(s);
    }

    @Override
    public void writeChars(String s) throws IOException {
        dataOutputStream.writeChars(s);
    }

    @Override
    public void writeUTF(String s) throws IOException {
        dataOutputStream.writeUTF(s);
    }
}
