package com.selberio.blightcaller.curse;

import com.selberio.blightcaller.Blightcaller;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The curse status effects of this mod and the tags that group them.
 *
 * <p>A curse effect carries {@link CurseEntry entries}; the entries, not the effect itself,
 * hold the damage over time. Spells apply them through the {@code blightcaller:curse/<factor>}
 * impact handler, see {@link CurseImpacts}.
 */
public final class CurseEffects {
    // ==== Colours of the curse effects ====
    /** Soulburn. */
    public static final int VIOLET = 0x8A5BE0;

    /** Soul Rot. */
    public static final int ROT_GREEN = 0x7FB24A;

    /** Enfeeble. */
    public static final int ASH_VIOLET = 0x7D7088;

    /** Gravebind. */
    public static final int GRAVE_PALE = 0xB8A9D9;

    /** Soul Rend. */
    public static final int SOUL_CYAN = 0x2DD4DA;

    /** Pestilence. */
    public static final int PLAGUE_OLIVE = 0xA8B53A;

    // ==== Tags ====
    /** All curse effects. */
    public static final TagKey<MobEffect> CURSES = TagKey.create(Registries.MOB_EFFECT, Blightcaller.id("curses"));

    /** Entity types that resist curses. */
    public static final TagKey<EntityType<?>> CURSE_RESISTANT = TagKey.create(Registries.ENTITY_TYPE, Blightcaller.id("curse_resistant"));

    /** Entity types that are immune to curses. */
    public static final TagKey<EntityType<?>> CURSE_IMMUNE = TagKey.create(Registries.ENTITY_TYPE, Blightcaller.id("curse_immune"));

    /**
     * Curse effects register under the "blightcaller" namespace. The holders below only resolve
     * once register(modBus) has been called and the registry event has fired.
     */
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "blightcaller");

    // ==== The six curses ====
    public static final DeferredHolder<MobEffect, MobEffect> SOULBURN = EFFECTS.register("soulburn", () -> new CurseEffect(VIOLET));

    public static final DeferredHolder<MobEffect, MobEffect> SOUL_ROT = EFFECTS.register("soul_rot", () -> new CurseEffect(ROT_GREEN));

    public static final DeferredHolder<MobEffect, MobEffect> ENFEEBLE = EFFECTS.register("enfeeble", () -> new EnfeebleEffect(ASH_VIOLET));

    public static final DeferredHolder<MobEffect, MobEffect> GRAVEBIND = EFFECTS.register("gravebind", () -> new GravebindEffect(GRAVE_PALE));

    public static final DeferredHolder<MobEffect, MobEffect> SOUL_REND = EFFECTS.register("soul_rend", () -> new CurseEffect(SOUL_CYAN, false));

    public static final DeferredHolder<MobEffect, MobEffect> PESTILENCE = EFFECTS.register("pestilence", () -> new PestilenceEffect(PLAGUE_OLIVE));

    /**
     * Holds only constants and the register, so it is never instantiated.
     */
    private CurseEffects() {}

    /**
     * Registers the curse effect register on the mod event bus.
     */
    public static void register(IEventBus modBus) {
        // This must run while the mod is being constructed, before registries freeze. Otherwise
        // none of the holders above is ever bound.
        EFFECTS.register(modBus);
    }
}
