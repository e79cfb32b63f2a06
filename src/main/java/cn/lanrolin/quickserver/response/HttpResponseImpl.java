package cn.lanrolin.quickserver.response;

import cn.lanrolin.quickserver.domain.HttpResponseMeta;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * http响应实现
 * */
public class HttpResponseImpl implements HttpResponse {
    private HttpResponseMeta httpResponseMeta;

    public HttpResponseImpl(HttpResponseMeta httpResponseMeta) {
        this.httpResponseMeta = httpResponseMeta;
    }

    @Override
    public void httpStatus(HttpStatus httpStatus) {
        httpResponseMeta.status = httpStatus.status;
        httpResponseMeta.statusMessage = httpStatus.statusMessage;
    }

    @Override
    public void fillHeadStream() throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append(httpResponseMeta.protocol+" "+httpResponseMeta.status+" "+httpResponseMeta.statusMessage+"\r\n");
        for(Map.Entry<String, List<String>> entry:httpResponseMeta.headers.entrySet()){
            for(String value:entry.getValue()){
                builder.append(entry.getKey()+": "+value+"\r\n");
            }
        }
        builder.append("Content-Type: "+httpResponseMeta.contentType+"\r\n");
        builder.append("\r\n");
        httpResponseMeta.headerString = builder.toString();
        httpResponseMeta.outputStream.write(httpResponseMeta.headerString.getBytes(StandardCharsets.UTF_8));
    }
}
