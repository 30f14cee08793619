// Stand-in for Minecraft's SharedSuggestionProvider: completing resource ids.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
    /**
     * Suggests every id whose full text starts with the typed text, or, when no namespace was
     * typed, whose path does.
     */
    static CompletableFuture<Suggestions> suggestResource(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        final String typed = builder.getRemainingLowerCase();
        final boolean namespaceTyped = typed.indexOf(':') >= 0;
        for (ResourceLocation id : ids) {
            final String text = id.toString();
            if (text.startsWith(typed) || (!namespaceTyped && id.getPath().startsWith(typed))) builder.suggest(text);
        }
        return builder.buildFuture();
    }
}
