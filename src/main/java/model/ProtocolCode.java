/*
 * Describes one protocol code by type, label, allowed range and current level. The constructor
 * derives min and max from type through two switch tables, and any type outside 1 to 48 gets a
 * range of 0 to 0. The level is kept as a sign-extended byte, and getLevel decides from min
 * whether to read it as signed or unsigned.
 */
package model;

import listing.ItemData;

public class ProtocolCode extends ItemData {

    public int type;
    public String label;
    public final int min ;
    public final int max;
    /**
     * Holds the byte passed in, widened with sign extension, so byte 0xFF is stored as -1 until
     * getLevel reinterprets it.
     */
    private int level;


    /**
     * type must be assigned before computeMin and computeMax run, since both switch on it.
     * min and max are fixed here, so changing type later does not update them.
     */
    public ProtocolCode(int type, String label, byte level) {
        this.type = type;
        this.label = label;
        this.min = computeMin();
        this.max = computeMax();
        this.level = level;
    }

    /**
     * Looks up the upper bound by type; type 1 gives 5, and together with computeMin its range is
     * -5 to 5.
     */
    private int computeMax() {
        switch (type) {
            case 1: return 5;
            case 2: return 45;
            case 3: return 42;
            case 4: return 100;
            case 5: return 100;
            case 6: return 150;
            case 7: return 150;
            case 8: return 150;
            case 9: return 100;
            case 10: return 100;
            case 11: return 100;
            case 12: return 150;
            case 13: return 150;
            case 14: return 150;
            case 15: return 100;
            case 16: return 100;
            case 17: return 100;
            case 18: return 50;
            case 19: return 15;
            case 20: return 180;
            case 21: return 5;
            case 22: return 80;
            case 23: return 80;
            case 24: return 10;
            case 25: return 25;
            case 26: return 45;
            case 27: return 10;
            case 28: return 180;
            case 29: return 100;
            case 30: return 40;
            case 31: return 120;
            case 32: return 60;
            case 33: return 60;
            case 34: return 250;
            case 35: return 40;
            case 36: return 70;
            case 37: return 70;
            case 38: return 70;
            case 39: return  255;
            case 40: return 10;
            case 41: return  85;
            case 42: return  85;
            case 43: return  5;
            case 44: return  20;
            case 45: return  45;
            case 46: return 255;
            case 47: return 2;
            case 48: return 4;
        }

        // Reached for any type with no case, for example 0 or 49, which then has a maximum of 0.
        return 0;
    }

    /**
     * Types with no case here, namely 28, 35, 39 and 46 to 48, get 0 even though they still have a
     * maximum.
     */
    private int computeMin() {

        switch (type) {
            case 1: return -5;
            case 2: return 25;
            case 3: return 22;
            case 4: return 1;
            case 5: return 1;
            case 6: return 50;
            case 7: return 50;
            case 8: return 50;
            case 9: return 2;
            case 10: return 2;
            case 11: return 2;
            case 12: return 50;
            case 13: return 50;
            case 14: return 50;
            case 15: return 2;
            case 16: return 2;
            case 17: return 2;
            case 18: return 15;
            case 19: return 2;
            case 20: return 20;
            case 21: return 1;
            case 22: return 40;
            case 23: return 40;
            case 24: return -10;
            case 25: return 5;
            case 26: return 3;
            case 27: return -10;
            case 29: return 20;
            case 30: return 5;
            case 31: return 20;
            case 32: return 5;
            case 33: return 18;
            case 34: return 60;
            case 36: return 20;
            case 37: return 20;
            case 38: return 20;
            case 40: return -25;
            case 41: return  40;
            case 42: return  40;
            case 43: return -10;
            case 44: return  5;
            case 45: return  15;
        }

        return 0;
    }

    public int getLevel() {
        // A non-negative minimum reads the stored byte as unsigned and a negative one keeps its
        // sign. Byte 0xC8 gives 200 for type 2 (minimum 25) and -56 for type 1 (minimum -5).
        return (this.min >= 0) ? this.level & 0xFF : this.level;
    }

    /**
     * Stores the raw byte as the constructor does; for type 39 (minimum 0, maximum 255) storing
     * byte 0xFF makes getLevel return 255.
     */
    public void setLevel(byte level) {
        this.level = level;
    }
}
