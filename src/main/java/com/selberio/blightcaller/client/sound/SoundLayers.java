package com.selberio.blightcaller.client.sound;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.mixin.client.AbstractSoundInstanceAccessor;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Sound layers: an event may bring more than one voice.
 * <p>
 * Read from {@code sound_layers.json} in every namespace: each key is a sound id, its value a
 * list of further sounds (plain ids or objects with {@code sound} and {@code delay} in ticks)
 * that start alongside it. Keys beginning with {@code _} are skipped.
 * <p>
 * A layer takes the source, volume, pitch, attenuation and position of the original; layers
 * on looping or tickable sounds follow the original and stop with it.
 */
public final class SoundLayers {
    private static final String FILE = "sound_layers.json";

    /**
     * delay: ticks later
     */
    private record Layer(ResourceLocation sound, int delay) {
    }

    private record Pending(SoundInstance sound, int ticks) {
    }

    /**
     * This map is replaced whole on reload and never changed in place. It stays empty until the
     * first reload, so onPlaySound does nothing before then.
     */
    private static Map<ResourceLocation, List<Layer>> layers = Map.of();
    /**
     * layers into the future: after a delay only, gated at play time
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * the sounds whose undelayed layers are starting now: a layer that leads back to one of them
     * plays without layers of its own
     */
    private static final Set<ResourceLocation> STARTING = new HashSet<>();

    public static int started;

    private SoundLayers() {
    }

    public static void register(final IEventBus modBus) {
        modBus.addListener(RegisterClientReloadListenersEvent.class, (RegisterClientReloadListenersEvent event) ->
                event.registerReloadListener((ResourceManagerReloadListener) SoundLayers::reload));
        // after everyone else has had their say: if another listener removed the sound,
        // the layer stays silent too
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, PlaySoundEvent.class, SoundLayers::onPlaySound);
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, SoundLayers::onClientTick);
    }

    /**
     * diagnosis: what sound layers are active?
     */
    public static Map<ResourceLocation, List<ResourceLocation>> table() {
        final Map<ResourceLocation, List<ResourceLocation>> out = new HashMap<>();
        layers.forEach((k, v) -> out.put(k, v.stream().map(Layer::sound).toList()));
        return out;
    }

    private static void reload(ResourceManager manager) {
        final Map<ResourceLocation, List<Layer>> map = new HashMap<>();
        for (final var ns : manager.getNamespaces()) {
            final var file = ResourceLocation.fromNamespaceAndPath(ns, FILE);
            // Every pack's copy of the file is read. A key found in several copies keeps the list
            // read last, and lists are never merged.
            for (final Resource resource : manager.getResourceStack(file)) {
                try (Reader reader = resource.openAsReader()) {
                    final JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                        if (e.getKey().startsWith("_")) continue; // Comments
                        final var event = ResourceLocation.parse(e.getKey());
                        final List<Layer> list = new ArrayList<>();
                        for (JsonElement el : e.getValue().getAsJsonArray())
                            if (el.isJsonPrimitive()) list.add(new Layer(ResourceLocation.parse(el.getAsString()), 0));
                            else {
                                final JsonObject o = el.getAsJsonObject();
                                list.add(new Layer(ResourceLocation.parse(GsonHelper.getAsString(o, "sound")),
                                        Math.max(0, Math.min(200, GsonHelper.getAsInt(o, "delay", 0)))));
                            }
                        map.put(event, List.copyOf(list));
                    }
                } catch (Exception ex) {
                    Blightcaller.LOGGER.warn("Blightcaller: could not read {} from {}: {}", file, resource.sourcePackId(), ex.toString());
                }
            }
        }
        layers = Map.copyOf(map);
        // Queued instances still refer to sounds from before the reload.
        PENDING.clear(); // belongs to the old resources
    }

    /**
     * starts the configured layers of a sound that is about to play, or queues the delayed ones
     */
    private static void onPlaySound(PlaySoundEvent event) {
        try {
            final var parent = event.getSound();
            if (parent == null || layers.isEmpty()) return;
            // The lookup uses the parent's sound event id, the same id as the JSON keys.
            final var list = layers.get(parent.getLocation());
            if (list == null || STARTING.contains(parent.getLocation())) return;
            // the original's volume and pitch are only reachable through the accessor
            float volume = 1f, pitch = 1f;
            // Parents that are not AbstractSoundInstance play their layers at volume and pitch 1.
            if (parent instanceof AbstractSoundInstance raw) {
                final var acc = (AbstractSoundInstanceAccessor) raw;
                volume = acc.blightcaller$volume();
                pitch = acc.blightcaller$pitch();
            }
            final var manager = Minecraft.getInstance().getSoundManager();
            for (final var layer : list) {
                // The layer is built at event time even when delayed, so a one-shot layer keeps
                // the parent's position from that moment.
                final var sound = create(parent, layer.sound(), volume, pitch);
                if (layer.delay() > 0) {
                    // At most 256 layers wait at once. Further delayed layers are dropped without
                    // notice.
                    if (PENDING.size() < 256) PENDING.add(new Pending(sound, layer.delay()));
                } else {
                    STARTING.add(parent.getLocation());
                    try {
                        manager.play(sound);
                    } finally {
                        STARTING.remove(parent.getLocation());
                    }
                    started++;
                }
            }
        } catch (Exception e) {
            Blightcaller.LOGGER.error("Blightcaller: playing sound layers failed", e);
        }
    }

    /**
     * a one-shot copy, or a layer that follows a looping or tickable parent
     */
    private static SoundInstance create(SoundInstance parent, ResourceLocation layer, float volume, float pitch) {
        if (parent instanceof TickableSoundInstance || parent.isLooping())
            return new Following(parent, layer, volume, pitch);
        // A one-shot copy gets no loop and no delay; any delay is handled by PENDING, not by the
        // instance.
        return new SimpleSoundInstance(layer, parent.getSource(), volume, pitch,
                SoundInstance.createUnseededRandom(), false, 0,
                parent.getAttenuation(), parent.getX(), parent.getY(), parent.getZ(),
                parent.isRelative());
    }

    /**
     * counts delayed layers down; stands still while paused and drops them all without a level
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // While paused nothing counts down. Without a level every queued layer is discarded.
        if (PENDING.isEmpty() || mc.isPaused()) return;
        if (mc.level == null) {
            PENDING.clear();
            return;
        }
        final List<SoundInstance> due = new ArrayList<>();
        final var it = PENDING.iterator();
        while (it.hasNext()) {
            final var p = it.next();
            // A pending entry is due at 1, so a delay of 3 counts 3→2→1 and plays on the third
            // client tick after the parent.
            if (p.ticks() <= 1) {
                due.add(p.sound());
                it.remove();
            }
        }
        // This runs after the due ones are removed, so only the waiting entries count down.
        PENDING.replaceAll(p -> new Pending(p.sound(), p.ticks() - 1));
        for (final var sound : due) {
            // A delayed follower whose parent ended before its turn is dropped and not counted.
            if (sound instanceof Following f && f.parentGone()) continue;
            mc.getSoundManager().play(sound);
            started++;
        }
    }

    /**
     * a layer that follows: position and life from the first one
     */
    private static final class Following extends AbstractTickableSoundInstance {
        private final SoundInstance parent;
        /* ticks since start: a freshly queued parent is not active yet, so the
        looping check waits a few ticks before calling it ended */
        private int age;

        Following(SoundInstance parent, ResourceLocation layer, float volume, float pitch) {
            // The layer id is used directly as a variable-range sound event, so it needs no
            // registry entry.
            super(SoundEvent.createVariableRangeEvent(layer), parent.getSource(),
                    RandomSource.create());
            this.parent = parent;
            this.volume = volume;
            this.pitch = pitch;
            this.looping = parent.isLooping();
            this.attenuation = parent.getAttenuation();
            this.relative = parent.isRelative();
            this.x = parent.getX();
            this.y = parent.getY();
            this.z = parent.getZ();
        }

        boolean parentGone() {
            if (parent instanceof TickableSoundInstance t && t.isStopped()) return true;
            // a looping parent the manager no longer plays has ended
            return age > 3 && parent.isLooping() && !Minecraft.getInstance().getSoundManager().isActive(parent);
        }

        @Override
        public void tick() {
            age++;
            if (parentGone()) {
                stop();
                return;
            }
            // The follower copies the parent's position every tick, so moving sources carry their
            // layers along.
            x = parent.getX();
            y = parent.getY();
            z = parent.getZ();
        }
    }
}
