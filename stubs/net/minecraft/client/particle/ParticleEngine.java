// Stand-in for Minecraft's ParticleEngine: providers by particle type, and the live particles,
// ticked and dropped when removed. The particle atlas field is public, as an access transformer would make it.
package net.minecraft.client.particle;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

public class ParticleEngine {
    public final TextureAtlas textureAtlas;
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    /** The live particles, in the order they were added. */
    public final List<Particle> particles = new ArrayList<>();
    /** The type id of each live particle made through a provider, or added with a sprite of a type's sprite set. */
    public final Map<Particle, ResourceLocation> types = new java.util.IdentityHashMap<>();
    private final Map<TextureAtlasSprite, ResourceLocation> spriteTypes = new java.util.IdentityHashMap<>();

    public ParticleEngine(TextureAtlas textureAtlas) {
        this.textureAtlas = textureAtlas;
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** Sprites from assets/<ns>/particles/<path>.json ("textures": sprite ids in the particle atlas). */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        String path = "assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json";
        // The definition is read from the classpath at registration; Minecraft loads particle
        // definitions from resources during a resource reload instead.
        try (InputStream in = ParticleEngine.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement e : json.getAsJsonArray("textures")) sprites.add(textureAtlas.getSprite(ResourceLocation.parse(e.getAsString())));
                sprites.forEach(sprite -> spriteTypes.putIfAbsent(sprite, id));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad particle definition " + path, e);
        }
        providers.put(type, registration.create(new SpriteSet() {
            @Override
            public TextureAtlasSprite get(int age, int lifetime) {
                // Frames step evenly from first to last over the lifetime. The lifetime is floored
                // at 1 here, whereas Minecraft divides by the lifetime as given and throws when it
                // is 0.
                return sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
            }

            @Override
            public TextureAtlasSprite get(RandomSource random) {
                return sprites.get(random.nextInt(sprites.size()));
            }
        }));
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> @Nullable Particle createParticle(T options, ClientLevel level, double x, double y, double z,
                                                                      double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        Particle particle = provider == null ? null : provider.createParticle(options, level, x, y, z, xd, yd, zd);
        if (particle != null) {
            add(particle);
            types.put(particle, BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType()));
        }
        return particle;
    }

    /**
     * The particle is live at once. Minecraft's add queues it until the next tick and caps the
     * live count per render type.
     */
    public void add(Particle particle) {
        particles.add(particle);
        if (particle instanceof TextureSheetParticle sheet && spriteTypes.containsKey(sheet.sprite)) types.put(particle, spriteTypes.get(sheet.sprite));
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) particle.tick();
        particles.removeIf(particle -> !particle.isAlive());
        types.keySet().retainAll(new java.util.HashSet<>(particles));
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
