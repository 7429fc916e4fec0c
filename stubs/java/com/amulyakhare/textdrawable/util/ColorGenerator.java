/*
 * Stand-in for TextDrawable's ColorGenerator (com.amulyakhare:TextDrawable), not the real library.
 * ProjectListAdapter calls ColorGenerator.MATERIAL.getColor(projectName): a colour from a palette of
 * twelve material colours picked by the key's hash, so a key always gets the same colour.
 */
package com.amulyakhare.textdrawable.util;

public final class ColorGenerator {

    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[] {
            0xffef5350, 0xffec407a, 0xffab47bc, 0xff7e57c2, 0xff5c6bc0, 0xff42a5f5,
            0xff26c6da, 0xff26a69a, 0xff66bb6a, 0xffffa726, 0xffff7043, 0xff78909c});

    private final int[] mColors;

    private ColorGenerator(int[] colors) {
        mColors = colors;
    }

    public int getColor(Object key) {
        return mColors[Math.abs(key.hashCode() % mColors.length)];
    }
}
