/*
 * Stand-in for the SDK core's login-verify server, which no registry serves. It listens at the
 * verify_url of the plug-in's settings and checks a sid that the channel SDK stand-in issued
 * ("sid_<account>_<n>"): the uid is that account, the user id and token are made from it. An empty
 * sid, or one of any other form, is refused with a message.
 */
package loginverify;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LoginVerifyServer {
    private static final Pattern SID = Pattern.compile("sid_(\\d+)_\\d+");

    private LoginVerifyServer() {
    }

    public static HttpServer start() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = LoginVerifyServer.class.getClassLoader().getResourceAsStream("usdk_config.properties")) {
            settings.load(in);
        }
        URL url = new URL(settings.getProperty("verify_url"));
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            String sid = "";
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (pair.startsWith("sid=")) {
                    sid = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
            }
            byte[] body;
            try {
                body = verify(sid).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static JSONObject verify(String sid) throws JSONException {
        JSONObject reply = new JSONObject();
        Matcher matcher = SID.matcher(sid);
        if (!matcher.matches()) {
            return reply.put("success", false).put("msg", sid.isEmpty() ? "sid is empty" : "sid not issued by the channel: " + sid);
        }
        String uid = matcher.group(1);
        return reply.put("success", true).put("msg", "ok")
                .put("userId", "jy_" + uid)
                .put("token", Integer.toHexString((uid + sid).hashCode()))
                .put("channelJson", new JSONObject().put("uid", uid).toString());
    }
}
