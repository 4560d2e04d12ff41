/*
 * Holds a fixed set of message templates, each a text with {0}-style placeholders, and the helpers
 * that fill and emit them. format fills a template through BoxSystem.performance.MessageFormat.
 * raise hands the filled text to Errors.failWith, and print passes it to
 * BoxSystem.performance.Print when PrintEnable is set. stackTraceString renders a throwable's
 * stack trace as a string.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxSystem;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Message {
    public static final Message SyntaxHelp = create("' {0} '  #from <table> where <condition> order by <field1> desc,<field2> limit <0,-1>  #Condition  == != < <= > >= & | #IFunction=[F1,F2,F3]");
    public static final Message FieldNotFound = create("CannotFoundField '{0}'");
    public static final Message UnsupportedType = create("UnsupportedType {0}");
    public static final Message TableIndexExisted = create("TableIndexExisted {0}");
    public static final Message NameInvalid = create("Table,Index,Field Name Must (IsLetterOrDigit) {0} ");
    public static final Message TableNameTooLong = create("TableNameMaxLength 32");
    public static final Message ColumnSizeInvalid = create("ColumnSizeLessThenOne");
    public static final Message NotPrimitiveType = create("NotPrimitiveType {0}");
    public static final Message TableNotFound = create("CannotFindTable {0}");
    public static final Message DatabaseClosed = create("DataBaseClosed");
    public static final Message BoxNotClosed = create("box is not closed {0}");
    public static final Message LengthOverLimit = create("OverLimitedLength, EnsureTableOrIndex(ColumnName(Size)) StringID default is 32. {0},{1}");
    public static final Message StreamFormatError = create("StreamQueueFileFormatError {0}");
    public static final Message UnexpectedExpression = create("UnexpectedExpressionFlow Expect {0} Got {1}");
    public static final Message RepairTrying = create("TryingRepair {0}");
    public static final Message NotSafeClose = create("NotSafetyCloseBefore");
    public static final Message SwapFileBroken = create("SwapFileIsBroken {0}");
    public static final Message DataChanged = create("DataChanged, Copy to List first");
    public static final Message NotMasterDb = create("ThisNotMasterDB ( masterId over zero is Maser, under is Slave )");
    public static final Message RollbackOrCommit = create("Rollback or Commit is Called");
    public static final Message SpaceAllocOver = create("Over AllocatedSpace,  defined {0} {1}");
    public static final Message DatabaseTypeMismatch = create("This is {0} Type Database , if you want to change , please backup and delete all < {1} >");
    public static final Message DefinitionMismatch = create("{0}  Def {1},  Used {2} ");
    public static final Message IncrementContract = create("UpdateIncrementContract {0}");
    public static final Message KeyOnlyTable = create("KeyOnlyTable {0}");


    /**
     * Both the factory and the constructor are private, so the constants declared above are the
     * only Message instances.
     */
    private static Message create(String t) {
        return new Message(t);
    }

    private final String text;

    private Message(String t) {
        text = t;
    }

    /**
     * All formatting goes through this one hook, so format, print and raise fill placeholders the
     * same way.
     */
    private static String formatMessage(String message, Object... args) {
        return BoxSystem.performance.MessageFormat(message, args);
    }

    /**
     * The generic return lets a raise stand where a value is expected. The thrown or returned
     * result comes from Errors.failWith with the formatted text.
     */
    public <T> T raise(Object... args) throws RuntimeException {
        return Errors.failWith(format(args));
    }

    public String format(Object... args) {
        return Message.formatMessage(text, args);
    }

    public void print(Object... args) {
        Message.printMessage(text, args);
    }

    /**
     * Printing is best effort. Anything thrown while formatting or printing is caught and its
     * stack trace printed, and a failure while printing that trace is dropped, so no exception
     * from those steps reaches the caller.
     */
    public static void printMessage(String message, Object... args) {
        if (BoxSystem.performance.PrintEnable) {
            try {
                BoxSystem.performance.Print(Message.formatMessage(message, args));
            } catch (Throwable e) {
                try {
                    e.printStackTrace();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Captures the text printStackTrace would print by pointing it at an in-memory writer.
     */
    public static String stackTraceString(Throwable t) {
        StringWriter strWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(strWriter);
        t.printStackTrace(writer);
        return strWriter.toString();
    }
}
