// Stand-in for Spell Power's SpellPowerMechanics: critical chance, critical damage and haste attributes.
package net.spell_power.api;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;

public final class SpellPowerMechanics {
    /** Critical strike chance in percent (5 = 5%). */
    public static final Mechanic CRITICAL_CHANCE = new Mechanic("critical_chance", 5.0, 0.0, 100.0);
    /** Critical strike damage in percent of the base value (150 = 1.5 times). */
    public static final Mechanic CRITICAL_DAMAGE = new Mechanic("critical_damage", 150.0, 100.0, 1000.0);
    /** Casting speed in percent (100 = normal speed). */
    public static final Mechanic HASTE = new Mechanic("haste", 100.0, 10.0, 1000.0);

    private SpellPowerMechanics() {}

    public static final class Mechanic {
        public final ResourceLocation id;
        public final Holder<Attribute> attributeEntry;
        public final double defaultValue;

        Mechanic(String path, double defaultValue, double min, double max) {
            this.id = ResourceLocation.fromNamespaceAndPath(SpellPowerAttributes.NAMESPACE, path);
            this.attributeEntry = SpellPowerAttributes.attribute(path, defaultValue, min, max);
            this.defaultValue = defaultValue;
        }
    }
}
