/*
 * Hooks client-side effect handlers onto the mod bus and the NeoForge game bus, then fans each
 * event out to the effect classes in a fixed order. Client ticks, client-side living-entity ticks
 * and the after-translucent-blocks render stage each run their calls inside try blocks, so a throw
 * reaches warn instead of leaving the handler. warn shares one set of failure keys across all
 * handlers, so each distinct failure is logged at most once, for up to 20 distinct failures.
 */
package com.selberio.blightcaller.client.fx;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.client.CurseParticles;
import com.selberio.blightcaller.client.display.CurseDisplay;
import com.selberio.blightcaller.curse.CurseEffects;
import com.selberio.blightcaller.curse.CurseView;
import com.selberio.blightcaller.fx.BlightcallerParticles;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Client-only effect plumbing (particle registration, curse visuals). */
public final class FxClient {
    private FxClient() {}

    /**
     * The particle and model listeners go on the bus passed in, while the render and tick
     * listeners go on the NeoForge game bus, so one call wires up both kinds.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(RegisterParticleProvidersEvent.class, FxClient::onRegisterParticles);
        modBus.addListener(ModelEvent.RegisterAdditional.class, ChainLinks::registerModels);
        modBus.addListener(ModelEvent.BakingCompleted.class, ChainLinks::onBakingCompleted);
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, FxClient::onRender);
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, FxClient::onEntityTick);
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, FxClient::onClientTick);
    }

    private static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        // GRAVE_WAVE is registered with its own provider instead of a sprite set, unlike every
        // other particle type here.
        event.registerSpecial(BlightcallerParticles.GRAVE_WAVE.get(), new GraveWaveParticle.Provider());
        // One particle class, one kind per type.
        event.registerSpriteSet(BlightcallerParticles.ROT_SMOKE.get(), s -> BlightParticle.provider(BlightParticle.Kind.ROT_SMOKE, s));
        event.registerSpriteSet(BlightcallerParticles.ROT_DRIP.get(), s -> BlightParticle.provider(BlightParticle.Kind.ROT_DRIP, s));
        event.registerSpriteSet(BlightcallerParticles.SPORE.get(), s -> BlightParticle.provider(BlightParticle.Kind.SPORE, s));
        event.registerSpriteSet(BlightcallerParticles.HEX_EMBER.get(), s -> BlightParticle.provider(BlightParticle.Kind.HEX_EMBER, s));
        event.registerSpriteSet(BlightcallerParticles.HEX_SKULL.get(), s -> BlightParticle.provider(BlightParticle.Kind.HEX_SKULL, s));
        event.registerSpriteSet(BlightcallerParticles.RUNE.get(), s -> BlightParticle.provider(BlightParticle.Kind.RUNE, s));
        event.registerSpriteSet(BlightcallerParticles.BURNING_SKULL.get(), s -> BlightParticle.provider(BlightParticle.Kind.BURNING_SKULL, s));
        event.registerSpriteSet(BlightcallerParticles.SOUL_SHRED.get(), s -> BlightParticle.provider(BlightParticle.Kind.SOUL_SHRED, s));
        event.registerSpriteSet(BlightcallerParticles.ROT_STAIN.get(), s -> BlightParticle.provider(BlightParticle.Kind.ROT_STAIN, s));
        event.registerSpriteSet(BlightcallerParticles.ROT_RING.get(), s -> BlightParticle.provider(BlightParticle.Kind.ROT_RING, s));
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // All five ticks share one try, so a throw in any of them skips the ones after it for that
        // tick only; the next client tick runs them all again.
        try {
            CurseParticles.clientTick();
            Moments.clientTick();
            DrainSoulBeam.tick();
            BlightBurstFx.tick();
            SetFx.clientTick();
        } catch (Exception e) {
            warn(e);
        }
    }

    private static void onEntityTick(EntityTickEvent.Post event) {
        // Only living entities are handled, and only when their level is the client side;
        // server-side entity ticks return at once.
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        if (!living.level().isClientSide()) return;
        // One lookup feeds both ticks below.
        var view = CurseView.of(living).orElse(null);
        // Isolated from the particle tick: a throw in one must not take down the other.
        try {
            // Runs even for dead or uncursed entities, and view may be null here when the entity
            // has no curse view.
            Moments.entityTick(living, view);
        } catch (Exception e) {
            warn(e);
        }
        // Dead entities, entities without a view, and views with no curse lines get no chains or
        // particles, but Moments above has already ticked.
        if (!living.isAlive() || view == null || view.lines().isEmpty()) return;
        try {
            // Chain dust for each gravebind line.
            for (var line : view.lines())
                if (line.curse().value() == CurseEffects.GRAVEBIND.value())
                    GravebindChains.dust(living, line);
            // Runs after the chain dust in the same try, so a throw from GravebindChains.dust
            // skips the particle tick for this entity on this tick.
            CurseParticles.tick(living, view);
        } catch (Exception e) {
            warn(e);
        }
    }

    private static void onRender(RenderLevelStageEvent event) {
        // Every other stage returns here, so all effects draw once per frame at this stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Called outside the try, so it advances even on frames where a later draw throws.
        HandTip.nextFrame();

        try {
            float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            Camera camera = event.getCamera();
            Vec3 cam = camera.getPosition();
            var pose = event.getPoseStack().last();
            // The shared buffer source every effect below draws into.
            var buffers = mc.renderBuffers().bufferSource();

            // Curse displays draw in two passes, before and after the other effects.
            CurseDisplay.renderLevel(pose, cam, event.getFrustum(), buffers, partialTick, false);
            GravebindChains.render(pose, cam, event.getFrustum(), buffers, partialTick);
            DrainSoulBeam.render(pose, cam, camera, event.getProjectionMatrix(), buffers, partialTick);
            BlightBurstFx.render(pose, cam, camera, event.getFrustum(), buffers, partialTick);
            Moments.render(pose, cam, buffers, partialTick);
            CastFx.render(camera, event.getProjectionMatrix(), partialTick);
            CurseDisplay.renderLevel(pose, cam, event.getFrustum(), buffers, partialTick, true);
        } catch (Exception e) {
            // Visual-only: a failure here must never take rendering down with it.
            warn(e);
        }
    }

    /**
     * Keys of failures already logged; entries are never removed, so the 20-key cap holds for the
     * whole session.
     */
    private static final Set<String> WARNED = new HashSet<>();

    private static void warn(Exception e) {
        // Once per DISTINCT failure, not once total: a one-shot would hide the
        // *new* bug forever behind the first one. Capped, so a per-frame throw
        // cannot fill the log.
        var trace = e.getStackTrace();
        // The key is the exception's class name plus "@" and its top stack frame, so the same
        // exception type thrown from the same frame on every frame yields one key and one log
        // line; an exception with an empty trace is keyed by its class name alone.
        String key = e.getClass().getName() + (trace.length > 0 ? "@" + trace[0] : "");
        // The size check comes first, so once 20 keys are stored add is never reached and no new
        // failure is logged.
        if (WARNED.size() < 20 && WARNED.add(key))
            Blightcaller.LOGGER.error("Blightcaller: curse visuals failed (reported once)", e);
    }
}
