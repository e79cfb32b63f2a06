/*
 * Byte-level stream used by the frame reader and writer: DataInput and DataOutput primitives,
 * bit-array reads and writes, header parsing, and an in-memory view through size and toByteArray.
 * close is redeclared without IOException, so try-with-resources needs no handler.
 */
package cn.lanrolin.quickserver.websocket.stream;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.TreeMap;

public interface WebSocketStream extends DataInput, DataOutput, Closeable, AutoCloseable {

    int read() throws IOException;

    int read(byte[] bytes) throws IOException;

    int read(byte[] bytes, int off, int len) throws IOException;

    byte[] readByteArray(int length) throws IOException;

    TreeMap<String, List<String>> readHeaders() throws IOException;

    /**
     * The frame code reads index 0 as a flag and ranges 4–7 or 1–7 as numbers.
     */
    int[] readBitByte() throws IOException;

    int[] readBitByte(int length) throws IOException;

    void writeLine(String line) throws IOException;

    void writeBit(int[] bits) throws IOException;

    void flush() throws IOException;

    int size();

    byte[] toByteArray();

    @Override
    void close();

    Socket getSocket();
}
