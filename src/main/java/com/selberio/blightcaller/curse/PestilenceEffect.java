/*
 * Curse effect subclass that forwards its color and always passes true to CurseEffect.
 */
package com.selberio.blightcaller.curse;

public class PestilenceEffect extends CurseEffect {
    public PestilenceEffect(int color) {
        super(color, true);
    }
}
