package oracle.dbtools.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Splits launcher argument text into separate arguments. Each line is parsed on its own, so a
 * quote never spans lines.
 */
class CommandLineParser {

    /**
     * Adds argument, if not empty, and sets to empty.
     * @param args
     * @param arg
     */
    private StringBuilder add(Collection<String> args, StringBuilder arg) {
        // An empty builder means nothing is pending, so repeated whitespace adds nothing. An empty
        // quoted string "" also yields no argument.
        if (arg.length() > 0) {
            args.add(arg.toString());
            arg.setLength(0);
        }
        return arg;
    }

    /**
     * Splits a single line into arguments. Arguments are separated by whitespace, double quotes
     * group text into one argument and '\' escapes a following '"' or '\'.
     * @param args collection the arguments are added to.
     * @param commandLine single line of the command line.
     */
    private void parse(Collection<String> args, String commandLine) {
        int length = commandLine.length();
        if (length > 0) {
            boolean inStringSequence = false;
            StringBuilder arg = new StringBuilder();
            for (int i = 0; i < length; i++) {
                if (inStringSequence) {
                    char c = commandLine.charAt(i);
                    switch (c) {
                        case '"':
                            inStringSequence = false;
                            // A closing quote ends the argument even with no whitespace after it:
                            // "a b"c yields "a b" and "c".
                            add(args, arg);
                            break;
                        case '\\':
                            // Only \" and \\ are escapes. Any other backslash is kept, so C:\dir
                            // stays C:\dir.
                            if (length > (i+1) && (commandLine.charAt(i+1) == '"' || commandLine.charAt(i+1) == '\\')) {
                                arg.append(commandLine.charAt(i+1));
                                // Skips the escaped character so it is not read again as a quote
                                // or escape.
                                i++;
                            } else {
                                arg.append("\\");
                            }
                            break;
                        default:
                            arg.append(c);
                    }
                } else {
                    char c = commandLine.charAt(i);
                    switch (c) {
                        case '"':
                            // An opening quote ends any unquoted text before it: ab"cd" yields
                            // "ab" and "cd".
                            add(args, arg);
                            inStringSequence = true;
                            break;
                        case '\\':
                            if (length > (i+1) && (commandLine.charAt(i+1) == '"' || commandLine.charAt(i+1) == '\\')) {
                                arg.append(commandLine.charAt(i+1));
                                i++;
                            } else {
                                arg.append("\\");
                            }
                            break;
                        default:
                            if (!Character.isWhitespace(c)) {
                                arg.append(c);
                            } else {
                                add(args, arg);
                            }
                    }
                }
            }
            // Flushes the last argument. An unclosed quote simply ends at the end of the line.
            add(args, arg);
        }
    }

    /**
     * Parse command line arguments.
     * @param text command line. Lines starting with '#' are ignored, a trailing '\' on a line
     *  is removed.
     * @return arguments.
     */
    public List<String> parse(CharSequence text) {
        // Accepts LF or CRLF, so a CR does not hide a trailing backslash from normalized().
        return parse(Arrays.stream(text.toString().split("\\r?\\n")));
    }

    /**
     * @param lines command line. Lines starting with '#' are dropped, a trailing '\' on a line
     *   is removed.
     * @return stream of lines normalized
     */
    private Stream<String> normalized(Stream<String> lines) {
        return lines
            .filter(l -> ! l.startsWith("#"))
            .map(l -> l.endsWith("\\") ? l.substring(0, l.length() - 1) : l)
            ;
    }

    /**
     * Parse command line arguments.
     * @param lines command line. Lines starting with '#' are ignored, a trailing '\' on a line
     *   is removed.
     * @return arguments.
     */
    public List<String> parse(Stream<String> lines) {
        Stream<String> normalized = normalized(lines);
        List<String> args = new ArrayList<>();
        normalized.forEach(l -> parse(args, l));
        return args;
    }
}
