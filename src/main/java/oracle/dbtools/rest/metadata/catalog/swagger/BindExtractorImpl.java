/*
 * Lexes a statement text and returns one Bind for each identifier or digits token that directly
 * follows a colon token, in text order and keeping repeated names. Each bind is IN unless the next
 * two tokens are ':' and '=', which marks it OUT.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.query.Bind;

@Provides
public class BindExtractorImpl implements BindExtractor{
	
	@Inject
    public BindExtractorImpl() {}
	
    @Override
    public List<Bind> getBinds(String input) {
        List<Bind> binds = new ArrayList<Bind>();
        List<LexerToken> tokens = LexerToken.parse(input);
        boolean colonDetected = false;
        
        int c = 0;
        for(LexerToken token: tokens) {
            // A colon sets the flag for exactly one token, so in ':1' and ':name' the next token
            // becomes a bind, while '::x' yields none.
            if(colonDetected) {
                if(token.type == Token.IDENTIFIER || token.type == Token.DIGITS) {
                    Bind.Mode mode = Bind.Mode.IN;
                    // c is this token's index; for ':id := 5', when the lexer yields ':' and '='
                    // after id, id becomes OUT.
                    if(isImplicitOUT(tokens, c)) {
                        mode = Bind.Mode.OUT;
                    }
                    binds.add(new Bind(token.content, "", "", "", "", mode));
                }
                colonDetected = false;
            }else {
                if (":".equals(token.content)) {
                    colonDetected = true;
                }
            }
            c++;
        }
        return binds;
    }
    
    private boolean isImplicitOUT(List<LexerToken> tokens, int currentPosition) {
        // Two tokens must follow the bind name, so a name at or near the end of the text stays IN.
        boolean withinBounds = currentPosition+2 <tokens.size();
        if(withinBounds) {
            LexerToken eqCol = tokens.get(currentPosition+1);
            LexerToken eqEQ = tokens.get(currentPosition+2);
            if(eqCol.type == Token.OPERATION && ":".contentEquals(eqCol.content)) {
                if(eqEQ.type == Token.OPERATION && "=".equals(eqEQ.content)) {
                    return true;
                }
            }
        }
        
        return false;
    }
}
