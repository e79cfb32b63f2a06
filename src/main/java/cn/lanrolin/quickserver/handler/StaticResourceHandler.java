/*
 * Resolves a request path to a static file, first under each configured directory and then on the
 * classpath, and prepares the response for HttpResponseHandler. A found file is marked by the ETag
 * header, which handleETag sets together with contentLength. handle answers 404 when that header
 * is absent and adds Accept-Ranges when it is present. A path ending in "/" is retried with each
 * index file name in turn. When the client's If-None-Match equals the computed ETag, the status
 * becomes 304 and no body stream is opened.
 */
package cn.lanrolin.quickserver.handler;

import cn.lanrolin.quickserver.domain.Client;
import cn.lanrolin.quickserver.response.HttpStatus;
import cn.lanrolin.quickserver.util.MIMEUtil;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticResourceHandler implements Handler {
    private static Logger logger = LoggerFactory.getLogger(StaticResourceHandler.class);
    /**
     * These names are tried in this order, and the first one that resolves wins.
     */
    private static String[] indexHtmls = new String[]{"index.html","index.htm","index.jsp","default.html","default.htm"};
    /**
     * Returns HttpResponseHandler in both cases, and a 404 gets contentLength 0 with no body.
     */
    @Override
    public Handler handle(Client client) throws IOException {
        getStaticResourcePath(client);
        //没有查找到对应的静态资源，响应404
        if(!client.httpResponseMeta.headers.containsKey("ETag")){
            client.httpResponse.httpStatus(HttpStatus.NOT_FOUND);
            client.httpResponseMeta.contentLength = 0;
        }else{
            client.httpResponseMeta.headers.put("Accept-Ranges",Arrays.asList("bytes"));
        }
        return new HttpResponseHandler();
    }

    /**尝试寻找资源*/
    private void getStaticResourcePath(Client client) throws IOException {
        getStaticResourcePath(client.httpRequestMeta.uri.getPath(),client);
        // Example: /docs/ that matches no file is retried as /docs/index.html, then
        // /docs/index.htm and so on. A path not ending in / is tried only once.
        if(client.httpResponseMeta.headers.containsKey("ETag")||!client.httpRequestMeta.uri.getPath().endsWith("/")){
            return;
        }
        for(String indexHtml:indexHtmls){
            getStaticResourcePath(client.httpRequestMeta.uri.getPath()+indexHtml,client);
            if(client.httpResponseMeta.headers.containsKey("ETag")){
                return;
            }
        }
    }

    /**查找静态资源*/
    private void getStaticResourcePath(String path,Client client) throws IOException {
        // The bare root is skipped, so it resolves only through the index names, for example
        // /index.html.
        if("/".equals(path)){
            return;
        }
        //判断路径前缀是否匹配
        Set<Map.Entry<String, String>> entrySet = client.serverConfigMeta.staticResourcePathMap.entrySet();
        // Each entry maps a directory (key) to a URL prefix (value). The first entry whose file
        // exists wins, in the entry set's iteration order.
        for(Map.Entry<String, String> entry:entrySet){
            String staticResourcePath = entry.getKey();
            String relativePath = path;
            if(!entry.getValue().isEmpty()){
                // The prefix is tested on the request URI path, not on path, and then cut from
                // path. With value /static and key www, /static/a.css becomes www//a.css.
                if(!client.httpRequestMeta.uri.getPath().startsWith(entry.getValue())){
                    logger.trace("静态资源路径前缀不匹配,路径前缀:{},当前路径:{}",entry.getValue(),path);
                    continue;
                }
                logger.trace("匹配静态资源路径前缀,请求路径:{},路径前缀:{}",path,entry.getValue());
                relativePath = path.substring(entry.getValue().length());
            }
            Path basePath = Paths.get(entry.getKey()).toAbsolutePath().normalize();
            Path resourcePath = Paths.get(entry.getKey()+"/"+relativePath);
            //资源路径不得超出静态资源目录
            if(!resourcePath.toAbsolutePath().normalize().startsWith(basePath)||!Files.exists(resourcePath)||!Files.isRegularFile(resourcePath)){
                logger.debug("从指定路径中获取静态资源失败,请求地址:{},路径:{}",path,resourcePath);
                continue;
            }
            handleETag(Files.getLastModifiedTime(resourcePath).toMillis(), Files.size(resourcePath),client);
            handleContentType(resourcePath.getFileName().toString(), client);
            if(handleIfNoneMatch(client)){
                return;
            }
            client.httpResponseMeta.bodyInputStream = Files.newInputStream(resourcePath);
            return;
        }
        // Reached only when no directory entry served the file. The configured prefix is prepended
        // before the classpath lookup.
        path = client.serverConfigMeta.staticResourcePathPrefix+path;
        //尝试从类路径中获取资源
        URL url = StaticResourceHandler.class.getResource(path);
        if(null==url) {
            logger.trace("从类路径中获取静态资源失败,路径:{}",path);
            return;
        }
        // Protocols other than file and jar fall through with nothing set, which ends as a 404.
        switch(url.getProtocol()){
            case "file":{
                File file = new File(url.getFile());
                if(file.isFile()){
                    logger.trace("匹配资源文件,路径:{}",file.getAbsolutePath());
                    handleETag(file.lastModified(), file.length(), client);
                    handleContentType(file.getName(), client);
                    if(handleIfNoneMatch(client)){
                        return;
                    }
                    client.httpResponseMeta.bodyInputStream = Files.newInputStream(file.toPath());
                    return;
                }else{
                    logger.debug("文件资源不存在,请求路径:{}, 文件路径:{}",path,file.getAbsolutePath());
                    return;
                }
            }
            case "jar":{
                JarURLConnection jarURLConnection = (JarURLConnection) url.openConnection();
                JarFile jarFile = jarURLConnection.getJarFile();
                // Jar entry names carry no leading slash, so it is removed before the lookup.
                if(path.startsWith("/")){
                    path = path.substring(1);
                }
                JarEntry jarEntry = jarFile.getJarEntry(path);
                if(null==jarEntry||jarEntry.isDirectory()){
                    logger.debug("未匹配jar资源,jar文件不存在或者为文件夹,路径:{},jarEntry:{}",path,jarEntry);
                    return;
                }
                logger.trace("匹配jar包文件资源,路径:{}",jarEntry.getName());
                // getSize returns -1 when the size is unknown, which leaves contentLength
                // negative, so no Content-Length is sent and range and gzip handling are skipped.
                handleETag(jarEntry.getLastModifiedTime().toMillis(), jarEntry.getSize(), client);
                handleContentType(jarEntry.getName(), client);
                if(handleIfNoneMatch(client)){
                    return;
                }
                client.httpResponseMeta.bodyInputStream = jarFile.getInputStream(jarEntry);
                break;
            }
        }
    }

    /**
     * 根据文件修改时间和文件大小设置ETag
     * @param lastModifiedTime 最后一次修改时间
     * @param fileSize 文件大小
     * @param client 客户端对象
     */
    private void handleETag(long lastModifiedTime,long fileSize,Client client){
        // Example: a modification time of 1000 ms and a size of 255 bytes give 3e8-ff, and the
        // value is sent without quotes.
        String ETag = Long.toHexString(lastModifiedTime) +"-"+ Long.toHexString(fileSize);
        client.httpResponseMeta.headers.put("ETag", Arrays.asList(ETag));
        client.httpResponseMeta.contentLength = fileSize;
    }

    /**设置Content-Type*/
    private void handleContentType(String fileName,Client client){
        String mimeType = MIMEUtil.getMIMEType(fileName);
        logger.trace("获取Content-Type:{},文件名:{}",mimeType,fileName);
        client.httpResponseMeta.contentType = mimeType;
    }

    /**处理If-None-Match*/
    private boolean handleIfNoneMatch(Client client) {
        // Only the first If-None-Match value is compared, by exact string equality with the ETag.
        if(client.httpRequestMeta.headers.containsKey("If-None-Match")){
            String oldETag = client.httpRequestMeta.headers.get("If-None-Match").get(0);
            String nowETag = client.httpResponseMeta.headers.get("ETag").get(0);
            if(oldETag.equals(nowETag)){
                logger.trace("浏览器已缓存静态资源,返回NOT_MODIFIED响应路径:{}",client.httpRequestMeta.uri);
                client.httpResponse.httpStatus(HttpStatus.NOT_MODIFIED);
                // Returning true makes the caller stop before it opens a body stream.
                return true;
            }
        }
        return false;
    }
}
