/*
 * Checks MainActivity's menu over the load screen. With native graphics the window is drawn into a
 * bitmap and sampled: the corner pixel, a pixel under the ground line, and pixels at each slime
 * and at mid-screen. Taps on the slimes step their colour index modulo 10, and MainActivity passes
 * the colours on to the next game's key. The game_mode switch, its two text labels and the
 * find_friend checkbox decide which controls are visible.
 */
package jalmevex.erik.slimegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The menu over the load screen, the slime colours and the mode choice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MenuTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh menu.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsMenuOverLoadScreen() {
        loadScreen screen = activity.findViewById(R.id.view5);
        // Pixels are read in the load screen's own coordinates, so this relies on the screen
        // sitting at the window's top left.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(picture));
        // The ground line is at screenH - groundHeight. Five pixels below it must be the ground
        // colour, and five above it, at each slime and at mid-screen, something other than the
        // background must be drawn.
        int ground = (int) (screen.screenH - screen.groundHeight);
        assertEquals(Color.parseColor("#00A2E8"), picture.getPixel(5, 5));
        assertEquals(Color.parseColor("#22b14c"), picture.getPixel(5, ground + 5));
        assertNotEquals(Color.parseColor("#00A2E8"), picture.getPixel((int) screen.slime_L_X, ground - 5));
        assertNotEquals(Color.parseColor("#00A2E8"), picture.getPixel((int) screen.slimerx, ground - 5));
        assertNotEquals(Color.parseColor("#00A2E8"), picture.getPixel(screen.screenW / 2, ground - 5));
        for (int id : new int[] {R.id.userName, R.id.game_mode, R.id.text_computer, R.id.text_multiplayer,
                R.id.difficulty_slider, R.id.difficulty_title, R.id.go_computer}) {
            assertEquals(View.VISIBLE, visibility(id));
        }
        // The random-opponent button and the find_friend checkbox stay hidden until online mode is
        // chosen.
        assertEquals(View.INVISIBLE, visibility(R.id.go_multi_random));
        assertEquals(View.INVISIBLE, visibility(R.id.find_friend));
    }

    private void tap(View view, double x, double y) {
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_DOWN at (x, y) is enough to count as a tap here. Idling the main looper
        // runs any work the view posted before the asserts.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) x, (float) y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingSlimesCyclesColoursIntoNextGame() {
        loadScreen screen = activity.findViewById(R.id.view5);
        int left = screen.leftSlimeColorInt;
        int right = screen.rightSlimeColorInt;
        // Half the slime's size above its base point falls inside the slime.
        tap(screen, screen.slime_L_X, screen.slime_L_Y - screen.size / 2);
        // Indices run from 0 to 9, so 9 wraps to 0.
        assertEquals((left + 1) % 10, screen.leftSlimeColorInt);
        assertEquals(screen.getLeftSlimeColor(), activity.slimeLeftColor);
        tap(screen, screen.slimerx, screen.slimery - screen.size / 2);
        assertEquals((right + 1) % 10, screen.rightSlimeColorInt);
        assertEquals(screen.getRightSlimeColor(), activity.slimeRightColor);
        // A tap near the top middle hits neither slime and changes no colour.
        tap(screen, screen.screenW / 2, 5);
        assertEquals((left + 1) % 10, screen.leftSlimeColorInt);

        activity.findViewById(R.id.go_computer).performClick();
        String key = shadowOf(activity).getNextStartedActivity().getStringExtra("key");
        // The slider is left at level 1 and the name is empty, so the key ends with two empty
        // fields: "1;left;right;;".
        assertEquals("1;" + screen.getLeftSlimeColor() + ";" + screen.getRightSlimeColor() + ";;", key);
    }

    @Test
    public void switchLabelsAndCheckboxChooseTheControls() {
        Switch mode = activity.findViewById(R.id.game_mode);
        CheckBox random = activity.findViewById(R.id.find_friend);
        TextView loading = activity.findViewById(R.id.LoadingTextRand);

        // Online mode hides the computer controls. With find_friend checked, it shows the random
        // button and hides the friend name.
        mode.setChecked(true);
        assertEquals(View.INVISIBLE, visibility(R.id.go_computer));
        assertEquals(View.INVISIBLE, visibility(R.id.difficulty_slider));
        assertEquals(View.VISIBLE, visibility(R.id.find_friend));
        assertEquals(View.VISIBLE, visibility(R.id.go_multi_random));
        assertEquals(View.INVISIBLE, visibility(R.id.friend_name));

        // Loading is made visible first, so the test can show that toggling the checkbox hides it.
        loading.setVisibility(View.VISIBLE);
        random.setChecked(false);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertEquals(View.INVISIBLE, visibility(R.id.go_multi_random));
        assertEquals(View.VISIBLE, visibility(R.id.friend_name));
        assertEquals(View.VISIBLE, visibility(R.id.go_multi_friend));

        // Tapping the computer label unchecks the switch and hides the friend controls.
        activity.findViewById(R.id.text_computer).performClick();
        assertTrue(!mode.isChecked());
        assertEquals(View.VISIBLE, visibility(R.id.go_computer));
        assertEquals(View.INVISIBLE, visibility(R.id.go_multi_friend));
        assertEquals(View.INVISIBLE, visibility(R.id.friend_name));

        loading.setVisibility(View.VISIBLE);
        // find_friend is still unchecked, so the multiplayer label brings back the friend button
        // and not the random one.
        activity.findViewById(R.id.text_multiplayer).performClick();
        assertTrue(mode.isChecked());
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertEquals(View.VISIBLE, visibility(R.id.go_multi_friend));
        assertEquals(View.INVISIBLE, visibility(R.id.go_multi_random));
    }
}
