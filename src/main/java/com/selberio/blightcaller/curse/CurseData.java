package com.selberio.blightcaller.curse;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * All the curse state of one entity: curse entries per effect, amplifiers, the shown flags, and
 * the power saps. Stored as a persistent NeoForge attachment.
 */
public final class CurseData {

    /** Curse entries per effect id. */
    private static final Codec<Map<ResourceLocation, List<CurseEntry>>> ENTRIES_CODEC =
            Codec.unboundedMap(ResourceLocation.CODEC, CurseEntry.CODEC.listOf());

    /** Older form: the bare entry map; the rest is read at defaults. */
    private static final Codec<CurseData> LEGACY_CODEC =
            ENTRIES_CODEC.xmap(
                    entries -> new CurseData(entries, Map.of(), List.of(), List.of()),
                    data -> data.curses);

    /**
     * The keyed form is tried first, and the bare entry map is the fallback.
     */
    public static final Codec<CurseData> CODEC = Codec.withAlternative(
            RecordCodecBuilder.create(i -> i.group(
                    ENTRIES_CODEC.fieldOf("entries").forGetter(d -> d.curses),
                    Codec.unboundedMap(ResourceLocation.CODEC, Codec.INT)
                            .optionalFieldOf("amplifiers", Map.of()).forGetter(d -> d.amplifiers),
                    ResourceLocation.CODEC.listOf()
                            .optionalFieldOf("shown", List.of()).forGetter(d -> List.copyOf(d.shown)),
                    PowerSap.CODEC.listOf()
                            .optionalFieldOf("sapped", List.of()).forGetter(d -> List.copyOf(d.saps))
            ).apply(i, CurseData::new)),
            LEGACY_CODEC);

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "blightcaller");

    /** The curse attachment; serialized only while it is in use. */
    public static final Supplier<AttachmentType<CurseData>> TYPE = ATTACHMENTS.register(
            "curses",
            () -> AttachmentType.builder(() -> new CurseData(Map.of(), Map.of(), List.of(), List.of()))
                    .serialize(CODEC, data -> !data.isUnused())
                    .build());

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
        CurseView.register(ATTACHMENTS);
    }

    /** Does this entity carry curse data? */
    public static boolean present(Entity entity) {
        // Checks for the attachment without creating one.
        return entity.hasData(TYPE);
    }

    /**
     * LinkedHashMap keeps curses in insertion order for iteration and saving.
     */
    private final Map<ResourceLocation, List<CurseEntry>> curses = new LinkedHashMap<>();
    private final Map<ResourceLocation, Integer> amplifiers = new HashMap<>();
    private final Set<ResourceLocation> shown = new HashSet<>();
    private final List<PowerSap> saps = new ArrayList<>();

    private CurseData(Map<ResourceLocation, List<CurseEntry>> loadedCurses,
                      Map<ResourceLocation, Integer> loadedAmplifiers,
                      List<ResourceLocation> loadedShown,
                      List<PowerSap> loadedSaps) {
        // The constructor copies every list, so decoded immutable lists become mutable. Curses
        // without entries are dropped, together with their amplifiers and shown flags.
        saps.addAll(loadedSaps);
        loadedCurses.forEach((id, entries) -> {
            if (!entries.isEmpty()) curses.put(id, new ArrayList<>(entries));
        });
        loadedAmplifiers.forEach((id, amp) -> {
            if (curses.containsKey(id)) this.amplifiers.put(id, amp);
        });
        for (ResourceLocation id : loadedShown) if (curses.containsKey(id)) shown.add(id);
    }

    /** Entries of one curse effect; an empty list when there are none. */
    public List<CurseEntry> entries(ResourceLocation curseId) {
        // A missing curse returns an immutable empty list; writes must go through entriesForWrite.
        return curses.getOrDefault(curseId, List.of());
    }

    /** Mutable lists for {@link Curses}; creates them on first write. */
    List<CurseEntry> entriesForWrite(ResourceLocation curseId) {
        // This can leave an empty list behind, which compact removes.
        return curses.computeIfAbsent(curseId, id -> new ArrayList<>());
    }

    public Map<ResourceLocation, List<CurseEntry>> all() {
        // The live map, not a copy.
        return curses;
    }

    /** Amplifier of a curse, 0 when unset. */
    public int amplifier(ResourceLocation curseId) {
        return amplifiers.getOrDefault(curseId, 0);
    }

    void setAmplifier(ResourceLocation curseId, int amplifier) {
        // Negative amplifiers are stored as 0.
        amplifiers.put(curseId, Math.max(0, amplifier));
    }

    /** Whether the curse is marked as shown; false until set. */
    public boolean shown(ResourceLocation curseId) {
        return shown.contains(curseId);
    }

    void setShown(ResourceLocation curseId, boolean value) {
        if (value) shown.add(curseId);
        else shown.remove(curseId);
    }

    /**
     * Entries, amplifier and shown flag go together.
     */
    void remove(ResourceLocation curseId) {
        curses.remove(curseId);
        amplifiers.remove(curseId);
        shown.remove(curseId);
    }

    public List<PowerSap> saps() {
        return saps;
    }

    /**
     * Power Sap: registers or refreshes the sap of one caster. While the old sap is still running,
     * the stronger fraction and the later end are kept; otherwise the new values replace it.
     */
    void sap(@Nullable UUID caster, double fraction, double end, long now) {
        for (int i = 0; i < saps.size(); i++) {
            PowerSap old = saps.get(i);
            // Matched by caster, null included, so there is at most one sap per caster and one
            // without a caster.
            if (Objects.equals(old.caster().orElse(null), caster)) {
                // A sap ending exactly at now still counts as running. For example, old 0.2 ending
                // at 100 and new 0.1 ending at 80 keep 0.2 and 100 at now 90. At now 101 they
                // become 0.1 and 80.
                boolean running = old.end() >= now;
                saps.set(i, new PowerSap(Optional.ofNullable(caster),
                        running ? Math.max(old.fraction(), fraction) : fraction,
                        running ? Math.max(old.end(), end) : end));
                return;
            }
        }
        saps.add(new PowerSap(Optional.ofNullable(caster), fraction, end));
    }

    /** Drops saps that ended before {@code now}. True if any dropped. */
    boolean dropEndedSaps(long now) {
        // Same boundary as sap: a sap ending exactly at now is kept.
        return saps.removeIf(sap -> sap.end() < now);
    }

    void compact() {
        // Amplifiers and shown flags are kept only for curses that still have entries.
        curses.values().removeIf(List::isEmpty);
        amplifiers.keySet().retainAll(curses.keySet());
        shown.retainAll(curses.keySet());
    }

    public boolean isEmpty() {
        // Empty lists left by entriesForWrite do not count.
        for (List<CurseEntry> entries : curses.values()) if (!entries.isEmpty()) return false;
        return true;
    }

    /** True when there are neither curse entries nor saps; such data is not serialized. */
    public boolean isUnused() {
        return isEmpty() && saps.isEmpty();
    }

    public int curseCount() {
        int n = 0;
        // Counts curses that have entries; size counts the entries themselves.
        for (List<CurseEntry> entries : curses.values()) if (!entries.isEmpty()) n++;
        return n;
    }

    /** Total entry count across all curses. */
    public int size() {
        int n = 0;
        for (List<CurseEntry> entries : curses.values()) n += entries.size();
        return n;
    }

    /** A power sap by one caster: the sapped fraction and when it ends. */
    public record PowerSap(Optional<UUID> caster, double fraction, double end) {

        public static final Codec<PowerSap> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.optionalFieldOf("caster").forGetter(PowerSap::caster),
                Codec.DOUBLE.fieldOf("fraction").forGetter(PowerSap::fraction),
                Codec.DOUBLE.fieldOf("end").forGetter(PowerSap::end)
        ).apply(i, PowerSap::new));
    }
}
