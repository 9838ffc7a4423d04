// Stand-in for TextDrawable's ColorGenerator: picks a colour from a fixed list by the key's hash, so the same
// key always gets the same colour.
package com.amulyakhare.textdrawable.util;

public class ColorGenerator {

    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[] {
            0xffe53935, 0xffd81b60, 0xff8e24aa, 0xff5e35b1, 0xff3949ab, 0xff1e88e5, 0xff039be5,
            0xff00897b, 0xff43a047, 0xff7cb342, 0xfff4511e, 0xff6d4c41, 0xff757575, 0xff546e7a});

    private final int[] mColors;

    private ColorGenerator(int[] colors) {
        mColors = colors;
    }

    public int getColor(Object key) {
        // Uses floorMod here, where the library takes Math.abs of the hash, so negative hashes may
        // get other colours.
        return mColors[Math.floorMod(key.hashCode(), mColors.length)];
    }
}
