/*
 * Checks that generateRandomNumber makes a four-digit secret with no repeated digits and no
 * leading zero. It reads the secret through reflection and checks compareNumbers, which returns
 * right places first and right digits in the wrong place second.
 */
package com.elmetia.kab.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class NumberTest {

    @Test
    public void compareNumbersCountsRightPlacesAndRightDigits() throws Exception {
        Number number = new Number(4);
        number.generateRandomNumber();
        // The secret is private, so it is read through reflection.
        Field f = Number.class.getDeclaredField("numArray");
        f.setAccessible(true);
        int[] s = (int[]) f.get(number);
        assertTrue(s[0] >= 1 && s[0] <= 9);
        for (int i = 1; i < 4; i++)
            for (int j = 0; j < i; j++)
                assertNotEquals(s[i], s[j]);
        // The smallest digit that is not in the secret, so the guess below gets nothing from its
        // last place.
        int missing = 0;
        while (missing == s[0] || missing == s[1] || missing == s[2] || missing == s[3]) missing++;

        assertArrayEquals(new int[]{4, 0}, number.compareNumbers(s.clone()));
        // Swapping s[0] and s[1] leaves only s[2] in place, which gives {1, 2}.
        assertArrayEquals(new int[]{1, 2}, number.compareNumbers(new int[]{s[1], s[0], s[2], missing}));
    }
}
