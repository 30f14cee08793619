// Stand-in for Spell Engine's RPG Series ConfigFile: the config file shapes (here the equipment file).
package net.spell_engine.rpg_series.config;

import java.util.LinkedHashMap;

public final class ConfigFile {
    private ConfigFile() {}

    /** Weapons by item path, armor sets by set path. */
    public static class Equipment {
        public LinkedHashMap<String, WeaponConfig> weapons = new LinkedHashMap<>();
        public LinkedHashMap<String, ArmorSetConfig> armor_sets = new LinkedHashMap<>();
    }
}
