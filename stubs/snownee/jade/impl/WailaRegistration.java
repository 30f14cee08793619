// Stand-in for Jade's registration and plugin config: the providers and options plugins registered.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.StreamServerDataProvider;
import snownee.jade.api.config.IPluginConfig;

public class WailaRegistration implements IWailaCommonRegistration, IWailaClientRegistration, IPluginConfig {
    /**
     * Providers stay in registration order under their exact entity class; this stub ignores
     * getDefaultPriority, unlike Jade, which orders providers by priority.
     */
    public final Map<Class<? extends Entity>, List<StreamServerDataProvider<EntityAccessor, ?>>> dataProviders = new LinkedHashMap<>();
    public final Map<Class<? extends Entity>, List<IEntityComponentProvider>> components = new LinkedHashMap<>();
    public final Map<ResourceLocation, Object> config = new LinkedHashMap<>();

    @Override
    public void registerEntityDataProvider(StreamServerDataProvider<EntityAccessor, ?> provider, Class<? extends Entity> entityClass) {
        dataProviders.computeIfAbsent(entityClass, c -> new ArrayList<>()).add(provider);
    }

    @Override
    public void addConfig(ResourceLocation key, Enum<?> defaultValue) {
        config.putIfAbsent(key, defaultValue);
    }

    @Override
    public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
        components.computeIfAbsent(entityClass, c -> new ArrayList<>()).add(provider);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> T getEnum(ResourceLocation key) {
        return (T) config.get(key);
    }
}
