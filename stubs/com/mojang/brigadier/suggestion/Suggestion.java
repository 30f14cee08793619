// Stand-in for brigadier's Suggestion: one completion text for the input after the builder's start.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // Only the text; brigadier's toString also shows the range and tooltip.
        return text;
    }
}
