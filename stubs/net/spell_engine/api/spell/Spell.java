// Stand-in for Spell Engine's Spell: the spell data read by Gson from data/<ns>/spell/*.json, as plain public fields.
package net.spell_engine.api.spell;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

import net.spell_engine.api.spell.fx.ParticleGroup;

import org.jetbrains.annotations.Nullable;

public class Spell {
    public enum Type {
        @SerializedName(value = "ACTIVE", alternate = {"active"}) ACTIVE,
        @SerializedName(value = "PASSIVE", alternate = {"passive"}) PASSIVE,
        @SerializedName(value = "MODIFIER", alternate = {"modifier"}) MODIFIER
    }

    /** The school id, for example "spell_power:soul". */
    @Nullable public String school;
    public Type type = Type.ACTIVE;
    /** Range in blocks. */
    public float range = 0;
    @Nullable public Active active;
    @Nullable public Passive passive;
    @Nullable public Release release;
    @Nullable public AreaImpact area_impact;
    /** Who the spell hits: "AIM" (the aimed targets, the default), "AREA" (around the caster, within range), "SELF". */
    @Nullable public String target;
    @Nullable public Deliver deliver;
    @Nullable public Cost cost;
    public List<Impact> impacts = new ArrayList<>();
    /** Modifiers that this spell (of type MODIFIER) applies to the spells matching their pattern. */
    @Nullable public List<Modifier> modifiers;

    public static class Active {
        @Nullable public Cast cast;
    }

    public static class Cast {
        /** Cast time in seconds. */
        public float duration = 0;
        /** Number of impact ticks while channelling; 0 = not channelled. */
        public int channel_ticks = 0;

        public int channelTicks() {
            return channel_ticks;
        }
    }

    /** How the impacts reach a target: "DIRECT" (the default), "PROJECTILE" or "CLOUD". */
    public static class Deliver {
        @Nullable public String type;
        /** Projectile speed in blocks per tick. */
        public float velocity = 1;
        @Nullable public Cloud cloud;
    }

    public static class Cloud {
        /** Entity type of the cloud, a SpellCloud. */
        @Nullable public String entity_type_id;
        public float time_to_live_seconds = 5;
        /** Ticks between two impacts on the entities inside. */
        public int impact_tick_interval = 20;
    }

    public static class Passive {
        @Nullable public List<Trigger> triggers;
    }

    public static class Trigger {
        /** "SPELL_CAST", "SPELL_IMPACT" (the target is the one hit) or "DAMAGE_TAKEN" (the target is the attacker). */
        @Nullable public String type;
        /** Id or pattern of the active spells that trigger it; null = any. */
        @Nullable public String spell;
        public float chance = 1;
        @Nullable public List<TargetCondition> target_conditions;
    }

    public static class Release {
        @Nullable public Visuals visuals;
    }

    public static class Visuals {
        @Nullable public String animation;
        @Nullable public List<ParticleGroup> particles;
    }

    public static class AreaImpact {
        public float radius = 1;
    }

    public static class Cost {
        @Nullable public Cooldown cooldown;
    }

    public static class Cooldown {
        /** Cooldown in seconds. */
        public float duration = 0;
    }

    public static class TargetCondition {
        @Nullable public String entity_predicate_id;
        @Nullable public String entity_predicate_param;
    }

    public static class Impact {
        @Nullable public Action action;
        @Nullable public List<TargetModifier> target_modifiers;

        public static class Action {
            public enum Type {
                @SerializedName(value = "DAMAGE", alternate = {"damage"}) DAMAGE,
                @SerializedName(value = "HEAL", alternate = {"heal"}) HEAL,
                @SerializedName(value = "STATUS_EFFECT", alternate = {"status_effect"}) STATUS_EFFECT,
                @SerializedName(value = "CUSTOM", alternate = {"custom"}) CUSTOM
            }

            @Nullable public Type type;
            @Nullable public Damage damage;
            @Nullable public StatusEffect status_effect;
            @Nullable public Custom custom;

            public static class Damage {
                public float spell_power_coefficient = 1;
            }

            public static class StatusEffect {
                @Nullable public String effect_id;
                public int amplifier = 0;
                /** Upper bound of the amplifier; 0 = no cap. */
                public int amplifier_cap = 0;
                /** Duration in seconds. */
                public float duration = 10;
                /** Set when the impact removes effects instead of applying one. */
                @Nullable public Remove remove;

                public static class Remove {
                    @Nullable public String id;
                }
            }

            public static class Custom {
                @Nullable public String handler;
            }
        }

        public static class TargetModifier {
            public enum Execute {
                @SerializedName(value = "PASS", alternate = {"pass"}) PASS,
                @SerializedName(value = "ALLOW", alternate = {"allow"}) ALLOW,
                @SerializedName(value = "DENY", alternate = {"deny"}) DENY
            }

            /** PASS only modifies power, ALLOW requires a match, DENY forbids the impact on a match. */
            public Execute execute = Execute.PASS;
            @Nullable public List<TargetCondition> conditions;
            @Nullable public ImpactModifier modifier;
        }
    }

    public static class ImpactModifier {
        /** Added to the power multiplier of 1, so 0.2 is +20%. */
        public float power_multiplier = 0;
    }

    public static class Modifier {
        /** Id of the spells this applies to, or a regular expression over spell ids. */
        @Nullable public String spell_pattern;
        public float range_add = 0;
        public int effect_amplifier_add = 0;
        public int effect_amplifier_cap_add = 0;
        /** Seconds added to status effect durations. */
        public float effect_duration_add = 0;
        @Nullable public ImpactModifier power_modifier;
        @Nullable public AreaImpact replacing_area_impact;
        /** Impacts added to the spell. */
        @Nullable public List<Impact> impacts;
    }
}
