// Stand-in for the game with NeoForge as host: loads the mod, runs a frozen world and reads console commands.
package launcher;

import com.electronwill.nightconfig.core.Config;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.selberio.blightcaller.Blightcaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import launcher.agent.MixinAgent;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.runes.RunesMod;
import net.puffish.skillsmod.SkillsMod;
import net.skill_tree_rpgs.SkillTreeMod;
import net.spell_engine.SpellEngineMod;
import net.tiny_config.ConfigManager;
import net.wizards.WizardsMod;

import top.theillusivec4.curios.api.CuriosSlots;

/**
 * Does the host's part: constructs the mod, fires the loading events in the game's order, loads
 * the data packs, starts the server with one player, then runs console commands. The world is
 * frozen: only {@code tick step <n>} advances it.
 */
public final class Launcher {
    /** The mods whose stand-ins run beside this one. */
    public static final Set<String> STAND_IN_MODS = MixinAgent.STAND_IN_MODS;

    private final PrintStream out;
    private final ModContainer container;
    private final MinecraftServer server;
    private final ServerPlayer player;
    /** The client half in client mode, else null. */
    private final Client client;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSourceStack console;
    private boolean running = true;

    private Launcher(Path gameDir, Collection<String> otherMods, PrintStream out, boolean clientMode) throws IOException {
        this.out = out;
        Config mod = MixinAgent.mod;
        List<String> mods = new ArrayList<>(otherMods);
        mods.add(mod.get("modId"));
        ModList.get().setLoadedMods(mods);
        ConfigManager.rootDirectory = gameDir.resolve("config");
        Bootstrap.bootStrap();

        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        container = new ModContainer(mod.get("modId"), mod.get("version"), modBus);
        SpellEngineMod.init(modBus);
        if (mods.contains("wizards")) WizardsMod.init(modBus);
        if (mods.contains("runes")) RunesMod.init(modBus);
        if (mods.contains(SkillsMod.MOD_ID)) SkillsMod.init();
        if (mods.contains("skill_tree_rpgs")) SkillTreeMod.init();
        new Blightcaller(modBus, container);
        client = clientMode ? new Client(modBus, container) : null;

        // Registries, in the order of the root registry, then NeoForge's own.
        NeoForgeRegistries.ATTACHMENT_TYPES.size();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            modBus.post(new RegisterEvent((ResourceKey) registry.key(), registry));
        }
        EntityAttributeModificationEvent attributes = new EntityAttributeModificationEvent((type, attribute) -> {
            AttributeSupplier existing = DefaultAttributes.getExisting(type);
            return existing != null && existing.hasAttribute(attribute);
        });
        modBus.post(attributes);
        attributes.getAdded().forEach((type, added) -> {
            AttributeSupplier existing = DefaultAttributes.getExisting(type);
            var builder = existing != null ? new AttributeSupplier.Builder(existing) : new AttributeSupplier.Builder();
            added.forEach(builder::add);
            DefaultAttributes.put(type, builder.build());
        });
        modBus.post(new RegisterPayloadHandlersEvent());
        if (client != null) client.load(gameDir);
        AddPackFindersEvent packFinders = new AddPackFindersEvent(PackType.SERVER_DATA);
        modBus.post(packFinders);

        // Data packs: the mod's resources, then each pack folder the mod added, then the world's packs.
        List<String> packs = new ArrayList<>();
        for (Pack pack : packFinders.getPacks()) {
            packs.add(pack.location().getPath() + "/");
        }
        DataPacks data = new DataPacks(packs, gameDir.resolve("world/datapacks"));
        data.bindBuiltInTags();
        RegistryAccess registryAccess = new RegistryAccess.Simple(data.loadDataRegistries());
        if (mods.contains("curios")) {
            CuriosSlots.load(data.listJson("curios/entities").values().stream().flatMap(List::stream).map(DataPacks::read).toList());
        }

        server = new MinecraftServer(registryAccess, data);
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) config.load(gameDir.resolve("world/serverconfig"));
        }
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDeathEvent.class,
                event -> out.println(event.getSource().getLocalizedDeathMessage(event.getEntity()).getString()));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        CommandBuildContext buildContext = new CommandBuildContext(registryAccess);
        GameCommands.register(dispatcher, buildContext, this);
        if (client != null) ViewCommands.register(dispatcher, client);
        ItemCommands.register(dispatcher, buildContext);
        if (client != null) ClientCommands.register(dispatcher, buildContext, client);
        if (client != null) ScreenCommands.register(dispatcher, client);
        SpellCommands.register(dispatcher, buildContext);
        SkillCommands.register(dispatcher, this);
        DamageCommands.register(dispatcher, buildContext);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, buildContext));
        console = CommandSourceStack.console(server, out);
        ServerLifecycleHooks.handleServerStarted(server);

        // A real offline server derives a player's UUID from "OfflinePlayer:" and the name. This
        // one is derived from a single fixed byte, so it differs from the UUID the game would give
        // a player named "Player".
        player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(new byte[] {1}), "Player"));
        player.setPos(0, 64, 0);
        player.setOldPosAndRot();
        server.getPlayerList().placeNewPlayer(player);
        out.println("Player joined the game");
        if (client != null) client.login(server.overworld(), player);
    }

    /** Starts the server in this process, with these other mods running. */
    public static Launcher start(Path gameDir, Collection<String> otherMods, PrintStream out) {
        return start(gameDir, otherMods, out, false);
    }

    /** Starts the server in this process, and in client mode a client with the local player beside it. */
    public static Launcher start(Path gameDir, Collection<String> otherMods, PrintStream out, boolean clientMode) {
        try {
            return new Launcher(gameDir, otherMods, out, clientMode);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public ModContainer container() {
        return container;
    }

    public boolean running() {
        return running;
    }

    /** Runs one console line and prints its feedback; returns the command's result, 0 when it failed. */
    public int run(String line) {
        String command = line.strip();
        if (command.startsWith("/")) command = command.substring(1);
        if (command.isEmpty() || command.startsWith("#")) return 0;
        // The number of system messages is taken before the command runs, so the finally block
        // prints only what this command added, even when the command throws.
        int seen = player.getSystemMessages().size();
        try {
            return dispatcher.execute(command, console);
        } catch (CommandSyntaxException e) {
            out.println(e.getMessage());
        } catch (RuntimeException e) {
            out.println("An unexpected error occurred trying to execute that command: " + e);
            Blightcaller.LOGGER.error("Command '{}' failed", command, e);
        } finally {
            // What the player was told meanwhile shows as its chat.
            List<Component> chat = player.getSystemMessages();
            for (Component message : chat.subList(seen, chat.size())) {
                out.println("[Player's chat] " + message.getString());
            }
        }
        return 0;
    }

    void step(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            if (client != null) client.tick();
        }
    }

    /**
     * Unlike a real server stop, nothing is saved here. The player is removed and the stopped hook
     * fires, and running turns false, which ends the loop in main.
     */
    void stop() {
        running = false;
        if (client != null) client.logout();
        server.getPlayerList().remove(player);
        ServerLifecycleHooks.handleServerStopped(server);
    }

    /**
     * {@code [--dir <game dir>] [--side SERVER|CLIENT[,-<mod id>...]]}: the server console, on the client side with a
     * client; one command a line. The mods are those the java agent found (it leaves out the {@code -<mod id>} ones).
     */
    public static void main(String[] args) throws IOException {
        Path dir = Path.of(".");
        boolean clientMode = false;
        // Arguments are read in pairs, with no check that a value follows its flag, so a trailing
        // --dir or --side with nothing after it throws ArrayIndexOutOfBoundsException. With --side
        // only the first comma-separated item decides client mode.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir")) dir = Path.of(args[++i]);
            if (args[i].equals("--side")) clientMode = args[++i].split(",")[0].equals("CLIENT");
        }
        List<String> mods = STAND_IN_MODS.stream().filter(id -> LoadingModList.get().getModFileById(id) != null).toList();
        Launcher launcher = start(dir, mods, System.out, clientMode);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; launcher.running() && (line = in.readLine()) != null; ) {
            launcher.run(line);
        }
        if (launcher.running()) launcher.stop();
    }
}
