package oracle.acchk.concrete;

/**
 * A counter utility class use for accumulating results.
 *
 */
class Counter {
    /**
     * Tallies shared by the whole run. warn counts unreadable files, not classes.
     */
    public static int passed = 0;
    public static int warn = 0;
    public static int failed = 0;
}
