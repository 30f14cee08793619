// Stand-in for Spell Engine's SpellModifiers: the modifiers of the caster's MODIFIER spells that match a spell.
package net.spell_engine.internals;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.internals.container.SpellContainerSource;

import org.jetbrains.annotations.Nullable;

public final class SpellModifiers {
    private SpellModifiers() {}

    /** The spell's impacts, followed by the impacts added by the caster's matching modifiers. */
    public record ExtendedImpacts(List<Spell.Impact> impacts) {}

    public static ExtendedImpacts extendedImpactsOf(LivingEntity caster, Holder<Spell> spell) {
        List<Spell.Impact> impacts = new ArrayList<>();
        if (spell.value().impacts != null) {
            impacts.addAll(spell.value().impacts);
        }
        for (Spell.Modifier modifier : of(caster, spell)) {
            if (modifier.impacts != null) {
                impacts.addAll(modifier.impacts);
            }
        }
        return new ExtendedImpacts(impacts);
    }

    /** Every modifier of the caster's MODIFIER spells whose pattern matches the spell. */
    public static List<Spell.Modifier> of(LivingEntity caster, Holder<Spell> spell) {
        List<Spell.Modifier> result = new ArrayList<>();
        if (!(caster instanceof Player player)) {
            return result;
        }
        String spellId = spell.unwrapKey().map(key -> key.location().toString()).orElse(null);
        if (spellId == null) {
            return result;
        }
        var sources = SpellContainerSource.getSpellsOf(player);
        if (sources == null) {
            return result;
        }
        for (Holder<Spell> holder : sources.modifiers()) {
            List<Spell.Modifier> modifiers = holder.value().modifiers;
            if (modifiers == null) {
                continue;
            }
            for (Spell.Modifier modifier : modifiers) {
                if (modifier != null && matches(modifier.spell_pattern, spellId)) {
                    result.add(modifier);
                }
            }
        }
        return result;
    }

    /** The modifiers that apply to an impact of the spell, with the cast's charge modifier last. */
    public static List<Spell.Modifier> ofImpact(LivingEntity caster, Holder<Spell> spell, Spell.Impact impact,
                                                @Nullable Spell.Modifier chargeModifier) {
        List<Spell.Modifier> result = of(caster, spell);
        if (chargeModifier != null) {
            result.add(chargeModifier);
        }
        return result;
    }

    public static List<Spell.Modifier> ofImpact(Player caster, Holder<Spell> spell, Spell.Impact impact) {
        return ofImpact(caster, spell, impact, null);
    }

    /** A pattern matches the exact spell id or, as a regular expression, the whole id. */
    static boolean matches(@Nullable String pattern, String spellId) {
        if (pattern == null || pattern.isEmpty()) {
            return false;
        }
        if (pattern.equals(spellId)) {
            return true;
        }
        try {
            return spellId.matches(pattern);
        } catch (PatternSyntaxException e) {
            return false;
        }
    }
}
