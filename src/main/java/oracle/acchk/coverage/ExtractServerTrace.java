/*
 * Scans trace files named on the command line, or all files under given folders, line by line, and
 * reports per request how many TTIFUN calls ran while replay was protected versus unprotected. All
 * parse state lives in static fields. Header and kpoxcAppCont lines update that state; round-trip
 * boundaries call processRoundTrip, and request boundaries call processRequest, which turns the
 * closed request into a Request appended to reqlist. Call counts are running totals in Counter,
 * and each request gets the difference from a snapshot. main prints a summary and details after
 * each argument, then calls clearField so arguments do not mix.
 */
package oracle.acchk.coverage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* 
 * This class is responsible to read a server trace file or a list of files,
 * process them and print a report.
 */
public class ExtractServerTrace {

    /**
     * debug_mode is switched on by a "-debug" argument. notATraceFileFound is set for any input
     * without a .trc name and is never reset, so the warning prints once at the end.
     */
    private static boolean debug_mode = false, notATraceFileFound = false;
    /**
     * beginRequestSeen_flg gates TTIFUN counting. kjacEndRequestSeen_flg arms processRoundTrip for
     * the next round-trip start. unprotectedMode_flg and protectedCall_flg choose the counter a
     * TTIFUN goes to. nonRequestCall_flg stops disable rows being recorded. requestBoundary_flg
     * lets the next inRequest line open a request.
     */
    private static boolean requestBoundary_flg = false, beginRequestSeen_flg = false, kjacEndRequestSeen_flg = false, unprotectedMode_flg = false, protectedCall_flg = false, nonRequestCall_flg = false;
    /**
     * Holds only requests that counted at least one protected or unprotected call, for the current
     * argument.
     */
    private static List<Request> reqlist = new ArrayList<Request>();
    /**
     * Parallel lists for the open request: a row of the last SQL or TTIFUN call before a disable,
     * and the disable code that goes with it. Each is copied into the Request and then cleared.
     */
    private static List<Integer> list_last_sql_ttifun = new ArrayList<Integer>();
    private static List<String> list_last_disable_error_code = new ArrayList<String>();
    /**
     * Filled by readFolder for a directory argument; every plain file is added, and the .trc
     * filter applies later.
     */
    private static List<File> files = new ArrayList<File>();
    /**
     * Names start as "()", the same text an empty header yields. lastDisableErrorCode tracks the
     * latest disableError_kpoxcAppCont value and is copied to disableErrorCode only when replay
     * turns disabled or inactive.
     */
    private static String mode = "", newmode = "", sql = "", funcode = "", service_name = "()", module_name = "()", action_name = "()", clientid = "()", trace_file_name = "", preDisableErrorCode, disableErrorCode = "0", lastDisableErrorCode = "0"; // Documentation: Since there can be no disable
                                                                                                                                                                                                                                                   // code for requests that are entirely protected
                                                                                                                                                                                                                                                   // (normal), the disableErrorCode is initialized to 0
                                                                                                                                                                                                                                                   // instead of null or blank.
    private static String preModule = "", preAction = "", lastActionName = "()", lastModuleName = "()";
    private static String currentLine = "";// line Content
    /**
     * line_number and reqNum describe the open request, and the pre_ values the one being closed.
     * lastLineNumber and lastReqNum come from the most recent reqNum_kpoxcAppCont line. The row_
     * fields are 1-based row numbers within the current file.
     */
    private static int requests_per_file = 0, line_number = 0, preline_number = 0, pre_reqNum, reqNum = 0, lastReqNum, lastLineNumber, row_begin_call = 0, row_last_sql_ttifun_call = 0,
            row_sql_ttifun_call = 0; // pre_reqNum is the request number of the previous request, while reqNum
                                     // is the current value.

    private static int pre_protectedCalls = 0, pre_unprotectedCalls = 0, pre_ignoredCalls = 0;

    /**
     * Arguments are handled in order, so "-debug" affects only the arguments after it. Each file
     * or folder argument is parsed and reported before the next one is read.
     */
    public static void main(String args[]) throws IOException {

        if (args.length < 1) {
            System.out.println("Please specify at least one " + "directory or server trace file");
            return;
        }

        for (String file : args) {
            if (file.equals("-debug")) {
                debug_mode = true;
            } else {
                try {

                    File fileOrFolder = new File(file);
                    System.out.println("");
                    System.out.println("Searching for [ " + fileOrFolder.getPath() + " ]");

                    if (fileOrFolder.isDirectory()) {
                        readFolder(fileOrFolder);

                        // smallClearField runs between files, so flags and names do not leak from
                        // one file into the next. Counter, reqlist and the call snapshots carry
                        // over, so a folder yields one combined report.
                        for (int i = 0; i < files.size(); i++) {
                            processReadLine(files.get(i));
                            smallClearField();
                        }
                    } else
                        processReadLine(fileOrFolder); // If a single trace file is given

                    // This is also reached when every input was skipped for lacking a .trc name,
                    // since nothing was parsed.
                    if (reqlist.isEmpty()) {
                        System.out.println("[FAIL] No Requests");

                    } else {
                        System.out.println("");
                        System.out.println("    << Summary Report >>");
                        System.out.println("    ============================================");
                        Counter.print();
                        System.out.println("    ============================================");
                        System.out.println("");
                        System.out.println("    << Detail>>");
                        System.out.println("    ============================================");

                        for (Request r : reqlist) {
                            r.print();
                            if (debug_mode)
                                System.out.println("Number of SQL or TTIFUN calls before disable: " + r.getList_last_sql_ttifun().size());
                        }

                        System.out.println("    ============================================");
                    }
                } catch (FileNotFoundException e) {
                    // A missing path with a .trc name fails here when FileReader opens it. A
                    // missing path with any other name is only flagged as not a trace file.
                    System.out.println("File: " + file + " not found!");
                }
            }
            // Also runs after "-debug", which is harmless because nothing has been collected yet.
            clearField(); // Now clear for next input / folder
        }
        if (notATraceFileFound) { // At least one input file was skipped for not being a .trc file
            System.out.println("WARNING: At least one file name does not have '.trc' extension. ACCHK can only analyze *.trc files.");
        }
    }

    /**
     * Resets per-file parse state only. It leaves Counter, reqlist, the pre_ call snapshots and
     * the request line and number fields untouched.
     */
    private static void smallClearField() {

        requestBoundary_flg = false;
        beginRequestSeen_flg = false;
        kjacEndRequestSeen_flg = false;
        unprotectedMode_flg = false;
        protectedCall_flg = false;
        nonRequestCall_flg = false;
        list_last_sql_ttifun.clear();
        list_last_disable_error_code.clear();
        mode = "";
        sql = "";
        funcode = "";
        service_name = "()";
        module_name = "()";
        action_name = "()";
        lastActionName = "()";
        lastModuleName = "()";
        clientid = "()";
        trace_file_name = "";
        row_begin_call = 0;
        row_last_sql_ttifun_call = 0;
        row_sql_ttifun_call = 0;
        lastDisableErrorCode = "0";

    }

    /**
     * Full reset between command-line arguments, including the running totals and the snapshots
     * taken from them.
     */
    private static void clearField() {

        smallClearField();
        Counter.clear();
        reqlist.clear();
        files.clear();

        pre_protectedCalls = 0;
        pre_unprotectedCalls = 0;
        pre_ignoredCalls = 0;
    }

    /* Parses one trace file line by line and collects its requests */
    public static void processReadLine(File file) throws IOException {
        // Counts requests opened since the last SERVICE NAME header. While it is 0, a request
        // boundary opens a new request without emitting the previous one.
        int requestCount = 0;
        if (file.getName().endsWith(".trc")) {
            FileReader f = new FileReader(file);
            BufferedReader buf = new BufferedReader(f);
            // row_number is incremented before each line is examined, so stored rows are 1-based
            // file line numbers.
            currentLine = buf.readLine();
            trace_file_name = file.getName();
            int row_number = 0;
            row_begin_call = 0;
            row_last_sql_ttifun_call = 0;
            row_sql_ttifun_call = 0;

            while (currentLine != null) {
                row_number++;

                // Only one branch of this else-if chain fires per line. The checks after it run on
                // every line.
                if (currentLine.startsWith("*** SERVICE NAME")) {
                    // The greedy pattern spans from the first '(' to the last ')', e.g. "***
                    // SERVICE NAME:(svc)" gives "(svc)". Without parentheses extractMatchString
                    // returns "NULL ".
                    service_name = extractMatchString("\\(.*\\)", currentLine);
                    requestCount = 0;
                }

                else if (currentLine.startsWith("*** MODULE NAME")) {
                    if (debug_mode) {
                        System.out.println("");
                        System.out.println("str = " + currentLine + ", line number: " + row_number);
                        System.out.println("=============================================");
                    }

                    String str = extractMatchString("\\(.*\\)", currentLine);

                    // An empty "()" header keeps the previous name, so a request inherits the last
                    // non-empty module seen.
                    if (!str.equals("()")) {
                        lastModuleName = str; // Track the latest *** MODULE NAME from the previous rounds
                        // since the begin request line does not
                        // contain *** MODULE NAME
                    }
                }

                else if (currentLine.startsWith("*** ACTION NAME")) {

                    String str = extractMatchString("\\(.*\\)", currentLine);

                    if (!str.equals("()"))
                        lastActionName = str;
                }

                else if (currentLine.startsWith("*** CLIENT ID")) {
                    clientid = extractMatchString("\\(.*\\)", currentLine);
                }

                else if (currentLine.contains("disableError_kpoxcAppCont")) // Example: "in RequestBeginHelper disableError_kpoxcAppCont =" 3113
                {
                    // " +\\d+" takes the first run of spaces followed by digits, " 3113", which is
                    // trimmed to "3113". With no digits the code becomes "NULL".
                    lastDisableErrorCode = extractMatchString(" +\\d+", currentLine).trim();

                    if (debug_mode)
                        System.out.println("Disable error code:" + lastDisableErrorCode);
                }

                else if (currentLine.contains("reqNum_kpoxcAppCont")) // Example: "kpoxc_rttReq2Obj: reqNum_kpoxcAppCont = 1"
                {
                    lastLineNumber = row_number;
                    // If the line has no digits, parseInt receives "NULL" and throws
                    // NumberFormatException, which main does not catch.
                    lastReqNum = Integer.parseInt(extractMatchString(" +\\d+", currentLine).trim());

                }

                // =================================Counter=================================
                if (beginRequestSeen_flg) {
                    // Counting runs only inside a request, on any line containing TTIFUN.
                    // Unprotected mode wins over the protected flag, and a call matching neither
                    // is counted as ignored.
                    if (currentLine.contains("TTIFUN")) {
                        if (unprotectedMode_flg) {
                            Counter.unprotectedCalls++;
                        } else if (protectedCall_flg) {
                            Counter.protectedCalls++;
                        } else {
                            Counter.ignoredCalls++;
                        }
                    }
                }
                // =================================Counter End=================================

                // Check for last SQL or TTIFUN line in round trip
                if (currentLine.contains("SQL>>") || currentLine.contains("TTIFUN")) {
                    // Recorded on every line, request or not. A later disable transition copies it
                    // as the row of the last call before the disable.
                    row_sql_ttifun_call = row_number;
                }

                // A round trip is closed only when a start line follows an end line inside a
                // request, so the end marker and the next start pair up.
                if (beginRequestSeen_flg && kjacEndRequestSeen_flg && isRoundTripStart(currentLine)) {
                    if (debug_mode)
                        System.out.println("Processing round trip");

                    row_begin_call = row_number;
                    processRoundTrip();
                }

                // This is checked after the start test, so an end line arms the flag for a later
                // start line, not for itself.
                if (isRoundTripEnd(currentLine)) {
                    kjacEndRequestSeen_flg = true;
                }

                // matches uses find, so the leading ^ is what anchors these patterns to the start
                // of the line. A boundary stops call counting until the next inRequest line
                // reopens a request.
                if (matches(currentLine, "^kpoxcAppContSessionOps .* reqRoundtripNum_kpoxcAppCont *= *1") || matches(currentLine, "^kpoxcAppContSessionOps .* inRequest_kpoxcAppCont *= *FALSE")) {
                    requestBoundary_flg = true;
                    beginRequestSeen_flg = false;
                }

                // A session-ops line with "inRequest_kpoxcAppCont = FALSE" matches both this and
                // the boundary test above, so one line can close a request and open the next.
                if (requestBoundary_flg && matches(currentLine, " inRequest_kpoxcAppCont *=")) { // requestBoundary_flg helps avoid the first bit of data we don't yet care about

                    // Shifts the open request's values into the pre_ fields and loads the latest
                    // ones. Example: requests at row 10 (reqNum 1) and row 50 (reqNum 2); at the
                    // second boundary, row 10 and reqNum 1 are emitted. Client id and service name
                    // are passed unshifted.
                    preline_number = line_number; // = line number of previous request, variable 'line_number' holds the line number from the request before it.
                    line_number = lastLineNumber;
                    pre_reqNum = reqNum;
                    reqNum = lastReqNum;

                    preAction = action_name;
                    action_name = lastActionName;

                    preModule = module_name;
                    module_name = lastModuleName;

                    // Add the Request to the list as the begin request line has been seen
                    // but not for first request and do only once for this conditional block
                    if (requestCount > 0) {
                        if (debug_mode)
                            System.out.println("Processing request...");

                        processRequest(preModule, preAction, clientid, preline_number, pre_reqNum);
                    }

                    beginRequestSeen_flg = true;
                    requestCount++; // count of requests seen for the current service
                }

                // A replay-was-enabled flag marks the following calls as protected and leaves
                // unprotected mode.
                if (matches(currentLine, "flags bis KPOXC_REPCTXF_REPLAYWASENABLED")) {
                    if (debug_mode)
                        System.out.println("str = " + currentLine + ", line number: " + row_number);

                    protectedCall_flg = true;
                    unprotectedMode_flg = false;

                }

                // Reduces the mode line to three states, with disabled checked before inactive.
                if (matches(currentLine, " mode_kpoxcAppCont *=")) {

                    if (currentLine.contains("KPOXC_APPCONT_REPLAY_DISABLED"))
                        newmode = "KPOXC_APPCONT_REPLAY_DISABLED";
                    else if (currentLine.contains("KPOXC_APPCONT_REPLAY_INACTIVE"))
                        newmode = "KPOXC_APPCONT_REPLAY_INACTIVE";
                    else
                        newmode = "NEITHER_DISABLED_OR_INACTIVE";

                    if (debug_mode)
                        System.out.println("str = " + currentLine + ", line number: " + row_number);

                    // Only a move from NEITHER_DISABLED_OR_INACTIVE into disabled or inactive
                    // captures state. Example: row_sql_ttifun_call is 120 and a DISABLED line
                    // arrives, so row 120 and the last disable code are kept. Repeated DISABLED
                    // lines change nothing, and since mode starts empty, a first mode line that is
                    // already disabled does not enter unprotected mode.
                    if (newmode.equals("KPOXC_APPCONT_REPLAY_DISABLED") || newmode.equals("KPOXC_APPCONT_REPLAY_INACTIVE")) {
                        // replay just became disabled or inactive: remember the last call and the reason
                        if (mode.equals("NEITHER_DISABLED_OR_INACTIVE")) {
                            row_last_sql_ttifun_call = row_sql_ttifun_call;
                            disableErrorCode = lastDisableErrorCode;

                            unprotectedMode_flg = true;
                            protectedCall_flg = false;
                        }
                    } else {
                        // Any other mode leaves unprotected mode. Only an explicit ENABLED value
                        // sets the protected flag; other values leave it as it was.
                        unprotectedMode_flg = false;
                        if (currentLine.contains("KPOXC_APPCONT_REPLAY_ENABLED")) {
                            protectedCall_flg = true;
                        }
                    }

                    mode = newmode;
                }

                // Round trips flagged as non-request calls are processed, but processRoundTrip
                // records no disable row for them.
                if (matches(currentLine, "nonRequestCall_kpoxcAppCont *= *TRUE")) {
                    nonRequestCall_flg = true;
                }

                if (matches(currentLine, "nonRequestCall_kpoxcAppCont *= *FALSE")) {
                    nonRequestCall_flg = false;
                }

                if (debug_mode)
                    printDebugMode(row_number);

                currentLine = buf.readLine();
            }

            /*
             * At the end of the file, process the pending round trip
             * and the last request if one was started.
             */
            if (kjacEndRequestSeen_flg) {
                if (debug_mode)
                    System.out.println("Processing round trip");

                // Flushes a round trip whose end marker was never followed by another start line
                // before end of file.
                processRoundTrip();
            }
            // The last open request has no later boundary to close it, so it is emitted here with
            // the current, unshifted values.
            if (beginRequestSeen_flg) {
                processRequest(module_name, action_name, clientid, line_number, reqNum);
            }
            buf.close();
        } else {
            notATraceFileFound = true;
        }
    }

    /**
     * Runs after every check for the row, so it shows the state the next line will see.
     */
    private static void printDebugMode(int row_number) {
        System.out.println("");
        System.out.println("[" + row_number + "]" + currentLine);
        System.out.println("requestBoundary_flg = " + requestBoundary_flg);
        System.out.println("kjacEndRequestSeen_flg = " + kjacEndRequestSeen_flg);
        System.out.println("unprotectedMode_flg = " + unprotectedMode_flg);
        System.out.println("protectedCall_flg = " + protectedCall_flg);
        System.out.println("nonRequestCall_flg = " + nonRequestCall_flg);
        System.out.println("beginRequestSeen_flg = " + beginRequestSeen_flg);
        System.out.println("mode " + mode);
        System.out.println("preline_number =" + preline_number);
        System.out.println("line_number = " + line_number);
    }

    /**
     * Builds a Request from the given values and the current service and file names. Call counts
     * are deltas from the snapshot taken when the last request was added. Example:
     * Counter.protectedCalls is 12 and pre_protectedCalls is 8, so the request gets 4.
     */
    private static void processRequest(String module_name, String action_name, String clientid, int line_number, int reqNum) {
        Request r = new Request();
        r.setFilename(trace_file_name);
        r.setAction_name(action_name);
        r.setClientid(clientid);
        r.setModule_name(module_name);
        r.setService_name(service_name);

        r.setline_number(line_number);
        r.setReqNum(reqNum);

        r.setProtectedCalls(Counter.protectedCalls - pre_protectedCalls);
        r.setUnprotectedCalls(Counter.unprotectedCalls - pre_unprotectedCalls);
        r.setIgnoredCalls(Counter.ignoredCalls - pre_ignoredCalls);
        // Note that the list is copied, so we clear it for the next request
        r.setList_last_sql_ttifun(list_last_sql_ttifun);
        r.setList_last_disable_error_code(list_last_disable_error_code);
        list_last_sql_ttifun.clear();
        list_last_disable_error_code.clear();

        // Must follow the count setters, because the label and percentage are derived from them.
        r.setCoverage();

        // A [NOCALLS] label matches none of these branches, so it adds to no tally.
        if (r.getLabel().equals("[PASS]"))
            Counter.pass_requests++;
        else if (r.getLabel().equals("[FAIL]"))
            Counter.fail_requests++;
        else if (r.getLabel().equals("[WARNING]"))
            Counter.warn_requests++;

        // The snapshots advance only for added requests. Ignored calls of a dropped request
        // therefore show up in the next added request's ignored delta.
        if (!r.getLabel().equals("[NOCALLS]")) { // add the request only if some calls were counted
            Counter.total_requests++;

            pre_protectedCalls = Counter.protectedCalls;
            pre_unprotectedCalls = Counter.unprotectedCalls;
            pre_ignoredCalls = Counter.ignoredCalls;

            if (debug_mode)
                System.out.println("Request added to list");

            reqlist.add(r);
        }

        else if (debug_mode) {
            System.out.println("Request not added, no calls counted.");
            Counter.print();
        }

        // Drops a pending round-trip end so it cannot close a round trip in the next request.
        kjacEndRequestSeen_flg = false;
    }

    /**
     * In unprotected mode, outside a protected or non-request call, appends the captured disable
     * row and its code. An entry equal to the last one is skipped. Example: list [120]; a round
     * trip with 120 adds nothing, and one with 180 gives [120, 180].
     */
    private static void processRoundTrip() {

        if (!protectedCall_flg && unprotectedMode_flg && !nonRequestCall_flg) { // if protected call is false and unprotected mode
            // is true and nonRequestCall is false
            if (list_last_sql_ttifun.isEmpty()) {
                list_last_sql_ttifun.add(row_last_sql_ttifun_call);
                list_last_disable_error_code.add(disableErrorCode);
            } else if (row_last_sql_ttifun_call != list_last_sql_ttifun.get(list_last_sql_ttifun.size() - 1)) // differs from the last recorded row
            {
                list_last_sql_ttifun.add(row_last_sql_ttifun_call);
                list_last_disable_error_code.add(disableErrorCode);
            }
        }

        // After a round trip always clear field
        requestBoundary_flg = false;
        // Clearing this means each end marker closes at most one round trip.
        kjacEndRequestSeen_flg = false;

        sql = "";
        funcode = "";
    }

    /*
     * Reads the complete folder and its subfolders for the trace files.
     */
    public static void readFolder(File folder) throws IOException {
        // Walks depth first in the order listFiles returns and collects every non-directory file.
        File[] sub_folder_files = folder.listFiles();

        for (int i = 0; i < sub_folder_files.length; i++) {
            if (sub_folder_files[i].isDirectory()) {
                readFolder(sub_folder_files[i]); // recursive call if subfolder exists
            } else {
                files.add(sub_folder_files[i]);
            }
        }
    }

    /* Detects a line that starts a new round trip */
    private static boolean isRoundTripStart(String str) {
        // Matches any of these markers anywhere in the line. The nonRequestCall text must have
        // single spaces around '='.
        Pattern p = Pattern.compile("kjac_begin_request|" +
                                    "NEW ROUND TRIP|" +
                                    "kpoxcAppContAddRoundTrip|" +
                                    "kpoxcAppContBeginRoundTrip|" +
                                    "nonRequestCall_kpoxcAppCont = TRUE");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    private static boolean isRoundTripEnd(String str) {
        return matches(str, "kjac_end_request|kpoxcAppContEndRoundTrip");
    }

    /**
     * Uses find, so an unanchored regex matches any substring of the line.
     */
    private static boolean matches(String input, String regex) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(input);
        if (m.find()) {
            return true;
        }
        return false;
    }

    /* Extracts a match string for a regex from the source string */
    public static String extractMatchString(String regex, String source) {

        // Returns the first whole match, or "NULL " when there is none; callers that trim get
        // "NULL".
        Pattern pat = Pattern.compile(regex);
        Matcher mat = pat.matcher(source);

        if (mat.find()) {
            return mat.group(0);
        }
        return "NULL ";
    }

}
