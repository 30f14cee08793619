// Stand-in for Minecraft's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.spell_engine.internals.casting.SpellCaster;

public class LocalPlayer extends Player implements SpellCaster.Entity {
    public LocalPlayer(ClientLevel level) {
        super(level);
    }
}
