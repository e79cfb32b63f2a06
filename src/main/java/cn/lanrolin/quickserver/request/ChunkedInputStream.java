/*
 * Decodes an HTTP chunked body one byte at a time: it reads a hex size line, returns that many
 * bytes, expects CRLF before the next size line, and returns -1 once a zero-size chunk is read.
 * pos counts bytes of the current chunk; chunkSize stays -1 until the first size line.
 */
package cn.lanrolin.quickserver.request;

import java.io.IOException;
import java.io.InputStream;

public class ChunkedInputStream extends InputStream {
    private InputStream inputStream;
    private int pos = 0;
    private int chunkSize = -1;

    public ChunkedInputStream(InputStream inputStream){
        this.inputStream = inputStream;
    }

    @Override
    public int read() throws IOException {
        //已读到长度为0的最后一块,数据结束
        if(0==chunkSize){
            return -1;
        }
        if(pos<chunkSize){
            pos++;
            return inputStream.read();
        }
        if(pos==chunkSize){
            if('\r'!=inputStream.read()||'\n'!=inputStream.read()){
                throw new IOException("chunked块异常!");
            }
            pos = 0;
        }
        //读取chunked块长度
        long length = 0;
        int digits = 0;
        int b = inputStream.read();
        while(-1!=b&&b!='\r'){
            int digit = Character.digit(b,16);
            if(digit<0){
                throw new IOException("chunked块异常!");
            }
            // Each hex digit shifts in four bits: "1A" gives 1*16+10 = 26.
            length = (length<<4)+digit;
            if(length>Integer.MAX_VALUE){
                throw new IOException("chunked块异常!");
            }
            digits++;
            b = inputStream.read();
        }
        // The size line must hold at least one digit and end in CRLF.
        if(b==-1||'\n'!=inputStream.read()||0==digits){
            throw new IOException("chunked块异常!");
        }
        chunkSize = (int) length;
        if(0==chunkSize){
            return -1;
        }
        pos++;
        return inputStream.read();
    }
}
