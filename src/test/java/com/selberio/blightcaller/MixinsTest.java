package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberio.blightcaller.curse.CurseDamage;
import com.selberio.blightcaller.mixin.client.AbstractSoundInstanceAccessor;
import com.selberio.blightcaller.mixin.client.EntityRendererInvoker;
import com.selberio.blightcaller.mixin.skills.SkillsMixinPlugin;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

@GameTest.ClientMode
class MixinsTest extends GameTest {

    @Test
    void curseTicksPlayNoHurtSoundWhileDamageDoes() {
        clearWorld();
        summon("minecraft:zombie", 2);
        // Power 2 × factor 1 gives 2 per interval, and two intervals in 40 ticks leave 16. The
        // last sounds line then reports nothing played.
        String out = run("sounds", "blightcaller curse apply @e[type=minecraft:zombie] blightcaller:soul_rot 3 2 1",
                "tick step 40", "data get entity @e[type=minecraft:zombie] Health", "sounds");
        assertTrue(out.endsWith("has the following entity data: 16.0f\nNo sounds played\n"), out);
        // Plain damage still plays the generic hurt sound, so only curse damage is silenced.
        assertTrue(run("damage @e[type=minecraft:zombie] 3", "sounds")
                .endsWith("minecraft:entity.generic.hurt\n"));
    }

    @Test
    void clientCurseTickFlashAndSoundFollowTheClientConfig() {
        DamageSource curse = new DamageSource(CurseDamage.type(game.server().overworld()));
        List<ResourceLocation> played = Minecraft.getInstance().getSoundManager().played;
        // Flash and hurt sound are always set to opposite values, so each pass checks one of them
        // on.
        for (boolean flash : new boolean[] {true, false}) {
            run("config blightcaller set curse_ticks.flash " + flash, "config blightcaller set curse_ticks.hurt_sound " + !flash);
            // A new zombie each pass starts with zero hurt time, so the value read afterwards
            // comes only from this event.
            Zombie zombie = new Zombie(EntityType.ZOMBIE, Minecraft.getInstance().level);
            played.clear();
            zombie.handleDamageEvent(curse);
            // A flash sets hurtTime to 10, and no flash leaves it at 0. Invulnerability is 20
            // either way, and the hurt sound plays only when the flash is off.
            assertEquals(flash ? 10 : 0, zombie.hurtTime);
            assertEquals(20, zombie.invulnerableTime);
            assertEquals(flash ? List.of() : List.of(SoundEvents.GENERIC_HURT.getLocation()), played);
        }
    }

    @Test
    void clientAccessorAndInvokerReachTheirTargets() {
        SoundInstance sound = new SimpleSoundInstance(SoundEvents.GENERIC_HURT.getLocation(), SoundSource.NEUTRAL,
                0.25F, 1.5F, RandomSource.create(), false, 0, SoundInstance.Attenuation.LINEAR, 0, 64, 0, false);
        // The accessor returns the volume and pitch the sound was built with.
        assertEquals(0.25F, ((AbstractSoundInstanceAccessor) sound).blightcaller$volume());
        assertEquals(1.5F, ((AbstractSoundInstanceAccessor) sound).blightcaller$pitch());

        Object renderer = new NoopRenderer<>(new EntityRendererProvider.Context(Minecraft.getInstance().entityRenderDispatcher));
        Zombie zombie = new Zombie(EntityType.ZOMBIE, game.server().overworld());
        // shouldShowName is false for an unnamed zombie until it becomes the entity under the
        // crosshair.
        assertFalse(((EntityRendererInvoker) renderer).blightcaller$shouldShowName(zombie));
        Minecraft.getInstance().crosshairPickEntity = zombie;
        assertTrue(((EntityRendererInvoker) renderer).blightcaller$shouldShowName(zombie));
    }

    @Test
    void skillsHooksAreReadyOnceSkillsLoadedItsConfig() {
        assertTrue(SkillsMixinPlugin.hooksReady());
    }
}
