/*
 * Drives the Game5551 screen by clicking its card buttons and reading its four slot TextViews and
 * its result text. A hand is typed with digit buttons and Enter, and the test then checks the
 * solution text or the sorry text. It also checks that Clear empties the slots and shows both
 * button rows again, and that Fight and a tap on a slot deal cards from 1 to 10.
 */
package com.elmetia.kab.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.elmetia.kab.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Game5551Test {
    /**
     * The four slot views, filled from left to right.
     */
    private static final int[] SLOTS = {R.id.ImageViewNumberOne, R.id.ImageViewNumberTwo,
            R.id.ImageViewNumberThree, R.id.ImageViewNumberFour};
    /**
     * Index 0 is unused so that DIGITS[c] is the button for card value c, from 1 to 10.
     */
    private static final int[] DIGITS = {0, R.id.ImageView1, R.id.ImageView2, R.id.ImageView3,
            R.id.ImageView4, R.id.ImageView5, R.id.ImageView6, R.id.ImageView7, R.id.ImageView8,
            R.id.ImageView9, R.id.ImageView10};
    private Game5551 game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Game5551.class).setup().get();
    }

    private void click(int id) {
        game.findViewById(id).performClick();
    }

    private String slot(int i) {
        return ((TextView) game.findViewById(SLOTS[i])).getText().toString();
    }

    private String result() {
        return ((TextView) game.findViewById(R.id.okNot)).getText().toString();
    }

    /**
     * Clicks one digit button for each card, then Enter, and returns the text the game shows.
     */
    private String enter(int... cards) {
        for (int c : cards) click(DIGITS[c]);
        click(R.id.ImageViewEnter);
        return result();
    }

    @Test
    public void enterSolvesTheHandAndClearStartsOver() {
        // 8/(3-8/3) is only near 24 in doubles, so this hand also rests on the tolerance
        assertEquals("(8/(3-(8/3))) = 24 \n\n你算对了吗？", enter(3, 3, 8, 8));
        assertEquals("3", slot(0));
        // After a hand is solved, the button row is hidden.
        assertEquals(View.GONE, game.findViewById(R.id.LinearLayout02).getVisibility());
        click(R.id.ImageView5); // digits are ignored until Clear
        // Slot 3 still holds the last 8 entered, so the 5 was dropped.
        assertEquals("8", slot(3));

        click(R.id.ImageViewClear);
        assertEquals("", result());
        for (int i = 0; i < 4; i++) {
            assertEquals("", slot(i));
            // Each cleared slot is back on its empty background, not the marked one.
            assertEquals(R.drawable.numberguessemptybackground, shadowOf(
                    game.findViewById(SLOTS[i]).getBackground()).getCreatedFromResId());
        }
        assertEquals(View.VISIBLE, game.findViewById(R.id.LinearLayout02).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.LinearLayout03).getVisibility());
    }

    @Test
    public void handWithoutSolutionShowsTheSorryText() {
        // 1-1 = 0 comes up all through this search, so it also passes the skipped divisions by zero
        assertEquals("对不起 , 无法算出结果.", enter(1, 1, 1, 1));
    }

    @Test
    public void fightDealsAPresetHandThatSolves() {
        // Fight fills all four slots at once, each on the marked background.
        click(R.id.ImageViewFight);
        for (int i = 0; i < 4; i++) {
            int v = Integer.parseInt(slot(i));
            assertTrue(v >= 1 && v <= 10);
            assertEquals(R.drawable.numberguessmarkedbackground, shadowOf(
                    game.findViewById(SLOTS[i]).getBackground()).getCreatedFromResId());
        }
        click(R.id.ImageViewEnter);
        assertTrue(result(), result().contains(" = 24"));
    }

    @Test
    public void tappingASlotFillsItAndTheOnesBeforeAtRandom() {
        // The 7 goes into slot 0. Tapping slot 2 then fills slots 1 and 2 at random and leaves
        // slot 3 empty.
        click(R.id.ImageView7);
        click(SLOTS[2]);
        assertEquals("7", slot(0));
        for (int i = 1; i < 3; i++) {
            int v = Integer.parseInt(slot(i));
            assertTrue(v >= 1 && v <= 10);
        }
        assertEquals("", slot(3));
        click(SLOTS[3]);
        click(R.id.ImageViewEnter);
        // A hand filled at random may have no solution, so either text passes.
        assertTrue(result(), result().contains(" = 24") || result().startsWith("对不起"));
    }
}
