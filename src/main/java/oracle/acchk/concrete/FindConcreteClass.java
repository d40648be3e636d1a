/*
 * Scans compiled classes for references to Oracle JDBC concrete types under oracle/sql, then
 * prints a PASS or FAILED report per class and a summary. main reads the driver's major version
 * into the shared static version and feeds every later path through Bytecode.consume. Each class
 * is parsed with ASM and checked for its superclass, field types, method descriptors, CHECKCAST
 * targets, interface call descriptors and local variable types. Every check asks isConcreteClass,
 * whose pattern depends on version, and appends findings to one list. The lineNumbers overloads
 * recover source lines from line markers.
 */
package oracle.acchk.concrete;

import com.sun.istack.internal.NotNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.util.Printer;
import org.objectweb.asm.util.Textifier;
import org.objectweb.asm.util.TraceMethodVisitor;

import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.CHECKCAST;
import static org.objectweb.asm.Opcodes.INVOKEINTERFACE;
import static org.objectweb.asm.Opcodes.PUTFIELD;
import static org.objectweb.asm.Opcodes.PUTSTATIC;
import static org.objectweb.asm.tree.AbstractInsnNode.FIELD_INSN;
import static org.objectweb.asm.tree.AbstractInsnNode.LABEL;
import static org.objectweb.asm.tree.AbstractInsnNode.LINE;

/**
 * Parse and extract concrete class information from any identified class from rar/ear/war/jar/class.
 */
public class FindConcreteClass {

    /**
     * Major version from which the shorter list applies: at 18 or above only OPAQUE, STRUCT and
     * ANYDATA are flagged.
     */
    static final int DRIVER_VERSION = 18;

    private static void println(String a) {
        System.out.println(a);
    }

    private static void print(String a) {
        System.out.print(a);
    }

    private static void println() {
        System.out.println();
    }

    /**
     * Assigned in main before any class is scanned; isConcreteClass reads it on every check.
     */
    private static int version = 0;

    public static void main(String[] args) throws IOException {

        if (args.length < 1) {
            println("Please specify at least one directory, a class or a java archive file and the JDBC Client driver version");
        } else if (!Pattern.compile("(10|11|12|18|19|20)(\\.[0-9]+)*").matcher(args[0]).find()) {
            println("JDBC client driver version not specified  or incorrect format, the format must be 10.x,11.x, 12.x, 18.x, 19.x, 20.x 'x' is optional. " +
                    "Some examples are: 12, 12.0.1, 18, 18.2, 19, 19.1, etc.");
        } else {

            // Keeps only the text before the first dot, so 18.2 gives 18 and 12 gives 12.
            version = Integer.parseInt(args[0].split("\\.", 2)[0]);
            println("JDBC client driver version set is:  " + version);

            // Arguments from index 1 on are paths, each a directory, archive or class file,
            // scanned one after another.
            for (int i = 1; i < args.length; i++) {

                Bytecode.consume(new File(args[i]), bytes -> { // Bytecode class analysis
                    // A fresh Outputter and message list per class keep one class's findings out
                    // of another's report.
                    Outputter output = new Outputter();
                    List<String> msgs = new ArrayList<String>();
                    ClassNode cn = new ClassNode(); // Consume and produce a class node ( visitor )
                    ClassReader cr = new ClassReader(bytes);

                    // Flags 0 keeps debug information, so the line and local variable entries used
                    // by the lookups below are read.
                    cr.accept(cn, 0);
                    output.setClassname(cn.name);

                    // search inside the Class structure for concrete class use in Super Class/Field/Method/Cast/Method Call
                    msgs = searchSuperClass(cn, msgs);
                    List<FieldNode> fields = cn.fields;
                    if (null != fields) for (FieldNode fn : fields) {
                        msgs = searchField(cn, fn, msgs);
                    }

                    List<MethodNode> methods = cn.methods;

                    if (null != methods) for (MethodNode mn : methods) {
                        // Each method is checked for its own descriptor, casts and interface
                        // calls, then for every entry of its local variable table.
                        msgs = searchMethod(cn, mn, msgs);
                        msgs = searchCast(cn, mn, msgs);
                        msgs = searchMethodCall(cn, mn, msgs);
                        List<LocalVariableNode> localVariables = mn.localVariables;
                        if (null != localVariables) for (LocalVariableNode lvn : localVariables) {
                            msgs = searchLocalVariable(cn, mn, lvn, msgs);
                        }
                    }

                    // data consumed to produce report !
                    if (msgs.isEmpty()) {
                        // A class passes only when no search added a message; any number of
                        // matches makes it FAILED.
                        Counter.passed += 1;
                        output.setLevel("PASS");
                        msgs.add("No concrete classes found");
                    } else {
                        Counter.failed += 1;
                        output.setLevel("FAILED");
                    }

                    output.setMessages(msgs);
                    output.printALL();
                    println();
                });

            }

            println("- Summary - ");
            println("==========================================================");
            // Warnings count unreadable files or archives, not classes, so the total mixes both
            // kinds.
            print("Total : " + (Counter.passed + Counter.failed + Counter.warn));
            print("  Passed : " + Counter.passed);
            print("  Warning : " + Counter.warn);
            println("  Failed : " + Counter.failed);
            println("==========================================================");
        }
    }

    /**
     * Search and extract the line number information from inside the ByteCode for a
     * field concrete classes.
     *
     * @param cn        via a reference to a ClassNode structure
     * @param fieldNode reference to a FieldNode
     * @return line number information or 0 when unobtainable
     */
    private static int lineNumbers(@NotNull ClassNode cn, @NotNull FieldNode fieldNode) {
        int lineNumber = 0;

        List<MethodNode> methodNodes = cn.methods;
        // Static fields are sought in the static initializer with PUTSTATIC, instance fields in
        // constructors with PUTFIELD, where their initial values are stored.
        boolean isStatic = ((fieldNode.access & ACC_STATIC) != 0);
        String type = (isStatic) ? "<clinit>" : "<init>";
        int opCode = (isStatic) ? PUTSTATIC : PUTFIELD;

        // The break below leaves only the current method's scan, so when several constructors
        // store the field, the last one scanned sets the result.
        for (MethodNode mn : methodNodes) {
            if (type.equals(mn.name)) {
                // Holds the most recent line marker, so a store gets its statement's line; it
                // stays 0 when no marker precedes it.
                int line = 0;
                for (AbstractInsnNode ain : mn.instructions.toArray()) {
                    if (LINE == ain.getType()) {
                        LineNumberNode lnn = (LineNumberNode) ain;
                        line = lnn.line;
                    } else if (FIELD_INSN == ain.getType() && opCode == ain.getOpcode()) {
                        FieldInsnNode fin = (FieldInsnNode) ain;
                        if (fieldNode.name.equals(fin.name)) {
                            lineNumber = line;
                            break;
                        }
                    }
                }
            }
        }
        // Stays 0 when no initializer stores the field, e.g. a declared but unassigned field;
        // callers then print lineno=unknown.
        return lineNumber;
    }


    /**
     * Search and extract the line number information from inside the ByteCode for a
     * method concrete classes.
     *
     * @param cn        via a reference to a ClassNode structure
     * @param methodNode reference to a MethodNode
     * @return line number information or 0 when unobtainable
     */
    private static int lineNumbers(@NotNull ClassNode cn, @NotNull MethodNode methodNode) {
        int lineNumber = 0;
        // Takes the first line marker, i.e. the method's first statement; a method with no
        // instructions gives 0.
        for (AbstractInsnNode ain : methodNode.instructions.toArray()) {
            if (LINE == ain.getType()) {
                LineNumberNode lnn = (LineNumberNode) ain;
                lineNumber = lnn.line;
                break;
            }
        }
        return lineNumber;
    }

    /**
     * Search and extract the line number information from inside the ByteCode for a
     * local variable concrete classes.
     *
     * @param cn              via a reference to a ClassNode structure
     * @param methodNode        reference to a MethodNode
     * @param localVariableNode reference to a LocalVariableNode
     * @return line number information or 0 when unobtainable
     */
    private static int lineNumbers(@NotNull ClassNode cn, @NotNull MethodNode methodNode, @NotNull LocalVariableNode localVariableNode) {
        int lineNumber = 0;
        int lineNo = 0;
        for (AbstractInsnNode ain : methodNode.instructions.toArray()) {
            if (LINE == ain.getType()) {
                LineNumberNode lnn = (LineNumberNode) ain;
                lineNo = lnn.line;
            }
            // The variable's scope begins at its start label, so the line marker seen last before
            // that label is reported.
            if (LABEL == ain.getType()) {
                if (localVariableNode.start.getLabel().equals(((LabelNode) ain).getLabel())) {
                    lineNumber = lineNo;
                    break;
                }
            }
        }
        return lineNumber;
    }


    private static Printer printer = new Textifier();
    private static TraceMethodVisitor mp = new TraceMethodVisitor(printer);

    /**
     * Uses regex find on an internal name or descriptor, so the type may sit anywhere:
     * (Loracle/sql/STRUCT;)V matches. With version 12, Loracle/sql/CLOB; matches; with 19 it does
     * not. Prints which list applies on every call.
     */
    private static boolean isConcreteClass(String desc) {
        boolean found = false;
        String clsList = "";
        String jdbc_driver_higher = "oracle/sql/(OPAQUE|STRUCT|ANYDATA)";
        String jdbc_driver_lower = "oracle/sql/(ARRAY|BFILE|BLOB|CLOB|JAVA_STRUCT|NCLOB|OPAQUE|REF|STRUCT|ANYDATA)";

        if(version >= DRIVER_VERSION) {
            println("JDBC client driver version is post " + DRIVER_VERSION +".");
            clsList= jdbc_driver_higher;
        }
        else{
            println("JDBC client driver version is pre " +  DRIVER_VERSION + ".");
            clsList = jdbc_driver_lower;
        }

        Pattern concretePattern = Pattern.compile(clsList);
        Matcher concreteMatcher = concretePattern.matcher(desc);
        if (concreteMatcher.find())
            found = true;
        return found;
    }

    private static List<String> searchSuperClass(ClassNode cn, List<String> msgs) {
        // superName is a slash-separated internal name, the form the oracle/sql/ pattern expects.
        if (null != cn.superName && isConcreteClass(cn.superName)) {
            msgs.add("[SuperClass]" + cn.superName);
        }
        return msgs;
    }

    private static List<String> searchField(ClassNode cn, FieldNode fieldNode, List<String> msgs) {
        if (null != fieldNode.desc && isConcreteClass(fieldNode.desc)) {
            // Field descriptors such as Loracle/sql/BLOB; match, and so do array forms like
            // [Loracle/sql/BLOB;.
            int lineNumber = lineNumbers(cn, fieldNode);
            if (lineNumber == 0)
                msgs.add("[Field] name=" + fieldNode.name + ", desc=" + fieldNode.desc + ", lineno=unknown");
            else
                msgs.add("[Field] name=" + fieldNode.name + ", desc=" + fieldNode.desc + ", lineno=" + lineNumber);
        }
        return msgs;
    }

    private static List<String> searchMethod(ClassNode cn, MethodNode methodNode, List<String> msgs) {
        // The whole descriptor is tested, so a concrete type in any parameter or in the return
        // type flags the method.
        if (null != methodNode.desc && isConcreteClass(methodNode.desc)) {
            int lineNumber = lineNumbers(cn, methodNode);
            if (lineNumber == 0)
                msgs.add("[Method] name=" + methodNode.name + ", desc=" + methodNode.desc + ", lineno=unknown");
            else
                msgs.add("[Method] name=" + methodNode.name + ", desc=" + methodNode.desc + ", lineno=" + lineNumber);
        }
        return msgs;

    }

    private static List<String> searchCast(ClassNode cn, MethodNode methodNode, List<String> msgs) {
        int line = 0;
        for (AbstractInsnNode ain : methodNode.instructions.toArray()) {
            if (LINE == ain.getType()) {
                LineNumberNode lnn = (LineNumberNode) ain;
                line = lnn.line;
            }
            // The opcode test comes first, so only CHECKCAST nodes reach the TypeInsnNode cast,
            // each tagged with the last line marker seen.
            if (CHECKCAST == ain.getOpcode()) {
                if (isConcreteClass(((TypeInsnNode) ain).desc)) {
                    if (line == 0)
                        msgs.add("[CAST] desc= " + ((TypeInsnNode) ain).desc + "  method name=" + methodNode.name + ", lineno=unknown");
                    else
                        msgs.add("[CAST] desc= " + ((TypeInsnNode) ain).desc + "  method name=" + methodNode.name + ", lineno=" + line);
                }
            }
        }
        return msgs;
    }

    private static List<String> searchMethodCall(ClassNode cn, MethodNode methodNode, List<String> msgs) {
        int line = 0;
        for (AbstractInsnNode ain : methodNode.instructions.toArray()) {
            if (LINE == ain.getType()) {
                LineNumberNode lnn = (LineNumberNode) ain;
                line = lnn.line;
            }
            // Only interface calls are checked, by descriptor, so a concrete type passed to or
            // returned from an interface method is reported under the called method's name.
            if (INVOKEINTERFACE == ain.getOpcode()) {
                if (isConcreteClass(((MethodInsnNode) ain).desc)) {
                    if (line == 0)
                        msgs.add("[MethodCall] desc= " + ((MethodInsnNode) ain).desc + "  method name=" + ((MethodInsnNode) ain).name + ", lineno=unknown");
                    else
                        msgs.add("[MethodCall] desc= " + ((MethodInsnNode) ain).desc + "  method name=" + ((MethodInsnNode) ain).name + ", lineno=" + line);
                }
            }
        }
        return msgs;
    }

    private static List<String> searchLocalVariable(ClassNode cn, MethodNode methodNode, LocalVariableNode localVariableNode, List<String> msgs) {
        // Local variable types come from the debug table, so a class compiled without it yields no
        // local variable findings.
        if (null != localVariableNode.desc && isConcreteClass(localVariableNode.desc)) {
            int lineNumber = lineNumbers(cn, methodNode, localVariableNode);
            if (lineNumber == 0)
                msgs.add("[Local var] name=" + localVariableNode.name + "  desc =" + localVariableNode.desc + "  method name=" + methodNode.name + ", lineno=unknown");
            else
                msgs.add("[Local var] name=" + localVariableNode.name + "  desc =" + localVariableNode.desc + "  method name=" + methodNode.name + ", lineno=" + lineNumber);
        }
        return msgs;
    }
}
