// Stand-in for Spell Power's SpellPower: power from the caster's attributes, vulnerabilities and critical rolls.
package net.spell_power.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BiFunction;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class SpellPower {
    private static final Random RANDOM = new Random();

    /**
     * Sources of vulnerability of an entity to a school; the results are summed. Empty by default,
     * so every entity has no vulnerability.
     */
    public static final List<BiFunction<LivingEntity, SpellSchool, Vulnerability>> VULNERABILITY_SOURCES = new ArrayList<>();

    private SpellPower() {}

    /** The spell power of {@code entity} in {@code school}: the school attribute and the critical attributes. */
    public static Result getSpellPower(SpellSchool school, LivingEntity entity) {
        double base = SpellPowerAttributes.value(entity, school.attributeEntry, school.defaultPower);
        double chance = SpellPowerAttributes.value(entity, SpellPowerMechanics.CRITICAL_CHANCE.attributeEntry,
                SpellPowerMechanics.CRITICAL_CHANCE.defaultValue) / 100.0;
        double damage = SpellPowerAttributes.value(entity, SpellPowerMechanics.CRITICAL_DAMAGE.attributeEntry,
                SpellPowerMechanics.CRITICAL_DAMAGE.defaultValue) / 100.0;
        return new Result(school, base, chance, damage);
    }

    /** The summed vulnerability of {@code entity} to {@code school}. */
    public static Vulnerability getVulnerability(LivingEntity entity, SpellSchool school) {
        Vulnerability total = Vulnerability.NONE;
        for (var source : VULNERABILITY_SOURCES) {
            Vulnerability v = source.apply(entity, school);
            if (v != null) {
                total = total.add(v);
            }
        }
        return total;
    }

    /**
     * Extra power on a target: {@code powerBaseMultiplier} adds to the base multiplier of 1, the bonuses
     * add to the critical chance and the critical damage multiplier.
     */
    public record Vulnerability(double powerBaseMultiplier, double criticalChanceBonus, double criticalDamageBonus) {
        public static final Vulnerability NONE = new Vulnerability(0, 0, 0);

        public Vulnerability add(Vulnerability other) {
            return new Vulnerability(powerBaseMultiplier + other.powerBaseMultiplier,
                    criticalChanceBonus + other.criticalChanceBonus,
                    criticalDamageBonus + other.criticalDamageBonus);
        }
    }

    /** Power of a school: base value, critical chance (0..1) and critical damage (a full multiplier). */
    public record Result(SpellSchool school, double baseValue, double criticalChance, double criticalDamage) {

        /** Rolls the critical strike against a target with the given vulnerability. */
        public Value random(@Nullable Vulnerability vulnerability) {
            Vulnerability v = vulnerability == null ? Vulnerability.NONE : vulnerability;
            boolean critical = RANDOM.nextDouble() < criticalChance + v.criticalChanceBonus();
            double amount = baseValue * (1.0 + v.powerBaseMultiplier());
            if (critical) {
                amount *= criticalDamage + v.criticalDamageBonus();
            }
            return new Value(amount, critical);
        }
    }

    /** One rolled value. */
    public record Value(double amount, boolean isCritical) {}
}
