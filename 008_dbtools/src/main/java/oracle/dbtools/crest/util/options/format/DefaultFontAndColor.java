package oracle.dbtools.crest.util.options.format;

public class DefaultFontAndColor {
}
