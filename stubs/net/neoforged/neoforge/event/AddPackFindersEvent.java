// Stand-in for NeoForge's AddPackFindersEvent: mods offer built-in packs from their resources for one pack type.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final List<Pack> packs = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public PackType getPackType() {
        return packType;
    }

    /**
     * Offers the folder {@code packLocation.getPath()} inside mod {@code packLocation.getNamespace()}'s
     * resources as a pack; ignored when {@code packType} is not the type this event collects.
     */
    public void addPackFinders(ResourceLocation packLocation, PackType packType, Component packNameDisplay,
            PackSource packSource, boolean alwaysActive, Pack.Position packPosition) {
        if (packType == this.packType) {
            packs.add(new Pack(packLocation, packType, packNameDisplay, packSource, alwaysActive, packPosition));
        }
    }

    /** Loader plumbing: the packs offered so far. */
    public List<Pack> getPacks() {
        return List.copyOf(packs);
    }
}
