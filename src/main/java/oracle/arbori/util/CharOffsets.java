package oracle.arbori.util;

import java.util.LinkedList;
import java.util.List;

// Convert between character positions in a text, and line numbers
public interface CharOffsets
{
    /// Return the 1-based line number containing `pos`
    static int charPos2LineNo(final String txt, final int pos)
    {
        // Counts the '\n' characters strictly before `pos`, so a '\n' at `pos` belongs to the line
        // it ends. Example: "a\nb" gives line 1 for pos 1 and line 2 for pos 2. `pos` must not
        // exceed the text length.
        int ret = 1;
        for (int i = 0; i < pos; ++i)
            if (txt.charAt(i) == '\n')
                ret++;
        return (ret);
    }

    /// Returns 0-based character position of first char in line
    static int lineNo2CharPos(final String txt, final int line)
    {
        int l = 1; // recall lines are 1-based
        for (int i = 0; i < txt.length(); ++i)
        {   
            // A '\r' is stepped over, so in "\r\n" only the '\n' advances the line count.
            if (txt.charAt(i) == '\r')
                i++;
            if (l == line)
                return (i);
            if (txt.charAt(i) == '\n')
                l++;
        }
        // -1 when `line` is below 1 or past the last line. A line that would start at the very end
        // of the text, as after a trailing '\n', also gives -1.
        return (-1);
    }

    /// Return 0-based index (character) of all '\n' chars
    static int[] lineMap(final String txt) 
    {
        // The newline count is unknown up front, so offsets are collected first and copied into an
        // exact-size array.
        final List<Integer> tmp = new LinkedList<Integer>();
        for (int i = 0; i < txt.length(); ++i)
            if (txt.charAt(i) == '\n')
                tmp.add(i);
        final var ret = new int[tmp.size()];
        int i = 0;
        for (int x : tmp)
            ret[i++] = x;
        return(ret);
    }

    /// Map 0-based line number to 0-based character offset
    ///
    /// @param lineMap  0-based indexes of all '\n' in a text.  Return value of lineMap()
    /// @param line     0-based line number
    /// @return      0-based character position of first char on line `line`
    static int lineNo2CharPos0(final int[] lineMap, final int line)
    {
        if (line == 0)
            return (0); // this should work for empty text
        // Lines past the last '\n' are clamped to the start of the last line. Example: lineMap
        // {3,7} gives 8 for line 5.
        if (lineMap.length <= line)
            return (lineMap[lineMap.length -1] +1);
        // Line n starts one past the n-th '\n'. Example: lineMap {3,7} gives 4 for line 1 and 8
        // for line 2.
        return (lineMap[line-1] +1); 
    }

    /// Map 1-based line number to 0-based character offset
    ///
    /// @see lineNo2CharPos0(int[], int)
    static int lineNo2CharPos1(final int[] lineMap, final int line) {
        return (lineNo2CharPos0(lineMap, line -1)); }

    /// Map 0-based character offset to 0-based line number
    ///
    /// @see lineNo2CharPos0(int[], int)
    ///
    /// @implNote Caller, is responsible for ensuring that `lineMap` maps all new lines
    /// when appropriate (or it could produce false results).  Also it will return a value
    /// beyond the range of `lineMap` (to the right) depending on what the caller provides as `pos`.
    static int charPos2LineNo0(final int[] lineMap, final int pos) 
    {
        if (lineMap.length == 0) 
            return (0); // should work for empty source text
        // Any position after the last '\n' is on the last line. Example: lineMap {3,7} gives 2 for
        // pos 9.
        if (lineMap[lineMap.length -1] < pos) 
            return (lineMap.length);
        final int ret = Array.indexOf(lineMap, pos);
        return (ret);
    }

    /// Map 0-based character offset to 1-based line number
    static int charPos2LineNo1(final int[] lineMap, final int pos) {
        return 1 + charPos2LineNo0(lineMap, pos);
    }
}
