// Stand-in for the game's matchmaking server, which can't be had (see README).
package matchserver;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Speaks only what MainActivity expects. Each connection gets a number; "number;name;" asks for a
 * random opponent, "number;name;friend" for that friend; paired players get "yourNumber;match;
 * opponentName;opponentNumber"; any other message goes to the player whose number leads it, or,
 * with no number there, to the sender's opponent. No accounts, no storage.
 * Run: java matchserver.MatchServer PORT
 */
public class MatchServer extends WebSocketServer {
    private final Map<WebSocket, Integer> numbers = new HashMap<>();
    private final Map<Integer, WebSocket> players = new HashMap<>();
    private final Map<Integer, String> names = new HashMap<>();
    private final Map<Integer, String> seeking = new HashMap<>();
    private final Map<Integer, Integer> opponents = new HashMap<>();
    private int lastNumber;

    public MatchServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (players) {
            int number = ++lastNumber;
            numbers.put(conn, number);
            players.put(number, conn);
            conn.send(Integer.toString(number));
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        synchronized (players) {
            Integer number = numbers.get(conn);
            String[] fields = message.split(";", -1);
            if (fields.length == 3) {
                seek(conn, number, fields[1], fields[2]);
                return;
            }
            WebSocket to;
            try {
                to = players.get(Integer.parseInt(fields[0]));
            } catch (NumberFormatException e) {
                to = players.get(opponents.get(number));
            }
            if (to != null && to.isOpen()) {
                to.send(message);
            }
        }
    }

    private void seek(WebSocket conn, int number, String name, String friend) {
        if (names.containsValue(name)) {
            conn.send("taken;");
            return;
        }
        names.put(number, name);
        for (Map.Entry<Integer, String> other : seeking.entrySet()) {
            String otherName = names.get(other.getKey());
            boolean pair = friend.isEmpty() ? other.getValue().isEmpty()
                    : friend.equals(otherName) && other.getValue().equals(name);
            if (pair) {
                int otherNumber = other.getKey();
                seeking.remove(otherNumber);
                opponents.put(number, otherNumber);
                opponents.put(otherNumber, number);
                conn.send(number + ";match;" + otherName + ";" + otherNumber);
                players.get(otherNumber).send(otherNumber + ";match;" + name + ";" + number);
                return;
            }
        }
        seeking.put(number, friend);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (players) {
            Integer number = numbers.remove(conn);
            players.remove(number);
            names.remove(number);
            seeking.remove(number);
            opponents.remove(number);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        System.out.println("Match server listening on " + getAddress());
    }

    public static void main(String[] args) {
        new MatchServer(Integer.parseInt(args[0])).start();
    }
}
