/*
 * Holds global request and call tallies and prints a criteria text, the counts and an overall
 * coverage percentage. The fields are public and static, so callers update them directly.
 * smallClear resets only the call counts; clear resets everything.
 */
package oracle.acchk.coverage;

/**
 * A counter utility class use for accumulating results.
 *
 */
public class Counter {

  /**
   * Request counts are printed as given; nothing here derives them from the call counts.
   */
  public static int total_requests = 0;
  public static int pass_requests = 0;
  public static int warn_requests = 0;
  public static int fail_requests = 0;
  public static int protectedCalls = 0;
  public static int unprotectedCalls = 0;
  /**
   * ignoredCalls is reset by smallClear but is neither printed nor part of the call total.
   */
  public static int ignoredCalls = 0;

  public static void print(){
    System.out.println ("    Criteria:");
    System.out.println ("      PASS: Request has strong protection (75% or higher coverage)");
    System.out.println ("      WARNING: Request has moderate protection (25-74% coverage)");
    System.out.println ("      FAIL: Request has weak or no protection (24% or lower coverage)");
    System.out.println ("");
    System.out.println ("    Total " + total_requests + " requests have been analyzed:");
    System.out.println ("      PASSes   = " + pass_requests);
    System.out.println ("      WARNINGs = " + warn_requests);
    System.out.println ("      FAILs    = " + fail_requests);    
    System.out.println ("");
    int total = protectedCalls + unprotectedCalls;
    System.out.println ("    Total " + total + " calls have been analyzed:");
    System.out.println ("      Protected calls   = " + protectedCalls);
    System.out.println ("      Unprotected calls = " + unprotectedCalls);
    System.out.println ("");
    // Skipped when no calls were counted, so there is no division by zero. Integer division
    // truncates: 2 protected of 3 gives 200/3 = 66%.
    if (total > 0)
      System.out.println("    The overall protection coverage = " + protectedCalls*100/total + "%");
    System.out.println ("");
    System.out.println ("    ORACHK Summary Report:");
    System.out.println ("      TotalRequest = " + total_requests);
    System.out.println ("      PASS = " + pass_requests);
    System.out.println ("      WARNING = " + warn_requests);
    System.out.println ("      FAIL = " + fail_requests);
  }
  public static void smallClear(){
    protectedCalls = 0;
    unprotectedCalls = 0;
    ignoredCalls = 0;
  }
  /**
   * Calls smallClear, so a full clear also resets the call counters.
   */
  public static void clear(){
    total_requests = 0;
    pass_requests = 0;
    warn_requests = 0;
    fail_requests = 0;
    smallClear();
  }
}
