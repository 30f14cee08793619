/*
 * Hooks the pack-finder event to add the bundled skill tree folder as a built-in server data pack,
 * always enabled and placed at the top of the pack order.
 */
package com.selberio.blightcaller.compat.skilltree;

import com.selberio.blightcaller.Blightcaller;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.neoforge.event.AddPackFindersEvent;

/**
 * Adds the built-in data pack that holds the Blightcaller's own skill tab.
 */
public final class SkillTreePack {

    /** The pack's folder inside the mod's resources. */
    public static final String FOLDER = "resourcepacks/skill_tree";

    private SkillTreePack() {
    }

    /**
     * Offers the pack for server data only. It is always active, so the own tab is there
     * whenever the integration is on.
     */
    public static void onAddPackFinders(AddPackFindersEvent event) {
        // The event also fires for client resources; only the server data pass gets the finder,
        // since this folder is a data pack.
        if (event.getPackType() != PackType.SERVER_DATA) {
            return;
        }
        // TOP puts the pack above the others in the order, so its files take precedence where a
        // path is also supplied by a lower pack.
        event.addPackFinders(Blightcaller.id(FOLDER), PackType.SERVER_DATA,
                Component.literal("Blightcaller Skill Tree"), PackSource.BUILT_IN, true, Pack.Position.TOP);
    }
}
