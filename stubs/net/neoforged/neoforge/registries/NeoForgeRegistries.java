// Stand-in for NeoForge's NeoForgeRegistries: the registries NeoForge adds, here only the attachment types.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;

public final class NeoForgeRegistries {
    /** Added to BuiltInRegistries.REGISTRY here, so DeferredRegister and RegisterEvent find it. */
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = new MappedRegistry<>(Keys.ATTACHMENT_TYPES);

    static {
        Registry.register(BuiltInRegistries.REGISTRY, Keys.ATTACHMENT_TYPES.location(), ATTACHMENT_TYPES);
    }

    private NeoForgeRegistries() {
    }

    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES =
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "attachment_types"));

        static {
            // Reading the field loads the outer class, so the registry exists as soon as its key is
            // used. (When the outer class loads first this reads null mid-initialisation, harmlessly.)
            Registry<?> touch = NeoForgeRegistries.ATTACHMENT_TYPES;
        }

        private Keys() {
        }
    }
}
