// Stand-in for Minecraft's ServerPlayer: a player on the server with its account profile, game mode
// and the system messages it has been sent (there is no client connection to show them); with Spell Engine's
// mixin, a spell caster with spell cooldowns.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.spell_engine.internals.casting.SpellCaster;
import net.spell_engine.internals.casting.SpellCooldownManager;

public class ServerPlayer extends Player implements SpellCaster.Player, SpellCaster.Entity {
    private final SpellCooldownManager spellCooldowns = new SpellCooldownManager();
    private final MinecraftServer server;
    private final GameProfile gameProfile;
    private final List<Component> systemMessages = new ArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level);
        this.server = server;
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    @Override
    public SpellCooldownManager getCooldownManager() {
        return spellCooldowns;
    }

    /** The player tick; spell cooldowns run down with it. */
    @Override
    public void tick() {
        super.tick();
        spellCooldowns.update();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    /**
     * Only stores the mode and returns nothing, unlike Minecraft's ServerPlayer.setGameMode, which
     * also updates abilities, tells the client and returns false when the mode is unchanged.
     */
    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    /** Sends a chat line to this player; the stand-in keeps it in the player's message list. */
    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
    }

    /** Every system message sent to this player, oldest first. */
    public List<Component> getSystemMessages() {
        return Collections.unmodifiableList(systemMessages);
    }
}
