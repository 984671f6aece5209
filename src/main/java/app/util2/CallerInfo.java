/*
 * Reads the file and method name at a fixed depth, 3, of the current thread's stack trace.
 */
package app.util2;

public class CallerInfo {
    public static String getCallerFile() {
        return Thread.currentThread().getStackTrace()[3].getFileName();
    }

    public static String getCallerMethod() {
        return Thread.currentThread().getStackTrace()[3].getMethodName();
    }
}
