// Stand-in for Spell Engine's SpellImpacts: evaluation of an impact's target modifiers against a target.
package net.spell_engine.internals.impact;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.spell_engine.api.entity.SpellEntityPredicates;
import net.spell_engine.api.spell.Spell;

import org.jetbrains.annotations.Nullable;

public final class SpellImpacts {
    private SpellImpacts() {}

    /**
     * @param allowed         whether the impact may be performed on the target
     * @param powerMultiplier product of (1 + power_multiplier) of the matching modifiers
     */
    public record TargetModifierResult(boolean allowed, float powerMultiplier) {}

    /**
     * A modifier matches when all its conditions hold. A matching DENY forbids the impact; if any ALLOW
     * modifiers exist, one of them must match.
     */
    public static TargetModifierResult evaluateImpactConditions(LivingEntity target, LivingEntity caster,
                                                                @Nullable List<Spell.Impact.TargetModifier> modifiers) {
        if (modifiers == null || modifiers.isEmpty()) {
            return new TargetModifierResult(true, 1F);
        }
        boolean denied = false;
        boolean hasAllow = false;
        boolean allowMatched = false;
        float power = 1F;
        for (Spell.Impact.TargetModifier modifier : modifiers) {
            if (modifier == null) {
                continue;
            }
            var execute = modifier.execute == null ? Spell.Impact.TargetModifier.Execute.PASS : modifier.execute;
            if (execute == Spell.Impact.TargetModifier.Execute.ALLOW) {
                hasAllow = true;
            }
            if (!conditionsMet(modifier.conditions, target, caster)) {
                continue;
            }
            switch (execute) {
                case DENY -> denied = true;
                case ALLOW -> allowMatched = true;
                default -> { }
            }
            if (modifier.modifier != null) {
                power *= 1F + modifier.modifier.power_multiplier;
            }
        }
        return new TargetModifierResult(!denied && (!hasAllow || allowMatched), power);
    }

    /** All conditions hold; a condition naming an unknown predicate fails. */
    public static boolean conditionsMet(@Nullable List<Spell.TargetCondition> conditions, LivingEntity target, LivingEntity caster) {
        if (conditions == null) {
            return true;
        }
        for (Spell.TargetCondition condition : conditions) {
            if (condition == null || condition.entity_predicate_id == null) {
                continue;
            }
            var predicate = SpellEntityPredicates.get(condition.entity_predicate_id);
            if (predicate == null || !predicate.test(new SpellEntityPredicates.Args(target, caster, condition.entity_predicate_param))) {
                return false;
            }
        }
        return true;
    }
}
