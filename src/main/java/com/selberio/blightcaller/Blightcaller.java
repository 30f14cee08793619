/*
 * Mod entry point that NeoForge constructs with the mod event bus and container. It registers the
 * server config, hands the mod bus to the attribute, curse effect, curse data, particle and sound
 * classes, and queues item, trinket and weapon-passive registration on RegisterEvent. It then runs
 * the static setup of the curse systems and declares network payloads on
 * RegisterPayloadHandlersEvent; the client-side handlers for those payloads come from
 * BlightcallerClient. Skill tree support is wired only when SkillTab.enabled() is true, and
 * commands and villager trades are hooked on the game bus rather than the mod bus.
 */
package com.selberio.blightcaller;

import com.selberio.blightcaller.attribute.BlightcallerAttributes;
import com.selberio.blightcaller.command.BlightcallerCommands;
import com.selberio.blightcaller.compat.WizardMerchantTrades;
import com.selberio.blightcaller.compat.skilltree.ClassLockPayload;
import com.selberio.blightcaller.compat.skilltree.SkillTab;
import com.selberio.blightcaller.compat.skilltree.SkillTreeCompat;
import com.selberio.blightcaller.compat.skilltree.SkillTreePack;
import com.selberio.blightcaller.config.BlightcallerConfig;
import com.selberio.blightcaller.curse.Blightbloom;
import com.selberio.blightcaller.curse.CurseData;
import com.selberio.blightcaller.curse.CurseEffects;
import com.selberio.blightcaller.curse.CurseEvents;
import com.selberio.blightcaller.curse.CurseImpacts;
import com.selberio.blightcaller.curse.CursePredicates;
import com.selberio.blightcaller.curse.InfectiousCurses;
import com.selberio.blightcaller.curse.LastRites;
import com.selberio.blightcaller.curse.Pestilence;
import com.selberio.blightcaller.curse.SkillMarkers;
import com.selberio.blightcaller.curse.SoulMigration;
import com.selberio.blightcaller.curse.WailingScream;
import com.selberio.blightcaller.fx.BlightcallerParticles;
import com.selberio.blightcaller.fx.BlightcallerSounds;
import com.selberio.blightcaller.fx.GraveWave;
import com.selberio.blightcaller.fx.MomentPackets;
import com.selberio.blightcaller.item.BlightcallerItems;
import com.selberio.blightcaller.trinket.BlightcallerTrinkets;
import com.selberio.blightcaller.weapon.WeaponPassives;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;

@Mod("blightcaller")
public class Blightcaller {

    public static final String MODID = "blightcaller";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Blightcaller(IEventBus modEventBus, ModContainer modContainer) {
        // SERVER config values are loaded per world, so reads through BlightcallerConfig.get, such
        // as the cap in BlightcallerAttributes.curseDurationBonus, only see them while a server is
        // running.
        modContainer.registerConfig(ModConfig.Type.SERVER, BlightcallerConfig.SPEC);

        // These take the mod bus so that their deferred registers, such as
        // BlightcallerAttributes.ATTRIBUTES, attach to the registry phase.
        BlightcallerAttributes.register(modEventBus);
        CurseEffects.register(modEventBus);
        CurseData.register(modEventBus);
        BlightcallerParticles.register(modEventBus);
        BlightcallerSounds.register(modEventBus);

        BlightcallerItems.init();
        BlightcallerTrinkets.init();
        // RegisterEvent fires once per registry, so each of these listeners runs several times
        // during startup, always after the init calls in this constructor.
        modEventBus.addListener(RegisterEvent.class, BlightcallerItems::onRegister);
        modEventBus.addListener(RegisterEvent.class, BlightcallerTrinkets::onRegister);
        modEventBus.addListener(RegisterEvent.class, WeaponPassives::onRegister);
        WeaponPassives.init();
        CurseEvents.register();
        CurseImpacts.register();
        CursePredicates.register();
        Pestilence.register();
        LastRites.register();
        SkillMarkers.register();
        SoulMigration.register();
        Blightbloom.register();
        InfectiousCurses.register();
        WailingScream.register();

        // Payload types are declared here on both sides, and BlightcallerClient later plugs in the
        // client handlers for GraveWave and MomentPackets.
        modEventBus.addListener(RegisterPayloadHandlersEvent.class, ClassLockPayload::register);

        modEventBus.addListener(RegisterPayloadHandlersEvent.class, GraveWave::register);
        GraveWave.init();

        modEventBus.addListener(RegisterPayloadHandlersEvent.class, MomentPackets::register);

        // The same SkillTab.enabled() check gates SkillTreeClient.init in BlightcallerClient.
        if (SkillTab.enabled()) {
            modEventBus.addListener(AddPackFindersEvent.class, SkillTreePack::onAddPackFinders);
            SkillTreeCompat.init();
        }

        // Command registration and villager trade events fire on NeoForge.EVENT_BUS, not on the
        // mod bus passed to this constructor.
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, BlightcallerCommands::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(VillagerTradesEvent.class, WizardMerchantTrades::onVillagerTrades);

        LOGGER.info("Blightcaller {} loaded", modContainer.getModInfo().getVersion());
    }

    /**
     * Builds a location in this mod's namespace, so id("geo/blightcaller_robe.geo.json") gives
     * blightcaller:geo/blightcaller_robe.geo.json.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
