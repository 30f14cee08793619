// Stand-in for Health Bars' mod class: only its config holder.
package fuzs.healthbars;

import fuzs.healthbars.config.ClientConfig;
import fuzs.puzzleslib.api.config.v3.ConfigHolder;

public class HealthBars {
    public static final ConfigHolder CONFIG = new ConfigHolder(new ClientConfig());
}
