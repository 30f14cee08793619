package com.selberio.blightcaller.client.sound;

import com.selberio.blightcaller.curse.CurseView;
import com.selberio.blightcaller.fx.BlightcallerSounds;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One-off sounds for curse moments, each throttled by game time:
 * - last rites: always plays
 * - curse_level: only for targets carrying one of YOUR curses, at most once per second
 * - enfeeble_sag: at most once every four ticks
 * - death: at most once every ten ticks
 * The counters record what played and what was skipped.
 */
public final class MomentSounds {
    private static final int LEVEL_GAP = 20;
    private static final int SAG_GAP = 4;
    private static final int DEATH_GAP = 10;

    /** gametime stamps — shared by all entities, not kept per entity */
    private static long lastLevel = Long.MIN_VALUE;
    private static long lastSag = Long.MIN_VALUE;
    private static long lastDeath = Long.MIN_VALUE;

    public static int bursts;
    public static int levels;
    public static int levelsSkippedNotOwn;
    public static int levelsThrottled;
    public static int sags;
    public static int deaths;
    public static int deathsThrottled;

    private MomentSounds() {
    }

    public static void ritesBurst(ClientLevel level, Vec3 at) {
        play(level, at, BlightcallerSounds.LAST_RITES_BURST);
        bursts++;
    }

    /** only your curses: a crowd of other casters must not become applause */
    public static void curseLevel(ClientLevel level, LivingEntity living, CurseView view) {
        final var mc = Minecraft.getInstance();
        // A curse on the local player itself also lands in levelsSkippedNotOwn, as does a missing
        // player.
        if (mc.player == null || living == mc.player || !hasOwn(view, mc.player.getUUID())) {
            levelsSkippedNotOwn++;
            return;
        }
        final long now = level.getGameTime();
        // The first call always plays because the stamp starts at Long.MIN_VALUE, and MIN_VALUE +
        // 20 does not overflow. If game time is earlier than the stamp (a new level with a lower
        // clock), the sound plays instead of staying muted. Example: last at 100, so 119 is
        // throttled and 120 plays.
        if (now < lastLevel + LEVEL_GAP && now >= lastLevel) {
            levelsThrottled++;
            return;
        }
        lastLevel = now;
        // The sound sits at 80% of the hitbox height, so a 1.8-block mob hears it 1.44 above its
        // feet.
        play(level, living.position().add(0.0, living.getBbHeight() * 0.8, 0.0), BlightcallerSounds.CURSE_LEVEL);
        levels++;
    }

    public static void enfeebleSag(ClientLevel level, LivingEntity living) {
        final long now = level.getGameTime();
        // This skip is not counted, unlike the level and death throttles.
        if (now < lastSag + SAG_GAP && now >= lastSag) return; // a hit flurry stays a flicker
        lastSag = now;
        play(level, living.position().add(0.0, living.getBbHeight() * 0.5, 0.0), BlightcallerSounds.ENFEEBLE_SAG);
        sags++;
    }

    public static void death(ClientLevel level, Vec3 at) {
        final long now = level.getGameTime();
        if (now < lastDeath + DEATH_GAP && now >= lastDeath) {
            deathsThrottled++;
            return;
        }
        lastDeath = now;
        play(level, at, BlightcallerSounds.DEATH);
        deaths++;
    }

    /** true when any line of the view holds an entry cast by the given player */
    public static boolean hasOwn(final @Nullable CurseView view, final @Nullable UUID player) {
        // A missing view or player never counts as own.
        if (view == null || player == null) return false;
        for (final var line : view.lines())
            if (line.of(player) != null) return true;
        return false;
    }

    /** PLAYERS source: these are your own doings */
    private static void play(ClientLevel level, Vec3 at, Holder<SoundEvent> sound) {
        level.playLocalSound(at.x, at.y, at.z, sound.value(), SoundSource.PLAYERS, 1f, 1f, false);
    }
}
