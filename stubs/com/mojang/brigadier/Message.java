// Stand-in for brigadier's Message: a piece of text shown to whoever ran a command.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
