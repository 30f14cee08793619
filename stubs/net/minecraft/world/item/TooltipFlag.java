// Stand-in for Minecraft's TooltipFlag: whether creative mode is on (advanced tooltips, F3+H, are never on here).
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new Default(false);

    boolean isCreative();

    record Default(boolean creative) implements TooltipFlag {
        @Override
        public boolean isCreative() {
            return creative;
        }
    }
}
