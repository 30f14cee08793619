// Stand-in for Spell Engine's SpellCloud: an area entity of a spell with an owner, a lifetime and a despawn phase,
// whose spell hits the entities inside it every impact interval.
package net.spell_engine.entity;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.internals.SpellHelper;

import org.jetbrains.annotations.Nullable;

public class SpellCloud extends Entity {
    @Nullable private LivingEntity owner;
    @Nullable private UUID ownerUuid;
    @Nullable private Holder<Spell> spellEntry;
    /** Ticks the cloud lives; 0 or less = until removed. */
    private int timeToLive = 0;
    private int age = 0;
    /** Ticks left of the despawn phase, -1 when not despawning. */
    private int despawnTicks = -1;

    public SpellCloud(EntityType<? extends SpellCloud> type, Level level) {
        super(type, level);
    }

    /** Sets up the cloud of a spell cast by {@code owner}, living {@code timeToLive} ticks. */
    public void onCreatedFromSpell(LivingEntity owner, Holder<Spell> spell, int timeToLive) {
        setOwner(owner);
        this.spellEntry = spell;
        this.timeToLive = timeToLive;
    }

    public void setOwner(@Nullable LivingEntity owner) {
        this.owner = owner;
        this.ownerUuid = owner == null ? null : owner.getUUID();
    }

    @Nullable
    public Entity getOwner() {
        if (owner != null && !owner.isRemoved()) {
            return owner;
        }
        return null;
    }

    @Nullable
    public Holder<Spell> getSpellEntry() {
        return spellEntry;
    }

    public void setSpellEntry(@Nullable Holder<Spell> spell) {
        this.spellEntry = spell;
    }

    public boolean isDespawning() {
        return despawnTicks >= 0;
    }

    /** Starts the despawn phase; the cloud is removed after {@code ticks} ticks. Does nothing when already despawning. */
    public void beginDespawn(int ticks) {
        if (!isDespawning()) {
            despawnTicks = Math.max(0, ticks);
        }
    }

    /** Active clouds affect entities: not removed and not despawning. */
    public boolean isActive() {
        return !isRemoved() && !isDespawning();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            return;
        }
        age++;
        if (isDespawning()) {
            if (despawnTicks-- <= 0) {
                discard();
            }
        } else if (timeToLive > 0 && age >= timeToLive) {
            discard();
        } else if (spellEntry != null && spellEntry.value().deliver != null && spellEntry.value().deliver.cloud != null
                && age % Math.max(1, spellEntry.value().deliver.cloud.impact_tick_interval) == 0) {
            SpellHelper.cloudImpact(this);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
    }
}
