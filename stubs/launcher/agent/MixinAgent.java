// Stand-in for NeoForge's start-up before the game: finds the mods, boots the served Mixin runtime with the mod's
// mixin configs, and offers every class to it as it loads.
package launcher.agent;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.MixinService;

/**
 * A java agent, {@code -javaagent:<jar>=<side>[,-<mod id>...]}: the side (CLIENT or SERVER) whose mixins
 * apply, and stand-in mods this game runs without. Before any game class loads it publishes the mods
 * found (the mod of neoforge.mods.toml, kept in {@link #mod} for the launcher, and the stand-in mods) in
 * {@link LoadingModList}, adds the
 * mixin configs that {@code [[mixins]]} names and prepares them; from then on every class of the
 * class path passes through Mixin's transformer, in the one class loader.
 */
public final class MixinAgent implements ClassFileTransformer {
    /** The mods whose stand-ins are on the class path. */
    public static final Set<String> STAND_IN_MODS = Set.of("minecraft", "neoforge", "spell_engine", "spell_power",
            "tiny_config", "rpg_foundation", "curios", "puffish_skills", "skill_tree_rpgs", "jade", "healthbars",
            "wizards", "runes");
    /** The {@code [[mods]]} entry of neoforge.mods.toml (modId, version, ...), read before the game starts. */
    public static Config mod;
    private static final ThreadLocal<Boolean> BUSY = ThreadLocal.withInitial(() -> false);
    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation instrumentation) throws IOException {
        List<String> options = Arrays.asList((args == null ? "CLIENT" : args).split(","));
        Config toml;
        try (Reader reader = new InputStreamReader(ClassLoader.getSystemResourceAsStream("META-INF/neoforge.mods.toml"),
                StandardCharsets.UTF_8)) {
            toml = new TomlParser().parse(reader);
        }
        List<String> mods = new ArrayList<>();
        for (String mod : STAND_IN_MODS) {
            if (!options.contains("-" + mod)) mods.add(mod);
        }
        // Only the first [[mods]] entry is read and published, while NeoForge registers every
        // entry in the file.
        mod = toml.<List<Config>>get("mods").get(0);
        mods.add(mod.get("modId"));
        LoadingModList.set(mods);

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(options.contains("SERVER")
                ? MixinEnvironment.Side.SERVER : MixinEnvironment.Side.CLIENT);
        for (Config mixins : toml.<List<Config>>getOrElse("mixins", List.of())) {
            Mixins.addConfiguration(mixins.get("config"));
        }
        MixinHostService.enterPhase(MixinEnvironment.Phase.DEFAULT);
        MixinHostService service = (MixinHostService) MixinService.getService();
        IMixinTransformer transformer = service.internal(IMixinTransformerFactory.class).createTransformer();
        // Selects and prepares the configs now, so a broken required config stops the start here.
        transformer.couldTransformClass(MixinEnvironment.getCurrentEnvironment(), MixinAgent.class.getName());
        instrumentation.addTransformer(new MixinAgent(transformer));
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (name == null || redefined != null || loader != ClassLoader.getSystemClassLoader()) return null;
        String className = name.replace('/', '.');
        MixinHostService.LOADED.add(className);
        // Classes that Mixin itself loads while it works are not offered again.
        if (BUSY.get() || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/")
                || name.startsWith("launcher/agent/")) {
            return null;
        }
        BUSY.set(true);
        try {
            byte[] transformed = transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), className, bytes);
            return transformed == bytes ? null : transformed;
        } catch (Throwable t) {
            // The JVM drops what a class file transformer throws: show it.
            MixinHostService.LOGGER.error("Mixin failed on " + className, t);
            // Unlike NeoForge, where a failing required mixin stops the game, the class here loads
            // unchanged and the run goes on.
            return null;
        } finally {
            BUSY.set(false);
        }
    }
}
