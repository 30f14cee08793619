/*
 * Turns spell custom-impact handler ids into working handlers. Just before the server starts, it
 * scans every spell in the spell registry, including modifier impacts, and registers a handler for
 * each unknown id that begins with a known marker prefix. The id's '/'-separated numbers are
 * parsed once at registration and captured by the handler lambda. Passive markers get handlers
 * that do nothing; their numbers are read later from a player's passive spells through
 * passiveValues. Active handlers delegate to Curses, Pestilence, CurseImpacts and LastRites, and
 * each one logs any exception and returns NONE. A damage listener shrinks damage dealt by
 * attackers weakened through Enfeeble enervation or power saps.
 */
package com.selberio.blightcaller.curse;

import com.selberio.blightcaller.Blightcaller;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.api.spell.event.SpellHandlers;
import net.spell_engine.api.spell.registry.SpellRegistry;
import net.spell_engine.internals.SpellExecution;
import net.spell_engine.internals.container.SpellContainerSource;
import net.spell_engine.utils.TargetHelper;
import net.spell_power.api.SpellPower;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

// Custom-impact markers. A marker's handler id carries its parameters after the prefix, separated by '/',
// e.g. "blightcaller:rapid_contagion/0.6"; passive markers only need to be present on a passive spell.
public final class SkillMarkers {
    public static final String SOUL_MIGRATION = "blightcaller:soul_migration";
    public static final String DEEPENING_ROT = "blightcaller:deepening_rot/";
    public static final String SPREADING_ROT = "blightcaller:spreading_rot/";
    public static final String ENERVATION = "blightcaller:enervation/";
    public static final String POWER_SAP = "blightcaller:power_sap/";
    public static final String BLIGHTBLOOM = "blightcaller:blightbloom/";
    public static final String INFECTIOUS_CURSES = "blightcaller:infectious_curses/";
    public static final String COUP_DE_GRACE = "blightcaller:coup_de_grace/";
    public static final String VENGEFUL_HEX = "blightcaller:vengeful_hex";
    public static final String SOUL_ECHO = "blightcaller:soul_echo/";
    public static final String RAPID_CONTAGION = "blightcaller:rapid_contagion/";
    public static final String WIDE_CONTAGION = "blightcaller:wide_contagion/";
    public static final String LINGERING_REND = "blightcaller:lingering_rend/";
    public static final String MOULD_ROT = "blightcaller:mould_rot/";

    /**
     * Prefixes whose handlers have no effect on impact; only their presence and parameters on a
     * passive spell matter. They are checked before every other prefix in registerMarker.
     */
    private static final List<String> PASSIVE_MARKERS = List.of(DEEPENING_ROT, BLIGHTBLOOM, INFECTIOUS_CURSES,
            COUP_DE_GRACE, MOULD_ROT);

    /**
     * Shared result with both ImpactResult flags false, returned whenever a handler has nothing to
     * do or catches an exception.
     */
    private static final SpellHandlers.ImpactResult NONE = new SpellHandlers.ImpactResult(false, false);
    /**
     * RGB components in the 0..1 range for the dust trail drawn by arc.
     */
    private static final Vector3f ROT_COLOR = new Vector3f(0.373F, 0.749F, 0.353F);

    private SkillMarkers() {
    }

    /**
     * Adds both event listeners and the two fixed, parameterless ids; parameterized markers are
     * registered later by onServerAboutToStart. The scan only runs if this has been called before
     * that event fires.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ServerAboutToStartEvent.class, SkillMarkers::onServerAboutToStart);
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, SkillMarkers::onIncomingDamage);
        SpellHandlers.registerCustomImpact(ResourceLocation.parse(SOUL_MIGRATION), (spell, power, caster, target, context) -> NONE);
        // The exception is caught inside the lambda, so a failing hex is logged and reported as
        // NONE instead of propagating into the spell execution.
        SpellHandlers.registerCustomImpact(ResourceLocation.parse(VENGEFUL_HEX), (spell, power, caster, target, context) -> {
            try {
                return vengefulHex(spell, power, caster, target, context);
            } catch (Exception e) {
                Blightcaller.LOGGER.error("Blightcaller: Vengeful Hex failed", e);
                return NONE;
            }
        });
    }

    // parameters of the first passive marker with the given prefix, or null if none is learned
    @Nullable
    public static double[] passiveValues(Player player, String prefix) {
        // Walks passive spells in the order passiveSpellsOf yields them. A handler that matches
        // the prefix but fails to parse is skipped and the search goes on. Example: with prefix
        // COUP_DE_GRACE, the handler "blightcaller:coup_de_grace/0.3/0.5" yields {0.3, 0.5}.
        for (Holder<Spell> holder : SpellContainerSource.passiveSpellsOf(player)) {
            for (Spell.Impact impact : holder.value().impacts) {
                var handler = handler(impact);
                if (handler != null && handler.startsWith(prefix)) {
                    var values = values(handler, prefix);
                    if (values != null) {
                        return values;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares the whole handler id exactly, unlike the prefix match in passiveValues, so any
     * parameters must be part of handlerId.
     */
    public static boolean hasPassive(Player player, String handlerId) {
        for (Holder<Spell> holder : SpellContainerSource.passiveSpellsOf(player)) {
            for (Spell.Impact impact : holder.value().impacts) {
                if (handlerId.equals(handler(impact))) {
                    return true;
                }
            }
        }
        return false;
    }

    // parses the '/'-separated numbers after the prefix; null if any is not a finite, non-negative number
    @Nullable
    public static double[] values(String handler, String prefix) {
        // Precondition: handler starts with prefix, and every caller checks startsWith first.
        // Example: "blightcaller:soul_echo/4/0.5" gives the parts "4" and "0.5". If handler equals
        // prefix, the single empty part fails to parse and the result is null. split drops
        // trailing empty parts, so "4/" gives only "4".
        var parts = handler.substring(prefix.length()).split("/");
        var out = new double[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                out[i] = Double.parseDouble(parts[i].trim().toLowerCase(Locale.ROOT));
                // One bad number rejects the whole marker, so every returned value is finite and
                // at least 0; zero is allowed.
                if (Double.isNaN(out[i]) || Double.isInfinite(out[i]) || out[i] < 0) {
                    return null;
                }
            }
        } catch (NumberFormatException notNumber) {
            return null;
        }
        return out;
    }

    @Nullable
    public static String handler(@Nullable Spell.Impact impact) {
        // Null for anything that is not a custom action with custom data, so callers can read null
        // as "no marker".
        if (impact == null || impact.action == null || impact.action.type != Spell.Impact.Action.Type.CUSTOM
                || impact.action.custom == null) {
            return null;
        }
        return impact.action.custom.handler;
    }

    private static void onServerAboutToStart(ServerAboutToStartEvent event) {
        try {
            // If the spell registry is absent, nothing is registered.
            Registry<Spell> registry = event.getServer().registryAccess().registry(SpellRegistry.KEY).orElse(null);
            if (registry == null) {
                return;
            }
            for (Spell spell : registry) {
                // impacts of modifiers carry markers as well
                var impacts = new ArrayList<>(spell.impacts);
                if (spell.modifiers != null) {
                    for (var modifier : spell.modifiers) {
                        if (modifier != null && modifier.impacts != null) {
                            impacts.addAll(modifier.impacts);
                        }
                    }
                }
                for (Spell.Impact impact : impacts) {
                    var handler = handler(impact);
                    // Ids that SpellHandlers already knows are skipped, so an id shared by several
                    // spells is registered once and the ids added in register() are not replaced.
                    if (handler != null && !SpellHandlers.customImpact.containsKey(handler)) {
                        registerMarker(handler);
                    }
                }
            }
        } catch (Exception e) {
            // One exception stops the rest of the scan, so later spells get no handlers.
            Blightcaller.LOGGER.error("Blightcaller: registering skill markers failed", e);
        }
    }

    /**
     * Returns true only when a handler was registered. It returns false for ids that are not valid
     * resource locations, for unknown prefixes, and for invalid parameters; only invalid
     * parameters are logged.
     */
    private static boolean registerMarker(String handler) {
        var id = ResourceLocation.tryParse(handler);
        if (id == null) {
            return false;
        }
        for (var prefix : PASSIVE_MARKERS) {
            if (handler.startsWith(prefix)) {
                SpellHandlers.registerCustomImpact(id, (spell, power, caster, target, context) -> NONE);
                return true;
            }
        }
        // Expects <seconds>/<factor>; any numbers beyond the first two are ignored.
        if (handler.startsWith(SOUL_ECHO)) {
            var v = values(handler, SOUL_ECHO);
            if (v == null || v.length < 2) {
                Blightcaller.LOGGER.warn("Blightcaller: invalid marker '{}', expected "
                        + SOUL_ECHO + "<seconds>/<factor>", handler);
                return false;
            }
            SpellHandlers.registerCustomImpact(id, (spell, power, caster, target, context) -> {
                try {
                    return soulEcho(spell, power, caster, target, context, v[0], v[1]);
                } catch (Exception e) {
                    Blightcaller.LOGGER.error("Blightcaller: Soul Echo failed", e);
                    return NONE;
                }
            });
            return true;
        }
        if (handler.startsWith(RAPID_CONTAGION) || handler.startsWith(WIDE_CONTAGION)) {
            boolean rapid = handler.startsWith(RAPID_CONTAGION);
            var prefix = rapid ? RAPID_CONTAGION : WIDE_CONTAGION;
            var v = values(handler, prefix);
            // the rapid interval has to be positive
            if (v == null || v.length < 1 || (rapid && v[0] <= 0)) {
                Blightcaller.LOGGER.warn("Blightcaller: invalid marker '{}', expected " + prefix + "<number>", handler);
                return false;
            }
            // Seconds are converted to ticks and rounded, with a floor of one tick. Example: 0.6
            // gives 12 ticks, and 0.01 rounds to 0, which is raised to 1. Each variant passes 0
            // for the value it does not set.
            var interval = rapid ? Math.max(1, (int) Math.round(v[0] * 20)) : 0;
            var radius = rapid ? 0.0 : v[0];
            SpellHandlers.registerCustomImpact(id, (spell, power, caster, target, context) -> {
                try {
                    var living = Curses.living(target);
                    // Succeeds only on the server side, and only when Pestilence.tune reports a
                    // change to this caster's pestilence.
                    return new SpellHandlers.ImpactResult(living != null && !living.level().isClientSide()
                            && Pestilence.tune(living, caster.getUUID(), interval, radius), false);
                } catch (Exception e) {
                    Blightcaller.LOGGER.error("Blightcaller: {} failed", handler, e);
                    return NONE;
                }
            });
            return true;
        }
        if (handler.startsWith(LINGERING_REND)) {
            var v = values(handler, LINGERING_REND);
            if (v == null || v.length < 1) {
                Blightcaller.LOGGER.warn("Blightcaller: invalid marker '{}', expected " + LINGERING_REND + "<seconds>", handler);
                return false;
            }
            // Ticks stay fractional and are not rounded: 2.5 seconds becomes 50.0. Success means
            // extendOwn returned a positive amount.
            var ticks = v[0] * 20;
            SpellHandlers.registerCustomImpact(id, (spell, power, caster, target, context) -> {
                try {
                    var living = Curses.living(target);
                    return new SpellHandlers.ImpactResult(living != null && !living.level().isClientSide()
                            && Curses.extendOwn(living, caster.getUUID(), ticks) > 0, false);
                } catch (Exception e) {
                    Blightcaller.LOGGER.error("Blightcaller: Lingering Rend failed", e);
                    return NONE;
                }
            });
            return true;
        }
        if (handler.startsWith(SPREADING_ROT)) {
            var v = values(handler, SPREADING_ROT);
            if (v == null || v.length < 1) {
                Blightcaller.LOGGER.warn("Blightcaller: invalid marker '{}', expected " + SPREADING_ROT + "<radius>", handler);
                return false;
            }
            // The radius is handed to spreadingRot, where a radius of 0 finds no heir.
            SpellHandlers.registerCustomImpact(id, (spell, power, caster, target, context) -> {
                try {
                    return spreadingRot(caster, target, v[0]);
                } catch (Exception e) {
                    Blightcaller.LOGGER.error("Blightcaller: Spreading Rot failed", e);
                    return NONE;
                }
            });
            return true;
        }
        if (handler.startsWith(POWER_SAP)) {
            var v = values(handler, POWER_SAP);
            if (v == null || v.length < 2) {
                Blightcaller.LOGGER.warn("Blightcaller: invalid marker '{}', expected " + POWER_SAP + "<fraction>/<seconds>", handler);
                return false;
            }
            // Example: "power_sap/0.2/4" saps a fraction of 0.2 for 80 ticks. Unlike Enervation,
            // the fraction is not capped at 1 here.
            var ticks = v[1] * 20;
            SpellHandlers.registerCustomImpact(id, (spell, power, caster, target, context) -> {
                try {
                    var living = Curses.living(target);
                    return new SpellHandlers.ImpactResult(living != null && !living.level().isClientSide()
                            && Curses.sap(living, caster.getUUID(), v[0], ticks), false);
                } catch (Exception e) {
                    Blightcaller.LOGGER.error("Blightcaller: Power Sap failed", e);
                    return NONE;
                }
            });
            return true;
        }
        if (handler.startsWith(ENERVATION)) {
            var v = values(handler, ENERVATION);
            if (v == null || v.length < 1) {
                Blightcaller.LOGGER.warn("Blightcaller: invalid marker '{}', expected " + ENERVATION + "<fraction>", handler);
                return false;
            }
            SpellHandlers.registerCustomImpact(id, (spell, power, caster, target, context) -> {
                try {
                    // Capped at 1 so that the factor 1 - weakening applied to damage never turns
                    // negative. Example: 1.5 becomes 1.0, which reduces damage to zero.
                    return enervation(caster, target, Math.min(1.0, v[0]));
                } catch (Exception e) {
                    Blightcaller.LOGGER.error("Blightcaller: Enervation failed", e);
                    return NONE;
                }
            });
            return true;
        }
        // Unknown prefixes get no handler, so those impacts stay unhandled.
        return false;
    }

    /**
     * Casts plain Enfeeble under the fixed VENGEFUL_HEX id, with extend set to true.
     */
    private static SpellHandlers.ImpactResult vengefulHex(Holder<Spell> spell, SpellPower.Result power,
            LivingEntity caster, @Nullable Entity target, SpellExecution.ImpactContext context) {
        return plainEnfeeble(VENGEFUL_HEX, true, spell, power, caster, target, context);
    }

    // applies the plain Enfeeble curse and keeps the enervation of the caster's still running entry
    static SpellHandlers.ImpactResult plainEnfeeble(String handler, boolean extend, Holder<Spell> spell,
            SpellPower.Result power, LivingEntity caster, @Nullable Entity target, SpellExecution.ImpactContext context) {
        var living = Curses.living(target);
        if (living == null || living.level().isClientSide()) {
            return NONE;
        }
        var before = own(living, CurseEffects.ENFEEBLE, caster.getUUID());
        // Only an entry still running (end after the current game time) passes on its enervation;
        // an expired entry contributes 0.
        var enervation = before != null && before.end > living.level().getGameTime() ? before.enervation : 0.0;
        var result = CurseImpacts.curse(handler, 1.0, spell, power, caster, target, context, extend);
        var after = own(living, CurseEffects.ENFEEBLE, caster.getUUID());
        // Whichever entry exists after the curse gets the larger of its own enervation and the
        // earlier one, so recasting never lowers an enervation raised by the Enervation marker.
        if (after != null && enervation > 0) {
            after.enervation = Math.max(after.enervation, enervation);
        }
        return result;
    }

    // Soul Echo: when Last Rites has just detonated on a living target, apply Soulburn for the given seconds
    private static SpellHandlers.ImpactResult soulEcho(Holder<Spell> spell, SpellPower.Result power,
            LivingEntity caster, @Nullable Entity target, SpellExecution.ImpactContext context,
            double seconds, double factor) {
        // Fires only on the server, on a target that is still alive, and only in the same impact
        // where LastRites reports a detonation.
        var living = Curses.living(target);
        if (living == null || living.level().isClientSide() || living.isDeadOrDying()
                || !LastRites.detonatedNow(caster, living)) {
            return NONE;
        }
        // The base value is scaled by the impact multiplier, and the critical chance and critical
        // damage are copied unchanged.
        var echo = new SpellPower.Result(power.school(),
                power.baseValue() * CurseImpacts.multiplier(context, spell),
                power.criticalChance(), power.criticalDamage());
        // Seconds are rounded to whole ticks, so 3.5 becomes 70. Success means Curses.apply placed
        // an entry.
        return new SpellHandlers.ImpactResult(Curses.apply(living, CurseApplication.cast(CurseEffects.SOULBURN,
                caster, echo, factor, Math.round(seconds * 20), caster.getRandom())) != null, false);
    }

    // Coup de Grace: the passive's second value if the target's health fraction is below the first, else 0
    public static double coupDeGrace(@Nullable LivingEntity caster, LivingEntity target) {
        // Non-player casters get 0. The max-health check also rules out dividing by zero.
        if (!(caster instanceof Player player) || target.getMaxHealth() <= 0) {
            return 0;
        }
        var values = passiveValues(player, COUP_DE_GRACE);
        if (values == null || values.length < 2) {
            return 0;
        }
        // Example: with {0.3, 0.5}, 5 of 20 health (0.25) returns 0.5. At exactly 6 of 20 (0.3)
        // the fraction is not below the threshold, so it returns 0.
        return target.getHealth() / target.getMaxHealth() < values[0] ? values[1] : 0;
    }

    // true if the target has no entry of this caster's curse or one that ends earlier
    static boolean benefits(LivingEntity target, Holder<MobEffect> curse, @Nullable UUID caster, double end) {
        var existing = own(target, curse, caster);
        // An equal end counts as no gain, so a target already holding an entry that lasts as long
        // is passed over.
        return existing == null || existing.end < end;
    }

    // Spreading Rot: copies the caster's Soul Rot with its remaining duration to the nearest valid target
    private static SpellHandlers.ImpactResult spreadingRot(LivingEntity caster, @Nullable Entity target, double radius) {
        var source = Curses.living(target);
        // Needs a ServerLevel for the entity search and for the particles in arc, so client-side
        // calls return NONE.
        if (source == null || !(source.level() instanceof ServerLevel level)) {
            return NONE;
        }
        var curse = CurseEffects.SOUL_ROT;
        var entry = own(source, curse, caster.getUUID());
        if (entry == null) {
            return NONE;
        }
        var now = level.getGameTime();
        // Remaining time in ticks. Example: end 1000 at game time 940 leaves 60 ticks. Less than
        // one tick means nothing is spread.
        double remaining = entry.end - now;
        if (remaining < 1) {
            return NONE;
        }
        // benefits filters out candidates whose own entry from this caster already lasts until
        // entry.end or later.
        var heir = nearest(level, source, radius, caster, caster.getUUID(),
                e -> benefits(e, curse, caster.getUUID(), entry.end));
        if (heir == null) {
            return NONE;
        }
        // Carries over the source entry's power, critical values and factor, the remaining ticks,
        // and the source's current amplifier for this curse.
        var spread = new CurseApplication(curse, caster.getUUID(), entry.power, entry.critical,
                entry.criticalDamage, entry.factor, remaining, false, 0, null, true,
                Curses.amplifier(source, curse));
        var placed = Curses.apply(heir, spread);
        if (placed != null) {
            // The particle arc is drawn only when the copy was actually placed.
            arc(level, source, heir);
        }
        return new SpellHandlers.ImpactResult(placed != null, false);
    }

    // Enervation: raises the enervation of the caster's own Enfeeble entry on the target
    private static SpellHandlers.ImpactResult enervation(LivingEntity caster, @Nullable Entity target, double fraction) {
        var living = Curses.living(target);
        if (living == null || living.level().isClientSide()) {
            return NONE;
        }
        // With no Enfeeble entry from this caster there is nothing to raise, so the marker has no
        // effect.
        var entry = own(living, CurseEffects.ENFEEBLE, caster.getUUID());
        if (entry == null) {
            return NONE;
        }
        // Enervation only ever rises here; a weaker marker never lowers it. Success is reported
        // even if the value stays the same.
        entry.enervation = Math.max(entry.enervation, fraction);
        return new SpellHandlers.ImpactResult(true, false);
    }

    // reduces the damage dealt by a weakened attacker
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        try {
            // Uses the entity responsible for the damage, not the direct projectile. Attackers
            // without curse data exit early.
            if (!(event.getSource().getEntity() instanceof LivingEntity entity) || entity.level().isClientSide()
                    || !CurseData.present(entity)) {
                return;
            }
            var weakening = weakening(entity);
            if (weakening > 0) {
                // Example: a weakening of 0.4 turns 10 damage into 6.
                event.setAmount((float) (event.getAmount() * (1.0 - weakening)));
            }
        } catch (Exception e) {
            // On an exception the damage goes through unchanged.
            Blightcaller.LOGGER.error("Blightcaller: Enervation on damage failed", e);
        }
    }

    // strongest of the entity's Enfeeble enervations and active power saps, halved for resistant entities
    public static double weakening(LivingEntity entity) {
        var strongest = 0.0;
        // Takes every Enfeeble entry that Curses.entries returns, from any caster, with no time
        // check here. Power saps below count only while their end is at or after the current game
        // time.
        for (var own : Curses.entries(entity, CurseEffects.ENFEEBLE)) {
            strongest = Math.max(strongest, own.enervation);
        }
        var data = Curses.data(entity).orElse(null);
        if (data != null) {
            var now = entity.level().getGameTime();
            for (var sap : data.saps()) {
                if (sap.end() >= now) {
                    strongest = Math.max(strongest, sap.fraction());
                }
            }
        }
        // Example: an enervation of 0.3 and an active sap of 0.5 give 0.5, or 0.25 if the entity
        // is resistant.
        return EnfeebleEffect.resistant(entity) ? strongest * 0.5 : strongest;
    }

    @Nullable
    static CurseEntry own(LivingEntity target, Holder<MobEffect> curse, @Nullable UUID caster) {
        // Returns the first of this curse's entries whose caster matches. An entity without curse
        // data yields an empty list and so null.
        for (var entry : Curses.data(target).map(data -> data.entries(Curses.id(curse))).orElse(List.of())) {
            if (entry.sameCaster(caster)) {
                return entry;
            }
        }
        return null;
    }

    // nearest valid target in line of sight within the radius, enemies first
    @Nullable
    static LivingEntity nearest(ServerLevel level, LivingEntity from, double radius, @Nullable LivingEntity caster,
                                @Nullable UUID casterId, Predicate<LivingEntity> extra) {
        // A radius of zero or less returns null without searching.
        if (radius <= 0) {
            return null;
        }
        AABB box = from.getBoundingBox().inflate(radius);
        // The inflated box is a cube; the distanceTo check trims it to a sphere around the source.
        var candidates = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != from && e.distanceTo(from) <= radius && Pestilence.validTarget(e, caster, casterId)
                        && extra.test(e)));
        // Enemies sort ahead of all others, then closer before farther. A farther enemy in sight
        // therefore beats a closer non-enemy, and candidates out of sight are skipped.
        candidates.sort(Comparator.<LivingEntity>comparingInt(e -> e instanceof Enemy ? 0 : 1)
                .thenComparingDouble(e -> e.distanceToSqr(from)));
        for (var candidate : candidates) {
            if (TargetHelper.isInLineOfSight(from, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    static void arc(ServerLevel level, LivingEntity from, LivingEntity to) {
        // Both ends sit at 60% of each entity's height.
        Vec3 a = from.position().add(0, from.getBbHeight() * 0.6, 0);
        Vec3 b = to.position().add(0, to.getBbHeight() * 0.6, 0);
        var dust = new DustParticleOptions(ROT_COLOR, 1.7F);
        for (int i = 0; i <= 12; i++) {
            // Thirteen points from t = 0 to t = 1, both ends included. The lift 3.2·t·(1−t) peaks
            // at 0.8 blocks when t = 0.5.
            var t = i / 12.0;
            var p = a.lerp(b, t).add(0, 3.2 * t * (1.0 - t), 0); // raised towards the middle
            level.sendParticles(dust, p.x, p.y, p.z, 1, 0.03, 0.03, 0.03, 0);
        }
        // With a null player the sound is sent to everyone nearby; it plays at the receiving end
        // of the arc.
        level.playSound(null, b.x, b.y, b.z, SoundEvents.SLIME_SQUISH_SMALL, SoundSource.PLAYERS, 0.6F, 0.6F);
    }
}
