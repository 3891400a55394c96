/*
 * Runs the SQL*Plus-style CONNECT command. A grammar built from the connector properties in the
 * context's ConnectorTypeCache parses the command text, and a processor that lives for one
 * execution picks a connector type and opens the connection. Options given on the command line are
 * converted and laid over the context's default property values, and each eligible connector type
 * parses the connection spec into its own copy of them. Candidates are matched first by which
 * properties were given explicitly and then by which required values ended up non-null. The new
 * connection then replaces the current one in the ScriptRunnerContext, substitution variables are
 * updated, glogin.sql and login.sql run, and the result is reported, with every error collected
 * into one list that the handler prints at the end.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.ModelUtil;
import oracle.dbtools.db.ConnectionDetails;
import oracle.dbtools.db.ConnectionSaveHandler;
import oracle.dbtools.db.ConnectionStoreBridge;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.commands.SetAppinfo;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.OracleConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.URLProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.show.ShowLogin;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.parser.TypeBuilder;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * The Connect command listener.
 */
public class ConnectCommand extends CommandListener implements IHelp {

    /**
     * No setup is needed before the command runs; all work happens in handleEvent.
     */
    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    /**
     * Parses and runs one CONNECT. It returns true in every case, including parse or connect
     * failures, which show up only as messages written to the context.
     */
    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        List<String> errorMessages = new ArrayList<>();

        // The grammar is rebuilt on each call from the context's cache, so it always offers the
        // connector properties currently registered there.
        Parser parser = new Parser(this.createType(ctx.getService(ConnectorTypeCache.class)), ctx.getEnvironment());

        // Parse problems go into errorMessages through the method reference; when parsing fails
        // the Optional is empty and no connect is attempted.
        Optional<ParsedCommand> opt = parser.parse(SQLPLUSUtil.cleanCommand(cmd).getSql(), errorMessages::add);

        if (opt.isPresent()) {
            ParsedCommand parsedCommand = opt.get();

            // The processor shares the same errorMessages list, so its conversion, matching and
            // spec errors are printed by the loop below.
            ConnectCommandProcessor processor = new ConnectCommandProcessor(parsedCommand, ctx, cmd, errorMessages);

            processor.connect(conn, cmd);
        }

        // Messages are written only after the connect attempt, so they appear after any output it
        // produced, such as the VERBOSE dump or login script output; each gets its own trailing
        // newline.
        for (String errorMessage : errorMessages) {
            ctx.write(errorMessage + '\n');
        }

        return true;
    }

    @Override
    public Type getParserType() {
        // Takes the cache from ScriptRunnerContext.getCurrentContext(), because no context is
        // passed to this method.
        return this.createType(ScriptRunnerContext.getCurrentContext().getService(ConnectorTypeCache.class));
    }

    /**
     * {@inheritDoc}
     * 
     * @return Returns "CONNECT".
     */
    @Override
    public String getCommand() {
        return "CONNECT";
    }

    /**
     * Builds the help pages on each request from three sources: the help containers held by the
     * cache, the combined CONNECT grammar, and one separate CONNECT grammar per connector type. It
     * then looks up the requested page path.
     */
    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
        ConnectorTypeCache cache = ctx.getService(ConnectorTypeCache.class);

        HelpPagesBuilder helpPagesBuilder = new HelpPagesBuilder(ctx.getEnvironment());

        for (HelpContainer helpContainer : cache.getHelpContainers()) {
            helpPagesBuilder.addHelpContainer(helpContainer);
        }

        helpPagesBuilder.addPages(new CommandPageAssemblers(this.createType(ctx.getService(ConnectorTypeCache.class))));

        // Each connector type gets a grammar holding only its own properties, so its help shows
        // the options that apply to that connector.
        for (ConnectorType connectorType : cache.getConnectorTypes()) {
            Type rootType = this.createType(connectorType);

            helpPagesBuilder.addPages(new CommandPageAssemblers(rootType, rootType));
        }

        HelpPages helpPages = helpPagesBuilder.build();

        return helpPages.get(pagePath);
    }

    /**
     * @return Returns whether command is used with SQL*PLUS.
     */
    @Override
    public boolean isSqlPlus() {
        return true;
    }

    /** Identifiers of CONNECT parser types. */
    public static enum TypeId implements Id {
        /**
         * CONNECT is the root type, CONNECTIONSPEC identifies the free-text connection spec, and
         * VERBOSE identifies the flag that prints the resolved properties before connecting.
         */
        CONNECT, CONNECTIONSPEC, VERBOSE
    }

    /**
     * Creates the CONNECT type with an option for every known connector property.
     */
    private Type createType(ConnectorTypeCache cache) {
        // Builds the grammar used to parse a real command. Every property name in the cache
        // becomes an option, whichever connector type it belongs to; picking the connector type
        // happens later, in findMatchedConnector.
        TypeBuilder typeBuilder = Factory.type(TypeId.CONNECT).name("conn'ect");

        for (String propertyName : cache.getPropertyNames()) {
            Property<?> property = cache.getProperty(propertyName);
            OptionBuilder optionBuilder;
            // Flag properties take no value on the command line, and all other properties take
            // one.
            if (property.isFlag()) {
                optionBuilder = Factory.option(new TextId(propertyName)).flag().helpId(property.getHelpId());
            } else {
                optionBuilder = Factory.option(new TextId(propertyName)).helpId(property.getHelpId());
            }
            
            // A short name, when the property has one, is registered as an abbreviation of the
            // option.
            if (property.getShortName() != null)
            	optionBuilder.abbrevs(property.getShortName());
            typeBuilder.add(optionBuilder.build());
        }

        // VERBOSE and the connection-spec literal are added after all property options.
        this.addVerboseOption(typeBuilder);
        this.addConnectionSpecParameter(typeBuilder);

        return typeBuilder.build();
    }

    /**
     * Creates a CONNECT type holding a sub-type for the given connector type.
     */
    private Type createType(ConnectorType connectorType) {
        // Builds a help-only grammar: a base sub-type named after the connector, holding just that
        // connector's properties with an explicit Boolean or String data type, wrapped in a
        // CONNECT root. Unlike the parsing grammar it has no connection-spec literal.
        TypeBuilder typeBuilder = Factory.type(new TextId(connectorType.getName())).base()
                .helpId(connectorType.getHelpId());

        for (Property<?> property : connectorType.getProperties()) {
            Class<?> propertyType = property.isFlag() ? Boolean.class : String.class;
            OptionBuilder optionBuilder = Factory.option(new TextId(property.getName())).dataType(propertyType)
                    .helpId(property.getHelpId());

            if (property.getShortName() != null)
                optionBuilder.abbrevs(property.getShortName());
            
            typeBuilder.add(optionBuilder.build());
        }

        this.addVerboseOption(typeBuilder);

        return Factory.type(TypeId.CONNECT).name("conn'ect").add(typeBuilder.build()).build();
    }

    private void addVerboseOption(TypeBuilder typeBuilder) {
        // A flag named VERBOSE with abbreviation V; processConnect checks it through
        // isFlagSet(TypeId.VERBOSE).
        typeBuilder.add(Factory.option(TypeId.VERBOSE).flag().name("VERBOSE").abbrevs("V").build());
    }

    private void addConnectionSpecParameter(TypeBuilder typeBuilder) {
        // The connection spec is the command's free-text literal, read back later through
        // parsedCommand.getGrammarValue() and cast to String.
        typeBuilder.setLiteralGrammar(TypeId.CONNECTIONSPEC);
    }

    /**
     * A class that lives for only one execution.
     * 
     */
    private class ConnectCommandProcessor extends AbstractConnectionProcessor {

        /**
         * Shared with handleEvent, which prints whatever this processor adds.
         */
        private final List<String> errorMessages;
        private final ParsedCommand parsedCommand;
        /**
         * Holds the connector type, spec, property values and command of the last successful
         * connect, kept between commands for later saves.
         */
        private final ConnectionContext connectionContext;
        private final ConnectorTypeCache connectorTypeCache;
        /**
         * Properties given explicitly on this command line; assigned at the start of connect().
         */
        private Set<Property<?>> commandProperties;
        /**
         * Context defaults overlaid with the command's converted values; null when any error
         * message is in the shared list after conversion.
         */
        private PropertyValues propertyValues;
        private ScriptExecutor scriptExecutor = null;

        /**
         * Working state for one candidate connector type. Its field initializers run before the
         * constructor body and copy the outer propertyValues and commandProperties, so spec
         * parsing for one candidate never changes another candidate's values. Instances must be
         * created only after connect() has assigned both outer fields, because copying a null
         * value or set would fail.
         */
        private class ConnectorInfo {

            ConnectorType connectorType;

            ConnectorInfo(ConnectorType connectorType) {
                this.connectorType = connectorType;
            }

            PropertyValues connectorPropertyValues = propertyValues.createCopy();
            Set<Property<?>> connectorCommandProperties = new HashSet<>(commandProperties);
            /**
             * Spec-parsing errors for this candidate only; a candidate with errors here cannot be
             * chosen as a clean match.
             */
            List<String> connectorErrorMessages = new ArrayList<>();
            /**
             * Set by the matching rounds in findMatchedConnector.
             */
            boolean matches = false;

        }

        /**
         * Constructor
         * 
         * @param parsedCommand command arguments
         * @param ctx current ScriptRunnerContext
         * @param cmd ScriptRunnerCommand being executed
         * @param errorMessages pointer to error message list
         */
        ConnectCommandProcessor(ParsedCommand parsedCommand, ScriptRunnerContext ctx, ISQLCommand cmd,
                List<String> errorMessages) {
            super(ctx, cmd);

            // Both services come from the context, so connector registrations and the previous
            // connect's state are shared across commands.
            this.connectionContext = ctx.getService(ConnectionContext.class);
            this.connectorTypeCache = ctx.getService(ConnectorTypeCache.class);
            this.parsedCommand = parsedCommand;
            this.errorMessages = errorMessages;
        }

        /**
         * Connect
         * 
         * @param currentConnection currently active connection
         * @param cmd current command
         */
        void connect(Connection currentConnection, ISQLCommand cmd) {

            // The order matters: getPropertyValues loops over commandProperties, so that set must
            // be filled first.
            this.commandProperties = getCommandProperties();
            this.propertyValues = getPropertyValues();

            String connectionSpec = (String) this.parsedCommand.getGrammarValue();

            // A null value means a conversion error is already recorded; nothing is connected or
            // saved, and handleEvent prints the error.
            if (this.propertyValues != null) {
                String url = this.propertyValues.getValueOf(URLProperty.URL);
                String name = ConnectionSaveHandler.getName(this.propertyValues);
                boolean hasSpecOrUrl = ModelUtil.hasLength(connectionSpec) || ModelUtil.hasLength(url);

                // Property values that yield a save name, with no spec and no URL, mean "save the
                // current connection" instead of opening a new one.
                if (!hasSpecOrUrl && name != null) {

                    if (currentConnection == null) {

                        ScriptUtils.report(this.ctx, Messages.getString(Messages.Key.NO_CONNECTION_TO_SAVE));

                    } else {

                        // The handler is created from the new values, which carry the name, and
                        // from the connector type of the previous connect. It then validates and
                        // saves the values stored by the last successful connect.
                        ConnectionSaveHandler persistor = ConnectionStoreBridge.getBridge(this.ctx)
                                .createSaveHandler(this.ctx, this.propertyValues,
                                        this.connectionContext.getCurrentConnectorType());

                        Map<ConnectionProperty, String> connectProperties = new EnumMap<>(ConnectionProperty.class);

                        persistor.validateProperties(this.connectionContext.getCurrentPropertyValues(),
                                connectProperties);

                        // validateProperties signals a failure by putting ERROR_MESSAGE into the
                        // map; otherwise the details are saved.
                        if (connectProperties.get(ConnectionProperty.ERROR_MESSAGE) != null) {

                            ScriptUtils.report(this.ctx, connectProperties.get(ConnectionProperty.ERROR_MESSAGE));

                        } else {

                            persistor.saveConnectionDetails(this.connectionContext.getCurrentPropertyValues(),
                                    currentConnection);
                        }
                    }

                } else {

                    // A null result means the matching errors have already been added to
                    // errorMessages.
                    ConnectorInfo connectorInfo = this.findMatchedConnector();

                    if (connectorInfo != null) {

                        Connection newConnection = this.processConnect(currentConnection,
                                this.connectionContext.getCurrentConnectorType(), connectionSpec,
                                connectorInfo.connectorPropertyValues, connectorInfo.connectorType);

                        // The context's current connection is set to the result even when that
                        // result is null.
                        this.ctx.setCurrentConnection(newConnection);

                        // The connection context changes only on success, so a later save-only
                        // CONNECT still sees the values of the last connection that worked.
                        if (newConnection != null) {
                            this.connectionContext.setCurrentConnectorType(connectorInfo.connectorType);
                            this.connectionContext.setCurrentConnectionSpec(connectionSpec);
                            this.connectionContext.setCurrentPropertyValues(connectorInfo.connectorPropertyValues);
                            this.connectionContext.setCurrentCommand(cmd);
                        }
                    }
                }
            }
        }

        /**
         * A property counts as given when the parsed command has a non-null value for the option
         * named after it; properties are looked up by name in the cache.
         */
        private Set<Property<?>> getCommandProperties() {
            Set<Property<?>> result = new HashSet<>();
            Set<String> validNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

            for (Property<?> property : this.connectorTypeCache.getProperties()) {
                String name = property.getName();

                if (this.parsedCommand.getOptionValue(new TextId(name)) != null) {

                    result.add(property);
                    validNames.add(name);
                }
            }

            return result;
        }

        /**
         * Starts from a copy so the context's defaults are not changed. Each given property
         * converts its raw text and reports problems through the shared list.
         */
        private PropertyValues getPropertyValues() {
            PropertyValues result = this.connectionContext.getContextPropertyValues().createCopy();
            RawPropertyValues rawValues = RawPropertyValues.create(this.parsedCommand);

            for (Property<?> property : this.commandProperties) {
                Object value = property.createValue(this.ctx, rawValues, this.errorMessages::add);

                result.setValueOf(property, value);
            }

            // Any message already in the shared list, not only one added by this loop, makes the
            // result null.
            if (!this.errorMessages.isEmpty()) {
                result = null;
            }

            return result;
        }

        /**
         * Picks the connector type for this command. A type is a candidate only if it accepts
         * every explicitly given property, and each candidate parses the spec into its own values.
         * A first round matches on which properties were given explicitly. When that leaves no
         * clean match, a second round matches on which required values are non-null. Several clean
         * matches resolve to the Oracle connector, or fail as ambiguous.
         */
        private ConnectorInfo findMatchedConnector() {
            List<ConnectorInfo> matchCandidates = new ArrayList<>();

            // With no explicit properties, the subset check passes, so every connector type
            // becomes a candidate.
            for (ConnectorType connectorType : this.connectorTypeCache.getConnectorTypes()) {

                if (this.validCommandPropertiesFor(connectorType)) {

                    ConnectorInfo matchInfo = new ConnectorInfo(connectorType);

                    matchCandidates.add(matchInfo);
                    this.parseConnectionSpecFor(matchInfo);
                }
            }

            for (ConnectorInfo matchCandidate : matchCandidates) {

                // First round: a candidate matches when it received explicit values for all of its
                // properties that do not match null.
                if (this.matchByCommandProperties(matchCandidate)) {

                    matchCandidate.matches = true;
                }
            }

            if (!this.existMatchesWithoutError(matchCandidates)) {
                /*
                 * No match without error was found by the command properties. Get the sets of
                 * non-null property values for a second round of matching.
                 */
                Map<ConnectorInfo, Set<Property<?>>> matchSetMap = new HashMap<>();

                for (ConnectorInfo matchCandidate : matchCandidates) {

                    // Second round input: the candidate's required properties, or null when one of
                    // them has no value after spec parsing.
                    Set<Property<?>> matchPropertySet = this.matchByPropertyValues(matchCandidate);

                    if (matchPropertySet != null) {

                        matchSetMap.put(matchCandidate, matchPropertySet);
                    }
                }

                // Exactly one candidate with all required values set is marked, whatever the first
                // round decided.
                if (matchSetMap.size() == 1) {
                    // Great, one candidate left after looking at property values
                    for (ConnectorInfo matchCandidate : matchSetMap.keySet()) {
                        matchCandidate.matches = true;
                    }

                } else {
                    /*
                     * If there are several candidates, choose the candidate having a set of non-
                     * null property values including all candidates with a subset of property
                     * values.
                     */

                    for (ConnectorInfo matchCandidate : matchSetMap.keySet()) {
                        // Example: candidate A requires {user, password} and B requires {user,
                        // password, host}, and both sets are fully valued. B's set contains A's,
                        // but A's lacks host, so only B is marked. Candidates marked in the first
                        // round stay marked.
                        boolean superset = true;
                        Set<Property<?>> matchPropertySet = matchSetMap.get(matchCandidate);

                        for (Set<Property<?>> otherMatchSet : matchSetMap.values()) {

                            // Sets are compared by reference, which skips only the candidate's own
                            // set. Two distinct sets with equal contents each contain the other,
                            // so both candidates get marked and end up ambiguous.
                            if (matchPropertySet != otherMatchSet
                                    && !matchPropertySet.containsAll(otherMatchSet)) {

                                superset = false;
                                break;
                            }
                        }

                        if (superset) {
                            matchCandidate.matches = true;
                        }
                    }

                    if (!this.existMatchesWithoutError(matchCandidates)) {
                        /*
                         * Still no match without error, so any candidate is good enough.
                         */
                        for (ConnectorInfo matchCandidate : matchSetMap.keySet()) {
                            matchCandidate.matches = true;
                        }
                    }
                }
            }

            // Only candidates that are marked and have no spec errors can be chosen.
            List<ConnectorInfo> matches = this.findMatchesWithoutError(matchCandidates);

            ConnectorInfo result = null;

            if (!matches.isEmpty()) {

                if (matches.size() != 1) {
                    /*
                     * Too many possible matches. If Oracle connector type is among them, go with
                     * that, otherwise give up - ambiguous connect request.
                     */
                    for (ConnectorInfo match : matches) {

                        // The exact class is compared, so a subclass of OracleConnectorType does
                        // not count as the Oracle connector here.
                        if (match.connectorType.getClass() == OracleConnectorType.class) {

                            result = match;
                            break;
                        }
                    }

                    if (result == null) {

                        this.errorMessages.add(Messages.getString(Messages.Key.AMBIGUOUS_CONNECT_REQUEST));
                    }

                } else {

                    result = matches.get(0);
                }

            } else {

                // With no clean match, exactly one marked candidate with errors has its specific
                // errors reported; any other case gives the generic unrecognized-request message.
                List<ConnectorInfo> errorMatches = this.findMatchesWithError(matchCandidates);

                if (errorMatches.size() == 1) {

                    ConnectorInfo matchInfo = errorMatches.get(0);

                    this.errorMessages.addAll(matchInfo.connectorErrorMessages);

                } else {

                    this.errorMessages.add(Messages.getString(Messages.Key.UNRECOGNIZED_CONNECT_REQUEST));
                }
            }

            return result;
        }

        /**
         * True when at least one candidate is marked and has an empty error list; it gates the
         * second and third matching rounds.
         */
        private boolean existMatchesWithoutError(List<ConnectorInfo> matchCandidates) {

            for (ConnectorInfo matchCandidate : matchCandidates) {

                if (matchCandidate.matches && matchCandidate.connectorErrorMessages.isEmpty()) {

                    return true;
                }
            }

            return false;
        }

        private List<ConnectorInfo> findMatchesWithoutError(List<ConnectorInfo> matchCandidates) {
            List<ConnectorInfo> matches = new ArrayList<>();

            for (ConnectorInfo matchCandidate : matchCandidates) {

                if (matchCandidate.matches && matchCandidate.connectorErrorMessages.isEmpty()) {

                    matches.add(matchCandidate);
                }
            }

            return matches;
        }

        /**
         * Marked candidates whose spec parsing reported errors, used only for error reporting when
         * no clean match exists.
         */
        private List<ConnectorInfo> findMatchesWithError(List<ConnectorInfo> matchCandidates) {
            List<ConnectorInfo> matches = new ArrayList<>();

            for (ConnectorInfo matchCandidate : matchCandidates) {

                if (matchCandidate.matches && !matchCandidate.connectorErrorMessages.isEmpty()) {

                    matches.add(matchCandidate);
                }
            }

            return matches;
        }

        /**
         * True when every explicitly given property belongs to this connector type; one foreign
         * property rules the type out.
         */
        private boolean validCommandPropertiesFor(ConnectorType connectorType) {
            boolean result = true;
            Collection<Property<?>> connectorProperties = connectorType.getProperties();

            for (Property<?> commandProperty : this.commandProperties) {

                if (!connectorProperties.contains(commandProperty)) {
                    result = false;
                    break;
                }
            }

            return result;
        }

        /**
         * Lets the connector type parse the spec against this candidate's own copies. Reads and
         * writes through the callbacks touch only connectorPropertyValues and
         * connectorErrorMessages.
         */
        private void parseConnectionSpecFor(ConnectorInfo connectorInfo) {
            connectorInfo.connectorType.parseConnectionSpec(new ParseConnectionSpecArgs() {

                @Override
                public String getConnectionSpec() {
                    return (String) ConnectCommandProcessor.this.parsedCommand.getGrammarValue();
                }

                @Override
                public <T> T getPropertyValue(Property<T> property) {
                    return connectorInfo.connectorPropertyValues.getValueOf(property);
                }

                @Override
                public void setPropertyValue(Property<?> property, Object value) {

                    // A spec cannot override a property given explicitly on the command line.
                    // Trying to do so records OPTION_OVERRIDE against this candidate only, which
                    // keeps it out of the clean matches.
                    if (connectorInfo.connectorCommandProperties.contains(property)) {

                        connectorInfo.connectorErrorMessages.add(MessageFormat.format(
                                Messages.getString(Messages.Key.OPTION_OVERRIDE),
                                property.getName()));

                    } else {

                        connectorInfo.connectorPropertyValues.setValueOf(property, value);
                    }
                }

                @Override
                public ScriptRunnerContext getScriptRunnerContext() {
                    return ConnectCommandProcessor.this.ctx;
                }

                @Override
                public ConnectorTypeCache getConnectorTypeCache() {
                    return ConnectCommandProcessor.this.connectorTypeCache;
                }

                @Override
                public void addError(String message) {

                    // Lets the connector type report spec problems against this candidate only.
                    connectorInfo.connectorErrorMessages.add(message);
                }
            });
        }

        /**
         * Returns false when nothing was given explicitly, so that case always goes on to
         * value-based matching.
         */
        private boolean matchByCommandProperties(ConnectorInfo connectorInfo) {
            boolean result = true;

            if (connectorInfo.connectorCommandProperties.isEmpty()) {
                result = false;

            } else {

                Collection<Property<?>> connectorProperties = connectorInfo.connectorType.getProperties();

                for (Property<?> connectorProperty : connectorProperties) {

                    if (!connectorProperty.matchesNull()
                            && !connectorInfo.connectorCommandProperties.contains(connectorProperty)) {

                        result = false;
                        break;
                    }
                }
            }

            return result;
        }

        /**
         * Returns the candidate's properties that do not match null, or null when any of them has
         * no value. Example: if a connector requires user and url and its spec leaves url null,
         * the result is null and the candidate drops out of the second round. A connector with no
         * such properties returns an empty set.
         */
        private Set<Property<?>> matchByPropertyValues(ConnectorInfo connectorInfo) {
            Set<Property<?>> result = new HashSet<>();
            Collection<Property<?>> connectorProperties = connectorInfo.connectorType.getProperties();

            for (Property<?> connectorProperty : connectorProperties) {

                if (!connectorProperty.matchesNull()) {

                    if (connectorInfo.connectorPropertyValues.getValueOf(connectorProperty) == null) {
                        result = null;
                        break;
                    }

                    result.add(connectorProperty);
                }
            }

            return result;
        }

        /**
         * Connects with the chosen type, then always runs initNewConnection, post-processing,
         * login scripts and reporting, even when the connect fails or is skipped.
         */
        private Connection processConnect(Connection currentConnection, ConnectorType currentConnectorType,
                String connectionSpec, PropertyValues connectorProperties,
                ConnectorType newConnectorType) {

            if (this.parsedCommand.isFlagSet(TypeId.VERBOSE)) {
                // VERBOSE prints the resolved property values, one per line, before any connect
                // attempt.
                this.ctx.write(connectorProperties.asStringFor(newConnectorType, "\n") + "\n\n");
            }

            Map<ConnectionProperty, String> connectProperties = new EnumMap<>(ConnectionProperty.class);
            Connection newConnection = null;
            ConnectionStoreBridge connResolver = ConnectionStoreBridge.getBridge(this.ctx);
            ConnectionSaveHandler saveHandler = connResolver.createSaveHandler(this.ctx,
                    connectorProperties, newConnectorType);
            // The connector gets connectProperties::put as a callback, so it can record outcome
            // values such as the error message, default privilege, connect identifier or last
            // login time into the same map.
            Connector connector = newConnectorType.createConnector(ConnectorArgs.create(connectionSpec,
                    connectorProperties, this.ctx, this.cmd, connectProperties::put));

            // Validation runs after the connector is created but before it connects; an
            // ERROR_MESSAGE from either source skips connector.connect() and leaves newConnection
            // null.
            saveHandler.validateProperties(connectorProperties, connectProperties);

            if (connectProperties.get(ConnectionProperty.ERROR_MESSAGE) == null) {
                newConnection = connector.connect();
            }

            this.initNewConnection(currentConnection, currentConnectorType, newConnection,
                    connectProperties);
            this.postProcessConnection(newConnection);
            this.processLoginScripts(newConnection);

            // Details are saved only for a connection that opened with no error recorded.
            if (newConnection != null
                    && connectProperties.get(ConnectionProperty.ERROR_MESSAGE) == null) {

                saveHandler.saveConnectionDetails(connectorProperties, newConnection);
            }

            this.reportConnection(newConnection, connectProperties);

            return newConnection;
        }

        /**
         * Switches the context from the old connection to the new one. On success it sets
         * substitution variables and auto-commit; on failure it reports the error, applies
         * WHENEVER and clears the variables. In both cases, once the lock is obtained, it commits
         * and disposes the previous connection.
         */
        private void initNewConnection(Connection currentConnection, ConnectorType currentConnectorType,
                Connection newConnection, Map<ConnectionProperty, String> connectProperties) {

            // Nothing is changed once the context has exited.
            if (!this.ctx.getExited()) {
                if (newConnection != null) {

                    // When the base connection is being replaced and a connect identifier is set,
                    // its prompt-replaced form is kept as script.runner.connection.id before the
                    // identifier is overwritten below.
                    if (currentConnection != null && this.ctx.getBaseConnection() != null
                            && currentConnection.equals(this.ctx.getBaseConnection())
                            && !"".equals(this.ctx.getMap().get(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString()))) {
                        this.ctx.putProperty("script.runner.connection.id",
                                this.ctx.doPromptReplaceSqlplusVar(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(),
                                        ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER));
                    }

                    String privilege = connectProperties.get(ConnectionProperty.DEF_PRIVILEGE);

                    // With no privilege reported by the connector, _PRIVILEGE becomes NOTSYSDBA.
                    this.ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._PRIVILEGE.toString(),
                            Objects.requireNonNullElse(privilege, "NOTSYSDBA"));

                    String connectIdent = connectProperties.get(ConnectionProperty.DEF_CONNECT_IDENTIFIER);

                    // Only identifiers of 2 to 80 characters are stored as reported; for example,
                    // a single-character identifier is rejected. In that case the identifier and
                    // _SQL_ID are cleared and the identifier is derived again from the new
                    // connection.
                    if (connectIdent != null && connectIdent.length() > 1 && connectIdent.length() < 81) {

                        this.ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), connectIdent);

                    } else {
                        this.ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), "");
                        this.ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._SQL_ID.toString(), "");
                        this.ctx.doPromptReplaceSqlplusVar(newConnection,
                                ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(),
                                ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER);
                    }

                    Boolean getCommit = (Boolean) this.ctx.getProperty("script.runner.autocommit.checkbox");

                    try {
                        // Auto-commit is on only when the checkbox property holds TRUE; a null or
                        // FALSE value turns it off.
                        newConnection.setAutoCommit(getCommit != null && !getCommit.equals(Boolean.FALSE));

                    } catch (SQLException e) {
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
                                e.getStackTrace()[0].toString(), e);
                    }

                } else {

                    String failed = connectProperties.get(ConnectionProperty.ERROR_MESSAGE);

                    if (failed == null) {
                        failed = "Unable to establish connection"; //$NON-NLS-1$
                    }

                    // At the top level of the command line, or in classic mode,
                    // NO_LONGER_CONNECTED is appended unless an SQL or OS error is already
                    // recorded or the session is already in nolog state.
                    if (this.ctx.isCommandLine() && (this.ctx.getTopLevel() || this.ctx.isSQLPlusClassic())) {

                        if (this.ctx.getSqlError() == 0 && this.ctx.getOsError() == 0
                                && (this.ctx.getProperty("script.runner.sqlplus.nolog") == null
                                        || !this.ctx.getProperty("script.runner.sqlplus.nolog")
                                                .equals(Boolean.TRUE))) {
                            if (!failed.equals("")) //$NON-NLS-1$
                            {
                                failed = failed + "\n" + ScriptRunnerDbArb.getString("NO_LONGER_CONNECTED"); //$NON-NLS-1$//$NON-NLS-2$
                            } else {
                                failed = ScriptRunnerDbArb.getString("NO_LONGER_CONNECTED"); //$NON-NLS-1$
                            }
                        }
                        SQLPLUSUtil.report(this.ctx, failed);

                    } else {
                        if (!failed.equals("")) //$NON-NLS-1$
                        {
                            // Elsewhere the error is prefixed with CONNECTION_FAILED and formatted
                            // as a line error at the command's one-based start line.
                            failed = ScriptRunnerDbArb.getString("CONNECTION_FAILED") + "\n" + failed; //$NON-NLS-1$//$NON-NLS-2$
                        } else {
                            failed = ScriptRunnerDbArb.getString("CONNECTION_FAILED"); //$NON-NLS-1$
                        }
                        SQLPLUSUtil.report(this.ctx,
                                ScriptRunnerContext.lineErr(SQLPLUSUtil.cleanCommand(this.cmd).getStartLine() + 1,
                                        "  connect ...", failed, this.ctx).trim()); //$NON-NLS-1$
                    }

                    // WHENEVER handling runs after the failure has been reported.
                    SQLPLUSUtil.doWhenever(this.ctx, this.cmd, currentConnection, true);

                    if (currentConnection != null && !SQLPLUSUtil.isConnectionClosed(currentConnection)
                            && LockManager.lock(currentConnection)) {
                        try {
                            if (!this.ctx.isCommandLine() || !this.ctx.getTopLevel()) {
                                if (!this.ctx.isSQLPlusClassic()) {
                                    SQLPLUSUtil.report(this.ctx, "Commit"); //$NON-NLS-1$
                                }
                            }
                        } finally {
                            LockManager.unlock(currentConnection);
                        }
                    }

                    // On failure the login-related variables are emptied, the old connection is
                    // put back as current, and nolog is switched on.
                    this.ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._PRIVILEGE.toString(), ""); //$NON-NLS-1$
                    this.ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), ""); //$NON-NLS-1$
                    this.ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._USER.toString(), ""); //$NON-NLS-1$
                    this.ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._SQL_ID.toString(), ""); //$NON-NLS-1$
                    this.ctx.setCurrentConnection(currentConnection);
                    this.ctx.putProperty("script.runner.sqlplus.nolog", true);
                }

                // AUTOTRACE is reset on both success and failure.
                this.ctx.putProperty("AUTOTRACE_STATE", false);
                this.ctx.putProperty("AUTOTRACE_TYPE", "NONE"); //$NON-NLS-1$

                // With the lock held, the previous connection is committed and disposed, using a
                // disconnector from its connector type when that type is known. When there was no
                // previous connection and no base connection, the new one becomes the base. On a
                // failed connect this still disposes the previous connection and leaves a null
                // current connection.
                if (LockManager.lock(currentConnection)) {
                    try {
                        if (currentConnection != null) {

                            SQLPLUSUtil.commitConnection(currentConnection);

                            disposeConnection(currentConnection,
                                    currentConnectorType == null
                                            ? null
                                            : currentConnectorType
                                                    .createDisconnector(DisconnectorArgs
                                                            .create(currentConnection, this.ctx,
                                                                    this.cmd)));

                        } else if (this.ctx.getBaseConnection() == null) {
                            this.ctx.setBaseConnection(newConnection);
                        }

                        this.ctx.setCurrentConnection(newConnection);

                    } finally {
                        LockManager.unlock(currentConnection);
                    }
                }
            }
        }

        /**
         * Defaults PRELIM_AUTH to FALSE, registers the new connection's details through the
         * connection store, and records its URL as cli.conn.name.
         */
        private void postProcessConnection(Connection newConnection) {

            if (this.ctx.getProperty("script.runner.PRELIM_AUTH") == null) {
                this.ctx.putProperty("script.runner.PRELIM_AUTH", Boolean.FALSE);
            }

            if (!this.ctx.getExited() && newConnection != null) {
                try {
                    ConnectionDetails cdFinal = new ConnectionDetails(newConnection.getMetaData().getURL());
                    cdFinal.setConn(newConnection);
                    ConnectionStoreBridge connResolver = ConnectionStoreBridge.getBridge(this.ctx);
                    connResolver.addConnection(cdFinal);
                    this.ctx.putProperty("cli.conn.name", cdFinal.getUrl());

                    SQLWarning sw = newConnection.getWarnings();

                    // The warnings header is printed once, before the first warning of the chain;
                    // warnings with a null message are skipped.
                    if (sw != null) {
                        ScriptUtils.report(this.ctx, Messages.getString(Messages.Key.CONNECTION_WARNINGS));
                    }
                    for (; sw != null; sw = sw.getNextWarning()) {
                        String w = sw.getLocalizedMessage();
                        if (w != null) {
                            ScriptUtils.report(this.ctx, w);
                        }
                    }

                    // Warnings are cleared so they are not reported again.
                    newConnection.clearWarnings();

                } catch (SQLException e) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
                            e.getStackTrace()[0].toString(), e);
                }

                this.ctx.putProperty("script.runner.sqlplus.nolog", false);
            }
        }

        /**
         * Turns echo off while the login scripts run and restores the previous echo state in the
         * finally block, even when a script throws.
         */
        private void processLoginScripts(Connection newConnection) {

            if (newConnection != null) {
                Boolean oldEcho = this.ctx.isEchoOn();

                try {
                    SQLPLUSUtil.forceEcho(this.ctx, false, false);

                    Boolean resetToDefault = (Boolean) this.ctx
                            .getProperty("script.runner.commandlineconnect");

                    // script.runner.commandlineconnect is one-shot: when TRUE it is reset to FALSE
                    // and substitution is turned on.
                    if (resetToDefault != null && resetToDefault.equals(Boolean.TRUE)) {

                        this.ctx.putProperty("script.runner.commandlineconnect", Boolean.FALSE);
                        this.ctx.setSubstitutionOn(true);
                    }

                    this.ctx.putProperty("script.runner.sqlplus.nolog", false);

                    Object glogin = this.ctx.getProperty("DBConfig.GLOGIN");

                    // The global and then the user login scripts run only when DBConfig.GLOGIN is
                    // TRUE.
                    if (glogin != null && ((Boolean) glogin).equals(Boolean.valueOf("true"))) { //$NON-NLS-1$

                        this.runGLoginSQL(newConnection);
                        this.runUserLoginSQL(newConnection);
                    }

                } finally {
                    SQLPLUSUtil.forceEcho(this.ctx, oldEcho, true);
                }
            }
        }

        /**
         * For a command-line login, prints the last login time and the CONNECTED_TO banner unless
         * option X, silent mode or preliminary auth applies, then removes the login marker so only
         * the first connection gets the banner. Otherwise it prints "Connected." when PRELIM_AUTH
         * is FALSE and silent mode is off.
         */
        private void reportConnection(Connection newConnection,
                Map<ConnectionProperty, String> connectProperties) {

            if (this.ctx.getProperty("script.runner.PRELIM_AUTH") == null) {
                this.ctx.putProperty("script.runner.PRELIM_AUTH", Boolean.FALSE);
            }

            if (!this.ctx.getExited() && newConnection != null) {

                if (this.ctx.getProperty("script.runner.cmdline.login") != null) {

                    if (this.ctx.getProperty("script.runner.sqlcl.optionx") == null
                            && this.ctx.getProperty("script.runner.sqlplus.silent") == null
                            && (this.ctx.getProperty("script.runner.PRELIM_AUTH") == null
                                    || this.ctx.getProperty("script.runner.PRELIM_AUTH")
                                            .equals(Boolean.FALSE))) {

                        // The last login time is shown only when sqlcl.last.login.time is unset
                        // and the connector reported a non-empty value.
                        if (this.ctx.getProperty("sqlcl.last.login.time") == null) {

                            String lastLogin = connectProperties.get(ConnectionProperty.LAST_LOGIN_TIME);

                            if (lastLogin != null && !lastLogin.isEmpty()) {

                                ScriptUtils.report(this.ctx, MessageFormat.format(
                                        "Last Successful login time: {0}\n", lastLogin));
                            }
                        }

                        String x = this.ctx.doPromptReplaceSqlplusVar(ScriptRunnerContext.SqlplusVariable._O_VERSION.toString(),
                                ScriptRunnerContext.SqlplusVariable._O_VERSION);
                        ScriptUtils.report(this.ctx, MessageFormat.format(Messages.getString(Messages.Key.CONNECTED_TO), x) + "\n"); //$NON-NLS-1$
                    }

                    this.ctx.getProperties().remove("script.runner.cmdline.login");

                } else if (this.ctx.getProperty("script.runner.PRELIM_AUTH") != null
                        && this.ctx.getProperty("script.runner.PRELIM_AUTH").equals(Boolean.FALSE)
                        && this.ctx.getProperty("script.runner.sqlplus.silent") == null) {

                    ScriptUtils.report(this.ctx,
                            MessageFormat.format("{0}.", ScriptRunnerDbArb.getString("CONNECTED"))); //$NON-NLS-1$//$NON-NLS-2$
                }
            }
        }

        /**
         * Runs the first login.sql location that exists, with sqlcli.login.sql set to TRUE for the
         * length of the run.
         */
        private void runUserLoginSQL(Connection conn) {
            ArrayList<String> logins = ShowLogin.getLocations(this.ctx, "login.sql", true); //$NON-NLS-1$
            String loginFile = ShowLogin.firstOrNull(logins);

            if (loginFile != null) {
                File f = new File(loginFile);
                if (f.exists()) {
                    this.ctx.putProperty("sqlcli.login.sql", Boolean.TRUE); //$NON-NLS-1$
                    // A login file taken from the current directory, and not from SQLPATH, first
                    // produces the SQLPLUS.24 message on screen and in the error log.
                    if (FileUtils.isFileOnCWD(f, this.ctx) && !FileUtils.isFileOnSQLPATH(f, this.ctx)) {
                        this.ctx.write(oracle.dbtools.raptor.newscriptrunner.commands.Messages
                                .getString("SQLPLUS.24"));
                        this.ctx.errorLog(this.ctx.getSourceRef(),
                                oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("SQLPLUS.24"),
                                "");
                    }
                    this.runLoginSQLFile(f, conn);
                    this.ctx.putProperty("sqlcli.login.sql", Boolean.FALSE); //$NON-NLS-1$
                }
            }
        }

        /**
         * Runs the first glogin.sql location, but only if it exists and is readable, with
         * sqlcli.glogin.sql set to TRUE for the length of the run.
         */
        private void runGLoginSQL(Connection conn) {
            String gloginFile = ShowLogin.firstOrNull(ShowLogin.getLocations(this.ctx, "glogin.sql", false)); //$NON-NLS-1$

            if (gloginFile != null) {
                File file = new File(gloginFile);

                if (file.exists() && file.canRead()) {
                    this.ctx.putProperty("sqlcli.glogin.sql", Boolean.TRUE); //$NON-NLS-1$
                    this.runLoginSQLFile(file, conn);
                    this.ctx.putProperty("sqlcli.glogin.sql", Boolean.FALSE); //$NON-NLS-1$
                }
            }
        }

        /**
         * Runs one login file as a nested script, keeping a nesting limit of 20. It marks the
         * context as not top level and bumps the script depth and appinfo stack during the run,
         * then restores the source reference, depth and appinfo afterwards.
         */
        private void runLoginSQLFile(File file, Connection conn) {
            String directoryRemoved = file.getName();
            // This fallback is the file name used in the "No ... found" messages when the
            // canonical path cannot be read.
            String gloginFile = "login.sql"; //$NON-NLS-1$

            try {
                gloginFile = file.getCanonicalPath();
            } catch (IOException ioe) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
                        ioe.getStackTrace()[0].toString(), ioe);
            }

            if (FileUtils.isFileOnCWD(file, this.ctx) && !FileUtils.isFileOnSQLPATH(file, this.ctx)) {
                this.ctx.putProperty("LOGIN_FILE_ON_CWD", Boolean.TRUE);
            }

            String prevFile = this.ctx.getSourceRef();
            Integer localDepth = Integer.valueOf(0);

            try {
                // At the top level, or when no depth is recorded yet, the file runs as depth 1.
                if (this.ctx.getTopLevel() || this.ctx.getProperty("script.runner.script_depth") == null) {
                    localDepth = Integer.valueOf(1);
                } else {
                    localDepth = (Integer) this.ctx.getProperty("script.runner.script_depth");
                }

                int oneOff = 0;
                String theName = ""; //$NON-NLS-1$
                // The file name of the glogin.sql location, without its directory, is taken after
                // whichever of / or \ comes last.
                String theGLogin = ShowLogin.firstOrNull(ShowLogin.getLocations(this.ctx, "glogin.sql", false)); //$NON-NLS-1$

                if (theGLogin != null) {
                    int slash = theGLogin.lastIndexOf("/"); //$NON-NLS-1$
                    int bslash = theGLogin.lastIndexOf("\\"); //$NON-NLS-1$

                    if (slash > bslash) {
                        bslash = slash;
                    }

                    if (bslash != -1) {
                        theName = theGLogin.substring(bslash + 1);
                    } else {
                        theName = theGLogin;
                    }
                }

                // A file named like glogin.sql counts one extra level. Example: at depth 19,
                // glogin.sql gives 19 + 1 = 20, which is not below 20, so it reports the nesting
                // error, while a differently named login.sql gives 19 and runs.
                if (directoryRemoved != null && directoryRemoved.equals(theName)) {
                    oneOff = 1;
                }

                if (localDepth.intValue() + oneOff < 20) {
                    this.ctx.putProperty("sqlplus.login.file", Boolean.TRUE); //$NON-NLS-1$
                    this.scriptExecutor = new ScriptExecutor(new FileInputStream(file), conn);
                    this.ctx.putProperty("runner", this.scriptExecutor);
                    this.scriptExecutor.setOut(out);
                    boolean localTopLevel = this.ctx.getTopLevel();
                    // The top-level flag is switched off for the run and restored in the inner
                    // finally block.
                    this.ctx.setTopLevel(false);
                    this.ctx.putProperty("script.runner.script_depth", localDepth.intValue() + 1);
                    this.scriptExecutor.setScriptRunnerContext(this.ctx);
                    String pathval = file.getCanonicalPath();
                    this.ctx.setSourceRef(pathval);
                    // The executor's directory is the part of the canonical path before the last
                    // separator.
                    int ii = pathval.lastIndexOf(File.separator);
                    pathval = pathval.substring(0, ii);
                    this.scriptExecutor.setDirectory(pathval);
                    @SuppressWarnings("unchecked")
                    ArrayList<String> scrArrayList;

                    try {

                        // The appinfo list is a stack of running script names: this file is
                        // pushed, and appinfo is set to it with the stack size as depth.
                        scrArrayList = (ArrayList<String>) this.ctx
                                .getProperty("script.runner.appinfo.arraylist");
                        scrArrayList.add(directoryRemoved);
                        this.ctx.putProperty("script.runner.appinfo.arraylist", scrArrayList);

                        if (!scrArrayList.isEmpty()) {
                            SetAppinfo.setAppinfo(this.ctx, this.ctx.getCurrentConnection(),
                                    scrArrayList.get(scrArrayList.size() - 1), scrArrayList.size());
                        }

                        this.scriptExecutor.run();

                    } finally {
                        this.ctx.setTopLevel(localTopLevel);
                        conn = this.scriptExecutor.getScriptRunnerContext().getCurrentConnection();
                        scrArrayList = (ArrayList<String>) this.ctx
                                .getProperty("script.runner.appinfo.arraylist");

                        // Pops this script's name and sets appinfo back to the enclosing script,
                        // or to the product name at depth 0 when none remains.
                        if (!scrArrayList.isEmpty()) {
                            scrArrayList.remove(scrArrayList.size() - 1);
                        }

                        this.ctx.putProperty("script.runner.appinfo.arraylist", scrArrayList);

                        if (!scrArrayList.isEmpty()) {
                            SetAppinfo.setAppinfo(this.ctx, this.ctx.getCurrentConnection(),
                                    scrArrayList.get(scrArrayList.size() - 1), scrArrayList.size());
                        } else {
                            SetAppinfo.setAppinfo(this.ctx, this.ctx.getCurrentConnection(),
                                    SQLPLUSUtil.getProductName(), 0);
                        }
                    }
                } else {
                    // Past the nesting limit, classic mode gets a plain message and other modes
                    // get a line error that points at this CONNECT command.
                    if (this.ctx.getProperty("sqlplus.classic.mode") != null
                            && Boolean.parseBoolean(
                                    this.ctx.getProperty("sqlplus.classic.mode").toString())) {
                        SQLPLUSUtil.report(this.ctx, ScriptRunnerDbArb.getString("MAX_NEST_CLASSIC")); //$NON-NLS-1$
                    } else {
                        SQLPLUSUtil.report(this.ctx,
                                ScriptRunnerContext.lineErr(this.cmd.getStartLine() + 1, this.cmd.getSQLOrig(),
                                        ScriptRunnerDbArb.getString("MAX_NEST"), this.ctx)); //$NON-NLS-1$
                    }
                }
            } catch (FileNotFoundException e) {
                SQLPLUSUtil.report(this.ctx, "No " + gloginFile + " found"); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (IOException e) {
                SQLPLUSUtil.report(this.ctx, "No " + gloginFile + " found"); //$NON-NLS-1$ //$NON-NLS-2$
            } finally {
                // Runs on every path: the caller's source reference comes back, the login-file
                // marker is removed, and the depth is reset to localDepth, which is 1 when the run
                // started at top level or with no depth set.
                this.ctx.setSourceRef(prevFile);
                this.ctx.removeProperty("sqlplus.login.file"); //$NON-NLS-1$
                this.ctx.putProperty("script.runner.script_depth", localDepth);
            }
        }
    }
}
