package com.seltelio.syervpnv2;

import java.util.Random;

public class RandomTools {
    /**
     * Returns a value from min to max, inclusive. If max is below min, nextInt throws.
     */
    public static  int randInt(int min, int max) {
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }
}
