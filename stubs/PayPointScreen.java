/**
 * Stand-in for the SMS billing screen, which is not rebuilt here: no message is ever sent,
 * so every count stays unpaid (zero). Only a test's own call may change a count.
 */
public final class PayPointScreen {
    static int[] smsCounts = new int[8];
}
