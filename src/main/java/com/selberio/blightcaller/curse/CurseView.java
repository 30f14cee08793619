package com.selberio.blightcaller.curse;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * One line per curse the target is carrying, held in a synced attachment.
 *
 * @param lines one entry per curse on the target
 */
public record CurseView(List<Line> lines) {

    /**
     * One curse on the target: its amplifier, time window, casters and deepening.
     */
    public record Line(Holder<MobEffect> curse, int amplifier, long start, long end, List<Caster> casters, int deepening) {

        /**
         * The field order here is the wire order. Both sides decode with this same codec, so any
         * change in order or type must be made here alone.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Line> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.holderRegistry(Registries.MOB_EFFECT), Line::curse,
                ByteBufCodecs.VAR_INT, Line::amplifier,
                ByteBufCodecs.VAR_LONG, Line::start,
                ByteBufCodecs.VAR_LONG, Line::end,
                Caster.STREAM_CODEC.apply(ByteBufCodecs.list()), Line::casters,
                ByteBufCodecs.VAR_INT, Line::deepening,
                Line::new);

        /**
         * Deepening count at which the share is full.
         */
        public static final int DEEPENING_STEPS = 4;

        /**
         * Deepening as a share of {@link #DEEPENING_STEPS}, clamped to 0-1.
         */
        public float deepeningShare() {
            // A negative deepening counts as 0. For example, deepening 2 gives 0.5, and 6 is
            // clamped to 1.0.
            return Math.min(1f, Math.max(0, deepening) / (float) DEEPENING_STEPS);
        }

        /**
         * The given player's latest-ending entry on this curse, or null if they have none.
         */
        public @Nullable Caster of(@Nullable UUID player) {
            // A null player or an entry without a caster never matches. On equal end times the
            // first entry found wins, because the comparison is strict.
            Caster best = null;
            for (final var c : casters) {
                if (c.is(player) && (best == null || c.end() > best.end())) best = c;
            }
            return best;
        }

        /**
         * The entry that ends last. Without any casters, falls back to an entry with no caster
         * spanning this line's own start and end.
         */
        public Caster longest() {
            // On equal end times the earliest entry in the list is kept.
            Caster best = null;
            for (final var c : casters) {
                if (best == null || c.end() > best.end()) best = c;
            }
            // The fallback uses the line's start as its since.
            return best != null ? best : new Caster(Optional.empty(), start, end);
        }
    }

    /**
     * One caster's entry on a curse. The caster is optional.
     */
    public record Caster(Optional<UUID> caster, long since, long end) {

        public static final StreamCodec<RegistryFriendlyByteBuf, Caster> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), Caster::caster,
                ByteBufCodecs.VAR_LONG, Caster::since,
                ByteBufCodecs.VAR_LONG, Caster::end,
                Caster::new);

        /**
         * This is false for a null player or an entry with no caster.
         */
        public boolean is(@Nullable UUID player) {
            return player != null && caster.isPresent() && caster.get().equals(player);
        }
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, CurseView> STREAM_CODEC = Line.STREAM_CODEC.apply(ByteBufCodecs.list())
            .map(CurseView::new, CurseView::lines);

    public static final CurseView EMPTY = new CurseView(List.of());

    /**
     * This is null until register runs, so type() must not be called before then.
     */
    private static Supplier<AttachmentType<CurseView>> type;

    static void register(DeferredRegister<AttachmentType<?>> attachments) {
        // Entities without data read as EMPTY, and the attachment is synced to clients with
        // STREAM_CODEC.
        type = attachments.register("curse_view", () -> AttachmentType.<CurseView>builder(() -> EMPTY).sync(STREAM_CODEC).build());
    }

    public static AttachmentType<CurseView> type() {
        return type.get();
    }

    /**
     * The view, if this entity has one.
     */
    public static Optional<CurseView> of(Entity entity) {
        // This only reads. It answers empty when the attachment was never set and does not create
        // one.
        return entity.getExistingData(type());
    }

    /**
     * The line for one curse, or null.
     */
    public Line line(Holder<MobEffect> curse) {
        // The first line with a matching id is returned, and null when none matches.
        for (final var line : lines) {
            // Compared by id, not by holder.
            if (Curses.id(line.curse()).equals(Curses.id(curse))) return line;
        }
        return null;
    }
}
