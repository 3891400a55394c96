/*
 * Parses a single command line against a tree of command types, either to build a parsed command
 * or to collect completions for an unfinished line. The constructor turns the root Type into a
 * tree of TypeContainer and TypeNode objects, which index child types, options and parameters by
 * synonym and check the definitions. Each parse or completion request creates a ParsedCommandImpl,
 * which tokenizes the line. It walks the type tree along the leading words, then reads options,
 * positional parameters and any grammar remainder, and fills value maps that the accessors read
 * afterwards. Errors go through reportError, which also sets the hasErrors flag; several later
 * steps test that flag to decide whether to go on or to offer completions.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.SQLPLUSTokenizer;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Tokenizer;

/**
 * Parser class.<br>
 * The definition of a particular command grammar is represented by a
 * {@link Type}, and a particular instance of a command is expressed by a
 * {@link ParsedCommand}<br>
 */
public class Parser 
{
    /**
     * Synthetic top of the type tree, named "<root>", whose only child is the type passed to the
     * constructor; command matching always starts here.
     */
    private final TypeContainer rootContainer;
    private final Tokenizer tokenizer;
    /**
     * Supplies the locale used for tokenizing and message lookup, and is handed to every
     * transformer and grammar parse.
     */
    private final Environment environment;
    
    
    
    
    /**
     * @param type      base level {@link Type} element
     * @param environment  
     */
    public Parser(Type type, Environment environment)
    {
        // Uses a SQLPLUSTokenizer when no tokenizer is given.
        this(type, new SQLPLUSTokenizer(), environment);
    }
    
    
    
    
    /**
     * @param type      base level {@code Type} element
     * @param tokenizer Tokenizer to be used
     */
    public Parser(Type type, Tokenizer tokenizer, Environment environment)
    {
        this.tokenizer = tokenizer;
        this.environment = environment;
        
        // Definition checks append their messages here instead of throwing, so every problem in
        // the type tree is gathered before construction fails once.
        StringBuilder errorBuff = new StringBuilder();
        // Building the root container builds the whole tree recursively, because each TypeNode
        // constructs its nested types through its superclass constructor.
        rootContainer = new TypeContainer("<root>", Collections.singletonList(type), errorBuff);
        // Any definition error aborts construction with all messages joined by newlines, so a
        // Parser never exists over an inconsistent type tree.
        if (errorBuff.length() > 0)
            throw new IllegalArgumentException(errorBuff.toString());
        
    }
    
    
    /**
     * Parse input command line 
     * 
     * @param command        command to be parsed
     * @param errorConsumer  method to be called when error is reported
     * @return               reference to the parsed command 
     * @throws IllegalArgumentException  if either parameter is null
     */
    public Optional<ParsedCommand> parse(String command, Consumer<String> errorConsumer)
    {
        if (command == null)
            throw new IllegalArgumentException("command may not be null or empty");
        
        if (errorConsumer == null)
            throw new IllegalArgumentException("errorConsumer may not be null");
        
        // An empty command is neither tokenized nor reported as an error; it just yields an empty
        // result.
        if (!command.isEmpty())
        {
            // A null completions collection turns off every completion branch inside the parse, so
            // this run only validates and collects values.
            ParsedCommandImpl parsedCommand = new ParsedCommandImpl(command, errorConsumer, null);
            // The command is returned only when no error at all was reported, even though errors
            // were already passed to the consumer.
            if (parsedCommand.parse())
                return Optional.of(parsedCommand);
        }
        return Optional.empty();
    }
    
    
    
    
    /**
     * Returns a collection of possible completions for a supplied incomplete command
     * 
     * @param command
     * @return
     */
    public Collection<Completion> getCompletions(String command)
    {
        if (command == null)
            throw new IllegalArgumentException("command may not be null or empty");
        
        List<Completion> result = new ArrayList<>();
        
        // Parse errors are collected into this local list and then dropped; they matter here only
        // because they stop later completion steps.
        List<String> errors = new ArrayList<>();
        List<String> completions = new ArrayList<>();
        if (!command.isEmpty())
        {
            // The tokens are built in the constructor, so the prefix below can be computed before
            // parse runs.
            ParsedCommandImpl parsedCommand = new ParsedCommandImpl(command, errors::add, completions);
            String prefix = computeCompletionPrefix(parsedCommand.getTokens());
            parsedCommand.parse();
            for (String completion : completions)
                result.add(new CompletionImpl(completion, prefix + completion));
            StringBuilder buff = new StringBuilder();
            buff.append("\n|").append(command).append("|\n|").append(prefix).append("|\n").append(completions);
            
        }
        
        return result;
    }
    
    
    
    
    /**
     * Builds the text of the tokens that are glued, with no whitespace, to the last token,
     * excluding the last token itself. Example: for "x=ab" with tokens x (0-1), = (1-2) and ab
     * (2-4), the line length 4 equals the last end, "=" ends at 2 where "ab" starts, and "x" ends
     * at 1 where "=" starts, giving "x=".
     */
    private String computeCompletionPrefix(List<Token> tokens)
    {
        if (tokens.isEmpty())
            return "";
        
        Token lastToken = tokens.get(tokens.size() - 1);
        // If the last token ends before the end of the line, the line has trailing whitespace and
        // completions start a new word, so no prefix is kept.
        if (lastToken.getEnd() < lastToken.getLine().length())
            return "";
        
        StringBuilder buff = new StringBuilder();
        Token nextToken = lastToken;
        
        for (int tokenIndex = tokens.size() - 2; tokenIndex >= 0; tokenIndex--)
        {
            Token token = tokens.get(tokenIndex);
            // The walk stops at the first gap between tokens; only the unbroken run just before
            // the last token counts.
            if (token.getEnd() != nextToken.getStart())
                break;
            // Raw values are prepended so the prefix keeps the text exactly as typed, in its
            // original order.
            buff.insert(0, token.getRawValue());
            nextToken = token;
        }
        return buff.toString();
    }
    
    
    
    
    /**
     * Maps the synonyms of its child types to their nodes, so that command words can be looked up
     * one level at a time.
     */
    private class TypeContainer
    {
        String containerName;
        Map<String,TypeNode>  typeMap = new HashMap<>();
        
        
        TypeContainer(String containerName, List<Type> types, StringBuilder errorBuff)
        {
            // The stored name is upper-cased; parse joins these names into the command path, so
            // the path is always upper-case.
            this.containerName = containerName.toUpperCase();
            for (Type type : types)
            {
                TypeNode nestedTypeNode = new TypeNode(type, errorBuff);
                for (String synonym : type.getSynonyms().get())
                {
                    // A synonym shared by two sibling types is a definition error; the later type
                    // replaces the earlier one in the map.
                    if (typeMap.put(synonym, nestedTypeNode) != null)
                        addDefinitionError(errorBuff, "duplicate type synonym for {0}: {1}", containerName, synonym);
                }
            }
        }
    }
    
    
    
    
    /**
     * One command type in the tree: its children (through the superclass), its options indexed by
     * every synonym, its options and parameters in declared order, and its optional grammar for
     * the rest of the line.
     */
    private class TypeNode extends TypeContainer
    {
        Type                        type;
        Grammar<?>                  grammar;
        Map<String,Option>          optionMap = new HashMap<>();
        List<Option>                options = new ArrayList<>();
        List<Parameter>             parameters = new ArrayList<>();
        
        
        
        TypeNode(Type type, StringBuilder errorBuff)
        {
            // The superclass call builds and checks the nested types before this type's own checks
            // run, so their errors come first in the buffer.
            super(type.getName(), type.getNestedTypes(), errorBuff);
            this.type = type;
            // A base type only groups subcommands: it must have nested types and no options or
            // parameters, and parse reports an error if a command stops at it.
            if (type.isBase())
            {
                if (type.getNestedTypes().isEmpty())
                    addDefinitionError(errorBuff, "leaf type may not be base: {0}", type.getName());
                    
                if (!type.getOptions().isEmpty() || !type.getParameters().isEmpty())
                    addDefinitionError(errorBuff, "base type may not contain either options or attributes: {0}", type.getName());
            }
            
            // Option synonyms and upper-cased parameter names share this one set, so a parameter
            // may not take a name that an option of the same type already uses as a synonym.
            Set<String> attributeSynonymSet = new HashSet<>();
            for (Option option : type.getOptions())
            {
                // A required option must be given on the line, so a default for it could never
                // apply and is rejected.
                if (option.isRequired() && option.getDefaultValue() != null)
                    addDefinitionError(errorBuff, "required option may not have a default value: {0}", option.getName());
                
                for (String synonym : option.getSynonyms().get())
                {
                    if (!attributeSynonymSet.add(synonym))
                            addDefinitionError(errorBuff, "duplicate attribute synonym ''{0}'' in type ''{1}''", synonym, type.getName());
                    // The map is filled even when the synonym is a duplicate; the later option
                    // then wins for lookups.
                    optionMap.put(synonym, option);
                }
                
                options.add(option);
            }
            
            grammar = type.getGrammar();
            
            int paramCount = type.getParameters().size();
            // Becomes true at the first optional parameter; from then on every parameter must be
            // optional, because positional values fill parameters strictly in declared order.
            boolean optionalParam = false;
            for (int paramIndex = 0; paramIndex < paramCount; paramIndex++)
            {
                Parameter parameter = type.getParameters().get(paramIndex);
                
                if (parameter.isRequired() && parameter.getDefaultValue() != null)
                    addDefinitionError(errorBuff, "required parameter may not have a default value: {0}", parameter.getName());
                    
                String parameterName = parameter.getName().toUpperCase();
                if (!attributeSynonymSet.add(parameterName))
                        addDefinitionError(errorBuff, "duplicate attribute synonym ''{0}'' in type ''{1}''", parameterName, type.getName());
                
                if (optionalParam)
                {
                    if (parameter.isRequired()) 
                        addDefinitionError(errorBuff, "parameters following an optional parameter must also be optional: ''{0}'' in type ''{1}''", parameter.getName(), type.getName());
                }
                else if (!parameter.isRequired())
                    optionalParam = true;
                
                parameters.add(parameter);
            }
            // Words after the last parameter go to the grammar, so a required grammar after
            // optional parameters could never be reached with those parameters left out.
            if (optionalParam)
            {
                if (grammar != null && grammar.isRequired())
                    addDefinitionError(errorBuff, "remainder must be optional is there are optional parameters: in type ''{0}''", type.getName());
            }
        }
    }
    
    private void addDefinitionError(StringBuilder errorBuff, String message, Object...args)
    {
        // MessageFormat treats a doubled single quote as a literal quote, so ''{0}'' prints the
        // argument inside single quotes.
        errorBuff.append(MessageFormat.format(message, args)).append("\n");
    }
   
    
    
    
    /**
     * Holds the state of one parse run: the tokens, the matched type node and path, the resolved
     * values, and whether any error was reported. The values are only meaningful after parse has
     * returned true.
     */
    private class ParsedCommandImpl implements ParsedCommand
    {
        private final String                command;
        private final Consumer<String>      errorConsumer;
        /**
         * Null during a plain parse; otherwise the shared list that completion suggestions are
         * added to.
         */
        private final Collection<String>    completions;
        
        /**
         * Holds the option ids of flags that appeared on the line.
         */
        private final Set<String>           flagsSet = new HashSet<>();
        /**
         * Case-insensitive maps, so lookups by an Id's string form ignore case; after a successful
         * parse each declared option and parameter has an entry, possibly null.
         */
        private final Map<String, Object>   optionValuesMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final Map<String, Object>   parameterValuesMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final List<Token>           tokens;
        private       Object                grammarValue;
        
        private String                      path;
        private TypeNode                    typeNode;
        private boolean                     hasErrors;
        
        
        
        ParsedCommandImpl(String command, Consumer<String> errorConsumer, Collection<String> completions)
        {
            this.command = command;
            this.errorConsumer = errorConsumer;
            this.completions = completions;
            // Tokenized at once so the token list is available before parse, for computing the
            // completion prefix; the list is wrapped as unmodifiable before it is exposed.
            tokens = Collections.unmodifiableList(tokenizer.tokenize(command, environment.getLocale(), errorConsumer));
        }
        
        
        
        
        /**
         * @return the command
         */
        @Override
        public String getCommand()
        {
            return command;
        }
        
        
        
        
        /**
         * @return the tokens
         */
        @Override
        public List<Token> getTokens()
        {
            return tokens;
        }
        
        
        
        
        @Override
        public Type getType()
        {
            return typeNode.type;
        }
        
        
        
        
        @Override
        public String getPath()
        {
            return path;
        }

        
        
        
        @Override
        public boolean isFlagSet(Id flagId)
        {
            // The id's string is looked up among the option synonyms, while the set is keyed by
            // option id; an id that is not a synonym of a flag option is rejected, not answered
            // with false.
            Option<?> option = typeNode.optionMap.get(flagId.toString());
            if (option == null || !option.isFlag())
                throw new IllegalArgumentException("no such flag: " + flagId);
            return flagsSet.contains(flagId.toString());
        }
        
        
        
        
        @SuppressWarnings("unchecked")
        @Override
        public <T> T getOptionValue(Id optionId)
        {
            // containsKey is used because a declared option may hold null, which get alone could
            // not tell apart from an unknown id.
            if (!optionValuesMap.containsKey(optionId.toString()))
                throw new IllegalArgumentException("no such option: " + optionId);
            // The cast is unchecked; a mismatched T shows up as a ClassCastException where the
            // caller uses the result.
            return (T)optionValuesMap.get(optionId.toString());
        }
        
        
        
        
        @SuppressWarnings("unchecked")
        @Override
        public <T> T getParameterValue(Id parameterId)
        {
            // Same rule as for options: an undeclared parameter id is rejected, while a declared
            // one without a value returns its default, which may be null.
            if (!parameterValuesMap.containsKey(parameterId.toString()))
                throw new IllegalArgumentException("no such parameter: " + parameterId);
            return (T)parameterValuesMap.get(parameterId.toString());
        }
        
        
        
        
        @Override
        @SuppressWarnings("unchecked")
        public <T> T getGrammarValue()
        {
            // Null when the type has no grammar, when the grammar did not match, or when the
            // default applies and is null.
            return (T)grammarValue;
        }
        
        
        
        
        /**
         * Debug rendering of parsed command
         * 
         * @return debug string
         */
        @Override
        public String toString()
        {
            // path is null here if parsing stopped before the command path was fixed.
            StringBuilder sb = new StringBuilder();
            sb.append(path);
            sb.append("\nOptions:").append(Parser.this.idMapToString(optionValuesMap));
            sb.append("\nParameters:").append(Parser.this.idMapToString(parameterValuesMap));
            sb.append("\nGrammar:").append(objectToString(grammarValue));
            return sb.toString();
        }
        
        
        
        
        /**
         * Runs in three phases: match the leading words to a type, read options and positional
         * values, then resolve defaults, check required items and parse the grammar remainder.
         * Returns true only if no error was reported. With completions enabled, the same walk also
         * records suggestions for the last word.
         */
        private boolean parse()
        {
            // An empty token list returns false without reporting an error.
            if (tokens.isEmpty())
                return false;
            
            int tokenNo = 0;
            int numTokens = tokens.size();
            String line = tokens.get(numTokens - 1).getLine();
            int lineLength = line.length();
            // The tokens' line is used instead of the command text to detect trailing whitespace;
            // that decides whether completions finish the last word or start a new one.
            boolean hasTrailingWhiteSpace = tokens.get(numTokens - 1).getEnd() < lineLength;
            
            
            // match prefix of command string to type container
            List<String> pathNames = new ArrayList<>();
            TypeContainer container = rootContainer;
            TypeNode nestedTypeNode;
            boolean foundCommand = false;
            // Goes down the type tree while each word is a symbol matching a child of the current
            // container. For tokens A B C where A matches a root child and B matches a child of A
            // but C matches nothing, typeNode ends at B and tokenNo is 2.
            while (!foundCommand)
            {
                
                Token token = tokens.get(tokenNo);
                if (token.getType() == Token.Type.SYMBOL)
                {
                    nestedTypeNode = container.typeMap.get(token.getValue().toUpperCase());
                    if (nestedTypeNode != null)
                    {
                        
                        pathNames.add(nestedTypeNode.containerName);
                        typeNode = nestedTypeNode;
                        container = nestedTypeNode;
                        // Running out of tokens also ends the walk; tokenNo then equals the token
                        // count, which the completion checks below rely on.
                        if (++tokenNo >= tokens.size())
                            foundCommand = true;
                    }
                    else
                        foundCommand = true;
                }
                else
                    foundCommand = true;
            }
            // Only the very first word can fail to match, so the token here is the first one.
            if (typeNode == null)
            {
                reportSyntaxError(tokenNo < tokens.size() ? tokens.get(tokenNo) : null, Messages.Key.UNRECOGNIZED_COMMAND);
            }
            else
            {
                if (completions != null)
                {
                    // With trailing whitespace the next word is new, so the children of the
                    // matched type are offered, but only when every token was used as a command
                    // word.
                    if (hasTrailingWhiteSpace)
                    {
                        if (tokenNo == numTokens)
                            for (Type nestedType : typeNode.type.getNestedTypes())
                                completions.add(nestedType.getName().toLowerCase());
                    }
                    else
                    {
                        // Without trailing whitespace and with all tokens matched, the last word
                        // is itself a full type word, so its canonical name is offered; if one
                        // word is left over, children whose synonyms start with it are offered.
                        if (tokenNo == numTokens)
                            completions.add(typeNode.type.getName().toLowerCase());
                        else if (tokenNo == numTokens - 1)
                        {
                            for (Type nestedType : typeNode.type.getNestedTypes())
                                if (nestedType.getSynonyms().startsWith(tokens.get(tokenNo).getValue()))
                                    completions.add(nestedType.getName().toLowerCase());
                        }
                    }
                }
                // Stopping at a base type is an error whose message includes the matched words,
                // lower-cased and joined by spaces.
                if (typeNode.type.isBase())
                    reportSyntaxError(tokenNo < tokens.size() ? tokens.get(tokenNo) : null, MessageFormat.format(Messages.getString(Messages.Key.BASE_COMMAND, environment.getLocale()), String.join(" ", pathNames).toLowerCase()));
            }
            
            
            // process options and non-grammar parameters preceding grammar parameter
            if (!hasErrors)
            {
                // Built from the upper-cased container names with a trailing slash, for example
                // "A/B/" for two matched words.
                path = String.join("/", pathNames) + "/";
                Map<String,Object>  transformedOptionsMap = new HashMap<>();
                Map<String,Object>  transformedParametersMap = new HashMap<>();
                // Stays null unless leftover words are handed to the grammar; several completion
                // checks below test this.
                List<Token>         remainderTokens = null;
                
                int paramCount = 0;
                // True only when a lone "-" is the final token; a lone "-" earlier in the line
                // leaves it false.
                boolean lastTokenIsHyphen = false;
                while (tokenNo < tokens.size())
                {
                    Token token = tokens.get(tokenNo++);
                    String value = token.getValue();
                    if (token.getType() == Token.Type.SYMBOL && value.startsWith("-"))
                    {
                        if (value.length() < 2)
                        {
                            lastTokenIsHyphen = tokenNo == tokens.size();
                        }
                        else
                        {
                            String rawItemName = value.substring(1);
                            // The text after the hyphen is upper-cased before the lookup, so
                            // option matching depends on how synonyms were registered.
                            Option<Object> option = typeNode.optionMap.get(rawItemName.toUpperCase());
                            if (option != null)
                            {
                                if (completions != null)
                                {
                                    // An option word is offered in its canonical spelling only
                                    // when it is the final token and is still being typed.
                                    if (tokenNo == tokens.size() && !hasErrors && !hasTrailingWhiteSpace)
                                        completions.add("-" + option.getName().toLowerCase());
                                }
                                
                                Token firstOptionValueToken = null;
                                TokenBlob tokenBlob = null;
                                String rawValue;
                                if (option.isFlag())
                                {
                                    // Flags take no value token; appearing on the line makes their
                                    // raw value "true".
                                    rawValue = "true";
                                }
                                else
                                {
                                    // One "=" or ":" right after the option is skipped; if that
                                    // separator ends the line, it is offered back as the
                                    // completion.
                                    if (tokenNo < tokens.size()) // advance over '=' or ':' from the command line if any
                                    {
                                        Token trialToken = tokens.get(tokenNo);
                                        if ("=".equals(trialToken.getValue()) || ":".equals(trialToken.getValue()))
                                        {
                                            tokenNo++;
                                            if (tokenNo == tokens.size() && completions != null && !hasTrailingWhiteSpace)
                                                completions.add(trialToken.getValue());
                                        }
                                    }
                                    
                                    if (tokenNo < tokens.size())
                                    {
                                        // The value is the run of glued tokens starting here, so
                                        // text such as "a.b" typed without spaces forms one value
                                        // even if tokenized into several pieces.
                                        tokenBlob = new TokenBlob(tokens, tokenNo);
                                        firstOptionValueToken = tokens.get(tokenNo);
                                        tokenNo = tokenBlob.getNextTokenNo();
                                    }
                                    // A value that is a non-literal word starting with "-" is not
                                    // accepted as a value, and no value at end of line gives an
                                    // empty raw value; both cases raise the missing-value error
                                    // below.
                                    if (firstOptionValueToken != null && (firstOptionValueToken.getType() == Token.Type.LITERAL || !firstOptionValueToken.getValue().startsWith("-")))
                                        rawValue = tokenBlob != null ? tokenBlob.getBlobValue() : null;
                                    else
                                        rawValue = "";
                                }
                                
                                Object transformedValue = null;
                                if (rawValue != null)
                                {
                                    // Completions come from the transformer only when the value
                                    // reaches the last token: "-opt " with trailing space asks for
                                    // completions of "", "-opt ab" for completions of "ab", and
                                    // "-opt ab " for none.
                                    if (completions != null && tokenNo == tokens.size() && !hasErrors && (rawValue.isEmpty() && hasTrailingWhiteSpace || !rawValue.isEmpty() && !hasTrailingWhiteSpace))  // 'tokenNo == tokens.size()' means we're on last token        
                                        transformedValue = transform(option, firstOptionValueToken, rawValue, true);
                                    else 
                                        transformedValue = transform(option, firstOptionValueToken, rawValue, false);
                                        
                                }
                                
                                if (rawValue == null || rawValue.isEmpty())
                                    reportSyntaxError(token, Messages.Key.MISSING_OPTION_VALUE);
                                    
                                // Keyed by option id, so when an option is repeated the later
                                // value replaces the earlier one.
                                transformedOptionsMap.put(option.getId().toString(), transformedValue);
                            }
                            else
                            {
                                if (completions != null)
                                {
                                    if (tokenNo == tokens.size() && !hasErrors && !hasTrailingWhiteSpace)
                                    {
                                        // Partial option text is compared as typed, without
                                        // upper-casing, against each option's synonyms.
                                        String anyOptionName = value.substring(1);
                                        for (Option anyOption : typeNode.options)
                                            if (anyOption.getSynonyms().startsWith(anyOptionName))
                                                completions.add("-" + anyOption.getName().toLowerCase());
                                    }
                                }
                                
                                reportSyntaxError(token, Messages.Key.UNRECOGNIZED_OPTION);
                            }
                        }
                    }
                    else
                    {
                        // Words that are not options fill parameters in declared order; paramCount
                        // counts how many are filled.
                        if (typeNode.parameters.size() > paramCount)
                        {
                            Parameter<Object> parameter = typeNode.parameters.get(paramCount++);
                            // tokenNo has already moved past this token, so the blob starts one
                            // back, at the current token.
                            TokenBlob tokenBlob = new TokenBlob(tokens, tokenNo-1);
                            String rawValue = tokenBlob.getBlobValue();
                            tokenNo = tokenBlob.getNextTokenNo();
                            
                            Object transformedValue;
                            if (completions != null && tokenNo == tokens.size() && !hasErrors && !hasTrailingWhiteSpace)  // 'tokenNo == tokens.size()' means we're on last token        
                                transformedValue = transform(parameter, token, rawValue, true);
                            else
                                transformedValue = transform(parameter, token, rawValue, false);
                                        
                            transformedParametersMap.put(parameter.getId().toString(), transformedValue);
                        }
                        else
                        {
                            // Once the parameters are used up, the current word and everything
                            // after it, options included, go to the grammar.
                            if (typeNode.grammar != null)
                            {
                                remainderTokens = tokens.subList(tokenNo - 1, tokens.size());
                                tokenNo = tokens.size();
                            }
                            else
                                reportSyntaxError(token, Messages.Key.UNEXPECTED_TOKEN);
                        }
                    }
                }
                
                // resolve option values and initialise Map if an option is not specified in command
                for (Option option : typeNode.options)
                {
                    String optionId = option.getId().toString();
                    Object value;
                    if (transformedOptionsMap.containsKey(optionId))
                    {
                        value = transformedOptionsMap.get(optionId);
                        // A flag's id is recorded only when it appeared on the line; a flag's
                        // default value does not count as set.
                        if (option.isFlag())
                            flagsSet.add(optionId);
                    }
                    else
                    {
                        String optionName = option.getName();
                        if (completions != null && !hasErrors)
                        {
                            // Unspecified options are offered when a new word is starting, or when
                            // the last word is a lone "-", but not after the grammar remainder has
                            // begun.
                            if (hasTrailingWhiteSpace)
                            {
                                if (remainderTokens == null && !lastTokenIsHyphen)
                                    completions.add("-" + optionName.toLowerCase());
                            }
                            else if (lastTokenIsHyphen)
                            {
                                completions.add("-" + optionName.toLowerCase());
                            }
                        }
                        value = option.getDefaultValue();
                    }
                    // A type mismatch here comes from a transformer or default value, not from
                    // user input, so it is thrown instead of reported.
                    if (value != null && !option.getDataType().isAssignableFrom(value.getClass()))
                        throw new IllegalArgumentException("transformed value has type that is inconsistent with the type of option with name " + option.getName());
                    optionValuesMap.put(optionId, value);
                }
                
                // Reported only after the option completions above, because hasErrors being set
                // would have blocked them.
                if (lastTokenIsHyphen)
                    reportSyntaxError(tokens.get(tokens.size() - 1), Messages.Key.ZERO_LENGTH_OPTION);
                
                // resolve parameter values and initialise Map if parameter is not specified in command
                Parameter<?> firstUnspecifiedParameter = null;
                for (Parameter<?> parameter : typeNode.parameters)
                {
                    String parameterId = parameter.getId().toString();
                    Object value;
                    if (transformedParametersMap.containsKey(parameterId))
                    {
                        value = transformedParametersMap.get(parameterId);
                    }
                    else
                    {
                        // Parameters fill strictly in order, so the first missing one is the next
                        // position the user would type.
                        if (firstUnspecifiedParameter == null)
                            firstUnspecifiedParameter = parameter;
                        value = parameter.getDefaultValue();
                    }
                    
                    if (value != null && !parameter.getDataType().isAssignableFrom(value.getClass()))
                        throw new IllegalArgumentException("transformed value has type that is inconsistent with the type of parameter with name " + parameter.getName());
                    
                    parameterValuesMap.put(parameterId, value);
                }
                
                if (firstUnspecifiedParameter != null 
                        && completions != null && !hasErrors 
                        && remainderTokens == null
                        && hasTrailingWhiteSpace)
                {
                    // Calling the next parameter's transformer with an empty value and no error
                    // consumer lets it list candidate values for the new word.
                    firstUnspecifiedParameter.getTransformer().transform("", new TransformContextImpl(null, completions::add), environment);
                }
                
                // test if mandatory options specified
                for (Option option : typeNode.options)
                {
                    String optionId = option.getId().toString();
                    if (option.isRequired() && !transformedOptionsMap.containsKey(optionId))
                        reportSemanticError(Messages.Key.REQUIRED_OPTION, option.getName());
                }
                
                // test if mandatory parameters specified
                for (Parameter<?> parameter : typeNode.parameters)
                {
                    String parameterId = parameter.getId().toString();
                    if (parameter.isRequired() && !transformedParametersMap.containsKey(parameterId))
                        reportSemanticError(Messages.Key.REQUIRED_PARAMETER, parameter.getName());
                }
                
                // parse grammar if present and no parameter is missing
                if (typeNode.grammar != null)
                {
                    // The grammar runs only when every parameter was given on the line; defaults
                    // do not count.
                    if (firstUnspecifiedParameter == null)
                    {
                        Object value;
                        if (remainderTokens != null)
                        {
                            // Once an error has occurred, the grammar still parses for its value
                            // and errors, but its completions are thrown away.
                            if (!hasErrors) 
                                value = parseGrammar(typeNode.grammar, remainderTokens, this::reportError, this::addCompletion);
                            else
                                value = parseGrammar(typeNode.grammar, remainderTokens, this::reportError, completion -> {});
                        }
                        else 
                        {
                            // With nothing left for the grammar, an empty parse is done only to
                            // gather completions for a new word, and its errors are ignored.
                            if (hasTrailingWhiteSpace && !hasErrors)
                                parseGrammar(typeNode.grammar, Collections.EMPTY_LIST, error -> {}, this::addCompletion);
                                
                            value = typeNode.grammar.getDefaultValue();
                            if (typeNode.grammar.isRequired())
                                reportSemanticError(Messages.Key.MISSING_TOKEN, typeNode.type.getName());
                        }
                        
                        if (value != null && !typeNode.grammar.getDataType().isAssignableFrom(value.getClass()))
                            throw new IllegalArgumentException("transformed value has type '" + value.getClass().getSimpleName() + " ' inconsistent with the grammar type '" + typeNode.grammar.getDataType().getSimpleName());
                        
                        grammarValue = value;
                    }
                    else if (typeNode.grammar.isRequired())
                        reportSemanticError(Messages.Key.MISSING_TOKEN, typeNode.type.getName());
                }
            }
            
            return !hasErrors;
        }
        
        
        
        
        /**
         * Returns the value of the first child node on a match, otherwise null after passing on
         * the parse error and each semantic error. Completions are forwarded either way.
         */
        private Object parseGrammar(Grammar grammar, List<Token> tokens, Consumer<String> errorConsumer, Consumer<String> completionConsumer)
        {
            Object value = null;
            Node node = grammar.parse(tokens, environment);
            if (node.isMatched())
                value = node.getFirstChild().getValue();
            else
            {
                errorConsumer.accept(node.getParseError().getMessage());
                for (SemanticError semanticError : node.getSemanticErrors())
                    errorConsumer.accept(semanticError.getMessage());
            }
            
            for (String completion : node.getCompletions())
                completionConsumer.accept(completion);
            return value;
        }
        
        private Object transform(Attribute<?> attribute, Token token, String rawValue, boolean keepCompletions)
        {
            List<String> errors = new ArrayList<>();
            // Transformer errors are collected locally so they can be merged into one format
            // error. The completion consumer is only built when keepCompletions is true, which
            // callers ensure happens only when completions is non-null.
            Object value = attribute.getTransformer().transform(rawValue, new TransformContextImpl(errors::add, keepCompletions?completions::add:null), environment);
            if (!errors.isEmpty())
            {
                // Each detail line is indented by two spaces; errors "a" and "b" become "  a\n
                // b".
                String detailMessage = "  " + String.join("\n  ", errors);
                // The reported position is the token start, or the command length when no token is
                // given.
                reportError(MessageFormat.format(Messages.getString(Messages.Key.FORMAT_ERROR, environment.getLocale()), rawValue, token != null ? token.getStart() : command.length(), attribute.getSyntax().get(), detailMessage));
            }
            return value;
        }
        
        
        private void reportSemanticError(Messages.Key cause, Object...objects)
        {
            reportError(MessageFormat.format(Messages.getString(cause, environment.getLocale()), objects));
        }
            
        
        private void reportSyntaxError(Token token, Messages.Key cause)
        {
            reportSyntaxError(token, Messages.getString(cause, environment.getLocale()));
        }
        
        
        private void reportSyntaxError(Token token, String message)
        {
            // Syntax errors name the offending raw token text, or "<eol>" at end of line, plus its
            // start offset or the command length.
            String unformattedMessage = Messages.getString(Messages.Key.SYNTAX_ERROR, environment.getLocale());
            String messageText = MessageFormat.format(unformattedMessage, 
                                                      token != null ? token.getRawValue() : "<eol>", 
                                                      token != null ? token.getStart() : command.length(), 
                                                      message);
            reportError(messageText);
        }
        
        /**
         * Every reported error passes through here, so hasErrors is set by any error, and the
         * later phases and completion steps check it.
         */
        private void reportError(String message)
        {
            errorConsumer.accept(message);
            hasErrors = true;
        }
        
        private void addCompletion(String completion)
        {
            // Guards completions from grammar parsing, which goes through this method both when
            // completions are enabled and when they are not.
            if (completions != null)
                completions.add(completion);
        }
    }
    
    
    
    
    private String idMapToString(Map<String, ?> idMap)
    {
        // Copying into a TreeMap with natural ordering gives a stable, case-sensitive order for
        // debug output.
        Map<String, ?> sortedIdMap = new TreeMap<>(idMap);
        
        StringBuilder sb = new StringBuilder();
        sb.append("\n  [\n");

        for (String id : sortedIdMap.keySet())
        {
            Object value = sortedIdMap.get(id);
            // Null values print as empty text after the arrow.
            sb.append("    ").append(id).append(" -> ").append(value != null ? value.toString() : "").append("\n");
        }
        sb.append("  ]");
        return sb.toString();
    }
    
    
    
    
    private String objectToString(Object object)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\n  [\n");

        if (object != null)
            sb.append("    ").append(object.toString());
        sb.append("\n  ]");
        return sb.toString();
    }

    
    
    
    /**
     * Joins a run of tokens where each one starts exactly where the previous one ends. Example: a
     * (0-1), b (1-2) and c (3-4) starting at 0 give "ab", with next index 2.
     */
    private static class TokenBlob
    {
        private final int       nextTokenNo;
        private final String    blobValue;
        
        
        TokenBlob(List<Token> tokens, int startTokenNo)
        {
            if (startTokenNo < tokens.size())
            {
                int tokenNo;
                Token token = tokens.get(startTokenNo);
                // Tokens are joined by their value rather than their raw text.
                StringBuilder buff = new StringBuilder(token.getValue());
                
                for (tokenNo = startTokenNo + 1; tokenNo < tokens.size(); tokenNo++)
                {
                    int end = token.getEnd();
                    token = tokens.get(tokenNo);
                    if (token.getStart() != end)
                        break;
                    buff.append(token.getValue());
                }
                nextTokenNo = tokenNo;
                blobValue = buff.toString();
            }
            else
            {
                // A start past the end gives a null value and leaves the index unchanged, so
                // callers can tell that no value was present.
                nextTokenNo = startTokenNo; 
                blobValue = null;
            }
        }
        
        int getNextTokenNo()
        {
            return nextTokenNo;
        }
        
        String getBlobValue()
        {
            return blobValue;
        }
    }
    
    
    
    
    /**
     * Pairs the text shown to the user with the text that replaces the prefix plus the last word.
     */
    private static class CompletionImpl implements Completion
    {
        private final String displayValue;
        private final String replacementValue;
        
        
        CompletionImpl(String displayValue, String replacementValue)
        {
            this.displayValue = displayValue;
            this.replacementValue = replacementValue;
        }
    
        @Override
        public String getDisplayValue()
        {
            return displayValue;
        }
    
        @Override
        public String getReplacementValue()
        {
            return replacementValue;
        }
    }
}
