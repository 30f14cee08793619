package com.selberio.blightcaller.mixin.skills;

import com.selberio.blightcaller.compat.skilltree.client.ClassLockClient;

import net.puffish.skillsmod.api.Skill;
import net.puffish.skillsmod.client.config.skill.ClientSkillConfig;
import net.puffish.skillsmod.client.data.ClientCategoryData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Shows a category's root skills as locked on the client while the class lock blocks them. */
@Mixin(value = ClientCategoryData.class, remap = false)
public abstract class ClientCategoryDataMixin {
    /**
     * Runs at RETURN, so the normal state is already computed. require = 0 lets the game load
     * without this hook, leaving skill states unchanged.
     */
    @Inject(method = "getSkillState", at = @At("RETURN"), cancellable = true, require = 0)
    private void blightcaller$classLock(ClientSkillConfig skill, CallbackInfoReturnable<Skill.State> cir) {
        // Only roots that are available or affordable are turned into locked ones.
        Skill.State state = cir.getReturnValue();
        // Unlocked or already locked roots pass through untouched. The block is looked up by the
        // category config id.
        if (skill.isRoot()
                && (state == Skill.State.AVAILABLE || state == Skill.State.AFFORDABLE)
                && ClassLockClient.rootsBlocked(((ClientCategoryData) (Object) this).getConfig().id())) {
            cir.setReturnValue(Skill.State.LOCKED);
        }
    }
}
