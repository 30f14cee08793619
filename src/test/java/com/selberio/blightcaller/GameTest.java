package com.selberio.blightcaller;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Path;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import launcher.Launcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.LoadingModList;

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

    /**
     * With the stand-in mods this JVM found as it started (pom.xml leaves some out for some classes). A test class
     * may declare {@code static void beforeStart(List<String> mods)}: it runs first and may add mods or files.
     */
    @BeforeAll
    static void startGame(TestInfo test) throws Exception {
        Class<?> type = test.getTestClass().orElseThrow();
        ClientMode client = type.getAnnotation(ClientMode.class);
        List<String> mods = new ArrayList<>(Launcher.STAND_IN_MODS.stream()
                .filter(id -> LoadingModList.get().getModFileById(id) != null).toList());
        if (client != null) mods.removeAll(List.of(client.without()));
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals("beforeStart")) method.invoke(null, mods);
        }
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

    /** Writes the world's server config (null: deletes it, so it is written with its defaults) and loads it again. */
    static void loadServerConfig(String toml) throws IOException {
        Path dir = gameDir.resolve("world/serverconfig");
        if (toml == null) Files.delete(dir.resolve("blightcaller-server.toml"));
        else Files.writeString(dir.resolve("blightcaller-server.toml"), toml);
        for (ModConfig config : game.container().getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) config.load(dir);
        }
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
