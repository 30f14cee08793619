// Stand-in for Pufferfish's skills Problem: a readable error message, possibly combining several.
package net.puffish.skillsmod.api.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Problem {
    private final List<String> messages;

    private Problem(List<String> messages) {
        this.messages = List.copyOf(messages);
    }

    public static Problem message(String message) {
        return new Problem(List.of(message));
    }

    /** One problem holding the messages of all the given ones, in order. */
    public static Problem combine(Collection<Problem> problems) {
        List<String> all = new ArrayList<>();
        for (Problem problem : problems) {
            all.addAll(problem.messages);
        }
        return new Problem(all);
    }

    @Override
    public String toString() {
        return String.join(System.lineSeparator(), messages);
    }
}
