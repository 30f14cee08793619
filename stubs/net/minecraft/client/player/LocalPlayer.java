// Stand-in for Minecraft's LocalPlayer: the player this client controls, with the targets of its cast.
package net.minecraft.client.player;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.spell_engine.internals.casting.SpellCast;
import net.spell_engine.internals.casting.SpellCaster;

public class LocalPlayer extends Player implements SpellCaster.Entity, SpellCaster.Client {
    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    /** The entities the spell being cast is cast at, as this client's copies of them. */
    @Override
    public List<Entity> getCurrentTargets() {
        SpellCast.Process process = getSpellCastProcess();
        return process == null ? List.of()
                : process.targets().stream().map(target -> level().getEntity(target.getId())).filter(Objects::nonNull).toList();
    }
}
