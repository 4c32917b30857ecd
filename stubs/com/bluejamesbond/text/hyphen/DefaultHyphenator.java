// Small working stand-in for the unavailable com.bluejamesbond.text library, written for this
// app's callers, with only the members they call.
package com.bluejamesbond.text.hyphen;

import java.util.ArrayList;
import java.util.List;

/** Breaks words after a vowel, keeping at least two letters on each side of the break. */
public class DefaultHyphenator {

    public enum HyphenPattern { PT }

    private static final String VOWELS = "aeiouyáàâãéêíóôõú";
    private static final DefaultHyphenator INSTANCE = new DefaultHyphenator();

    private DefaultHyphenator() {
    }

    public static DefaultHyphenator getInstance(HyphenPattern pattern) {
        return INSTANCE;
    }

    /** Returns the break positions, ascending; a break at i splits into [0, i) and [i, length). */
    public List<Integer> breakPoints(String word) {
        List<Integer> points = new ArrayList<>();
        int total = 0;
        for (int i = 0; i < word.length(); i++) {
            if (Character.isLetter(word.charAt(i))) {
                total++;
            }
        }
        int before = 0;
        for (int i = 1; i < word.length(); i++) {
            char prev = word.charAt(i - 1);
            if (Character.isLetter(prev)) {
                before++;
            }
            boolean afterVowel = VOWELS.indexOf(Character.toLowerCase(prev)) >= 0;
            boolean enough = before >= 2 && total - before >= 2;
            if (afterVowel && enough && Character.isLetter(word.charAt(i))) {
                points.add(i);
            }
        }
        return points;
    }
}
