// Stand-in for Minecraft's Player: a living entity with game-mode flags, item cooldowns and carried stacks, and the
// spell being cast (Spell Engine adds that to players; the concrete players take on its SpellCaster.Entity).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.spell_engine.internals.casting.SpellCast;

import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    /** The stacks carried beside the equipment slots, oldest first (the inventory, without its grid). */
    private final List<ItemStack> carried = new ArrayList<>();
    @Nullable private SpellCast.Process spellCastProcess;

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Only movement speed is added, while Minecraft's player attributes also include attack
        // damage, attack speed, luck and the interaction ranges.
        return createLivingAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    /** Creative mode; ServerPlayer answers from its game mode. */
    public boolean isCreative() {
        // Any player type that does not override this counts as not creative, while in Minecraft
        // this method is abstract on Player.
        return false;
    }

    /** Client: how far this player reaches entities (the attribute's default; no attribute here). */
    public double entityInteractionRange() {
        return 3.0;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public @Nullable SpellCast.Process getSpellCastProcess() {
        return spellCastProcess;
    }

    public void setSpellCastProcess(@Nullable SpellCast.Process process) {
        spellCastProcess = process;
    }

    public List<ItemStack> getCarried() {
        return carried;
    }

    /** The player tick between PlayerTickEvent.Pre and Post; item cooldowns run down. */
    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        cooldowns.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }
}
