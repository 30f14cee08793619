// Stand-in for Minecraft's ResourceLocationException: thrown when an id has invalid characters.
package net.minecraft;

public class ResourceLocationException extends IllegalArgumentException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
