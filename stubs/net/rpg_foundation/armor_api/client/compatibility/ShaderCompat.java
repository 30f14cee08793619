// Stand-in for rpg_foundation's ShaderCompat: asks Iris (by name, if present) whether a shader pack is on.
package net.rpg_foundation.armor_api.client.compatibility;

public final class ShaderCompat {
    private ShaderCompat() {}

    public static boolean isShaderPackInUse() {
        try {
            Object api = Class.forName("net.irisshaders.iris.api.v0.IrisApi").getMethod("getInstance").invoke(null);
            return (Boolean) api.getClass().getMethod("isShaderPackInUse").invoke(api);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            return false;
        }
    }
}
