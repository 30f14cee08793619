/*
 * Checks that loading the mod registered what it names: version, the curse_duration attribute on
 * players, six effects in the curses tag, both attachment types, particles, sounds, items, the
 * grave mould entity and four network payloads. It ends with console use of the summon and curse
 * info commands.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.blightcaller.attribute.BlightcallerAttributes;
import com.selberio.blightcaller.curse.CurseEffects;

import java.util.stream.StreamSupport;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;

/** Job A1: the constructor registers everything it names, and the host hands it on. */
class LoadTest extends GameTest {

    /**
     * Counts a registry's keys in the mod's namespace, so entries of other mods do not count.
     */
    private static long own(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(Blightcaller.MODID)).count();
    }

    @Test
    void modLoadsWithItsRegistrations() {
        assertEquals("1.0.0", game.container().getModInfo().getVersion());
        assertTrue(DefaultAttributes.getSupplier(EntityType.PLAYER).hasAttribute(BlightcallerAttributes.CURSE_DURATION));
        // The curses tag has to resolve to exactly six effects.
        assertEquals(6, StreamSupport.stream(BuiltInRegistries.MOB_EFFECT.getTagOrEmpty(CurseEffects.CURSES).spliterator(), false).count());
        assertTrue(NeoForgeRegistries.ATTACHMENT_TYPES.containsKey(Blightcaller.id("curses")));
        assertTrue(NeoForgeRegistries.ATTACHMENT_TYPES.containsKey(Blightcaller.id("curse_view")));
        assertEquals(11, own(BuiltInRegistries.PARTICLE_TYPE));
        // Sounds are checked with a lower bound only, while particles must number exactly 11.
        assertTrue(own(BuiltInRegistries.SOUND_EVENT) >= 32);
        assertTrue(own(BuiltInRegistries.ITEM) > 0);
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(Blightcaller.id("grave_mould")));
        // The entity can also be summoned, not only registered.
        assertEquals("Summoned new Grave Mould\n", run("summon blightcaller:grave_mould 0 64 0"));
        for (String payload : new String[] {"class_lock", "grave_wave", "rites", "swarm"}) {
            // Each payload id must have been registered with the network registry.
            assertNotNull(NetworkRegistry.get(Blightcaller.id(payload)), payload);
        }
        // The command answers for a player with no curses.
        assertEquals("Player carries no curses\n", run("blightcaller curse info @p"));
    }
}
