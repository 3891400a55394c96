/*
 * Provides static checks for request parameters. Each check does nothing on null and throws
 * BadRequestException with the given label when the value fails. Most checks test a precompiled
 * pattern with find, which acts as a full match only where the pattern is anchored with ^ and $.
 * validateFilePath adds a FilePathSyntax test, and validateMode also parses its numeric part.
 */
package oracle.dbtools.dbapi.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.FilePathSyntax;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.dba.pdb.utils.CharUtils;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

public class ParameterValidateHelper {
    /**
     * Must start with a letter and continue with letters, digits or underscores, e.g. "PDB_1"
     * passes and "1PDB" fails.
     */
    private final static Pattern pdbNamePattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");
    private final static Pattern booleanPattern = Pattern.compile("true|false", Pattern.CASE_INSENSITIVE);
    /**
     * UNLIMITED, or digits with an optional K, M, G or T suffix: "500M" passes, "500MB" fails.
     */
    private final static Pattern storagePattern = Pattern.compile("^(UNLIMITED|(\\d+[KMGT]?))$");
    /**
     * Used with matches(), so the whole value must be UNLIMITED or a single parenthesised group
     * such as "(MAXSIZE 2G)".
     */
    private final static Pattern fullStoragePattern = Pattern.compile("^(UNLIMITED|\\((.*)\\)$)");
    /**
     * Any non-empty text without quotes or a newline.
     */
    private final static Pattern filePathPattern = Pattern.compile("^[^\"'\\n]+$");
    /**
     * NONE, or a parenthesised list of quoted pairs such as "('/a/','/b/')"; the quoted names may
     * not contain '$'.
     */
    private final static Pattern fileNameConverstionPattern = Pattern.compile("^(?:(?:NONE)|(?:^\\((?:\\s*'[^'\\n\\$]+?'\\s*,\\s*'[^'\\n\\$]+?'\\s*)(?:,(?:\\s*'[^'\\n\\$]+?'\\s*,\\s*'[^'\\n \\n\\$]+?'\\s*))*\\)))$");
    /**
     * Matches forms such as "every 6 hours" or "every 30 minutes", ignoring case.
     */
    private final static Pattern snapshotModePattern = Pattern.compile("^every\\s([0-9]\\d*)\\s(hours|minutes)", Pattern.CASE_INSENSITIVE);
    /**
     * A parenthesised, comma-separated list of single-quoted strings such as "('a','b')".
     */
    private final static Pattern serviceFileConvertPattern = Pattern.compile("\\((('[^']*')(\\s*,\\s*'[^']*')*)\\)");
    /**
     * Exactly one dot, which must precede "xml": "pdb.xml" passes, "my.pdb.xml" fails.
     */
    private final static Pattern xmlFileNamePattern = Pattern.compile("^[^.]*\\.xml$");

    public static void validateRestrictNames(String name, String label) {
        if (name != null) {
            Matcher matcher = pdbNamePattern.matcher(name);
            if (!matcher.find()) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameter",
                                "Invalid request parameters", label)));
            }
        }
    }


    public static void validateBoolean(String booleanValue, String label) {
        if (booleanValue != null) {
            Matcher matcher = booleanPattern.matcher(booleanValue);
            if (!matcher.find()) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameter",
                                "Invalid request parameters", label)));

            }
        }
    }


    public static void validateEntireStorage(String storageValue, String label) {
        if (storageValue != null) {
            Matcher matcher = fullStoragePattern.matcher(storageValue);
            if (!matcher.matches()) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameter",
                                "Invalid request parameters", label)));

            }
        }
    }

    public static void validateStorage(String storageValue, String label) {
        if (storageValue != null) {
            Matcher matcher = storagePattern.matcher(storageValue);
            if (!matcher.find()) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameter",
                                "Invalid request parameters", label)));

            }
        }
    }


    public static void validateFilePath(String filePath, String label) {
        if (filePath != null) {
            Matcher matcher = filePathPattern.matcher(filePath);
            // A lone "." passes the pattern and skips the FilePathSyntax check.
            if (!matcher.find() || (!".".equals(filePath) && !FilePathSyntax.isValid(filePath, false))) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameter",
                                "Invalid request parameters", label)));

            }
        }
    }

    public static void validateXmlFile(String xmlFileName, String label) {
        if (xmlFileName != null) {
            Matcher matcher = xmlFileNamePattern.matcher(xmlFileName);
            if (!matcher.find()) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameter",
                                "Invalid request parameters", label)));

            }
        }
    }


    public static String validateServiceNameConvert(Map<String, char[]> plainProperties, String label) {

        // The value is trimmed before validation and returned trimmed, so callers can use the
        // result directly.
        String serviceNameConvert = CharUtils.chrAtoString(plainProperties.get(label));
        if (serviceNameConvert != null) {
            serviceNameConvert = serviceNameConvert.trim();
        }
        validateServiceNameConvert(serviceNameConvert, label);

        return serviceNameConvert;
    }

    public static void validateServiceNameConvert(String serviceNameConvert, String label) {
        if (serviceNameConvert != null) {
            Matcher matcher = serviceFileConvertPattern.matcher(serviceNameConvert);
            // "NONE" in any case is accepted without the list pattern; every other value must
            // match it entirely.
            if (!serviceNameConvert.equalsIgnoreCase("NONE") && !matcher.matches()) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameter",
                                "Invalid request parameters", label)));
            }
        }
    }

    public static void validateFileNameConversion(String filePath, String label) {
        if (filePath != null) {
            Matcher matcher = fileNameConverstionPattern.matcher(filePath);
            if (!matcher.find()) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameter",
                                "Invalid request parameters", label)));
            }
        }
    }

    public static void validateAdminPwd(String passcode, String label) {
        // Only quote characters are rejected; null and empty values pass.
        if (passcode != null && (passcode.contains("'") || passcode.contains("\"") )) {
            throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameter",
                                "Invalid request parameters", label)));
        }
    }

    public static void validateMode(String mode, String label) {
        if (mode != null) {
            // NONE and MANUAL are accepted in any case, before the pattern check.
            if ("NONE".equalsIgnoreCase(mode) || "MANUAL".equalsIgnoreCase(mode)) {
                return;
            }

            Matcher matcher =snapshotModePattern.matcher(mode);
            if (!matcher.find()) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "ModeInvalid",
                                "Invalid request parameters", label)));
            }
            try {
                // Splitting "every 6 hours" on whitespace puts "6" at index 1. "every 99999999999
                // hours" passes the pattern but overflows int here, so it is rejected with the
                // same ModeInvalid reason.
                String[] splitStr = mode.trim().split("\\s+");
                Integer.parseInt(splitStr[1]);
            } catch (Exception e) {
                throw new BadRequestException(Reason.reason("request",
                            new TranslatableMessage(DBAPIMessages.class,
                                    "ModeInvalid",
                                    "Invalid request parameters", label)));
            }
        }
    }
}
