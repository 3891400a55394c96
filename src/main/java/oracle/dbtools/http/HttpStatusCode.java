package oracle.dbtools.http;

import oracle.dbtools.common.http.HttpErrorCodes;

/**
 * Facts about HTTP status codes.
 */
public final class HttpStatusCode {

    private HttpStatusCode() {
    }

    /**
     * 1xx, 204 No Content and 304 Not Modified responses never carry a body.
     *
     * @param status a status code
     * @return true if a response with the status may have a body
     */
    public static boolean hasBody(int status) {
        // Everything below 200, including 0 and negative values, counts as having no body.
        return status >= 200 && status != 204 && status != 304;
    }

    /**
     * @param status a status code
     * @return true for the client (4xx) and server (5xx) error codes
     */
    public static boolean isError(int status) {
        return status >= 400 && status < 600;
    }

    /**
     * @param status a status code
     * @return the reason phrase of the status, for example "Not Found" for 404, or "Unknown" when
     *         the status is not a known one
     */
    public static String message(int status) {
        // Every call scans all the error codes; the first code with this status gives the phrase.
        for (HttpErrorCodes code : HttpErrorCodes.values()) {
            if (code.statusCode() == status) {
                return code.message().toString();
            }
        }
        return "Unknown";
    }

    /**
     * Reads a status from the text of a status line or a Status header, for example "404 Not
     * Found" or "404".
     *
     * @param text the text
     * @return the status code
     * @throws NumberFormatException if the text does not start with a number
     */
    public static int statusCode(String text) {
        String trimmed = text.trim();
        int end = 0;
        // Only the leading digits are read, so "404 Not Found" gives 404. Text with no leading
        // digit gives an empty string, and too many digits overflow an int; both throw
        // NumberFormatException.
        while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end))) {
            end++;
        }
        return Integer.parseInt(trimmed.substring(0, end));
    }
}
