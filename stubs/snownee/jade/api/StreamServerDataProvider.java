// Stand-in for Jade's StreamServerDataProvider: server data for a tooltip, sent through a stream codec.
package snownee.jade.api;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

public interface StreamServerDataProvider<T extends EntityAccessor, D> extends IJadeProvider {
    /** The data to send, or null to send nothing. */
    @Nullable
    D streamData(T accessor);

    StreamCodec<RegistryFriendlyByteBuf, D> streamCodec();

    default boolean shouldRequestData(T accessor) {
        return true;
    }

    /** The data that arrived from the server for this provider, if any. */
    @SuppressWarnings("unchecked")
    default Optional<D> decodeFromData(T accessor) {
        return Optional.ofNullable((D) accessor.getServerData().get(getUid()));
    }
}
