// Stand-in for Minecraft's Bootstrap: loads the vanilla constant classes so their registrations happen.
package net.minecraft.server;

public final class Bootstrap {
    /** The classes whose static initialisers register vanilla entries, in load order. */
    private static final String[] CONSTANT_CLASSES = {
            "net.minecraft.core.registries.BuiltInRegistries",
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.core.component.DataComponents",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.npc.VillagerProfession",
    };

    private static volatile boolean isBootstrapped;

    private Bootstrap() {}

    /** Loads each constant class once; later calls do nothing. */
    public static synchronized void bootStrap() {
        if (isBootstrapped) return;
        ClassLoader loader = Bootstrap.class.getClassLoader();
        // Only loads these classes, whereas Minecraft's bootStrap also does further setup, such as
        // freezing the built-in registries.
        for (String name : CONSTANT_CLASSES) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Bootstrap: missing class " + name, e);
            }
        }
        isBootstrapped = true;
    }
}
