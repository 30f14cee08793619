// Stand-in for Jade's EntityAccessor: the looked-at entity, the viewer, the level and the received server data.
package snownee.jade.api;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class EntityAccessor {
    private final Entity entity;
    private final @Nullable Player player;
    private final Level level;
    private final Map<ResourceLocation, Object> serverData = new HashMap<>();

    public EntityAccessor(Entity entity, @Nullable Player player, Level level) {
        this.entity = entity;
        this.player = player;
        this.level = level;
    }

    public Entity getEntity() {
        return entity;
    }

    public @Nullable Player getPlayer() {
        return player;
    }

    public Level getLevel() {
        return level;
    }

    /** Decoded server data per provider id. */
    public Map<ResourceLocation, Object> getServerData() {
        return serverData;
    }

    /**
     * Asks the provider for its data (as the server would, with {@code server} as the server-side
     * accessor), sends it through the provider's stream codec and keeps what this side decodes.
     */
    public <D> void receive(StreamServerDataProvider<EntityAccessor, D> provider, EntityAccessor server) {
        serverData.remove(provider.getUid());
        if (!provider.shouldRequestData(this)) return;
        D data = provider.streamData(server);
        if (data == null) return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(server.getLevel().registryAccess());
        provider.streamCodec().encode(buf, data);
        serverData.put(provider.getUid(), provider.streamCodec().decode(buf));
    }
}
