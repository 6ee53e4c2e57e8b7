/*
 * Runs MatchServer on a free loopback port before each test, points MainActivity at it through the
 * "slimegames.server" system property and puts the menu in online mode. A Peer WebSocket client
 * plays the second player. Tests press the online buttons, poll while idling the main looper until
 * server replies arrive, and open the game screen from the intent MainActivity starts. They then
 * check pairing, name checks, moves, scores ("!"), resyncs ("["), quits ("?") and closing. After
 * each test the menu closes its connection and the server stops.
 */
package jalmevex.erik.slimegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import matchserver.MatchServer;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Online play through the stand-in server in stubs/, on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class OnlineTest {
    private MatchServer server;
    private int port;
    private ActivityController<MainActivity> menuScreen;
    private MainActivity menu;
    private playing_screen game;
    private BallBounce bb;

    /** The other player: a plain client that answers its number with "number;name;friend". */
    private class Peer extends WebSocketClient {
        /**
         * Holds ";name;friend", which follows the number the server assigns.
         */
        final String hello;
        int number;
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Peer(String name, String friend) throws Exception {
            super(new URI("ws://127.0.0.1:" + port + "/ws"));
            hello = ";" + name + ";" + friend;
            // Returns once the handshake is done. The number arrives later in onMessage.
            connectBlocking();
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            // A message without ';' is the number the server assigns. The reply "2;Bob;" has
            // exactly three fields, which MatchServer.onMessage treats as a search; an empty
            // friend asks for a random opponent.
            if (!message.contains(";")) {
                number = Integer.parseInt(message);
                send(number + hello);
            }
            // Every message, the number included, is queued for await.
            received.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        /**
         * Skips messages that don't match. It fails only when 10 s pass with no message at all.
         */
        String await(Predicate<String> wanted) throws InterruptedException {
            for (String m; (m = received.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (wanted.test(m)) {
                    return m;
                }
            }
            throw new AssertionError("no such message");
        }
    }

    @Before
    public void startServer() throws Exception {
        // Binding port 0 picks a free port, and closing the socket frees it for the server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The latch holds the test until the server listens, up to 10 s.
        CountDownLatch started = new CountDownLatch(1);
        server = new MatchServer(port) {
            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        started.await(10, TimeUnit.SECONDS);
        // Must be set before MainActivity is built, so that it connects here.
        System.setProperty("slimegames.server", "ws://127.0.0.1:" + port + "/ws");
        menuScreen = Robolectric.buildActivity(MainActivity.class).setup();
        menu = menuScreen.get();
        ((Switch) menu.findViewById(R.id.game_mode)).setChecked(true);
    }

    @After
    public void stopServer() throws Exception {
        menu.closeConnection();
        server.stop();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s. Each round idles the main looper, so socket
        // replies posted to it are handled before the condition is checked again.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    private void setText(int id, String text) {
        ((EditText) menu.findViewById(id)).setText(text);
    }

    /** Presses the online button as name and waits until the server's number arrives. */
    private void search(String name, int button, int loading) throws InterruptedException {
        setText(R.id.userName, name);
        menu.findViewById(button).performClick();
        // The text is set at once on click and becomes "Searching for opponent..." once the
        // server's number arrives.
        assertEquals("Unable to connect...", text(loading));
        await(() -> text(loading).equals("Searching for opponent..."));
    }

    /** Waits for the server's pairing and opens the game screen that MainActivity starts. */
    private Intent match() throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so the first one found is kept in started[0]
        // and not polled again.
        await(() -> started[0] != null || (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        game = Robolectric.buildActivity(playing_screen.class, started[0]).setup().get();
        bb = game.findViewById(R.id.ball_bounce);
        return started[0];
    }

    private void frames(int n) {
        for (int i = 0; i < n && !game.isFinishing(); i++) {
            bb.draw(new Canvas());
            // Idling after each draw delivers the broadcasts the frame caused.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void randomOpponentsArePairedAndExchangeGameData() throws Exception {
        loadScreen screen = menu.findViewById(R.id.view5);
        search("Ann", R.id.go_multi_random, R.id.LoadingTextRand);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.progressBarRand).getVisibility());
        Peer bob = new Peer("Bob", "");
        Intent started = match();
        // The online key is "left;right;name;opponent".
        assertEquals(screen.getLeftSlimeColor() + ";" + screen.getRightSlimeColor() + ";Ann;Bob", started.getStringExtra("key"));
        assertEquals(bob.number, started.getIntExtra("opponentnumber", 0));
        assertEquals("Bob", bb.opponent_name);
        assertTrue(bb.multiPlayer);
        int ann = started.getIntExtra("yournumber", 0);

        // Bob addresses Ann's number in the first field, so the server routes by number. His x
        // fraction, 0.25, becomes slimerx = 0.25 × screenW. Ann's reply leads with Bob's number
        // and then hers, and carries 0.75 in its third field.
        bob.send(ann + ";" + bob.number + ";0.25;0.5;;;;");
        await(() -> bb.opponentState != null);
        frames(1);
        assertEquals(0.25 * bb.screenW, bb.slimerx, 1e-6);
        String sent = bob.await(m -> m.startsWith(bob.number + ";" + ann + ";"));
        assertEquals(0.75, Double.parseDouble(sent.split(";")[2]), 1e-6);
    }

    @Test
    public void friendsWhoNameEachOtherArePaired() throws Exception {
        ((CheckBox) menu.findViewById(R.id.find_friend)).setChecked(false);
        setText(R.id.friend_name, "Bob");
        search("Ann", R.id.go_multi_friend, R.id.LoadingTextFriend);
        // Carl searches at random (empty friend) and isn't paired with Ann, who named Bob. Bob
        // names Ann, so only he matches her.
        new Peer("Carl", "");
        new Peer("Bob", "Ann");
        assertTrue(match().getStringExtra("key").endsWith(";Ann;Bob"));
        // The friend loading text is cleared once a match is made.
        assertEquals("", text(R.id.LoadingTextFriend));
    }

    @Test
    public void takenNameIsRefusedAndClosed() throws Exception {
        // The first peer takes "Ann", so the server answers the menu with "taken;". The menu then
        // closes its socket, which leaves the peer as the only connection.
        new Peer("Ann", "");
        setText(R.id.userName, "Ann");
        menu.findViewById(R.id.go_multi_random).performClick();
        await(() -> text(R.id.LoadingTextRand).equals("Username taken. Please choose another."));
        await(() -> server.getConnections().size() == 1);
    }

    @Test
    public void namesAreCheckedAndNoServerLeavesUnableToConnect() throws Exception {
        // An empty name is refused, and so is one with ';', the field separator.
        menu.findViewById(R.id.go_multi_random).performClick();
        assertEquals("Please select a name.", text(R.id.LoadingTextRand));
        setText(R.id.userName, "A;nn");
        menu.findViewById(R.id.go_multi_random).performClick();
        assertEquals("Please no symbols in name.", text(R.id.LoadingTextRand));

        ((CheckBox) menu.findViewById(R.id.find_friend)).setChecked(false);
        setText(R.id.userName, "Ann");
        menu.findViewById(R.id.go_multi_friend).performClick();
        assertEquals("Please select friend's name.", text(R.id.LoadingTextFriend));
        setText(R.id.friend_name, "Ann");
        menu.findViewById(R.id.go_multi_friend).performClick();
        // A friend name equal to the player's own is refused like an empty one. None of these
        // clicks opens a connection.
        assertEquals("Please select friend's name.", text(R.id.LoadingTextFriend));
        assertTrue(server.getConnections().isEmpty());

        // With no server, the text stays "Unable to connect..." a second later and the progress
        // bar is hidden.
        server.stop();
        setText(R.id.friend_name, "Bob");
        menu.findViewById(R.id.go_multi_friend).performClick();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to connect...", text(R.id.LoadingTextFriend));
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.progressBarFriend).getVisibility());
    }

    @Test
    public void closingTheMenuWhileSearchingClosesTheSocketAndItsReceiver() throws Exception {
        search("Ann", R.id.go_multi_random, R.id.LoadingTextRand);
        int right = menu.slimeRightColor;
        // Destroying the menu while it searches closes its socket and unregisters its receiver, so
        // a later "RightSlime" broadcast leaves slimeRightColor as it was.
        menuScreen.pause().stop().destroy();
        await(() -> server.getConnections().isEmpty());
        LocalBroadcastManager.getInstance(menu).sendBroadcast(new Intent("send_coordinates").putExtra("RightSlime", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(right, menu.slimeRightColor);
    }

    @Test
    public void leavingSendsQuitAndOpponentsQuitWins() throws Exception {
        search("Ann", R.id.go_multi_random, R.id.LoadingTextRand);
        Peer bob = new Peer("Bob", "");
        match();
        // The message has no number in its first field, so the server sends it to the sender's
        // opponent. An opponent quit gives Ann max_score and the 250-frame win countdown. Her
        // leaving then sends Bob a message ending in "?".
        bob.send(";;;;;;;;?");
        await(() -> bb.opponent_quit);
        assertEquals(bb.max_score, bb.player_score);
        frames(249);
        assertFalse(game.isFinishing());
        frames(1);
        assertTrue(game.isFinishing());
        bob.await(m -> m.endsWith("?"));
    }

    @Test
    public void scoreAndResyncMessages() throws Exception {
        search("Ann", R.id.go_multi_random, R.id.LoadingTextRand);
        Peer bob = new Peer("Bob", "");
        match();
        // The prefix copies a full state message from Bob to Ann, to which a score or resync flag
        // is appended.
        String prefix = bb.your_number + ";" + bob.number + ";0.75;0.5;0.25;0.1;0;0;";

        // A ball landing on this half scores for the opponent, who is told with "!".
        bb.ballX = 10;
        bb.ballY = bb.screenH - bb.groundHeight - bb.ballH;
        frames(50);
        assertEquals(1, bb.opponent_score);
        bob.await(m -> m.endsWith(";!1"));

        // The serve lands on the other half: no point here, and after the silence this side,
        // the one with the lower number, resyncs with "[".
        frames(300);
        assertEquals(1, bb.opponent_score);
        assertEquals(0, bb.player_score);
        bob.await(m -> m.endsWith(";["));

        // Bob's "!1" gives Ann a point and starts her hot streak. The "[" resync sets synch again
        // after it is cleared.
        bob.send(prefix + "!1");
        await(() -> bb.player_score == 1);
        assertEquals(1, bb.hotStreak);
        bb.synch = false;
        bob.send(prefix + "[");
        await(() -> bb.synch);
    }
}
