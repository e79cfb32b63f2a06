/*
 * Shared helpers for the server. They turn a thrown exception into a JSON error response on a
 * client, parse URL-encoded form bodies, read CRLF-terminated lines from a stream, and convert
 * between bytes and hex. They also produce random bytes for WebSocket masking and compute the
 * Sec-WebSocket-Accept handshake value. The only shared state is a per-thread line buffer and one
 * SecureRandom.
 */
package cn.lanrolin.quickserver.util;

import cn.lanrolin.quickserver.domain.Client;
import cn.lanrolin.quickserver.exception.HttpStatusException;
import cn.lanrolin.quickserver.response.HttpStatus;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.StringTokenizer;

public class QuickServerUtil {
    /**
     * Each thread keeps one buffer so repeated readLine calls reuse it instead of allocating.
     */
    private static final ThreadLocal<ByteArrayOutputStream> threadLocal = new ThreadLocal<>();

    public static void handleExceptionHandler(Client client, Throwable e) {
        //抛出的异常统一加上内部错误码
        /*
         * 如果为反射代理异常
         * */
        if (e instanceof InvocationTargetException) {
            // Reflective handler calls wrap the real exception, so it is unwrapped to pick the
            // status and message.
            e = ((InvocationTargetException) e).getTargetException();
        }
        // Status 500 is the default; an HttpStatusException then replaces it with its own status.
        client.httpResponse.httpStatus(HttpStatus.INTERNAL_SERVER_ERROR);
        /*判断是否是HttpStatusException*/
        if (e instanceof HttpStatusException) {
            HttpStatusException httpStatusException = (HttpStatusException) e;
            client.httpResponse.httpStatus(HttpStatus.getStatus(httpStatusException.getStatus()));
        }

        // Without a configured handler, the exception message becomes the body. Stack traces are
        // skipped for HttpStatusException and SocketException.
        if (null == client.serverConfigMeta.exceptionHandler) {
            if (!(e instanceof HttpStatusException)&&!(e instanceof SocketException)) {
                e.printStackTrace();
            }
            client.httpResponseMeta.result = e.getMessage();
            if (null == client.httpResponseMeta.result) {
                client.httpResponseMeta.result = "空指针异常!";
            }
        } else {
            //异常由程序处理
            Object result = client.serverConfigMeta.exceptionHandler.beforeBodyWrite(e, client.httpRequest, client.httpResponse, client.httpSession);
            if (null != result) {
                client.httpResponseMeta.result = JSON.toJSONStringWithDateFormat(result, "yyyy-MM-dd HH:mm:ss");
            }
        }

        // The body is always sent as application/json, and the length is the UTF-8 byte count, not
        // the character count.
        client.httpResponseMeta.contentType = "application/json";
        byte[] bytes = client.httpResponseMeta.result.getBytes(StandardCharsets.UTF_8);
        client.httpResponseMeta.contentLength = bytes.length;
        client.httpResponseMeta.bodyInputStream = new ByteArrayInputStream(bytes);
    }

    /**
     * Splits on & and URL-decodes only the values, e.g. "a=1&b=&c" gives a to "1", b and c to "".
     * Later duplicate keys overwrite earlier ones.
     */
    public static void handleFormData(String body, Map<String, String> dataMap, String charset) throws UnsupportedEncodingException {
        StringTokenizer st = new StringTokenizer(body, "&");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!token.contains("=")) {
                token += "=";
            }
            String key = token.substring(0, token.indexOf("="));
            String value = token.endsWith("=") ? "" : token.substring(token.indexOf("=") + 1);
            dataMap.put(key, URLDecoder.decode(value, charset));
        }
    }

    /**
     * 读取字符串并指定字符集
     */
    public static String readLine(InputStream inputStream, String charset) throws IOException {
        // Reset clears what the previous call on this thread left in the shared buffer.
        ByteArrayOutputStream baos = threadLocal.get();
        if (null == baos) {
            baos = new ByteArrayOutputStream();
            threadLocal.set(baos);
        }
        baos.reset();
        int b;
        while ((b = inputStream.read()) != -1) {
            if (b != '\r') {
                baos.write(b);
                continue;
            }
            // Only CR followed by LF ends a line; a lone CR is kept along with the byte after it.
            b = inputStream.read();
            if (b == '\n') {
                break;
            } else {
                baos.write('\r');
                baos.write(b);
            }
        }
        // When the stream ends before a CRLF, the stream is closed and null is returned, so an
        // unterminated last line is dropped.
        if (b == -1) {
            inputStream.close();
            return null;
        }
        baos.flush();
        return new String(baos.toByteArray(), charset);
    }

    /**
     * 字节数组转换为十六进制字符串
     */
    public static String byteArrayToHex(byte[] bytes) {
        //对字节数组字符串进行转换
        if (null == bytes || bytes.length == 0) {
            // Null or empty input returns the four-character text "null", not a null reference.
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Single-digit results are left-padded, e.g. 0x0A gives "a", written as "0A".
            String hex = Integer.toHexString(bytes[i] & 0xFF);  //结果为两位或一位的字符串
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }
        return sb.toString().toUpperCase();
    }

    /**
     * 将十六进制字符串转换为字节数组
     */
    public static byte[] hexToByteArray(String hex) {
        if (null == hex || hex.isEmpty()) {
            return null;
        }
        // Two characters make one byte, e.g. "0AFF" gives {10,-1}; an odd trailing character is
        // ignored.
        byte[] result = new byte[hex.length() / 2];
        int i = 0;
        for (int j = 0; j < result.length; j++) {
            result[j] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
        }
        return result;
    }

    /**
     * 随机数生成器
     */
    private static SecureRandom secWebSocketKeyRandom = new SecureRandom();

    /**
     * 生成随机字节
     */
    public static void randomBytes(byte[] bytes) {
        // Fills the caller's array in place with cryptographically strong random bytes.
        secWebSocketKeyRandom.nextBytes(bytes);
    }

    /**
     * 计算Sec-WebSocket-Accept响应头
     */
    public static String calculateSecWebSocketAccept(String secWebSocketKey) throws NoSuchAlgorithmException {
        //拼接GUID得到字符串
        byte[] plainText = (secWebSocketKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes();
        //SHA-1编码字符串
        byte[] shaEncoded = MessageDigest.getInstance("SHA").digest(plainText);
        //BASE64编码字符串
        String secWebSocketAccept = Base64.getEncoder().encodeToString(shaEncoded);
        // The JCA name "SHA" resolves to SHA-1, so the 20-byte digest always encodes to 28 Base64
        // characters; the key is read with the platform default charset.
        return secWebSocketAccept;
    }
}
