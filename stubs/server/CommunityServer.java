// A stand-in for the game server behind the community features (user name, registration,
// organization, ranking, score submission). It listens on loopback (127.0.0.1) only, speaks the
// binary protocol of GolfMidlet's HTTP helpers, and keeps everything in memory: the state is gone
// when it stops. Run: java -cp target/classes server.CommunityServer <port>
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class CommunityServer implements HttpHandler {
    static final int MAGIC = 80001;
    static final int VERSION = 1;

    // One submitted score.
    static final class Score {
        final String name;
        final int value;
        final String extra;

        Score(String name, int value, String extra) {
            this.name = name;
            this.value = value;
            this.extra = extra;
        }
    }

    private final HttpServer http;
    // user id -> (property key -> value)
    private final Map<String, Map<String, String>> props = new HashMap<String, Map<String, String>>();
    // user id -> number of requests answered, sent back as the session generation count
    private final Map<String, Integer> requests = new HashMap<String, Integer>();
    // every stored score, highest first; equal scores keep the order they came in
    private final List<Score> scores = new ArrayList<Score>();

    private CommunityServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static CommunityServer start(int port) throws IOException {
        return new CommunityServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java server.CommunityServer <port>");
            System.exit(2);
        }
        CommunityServer s = start(Integer.parseInt(args[0]));
        System.out.println("community server on http://127.0.0.1:" + s.getPort() + "/");
    }

    public void handle(HttpExchange ex) throws IOException {
        byte[] body = null;
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                body = answer(new DataInputStream(ex.getRequestBody()));
            }
        } catch (IOException e) {
            // a body cut short: the same as any other malformed request
        }
        int status = body != null ? 200 : "POST".equals(ex.getRequestMethod()) ? 400 : 405;
        if (body == null) {
            body = "bad request\n".getBytes("UTF-8");
        }
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    // Reads one request and returns the whole response body, or null if the request is malformed.
    private synchronized byte[] answer(DataInputStream in) throws IOException {
        if (in.readInt() != MAGIC) {
            return null;
        }
        String user = in.readUTF();
        int device = in.readInt();
        int game = in.readInt();
        String language = in.readUTF();
        in.readInt(); // always 0
        in.readInt(); // request type, 1 for every helper
        String request = in.readUTF();
        if (user.length() == 0) {
            return null;
        }
        Map<String, String> mine = props.get(user);
        if (mine == null) {
            mine = new HashMap<String, String>();
            props.put(user, mine);
        }
        Integer n = requests.get(user);
        int count = n == null ? 1 : n.intValue() + 1;
        requests.put(user, Integer.valueOf(count));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header that readResponse skips.
        out.writeLong(System.currentTimeMillis());
        out.writeInt(VERSION);
        out.writeUTF(user + "-" + device + "-" + game + "-" + language);
        out.writeInt(count);

        if (request.equals("LookupUserProp")) {
            String key = in.readUTF();
            String value = mine.get(key);
            if (value != null) {
                out.writeInt(1);
                out.writeUTF(value);
            } else {
                out.writeInt(mine.containsKey("name") ? 0 : -40);
                out.writeUTF("");
            }
        } else if (request.equals("SetUserProp")) {
            String key = in.readUTF();
            String value = in.readUTF();
            int code = check(user, key, value);
            if (code == 1) {
                mine.put(key, value);
            }
            out.writeInt(code);
        } else if (request.equals("addHighScore")) {
            int value = in.readInt();
            String sent = in.readUTF();
            String extra = in.readUTF();
            String name = mine.containsKey("name") ? mine.get("name") : sent;
            if (name.length() == 0) {
                out.writeInt(-1);
                out.writeUTF("Score " + value + " not saved: register a name first.");
            } else {
                int rank = 0;
                while (rank < scores.size() && scores.get(rank).value >= value) {
                    rank++;
                }
                scores.add(rank, new Score(name, value, extra));
                out.writeInt(rank + 1);
                out.writeUTF("Score " + value + " saved: rank " + (rank + 1) + " of " + scores.size() + ".");
            }
        } else if (request.equals("getHighScore")) {
            in.readInt(); // mode: there is one ranking
            int max = in.readInt();
            in.readUTF(); // filter: not used
            int shown = Math.max(0, Math.min(max, scores.size()));
            out.writeInt(0);
            // As Sprite.readFrom reads it: title, three cell sizes, count, then the entries.
            out.writeUTF("Top " + shown + " of " + scores.size());
            for (int i = 0; i < 3; i++) {
                out.writeInt(0);
            }
            out.writeInt(shown);
            for (int i = 0; i < shown; i++) {
                Score s = scores.get(i);
                out.writeInt(i + 1);
                out.writeUTF(s.name);
                out.writeInt(s.value);
                out.writeUTF(s.extra);
            }
        } else {
            return null;
        }
        out.flush();
        return bytes.toByteArray();
    }

    // The answer to SetUserProp: 1 if the value may be stored, otherwise the error code.
    private int check(String user, String key, String value) {
        if (key.equals("name")) {
            if (value.trim().length() == 0) {
                return -1001;
            }
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != ' ' && c != '_') {
                    return -1001;
                }
            }
            for (Map.Entry<String, Map<String, String>> e : props.entrySet()) {
                String other = e.getValue().get("name");
                if (!e.getKey().equals(user) && value.equalsIgnoreCase(other)) {
                    return -1000;
                }
            }
        } else if (key.equals("code")) {
            if (value.length() == 0) {
                return -1002;
            }
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) < '0' || value.charAt(i) > '9') {
                    return -1002;
                }
            }
        }
        return 1;
    }
}
