package oracle.sql;

/* Test placeholder for the Oracle JDBC concrete class: FindConcreteClass only reads its name in bytecode. */
public class STRUCT {
}
