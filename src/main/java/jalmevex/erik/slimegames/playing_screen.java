package jalmevex.erik.slimegames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * This is the game screen. It reads the "key" extra from MainActivity and sets up its BallBounce
 * for one game against the computer or an online opponent.
 */
public class playing_screen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing_screen);
        BallBounce game = findViewById(R.id.ball_bounce);
        Intent intent = getIntent();
        // The limit -1 keeps an empty name field, which setUser_Name turns into "Anonymous Slime".
        String[] values = intent.getStringExtra("key").split(";", -1);
        if (intent.hasExtra("yournumber")) {
            // Online: "left;right;name;opponent"
            game.setLeftSlimeColor(Integer.parseInt(values[0]));
            game.setRightSlimeColor(Integer.parseInt(values[1]));
            game.setUser_Name(values[2]);
            game.setOpponent_Name(values[3]);
            game.set_multiplayer_numbers(intent.getIntExtra("yournumber", 0), intent.getIntExtra("opponentnumber", 0));
            game.multiPlayer = true;
        } else {
            // Computer: "difficulty;left;right;name;"
            game.setDifficulty(Integer.parseInt(values[0]));
            game.setLeftSlimeColor(Integer.parseInt(values[1]));
            game.setRightSlimeColor(Integer.parseInt(values[2]));
            game.setUser_Name(values[3]);
        }
    }

    /**
     * Leaving the game, by its end countdown or by back, tells MainActivity to end the online
     * session.
     */
    @Override
    public void finish() {
        Intent broadcast = new Intent("send_coordinates");
        broadcast.putExtra("turn off", "1");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        super.finish();
    }
}
