package com.selberio.blightcaller.compat.skilltree;

import com.selberio.blightcaller.config.BlightcallerConfig;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.puffish.skillsmod.api.Skill;
import net.puffish.skillsmod.api.SkillsAPI;

/**
 * Enforces the class lock between the Blightcaller tab and the configured class tabs, and syncs
 * its state to the client.
 *
 * <p>Only the first unlock in a tree can be refused when the other side already has unlocked
 * skills; from then on further unlocking is free.
 */
public final class ClassLock {

    /** The last state sent per player, stored without its toast. */
    private static final Map<UUID, ClassLockPayload> SENT = new HashMap<>();

    private ClassLock() {
    }

    static void init() {
        SkillsAPI.registerSkillUnlockEvent(ClassLock::onUnlock);
        // A lock in an involved tab changes the counts, so the sync is forced even when the state
        // looks the same.
        SkillsAPI.registerSkillLockEvent((player, categoryId, skillId) -> {
            if (involved(categoryId)) {
                sync(player, ClassLockPayload.TOAST_NONE, true);
            }
        });
        // Every twenty ticks; only sent when the state has changed.
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, event -> {
            // Covers changes that no skill event reports, such as a config or branch switch; the
            // comparison with SENT keeps this from sending a packet every second.
            if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) {
                sync(player, ClassLockPayload.TOAST_NONE, false);
            }
        });
        // With the entry gone, the first sync after a reconnect differs from null and is always
        // sent; the map also stops growing.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class,
                event -> SENT.remove(event.getEntity().getUUID()));
        // Clears state from a stopped server so the next server in the same process starts with
        // nothing sent.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> SENT.clear());
    }

    /** The lock stands while the tree is on its own tab. */
    public static boolean enabled() {
        // Both the config switch and the own-tab branch are needed; with the tree inside the class
        // circle no unlock is ever refused.
        return BlightcallerConfig.get(BlightcallerConfig.SKILL_TREE_CLASS_LOCK) && BranchTransition.ownTabActive();
    }

    /**
     * The configured class-lock tabs as ids; unparsable entries and the own tab are skipped.
     */
    static List<ResourceLocation> otherTabs() {
        // Keeps the configured order and drops duplicate entries.
        Set<ResourceLocation> out = new LinkedHashSet<>();
        for (String id : BlightcallerConfig.classLockTabs()) {
            ResourceLocation tab = ResourceLocation.tryParse(id);
            // The own tab is skipped so it can never block itself.
            if (tab != null && !tab.equals(SkillTab.BLIGHTCALLER_CATEGORY)) {
                out.add(tab);
            }
        }
        return List.copyOf(out);
    }

    private static boolean involved(ResourceLocation category) {
        // The config is parsed again on every call.
        return SkillTab.BLIGHTCALLER_CATEGORY.equals(category) || otherTabs().contains(category);
    }

    private static void onUnlock(ServerPlayer player, ResourceLocation category, String skill) {
        if (!involved(category)) {
            return;
        }
        int toast = ClassLockPayload.TOAST_NONE;

        // The unlock just made is already counted, so 1 means it is the first in this tab; at 2 or
        // more the tree was already entered and the unlock stands.
        if (enabled()
                && unlockedCount(player, category) == 1
                && blockedBy(player, category)) {
            Skill target = SkillsAPI.getCategory(category)
                    .flatMap(c -> c.getSkill(skill))
                    .orElse(null);

            // Only undo an unlock that really happened.
            if (target != null && target.getState(player) == Skill.State.UNLOCKED) {
                target.lock(player);
                // The toast names the tab whose unlock was refused.
                toast = SkillTab.BLIGHTCALLER_CATEGORY.equals(category)
                        ? ClassLockPayload.TOAST_BLIGHTCALLER : ClassLockPayload.TOAST_CLASS;
            }
        }

        // Every involved unlock changes the counts, so the sync is forced whether or not the
        // unlock was refused.
        sync(player, toast, true);
    }

    // region client sync

    private static boolean blockedBy(ServerPlayer player, ResourceLocation first) {
        // The Blightcaller's first unlock is blocked by any skill in any class tab; a class tab's
        // first unlock is blocked by any Blightcaller skill.
        return SkillTab.BLIGHTCALLER_CATEGORY.equals(first)
                ? otherTabs().stream().anyMatch(tab -> unlockedCount(player, tab) > 0)
                : unlockedCount(player, SkillTab.BLIGHTCALLER_CATEGORY) > 0;
    }

    /**
     * Sends the state to the client when it has changed, when forced, or when it carries a toast.
     */
    private static void sync(ServerPlayer player, int toast, boolean force) {
        boolean enabled = enabled();
        List<ResourceLocation> others = otherTabs();
        // The state is built even while the lock is off; the client reads the enabled flag.
        boolean ownBlocked = others.stream().anyMatch(tab -> unlockedCount(player, tab) > 0);
        List<ResourceLocation> blocked = unlockedCount(player, SkillTab.BLIGHTCALLER_CATEGORY) > 0
                ? others : List.of();

        ClassLockPayload payload = new ClassLockPayload(enabled, ownBlocked, blocked,
                BranchTransition.classBranchActive(), toast);

        ClassLockPayload last = SENT.get(player.getUUID());
        // The toast is an event, not state: it is always sent and never stored.
        if (force || toast != ClassLockPayload.TOAST_NONE || !payload.equals(last)) {
            // Stored without the toast so that the next tick compares state only.
            SENT.put(player.getUUID(), payload.withoutToast());
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /** Unlocked skills of a category; in other tabs the Blightcaller's own skills are not counted. */
    static long unlockedCount(ServerPlayer player, ResourceLocation category) {
        boolean own = SkillTab.BLIGHTCALLER_CATEGORY.equals(category);
        return SkillsAPI.getCategory(category)
                .map(c -> {
                    // Blightcaller skills placed in a class tab do not count for it: a tab holding
                    // only blightcaller_ skills gives 0. A missing category also gives 0.
                    return c.streamUnlockedSkills(player)
                            .filter(skill -> own || !skill.getId().startsWith("blightcaller_"))
                            .count();
                })
                .orElse(0L);
    }

    // endregion
}
