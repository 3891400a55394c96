/*
 * Checks each unmarshal token against the current scope token type. Tokens that break the nesting
 * rules go to the subclass's reject, and every token then goes with its verdict to the subclass's
 * process. The scope token is the top of this handler's own token stack, which subclasses maintain
 * through the push and pop helpers; when that stack is empty, the scope falls back to the
 * inherited getScopeToken. If process leaves the stack empty, an ACCEPTED verdict becomes
 * FINISHED. The built value is stored with setResult and read with getResult.
 */
package oracle.dbtools.json.marshal;

import java.util.LinkedList;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * A partial implementation of the JSONUnmarshalEventHandler interface
 *
 */
public abstract class JSONAbstractUnmarshalEventHandler
    extends JSONAbstractUnmarshalScopeProvider
    implements JSONUnmarshalEventHandler {
    /**
     * This constructor does not allow fragments; the other two pass a null scope provider.
     */
    protected JSONAbstractUnmarshalEventHandler(JSONUnmarshalScopeProvider scopeProvider) {
        this(scopeProvider, false);
    }

    protected JSONAbstractUnmarshalEventHandler(boolean allowFragment) {
        this((JSONUnmarshalScopeProvider)null, allowFragment);
    }

    protected JSONAbstractUnmarshalEventHandler() {
        this((JSONUnmarshalScopeProvider)null, false);
    }

    private JSONAbstractUnmarshalEventHandler(JSONUnmarshalScopeProvider scopeProvider,
                                              boolean allowFragment) {
        super(scopeProvider);
        this.allowFragment = allowFragment;
        this.tokenStack    = new LinkedList<JSONToken>();
        this.result        = null;
    }

    @Override
    public Acceptance accept(JSONToken event) {
        Acceptance acceptance = Acceptance.REJECTED;

        switch(event.type()) {
        case START_OBJECT:
            if (getScopeTokenType() == null ||                  // same scope, or
                getScopeTokenType() == JSONToken.Type.PROPERTY_NAME || // property value, or
                getScopeTokenType() == JSONToken.Type.START_ARRAY) { // array element
                acceptance = Acceptance.ACCEPTED;
            }
            break;
        case END_OBJECT:
            if (getScopeTokenType() == JSONToken.Type.START_OBJECT) {
                acceptance = Acceptance.ACCEPTED;
            }
            break;
        case START_ARRAY:
            if ((getScopeTokenType() == null && allowFragment) || // same scope, or
                getScopeTokenType() == JSONToken.Type.PROPERTY_NAME || // property value, or
                getScopeTokenType() == JSONToken.Type.START_ARRAY) { // array element
                acceptance = Acceptance.ACCEPTED;
            }
            break;
        case END_ARRAY:
            if (getScopeTokenType() == JSONToken.Type.START_ARRAY) {
                acceptance = Acceptance.ACCEPTED;
            }
            break;
        case PROPERTY_NAME:
            if ((getScopeTokenType() == null && allowFragment) || // same level, or
                getScopeTokenType() == JSONToken.Type.START_OBJECT) { // property
                acceptance = Acceptance.ACCEPTED;
            }
            break;
        default:                                                // scalar
            if ((getScopeTokenType() == null && allowFragment) || // same level, or
                getScopeTokenType() == JSONToken.Type.PROPERTY_NAME || // property value, or
                getScopeTokenType() == JSONToken.Type.START_ARRAY) { // array element
                acceptance = Acceptance.ACCEPTED;
            }
            break;
        }

        // reject may substitute another verdict or throw; if it returns, process still runs with
        // that verdict.
        if (acceptance == Acceptance.REJECTED) {
            acceptance = reject(event);
        }

        acceptance = process(acceptance, event);

        // A subclass that pushes START_OBJECT and pops it on END_OBJECT thus reports FINISHED for
        // the outermost END_OBJECT. Verdicts other than ACCEPTED pass through unchanged.
        if (this.tokenStack.isEmpty()) {
            switch(acceptance) {
            case ACCEPTED:
                acceptance = Acceptance.FINISHED;
                break;
            default:
            }
        }

        return acceptance;
    }

    protected abstract Acceptance reject(JSONToken event)
        throws RuntimeException;

    protected abstract Acceptance process(Acceptance acceptance, JSONToken event);

    protected void pushToken(JSONToken token) {
        this.tokenStack.push(token);
    }

    protected JSONToken peekToken() {
        return this.tokenStack.peek();
    }

    /**
     * Throws NoSuchElementException on an empty stack, as LinkedList.pop does; peekToken returns
     * null instead.
     */
    protected JSONToken popToken() {
        return this.tokenStack.pop();
    }

    protected boolean hasToken() {
        return !this.tokenStack.isEmpty();
    }

    protected int tokenStackSize() {
        return this.tokenStack.size();
    }

    @Override
    public final Object getResult() {
        return this.result;
    }

    /**
     * result stays null until a subclass sets it.
     */
    protected final void setResult(Object value) {
        this.result = value;
    }

    @Override
    public JSONToken getScopeToken() {
        return !this.tokenStack.isEmpty() ? this.tokenStack.peek() : super.getScopeToken();
    }
    
    private final boolean allowFragment;
    private final LinkedList<JSONToken> tokenStack;
    private Object result;
}
