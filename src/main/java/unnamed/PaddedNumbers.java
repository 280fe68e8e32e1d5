/*
 * Appends ints to a StringBuilder; only 0 to 9 get a leading zero, so -5 stays "-5".
 */
package unnamed;

public class PaddedNumbers {

    /** 5 gives "05". */
    public static void appendTwoDigits(int value, StringBuilder sb) {
        if ((value >= 0) && (value < 10)) sb.append('0');
        sb.append(value);
    }

    public static void appendNumber(int value, StringBuilder sb) {
        sb.append(value);
    }
}
