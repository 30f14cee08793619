/*
 * Post-processes every result the pack config reader's read method returns. The reader's resource
 * manager, namespace, file path and parsed result go to ClassBranchHook.afterRead, and whatever it
 * gives back becomes the return value. Because the hook runs at RETURN, the file has already been
 * read and parsed by then.
 */
package com.selberio.blightcaller.mixin.skills;

import com.selberio.blightcaller.compat.skilltree.ClassBranchHook;

import java.nio.file.Path;

import net.minecraft.server.packs.resources.ResourceManager;
import net.puffish.skillsmod.api.json.JsonElement;
import net.puffish.skillsmod.api.util.Problem;
import net.puffish.skillsmod.api.util.Result;
import net.puffish.skillsmod.config.reader.PackConfigReader;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets {@link ClassBranchHook} replace the JSON read from a pack's config file. */
@Mixin(value = PackConfigReader.class, remap = false)
public abstract class PackConfigReaderMixin {
    /**
     * Shadowed so that afterRead receives the same resource manager and namespace this reader was
     * built with.
     */
    @Shadow
    @Final
    private ResourceManager resourceManager;

    @Shadow
    @Final
    private String namespace;

    @Inject(method = "read", at = @At("RETURN"), cancellable = true, require = 1)
    private void blightcaller$read(
            Path path,
            CallbackInfoReturnable<Result<JsonElement, Problem>> cir
    ) {
        // Until all four hooks are applied, reads pass through unchanged.
        if (!SkillsMixinPlugin.hooksReady()) {
            return;
        }
        Result<JsonElement, Problem> original = cir.getReturnValue();
        Result<JsonElement, Problem> result = ClassBranchHook.afterRead(resourceManager, namespace, path, original);
        // The return value is replaced only when afterRead hands back a different object, compared
        // by identity.
        if (result != original) {
            cir.setReturnValue(result);
        }
    }
}
