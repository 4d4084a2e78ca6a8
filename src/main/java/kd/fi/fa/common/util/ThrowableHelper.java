/*
 * Renders a throwable with its stack trace as a string.
 */
package kd.fi.fa.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息工具。
 */
public class ThrowableHelper {

    /**
     * 异常及其堆栈的文本
     */
    public static String toString(Throwable e) {
        // The trace is written into an in-memory StringWriter rather than to standard error; e
        // must not be null.
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
