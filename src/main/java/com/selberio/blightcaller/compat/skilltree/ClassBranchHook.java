/*
 * Merges Blightcaller's skill nodes into the Class Skills and Weapon Skills tabs of the
 * skill_tree_rpgs pack while Pufferfish's Skills loads its config. onLoadStart opens a load window
 * and resets all state. afterRead then swaps each tab's definitions, skills and connections files
 * for merged ones, built lazily at most once per load by prepare or prepareWeapon. Each merge
 * checks that the tab parses alone, places the nodes with a layout helper while keeping room for a
 * Stormcaller branch, and checks that the merged tab parses. filterOwnTab drops the separate
 * Blightcaller tab after a class merge, and onLoadEnd frees the files.
 */
package com.selberio.blightcaller.compat.skilltree;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.compat.Couplings;
import com.selberio.blightcaller.mixin.skills.SkillsMixinPlugin;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.puffish.skillsmod.api.config.ConfigContext;
import net.puffish.skillsmod.api.json.JsonElement;
import net.puffish.skillsmod.api.json.JsonPath;
import net.puffish.skillsmod.api.util.Problem;
import net.puffish.skillsmod.api.util.Result;
import net.puffish.skillsmod.config.CategoryConfig;
import net.puffish.skillsmod.config.reader.PackConfigReader;
import net.puffish.skillsmod.util.DisposeContext;
import net.puffish.skillsmod.util.VersionedConfigContext;

import org.jetbrains.annotations.Nullable;

/**
 * All state is static and is shared by both tabs; computing is shared too, so while either merge
 * is building, afterRead passes every read through untouched.
 */
public final class ClassBranchHook {

    /**
     * Namespace of the pack whose two tabs get extended; afterRead ignores reads from any other
     * namespace.
     */
    public static final String SKILL_TREE_NAMESPACE = "skill_tree_rpgs";
    public static final String CLASS_TAB = "class_skills";
    public static final String WEAPON_TAB = "weapon_skills";
    /**
     * Weapon node ids and link ends get this prefix, so layout node "root" becomes
     * "blightcaller_weapon_blight_root".
     */
    public static final String WEAPON_PREFIX = "blightcaller_weapon_blight_";
    /**
     * Key under which the weapon outcome is reported to Couplings, kept apart from the class
     * outcome under MOD_NAME.
     */
    public static final String WEAPON_MOD_NAME = "Skill Tree (Weapon Skills)";
    /**
     * Class node ids and link ends get this prefix, so layout node "root" becomes
     * "blightcaller_root".
     */
    public static final String PREFIX = "blightcaller_";
    public static final String MOD_NAME = "Skill Tree";
    /**
     * Layout settings for our class branch; the two stormcaller locations are only read when that
     * mod is loaded, so space can be left for its branch.
     */
    private static final ResourceLocation LAYOUT = Blightcaller.id(PREFIX + "skill_tree/class_branch.json");
    private static final ResourceLocation STORMCALLER_LAYOUT = ResourceLocation.fromNamespaceAndPath("stormcaller",
            "stormcaller_skill_tree/class_branch.json");
    private static final ResourceLocation WEAPON_LAYOUT = Blightcaller.id(PREFIX + "skill_tree/weapon_branch.json");
    private static final ResourceLocation STORMCALLER_WEAPON_LAYOUT = ResourceLocation.fromNamespaceAndPath("stormcaller",
            "stormcaller_skill_tree/weapon_branch.json");
    /**
     * Only these three files are ever substituted; category.json, experience.json and
     * exchange.json are read for validation but always pass through unchanged.
     */
    private static final List<String> REPLACED = List.of("definitions.json", "skills.json", "connections.json");

    /**
     * True only between onLoadStart and onLoadEnd; prepare, prepareWeapon and afterRead do nothing
     * outside that window.
     */
    private static boolean loading;
    /**
     * Set before any work starts, so a merge that fails is not retried until the next onLoadStart.
     */
    private static boolean prepared;
    /**
     * Raised while a merge is being built, so any read that reaches afterRead in that time gets
     * the pack's own file back instead of a half-built merge.
     */
    private static boolean computing;
    /**
     * Stays set after onLoadEnd, so injected() still reports the outcome of the last load.
     */
    private static boolean injected;
    /**
     * File name to merged content for the class tab; filled only after a whole merge succeeded,
     * otherwise empty.
     */
    private static final Map<String, JsonElement> FILES = new HashMap<>();
    /**
     * Status text for the class tab: either the placement summary or an "own tab (...)" reason;
     * onLoadStart does not clear it.
     */
    private static String lastResult = "";

    /**
     * Weapon-tab counterparts of prepared, injected, FILES and lastResult, kept separate so one
     * tab can merge while the other falls back.
     */
    private static boolean weaponPrepared;
    private static boolean weaponInjected;
    private static final Map<String, JsonElement> WEAPON_FILES = new HashMap<>();
    private static String lastWeaponResult = "";

    private ClassBranchHook() {}

    /**
     * Must run before the first afterRead of a load; it clears the flags and caches so every
     * reload computes both merges again.
     */
    public static void onLoadStart() {
        loading = true;
        prepared = false;
        injected = false;
        FILES.clear();
        weaponPrepared = false;
        weaponInjected = false;
        WEAPON_FILES.clear();
    }

    /**
     * Clears only the cached JSON; the injected flags and status strings survive for later
     * queries.
     */
    public static void onLoadEnd() {
        loading = false;
        FILES.clear();
        WEAPON_FILES.clear();
    }

    public static boolean weaponInjected() {
        return weaponInjected;
    }

    public static String lastWeaponResult() {
        return lastWeaponResult;
    }

    public static boolean injected() {
        return injected;
    }

    public static String lastResult() {
        return lastResult;
    }

    /**
     * Called with a namespace and its category ids; for the blightcaller namespace it may trigger
     * the class merge itself, so the answer depends on that merge.
     */
    public static List<String> filterOwnTab(ResourceManager resources, String namespace, List<String> ids) {
        if (!"blightcaller".equals(namespace)) {
            return ids;
        }
        prepare(resources);
        // Example: with ids ["blightcaller"] and a successful merge, the copy loses that entry and
        // the own tab is not loaded beside the extended Class Skills tab; the input list is never
        // changed.
        if (injected && ids.contains(SkillTab.BLIGHTCALLER_CATEGORY.getPath())) {
            List<String> out = new ArrayList<>(ids);
            out.remove(SkillTab.BLIGHTCALLER_CATEGORY.getPath());
            return out;
        }
        return ids;
    }

    /**
     * Only paths of exactly three parts under categories are handled, e.g.
     * categories/class_skills/skills.json gives tab class_skills and file skills.json.
     */
    public static Result<JsonElement, Problem> afterRead(ResourceManager resources, String namespace, Path path, Result<JsonElement, Problem> original) {
        if (!loading || computing || !SKILL_TREE_NAMESPACE.equals(namespace)
                || path.getNameCount() != 3 || !"categories".equals(path.getName(0).toString())) {
            return original;
        }
        String tab = path.getName(1).toString();
        if (CLASS_TAB.equals(tab)) {
            prepare(resources);
            // After a failed or skipped merge the map is empty, and files outside REPLACED are
            // never in it, so both cases return the original read.
            JsonElement file = FILES.get(path.getName(2).toString());
            return file != null ? Result.success(file) : original;
        } else if (WEAPON_TAB.equals(tab)) {
            prepareWeapon(resources);
            JsonElement file = WEAPON_FILES.get(path.getName(2).toString());
            return file != null ? Result.success(file) : original;
        }
        return original;
    }

    /**
     * Merges our class branch into the Class Skills tab once per load; every early return or
     * failure leaves injected false, so afterRead keeps serving the pack's files.
     */
    private static void prepare(ResourceManager resources) {
        if (!loading || prepared) {
            return;
        }
        prepared = true;
        SkillTreeVariant.Choice choice = SkillTreeVariant.choose();
        // When the variant picks the own tab, nothing is injected and the own category stays in
        // filterOwnTab's list.
        if (!choice.classTree()) {
            lastResult = "own tab (" + choice.reason() + ")";
            Couplings.foundAgain(MOD_NAME, "own Blightcaller tab (" + choice.reason() + ")");
            return;
        }
        if (!SkillsMixinPlugin.hooksReady()) {
            fallback("the loading hooks of Pufferfish's Skills could not be applied (other version?)");
            return;
        }
        // The running server is needed to build the ConfigContext and to dispose the parsed test
        // configs in extend.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            fallback("no server");
            return;
        }
        computing = true;
        try {
            Extended extended = extend(resources, server, choice);
            // The map is only filled after extend returned, so an exception in extend leaves FILES
            // empty and the tab as shipped.
            for (String file : REPLACED) {
                FILES.put(file, extended.files().get(file));
            }
            injected = true;
            lastResult = extended.summary();
            Couplings.foundAgain(MOD_NAME, "branch added to the Class Skills tab (mode " + choice.mode()
                    + ", layout " + extended.layout() + ", " + extended.summary() + ")");
        } catch (Exception e) {
            fallback(Couplings.reason(e));
        } finally {
            computing = false;
        }
    }

    /**
     * Records the reason as status, withdraws the earlier Couplings report under MOD_NAME and logs
     * once; FILES and injected are left as they are.
     */
    private static void fallback(String reason) {
        lastResult = "own tab (fallback: " + reason + ")";
        Couplings.forget(MOD_NAME);
        Blightcaller.LOGGER.warn("[Blightcaller] Skill Tree found, but the branch could not be added "
                + "to the Class Skills tab ({}); using the own Blightcaller tab", reason);
    }

    /**
     * Result of a merge: the three replaced files, the layout name used, a short summary kept as
     * status, and a longer text.
     */
    private record Extended(Map<String, JsonElement> files, String layout, String summary, String description) {
    }

    /**
     * Reads the Class Skills tab, validates it, places our nodes and returns the merged files; any
     * problem is thrown so prepare can fall back.
     */
    private static Extended extend(ResourceManager resources, MinecraftServer server, SkillTreeVariant.Choice choice) throws Exception {
        PackConfigReader reader = new PackConfigReader(resources, SKILL_TREE_NAMESPACE);
        ConfigContext context = context(server, reader);

        // category.json is only read, so it is not copied; the three files that get edited are
        // deep-copied so all changes stay on the copies.
        JsonObject general = read(reader, "category.json");
        JsonObject definitions = read(reader, "definitions.json").deepCopy();
        JsonObject skills = read(reader, "skills.json").deepCopy();
        // connections.json must be a JSON object with named groups; addLinks later writes into its
        // "normal" and "exclusive" groups.
        com.google.gson.JsonElement connectionsElement = gson(reader.read(categoryPath("connections.json")));
        if (!connectionsElement.isJsonObject()) {
            throw new IllegalStateException("connections.json of the Class Skills tab has the old list form");
        }
        JsonObject connections = connectionsElement.getAsJsonObject().deepCopy();
        // Missing experience or exchange files become empty Optionals and are passed on as such to
        // both parse calls.
        Optional<JsonElement> experience = optional(reader, "experience.json");
        Optional<JsonElement> exchange = optional(reader, "exchange.json");

        // base only names the JSON paths, so parse errors point to the file they came from.
        String base = SKILL_TREE_NAMESPACE + ":" + "puffish_skills/categories/" + CLASS_TAB + "/";
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(SKILL_TREE_NAMESPACE, CLASS_TAB);
        // Parsing the untouched tab first means a tab that is already broken is reported as such,
        // not blamed on the merge.
        check(CategoryConfig.parse(id, 0, wrap(general, base + "category.json"),
                wrap(definitions, base + "definitions.json"), wrap(skills, base + "skills.json"),
                wrap(connections, base + "connections.json"), experience, exchange, context), server,
                "the Class Skills tab fails to load on its own");

        // Our definitions and node definition ids come from the own blightcaller tab, so both tabs
        // share one source.
        PackConfigReader own = new PackConfigReader(resources, "blightcaller");
        JsonObject ownDefinitions = gson(own.read(Path.of("categories", "blightcaller", "definitions.json"))).getAsJsonObject();
        JsonObject ownSkills = gson(own.read(Path.of("categories", "blightcaller", "skills.json"))).getAsJsonObject();

        // The form is chosen from settings against the tab's current nodes; with a Stormcaller
        // peer, shiftCap bounds how far respace may shift nodes so that peer keeps its form, and
        // without one it is unlimited.
        ClassBranchLayout.Settings settings = ClassBranchLayout.parse(readJson(resources, LAYOUT));
        ClassBranchLayout.Form form = ClassBranchLayout.chooseForm(settings, skills);
        StormcallerPeer peer = StormcallerPeer.of(resources);
        double radius = ClassBranchLayout.rootRadius(skills);
        int shiftCap = peer == null ? Integer.MAX_VALUE : ClassBranchLayout.shiftKeepingForm(peer.forms(), radius);
        ClassBranchLayout.Placement placement = null;
        // The variant's layout is tried first; gap is kept only if it leaves the Stormcaller form
        // unchanged, otherwise respace is tried.
        String layout = choice.layout();
        if (!choice.respace()) {
            placement = ClassBranchLayout.gap(skills, connections, settings, form);
            if (peer != null && peer.changesForm(skills, placement)) {
                Blightcaller.LOGGER.info("[Blightcaller] Class Skills branch: layout gap would change the form the Stormcaller branch picks, using layout respace");
                placement = null;
                layout = "respace";
            }
        }
        // If respace finds no place, gap is the last try; if gap still changes the peer's form,
        // the merge fails and prepare falls back.
        if (placement == null) {
            try {
                placement = ClassBranchLayout.respace(skills, connections, settings, form, shiftCap);
            } catch (ClassBranchLayout.NoPlace e) {
                Blightcaller.LOGGER.info("[Blightcaller] Class Skills branch: layout respace not possible ({}), using layout gap", e.getMessage());
                placement = ClassBranchLayout.gap(skills, connections, settings, form);
                layout = "gap";
                if (peer != null && peer.changesForm(skills, placement)) {
                    throw new IllegalStateException("no place that keeps the form of the Stormcaller branch");
                }
            }
        }

        // Existing nodes that the placement moved get their new x and y written into the copied
        // skills.
        for (var e : placement.moved().entrySet()) {
            JsonObject node = skills.getAsJsonObject(e.getKey());
            node.addProperty("x", e.getValue()[0]);
            node.addProperty("y", e.getValue()[1]);
        }

        // Our definitions are added under their own ids; any clash with an id of the tab fails the
        // whole merge instead of overwriting it.
        for (String key : ownDefinitions.keySet()) {
            if (definitions.has(key)) {
                throw new IllegalStateException("definition id " + key + " is already used in the Class Skills tab");
            }
            definitions.add(key, ownDefinitions.get(key).deepCopy());
        }
        // Each placed node becomes a prefixed skill that keeps the definition of the same-named
        // node in our own tab, e.g. "root" at (10, -40) becomes "blightcaller_root" with x 10 and
        // y -40.
        for (var e : placement.ours().entrySet()) {
            String node = e.getKey();
            String skillId = PREFIX + node;
            if (skills.has(skillId)) {
                throw new IllegalStateException("node id " + skillId + " is already used in the Class Skills tab");
            }
            JsonObject ownNode = ownSkills.has(node) ? ownSkills.getAsJsonObject(node) : null;
            if (ownNode == null || !ownNode.has("definition")) {
                throw new IllegalStateException("node " + node + " of the layout is not in the own tab");
            }
            JsonObject out = new JsonObject();
            out.addProperty("definition", ownNode.get("definition").getAsString());
            out.addProperty("x", e.getValue()[0]);
            out.addProperty("y", e.getValue()[1]);
            // Only our root node is marked as a root, so the branch can be started from it.
            if ("root".equals(node)) {
                out.addProperty("root", true);
            }
            skills.add(skillId, out);
        }

        // Link pairs come from the chosen form and are stored with PREFIX on both ends, matching
        // the node ids above.
        addLinks(connections, "normal", form.normal());
        addLinks(connections, "exclusive", form.exclusive());

        // The merged files are wrapped under names marked "(+blightcaller)", so a parse error
        // names the merged file.
        Map<String, JsonElement> files = new HashMap<>();
        files.put("definitions.json", wrap(definitions, base + "definitions.json (+blightcaller)"));
        files.put("skills.json", wrap(skills, base + "skills.json (+blightcaller)"));
        files.put("connections.json", wrap(connections, base + "connections.json (+blightcaller)"));
        // The final parse must succeed before anything is returned, so afterRead only ever serves
        // a tab that loaded here.
        check(CategoryConfig.parse(id, 0, wrap(general, base + "category.json"),
                files.get("definitions.json"), files.get("skills.json"), files.get("connections.json"),
                experience, exchange, context), server, "the extended tab does not load");
        return new Extended(files, layout, placement.summary(), placement.description());
    }

    /**
     * Validates by parsing only: a successful config is disposed at once, and a failure throws
     * with the problem text or "?".
     */
    private static void check(Result<CategoryConfig, Problem> result, MinecraftServer server, String what) {
        result.getSuccess().orElseThrow(() -> new IllegalStateException(
                what + ": " + result.getFailure().map(Object::toString).orElse("?"))
        ).dispose(new DisposeContext(server));
    }

    /**
     * Config version comes from the pack's config.json and defaults to 3 when that file is
     * missing, unreadable or has no version.
     */
    private static ConfigContext context(MinecraftServer server, PackConfigReader reader) {
        int version = 3;
        try {
            com.google.gson.JsonElement config = gson(reader.read(Path.of("config.json")));
            if (config.isJsonObject() && config.getAsJsonObject().has("version")) {
                version = config.getAsJsonObject().get("version").getAsInt();
            }
        } catch (Exception ignored) {
        }
        ConfigContext plain = new ConfigContext() {
            @Override
            public MinecraftServer getServer() {
                return server;
            }

            // Warnings raised while validating are dropped; only hard failures count through
            // check.
            @Override
            public void emitWarning(String message) {
            }
        };
        return new VersionedConfigContext(plain, version);
    }

    private static Path categoryPath(String file) {
        return categoryPath(CLASS_TAB, file);
    }

    private static Path categoryPath(String tab, String file) {
        return Path.of("categories", tab, file);
    }

    private static JsonObject read(PackConfigReader reader, String file) {
        return read(reader, CLASS_TAB, file);
    }

    private static JsonObject read(PackConfigReader reader, String tab, String file) {
        return gson(reader.read(categoryPath(tab, file))).getAsJsonObject();
    }

    /**
     * Unwraps a read into a Gson element, throwing with the problem text, or "cannot be read" when
     * the failure is empty.
     */
    private static com.google.gson.JsonElement gson(Result<JsonElement, Problem> result) {
        return result.getSuccess().orElseThrow(() -> new IllegalStateException(
                result.getFailure().map(Object::toString).orElse("cannot be read"))).getJson();
    }

    private static Optional<JsonElement> optional(PackConfigReader reader, String file) {
        return optional(reader, CLASS_TAB, file);
    }

    /**
     * A file that is absent yields empty, while one that exists but fails to read throws, which
     * aborts the merge.
     */
    private static Optional<JsonElement> optional(PackConfigReader reader, String tab, String file) {
        Path path = categoryPath(tab, file);
        return reader.exists(path) ? Optional.of(reader.read(path).getSuccess().orElseThrow()) : Optional.empty();
    }

    /**
     * Reads a JSON object straight from the resource manager, throwing when the resource is
     * absent.
     */
    static JsonObject readJson(ResourceManager resources, ResourceLocation file) throws Exception {
        Resource resource = resources.getResource(file)
                .orElseThrow(() -> new IllegalStateException(file + " missing"));
        try (Reader in = resource.openAsReader()) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static void addLinks(JsonObject connections, String group, List<String[]> pairs) {
        addLinks(connections, group, pairs, PREFIX);
    }

    /**
     * Appends each pair, both ends prefixed, to the group's "bidirectional" array, creating the
     * group or array when absent; e.g. pair ["root", "mod_1"] becomes ["blightcaller_root",
     * "blightcaller_mod_1"].
     */
    private static void addLinks(JsonObject connections, String group, List<String[]> pairs, String prefix) {
        JsonObject g = connections.has(group) ? connections.getAsJsonObject(group) : new JsonObject();
        JsonArray list = g.has("bidirectional") ? g.getAsJsonArray("bidirectional") : new JsonArray();
        for (String[] pair : pairs) {
            JsonArray link = new JsonArray();
            link.add(prefix + pair[0]);
            link.add(prefix + pair[1]);
            list.add(link);
        }
        g.add("bidirectional", list);
        connections.add(group, g);
    }

    /**
     * Turns a Gson object into the Skills JSON type by printing and parsing it again, attaching
     * name as its JSON path.
     */
    private static JsonElement wrap(JsonObject json, String name) {
        return JsonElement.parseString(json.toString(), JsonPath.create(name)).getSuccess().orElseThrow();
    }

    /**
     * Weapon counterpart of prepare: adds the Hex Bolt and Blight Burst nodes to the Weapon Skills
     * tab once per load, with the same checks and fallback.
     */
    private static void prepareWeapon(ResourceManager resources) {
        if (!loading || weaponPrepared) {
            return;
        }
        weaponPrepared = true;
        SkillTreeVariant.WeaponChoice choice = SkillTreeVariant.weapon();
        // When weapon nodes are off, the tab loads as shipped and weaponInjected stays false.
        if (!choice.on()) {
            lastWeaponResult = "no nodes (" + choice.reason() + ")";
            Couplings.foundAgain(WEAPON_MOD_NAME, "no Hex Bolt and Blight Burst nodes in the Weapon Skills tab ("
                    + choice.reason() + ")");
            return;
        }
        if (!SkillsMixinPlugin.hooksReady()) {
            weaponFallback("the loading hooks of Pufferfish's Skills could not be applied (other version?)");
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            weaponFallback("no server");
            return;
        }
        // This sets the same computing flag as the class merge, so reads of either tab pass
        // through while this runs.
        computing = true;
        try {
            Extended extended = extendWeapon(resources, server);
            for (String file : REPLACED) {
                WEAPON_FILES.put(file, extended.files().get(file));
            }
            weaponInjected = true;
            lastWeaponResult = extended.summary();
            Couplings.foundAgain(WEAPON_MOD_NAME, "Hex Bolt and Blight Burst nodes added to the "
                    + choice.reason() + " (" + extended.summary() + ")");
        } catch (Exception e) {
            weaponFallback(Couplings.reason(e));
        } finally {
            computing = false;
        }
    }

    /**
     * Records the reason, withdraws the report under WEAPON_MOD_NAME and logs; the tab then loads
     * without our nodes.
     */
    private static void weaponFallback(String reason) {
        lastWeaponResult = "no nodes (fallback: " + reason + ")";
        Couplings.forget(WEAPON_MOD_NAME);
        Blightcaller.LOGGER.warn("[Blightcaller] Skill Tree found, but the Hex Bolt and Blight Burst nodes "
                + "could not be added to the Weapon Skills tab ({}); it loads without them, taken nodes stay saved", reason);
    }

    /**
     * Same steps as extend for the Weapon Skills tab, but positions come from WeaponBranchLayout
     * and definitions from our weapon layout file.
     */
    private static Extended extendWeapon(ResourceManager resources, MinecraftServer server) throws Exception {
        PackConfigReader reader = new PackConfigReader(resources, SKILL_TREE_NAMESPACE);
        ConfigContext context = context(server, reader);

        JsonObject general = read(reader, WEAPON_TAB, "category.json");
        JsonObject definitions = read(reader, WEAPON_TAB, "definitions.json").deepCopy();
        JsonObject skills = read(reader, WEAPON_TAB, "skills.json").deepCopy();
        com.google.gson.JsonElement connectionsElement = gson(reader.read(categoryPath(WEAPON_TAB, "connections.json")));
        if (!connectionsElement.isJsonObject()) {
            throw new IllegalStateException("connections.json of the Weapon Skills tab has the old list form");
        }
        JsonObject connections = connectionsElement.getAsJsonObject().deepCopy();
        Optional<JsonElement> experience = optional(reader, WEAPON_TAB, "experience.json");
        Optional<JsonElement> exchange = optional(reader, WEAPON_TAB, "exchange.json");

        String base = SKILL_TREE_NAMESPACE + ":" + "puffish_skills/categories/" + WEAPON_TAB + "/";
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(SKILL_TREE_NAMESPACE, WEAPON_TAB);
        check(CategoryConfig.parse(id, 0, wrap(general, base + "category.json"),
                wrap(definitions, base + "definitions.json"), wrap(skills, base + "skills.json"),
                wrap(connections, base + "connections.json"), experience, exchange, context), server,
                "the Weapon Skills tab fails to load on its own");

        // parseOwn reads our weapon layout, which also carries the definitions and link pairs
        // added below.
        WeaponBranchLayout.Settings settings = WeaponBranchLayout.parseOwn(readJson(resources, WEAPON_LAYOUT));
        List<double[]> reserved = new ArrayList<>();
        WeaponBranchLayout.Group peer = null;
        String peerInfo = "";
        // If Stormcaller places its own weapon group in this tab, its cells are reserved and its
        // root and two mod nodes are passed as the peer group, so our group is placed clear of
        // them.
        WeaponBranchLayout.Placement stormcaller = StormcallerPeer.weaponPlace(resources, skills, connections);
        if (stormcaller != null) {
            Map<String, int[]> p = stormcaller.positions();
            for (int[] cell : p.values()) {
                reserved.add(new double[] {cell[0], cell[1]});
            }
            peer = new WeaponBranchLayout.Group(new double[] {p.get("root")[0], p.get("root")[1]},
                    List.of(new double[] {p.get("mod_1")[0], p.get("mod_1")[1]},
                            new double[] {p.get("mod_2")[0], p.get("mod_2")[1]}));
            peerInfo = ", Stormcaller group kept free at (" + p.get("root")[0] + ", " + p.get("root")[1] + ")";
        }
        // place gets the unchanged tab, so the Stormcaller cells count only through reserved and
        // peer.
        WeaponBranchLayout.Placement placement = WeaponBranchLayout.place(skills, connections, settings, reserved, peer);

        // Definitions from our layout are added first, so nodes below can refer to them; a
        // clashing id fails the merge.
        for (var e : settings.definitions().entrySet()) {
            if (definitions.has(e.getKey())) {
                throw new IllegalStateException("definition id " + e.getKey() + " is already used in the Weapon Skills tab");
            }
            definitions.add(e.getKey(), e.getValue().deepCopy());
        }
        for (var e : placement.positions().entrySet()) {
            String skillId = WEAPON_PREFIX + e.getKey();
            if (skills.has(skillId)) {
                throw new IllegalStateException("node id " + skillId + " is already used in the Weapon Skills tab");
            }
            // A node's definition may be one of ours or one the tab already had; an id found in
            // neither fails the merge.
            String definition = settings.nodes().get(e.getKey());
            if (!definitions.has(definition)) {
                throw new IllegalStateException("node " + e.getKey() + " uses the unknown definition " + definition);
            }
            JsonObject out = new JsonObject();
            out.addProperty("definition", definition);
            out.addProperty("x", e.getValue()[0]);
            out.addProperty("y", e.getValue()[1]);
            if ("root".equals(e.getKey())) {
                out.addProperty("root", true);
            }
            skills.add(skillId, out);
        }

        // Link ends get WEAPON_PREFIX so they match the node ids written above.
        addLinks(connections, "normal", settings.normal(), WEAPON_PREFIX);
        addLinks(connections, "exclusive", settings.exclusive(), WEAPON_PREFIX);

        Map<String, JsonElement> files = new HashMap<>();
        files.put("definitions.json", wrap(definitions, base + "definitions.json (+blightcaller)"));
        files.put("skills.json", wrap(skills, base + "skills.json (+blightcaller)"));
        files.put("connections.json", wrap(connections, base + "connections.json (+blightcaller)"));
        check(CategoryConfig.parse(id, 0, wrap(general, base + "category.json"),
                files.get("definitions.json"), files.get("skills.json"), files.get("connections.json"),
                experience, exchange, context), server, "the extended Weapon Skills tab does not load");
        // No layout name is reported for the weapon tab; the summary gives our root cell plus any
        // Stormcaller note.
        int[] root = placement.positions().get("root");
        return new Extended(files, "", "fixed node at (" + root[0] + ", " + root[1] + ")" + peerInfo,
                placement.description() + peerInfo);
    }

/**
 * Model of a Stormcaller class branch in the same tab, holding the forms its layout file allows so
 * we can tell whether our placement would make it pick another one.
 */
private record StormcallerPeer(List<ClassBranchLayout.Form> forms) {

    /**
     * Null when Stormcaller is not loaded, its class branch is not in use, or its layout cannot be
     * read or parsed.
     */
    @Nullable
    static StormcallerPeer of(ResourceManager resources) {
        if (!ModList.get().isLoaded("stormcaller") || !hooksIn()) {
            return null;
        }
        try {
            return new StormcallerPeer(ClassBranchLayout.parse(readJson(resources, STORMCALLER_LAYOUT)).forms());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs Stormcaller's weapon layout on the tab to learn where its group would go; null when it
     * is absent, off, or the layout fails.
     */
    @Nullable
    static WeaponBranchLayout.Placement weaponPlace(ResourceManager resources, JsonObject skills, JsonObject connections) {
        if (!ModList.get().isLoaded("stormcaller") || !weaponHooksIn()) {
            return null;
        }
        try {
            WeaponBranchLayout.Settings settings = WeaponBranchLayout.parse(readJson(resources, STORMCALLER_WEAPON_LAYOUT));
            // Copy of the Stormcaller settings with both boolean options set to false; all other
            // values are kept.
            WeaponBranchLayout.Settings plain = new WeaponBranchLayout.Settings(settings.near(), false, false,
                    settings.maxAngle(), settings.freeFactor(), settings.nodes(), settings.normal(),
                    settings.exclusive(), settings.definitions());
            return WeaponBranchLayout.place(skills, connections, plain);
        } catch (Exception e) {
            return null;
        }
    }

    // If the peer's state cannot be queried, its hooks are assumed to be in.
    private static boolean weaponHooksIn() {
        try {
            Class<?> variant = Class.forName("com.selberio.stormcaller.compat.skilltree.SkillTreeVariant");
            Object choice = variant.getMethod("weapon").invoke(null);
            boolean on = (boolean) choice.getClass().getMethod("on").invoke(choice);
            Method ready = Class.forName("com.selberio.stormcaller.mixin.skills.SkillsMixinPlugin").getMethod("hooksReady");
            return on && (boolean) ready.invoke(null);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Asks Stormcaller by reflection whether its class tree is chosen and its hooks are ready; as
     * with weaponHooksIn, a failed query counts as in.
     */
    private static boolean hooksIn() {
        try {
            Class<?> variant = Class.forName("com.selberio.stormcaller.compat.skilltree.SkillTreeVariant");
            Object choice = variant.getMethod("choose").invoke(null);
            boolean classTree = (boolean) choice.getClass().getMethod("classTree").invoke(choice);
            Method ready = Class.forName("com.selberio.stormcaller.mixin.skills.SkillsMixinPlugin").getMethod("hooksReady");
            return classTree && (boolean) ready.invoke(null);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Tells whether adding our root and moving nodes as placed changes the form Stormcaller picks,
     * comparing the form for the tab's current root radius with one for the new root distances.
     */
    boolean changesForm(JsonObject original, ClassBranchLayout.Placement placement) {
        double before = ClassBranchLayout.rootRadius(original);
        // Counts current roots; our own root adds one more in the mean below.
        int roots = (int) original.entrySet().stream()
                .filter(entry -> entry.getValue().getAsJsonObject().has("root") && entry.getValue().getAsJsonObject().get("root").getAsBoolean())
                .count();
        double sum = 0;
        for (Map.Entry<String, com.google.gson.JsonElement> e : original.entrySet()) {
            JsonObject node = e.getValue().getAsJsonObject();
            if (node.has("root") && node.get("root").getAsBoolean()) {
                // A moved root counts at its new spot, any other at its stored x and y.
                int[] moved = placement.moved().get(e.getKey());
                sum += moved != null ? Math.hypot(moved[0], moved[1])
                        : Math.hypot(node.get("x").getAsDouble(), node.get("y").getAsDouble());
            }
        }
        int[] ourRoot = placement.ours().get("root");
        // Example: roots at (30, 40) and (0, -100) unmoved and our root at (60, 80) give (50 + 100
        // + 100) / 3 ≈ 83.3.
        double after = (sum + Math.hypot(ourRoot[0], ourRoot[1])) / (roots + 1);
        // Forms are compared by reference, so the same chosen form on both sides means no change.
        return ClassBranchLayout.chooseForm(forms, before) != ClassBranchLayout.chooseForm(forms, after);
    }
}
}
