// Stand-in for the game's client half (Minecraft with NeoForge's client hooks), run beside the server in one process.
package launcher;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.selberio.blightcaller.BlightcallerClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import net.rpg_foundation.armor_api.client.ArmorRenderers;
import net.rpg_foundation.armor_api.client.GeoArmorRenderer;
import net.spell_engine.entity.SpellProjectile;
import net.spell_engine.internals.casting.SpellCast;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.StreamServerDataProvider;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.ui.IElement;
import snownee.jade.impl.Tooltip;
import snownee.jade.impl.WailaRegistration;

/**
 * Client mode: constructs the mod's client class, fires the client loading events, keeps a client
 * level with a twin of each server entity, and each tick runs the client tick and one recorded frame.
 */
final class Client {
    /**
     * What one frame drew: vertices per render type (in the level also the lowest vertex alpha), GUI sprites and text,
     * live particles and new sounds.
     */
    record Frame(long number, long gameTime, Map<String, Integer> level, Map<String, Integer> levelAlpha, Map<String, Integer> gui,
                 List<String> blits, List<String> text, Map<String, Integer> particles, List<String> sounds) {}

    final Minecraft mc = Minecraft.getInstance();
    /** Jade's registrations and plugin settings, when Jade runs. */
    final WailaRegistration jade = new WailaRegistration();
    private final IEventBus modBus;
    private final ModContainer container;
    private Path configDir;
    private ServerLevel serverLevel;
    private Frame last;
    private long frames;
    private int soundsSeen;
    /** The game time the client took the local player's cast on. */
    private long castTaken;
    private final List<ResourceManagerReloadListener> reloadListeners = new ArrayList<>();

    /** The game's own particle of a type: a quad with the type's sprite, moving at its speed until its lifetime ends. */
    private static final class PlainParticle extends TextureSheetParticle {
        PlainParticle(ParticleOptions options, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            super(level, x, y, z);
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            setSprite(Minecraft.getInstance().particleEngine.textureAtlas.getSprite(BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType())));
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    /** Right after the mod's common class: constructs its client class on the same mod bus. */
    Client(IEventBus modBus, ModContainer container) {
        this.modBus = modBus;
        this.container = container;
        new BlightcallerClient(modBus, container);
    }

    /**
     * The CLIENT config, then client setup, particle providers (a plain particle for each type the mods give none),
     * entity renderers, models, reload listeners run on the resources (the classpath, then each folder of
     * {@code <game dir>/resourcepacks} holding a pack.mcmeta, by name), Jade.
     */
    void load(Path gameDir) throws IOException {
        configDir = gameDir.resolve("config");
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.CLIENT) config.load(configDir);
        }
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        // Every particle type first gets PlainParticle, and the mods' providers registered next
        // replace it, so a type with no provider still spawns a particle, where the game's
        // particle engine spawns none for such a type.
        for (ParticleType<?> type : BuiltInRegistries.PARTICLE_TYPE) mc.particleEngine.register((ParticleType) type, (ParticleProvider) PlainParticle::new);
        RegisterParticleProvidersEvent particles = modBus.post(new RegisterParticleProvidersEvent());
        particles.getSpecial().forEach((type, provider) -> mc.particleEngine.register((ParticleType) type, (ParticleProvider) provider));
        particles.getSpriteSets().forEach((type, sprites) -> mc.particleEngine.register((ParticleType) type, sprites));
        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        renderers.getRenderers().forEach((type, provider) -> mc.entityRenderDispatcher.register((EntityType) type, (EntityRendererProvider) provider));
        for (var model : modBus.post(new ModelEvent.RegisterAdditional()).getModels()) {
            mc.getModelManager().bake(model, mc.getResourceManager());
        }
        modBus.post(new ModelEvent.BakingCompleted());
        reloadListeners.add(mc.getLanguageManager());
        reloadListeners.addAll(modBus.post(new RegisterClientReloadListenersEvent()).getListeners());
        List<Path> packs = new ArrayList<>();
        Path packDir = gameDir.resolve("resourcepacks");
        if (Files.isDirectory(packDir)) {
            try (Stream<Path> dirs = Files.list(packDir)) {
                dirs.filter(dir -> Files.isRegularFile(dir.resolve("pack.mcmeta"))).sorted().forEach(packs::add);
            }
        }
        // Every folder found is used, in name order, whether or not it was enabled, unlike the
        // game, which loads only the resource packs selected in its options.
        mc.resourceManager = new Minecraft.Packs(packs);
        reloadResources();
        if (ModList.get().isLoaded("jade")) {
            for (IWailaPlugin plugin : jadePlugins()) {
                plugin.register(jade);
                plugin.registerClient(jade);
            }
        }
    }

    /** Every reload listener (the language first, then the mods') reads the resources again. */
    void reloadResources() {
        reloadListeners.forEach(listener -> listener.onResourceManagerReload(mc.getResourceManager()));
    }

    /** The mod's classes (com/selberio on the classpath) marked {@link WailaPlugin} whose mod is loaded, as Jade finds them. */
    private static List<IWailaPlugin> jadePlugins() throws IOException {
        List<IWailaPlugin> plugins = new ArrayList<>();
        try {
            for (Path root : DataPacks.roots("com/selberio")) {
                List<Path> classes;
                try (Stream<Path> files = Files.walk(root)) {
                    classes = files.filter(f -> f.toString().endsWith(".class")).toList();
                }
                for (Path file : classes) {
                    if (!new String(Files.readAllBytes(file), java.nio.charset.StandardCharsets.ISO_8859_1).contains("Lsnownee/jade/api/WailaPlugin;")) continue;
                    String name = "com/selberio/" + root.relativize(file).toString().replace('\\', '/');
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'));
                    WailaPlugin mark = type.getAnnotation(WailaPlugin.class);
                    if (mark != null && (mark.value().isEmpty() || ModList.get().isLoaded(mark.value()))) {
                        plugins.add((IWailaPlugin) type.getDeclaredConstructor().newInstance());
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException("Jade plugins could not be read", e);
        }
        return plugins;
    }

    /** The local player joins: a client level with the twins, the login event, then the first frame (it places the camera). */
    void login(ServerLevel level, ServerPlayer player) {
        serverLevel = level;
        mc.level = new ClientLevel(level.registryAccess());
        LocalPlayer local = new LocalPlayer(mc.level);
        local.setId(player.getId());
        local.setUUID(player.getUUID());
        mc.player = local;
        sync();
        // Payloads for the local player go to mc.execute instead of across a network connection;
        // one sent to any other player is dropped.
        PacketDistributor.connection = (target, handling) -> {
            if (target.getId() == local.getId()) mc.execute(() -> handling.accept(new Received(local)));
        };
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(local));
        frame();
    }

    void logout() {
        PacketDistributor.connection = (target, handling) -> {};
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
        mc.level = null;
        mc.player = null;
    }

    /** A payload's context on the client: the local player; its handler already runs on the client thread. */
    private record Received(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return CompletableFuture.runAsync(task, Runnable::run);
        }
    }

    /** After each server tick: the twins catch up, then the client runs the payloads and tasks queued for it and ticks, then one frame is drawn. */
    void tick() {
        sync();
        mc.runTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        for (Entity entity : mc.level.entitiesForRendering()) {
            // Only tickCount, hurtTime and the tick events advance here: Entity.tick is never
            // called, so no movement, animation or AI runs on the client as it does in the game's
            // client level.
            entity.tickCount++;
            if (entity instanceof LivingEntity living && living.hurtTime > 0) living.hurtTime--;
            if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            }
        }
        mc.particleEngine.tick();
        mc.getSoundManager().tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        frame();
    }

    /** The server's entities as the client sees them: added, updated and removed. */
    private void sync() {
        ClientLevel level = mc.level;
        level.setGameTime(serverLevel.getGameTime());
        Set<Integer> seen = new HashSet<>();
        for (Entity source : serverLevel.getAllEntities()) {
            if (source.isRemoved()) continue;
            Entity twin = level.getEntity(source.getId());
            if (twin == null) {
                twin = source.getId() == mc.player.getId() ? mc.player : source.getType().create(level);
                if (twin == null) continue;
                twin.setId(source.getId());
                twin.setUUID(source.getUUID());
                twin.setPos(source.position());
                twin.setOldPosAndRot();
                level.addEntity(twin);
            }
            seen.add(twin.getId());
            // The local player is copied too, so its position and rotation follow the server every
            // tick, whereas in the game the client moves its own player and reports it to the
            // server.
            copy(source, twin);
        }
        for (Entity twin : level.entitiesForRendering()) {
            if (!seen.contains(twin.getId())) {
                twin.remove(Entity.RemovalReason.DISCARDED);
                level.removeEntity(twin.getId());
            }
        }
        // The local player's cast is the client's own, begun in the client's tick after the press: it lasts from there
        // through its cast time and at least the tick after, as the server's lasts from the press.
        SpellCast.Process cast = serverLevel.getEntity(mc.player.getId()) instanceof Player from ? from.getSpellCastProcess() : null;
        if (cast != null && cast != mc.player.getSpellCastProcess()) {
            mc.player.setSpellCastProcess(cast);
            castTaken = level.getGameTime();
        } else if (cast == null && mc.player.getSpellCastProcess() != null
                && level.getGameTime() - castTaken > Math.max(1, mc.player.getSpellCastProcess().length())) {
            mc.player.setSpellCastProcess(null);
        }
    }

    private static void copy(Entity source, Entity twin) {
        twin.setPos(source.position());
        twin.xo = source.xo;
        twin.yo = source.yo;
        twin.zo = source.zo;
        twin.yRotO = source.yRotO;
        twin.xRotO = source.xRotO;
        twin.setYRot(source.getYRot());
        twin.setXRot(source.getXRot());
        twin.setDeltaMovement(source.getDeltaMovement());
        twin.setOnGround(source.onGround());
        twin.setInvisible(source.isInvisible());
        twin.setPose(source.getPose());
        if (source instanceof LivingEntity from && twin instanceof LivingEntity to) {
            to.setHealth(from.getHealth());
            to.deathTime = from.deathTime;
            to.yBodyRot = from.yBodyRot;
            to.yBodyRotO = from.yBodyRotO;
            to.getActiveEffectsMap().clear();
            from.getActiveEffectsMap().forEach((effect, instance) -> to.getActiveEffectsMap().put(effect, new MobEffectInstance(instance)));
            for (EquipmentSlot slot : EquipmentSlot.values()) to.setItemSlot(slot, from.getItemBySlot(slot).copy());
            for (AttributeInstance attribute : from.getAttributes().getSyncableModifiers()) {
                AttributeInstance mine = to.getAttributes().getInstance(attribute.getAttribute());
                if (mine == null) continue;
                mine.setBaseValue(attribute.getBaseValue());
                mine.removeModifiers();
                attribute.getModifiers().forEach(mine::addTransientModifier);
            }
        }
        if (source instanceof SpellProjectile from && twin instanceof SpellProjectile to) to.setSpellEntry(from.getSpellEntry());
        if (source instanceof Player from && twin instanceof Player to && !(to instanceof LocalPlayer)) to.setSpellCastProcess(from.getSpellCastProcess());
        // Each synced attachment is encoded and decoded again every tick, whether or not it
        // changed, where NeoForge sends one only when the server sets it or asks to sync it.
        for (AttachmentType<?> type : NeoForgeRegistries.ATTACHMENT_TYPES) syncData(type, source, twin);
    }

    /** A synced attachment travels through its stream codec; one the server no longer has is dropped. */
    @SuppressWarnings("unchecked")
    private static <T> void syncData(AttachmentType<T> type, Entity source, Entity twin) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = type.syncCodec();
        if (codec == null) return;
        if (!source.hasData(type)) {
            if (twin.hasData(type)) twin.removeData(type);
            return;
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(source.level().registryAccess());
        codec.encode(buf, source.getData(type));
        twin.setData(type, codec.decode(buf));
    }

    /**
     * One frame seen from the camera entity: the pick of the entity under the crosshair, entities with name tags, level
     * stages, particles, then the GUI.
     */
    private void frame() {
        Entity view = mc.getCameraEntity();
        pick(view);
        Camera camera = mc.gameRenderer.getMainCamera();
        // The camera stays at the eye with the view's rotation in every camera type, where the
        // game moves it back from the entity in third person.
        camera.setup(view.getEyePosition(0f), view.getYRot(), view.getXRot());
        mc.entityRenderDispatcher.camera = camera;
        Vec3 cam = camera.getPosition();
        // The field of view is the option alone; the game also applies its FOV effects, such as
        // those from speed or a drawn bow.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(mc.options.fov().get()),
                (float) mc.getWindow().getWidth() / mc.getWindow().getHeight(), 0.05f, 1024f);
        Frustum frustum = new Frustum(new Matrix4f().rotation(new Quaternionf(camera.rotation()).conjugate()), projection);
        frustum.prepare(cam.x, cam.y, cam.z);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        buffers.drawn.clear();
        buffers.faintest.clear();
        mc.font.drawn.clear();
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(mc.getTimer()));
        PoseStack pose = new PoseStack();
        Map<String, Integer> particles = new LinkedHashMap<>();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) renderEntities(view, frustum, cam, pose, buffers, partialTick);
            if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                for (Particle particle : List.copyOf(mc.particleEngine.particles)) {
                    MultiBufferSource.Counter sink = new MultiBufferSource.Counter();
                    particle.render(sink, camera, partialTick);
                    buffers.drawn.merge("particle " + particle.getRenderType().name(), sink.vertices, Integer::sum);
                    var type = mc.particleEngine.types.get(particle);
                    particles.merge(type != null ? type.toString() : particle.getClass().getSimpleName(), 1, Integer::sum);
                }
            }
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, projection, mc.getTimer(), camera, frustum));
            buffers.endBatch();
        }
        if (view == mc.player && mc.options.getCameraType().isFirstPerson()) renderHand(camera, buffers);
        Map<String, Integer> level = new LinkedHashMap<>(buffers.drawn);
        Map<String, Integer> levelAlpha = new LinkedHashMap<>(buffers.faintest);
        buffers.drawn.clear();
        // Only the mods' listeners draw between these two events; none of the game's own HUD, such
        // as the hotbar or hearts, is drawn here.
        GuiGraphics gui = new GuiGraphics(mc, buffers);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(gui, mc.getTimer()));
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui, mc.getTimer()));
        gui.flush();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(mc.getTimer()));
        List<String> sounds = mc.getSoundManager().played.subList(soundsSeen, mc.getSoundManager().played.size())
                .stream().map(Object::toString).toList();
        soundsSeen = mc.getSoundManager().played.size();
        last = new Frame(++frames, mc.level.getGameTime(), level, levelAlpha, new LinkedHashMap<>(buffers.drawn),
                gui.blits.stream().map(Object::toString).toList(), List.copyOf(mc.font.drawn), particles, sounds);
    }

    /** The entity under the crosshair: the nearest one whose box the camera's look line meets within the player's reach. */
    private void pick(Entity view) {
        Vec3 eye = view.getEyePosition(1f);
        // Blocks never shorten the look line here, so an entity behind a wall can be picked,
        // unlike the game, which stops the entity pick at the block hit.
        Vec3 end = eye.add(view.getViewVector(1f).scale(mc.player.entityInteractionRange()));
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(view, eye, end, new AABB(eye, end).inflate(1.0),
                entity -> !entity.isSpectator() && entity.isPickable(), eye.distanceToSqr(end));
        mc.crosshairPickEntity = hit == null ? null : hit.getEntity();
    }

    /**
     * Entities in view (not the camera entity itself in first person), each drawn with its worn geo armour and held
     * items, and asked about its name tag.
     */
    private void renderEntities(Entity view, Frustum frustum, Vec3 cam, PoseStack pose,
                                MultiBufferSource.BufferSource buffers, float partialTick) {
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity == view && mc.options.getCameraType().isFirstPerson()) continue;
            // A fixed 64-block cut-off stands in for the game's per-entity render-distance check.
            if (entity.distanceToSqr(cam) > 64 * 64 || !frustum.isVisible(entity.getBoundingBoxForCulling())) continue;
            @SuppressWarnings("unchecked")
            EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) mc.entityRenderDispatcher.getRenderer(entity);
            Vec3 at = entity.getPosition(partialTick).subtract(cam);
            pose.pushPose();
            pose.translate(at.x, at.y, at.z);
            // Everything is lit at full brightness, where the game passes the packed block and sky
            // light at the entity's position.
            renderer.render(entity, entity.getYRot(), partialTick, pose, buffers, LightTexture.FULL_BRIGHT);
            if (entity instanceof LivingEntity living) renderWorn(living, pose, buffers, partialTick);
            NeoForge.EVENT_BUS.post(new RenderNameTagEvent(entity, renderer, partialTick));
            pose.popPose();
        }
    }

    /** The armour layer (pieces with a geo renderer) and the items in both hands, turned with the body. */
    private void renderWorn(LivingEntity living, PoseStack pose, MultiBufferSource buffers, float partialTick) {
        pose.pushPose();
        pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180f - Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot))));
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            GeoArmorRenderer armour = ArmorRenderers.get(living.getItemBySlot(slot).getItem());
            if (armour != null) armour.render(living, slot, pose, buffers, LightTexture.FULL_BRIGHT);
        }
        for (boolean left : new boolean[] {false, true}) {
            pose.pushPose();
            // Held items sit at fixed offsets from the body here, not on the model's arm as the
            // game's item-in-hand layer places them.
            pose.translate(left ? 0.375 : -0.375, living.getBbHeight() * 0.4, -0.1);
            mc.gameRenderer.itemInHandRenderer.renderItem(living, left ? living.getItemBySlot(EquipmentSlot.OFFHAND) : living.getMainHandItem(),
                    left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, left, pose,
                    buffers, LightTexture.FULL_BRIGHT);
            pose.popPose();
        }
        pose.popPose();
    }

    /** First person: the main-hand item, drawn after the level with the hand's own projection, right of and below the eye. */
    private void renderHand(Camera camera, MultiBufferSource.BufferSource buffers) {
        RenderSystem.setProjectionMatrix(new Matrix4f().perspective((float) Math.toRadians(70),
                (float) mc.getWindow().getWidth() / mc.getWindow().getHeight(), 0.05f, 1024f));
        PoseStack hand = new PoseStack();
        hand.mulPose(camera.rotation());
        // A fixed offset, with none of the view bobbing, swing or equip animation the game applies
        // to the first-person hand.
        hand.translate(0.56f, -0.52f, -0.72f);
        mc.gameRenderer.itemInHandRenderer.renderItem(mc.player, mc.player.getMainHandItem(),
                ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, false, hand, buffers, LightTexture.FULL_BRIGHT);
        buffers.endBatch();
    }

    ModContainer container() {
        return container;
    }

    Path configDir() {
        return configDir;
    }

    Frame lastFrame() {
        return last;
    }

    /** Jade's tooltip of an entity, as the local player looking at it would see it: one string per line. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    List<String> jadeTooltip(Entity target) {
        Entity client = mc.level.getEntity(target.getId());
        Entity server = serverLevel.getEntity(target.getId());
        List<String> lines = new ArrayList<>();
        if (client == null || server == null) return lines;
        EntityAccessor accessor = new EntityAccessor(client, mc.player, mc.level);
        EntityAccessor serverSide = new EntityAccessor(server, serverLevel.getEntity(mc.player.getId()) instanceof ServerPlayer p ? p : null, serverLevel);
        jade.dataProviders.forEach((type, providers) -> {
            // Server providers write into the accessor at once from the server entity, with no
            // request and reply between client and server as Jade uses.
            if (type.isInstance(client)) for (StreamServerDataProvider provider : providers) accessor.receive(provider, serverSide);
        });
        Tooltip tooltip = new Tooltip();
        jade.components.forEach((type, providers) -> {
            if (type.isInstance(client)) for (IEntityComponentProvider provider : providers) provider.appendTooltip(tooltip, accessor, jade);
        });
        for (List<IElement> line : tooltip.lines) {
            lines.add(String.join(" ", line.stream().map(IElement::getMessage).filter(m -> m != null && !m.isEmpty()).toList()));
        }
        return lines;
    }
}
