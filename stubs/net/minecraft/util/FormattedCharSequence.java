// Stand-in for Minecraft's FormattedCharSequence: here only the plain text of a line, styles dropped.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
