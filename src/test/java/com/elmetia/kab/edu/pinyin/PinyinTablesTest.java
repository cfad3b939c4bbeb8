/*
 * Checks the consonant and vowel pinyin tables' sizes, a few fixed entries, and that each All
 * table lists the same pinyin in the same order. It also checks that getPinyinAt wraps any index,
 * negative or past the end, back into the table.
 */
package com.elmetia.kab.edu.pinyin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PinyinTablesTest {

    @Test
    public void tablesListTheirPinyinAndWrapAnyIndex() {
        PinYinTable sm = new ConsonantsTable(), ym = new VowelsTable();
        assertEquals(23, sm.getAllSize());
        assertEquals("zh", sm.getPinyinAt(14));
        assertEquals(24, ym.getAllSize());
        assertEquals("ü", ym.getPinyinAt(5));
        assertArrayEquals(sm.getAllInOrder(), new AllPinyinTableSM().getAllInOrder());
        assertArrayEquals(ym.getAllInOrder(), new AllPinyinTableYM().getAllInOrder());

        // For the consonant table, n = 23, so index -1 gives entry 22, index 24 gives entry 1, and
        // index 2 - 69 = -67 gives entry 2.
        for (PinYinTable t : new PinYinTable[]{sm, ym, new AllPinyinTableSM(), new AllPinyinTableYM()}) {
            int n = t.getAllSize();
            assertEquals(n, t.getAllInOrder().length);
            assertEquals(t.getAllInOrder()[n - 1], t.getPinyinAt(-1));
            assertEquals(t.getPinyinAt(1), t.getPinyinAt(n + 1));
            assertEquals(t.getPinyinAt(2), t.getPinyinAt(2 - 3 * n));
        }
    }
}
