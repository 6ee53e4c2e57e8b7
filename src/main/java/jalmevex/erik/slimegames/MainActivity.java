/*
 * Runs the game menu: the player picks a computer match or an online match, enters a name and
 * maybe a friend's name, and the code launches playing_screen. For online play it opens a
 * WebSocket and sorts each server text by how many ';' it holds: an assigned id, a "name taken"
 * reply, a match notice, or game data. Game data goes on to the game screen as a local broadcast
 * named "opponent_coordinates". Broadcasts named "send_coordinates" come back the other way: each
 * is prefixed with the two player numbers and sent, or sets a slime colour, or ends the session.
 * One client field is shared; closeConnection nulls it, and the mode handlers clear it before a
 * new search starts.
 */
package jalmevex.erik.slimegames;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

public class MainActivity extends Activity {
    private WebSocketClient mWebSocketClient;
    int messagenumber;
    double time;
    /**
     * Holds the checked state of the find_friend checkbox after its first change. It picks which
     * join message is sent and which status row onMessage updates.
     */
    boolean randomOpponent = true;
    /**
     * Both colours are copied from the load screen when a search starts. Either can later be
     * replaced by a LeftSlime or RightSlime broadcast, and they go into the match Intent.
     */
    int slimeLeftColor = 0;
    int slimeRightColor = 0;
    String friend_name_str = "";
    String user_name_str = "";
    String current_state = "";
    String opponent_name = "";
    /**
     * userID comes from a reply with no ';'. your_number and opponent_number come from a match
     * notice with three ';', and they prefix every outgoing game message.
     */
    int userID;
    int opponent_number;
    int your_number;
    boolean unoriginalName = false;
    private boolean multiplayer;
    /**
     * Reads one extra per Intent, checked in the order message, RightSlime, LeftSlime. An Intent
     * with none of these ends the online session.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("turn off") != null) {
            }
            if (intent.getStringExtra("message") != null) {
                // For example, with opponent_number 7, your_number 3 and message "x", the server
                // is sent "7;3;x".
                String m = Integer.toString(opponent_number) + ";" + Integer.toString(your_number) + ";" + intent.getStringExtra("message");
                sendMessage(m);
            } else if (intent.getStringExtra("RightSlime") != null) {
                // Integer.parseInt throws NumberFormatException if the extra is not a decimal
                // integer.
                slimeRightColor = Integer.parseInt(intent.getStringExtra("RightSlime"));
            } else if (intent.getStringExtra("LeftSlime") != null) {
                slimeLeftColor = Integer.parseInt(intent.getStringExtra("LeftSlime"));
            } else {
                // The closing text goes out before the socket is closed. sendMessage drops it
                // quietly when no client exists or the client is not connected.
                sendMessage(";;;;;;;;?");
                closeConnection();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The receiver is registered before the layout is built and is unregistered in onDestroy,
        // so it lives as long as the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("send_coordinates"));
        setContentView(R.layout.activity_main);
        Switch game_mode = findViewById(R.id.game_mode);
        SeekBar difficulty = findViewById(R.id.difficulty_slider);
        final TextView difficulty_label = findViewById(R.id.difficulty_title);
        final loadScreen load_screen = findViewById(R.id.view5);
        final EditText friend_name = findViewById(R.id.friend_name);
        final EditText user_Name = findViewById(R.id.userName);
        final Button start_multi_find = findViewById(R.id.go_multi_friend);
        final Button start_computer = findViewById(R.id.go_computer);
        final Button start_multi_rand = findViewById(R.id.go_multi_random);
        final CheckBox find_friend = findViewById(R.id.find_friend);
        final TextView LoadingTextRand = findViewById(R.id.LoadingTextRand);
        final ProgressBar progressBarRand = findViewById(R.id.progressBarRand);
        final ProgressBar progressBarFriend = findViewById(R.id.progressBarFriend);
        final TextView LoadingTextFriend = findViewById(R.id.LoadingTextFriend);
        TextView textcomputer = findViewById(R.id.text_computer);
        TextView textmultiplayer = findViewById(R.id.text_multiplayer);
        // Tapping either label sets the switch. Android only calls the switch's listener when the
        // checked state actually changes.
        textcomputer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                game_mode.setChecked(false);
            }
        });
        textmultiplayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                game_mode.setChecked(true);
            }
        });
        // A mode change drops any open connection and hides all progress indicators before showing
        // the controls for the chosen mode.
        game_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                multiplayer = isChecked;
                try{
                    closeConnection();
                }catch(NullPointerException e){}
                progressBarFriend.setVisibility(View.INVISIBLE);
                progressBarRand.setVisibility(View.INVISIBLE);
                LoadingTextFriend.setVisibility(View.INVISIBLE);
                LoadingTextRand.setVisibility(View.INVISIBLE);
                if (multiplayer) {
                    difficulty.setVisibility(View.INVISIBLE);
                    difficulty_label.setVisibility(View.INVISIBLE);
                    start_computer.setVisibility(View.INVISIBLE);
                    find_friend.setVisibility(View.VISIBLE);
                    // Which online start button shows depends on the last find_friend state, so
                    // switching back to online play restores the earlier choice.
                    if (randomOpponent) {
                        start_multi_rand.setVisibility(View.VISIBLE);
                        start_multi_find.setVisibility(View.INVISIBLE);
                        friend_name.setVisibility(View.INVISIBLE);
                    } else {
                        start_multi_rand.setVisibility(View.INVISIBLE);
                        start_multi_find.setVisibility(View.VISIBLE);
                        friend_name.setVisibility(View.VISIBLE);
                    }
                } else {
                    difficulty.setVisibility(View.VISIBLE);
                    difficulty_label.setVisibility(View.VISIBLE);
                    start_computer.setVisibility(View.VISIBLE);
                    friend_name.setVisibility(View.INVISIBLE);
                    start_multi_find.setVisibility(View.INVISIBLE);
                    start_multi_rand.setVisibility(View.INVISIBLE);
                    find_friend.setVisibility(View.INVISIBLE);
                }
            }
        });
        find_friend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // As in the mode switch, changing the opponent type drops any search under way.
                randomOpponent = isChecked;
                try{
                    closeConnection();
                }catch(NullPointerException e){}
                progressBarFriend.setVisibility(View.INVISIBLE);
                progressBarRand.setVisibility(View.INVISIBLE);
                LoadingTextFriend.setVisibility(View.INVISIBLE);
                LoadingTextRand.setVisibility(View.INVISIBLE);
                if (randomOpponent) {
                    start_multi_rand.setVisibility(View.VISIBLE);
                    start_multi_find.setVisibility(View.INVISIBLE);
                    friend_name.setVisibility(View.INVISIBLE);
                } else {
                    start_multi_find.setVisibility(View.VISIBLE);
                    start_multi_rand.setVisibility(View.INVISIBLE);
                    friend_name.setVisibility(View.VISIBLE);
                }
            }
        });
        start_computer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The extra is "difficulty;left;right;name;" and difficulty is the slider progress
                // plus one. For example, progress 2, colours 0 and 3 and name Ann give
                // "3;0;3;Ann;".
                Intent myIntent = new Intent(view.getContext(), playing_screen.class);
                String values = "";
                values += Integer.toString(difficulty.getProgress() + 1);
                values += ";";
                values += Integer.toString(load_screen.getLeftSlimeColor());
                values += ";";
                values += Integer.toString(load_screen.getRightSlimeColor());
                values += ";";
                values += user_Name.getText();
                values += ";";
                myIntent.putExtra("key", values);
                // Request code 0 is used here and for online matches. This class does not override
                // onActivityResult.
                startActivityForResult(myIntent, 0);
            }
        });
        start_multi_rand.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                friend_name_str = "";
                user_name_str = "";
                // Adding the Editable to a String uses its toString, so user_name_str gets the
                // typed text.
                user_name_str += user_Name.getText();
                if (user_name_str.isEmpty()) {
                    LoadingTextRand.setText("Please select a name.");
                    LoadingTextRand.setVisibility(View.VISIBLE);
                    progressBarRand.setVisibility(View.INVISIBLE);
                } else {
                    LoadingTextRand.setVisibility(View.INVISIBLE);
                    // Names with ';', '?', '!' or '[' are refused. A ';' in the name would add a
                    // field to the join message and shift the separator counts that onMessage
                    // depends on. The non-short-circuit '|' runs all four checks, but the result
                    // is the same as with '||'.
                    if (user_name_str.contains(";") | user_name_str.contains("?") | user_name_str.contains("!") | user_name_str.contains("[")) {
                        LoadingTextRand.setText("Please no symbols in name.");
                        LoadingTextRand.setVisibility(View.VISIBLE);
                        progressBarRand.setVisibility(View.INVISIBLE);
                    } else {
                        // "Unable to connect..." shows first. It is replaced by "Searching for
                        // opponent..." only after the server sends an id, so it stays if the
                        // connection never gets that far.
                        LoadingTextRand.setText("Unable to connect...");
                        LoadingTextRand.setVisibility(View.VISIBLE);
                        progressBarRand.setVisibility(View.INVISIBLE);
                        LoadingTextFriend.setVisibility(View.INVISIBLE);
                        progressBarFriend.setVisibility(View.INVISIBLE);
                        try{
                            closeConnection();
                        }catch(NullPointerException e){}
                        // The colours are read here, when the search starts. They are read again
                        // only when the next search starts or when a colour broadcast arrives.
                        slimeLeftColor = load_screen.getLeftSlimeColor();
                        slimeRightColor = load_screen.getRightSlimeColor();
                        connectWebSocket();
                    }
                }
            }
        });

        start_multi_find.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                friend_name_str = "";
                friend_name_str += friend_name.getText();
                user_name_str = "";
                user_name_str += user_Name.getText();
                if (user_name_str.isEmpty()) {
                    LoadingTextFriend.setText("Please select a name.");
                    LoadingTextFriend.setVisibility(View.VISIBLE);
                    progressBarFriend.setVisibility(View.INVISIBLE);
                } else if (friend_name_str.isEmpty() || friend_name_str.equals(user_name_str)) {
                    LoadingTextFriend.setText("Please select friend's name.");
                    LoadingTextFriend.setVisibility(View.VISIBLE);
                    progressBarFriend.setVisibility(View.INVISIBLE);
                } else {
                    if (user_name_str.contains(";") | user_name_str.contains("?") | user_name_str.contains("!") | user_name_str.contains("[")) {
                        LoadingTextFriend.setText("Please no symbols in name.");
                        LoadingTextFriend.setVisibility(View.VISIBLE);
                        progressBarFriend.setVisibility(View.INVISIBLE);
                    } else {
                        LoadingTextFriend.setText("Unable to connect...");
                        LoadingTextFriend.setVisibility(View.VISIBLE);
                        progressBarFriend.setVisibility(View.INVISIBLE);
                        LoadingTextRand.setVisibility(View.INVISIBLE);
                        progressBarRand.setVisibility(View.INVISIBLE);
                        try{
                            closeConnection();
                        }catch(NullPointerException e){}
                        slimeLeftColor = load_screen.getLeftSlimeColor();
                        slimeRightColor = load_screen.getRightSlimeColor();
                        connectWebSocket();
                    }
                }
            }
        });

    }

    /**
     * Closing the menu ends any search or session and stops listening for broadcasts.
     */
    @Override
    protected void onDestroy() {
        // Unregistering before closing means no late broadcast can reach sendMessage or
        // closeConnection after the client is released.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        closeConnection();
        super.onDestroy();
    }

    /**
     * Builds a fresh client and stores it in mWebSocketClient, replacing any earlier one, then
     * starts it. Java-WebSocket's connect() returns at once and runs the callbacks below on its
     * own thread, so every view change is posted to the main looper.
     */
    private void connectWebSocket() {
        URI uri;
        try {
            // The system property slimegames.server overrides the default address. If it failed
            // to parse, the method would return without replacing mWebSocketClient.
            uri = new URI(System.getProperty("slimegames.server", "ws://203.0.113.10:1234/ws"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        mWebSocketClient = new WebSocketClient(uri) {
            // The views are looked up once, when the client is built, and shared by all of its
            // callbacks.
            final TextView LoadingTextRand = findViewById(R.id.LoadingTextRand);
            final ProgressBar progressBarRand = findViewById(R.id.progressBarRand);
            final TextView LoadingTextFriend = findViewById(R.id.LoadingTextFriend);
            final ProgressBar progressBarFriend = findViewById(R.id.progressBarFriend);
            // One Intent object serves every game message this client forwards.
            Intent broadcast = new Intent("opponent_coordinates");
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened");
            }

            @Override
            public void onMessage(final String message) {
                // the number of ';' in a server message tells what kind of message it is
                int count = message.length() - message.replace(";", "").length();
                if (count == 0) {
                    // A reply with no separator is just the id. The join message follows it:
                    // "42;Ann;" for a random opponent, or "42;Ann;Bob" for a friend. Both forms
                    // have two ';'.
                    userID = Integer.parseInt(message);
                    if (randomOpponent) {
                        send(Integer.toString(userID) + ";" + user_name_str + ";");
                        // A Handler on the main looper moves the text and progress bar change off
                        // the socket thread onto the UI thread.
                        Handler handler = new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                LoadingTextRand.setText("Searching for opponent...");
                                progressBarRand.setVisibility(View.VISIBLE);
                            }
                        };
                        handler.sendEmptyMessage(1);
                    } else {
                        send(Integer.toString(userID) + ";" + user_name_str + ";" + friend_name_str);
                        Handler handler = new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                LoadingTextFriend.setText("Searching for opponent...");
                                progressBarFriend.setVisibility(View.VISIBLE);
                            }
                        };
                        handler.sendEmptyMessage(1);
                    }
                } else if (count == 3) {
                    // Take "5;x;Bob;9" as an example. opponent_number is the part after the last
                    // ';', which is 9, trimmed of whitespace. your_number is the part before the
                    // first ';', which is 5. Two cuts leave "Bob;9", so opponent_name is "Bob".
                    opponent_number = Integer.parseInt(message.substring(message.lastIndexOf(";") + 1).trim());
                    your_number = Integer.parseInt(message.substring(0, message.indexOf(";")));
                    String final_message = message.substring(message.indexOf(";") + 1);
                    final_message = final_message.substring(final_message.indexOf(";") + 1);
                    opponent_name = final_message.substring(0, final_message.indexOf(";"));
                    final Intent myIntent = new Intent(MainActivity.this, playing_screen.class);
                    // Online matches send "left;right;name;opponent" with no difficulty field. The
                    // player numbers go in as separate int extras.
                    String values = "";
                    values += Integer.toString(slimeLeftColor);
                    values += ";";
                    values += Integer.toString(slimeRightColor);
                    values += ";";
                    values += user_name_str;
                    values += ";";
                    values += opponent_name;
                    String usernumbers = "";
                    usernumbers += Integer.toString(your_number);
                    usernumbers += ";";
                    usernumbers += Integer.toString(opponent_number);
                    myIntent.putExtra("key", values);
                    myIntent.putExtra("opponentnumber", opponent_number);
                    myIntent.putExtra("yournumber", your_number);
                    Handler handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            progressBarFriend.setVisibility(View.INVISIBLE);
                            progressBarRand.setVisibility(View.INVISIBLE);
                            LoadingTextFriend.setText("");
                            LoadingTextRand.setText("");
                        }
                    };
                    handler.sendEmptyMessage(1);

                    // The game screen is started straight from the socket thread, right after the
                    // UI reset is posted.
                    startActivityForResult(myIntent, 0);
                } else if (count == 1) {
                    // A reply with one ';' means the name is taken. The matching status row shows
                    // the notice, and the session then ends.
                    Handler handler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            if (randomOpponent) {
                                LoadingTextRand.setText("Username taken. Please choose another.");
                                LoadingTextRand.setVisibility(View.VISIBLE);
                                progressBarRand.setVisibility(View.INVISIBLE);
                            } else {
                                LoadingTextFriend.setText("Username taken. Please choose another.");
                                LoadingTextFriend.setVisibility(View.VISIBLE);
                                progressBarFriend.setVisibility(View.INVISIBLE);
                            }
                        }
                    };
                    handler.sendEmptyMessage(1);
                    // Closing nulls the client field. Any later sendMessage call, such as a
                    // broadcast from the game screen, is then dropped quietly.
                    MainActivity.this.closeConnection();
                } else {
                    // The same Intent is reused for every message, and a copy of it is broadcast, so
                    // a message still waiting for the main thread keeps its own extra.
                    broadcast.putExtra("message", message);
                    broadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Any other separator count, 2 or 4 and up, counts as game data.
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(broadcast));
                    // Blocks this socket thread for 12 ms after each forwarded game message. The
                    // next server message is only handled once this pause ends.
                    SystemClock.sleep(12);
                }

            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.i("Websocket", "Closed " + s);
            }

            @Override
            public void onError(Exception e) {
                Log.i("Websocket", "Error " + e.getMessage());
                e.printStackTrace();
            }
        };
        mWebSocketClient.connect();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void sendMessage(String s) {
        try {
            mWebSocketClient.send(s);
        } catch (NullPointerException | WebsocketNotConnectedException e1) {}
    }
    /**
     * Safe to call again and again. With a null client the caught NullPointerException makes it do
     * nothing. close() begins Java-WebSocket's closing handshake, and the field is cleared only if
     * close() returned normally.
     */
    public void closeConnection()
    {
        try {
            mWebSocketClient.close();
            mWebSocketClient = null;
        } catch (NullPointerException e1){}
    }
}
