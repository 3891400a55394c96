/*
 * Reads and rewrites parameter values such as RETRY_COUNT and SERVICE_NAME inside connect
 * descriptor text. A mutator keeps the text in a StringBuilder. Each public find or replace asks a
 * Parameter to locate "(NAME = value" regions through Complexity, which returns them in a deque
 * with the last match on top. Type.replace checks the match count with a PreValidation, then pops
 * regions from back to front and lets a ReplaceStrategy validate each one and pick its new value,
 * so earlier offsets stay valid while later text changes. Internal failures become
 * ConnectDescriptorMutatorException in handleException, and the changed flag decides whether the
 * original or the edited text is handed back.
 */
package oracle.dbtools.common.config.db;

import java.util.ArrayDeque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.CharSequenceMixin;

public class ConnectDescriptorMutator {
    /**
     * The caller's object as given; toCharSequence returns it unchanged until a replacement
     * actually edits the text.
     */
    private final CharSequence orig;
    /**
     * Working text that every search and edit uses; when the constructor receives a StringBuilder
     * this is that same object, so edits also show in the caller's builder.
     */
    private final StringBuilder input;
    /**
     * Set once a replace call edits a region and never cleared, since each replace ORs its result
     * into it.
     */
    private boolean changed;

    /**
     * Case-insensitive; [\S\s]* also spans line breaks, so "(DESCRIPTION =" followed anywhere
     * later by a ")" is enough to match, and balanced parentheses are not checked.
     */
    private static final Pattern CONNDESC_DETECT_PAT = 
        Pattern.compile("\\(\\s*DESCRIPTION\\s*=[\\S\\s]*\\)",
                        Pattern.CASE_INSENSITIVE);
    
    /**
     * Returns false for null instead of throwing; find is used rather than matches, so the
     * descriptor may sit inside surrounding text.
     */
    public static boolean containsConnectDescriptor(final CharSequence csq) {
        return csq != null && CONNDESC_DETECT_PAT.matcher(csq).find();
    }

    /**
     * While nothing has changed, the very object passed to the constructor comes back.
     */
    public final CharSequence toCharSequence() {
        if(!isChanged()) {
            return orig;
        }
        return input;
    }    
    
    @Override
    public final String toString() {
        return toCharSequence().toString();
    }

    public final boolean isChanged() {
        return changed;
    }
    
    /**
     * This class supports replacing/finding matched regions of a parameter and determines
     * if a parameter is included in a validation category. 
     */
    public enum Parameter {
        /**
         * Each constant's name is also the keyword searched for in the descriptor, because
         * Complexity builds its pattern from parameter.toString(), so renaming a constant changes
         * what is matched.
         */
        RETRY_COUNT(Type.NATURAL_NUMBER),
        SERVICE_NAME(Type.NET_SERVICE_NAME);

        private final Type type;

        Parameter(final Type type) {
            this.type = type;
        }

        /**
         * Offsets refer to the given text; the head of the deque is the last match in document
         * order.
         */
        private ArrayDeque<ReplacementRegion> findMatchingPositions(final CharSequence input) {
            return Type.findMatchingPositions(this, input);
        }

        /**
         * Any InternalException, including the one for null or empty text, turns into false. For
         * example, "05" fails for RETRY_COUNT because NATURAL_NUMBER rejects leading zeros, and "3
         * " fails because whitespace is an illegal character.
         */
        public boolean isValid(final CharSequence csq) {
            try {
                validate(csq);
                switch (this) {
                }
            }
            catch(InternalException e) {
                return false;
            }
                return true;
        }

        /**
         * Null and empty are rejected here, before Type.validate applies Complexity's illegal
         * characters and then the type's full-match pattern; the value is returned so callers can
         * validate inline.
         */
        private CharSequence validate(final CharSequence value) throws InternalException {
            if(value == null || value.length() == 0) {
                throw new InvalidValueException(value);
            }
            switch (this) {
            }
            return type.validate(value);
        }
        
        /**
         * Returning null keeps the existing text. For RETRY_COUNT a new value is taken only if it
         * is numerically lower: target "10" with replacement "3" is applied, but "20" is dropped.
         * Every other parameter takes the replacement as is. Both strings have already passed
         * validation before this is called.
         */
        private CharSequence approveReplace(final CharSequence target,
                                            final CharSequence replacement) {
            switch (this) {
                case RETRY_COUNT: {
                    if (Integer.valueOf(replacement.toString()) < Integer.valueOf(target.toString()))
                        return replacement;
                    return null;
                }
            }
            return replacement;
        }

        /**
         * Positional replacement: the number of matches must equal the number of replacements, and
         * the match with ordinal n takes replacements[n-1]. With two RETRY_COUNT entries and
         * {"1","2"}, the first gets "1" and the second "2"; with three entries the call fails with
         * an EXACT quantifier.
         */
        private boolean replace(final StringBuilder input, final CharSequence[] replacements) throws InternalException {
            final int expected = replacements.length;
            return type.replace(this, input, found -> {
                if (found != expected) 
                    throw new FoundQuantifierException(found, expected, Quantifier.EXACT);
            }, region -> {
                // The existing value is checked first, so a bad descriptor value is reported as
                // invalidValue before the replacement is looked at.
                validate(region);
                // Ordinals start at 1, hence the -1; the exact-count check above keeps the index
                // in range.
                CharSequence replacement = replacements[region.getOrdinal() - 1];
                return approveReplace(region, validate(replacement));
            });
        }
        
        /**
         * Puts the same replacement into every match after checking the match count against the
         * constraint. ANY accepts zero matches, ALL needs at least one, and ONE, which is also the
         * default branch, needs exactly one.
         */
        private boolean replace(final StringBuilder input, final CharSequence replacement, final Constraint constraint) throws InternalException {
            return type.replace(this, input, found -> {
                switch(constraint) {
                    case ANY: {
                        break;
                    }
                    case ALL: {
                        if (found == 0)
                            throw new FoundQuantifierException(found, 1, Quantifier.MINIMUM);
                        break;
                    }                    
                    case ONE: 
                    default: {
                        if (found != 1)
                            throw new FoundQuantifierException(found, 1, Quantifier.EXACT);
                        break;
                    }
                }
            }, 
            region -> {validate(region); return approveReplace(region, validate(replacement));});
        }

        /**
         * Replaces only the match whose ordinal equals the replacement's ordinal; the others are
         * still validated but return null and stay as they are. With three matches, ordinal 4
         * fails a MINIMUM check; an ordinal of zero or less passes the check but matches no
         * region, so nothing changes.
         */
        private boolean replace(final StringBuilder input, final CharSequenceOrdinal replacement) throws InternalException {
            return type.replace(this, input, found -> {
                if (found < replacement.getOrdinal()) 
                    throw new FoundQuantifierException(found, replacement.getOrdinal(), Quantifier.MINIMUM);
            }, 
            region -> { 
                validate(region);
                if (region.getOrdinal() != replacement.getOrdinal()) 
                    return null;
                return approveReplace(region, validate(replacement));
            });
        }
    }
    
    /**
     * Pairs the character-level rules of a Complexity with a pattern that the whole value must
     * match.
     */
    private enum Type {
        /**
         * "0|[1-9][0-9]*" accepts "0" and "42" but rejects "007" and "-1".
         */
        NATURAL_NUMBER(Complexity.PRIMITIVE, Pattern.compile("0|[1-9][0-9]*")),
        NET_SERVICE_NAME(Complexity.PRIMITIVE, Pattern.compile("[A-Za-z][A-Za-z0-9_]*([.](([A-Za-z0-9][-][A-za-z0-9])|[A-Za-z0-9])+)*"));
        
        private final Complexity complexity;
        private final Pattern pattern;
        
        Type(final Complexity complexity, final Pattern pattern) {
            this.complexity = complexity;
            this.pattern = pattern;
        }
        
        /**
         * Null stays null, so validate later reports it as an invalid replacement; any other value
         * becomes text through toString.
         */
        private CharSequence asCharSequence(final Object value) {
            if (value == null) 
                return null;
            
            switch(this) {
            }
            
            return value.toString();
        }
        
        /**
         * A null value gives null rather than a wrapper, so the ordinal is dropped in that case.
         */
        private CharSequenceOrdinal asCharSequence(final Object value, final int ordinal) {
            CharSequence csq = asCharSequence(value);
            if(csq == null) {
                return null;
            }
            return new CharSequenceOrdinal(csq, ordinal);
        }
        
        /**
         * A lone List argument is unpacked, so replace(p, list) and replace(p, a, b) behave alike;
         * each entry is tagged with its 1-based position, and null entries stay null.
         */
        private CharSequence[] asCharSequenceArray(final Object[] values) {
            if(values.length == 1 && values[0] instanceof List) {
                return asCharSequenceArray((List<?>)values[0]);
            }
            CharSequence[] valueArray = new CharSequence[values.length];
            for(int i = 0; i < values.length; i++) {
                int ordinal = i + 1;
                valueArray[i] = asCharSequence(values[i], ordinal);
            }
            return valueArray;
        }
        
        private CharSequence[] asCharSequenceArray(final List<?> values) {
            CharSequence[] valueArray = new CharSequence[values.size()];
            int i = 0;
            for(Object value: values) {
                final int ordinal = i + 1;
                valueArray[i] = asCharSequence(value, ordinal);
                i++;
            }
            return valueArray;
        }
        
        private static ArrayDeque<ReplacementRegion> findMatchingPositions(final Parameter parameter, final CharSequence input) {
            return Complexity.findMatchingPositions(parameter, input);
        }
        
        /**
         * The Complexity check runs before the full-match pattern. The InvalidValueException
         * carries the value itself, so handleException can tell descriptor regions from caller
         * replacements.
         */
        private CharSequence validate(final CharSequence value) throws InternalException {
            complexity.validate(value);
            if(!pattern.matcher(value).matches()) {
                throw new InvalidValueException(value);
            }
            switch(this) {
            }
            
            return value;
        }
        
        @FunctionalInterface
        private interface PreValidation {
            public void validate(int found) throws FoundQuantifierException;
        }

        @FunctionalInterface
        private interface ReplaceStrategy {
            public CharSequence replace(ReplacementRegion region) throws InternalException;
        }
        
        /**
         * Shared engine for all replace overloads; returns whether any text was edited.
         * PreValidation sees the match count before any edit, so a count error leaves input
         * untouched. An error thrown by ReplaceStrategy partway through leaves in place the edits
         * already made to regions later in the text.
         */
        private boolean replace(final Parameter parameter,
                                final StringBuilder input, 
                                final PreValidation preValidation, 
                                final ReplaceStrategy replaceStrategy) throws InternalException {
            boolean changed = false;
            ArrayDeque<ReplacementRegion> regions = findMatchingPositions(parameter, input);
            int found = regions.size();
            preValidation.validate(found);
            if (found > 0) {
                // must go backwards to preserve regions
                ReplacementRegion region;
                // Popping from the head gives the last match first, so replacing it cannot shift
                // the offsets of the matches before it.
                while (!regions.isEmpty()) {
                    region = regions.pop();
                    CharSequence replacement = replaceStrategy.replace(region);
                    // Skips a null result (the strategy declined) and a replacement equal to the
                    // region, so a no-op replacement does not count as a change.
                    final boolean update = replacement != null && !region.equals(replacement);
                    if (update) {
                        input.replace(region.getStart(), 
                                      region.getEnd(), 
                                      replacement.toString());
                        changed = true;
                    }
                }
            }
            return changed;
        }     
    }
    
    /**
     * This class supports limits on the parameters that can be used on the particular type.
     */
    private enum Complexity {
        /**
         * Characters that may not occur anywhere in a value: parentheses, '=' and any whitespace.
         */
        PRIMITIVE(Pattern.compile("[(=)\\s]"));

        private final Pattern illegalChars;
        
        Complexity(final Pattern illegalChars) {
            this.illegalChars = illegalChars;
        }
    
        /**
         * Group 4 captures everything after '=' up to the next ')'. In "(RETRY_COUNT = 3 )" group
         * 4 is " 3 ", and trimming leaves "3". The name is matched case-insensitively. A value
         * that itself contains '(' is captured too and later rejected by the illegal-character
         * check.
         */
        private static ArrayDeque<ReplacementRegion> findMatchingPositions(final Parameter parameter, final CharSequence input) {
            ArrayDeque<ReplacementRegion> regions = new ArrayDeque<>();
            switch(parameter.type.complexity) { 
            }
            
            final Pattern p = 
                Pattern.compile("([(]\\s*)(" + parameter.toString() + ")(\\s*=)([^)]*)",
                                Pattern.CASE_INSENSITIVE);
            final int group = 4;
            findMatchingPositions(input, p, group, regions);

            return regions;
        }
        
        /**
         * Ordinals rise from 1 in document order, while push puts each newer match at the head, so
         * the deque holds the matches in reverse document order.
         */
        private static void findMatchingPositions(final CharSequence input, 
                                                  final Pattern pattern, 
                                                  final int group, 
                                                  final ArrayDeque<ReplacementRegion> regions) {
            final Matcher matcher = pattern.matcher(input);  // find all occurrences
            int ordinal = 1;
            while (matcher.find()) {
                int start = matcher.start(group);
                int end = matcher.end(group);
                
                // The start is trimmed first so the end trim never crosses it. An all-whitespace
                // value collapses to an empty region, which validate then rejects as empty.
                start = trimStartWhitespace(input, start, end);
                end = trimEndWhitespace(input, start, end); 

                final CharSequence text = input.subSequence(start, end);
                regions.push(new ReplacementRegion(text, ordinal, start, end));
                ordinal++;
            }
    }
        
        /**
         * Uses find, not matches, so a single illegal character anywhere rejects the value.
         */
        private CharSequence validate(final CharSequence value) throws InternalException {
            if(illegalChars.matcher(value).find()) {
                throw new InvalidValueException(value);
            }
            switch(this) {
            }
            
            return value;
        }        
        
        private static int trimStartWhitespace(final CharSequence input, 
                                               final int start, 
                                               final int end) {
            int first = start;
            while (first < end && Character.isWhitespace(input.charAt(first))) {
                first++;
            }        
            return first;
        }

        /**
         * Because trimStartWhitespace has already moved start past leading blanks, the character
         * at start is non-blank whenever start < end, so the loop never needs to test it.
         */
        private static int trimEndWhitespace(final CharSequence input, 
                                             final int start, 
                                             final int end) {
            int last = end;
            while (last - 1 > start && Character.isWhitespace(input.charAt(last - 1))) {
                last--;
            }
            return last;
        }
    }
    
    /**
     * Builds a throwaway mutator; finding never edits the text, so a StringBuilder passed in stays
     * as it was.
     */
    public static CharSequence[] find(CharSequence input, Parameter parameter) throws ConnectDescriptorMutatorException {
        return new ConnectDescriptorMutator(input).find(parameter);
    }

    /**
     * Sharing a StringBuilder means later replace calls edit the caller's builder directly.
     */
    public ConnectDescriptorMutator(final CharSequence input) {
        orig = input;
        this.input = input instanceof StringBuilder ? (StringBuilder)input : new StringBuilder(input);
        changed = false;
    }

    /**
     * Return the parameter values embedded in the descriptor. 
     * @param parameter
     * @return Array of values for an index, if no values found then an empty array.
     * @throws ConnectDescriptorMutatorException If an invalid value is discovered.
     */
    public CharSequence[] find(final Parameter parameter) throws ConnectDescriptorMutatorException {
        try {
            ArrayDeque<ReplacementRegion> regions = parameter.findMatchingPositions(input);
            int regionCount = regions.size();
            CharSequence[] ret = new CharSequence[regionCount];
            // Pops from the last match to the first while filling from the end, so the array comes
            // out in document order: matches "1" then "2" give {"1","2"}.
            while(!regions.isEmpty()) {
                regionCount--;
                // Every found value is validated, so one bad value aborts the whole find with an
                // invalidValue message.
                ret[regionCount] = parameter.validate(regions.pop()).toString();
            }
            return ret;
        } 
        catch (InternalException e) {
            throw handleException(parameter, e);
        }
    }
            
    /**
     * Replace the existing parameter value in the descriptor with one or more new values. All existing values
     * are replaced.
     * A replacement need not be different.
     * @param parameter
     * @param replacements One or more replacement values for the index order of the parameter in the descriptor.
     * @return this
     * @throws ConnectDescriptorMutatorException If an invalid replacement or descriptor value is discovered.
     */
    public ConnectDescriptorMutator replace(final Parameter parameter, final Object... replacements) throws ConnectDescriptorMutatorException {
        try {      
            // The varargs are converted by asCharSequenceArray; a null entry reaches validate and
            // is reported as an invalid replacement.
            changed |= parameter.replace(input, parameter.type.asCharSequenceArray(replacements));
            return this;
        }
        catch (InternalException e) {
            throw handleException(parameter, e);
        }
    }

    /**
     * Replace the value in the descriptor with the new value based on the query constraint. 
     * A replacement need not be different.
     * @param parameter
     * @param constraint see constraint
     * @param replacement Replacement value for the index of the parameter in the descriptor.
     * @return this
     * @throws ConnectDescriptorMutatorException If an invalid replacement or descriptor value is discovered.
     */
    public ConnectDescriptorMutator replace(final Parameter parameter, final Object replacement, final Constraint constraint) throws ConnectDescriptorMutatorException {
        try {
            changed |= parameter.replace(input, parameter.type.asCharSequence(replacement), constraint);
            return this;
        }
        catch (InternalException e) {
            throw handleException(parameter, e);
        }
    }

    /**
     * Replace the value of a specific order/index of a parameter in the descriptor. A replacement within an ordered
     * set of values where only one value at the index position is replaced.
     * A replacement need not be different.
     * @param parameter
     * @param ordinal
     * @param replacement Replacement value for the index of the parameter in the descriptor.
     * @return this
     * @throws ConnectDescriptorMutatorException If an invalid replacement or descriptor value is discovered.
     */
    public ConnectDescriptorMutator replace(final Parameter parameter, final Object replacement, final int ordinal) throws ConnectDescriptorMutatorException {
        try {
            // The ordinal travels inside the CharSequenceOrdinal, which is what Parameter.replace
            // compares against each region's ordinal.
            changed |= parameter.replace(input, parameter.type.asCharSequence(replacement, ordinal));
            return this;
        }
        catch (InternalException e) {
            throw handleException(parameter, e);
        }
    }
    
    /**
     * Determines how many values should be replaced for a given parameter to proceed.
     */
    public enum Constraint {
        ANY, // replace any
        ALL, // replace one or more
        ONE  // replace exactly one (default)
    }    
    
    /**
     * Base for text that carries extra fields; toDebugString renders it as "text [details]" for
     * exception messages, so a region "5" prints as "5 [ordinal=1,start=20,end=21]".
     */
    private abstract static class CharSequenceDebug extends CharSequenceMixin {
        private static final long serialVersionUID = 5990162511080499865L;

        private CharSequenceDebug(CharSequence csq) {
            super(csq);
        }
        
        /**
         * Final, so subclasses can add detail only through toDebugString and never alter the plain
         * text that is compared and inserted.
         */
        @Override
        public final String toString() { return super.toString(); }

        protected abstract StringBuilder toDebugString(StringBuilder value);
        
        protected final String toDebugString() {
            StringBuilder sb = new StringBuilder();
            sb.append(toString());
            sb.append(" [");
            sb = toDebugString(sb);
            sb.append("]");
            return sb.toString();
        }
    }    
    
    /**
     * A value tagged with its 1-based position among a parameter's matches.
     */
    private static class CharSequenceOrdinal extends CharSequenceDebug {
        private static final long serialVersionUID = -2206712235558923324L;
        private final int ordinal;
        
        private CharSequenceOrdinal(CharSequence csq, int ordinal) {
            super(csq);
            this.ordinal = ordinal;
        }

        final int getOrdinal() {return ordinal;}
        
        @Override protected StringBuilder toDebugString(StringBuilder sb) {
            sb.append("ordinal=").append(ordinal);
            return sb;
        }
    }
    /**
     * A matched value plus its start and end offsets in the working text. Being a
     * ReplacementRegion is what marks an InvalidValueException as coming from the descriptor
     * rather than from a caller.
     */
    private static class ReplacementRegion extends CharSequenceOrdinal {
        private static final long serialVersionUID = 7147250209265553303L;
        private final int start;
        private final int end;
        
        private ReplacementRegion(final CharSequence csq, final int ordinal, final int start, final int end) {
            super(csq, ordinal);
            this.start = start;
            this.end = end;
        }
        
        @Override protected final StringBuilder toDebugString(StringBuilder sb) {
            super.toDebugString(sb);
            sb.append(",start=").append(start);
            sb.append(",end=").append(end);
            return sb;
        }

        final int getStart() {return start;}
        final int getEnd() {return end;}
    }

    /**
     * EXACT is used for equal-count checks and MINIMUM for at-least checks; handleException maps
     * them to foundNotExact and foundNotEnough.
     */
    private enum Quantifier {
        EXACT, MINIMUM
    }

    /**
     * Checked, so every internal failure must be caught in each public method and translated by
     * handleException.
     */
    private abstract static class InternalException extends Exception {
        private static final long serialVersionUID = 1061624176010673868L;
        
        private InternalException(String message) {
            super(message);
        }
    }

    private static class InvalidValueException extends InternalException {
        private static final long serialVersionUID = 7884116037175416186L;
        private final CharSequence value;

        private InvalidValueException(final CharSequence value) {
            super(formatMessage(value));
            this.value = value;
        }

        final CharSequence getValue() {return value;}
        
        /**
         * A null value gives "null" through string concatenation.
         */
        private static String formatMessage(final CharSequence value) {
            if(value instanceof CharSequenceDebug) {
                return ((CharSequenceDebug)value).toDebugString();
            }
            return value + "";
        }
    }

    private static class FoundQuantifierException extends InternalException {
        private static final long serialVersionUID = -2326514837559638569L;
        private final int expected;
        private final int found;
        private final Quantifier quantifier;

        private FoundQuantifierException(final int found, 
                                         final int expected, 
                                         final Quantifier quantifier) {
            super("[found=" + found + 
                  ",expected=" + expected + 
                  ",quantifier=" + quantifier.toString() + "]");
            this.expected = expected;
            this.found = found;
            this.quantifier = quantifier;
        }
        
        final int getFound() {return found;}
        final int getExpected() {return expected;}
        final Quantifier getQuantifier() {return quantifier;}
    }
    
    /**
     * Chooses the public message. An InvalidValueException whose value is a ReplacementRegion
     * means the descriptor's own text is bad (invalidValue). Any other value, including null and
     * caller replacements, means invalidReplacement. Every other exception is taken as a
     * FoundQuantifierException, the only other subclass here. Messages are built from the current
     * input, which may already hold edits.
     */
    private ConnectDescriptorMutatorException handleException(final Parameter parameter, final InternalException t) {
        if (t instanceof InvalidValueException) {
            InvalidValueException e = (InvalidValueException)t;
            CharSequence csq = e.getValue();
            if(csq instanceof ReplacementRegion) {
                return new ConnectDescriptorMutatorException(ConnectDescriptorMutatorException.invalidValue(input, parameter, csq), e);
            }
            return new ConnectDescriptorMutatorException(ConnectDescriptorMutatorException.invalidReplacement(input, parameter, csq), e);
        }
        else {
            FoundQuantifierException e = (FoundQuantifierException)t;
            int found = e.getFound();
            int expected = e.getExpected();
            Quantifier quantifier = e.getQuantifier();
            switch (quantifier) {
                case EXACT: {
                    return new ConnectDescriptorMutatorException(ConnectDescriptorMutatorException.foundNotExact(input, parameter, found, expected), e);
                }
                default: {
                    return new ConnectDescriptorMutatorException(ConnectDescriptorMutatorException.foundNotEnough(input, parameter, found, expected), e);
                }
            }
        }
    }

}
