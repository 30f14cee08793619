// Stand-in for Jade's IPluginConfig: the values of plugin config options.
package snownee.jade.api.config;

import net.minecraft.resources.ResourceLocation;

public interface IPluginConfig {
    <T extends Enum<T>> T getEnum(ResourceLocation key);
}
