// Stand-in for Spell Engine's SpellProjectile: a projectile entity that carries its spell to a target and hits it there.
package net.spell_engine.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.internals.SpellExecution;
import net.spell_engine.internals.SpellHelper;

import org.jetbrains.annotations.Nullable;

public class SpellProjectile extends Entity {
    public static final EntityType<SpellProjectile> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("spell_engine", "spell_projectile"),
            EntityType.Builder.<SpellProjectile>of(SpellProjectile::new, MobCategory.MISC).sized(0.25F, 0.25F).build("spell_projectile"));
    /** Ticks a projectile flies before it gives up. */
    private static final int LIFETIME = 200;

    @Nullable private Holder<Spell> spellEntry;
    @Nullable private LivingEntity owner;
    @Nullable private Entity target;
    private float velocity = 1;
    private SpellExecution.ImpactContext context = new SpellExecution.ImpactContext();

    public SpellProjectile(EntityType<? extends SpellProjectile> type, Level level) {
        super(type, level);
    }

    /** Launches the spell from the caster's eyes toward the target. */
    public static void launch(LivingEntity caster, Holder<Spell> spell, Entity target, float velocity,
                              SpellExecution.ImpactContext context) {
        SpellProjectile projectile = new SpellProjectile(TYPE, caster.level());
        projectile.setPos(caster.getEyePosition());
        projectile.spellEntry = spell;
        projectile.owner = caster;
        projectile.target = target;
        projectile.velocity = Math.max(0.05F, velocity);
        projectile.context = context;
        if (caster.level() instanceof ServerLevel level) {
            level.addFreshEntity(projectile);
        }
    }

    @Nullable
    public Holder<Spell> getSpellEntry() {
        return spellEntry;
    }

    public void setSpellEntry(@Nullable Holder<Spell> spell) {
        this.spellEntry = spell;
    }

    /** Flies at its speed toward the target's centre; hits when it gets there, is lost when the target is gone. */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            return;
        }
        if (owner == null || target == null || spellEntry == null || !target.isAlive() || tickCount > LIFETIME) {
            discard();
            return;
        }
        Vec3 aim = target.position().add(0, target.getBbHeight() / 2.0, 0);
        Vec3 way = aim.subtract(position());
        // In this stub the projectile steers straight to its one target and hits only when it
        // comes within reach of it, passing through blocks and other entities. Spell Engine's own
        // projectile, by contrast, collides with what lies along its path.
        if (way.length() <= velocity + target.getBbWidth() / 2.0) {
            setPos(aim);
            discard();
            SpellHelper.hit(owner, spellEntry, target, context);
            return;
        }
        setDeltaMovement(way.normalize().scale(velocity));
        setPos(position().add(getDeltaMovement()));
    }
}
