package com.selberio.blightcaller.compat.skilltree;

import com.selberio.blightcaller.Blightcaller;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.puffish.skillsmod.api.Category;
import net.puffish.skillsmod.api.Experience;
import net.puffish.skillsmod.api.SkillsAPI;

/**
 * Moves Blightcaller skill unlocks between the class tree, its own tab and the weapon category
 * when the active layout changes. It runs on login and after a full datapack reload.
 */
public final class BranchTransition {

	private static final String LAST_VARIANT = "blightcaller_skill_variant";

	static void init() {
		// LOW priority lets normal-priority listeners run first.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOW, PlayerEvent.PlayerLoggedInEvent.class, event -> {
			if (event.getEntity() instanceof ServerPlayer player) safeRun(player);
		});
		// After a full datapack reload, every online player is checked again.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOW, OnDatapackSyncEvent.class, event -> {
			// A sync for one joining player carries that player, who is handled by the login
			// listener. Only a full reload has no player.
			if (event.getPlayer() != null) return;
			event.getPlayerList().getPlayers().forEach(BranchTransition::safeRun);
		});
	}

	/** Runs the transition for one player, logging instead of propagating failures. */
	private static void safeRun(ServerPlayer player) {
		try {
			run(player);
		} catch (Exception exception) {
			Blightcaller.LOGGER.error("Blightcaller: moving the skill nodes of {} failed",
					player.getGameProfile().getName(), exception);
		}
	}

	private BranchTransition() {}

	/** The class branch is active when the class category contains the branch's root skill. */
	public static boolean classBranchActive() {
		return SkillsAPI.getCategory(SkillTab.CLASS_CATEGORY)
				.flatMap(category -> category.getSkill("blightcaller_root"))
				.isPresent();
	}

	/** Our own tab is active when its category is loaded. */
	public static boolean ownTabActive() {
		return SkillsAPI.getCategory(SkillTab.BLIGHTCALLER_CATEGORY).isPresent();
	}

	public static void run(ServerPlayer player) {
		boolean classActive = classBranchActive();
		boolean ownActive = ownTabActive();
		// Edits go to this exported copy, which is imported back only if something was removed.
		CompoundTag data = new CompoundTag();
		SkillsAPI.exportPlayerData(player, data);
		CompoundTag categories = data.getCompound("categories");

		// Weapon-blight unlocks are removed when the weapon category exists but no longer holds
		// the weapon-blight root and the weapon variant is off.
		int ownRemoved = 0;
		int classRemoved = 0;
		int conflictRemoved = 0;
		int weaponRemoved = 0;
		boolean weaponStockActive = SkillsAPI.getCategory(SkillTab.WEAPON_CATEGORY).isPresent()
				&& SkillsAPI.getCategory(SkillTab.WEAPON_CATEGORY)
				.flatMap(c -> c.getSkill("blightcaller_weapon_blight_root")).isPresent();
		if (SkillsAPI.getCategory(SkillTab.WEAPON_CATEGORY).isPresent()
				&& !weaponStockActive
				&& !SkillTreeVariant.weapon().on()) {
			weaponRemoved = strip(categories, SkillTab.WEAPON_CATEGORY.toString(), "blightcaller_weapon_blight_");
		}

		if (classActive && !ownActive) {
			// The class branch is active: clear our own tab's unlocks, and if the class tree holds
			// both our nodes and others, drop our nodes from it.
			ownRemoved = strip(categories, SkillTab.BLIGHTCALLER_CATEGORY.toString(), null);
			// Class-tree nodes are dropped only when the class tree holds both Blightcaller and
			// other unlocks.
			if (has(categories, SkillTab.CLASS_CATEGORY.toString(), true)
					&& has(categories, SkillTab.CLASS_CATEGORY.toString(), false)) {
				conflictRemoved = strip(categories, SkillTab.CLASS_CATEGORY.toString(), "blightcaller_");
			}
		} else if (ownActive && !classActive && !SkillTreeVariant.choose().classTree()) {
			// Our own tab is active: drop our nodes from the class tree unless the class-tree
			// variant is chosen.
			classRemoved = strip(categories, SkillTab.CLASS_CATEGORY.toString(), "blightcaller_");
		}
		if (ownRemoved + classRemoved + conflictRemoved + weaponRemoved > 0) {
			SkillsAPI.importPlayerData(player, data);
			message(player, "moved.class", ownRemoved);
			message(player, "moved.own", classRemoved);
			message(player, "moved.conflict", conflictRemoved);
			message(player, "moved.weapon", weaponRemoved);
		}
		// When both or neither layout is active, the stored variant is left as it was. The next
		// real switch then compares against the last active layout.
		if (classActive == ownActive) return;

		// On switching to our own tab, its experience is raised to the class tree's total;
		// on the first switch only if our own tab has none yet.
		CompoundTag persistent = player.getPersistentData();
		// getString yields an empty string when the key is absent, which marks the first handoff.
		String last = persistent.getString(LAST_VARIANT);
		if (ownActive && !"own".equals(last)) {
			takeOverExperience(player, last.isEmpty());
		}
		// Written on every switch, so experience is only taken over when entering the own tab from
		// another state.
		persistent.putString(LAST_VARIANT, classActive ? "class" : "own");
	}

	private static void message(ServerPlayer player, String key, int count) {
		if (count > 0) {
			player.sendSystemMessage(Component.translatable("skill.blightcaller." + key, count));
		}
	}

	/** Whether the category has an unlocked skill whose id does (or does not) start with our prefix. */
	private static boolean has(CompoundTag categories, String categoryId, boolean ourOnes) {
		if (!categories.contains(categoryId, Tag.TAG_COMPOUND)) return false;
		for (Tag id : categories.getCompound(categoryId).getList("unlocked_skills", Tag.TAG_STRING)) {
			if (id.getAsString().startsWith("blightcaller_") == ourOnes) return true;
		}
		return false;
	}

	private static void takeOverExperience(ServerPlayer player, boolean firstHandoff) {
		Experience own = SkillsAPI.getCategory(SkillTab.BLIGHTCALLER_CATEGORY)
				.flatMap(Category::getExperience).orElse(null);
		Experience classTree = SkillsAPI.getCategory(SkillTab.CLASS_CATEGORY)
				.flatMap(Category::getExperience).orElse(null);
		if (own == null || classTree == null) return;
		int ownTotal = own.getTotal(player);
		int classTotal = classTree.getTotal(player);
		// With ownTotal 50 and classTotal 200, a later switch raises own to 200. On the first
		// handoff it is raised only if own is still 0. It is never lowered.
		if (ownTotal < classTotal && (!firstHandoff || ownTotal == 0)) {
			own.setTotal(player, classTotal);
		}
	}

	/**
	 * Removes the category's unlocked skills starting with the prefix, or all of them when the
	 * prefix is null; returns how many went.
	 */
	private static int strip(CompoundTag categories, String categoryId, String ourPrefix) {
		if (!categories.contains(categoryId, Tag.TAG_COMPOUND)) return 0;
		CompoundTag category = categories.getCompound(categoryId);
		ListTag kept = new ListTag();
		int removed = 0;
		for (Tag id : category.getList("unlocked_skills", Tag.TAG_STRING)) {
			String skill = id.getAsString();
			// A null prefix removes every unlock in the category.
			if (ourPrefix == null || skill.startsWith(ourPrefix)) removed++;
			else kept.add(StringTag.valueOf(skill));
		}
		// The category compound belongs to the exported data, so the caller's import picks up this
		// list.
		category.put("unlocked_skills", kept);
		return removed;
	}
}
