/*
 * Decides whether two attribute modifier lists hold the same modifiers as a multiset, matching
 * each entry by attribute, operation and a value within EPSILON.
 */
package com.selberio.blightcaller.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.spell_engine.rpg_series.config.AttributeModifier;

import org.jetbrains.annotations.Nullable;

// Compares attribute modifiers and lists of them, ignoring list order and
// allowing a small tolerance on the values.
public final class ConfigDefaults {
    /**
     * Values closer than this count as equal, so 0.1 and 0.10005 match but 0.1 and 0.1002 do not.
     */
    private static final double EPSILON = 0.0001;

    private ConfigDefaults() {}

    public static boolean same(@Nullable List<AttributeModifier> a, @Nullable List<AttributeModifier> b) {
        var one = a == null ? List.<AttributeModifier>of() : a;
        // Copy of b so that matched entries can be removed; null counts as empty, and each removal
        // keeps one entry of b from matching two equal entries of a.
        var other = new ArrayList<>(b == null ? List.<AttributeModifier>of() : b);
        if (one.size() != other.size()) return false;
        for (var modifier : one) {
            AttributeModifier match = null;
            for (var candidate : other) {
                if (same(modifier, candidate)) {
                    match = candidate;
                    break;
                }
            }
            if (match == null) return false;
            other.remove(match);
        }
        return true;
    }

    public static boolean same(@Nullable AttributeModifier a, @Nullable AttributeModifier b) {
        if (a == null || b == null) return a == b;
        return Objects.equals(a.attribute, b.attribute)
                && a.operation == b.operation
                && Math.abs(a.value - b.value) < EPSILON;
    }
}
