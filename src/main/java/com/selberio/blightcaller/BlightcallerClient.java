/*
 * Client-only entry point, constructed on the physical client alongside Blightcaller. It registers
 * the client config and its config screen, and it defers armor renderers to client setup. It also
 * connects the client-side effects to the payload classes that the common entry point registered.
 */
package com.selberio.blightcaller;

import com.selberio.blightcaller.client.BlightcallerArmorRenderers;
import com.selberio.blightcaller.client.CurseTooltips;
import com.selberio.blightcaller.client.SkillNodeTooltips;
import com.selberio.blightcaller.client.WeaponClient;
import com.selberio.blightcaller.client.display.CurseDisplay;
import com.selberio.blightcaller.client.fx.FxClient;
import com.selberio.blightcaller.client.fx.GravebindChains;
import com.selberio.blightcaller.client.fx.Moments;
import com.selberio.blightcaller.client.sound.SoundLayers;
import com.selberio.blightcaller.compat.skilltree.SkillTab;
import com.selberio.blightcaller.compat.skilltree.client.ClassLockClient;
import com.selberio.blightcaller.compat.skilltree.client.SkillTreeClient;
import com.selberio.blightcaller.config.BlightcallerClientConfig;
import com.selberio.blightcaller.fx.GraveWave;
import com.selberio.blightcaller.fx.MomentPackets;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = Blightcaller.MODID, dist = Dist.CLIENT)
public class BlightcallerClient {

    public BlightcallerClient(IEventBus modEventBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, BlightcallerClientConfig.SPEC);
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        // This runs at FMLClientSetupEvent, after registration, because BlightcallerArmorRenderers
        // reads the armor set fields of BlightcallerItems and logs any set that is still null.
        modEventBus.addListener(FMLClientSetupEvent.class, event -> BlightcallerArmorRenderers.register());
        CurseTooltips.register();
        SkillNodeTooltips.register();

        // Each GraveWave packet's position and radius become a chain wave in GravebindChains, and
        // MomentPackets routes its two packet kinds to Moments.onRites and Moments.onSwarm.
        GraveWave.setClientHandler(p -> GravebindChains.addWave(p.x(), p.y(), p.z(), p.radius()));
        MomentPackets.setClientHandlers(Moments::onRites, Moments::onSwarm);
        ClassLockClient.init();

        // This matches the SkillTab.enabled() gate in Blightcaller, so client skill tree setup
        // runs only when the common side wired the pack finder.
        if (SkillTab.enabled()) SkillTreeClient.init();

        FxClient.register(modEventBus);
        SoundLayers.register(modEventBus);
        CurseDisplay.register(modEventBus);
        WeaponClient.register(modEventBus);
    }
}
