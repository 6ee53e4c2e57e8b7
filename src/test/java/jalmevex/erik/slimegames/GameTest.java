/*
 * Plays a game against the computer end to end on a landscape screen. play() sets the difficulty
 * slider and name on a MainActivity menu, clicks the computer button and builds playing_screen
 * from the intent it starts. frames() advances the game by drawing BallBounce onto an empty
 * Canvas, and touch() feeds it made-up MotionEvents. land() forces a point, so the tests can check
 * the key, the sides that score, the streaks, the names and the frame counts before the screen
 * finishes.
 */
package jalmevex.erik.slimegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A game against the computer, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class GameTest {
    private final MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
    private ActivityController<playing_screen> gameScreen;
    private playing_screen game;
    private BallBounce bb;

    /**
     * The slider is zero-based, so level 3 sets progress 2. Returns the "key" extra, e.g.
     * "3;<left>;<right>;Ann;".
     */
    private String play(int level, String name) {
        ((SeekBar) menu.findViewById(R.id.difficulty_slider)).setProgress(level - 1);
        ((EditText) menu.findViewById(R.id.userName)).setText(name);
        menu.findViewById(R.id.go_computer).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        gameScreen = Robolectric.buildActivity(playing_screen.class, started).setup();
        game = gameScreen.get();
        bb = game.findViewById(R.id.ball_bounce);
        return started.getStringExtra("key");
    }

    /** Each draw is one frame of the game. */
    private void frames(int n) {
        // Stopping once the activity is finishing lets a huge n act only as an upper bound:
        // frames(100000) returns as soon as the game closes.
        for (int i = 0; i < n && !game.isFinishing(); i++) {
            bb.draw(new Canvas());
        }
    }

    /**
     * Every pointer gets id i and the same x and y, so a two-pointer event holds two touches at
     * one spot.
     */
    private void touch(int action, int pointers, float x, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the trailing arguments are meta state 0, button
        // state 0, precision 1 and 1, and device, edge flags, source and flags all 0.
        bb.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Drops the ball onto the ground at x and plays until the point is given. */
    private void land(double x) {
        // Records the points so far, so the loop ends on the first frame where either score
        // changes. After 100 frames with no point it returns anyway.
        int points = bb.player_score + bb.opponent_score;
        bb.ballX = x;
        // The ball is put ballH above the ground line with zero speed, so it only falls onto the
        // ground where x puts it.
        bb.ballY = bb.screenH - bb.groundHeight - bb.ballH;
        bb.balldX = 0;
        bb.balldY = 0;
        for (int i = 0; i < 100 && bb.player_score + bb.opponent_score == points; i++) {
            frames(1);
        }
    }

    @Test
    public void computerGamePlaysToFiveAndCloses() {
        loadScreen screen = menu.findViewById(R.id.view5);
        assertEquals("3;" + screen.getLeftSlimeColor() + ";" + screen.getRightSlimeColor() + ";Ann;", play(3, "Ann"));
        assertEquals(3, bb.AI_level);
        assertEquals("Ann", bb.user_name);
        // computerName is indexed by AI_level - 1, so level 3 reads the third entry.
        assertEquals("Wise Slime", bb.computerName[bb.AI_level - 1]);
        assertEquals(screen.getLeftSlimeColor(), bb.leftSlimeColor);
        assertEquals(screen.getRightSlimeColor(), bb.rightSlimeColor);

        double ballY = bb.ballY, computerX = bb.slimerx, playerX = bb.slime_L_X;
        // ballY grows downward, so a larger ballY means the ball has fallen.
        frames(10);
        assertTrue(bb.ballY > ballY);
        assertTrue(bb.slimerx != computerX);

        // A move at the right edge pulls the player's slime to the right.
        touch(MotionEvent.ACTION_MOVE, 1, bb.screenW, bb.screenH - 5);
        frames(5);
        assertTrue(bb.slime_L_X > playerX);
        // The second pointer's index, 1, is packed into the action bits above
        // ACTION_POINTER_INDEX_SHIFT. This second touch makes the slime jump, and a smaller
        // slime_L_Y means it has risen.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0, bb.screenH - 5);
        double ground = bb.slime_L_Y;
        frames(3);
        assertTrue(bb.isJumping && bb.slime_L_Y < ground);
        touch(MotionEvent.ACTION_UP, 1, 0, bb.screenH - 5);

        // The player walks away to the left wall, so the ball lands on the player's side.
        for (int i = 0; i < 5; i++) {
            touch(MotionEvent.ACTION_MOVE, 1, 0, bb.screenH - 5);
        }
        // Waits at most 1000 frames for the first point.
        for (int i = 0; i < 1000 && bb.opponent_score + bb.player_score == 0; i++) {
            frames(1);
        }
        assertEquals(1, bb.opponent_score);
        assertEquals(0, bb.player_score);

        // Plays on until one side reaches max_score and the closing countdown ends.
        frames(100000);
        assertTrue(game.isFinishing());
        assertTrue(bb.gameOver && Math.max(bb.player_score, bb.opponent_score) >= bb.max_score);
    }

    @Test
    public void pointsCountForTheOtherSideAndStreaksSmile() {
        // A ball at screenW - 10 lands on the computer's half and scores for the player. Each
        // player point raises hotStreak. A computer point resets hotStreak to 0 and starts
        // coldStreak at 1.
        play(2, "Ann");
        for (int i = 1; i <= 3; i++) {
            land(bb.screenW - 10);
            assertEquals(i, bb.player_score);
            assertEquals(i, bb.hotStreak);
        }
        land(10);
        assertEquals(1, bb.opponent_score);
        assertEquals(0, bb.hotStreak);
        assertEquals(1, bb.coldStreak);
        assertFalse(bb.gameOver);
    }

    @Test
    public void winEndsAfter250FramesWithJumpAndLossAfter120() {
        // An empty name becomes "Anonymous Slime", and level 1 picks the first computer name.
        play(1, "");
        assertEquals("Anonymous Slime", bb.user_name);
        assertEquals("Novice Slime", bb.computerName[bb.AI_level - 1]);
        // Starting from 4, the next point is the fifth and ends the game.
        bb.player_score = 4;
        land(bb.screenW - 10);
        assertEquals(5, bb.player_score);
        assertTrue(bb.gameOver);
        // After a win the screen stays open for 249 frames with the slime jumping and finishes on
        // the 250th. A loss finishes after 120.
        frames(249);
        assertFalse(game.isFinishing());
        assertTrue(bb.isJumping);
        frames(1);
        assertTrue(game.isFinishing());

        // The same menu starts a second game with a new screen.
        play(1, "Ann");
        bb.opponent_score = 4;
        land(10);
        assertEquals(5, bb.opponent_score);
        assertTrue(bb.gameOver);
        frames(119);
        assertFalse(game.isFinishing());
        frames(1);
        assertTrue(game.isFinishing());

        // The closed game hears no more messages.
        gameScreen.destroy();
        // ";;;;;;;;?" is the opponent-quit message, which otherwise gives the player max_score.
        // After destroy no receiver hears it, so the score stays 0.
        LocalBroadcastManager.getInstance(game).sendBroadcast(new Intent("opponent_coordinates").putExtra("message", ";;;;;;;;?"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bb.player_score);
    }
}
