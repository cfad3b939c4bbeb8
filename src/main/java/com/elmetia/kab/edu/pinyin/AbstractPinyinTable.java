package com.elmetia.kab.edu.pinyin;

/**
 * Base of the pinyin tables: the shared initials and finals, and index wrapping over the table's
 * size.
 */
public abstract class AbstractPinyinTable implements PinYinTable {

    /** The 23 initials (shengmu). */
    protected static final String[] consonants = { "b", "p", "m", "f", "d", "t", "n", "l", "g", "k",
            "h", "j", "q", "x", "zh", "ch", "sh", "r", "z", "c", "s", "y", "w" };

    /** The 24 finals (yunmu). */
    protected static final String[] vowels = { "a", "o", "e", "i", "u", "ü", "ai", "ei", "ui", "ao",
            "ou", "iu", "ie", "üe", "er", "an", "en", "in", "un", "ün", "ang", "eng", "ing", "ong" };

    /**
     * Wraps any index, negatives too, into 0..getAllSize()-1: with 23 entries, 23 gives 0 and -1
     * gives 22.
     */
    protected int getCircularIndex(int index) {
        int size = getAllSize();
        // Adding size before the second modulo turns Java's negative remainder into an index: -1 %
        // 23 is -1, then (-1 + 23) % 23 is 22. The size must not be 0.
        return ((index % size) + size) % size;
    }
}
