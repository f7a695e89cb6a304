package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Client of the switchboard's legacy numbering plan protocol: one request per TCP connection.
 *
 * <p>The plain request is {@code <request><auth><user/><password/></auth><action><name/><data/>
 * </action></request>}. It travels AES/CBC/PKCS5 encrypted with a zero IV, hex encoded, as
 * {@code <request><encrypt>HEX</encrypt></request>}. The server answers with one line
 * {@code <response><encrypt>HEX</encrypt></response>}; the decrypted answer is an XML document
 * whose {@code <result>} is "ok" on success and whose {@code <data>} holds the payload.</p>
 *
 * <p>The network work runs on its own thread; callbacks arrive on the main thread.</p>
 */
public class ServerClient {

    public interface JsonCallback {
        /** @param json the reply's response.data as JSON (empty when the reply has no data) */
        void onJsonResult(JSONObject json);

        void onError(String errorMessage);
    }

    public interface TextCallback {
        /** @param text the whole decrypted reply */
        void onTextResult(String text);

        void onError(String errorMessage);
    }

    /** Port of the legacy protocol when the settings hold none. */
    public static final int DEFAULT_PORT = 13134;

    private static final String KEY = "AES_KEY_PLACEHOLDER";
    private static final String XML_DECLARATION = "<?xml version=\"1.0\"?>";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final Context context;
    private final String address;
    private final int port;
    private final String username;
    private final String password;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * An empty address falls back to the profile's address, an empty or unreadable port to
     * {@link #DEFAULT_PORT}.
     */
    public ServerClient(Context context, String address, String port, String username, String password) {
        this.context = context;
        this.address = address == null || address.trim().isEmpty() ?
                ProfileStore.getAddress(context) : address.trim();
        this.port = parsePort(port);
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
    }

    private static int parsePort(String port) {
        try {
            return Integer.parseInt(port.trim());
        } catch (RuntimeException e) {
            return DEFAULT_PORT;
        }
    }

    /**
     * Sends input (converted to XML) as the action's data.
     */
    public void requestJsonObject(String action, JSONObject input, JsonCallback callback) {
        String data;
        try {
            data = input == null ? "" : XML.toString(input);
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            return;
        }
        requestJson(action, data, callback);
    }

    /**
     * Sends xml as the action's data; the reply's data goes to callback as JSON.
     */
    public void requestJson(final String action, final String xml, final JsonCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject data;
                try {
                    String reply = exchange(action, xml);
                    data = readData(reply);
                } catch (Exception e) {
                    postError(callback, action, e);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onJsonResult(data);
                    }
                });
            }
        }, "ServerClient-" + action).start();
    }

    /**
     * Sends text as the action's data; the whole decrypted reply goes to callback.
     */
    public void requestText(final String action, final String text, final TextCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String reply;
                try {
                    reply = exchange(action, text);
                } catch (Exception e) {
                    final String message = describe(action, e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(message);
                        }
                    });
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTextResult(reply);
                    }
                });
            }
        }, "ServerClient-" + action).start();
    }

    private void postError(final JsonCallback callback, String action, Exception e) {
        final String message = describe(action, e);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(message);
            }
        });
    }

    private static String describe(String action, Exception e) {
        Logger2.log("ServerClient " + action + " failed: " + e);
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Builds the plain request of one action.
     */
    String buildRequest(String action, String data) {
        return XML_DECLARATION + "<request><auth><user>" + escape(username) + "</user><password>"
                + escape(password) + "</password></auth><action><name>" + action + "</name><data>"
                + (data == null ? "" : data) + "</data></action></request>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Sends one action and returns the decrypted reply; throws when the server does not answer
     * with result "ok".
     */
    private String exchange(String action, String data) throws IOException, GeneralSecurityException {
        String request = buildRequest(action, data);
        String encrypted = "<request><encrypt>" + toHex(cipher(Cipher.ENCRYPT_MODE)
                .doFinal(request.getBytes(StandardCharsets.UTF_8))) + "</encrypt></request>";

        String line;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            socket.setSoTimeout(READ_TIMEOUT);
            OutputStream out = socket.getOutputStream();
            out.write(encrypted.getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8));
            line = in.readLine();
        } finally {
            socket.close();
        }
        if (line == null) {
            throw new IOException("no reply to " + action);
        }

        String reply = line;
        int start = line.indexOf("<encrypt>");
        int end = line.indexOf("</encrypt>");
        if (start >= 0 && end > start) {
            byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(fromHex(line.substring(start + "<encrypt>".length(), end)));
            reply = new String(plain, StandardCharsets.UTF_8);
        }
        String body = reply.startsWith("<?xml") && reply.indexOf("?>") > 0 ?
                reply.substring(reply.indexOf("?>") + 2) : reply;
        if (!body.contains("<result>ok</result>")) {
            throw new IOException(action + ": " + resultOf(body));
        }
        return reply;
    }

    /**
     * Why the server refused: the text of the reply's error element, else of its result element,
     * else the reply itself.
     */
    private static String resultOf(String body) {
        for (String tag : new String[]{"error", "result"}) {
            int start = body.indexOf("<" + tag + ">");
            int end = body.indexOf("</" + tag + ">");
            if (start >= 0 && end > start) {
                return body.substring(start + tag.length() + 2, end);
            }
        }
        return body;
    }

    /**
     * response.data of the reply as JSON; an empty object when it is absent or plain text.
     */
    private static JSONObject readData(String reply) throws JSONException {
        JSONObject json = XML.toJSONObject(reply);
        JSONObject response = json.optJSONObject("response");
        JSONObject data = response == null ? null : response.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
        byte[] sizedKey = new byte[16];
        System.arraycopy(key, 0, sizedKey, 0, Math.min(key.length, sizedKey.length));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(sizedKey, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        hex = hex.trim();
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
