// Stand-in for Spell Engine's EntityRelations: whether a spell action of an intent may hit an entity.
package net.spell_engine.internals.target;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityRelations {
    /** Whether harmful spells of one player may hit another player. */
    public static boolean allowPlayerVersusPlayer = true;

    private EntityRelations() {}

    /**
     * Harmful actions never hit the attacker itself, spectators, non-attackable entities or (without PvP)
     * other players. Helpful actions hit the attacker and other players; other entities only when aimed
     * at directly.
     */
    public static boolean actionAllowed(SpellTarget.FocusMode focusMode, SpellTarget.Intent intent,
                                        LivingEntity attacker, Entity target) {
        if (target == attacker) {
            return intent == SpellTarget.Intent.HELPFUL;
        }
        if (target.isSpectator()) {
            return false;
        }
        boolean players = attacker instanceof Player && target instanceof Player;
        if (intent == SpellTarget.Intent.HARMFUL) {
            if (!target.isAttackable()) {
                return false;
            }
            return !players || allowPlayerVersusPlayer;
        }
        if (players) {
            return true;
        }
        return focusMode == SpellTarget.FocusMode.DIRECT;
    }
}
