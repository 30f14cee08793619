package com.selberio.blightcaller;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import launcher.Launcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the launcher once per test class, in this JVM and in a fresh game folder (in client mode
 * when the class says so), and runs console lines as the server console does.
 */
abstract class GameTest {

    @TempDir
    static Path gameDir;

    static Launcher game;

    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    /** Marks a test class whose launcher starts in client mode, here without the named other mods. */
    @Retention(RetentionPolicy.RUNTIME)
    @interface ClientMode {
        String[] without() default {};
    }

    @BeforeAll
    static void startGame(TestInfo test) {
        ClientMode client = test.getTestClass().orElseThrow().getAnnotation(ClientMode.class);
        Set<String> mods = new HashSet<>(Launcher.STAND_IN_MODS);
        if (client != null) mods.removeAll(List.of(client.without()));
        game = Launcher.start(gameDir, mods, new PrintStream(OUT, true, StandardCharsets.UTF_8), client != null);
    }

    /** Runs console lines and returns what they printed. */
    static String run(String... lines) {
        OUT.reset();
        for (String line : lines) {
            game.run(line);
        }
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /** Removes every entity but the player. */
    static void clearWorld() {
        run("kill @e[type=!minecraft:player]", "tick step 25");
    }

    /** Summons a mob at the given spot and returns it. */
    static LivingEntity summon(String type, int x) {
        run("summon " + type + " " + x + " 64 0");
        for (Entity entity : game.server().overworld().getAllEntities()) {
            if (entity.getX() == x && entity instanceof LivingEntity living && living.isAlive()) return living;
        }
        throw new AssertionError("not summoned: " + type);
    }
}
