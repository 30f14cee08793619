package com.selberio.blightcaller.client.display;

import com.selberio.blightcaller.curse.CurseView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Pure reading of a {@link CurseView}: which lines this player sees, their timing and their
 * tier.
 */
final class CurseLines {

    /** One visible line, resolved to the caster timer to display (the player's own if present). */
    record Shown(Holder<MobEffect> curse, boolean own, long since, long end) {
        /** Fraction of the caster's span still left, 1→0 over its life. */
        float fraction(float now) {
            // A zero or negative span counts as fully spent. For example, since 100, end 300 and
            // now 250 give 50 / 200 = 0.25.
            float total = end - since;
            return total <= 0f ? 0f : Mth.clamp((end - now) / total, 0f, 1f);
        }
    }

    private CurseLines() {
    }

    /** The curse view for {@code entity}, or {@code null} when cursed by no one at all. */
    static @Nullable CurseView view(LivingEntity entity) {
        CurseView view = CurseView.of(entity).orElse(null);
        // A view with no lines is treated like no view, so callers only need the null check.
        return view == null || view.lines().isEmpty() ? null : view;
    }

    /** Blight tier 1..3 — the number of stacked lines, capped at three. */
    static int level(CurseView view) {
        // Each line is one curse, so the tier counts distinct curses. A fourth or later curse
        // still reads as tier 3.
        return Math.min(3, view.lines().size());
    }

    /** True if the player has at least one caster on the entity. */
    static boolean hasOwn(CurseView view, @Nullable UUID player) {
        for (CurseView.Line line : view.lines()) {
            if (line.of(player) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lines this player renders at {@code now}, resolved to the timer to show: their own
     * caster's, else the longest other caster's. Expired resolutions are dropped. Sorted by
     * curse id.
     */
    static List<Shown> shown(CurseView view, @Nullable UUID player, long now) {
        List<Shown> out = new ArrayList<>(view.lines().size());
        for (CurseView.Line line : view.lines()) {
            CurseView.Caster own = line.of(player);
            // The player's own caster wins even when another caster's timer runs longer.
            CurseView.Caster shown = own != null ? own : line.longest();
            // The check uses the chosen timer. So a line whose own caster has expired is dropped
            // even if another caster is still active.
            if (shown.end() > now) {
                out.add(new Shown(line.curse(), own != null, shown.since(), shown.end()));
            }
        }
        // Sorting by id keeps cells in a fixed order from frame to frame. Curses without a
        // registry key all share one sort key.
        out.sort(Comparator.comparing(s -> s.curse().unwrapKey()
                .map(k -> k.location().toString()).orElse("")));
        return out;
    }
}
