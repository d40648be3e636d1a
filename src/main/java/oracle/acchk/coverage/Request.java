/*
 * Holds one request's file, service, module, action, client id, line and number, plus its
 * protected, unprotected and ignored TTIFUN counts. setCoverage turns the counts into a whole
 * percentage and a label. The extractor fills the fields through setters, calls setCoverage, reads
 * getLabel to decide whether to keep the request, and calls print later for the detail report.
 */
package oracle.acchk.coverage;

import java.util.ArrayList;
import java.util.List;

/* Holds the information and the coverage of a single request. */

public class Request {
    /**
     * label stays null until setCoverage runs.
     */
    private String sql, funcode, label, filename, service_name, module_name, action_name, clientid;

    private int line_number, // line number of begin request
                reqNum;

    private List<Integer> list_last_sql_ttifun = new ArrayList<Integer>(); // row numbers of the last SQL or TTIFUN call before each disable
                                                                    
    private List<String> list_last_disable_error_code = new ArrayList<String>(); // disable error codes, matching list_last_sql_ttifun


    /**
     * coverage is a whole percentage from 0 to 100; it is 0 before setCoverage and when no calls
     * were counted.
     */
    private int coverage,
                protectedCalls,
                unprotectedCalls,
                ignoredCalls; // TTIFUN calls counted neither as protected nor as unprotected

    // Getters and setters
    public String getSql()
    {
        return  sql;
    }

    public void setSql(String sql)
    {
        this.sql = sql;
    }

    public String getFuncode()
    {
        return  funcode;
    }

    public void setFuncode(String funcode)
    {
        this.funcode = funcode;
    }

    public String getFilename()
    {
        return  filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public String getService_name()
    {
        return  service_name;
    }

    public void setService_name(String service_name)
    {
        this.service_name = service_name;
    }

    public String getModule_name()
    {
        return  module_name;
    }

    public void setModule_name(String module_name)
    {
        this.module_name = module_name;
    }

    public String getAction_name()
    {
        return  action_name;
    }

    public void setAction_name(String action_name)
    {
        this.action_name = action_name;
    }

    public String getClientid()
    {
        return  clientid;
    }

    public void setClientid(String clientid)
    {
        this.clientid = clientid;
    }

    public int getline_number()
    {
        return  line_number;
    }

    public void setline_number(int line_number)
    {
        this.line_number = line_number;
    }

    public int getReqNum()
    {
        return  reqNum;
    }

    public void setReqNum(int reqNum)
    {
        this.reqNum = reqNum;
    }

    public int getCoverage()
    {
        return  coverage;
    }

    /* Determines the coverage and sets the field */
    public void setCoverage()
    {
        // Ignored calls take no part in coverage.
        int total = protectedCalls + unprotectedCalls;
        // With no protected or unprotected calls the label is [NOCALLS], which the extractor
        // drops.
        if(total > 0)
        {
            // Integer division truncates. Example: 2 of 3 gives 66, a warning; 3 of 4 gives 75, a
            // pass; 1 of 5 gives 20, a fail.
            coverage = protectedCalls * 100 / total;

            if(coverage >= 75)
                label =  "[PASS]";
            else if(coverage < 25)
                label = "[FAIL]";
            else
                label = "[WARNING]";
        }
        else
            this.label =  "[NOCALLS]";
    }

    public String getLabel()
    {
        return label;
    }

    public int getProtectedCalls()
    {
        return protectedCalls;
    }

    public void setProtectedCalls(int protectedCalls)
    {
        this.protectedCalls = protectedCalls;
    }

    public int getIgnoredCalls()
    {
        return ignoredCalls;
    }

    public void setIgnoredCalls(int ignoredCalls)
    {
        this.ignoredCalls = ignoredCalls;
    }

    public int getUnprotectedCalls()
    {
        return unprotectedCalls;
    }

    public void setUnprotectedCalls(int unprotectedCalls)
    {
        this.unprotectedCalls = unprotectedCalls;
    }

    public List<Integer> getList_last_sql_ttifun()
    {
        return list_last_sql_ttifun;
    }

    public void setList_last_sql_ttifun(List<Integer> list)
    {
        // Copies the entries so the caller can clear and reuse its own list.
        list_last_sql_ttifun = new ArrayList<Integer>();
        list_last_sql_ttifun.addAll(list);
    }

   public void setList_last_disable_error_code(List<String> list)
    {
        // Copied for the same reason. Entries must stay index-aligned with list_last_sql_ttifun,
        // which print relies on.
        list_last_disable_error_code = new ArrayList<String>();
        list_last_disable_error_code.addAll(list);
    }

    /*Print the request string and coverage information*/
    public void print()
    {
        // Prints three lines of fields, then one line per recorded disable row, then a blank line.
        System.out.print("      " + label);
        System.out.print( "    Trace file name = " + filename );
        System.out.print( "    Line number of Request start = " + line_number );
        System.out.println( "    Request number = " + reqNum );
        System.out.print( "        SERVICE NAME = " + service_name );
        System.out.print( "    MODULE NAME = " + module_name );
        System.out.print( "    ACTION NAME = " + action_name );
        System.out.println( "    CLIENT ID = " + clientid );

        System.out.print( "        Coverage(%) = "  + coverage );
        System.out.print( "      Protected Calls = " + protectedCalls );
        System.out.println( "      Unprotected Calls = " + unprotectedCalls );

        // Disable rows are listed only when coverage is under 100 and at least one was recorded.
        if(coverage != 100 && list_last_sql_ttifun.size() > 0)
        {
            int counter = 0;
            for (Integer number: list_last_sql_ttifun)
            {
                // counter indexes the code list in step with the row list, so both need the same
                // length.
                System.out.println( "        Row number of the last call before DISABLED : " + number + ", Disable reason : ORA-" + list_last_disable_error_code.get(counter));
                counter++;
            }
        }

        System.out.println();
    }
}
