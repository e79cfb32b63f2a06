/*
 * Runnable demo that configures a local server with a folder of static files, a REST controller
 * and a WebSocket endpoint that echoes text and binary messages, then starts it; WebSocketTest
 * reuses that endpoint by subclassing it.
 */
package cn.lanrolin.quickserver.example;

import cn.lanrolin.quickserver.QuickServer;
import cn.lanrolin.quickserver.controller.RequestMethod;
import cn.lanrolin.quickserver.controller.annotation.PathVariable;
import cn.lanrolin.quickserver.controller.annotation.RequestBody;
import cn.lanrolin.quickserver.controller.annotation.RequestMapping;
import cn.lanrolin.quickserver.controller.annotation.RequestParam;
import cn.lanrolin.quickserver.controller.annotation.RestController;
import cn.lanrolin.quickserver.domain.ServerConfigMeta;
import cn.lanrolin.quickserver.websocket.ServerEndpoint;
import cn.lanrolin.quickserver.websocket.WebSocketServerListener;
import cn.lanrolin.quickserver.websocket.WebSocketSession;

import java.io.IOException;

/**
 * 示例:在127.0.0.1的指定端口(默认8080)提供src/test/resources/example中的静态文件,
 * 一个控制器及一个WebSocket回声端点/echo
 * */
public class ExampleServer {
    public static void main(String[] args) throws IOException {
        ServerConfigMeta serverConfigMeta = new ServerConfigMeta();
        serverConfigMeta.host = "127.0.0.1";
        // An optional first argument overrides the port; a non-numeric one throws
        // NumberFormatException.
        serverConfigMeta.port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // A relative path, resolved against the working directory; the empty prefix serves the
        // folder at the URL root.
        serverConfigMeta.staticResourcePathMap.put("src/test/resources/example", "");
        serverConfigMeta.applicationContext.register(UserController.class, EchoEndpoint.class);
        new QuickServer(serverConfigMeta).start();
    }

    /**
     * Plain public fields carry the JSON body bound by addUser and the values returned by both
     * handlers.
     */
    public static class User {
        public int id;
        public String name;
    }

    @RestController
    public static class UserController {
        /**GET /user/1?name=tom*/
        @RequestMapping(value = "/user/{id}", method = RequestMethod.GET)
        public User getUser(@PathVariable(name = "id") int id, @RequestParam(name = "name", defaultValue = "quickServer") String name) {
            // E.g. GET /user/7 with no name parameter gives id 7 and name quickServer.
            User user = new User();
            user.id = id;
            user.name = name;
            return user;
        }

        /**POST /user,Body为Json*/
        @RequestMapping(value = "/user", method = RequestMethod.POST)
        public User addUser(@RequestBody User user) {
            // Returns the bound body unchanged, so the response mirrors the request.
            return user;
        }
    }

    @ServerEndpoint("/echo")
    public static class EchoEndpoint implements WebSocketServerListener {
        /**
         * onOpen, onClose and onError do nothing here; WebSocketTest overrides the last two to
         * record events.
         */
        @Override
        public void onOpen(WebSocketSession session) {
        }

        @Override
        public void onTextMessage(String message, WebSocketSession webSocketSession) throws IOException {
            // Each message goes back on the same session in its own frame type: text as text here,
            // binary as binary below.
            webSocketSession.sendText(message);
        }

        @Override
        public void onBinaryMessage(byte[] payload, WebSocketSession webSocketSession) throws IOException {
            webSocketSession.sendBinary(payload);
        }

        @Override
        public void onClose(WebSocketSession webSocketSession) {
        }

        @Override
        public void onError(Exception exception, WebSocketSession webSocketSession) {
        }
    }
}
