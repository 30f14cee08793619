// Stand-in for Spell Engine's SpellTarget: how a spell picks targets, and the intent of its action.
package net.spell_engine.internals.target;

public final class SpellTarget {
    private SpellTarget() {}

    public enum FocusMode { DIRECT, AREA }

    public enum Intent { HELPFUL, HARMFUL }
}
