// Stand-in for the Wizards mod: only its Wizard Merchant villager profession, wizards:wizard_merchant.
package net.wizards;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Set up by the launcher when the mod runs, like the real mod's constructor. */
public final class WizardsMod {
    private WizardsMod() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(RegisterEvent.class, event -> event.register(Registries.VILLAGER_PROFESSION,
                ResourceLocation.fromNamespaceAndPath("wizards", "wizard_merchant"), () -> new VillagerProfession("wizard_merchant")));
    }
}
