package com.selberio.blightcaller.curse;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.config.BlightcallerConfig;
import com.selberio.blightcaller.fx.BlightcallerSounds;
import com.selberio.blightcaller.fx.MomentPackets;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.internals.SpellModifiers;
import net.spell_engine.internals.target.EntityRelations;
import net.spell_engine.internals.target.SpellTarget;

import org.jetbrains.annotations.Nullable;

/**
 * Infection chains: a Pestilence curse spreads from carrier to carrier.
 * Each chain is kept in a registry by UUID, which caps the number of
 * carriers and holds the chain's tuned interval and radius bonus. Entries
 * carry only the chain's UUID.
 */
public final class Pestilence {
    private Pestilence() {
    }

    /** Live chains by UUID. */
    private static final Map<UUID, Chain> CHAINS = new HashMap<>();

    /** Shared state of an infection chain. */
    public static final class Chain {
        /**
         * max is fixed when the chain is created. carriers starts at 1 because it counts the first
         * target.
         */
        public final int max;
        public int carriers;
        /** The latest end tick of all carriers, the record is dropped past it. */
        double expires;
        /** The tuned spread interval, 0 is the default. */
        public int interval;
        /** The tuned spread radius bonus. */
        public double radiusBonus;

        Chain(int max) {
            this.max = max;
            this.carriers = 1;
        }

        /** The spread interval of new carriers. */
        int interval() {
            // The default is read from the config on each call.
            return interval > 0 ? interval : Pestilence.interval();
        }
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, Pestilence::onServerTick);
        // Chains are dropped on server stop. Entries whose chain UUID no longer resolves never
        // spread again.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> CHAINS.clear());
    }

    /** Whether a mob effect is the spreading disease. */
    public static boolean isPestilence(Holder<MobEffect> curse) {
        return curse.value() instanceof PestilenceEffect;
    }

    /** The live chain of a UUID, if the record still exists. */
    public static Optional<Chain> chain(@Nullable UUID id) {
        return id == null ? Optional.empty() : Optional.ofNullable(CHAINS.get(id));
    }

    /**
     * The number of carriers a chain may reach: the configured base plus
     * the status impact's amplifier and the amplifier bonuses of its
     * modifiers, at least 1.
     */
    public static int maxCarriers(@Nullable LivingEntity caster, @Nullable Holder<Spell> spell,
                                  @Nullable Spell.Impact statusImpact,
                                  @Nullable Spell.Modifier chargeModifier) {
        // Example: a configured base of 3, amplifier 1 and one modifier adding 1 give 5. The
        // result is never below 1. Modifier bonuses only count when both caster and spell are
        // given.
        int extra = 0;
        if (statusImpact != null && statusImpact.action != null && statusImpact.action.status_effect != null) {
            extra += statusImpact.action.status_effect.amplifier;
            if (caster != null && spell != null) {
                for (var modifier : SpellModifiers.ofImpact(caster, spell, statusImpact, chargeModifier)) {
                    extra += modifier.effect_amplifier_add;
                }
            }
        }
        return Math.max(1, BlightcallerConfig.get(BlightcallerConfig.PESTILENCE_MAX_CARRIERS) + extra);
    }

    /** Starts a fresh chain for this application. */
    public static CurseApplication startChain(CurseApplication app, int maxCarriers) {
        // The chain record exists before the curse is applied. afterCast removes it again if the
        // application is rejected.
        UUID id = UUID.randomUUID();
        CHAINS.put(id, new Chain(maxCarriers));
        return app.withChain(id);
    }

    /** Sets the spread timer of a migrated entry and extends its chain. */
    static void afterMigration(LivingEntity target, CurseEntry entry) {
        var chain = entry.chain == null ? null : CHAINS.get(entry.chain);
        // Without a live chain the configured default interval applies.
        entry.nextSpread = target.level().getGameTime() + (chain != null ? chain.interval() : interval());
        if (chain != null) {
            chain.expires = Math.max(chain.expires, entry.end);
        }
    }

    /** Whether the chain of this UUID still has room. */
    static boolean hasRoom(@Nullable UUID chainId) {
        var chain = chainId == null ? null : CHAINS.get(chainId);
        // A missing or pruned chain never has room.
        return chain != null && chain.carriers < chain.max;
    }

    /** Admits an already applied carrier into its chain. */
    static void addCarrier(LivingEntity target, CurseEntry placed) {
        var chain = placed.chain == null ? null : CHAINS.get(placed.chain);
        if (chain == null) {
            return;
        }
        // Counts the carrier without checking max.
        chain.carriers++;
        chain.expires = Math.max(chain.expires, placed.end);
        placed.nextSpread = target.level().getGameTime() + chain.interval();
    }

    /**
     * Configures the chain of a carrier after the cast: the spread interval
     * keeps the shorter one, the radius bonus the bigger one.
     */
    static boolean tune(LivingEntity target, @Nullable UUID caster, int interval, double radiusBonus) {
        var entry = SkillMarkers.own(target, CurseEffects.PESTILENCE, caster);
        var chain = entry != null && entry.chain != null ? CHAINS.get(entry.chain) : null;
        if (chain == null) {
            return false;
        }
        if (interval > 0) {
            // Example: an existing interval of 40 and a new one of 60 keep 40. An interval of 0 or
            // less leaves the chain unchanged.
            chain.interval = chain.interval > 0 ? Math.min(chain.interval, interval) : interval;
        }
        chain.radiusBonus = Math.max(chain.radiusBonus, radiusBonus);
        return true;
    }

    /** Settles the first spread timer and the chain of a cast curse. */
    public static void afterCast(LivingEntity target, CurseApplication app, @Nullable CurseEntry entry) {
        if (app.chain() == null) {
            return;
        }
        // The cast was rejected, strip the empty record.
        if (entry == null) {
            CHAINS.remove(app.chain());
            return;
        }
        // The first spread uses the configured first-spread delay, not the chain's interval.
        entry.nextSpread = target.level().getGameTime() + BlightcallerConfig.get(BlightcallerConfig.PESTILENCE_FIRST_SPREAD);
        var chain = CHAINS.get(app.chain());
        if (chain != null) {
            chain.expires = Math.max(chain.expires, entry.end);
        }
    }

    /** Spreads every due Pestilence entry of a carrier. */
    static void spread(LivingEntity carrier) {
        if (!(carrier.level() instanceof ServerLevel level) || !carrier.isAlive()) {
            return;
        }
        var curse = CurseEffects.PESTILENCE;
        var entries = Curses.entries(carrier, curse);
        if (entries.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        for (var entry : entries) {
            try {
                // Entries without a chain never spread.
                if (entry.chain == null) {
                    continue;
                }
                var chain = CHAINS.get(entry.chain);
                // A pruned chain keeps the default interval but no longer spreads.
                int interval = chain != null ? chain.interval() : interval();
                // A nextSpread of 0 or less means it was never scheduled. The entry is scheduled
                // here rather than spreading at once.
                if (entry.nextSpread <= 0) {
                    entry.nextSpread = now + interval;
                    continue;
                }
                if (now < entry.nextSpread) {
                    continue;
                }
                // Rescheduled before the room and target checks, so a full chain or a missing
                // target waits a whole interval before retrying.
                entry.nextSpread = now + interval;
                if (chain == null || chain.carriers >= chain.max) {
                    continue;
                }
                double remaining = entry.end - now;
                // Entries with less than one tick left do not spread.
                if (remaining < 1) {
                    continue;
                }
                var caster = CurseDamage.resolveCaster(level, entry.caster);
                var target = findTarget(level, carrier, caster, entry.caster, chain.radiusBonus);
                if (target == null) {
                    continue;
                }
                // The fresh infection never outlives the carrier.
                var copy = new CurseApplication(curse, entry.caster, entry.power, entry.critical,
                        entry.criticalDamage, entry.factor, remaining, false, entry.jumps, entry.chain, true,
                        Curses.amplifier(carrier, curse));
                var placed = Curses.apply(target, copy);
                // A rejected application uses up this interval and does not count as a carrier.
                if (placed == null) {
                    continue;
                }
                placed.nextSpread = now + interval;
                chain.carriers++;
                chain.expires = Math.max(chain.expires, placed.end);
                effects(level, carrier, target);
            } catch (Exception e) {
                Blightcaller.LOGGER.error("Blightcaller: Pestilence spreading from {} failed", carrier, e);
            }
        }
    }

    /** The nearest uninfected target in spread radius. */
    @Nullable
    static LivingEntity findTarget(ServerLevel level, LivingEntity carrier, @Nullable LivingEntity caster, @Nullable UUID casterId, double radiusBonus) {
        // The spread radius is the configured radius plus the chain's bonus; infected mobs are
        // excluded.
        double radius = BlightcallerConfig.get(BlightcallerConfig.PESTILENCE_SPREAD_RADIUS) + radiusBonus;
        return SkillMarkers.nearest(level, carrier, radius, caster, casterId,
                e -> !Curses.hasCurse(e, CurseEffects.PESTILENCE));
    }

    /** A valid spread target that is not already infected. */
    public static boolean valid(LivingEntity e, @Nullable LivingEntity caster, @Nullable UUID casterId) {
        return validTarget(e, caster, casterId) && !Curses.hasCurse(e, CurseEffects.PESTILENCE);
    }

    /**
     * The infection-agnostic part of {@link #valid}: a living, attackable,
     * non-player, unowned, non-immune mob that is not the caster. With a
     * caster the engine's relations decide, without one only enemies count.
     */
    public static boolean validTarget(LivingEntity e, @Nullable LivingEntity caster, @Nullable UUID casterId) {
        if (!e.isAlive() || e.isDeadOrDying() || e.isSpectator() || !e.isAttackable()) {
            return false;
        }
        if (e instanceof Player || e instanceof ArmorStand) {
            return false;
        }
        if (casterId != null && casterId.equals(e.getUUID())) {
            return false;
        }
        if (e instanceof OwnableEntity owned && owned.getOwnerUUID() != null) {
            return false;
        }
        if (Curses.isImmune(e)) {
            return false;
        }
        // With a caster, the engine's harmful-area relations decide. Without a resolved caster,
        // only Enemy mobs qualify.
        if (caster != null) {
            return EntityRelations.actionAllowed(SpellTarget.FocusMode.AREA, SpellTarget.Intent.HARMFUL, caster, e);
        }
        return e instanceof Enemy;
    }

    /** Swarm packet and jump sound for a spread. */
    private static void effects(ServerLevel level, LivingEntity from, LivingEntity to) {
        MomentPackets.sendSwarm(from, to);
        var at = to.position().add(0, to.getBbHeight() * 0.6, 0);
        level.playSound(null, at.x, at.y, at.z, BlightcallerSounds.PESTILENCE_JUMP, SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    static int interval() {
        return BlightcallerConfig.get(BlightcallerConfig.PESTILENCE_SPREAD_INTERVAL);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // The prune runs only every 200 server ticks.
        if (CHAINS.isEmpty() || event.getServer().getTickCount() % 200 != 0) {
            return;
        }
        // Chains whose expires was never set (still 0) are kept by this sweep.
        long now = event.getServer().overworld().getGameTime();
        // Drops chains whose newest carrier ran out more than 20 ticks ago.
        CHAINS.values().removeIf(chain -> chain.expires > 0 && chain.expires + 20 < now);
    }
}
