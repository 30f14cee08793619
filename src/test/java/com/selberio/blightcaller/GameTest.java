package com.selberio.blightcaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import launcher.Launcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.LoadingModList;

import org.junit.jupiter.api.BeforeAll;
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

    /** With the stand-in mods this JVM found as it started (pom.xml leaves some out for some classes). */
    @BeforeAll
    static void startGame() {
        List<String> mods = Launcher.STAND_IN_MODS.stream()
                .filter(id -> LoadingModList.get().getModFileById(id) != null).toList();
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

    /** Writes the world's server config (only the given TOML; the rest keeps its defaults), then runs {@code reload}. */
    static String reloadWith(String toml) {
        try {
            Files.writeString(gameDir.resolve("world/serverconfig/blightcaller-server.toml"), toml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return run("reload");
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
