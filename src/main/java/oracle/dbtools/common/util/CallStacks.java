package oracle.dbtools.common.util;

/**
 * Recipes for inspecting the call stack of the current thread.
 */
public abstract class CallStacks {
    private CallStacks() {
        /* prevent instantiation */
    }

    /**
     * Finds a frame further up the call stack: depth 0 is the method calling this one, 1 is its
     * caller, and so on. When the stack is not that deep, the outermost frame is returned.
     */
    public static StackTraceElement caller(final int depth) {
        final StackTraceElement[] stack = new Throwable().getStackTrace();
        // stack[0] is this method
        final int index = Math.min(depth + 1, stack.length - 1);
        return stack[index];
    }
}
