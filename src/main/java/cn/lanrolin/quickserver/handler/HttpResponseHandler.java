/*
 * Writes the prepared response to the client, then hands off to a RequestResponseLogHandler.
 * Before the head is built, handleRanges may narrow the body to one byte range with status 206,
 * and handleGZip may replace the body with a compressed copy held in memory. Only after both steps
 * are Content-Length and Connection set from the final length. handleBody then copies the body
 * stream to the output, parsing the request's Range header again to skip and cap bytes for a 206,
 * and the body stream is closed whether or not writing succeeds.
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.domain.Client;
import cn.lanrolin.quickserver.response.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**响应HttpMeta对象到客户端*/
public class HttpResponseHandler implements Handler {
    private static Logger logger = LoggerFactory.getLogger(HttpResponseHandler.class);

    /**
     * Every path returns RequestResponseLogHandler, so logging runs even when nothing is written.
     * A non-null headerString means the head was already produced, so pending output is only
     * flushed and the body is not sent again.
     */
    @Override
    public Handler handle(Client client) throws IOException {
        if(client.socket.isClosed()){
            logger.debug("链接已关闭");
            return new RequestResponseLogHandler();
        }
        if(null!=client.httpResponseMeta.headerString){
            logger.debug("请求头部报文已发送,关闭连接");
            client.httpResponseMeta.outputStream.flush();
            return new RequestResponseLogHandler();
        }
        try {
            handleHeader(client);
            handleBody(client);
        } finally {
            //写入失败时同样关闭body流
            if(null!=client.httpResponseMeta.bodyInputStream){
                client.httpResponseMeta.bodyInputStream.close();
            }
        }
        return new RequestResponseLogHandler();
    }

    /**
     * 填充HTTP返回头部
     * @param client 客户端对象
     * @throws IOException IO异常
     */
    private void handleHeader(Client client) throws IOException {
        //处理断点续传
        handleRanges(client);
        //gzip压缩
        handleGZip(client);

        // By now contentLength is final: handleRanges has replaced it with the range size and
        // handleGZip with the compressed size. A negative value leaves Content-Length unset.
        if(client.httpResponseMeta.contentLength>=0) {
            client.httpResponseMeta.headers.put("Content-Length",Arrays.asList(client.httpResponseMeta.contentLength+""));
        }

        if(client.serverConfigMeta.keepAlive){
            client.httpResponseMeta.headers.put("Connection",Arrays.asList("keep-alive"));
        }else{
            client.httpResponseMeta.headers.put("Connection",Arrays.asList("close"));
        }

        if(null==client.httpResponseMeta.headerString) {
            //写入头部信息到内存中
            client.httpResponse.fillHeadStream();
        }
    }

    /**
     * A null body means a header-only response, and nothing is written.
     */
    private void handleBody(Client client) throws IOException {
        if(null==client.httpResponseMeta.bodyInputStream){
            return;
        }
        long[] range = null;
        // The range is parsed again from the request rather than stored, so a 206 that has no
        // valid Range header falls through to the full copy.
        if(client.httpResponseMeta.status==206){
            List<String> ranges = client.httpRequestMeta.headers.get("Range");
            if(null!=ranges&&ranges.size()>0){
                range = parseRange(ranges.get(0));
            }
        }
        // Example: Range bytes=100-299 on a 1000-byte file leaves contentLength at 200, so 100
        // bytes are skipped and one read of min(200, 8192)=200 bytes is written before size
        // reaches 0.
        if(null!=range&&client.httpResponseMeta.contentLength>0&&client.httpResponseMeta.contentLength<=Integer.MAX_VALUE){
            long start = range[0];
            //此时contentLength已为分段大小
            int size = (int)client.httpResponseMeta.contentLength;
            //跳过读取不需要传输的字节数
            long skip = client.httpResponseMeta.bodyInputStream.skip(start);
            logger.trace("分段传输,实际跳过字节数:{}",skip);
            byte[] bytes = new byte[8*1024];
            int actualLength = 0;
            int shouldReadLength = Math.min(size, bytes.length);
            while ((actualLength = client.httpResponseMeta.bodyInputStream.read(bytes, 0, shouldReadLength)) != -1) {
                client.httpResponseMeta.outputStream.write(bytes, 0, actualLength);
                size-=actualLength;
                shouldReadLength = Math.min(size, bytes.length);
                if(size<=0){
                    break;
                }
            }
        }else{
            byte[] bytes = new byte[8*1024];
            int length = 0;
            //读取body
            while ((length = client.httpResponseMeta.bodyInputStream.read(bytes, 0, bytes.length)) != -1) {
                client.httpResponseMeta.outputStream.write(bytes, 0, length);
                client.httpResponseMeta.outputStream.flush();
            }
        }
        client.httpResponseMeta.outputStream.flush();
    }

    /**
     * 处理Range头部
     * Ranges格式:Range: (unit=first byte pos)-[last byte pos]
     * 例如bytes=0-表示从开始字节到文件最后，不指定最后字节
     * 匹配时设置206状态码及Content-Range头部,body由handleBody分段输出
     * @param client 客户端对象
     */
    private void handleRanges(Client client) {
        // Only the first Range value is used, and only when the body length is known and positive.
        List<String> ranges = client.httpRequestMeta.headers.get("Range");
        if(null!=ranges&&ranges.size()>0&&client.httpResponseMeta.contentLength>0) {
            long[] range = parseRange(ranges.get(0));
            // An unusable range leaves the response untouched, so the full body goes out with its
            // original status.
            if(null==range||range[0]>=client.httpResponseMeta.contentLength){
                logger.warn("Range头部格式错误或超出实际文件,Range头部:{},实际文件大小:{}",ranges.get(0),client.httpResponseMeta.contentLength);
                return;
            }
            // An open or oversized end is clamped to the last byte: bytes=500- on a 1000-byte file
            // gives last 999, size 500 and Content-Range bytes 500-999/1000.
            long last = (range[1]<0||range[1]>=client.httpResponseMeta.contentLength)?client.httpResponseMeta.contentLength-1:range[1];
            // The int casts here and in handleBody need the range to fit in an int, and larger
            // offsets fall back to the full body.
            if(last>Integer.MAX_VALUE){
                logger.warn("Range头部超出支持范围,Range头部:{},实际文件大小:{}",ranges.get(0),client.httpResponseMeta.contentLength);
                return;
            }
            int start = (int)range[0];
            int end = (int)last;
            int size = end - start + 1;
            client.httpResponse.httpStatus(HttpStatus.PARTIAL_CONTENT);
            client.httpResponseMeta.headers.put("Content-Range",Arrays.asList("bytes "+start+"-"+end+"/"+client.httpResponseMeta.contentLength));
            client.httpResponseMeta.contentLength = size;
            logger.trace("PARTIAL_CONTENT响应,start:{},end:{},size:{},路径:{}",start,end,size,client.httpRequestMeta.uri);
        }
    }

    /**
     * 解析Range头部
     * @param range Range头部值
     * @return {起始字节,结束字节},未指定结束字节时为-1;格式不正确时返回null
     */
    private long[] parseRange(String range) {
        // The unit before '=' is not checked. bytes=0-499 gives {0, 499}, bytes=0- gives {0, -1},
        // and the suffix form bytes=-500 has an empty start and gives null.
        int equalIndex = range.indexOf("=");
        if(equalIndex<0){
            return null;
        }
        int dashIndex = range.indexOf("-", equalIndex+1);
        if(dashIndex<0){
            return null;
        }
        String startString = range.substring(equalIndex+1, dashIndex).trim();
        String endString = range.substring(dashIndex+1).trim();
        if(startString.isEmpty()){
            return null;
        }
        // A list such as bytes=0-1,5-9 leaves '1,5-9' as the end, which fails to parse and returns
        // null, so only single ranges are served.
        try {
            long start = Long.parseLong(startString);
            long end = endString.isEmpty()?-1:Long.parseLong(endString);
            if(start<0||(end!=-1&&end<start)){
                return null;
            }
            return new long[]{start, end};
        }catch (NumberFormatException e){
            return null;
        }
    }

    /**
     * Runs after handleRanges, so a Content-Range set there blocks compression, and the
     * Accept-Ranges header that StaticResourceHandler adds to found files blocks it as well.
     */
    private void handleGZip(Client client) throws IOException {
        if(null==client.httpResponseMeta.bodyInputStream){
            logger.trace("gzip压缩,无body内容,直接返回");
            return;
        }
        //分段下载需要获取的文件大小已知,因此gzip压缩时文件大小不能发生变化,禁止对分段下载进行gzip压缩
        if(!client.httpResponseMeta.headers.containsKey("Accept-Ranges")&&!client.httpResponseMeta.headers.containsKey("Content-Range")){

            // Only the first Accept-Encoding value is searched, as a plain substring match for
            // gzip. The size test uses the uncompressed length, so a negative (unknown) length is
            // never compressed.
            if(!client.httpRequestMeta.headers.containsKey("Accept-Encoding")||
                    !client.httpRequestMeta.headers.get("Accept-Encoding").get(0).contains("gzip")){
                logger.trace("gzip压缩,客户端不支持gzip压缩");
                return;
            }
            //content响应大于一定长度且为text/application/image类型或未知类型才进行gzip压缩
            if(client.httpResponseMeta.contentLength>2048
                    &&(null==client.httpResponseMeta.contentType||client.httpResponseMeta.contentType.startsWith("text/")||client.httpResponseMeta.contentType.startsWith("application/")||client.httpResponseMeta.contentType.startsWith("image/"))){
                logger.trace("开启gzip压缩");
                // The whole body is compressed into memory before any header is written, which is
                // why contentLength can become the exact compressed size.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos)) {
                    byte[] bytes = new byte[8*1024];
                    int length = 0;
                    while ((length = client.httpResponseMeta.bodyInputStream.read(bytes, 0, bytes.length)) != -1) {
                        gzipOutputStream.write(bytes, 0, length);
                    }
                    // finish writes the gzip trailer before the bytes are taken. The original
                    // stream is closed here because the in-memory copy replaces it, and the
                    // finally block in handle closes that copy.
                    gzipOutputStream.finish();
                    client.httpResponseMeta.bodyInputStream.close();
                    client.httpResponseMeta.bodyInputStream = new ByteArrayInputStream(baos.toByteArray());
                } catch (IOException e) {
                    throw new IOException("gzip压缩失败", e);
                }
                client.httpResponseMeta.headers.put("Content-Encoding",Arrays.asList("gzip"));
                client.httpResponseMeta.contentLength = baos.size();
            }
        }else{
            logger.trace("gzip压缩,分段下载时不进行gzip压缩");
        }
    }

}
