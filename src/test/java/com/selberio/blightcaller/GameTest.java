package com.selberio.blightcaller;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import launcher.Launcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the launcher once per test class, in this JVM and in a fresh game folder, and runs
 * console lines as the server console does.
 */
abstract class GameTest {

    @TempDir
    static Path gameDir;

    static Launcher game;

    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    /** A test class may declare {@code static void beforeStart(List<String> mods)}: it runs first and may add mods or files. */
    @BeforeAll
    static void startGame(TestInfo info) throws Exception {
        List<String> mods = new ArrayList<>(Launcher.STAND_IN_MODS);
        for (Method method : info.getTestClass().orElseThrow().getDeclaredMethods()) {
            if (method.getName().equals("beforeStart")) method.invoke(null, mods);
        }
        game = Launcher.start(gameDir, mods, new PrintStream(OUT, true, StandardCharsets.UTF_8));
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
