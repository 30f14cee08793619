// Stand-in for brigadier's Suggestion: one completion text that replaces the input from a position on.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    /** position in the input where the text would be put */
    public int getStart() {
        return start;
    }

    @Override
    public String toString() {
        return text;
    }
}
