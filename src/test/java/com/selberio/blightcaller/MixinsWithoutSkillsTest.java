/*
 * Checks that the skills hooks stay off in a JVM where the skills mod's classes exist but the mod
 * is not loaded.
 */
package com.selberio.blightcaller;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.selberio.blightcaller.mixin.skills.SkillsMixinPlugin;

import net.puffish.skillsmod.SkillsMod;

import org.junit.jupiter.api.Test;

/** Runs in a JVM whose mods leave out puffish_skills (pom.xml). */
class MixinsWithoutSkillsTest extends GameTest {

    @Test
    void skillsHooksStayOffWithoutPufferfishSkills() {
        // Calling the config load by hand still does not switch the hooks on.
        SkillsMod.getInstance().loadModConfig(game.server());
        assertFalse(SkillsMixinPlugin.hooksReady());
    }
}
