package com.selberio.blightcaller.curse;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Deepening Rot: from the second tick of a curse entry on, every further
 * tick adds bonus damage up to a cap. Both values are read live from the
 * caster's passive skill values.
 */
public final class DeepeningRot {
    private DeepeningRot() {
    }

    /**
     * Bonus fraction for tick {@code number} (1-based); the first tick gets
     * none, and only player casters give a bonus.
     */
    public static double bonus(@Nullable LivingEntity caster, int number) {
        // Tick 1 and non-player casters never get a bonus.
        if (number <= 1 || !(caster instanceof Player player)) {
            return 0;
        }
        double[] values = SkillMarkers.passiveValues(player, "blightcaller:deepening_rot/");
        if (values == null || values.length < 2) {
            return 0;
        }
        // values[0] is the bonus per tick and values[1] the cap. Example: 0.05 and 0.3 give 0.15
        // at tick 4 and the 0.3 cap from tick 7 on.
        return Math.min(values[1], values[0] * (number - 1));
    }

    /**
     * The deepening step shown in the view: the entry's current bonus as a
     * share of its cap, in quarters (0–4).
     */
    public static int viewStep(ServerLevel level, CurseEntry entry) {
        if (entry.ticks <= 1 || entry.caster == null) {
            return 0;
        }
        var caster = CurseDamage.resolveCaster(level, entry.caster);
        if (!(caster instanceof Player player)) {
            return 0;
        }
        double[] values = SkillMarkers.passiveValues(player, "blightcaller:deepening_rot/");
        if (values == null || values.length < 2 || values[1] <= 0) {
            return 0;
        }
        // Example: a bonus of 0.15 with a cap of 0.3 gives ratio 0.5, which is step 2.
        double ratio = bonus(caster, entry.ticks) / values[1];
        return (int) Math.max(0, Math.min(CurseView.Line.DEEPENING_STEPS,
                Math.round(ratio * CurseView.Line.DEEPENING_STEPS)));
    }

    /** The bonus at the entry's current tick count. */
    public static double currentBonus(@Nullable LivingEntity caster, CurseEntry entry) {
        return bonus(caster, entry.ticks);
    }
}
