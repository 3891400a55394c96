package oracle.dbtools.common.util;

import java.io.IOException;

/**
 * Shows messages to the user of the command line.
 */
public interface PrintToCommandLine {
    /**
     * Prints the text as a line of its own.
     */
    void printToCommandLine(String text) throws IOException;
}
