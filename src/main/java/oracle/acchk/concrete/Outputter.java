package oracle.acchk.concrete;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds and prints the report of one class: its level, its name and the messages found.
 *
 */
class Outputter {
    private String classname = "";
    private String level = "";
    private List<String> messages = new ArrayList<String>();

    void setClassname(String classname) {
        this.classname = classname;
    }

    void setLevel(String level) {
        this.level = level;
    }

    /**
     * Keeps the given list itself, so later changes to it still show in printALL.
     */
    void setMessages(List<String> messages) {
        this.messages = messages;
    }

    /**
     * Prints the header line first, then each message indented four spaces.
     */
    void printALL() {
        System.out.println("[" + level + "] " + classname);
        for (String msg : messages)
            System.out.println("    " + msg);
    }
}
