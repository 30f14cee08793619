/*
 * Registers spell-engine custom impact handlers that turn a caster's own damaging curses on a
 * target into one burst of soul damage, and reports each tick's detonations to clients. register()
 * installs the plain handler and two listeners. At server start every spell's impacts, including
 * those of its modifiers, are scanned for prefixed handlers, which are parsed by valuesOf and
 * registered once each. onImpact fills the per-tick maps DETONATED, BASED, SINGLE and CASTS. The
 * end-of-tick listener sends CASTS and then empties the other three, so detonatedNow, the
 * base-strike guard and the single mark only hold within one tick.
 */
package com.selberio.blightcaller.curse;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.fx.MomentPackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.api.spell.event.SpellHandlers;
import net.spell_engine.api.spell.registry.SpellRegistry;
import net.spell_engine.internals.SpellExecution;
import net.spell_power.api.SpellDamageSource;
import net.spell_power.api.SpellPower;
import net.spell_power.api.SpellSchools;

import org.jetbrains.annotations.Nullable;

/**
 * Last Rites: detonates the caster's own damaging curses on the target.
 * An optional base strike lands first at the scaled spell power, then each
 * of the caster's own curses is removed for its damage per second times
 * seconds times factor, raised by Deepening Rot, the level multiplier and
 * Coup de Grâce.
 *
 * The plain handler uses the defaults; other spells declare their numbers
 * through
 * {@code blightcaller:last_rites/<seconds>/<factor>[/<base>[/<single>]]}.
 * A base of 0 disables the base strike, and a single of 1 or more limits
 * the base strike to the caster's marked target: the one with the most own
 * curses, nearest on a tie, decided once per tick.
 */
public final class LastRites {
    private LastRites() {
    }

    public static final String PREFIX = "blightcaller:last_rites/";

    public static final ResourceLocation PLAIN = Blightcaller.id("last_rites");

    public static final double DEFAULT_SECONDS = 4.0;
    public static final double DEFAULT_FACTOR = 1.5;

    /**
     * The two-argument form has a base of 0 and no single flag, so handlers built with it never
     * run the base strike.
     */
    public record Values(double seconds, double factor, double base, boolean single) {
        public Values(double seconds, double factor) {
            this(seconds, factor, 0.0, false);
        }
    }

    public static void register() {
        // The plain handler uses the two-argument Values, so it only detonates curses and never
        // base-strikes.
        register(PLAIN.toString(), new Values(DEFAULT_SECONDS, DEFAULT_FACTOR));

        // sendCasts must run before SINGLE is cleared, because it reads the single marks to pick
        // each cast's main target.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
            sendCasts();
            DETONATED.clear();
            BASED.clear();
            SINGLE.clear();
        });
        NeoForge.EVENT_BUS.addListener(ServerAboutToStartEvent.class, LastRites::onServerAboutToStart);
    }

    private static void register(String handler, Values values) {
        // A malformed handler string yields null from tryParse and is skipped without registering
        // anything.
        var id = ResourceLocation.tryParse(handler);
        if (id == null) {
            return;
        }
        SpellHandlers.registerCustomImpact(id, (spell, power, caster, target, context) -> {
            // Any exception inside the impact is logged and turned into a result of (false,
            // false), so one failing impact does not break the spell's other impacts.
            try {
                return onImpact(values, spell, power, caster, target, context);
            } catch (Exception e) {
                Blightcaller.LOGGER.error("Blightcaller: Last Rites impact {} of {} failed",
                        handler, spell.getRegisteredName(), e);
                return new SpellHandlers.ImpactResult(false, false);
            }
        });
    }

    /** A detonation on a target: by which caster and in which tick. */
    private record Detonation(UUID caster, long tick) {
    }

    /**
     * Keyed by the target's entity id, holding one detonation per target, so a second caster
     * detonating the same target in the same tick replaces the first.
     */
    private static final Map<Integer, Detonation> DETONATED = new HashMap<>();

    /** Whether this caster detonated curses on this target in the current tick. */
    public static boolean detonatedNow(LivingEntity caster, LivingEntity target) {
        var detonation = DETONATED.get(target.getId());
        // Both the caster and the game time must match, so a record left from an earlier tick or
        // written by another caster does not count.
        return detonation != null && detonation.caster().equals(caster.getUUID())
                && detonation.tick() == target.level().getGameTime();
    }

    /** Targets that were already base-struck for this caster this tick. */
    private static final Set<String> BASED = new HashSet<>();

    /** The marked target per caster for single handlers, chosen once per tick. */
    private static final Map<UUID, Integer> SINGLE = new HashMap<>();

    /** Detonations per caster, sent once at the end of the tick. */
    private static final Map<UUID, Cast> CASTS = new LinkedHashMap<>();

    /**
     * masks is insertion-ordered, so the packet lists targets in the order they were first hit;
     * targets keeps the entities so sendCasts can measure distances.
     */
    private record Cast(LivingEntity caster, Map<Integer, Integer> masks, Map<Integer, LivingEntity> targets) {
    }

    private static SpellHandlers.ImpactResult onImpact(Values values, Holder<Spell> spell,
                                                        SpellPower.Result power, LivingEntity caster,
                                                        @Nullable Entity target,
                                                        SpellExecution.ImpactContext context) {
        var living = Curses.living(target);
        // No living target, the client side, a target already dying, and self-targeting all end
        // the impact with no effect.
        if (living == null || living.level().isClientSide() || living.isDeadOrDying() || living == caster) {
            return new SpellHandlers.ImpactResult(false, false);
        }
        var casterId = caster.getUUID();
        double total = 0;
        var detonate = new ArrayList<Holder<MobEffect>>();
        var data = Curses.data(living);
        // A target without curse data gets neither the base strike nor a detonation.
        if (data.isEmpty()) {
            return new SpellHandlers.ImpactResult(false, false);
        }
        boolean any = false;
        boolean critical = false;
        // The base strike runs once per caster per target per tick; single
        // handlers only strike the caster's marked target.
        if (values.base() > 0 && hasOwnCurse(data.get(), casterId)
                && (!values.single() || singleTarget(spell, caster) == living.getId())
                && BASED.add(casterId + "/" + living.getId())) {
            // For example, base value 10, base 0.8 and a context total of 1.25 give a strike of 10
            // before the critical roll and the target's vulnerability. BASED.add comes last in the
            // condition, so a target rejected by the single check does not use up its slot.
            // singleTarget only runs for single handlers.
            var impact = new SpellPower.Result(power.school(),
                    power.baseValue() * values.base() * context.total(spell),
                    power.criticalChance(), power.criticalDamage());
            var result = impact.random(SpellPower.getVulnerability(living, power.school()));
            critical = result.isCritical();
            any = true;
            hurt(living, caster, (float) result.amount());
            // If the base strike kills, detonation is skipped and the target is remembered with an
            // empty mask, so it still appears in the animation.
            if (living.isDeadOrDying()) {
                remember(caster, living, 0);
                return new SpellHandlers.ImpactResult(true, critical);
            }
        }
        // Copies are iterated, so changes to the curse data during the loop do not affect it.
        for (var entry : List.copyOf(data.get().all().entrySet())) {
            var holder = BuiltInRegistries.MOB_EFFECT.getHolder(entry.getKey());
            // Unregistered effect keys, curses that deal no damage, and empty entry lists add
            // nothing.
            if (holder.isEmpty() || !Curses.dealsDamage(holder.get().value()) || entry.getValue().isEmpty()) {
                continue;
            }
            boolean own = false;
            for (var placed : List.copyOf(entry.getValue())) {
                if (placed.sameCaster(casterId)) {
                    // The caster's Deepening Rot raises this curse's share.
                    double deepening = DeepeningRot.currentBonus(caster, placed);
                    // Each of the caster's entries of this kind adds its own share. For example, 3
                    // damage per second, 4 seconds, factor 1.5 and a Deepening Rot bonus of 0.2
                    // give 3 × 4 × 1.5 × 1.2 = 21.6.
                    total += Curses.damagePerSecond(living, holder.get(), placed)
                            * values.seconds() * values.factor() * (1.0 + deepening);
                    own = true;
                }
            }
            if (own) {
                detonate.add(holder.get());
            }
        }
        // With no own damaging curses, only a landed base strike is reported and remembered. The
        // result's first flag tells whether anything happened.
        if (detonate.isEmpty()) {
            if (any) {
                remember(caster, living, 0);
            }
            return new SpellHandlers.ImpactResult(any, critical);
        }

        double coup = SkillMarkers.coupDeGrace(caster, living);

        // Scaled by the caster's power advantage over the cast's snapshot.
        double level = levelMultiplier(power, caster, context);
        // For example, a total of 21.6, a level of 1.1, a context total of 1.0 and a Coup de Grâce
        // of 0.25 give 21.6 × 1.1 × 1.25 = 29.7.
        double amount = total * level * context.total(spell) * (1.0 + coup);

        // The detonation is recorded and the curses are removed before the damage, so detonatedNow
        // already answers true during the hurt call. The curses are gone even when the amount is
        // 0.
        DETONATED.put(living.getId(), new Detonation(casterId, living.level().getGameTime()));
        remember(caster, living, mask(detonate));
        for (var curse : detonate) {
            Curses.removeEntries(living, curse, casterId);
        }
        // The amount is 0 when the curses deal no damage or the level multiplier is clamped to 0.
        // The impact still counts as landed.
        if (amount > 0) {
            hurt(living, caster, (float) amount);
        }
        return new SpellHandlers.ImpactResult(true, critical);
    }

    /** The detonated curses as a bitmask for the client animation. */
    private static int mask(List<Holder<MobEffect>> detonated) {
        int mask = 0;
        for (var curse : detonated) {
            var effect = curse.value();
            // Each recognised curse sets its own bit, and all other curses share OTHER. Only the
            // low byte reaches the packet.
            if (effect == CurseEffects.SOULBURN.value()) {
                mask |= MomentPackets.SOULBURN;
            } else if (effect == CurseEffects.SOUL_ROT.value()) {
                mask |= MomentPackets.SOUL_ROT;
            } else if (effect == CurseEffects.PESTILENCE.value()) {
                mask |= MomentPackets.PESTILENCE;
            } else {
                mask |= MomentPackets.OTHER;
            }
        }
        return mask;
    }

    /** Records a cast's detonated curses for the client animation. */
    private static void remember(LivingEntity caster, LivingEntity target, int mask) {
        var cast = CASTS.computeIfAbsent(caster.getUUID(),
                id -> new Cast(caster, new LinkedHashMap<>(), new HashMap<>()));
        // Masks are OR-ed, so several impacts on one target in a tick add up their bits. A mask of
        // 0 adds the target with no bits.
        cast.masks().merge(target.getId(), mask, (previous, added) -> previous | added);
        cast.targets().put(target.getId(), target);
    }

    /** Sends the recorded casts. */
    private static void sendCasts() {
        if (CASTS.isEmpty()) {
            return;
        }
        try {
            for (var cast : CASTS.values()) {
                // Casters no longer in a server level are skipped without sending.
                if (!(cast.caster().level() instanceof ServerLevel level) || cast.masks().isEmpty()) {
                    continue;
                }
                // The main impact is the distinguished target, single marks
                // win, otherwise the most detonated, nearest on a tie.
                int main = -1;
                var single = SINGLE.get(cast.caster().getUUID());
                if (single != null && cast.masks().containsKey(single)) {
                    main = single;
                } else {
                    // best starts at -1, so the first target is always taken, even with a mask of
                    // 0. For example, two targets with 3 bits each at squared distances 16 and 9
                    // make the one at 9 the main target.
                    int best = -1;
                    double nearest = Double.MAX_VALUE;
                    for (var entry : cast.masks().entrySet()) {
                        int curses = Integer.bitCount(entry.getValue());
                        double distance = cast.targets().get(entry.getKey()).distanceToSqr(cast.caster());
                        if (curses > best || (curses == best && distance < nearest)) {
                            main = entry.getKey();
                            best = curses;
                            nearest = distance;
                        }
                    }
                }
                // Targets past MAX_TARGETS are dropped in insertion order, so the main target may
                // be missing from the arrays.
                int n = Math.min(cast.masks().size(), MomentPackets.Rites.MAX_TARGETS);
                int[] targets = new int[n];
                byte[] masks = new byte[n];
                int i = 0;
                for (var entry : cast.masks().entrySet()) {
                    if (i >= n) {
                        break;
                    }
                    targets[i] = entry.getKey();
                    masks[i] = entry.getValue().byteValue();
                    i++;
                }
                MomentPackets.sendRites(level, cast.caster(),
                        new MomentPackets.Rites(main, targets, masks));
            }
        } catch (Exception e) {
            Blightcaller.LOGGER.error("Blightcaller: sending the Last Rites moment failed", e);
        } finally {
            // Cleared even after a failure, so a failed send is not repeated next tick.
            CASTS.clear();
        }
    }

    /**
     * The id of the best mark for a caster this tick, computed on first use
     * and frozen, -1 if nothing in range is marked. Range is the spell's own
     * plus one block.
     */
    private static int singleTarget(Holder<Spell> spell, LivingEntity caster) {
        // The first call in a tick freezes the mark for the caster, even when a later call comes
        // from a different spell, and a -1 miss is frozen too. Only the first spell's range
        // matters. With a range of 8, the box is inflated by 9 and candidates within a squared
        // distance of 81 count.
        return SINGLE.computeIfAbsent(caster.getUUID(), id -> {
            double range = Math.max(0, spell.value().range);
            var casterId = caster.getUUID();
            LivingEntity best = null;
            int bestMarks = 0;
            double bestDistance = Double.MAX_VALUE;
            for (var candidate : caster.level().getEntitiesOfClass(LivingEntity.class,
                    caster.getBoundingBox().inflate(range + 1), e -> e != caster && e.isAlive())) {
                double distance = candidate.distanceToSqr(caster);
                if (distance > (range + 1) * (range + 1)) {
                    continue;
                }
                int marks = Curses.data(candidate).map(d -> ownCurses(d, casterId)).orElse(0);
                // bestMarks starts at 0 and a tie also needs marks above 0, so a candidate without
                // an own curse is never marked.
                if (marks > bestMarks || (marks == bestMarks && marks > 0 && distance < bestDistance)) {
                    best = candidate;
                    bestMarks = marks;
                    bestDistance = distance;
                }
            }
            return best != null ? best.getId() : -1;
        });
    }

    /** The number of distinct curse kinds from this caster on the target. */
    private static int ownCurses(CurseData data, UUID caster) {
        // Counts curse kinds, not entries, since the inner loop breaks at the first match. Two
        // Soulburn entries and one Pestilence give 2. Damaging and non-damaging curses count
        // alike.
        int count = 0;
        for (var placed : data.all().values()) {
            for (var entry : placed) {
                if (entry.sameCaster(caster)) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Any own curse passes, damaging or not, so the base strike can land where nothing is then
     * detonated.
     */
    private static boolean hasOwnCurse(CurseData data, UUID caster) {
        for (var placed : data.all().values()) {
            for (var entry : placed) {
                if (entry.sameCaster(caster)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The caster's advantage over the cast this impact was scaled with: the
     * impact's base power against the plain school power of the cast's
     * snapshot, clamped at 0 and 1 if there is no usable reference.
     */
    static double levelMultiplier(SpellPower.Result power, LivingEntity caster,
                                  SpellExecution.ImpactContext context) {
        // The cast's snapshot is the reference only when its school matches the impact's;
        // otherwise the caster's current power in that school is used. For example, an impact base
        // of 12 against a reference of 10 gives 1.2.
        var reference = context.power() != null && context.power().school() == power.school()
                ? context.power() : SpellPower.getSpellPower(power.school(), caster);
        // A missing or near-zero reference yields 1 instead of dividing by zero.
        if (reference == null || reference.baseValue() <= 1e-9) {
            return 1;
        }
        return Math.max(0, power.baseValue() / reference.baseValue());
    }

    /** Bypasses invulnerability frames for this hit. */
    private static void hurt(LivingEntity target, LivingEntity caster, float amount) {
        // Invulnerability time and last-hurt amount are zeroed so this hit is not cut by the
        // target's hurt cooldown. The finally block restores both even if hurt throws. The damage
        // is always of the soul school, whatever the spell's school.
        int invulnerableTime = target.invulnerableTime;
        float lastHurt = target.lastHurt;
        target.invulnerableTime = 0;
        target.lastHurt = 0;
        try {
            // The target is set as the caster's last hurt mob before the damage is dealt.
            caster.setLastHurtMob(target);
            target.hurt(SpellDamageSource.create(SpellSchools.SOUL, caster), amount);
        } finally {
            target.invulnerableTime = invulnerableTime;
            target.lastHurt = lastHurt;
        }
    }

    public static Optional<Values> valuesOf(@Nullable String handler) {
        if (handler == null) {
            return Optional.empty();
        }
        // The plain handler id gives the defaults without parsing.
        if (handler.equals(PLAIN.toString())) {
            return Optional.of(new Values(DEFAULT_SECONDS, DEFAULT_FACTOR));
        }
        if (!handler.startsWith(PREFIX)) {
            return Optional.empty();
        }
        // For example, blightcaller:last_rites/4/1.5/0.8/1 gives seconds 4, factor 1.5, base 0.8
        // and single true. Fewer than two or more than four numbers is rejected.
        String[] parts = handler.substring(PREFIX.length()).trim().toLowerCase(Locale.ROOT).split("/");
        if (parts.length < 2 || parts.length > 4) {
            return Optional.empty();
        }
        try {
            double seconds = Double.parseDouble(parts[0]);
            double factor = Double.parseDouble(parts[1]);
            double base = parts.length >= 3 ? Double.parseDouble(parts[2]) : 0.0;
            // The single flag is true only from a fourth number of 1 or more, so 0.5 gives false.
            boolean single = parts.length == 4 && Double.parseDouble(parts[3]) >= 1.0;
            // Non-finite or negative seconds, factor or base reject the whole handler.
            if (!Double.isFinite(seconds) || !Double.isFinite(factor) || !Double.isFinite(base)
                    || seconds < 0 || factor < 0 || base < 0) {
                return Optional.empty();
            }
            return Optional.of(new Values(seconds, factor, base, single));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    private static void onServerAboutToStart(ServerAboutToStartEvent event) {
        try {
            // Without a spell registry nothing is registered.
            Registry<Spell> registry = event.getServer().registryAccess().registry(SpellRegistry.KEY).orElse(null);
            if (registry == null) {
                return;
            }
            // Both the spell's own impacts and those of its modifiers are checked, and null lists
            // and entries are skipped.
            for (var spell : registry) {
                var impacts = new ArrayList<Spell.Impact>();
                if (spell.impacts != null) {
                    impacts.addAll(spell.impacts);
                }
                if (spell.modifiers != null) {
                    for (var modifier : spell.modifiers) {
                        if (modifier != null && modifier.impacts != null) {
                            impacts.addAll(modifier.impacts);
                        }
                    }
                }
                for (var impact : impacts) {
                    if (impact == null || impact.action == null
                            || impact.action.type != Spell.Impact.Action.Type.CUSTOM || impact.action.custom == null) {
                        continue;
                    }
                    String handler = impact.action.custom.handler;
                    // Handlers already present are skipped, so one shared by several spells
                    // registers once, and a later server start does not register it again.
                    if (handler == null || !handler.startsWith(PREFIX)
                            || SpellHandlers.customImpact.containsKey(handler)) {
                        continue;
                    }
                    var values = valuesOf(handler);
                    if (values.isPresent()) {
                        register(handler, values.get());
                    } else {
                        // Unparsable prefixed handlers are only logged, so spells using them have
                        // no Last Rites effect.
                        Blightcaller.LOGGER.warn("Blightcaller: invalid Last Rites impact '{}', expected {}<seconds>/<factor>[/<base>[/<single>]]", handler, PREFIX);
                    }
                }
            }
        } catch (Exception e) {
            // A failure here stops the scan, leaving later spells' handlers unregistered.
            Blightcaller.LOGGER.error("Blightcaller: registering Last Rites impacts failed", e);
        }
    }
}
