// Stand-in for Minecraft's client singleton: holds the client level and player, options and the
// client managers. The frame loop drives it from outside; execute() queues until runTasks().
package net.minecraft.client;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;

    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable Entity crosshairPickEntity;
    public @Nullable Entity cameraEntity;
    public boolean paused;
    public DeltaTracker timer = DeltaTracker.ZERO;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final TextureManager textureManager = new TextureManager();
    public final ParticleEngine particleEngine;
    public final MobEffectTextureManager mobEffectTextures;
    public final ModelManager modelManager = new ModelManager();
    public final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    public final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    public final RenderBuffers renderBuffers = new RenderBuffers();
    public final Window window = new Window();
    public final SoundManager soundManager = new SoundManager();
    public final ToastComponent toasts = new ToastComponent();
    public final LanguageManager languageManager = new LanguageManager();
    public ResourceManager resourceManager = new Packs(List.of());
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    protected Minecraft() {
        TextureAtlas particles = new TextureAtlas(ResourceLocation.withDefaultNamespace("textures/atlas/particles.png"), "particle");
        TextureAtlas effects = new TextureAtlas(ResourceLocation.withDefaultNamespace("textures/atlas/mob_effects.png"), "mob_effect");
        textureManager.register(particles.location(), particles);
        textureManager.register(effects.location(), effects);
        textureManager.register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS, "block"));
        particleEngine = new ParticleEngine(particles);
        mobEffectTextures = new MobEffectTextureManager(effects);
    }

    /**
     * Creates the instance lazily on first call; Minecraft only returns the instance its
     * constructor stored, never building one.
     */
    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Whether name tags and other in-world labels are drawn. */
    public static boolean renderNames() {
        return !getInstance().options.hideGui;
    }

    /**
     * Falls back to the player when no camera entity is set, where Minecraft returns the
     * cameraEntity field as it is.
     */
    public @Nullable Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Queues a task for the client thread; the frame loop runs it through runTasks(). */
    public void execute(Runnable task) {
        // Always queues, even on the client thread, where Minecraft runs the task at once; nothing
        // runs until runTasks() is called.
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public MobEffectTextureManager getMobEffectTextures() {
        return mobEffectTextures;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /** Resources read from assets/<namespace>/<path> on the classpath, then from each resource pack folder above it. */
    public static final class Packs implements ResourceManager {
        private final List<java.nio.file.Path> packs;

        public Packs(List<java.nio.file.Path> packs) {
            this.packs = packs;
        }

        @Override
        public Optional<Resource> getResource(ResourceLocation id) {
            List<Resource> stack = getResourceStack(id);
            return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
        }

        @Override
        public List<Resource> getResourceStack(ResourceLocation id) {
            List<Resource> out = new ArrayList<>();
            String path = "assets/" + id.getNamespace() + "/" + id.getPath();
            try {
                for (URL url : Collections.list(Minecraft.class.getClassLoader().getResources(path))) {
                    out.add(new Resource(url.toString(), url::openStream));
                }
            } catch (IOException ignored) {
                // no such resource
            }
            for (java.nio.file.Path pack : packs) {
                java.nio.file.Path file = pack.resolve(path);
                if (java.nio.file.Files.isRegularFile(file)) out.add(new Resource("file/" + pack.getFileName(), () -> java.nio.file.Files.newInputStream(file)));
            }
            return out;
        }

        /** The folders under assets/ in every classpath root (directories and jars) and pack. */
        @Override
        public Set<String> getNamespaces() {
            Set<String> namespaces = new java.util.TreeSet<>();
            try {
                for (URL url : Collections.list(Minecraft.class.getClassLoader().getResources("assets"))) {
                    if (url.getProtocol().equals("file")) {
                        namespaces.addAll(folders(java.nio.file.Path.of(url.toURI())));
                    } else if (url.openConnection() instanceof java.net.JarURLConnection jar) {
                        jar.getJarFile().stream().map(e -> e.getName().split("/"))
                                .filter(parts -> parts.length > 2 && parts[0].equals("assets")).forEach(parts -> namespaces.add(parts[1]));
                    }
                }
                for (java.nio.file.Path pack : packs) namespaces.addAll(folders(pack.resolve("assets")));
            } catch (IOException | java.net.URISyntaxException ignored) {
                // an unreadable root adds no namespaces
            }
            return namespaces;
        }

        private static List<String> folders(java.nio.file.Path dir) throws IOException {
            if (!java.nio.file.Files.isDirectory(dir)) return List.of();
            try (var dirs = java.nio.file.Files.list(dir)) {
                return dirs.filter(java.nio.file.Files::isDirectory).map(d -> d.getFileName().toString()).toList();
            }
        }
    }
}
