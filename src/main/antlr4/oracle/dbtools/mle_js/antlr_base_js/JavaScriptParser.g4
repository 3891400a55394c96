/*
 * Parser for JavaScript (ECMAScript modules and scripts) as read by the MLE module code.
 *
 * ImpExpVisitor and AntlrAstParser walk the tree by rule and label names and by the position of
 * the children, for example: a function declaration holds [async?, function, *?, identifier, (,
 * formalParameterList?, ), functionBody]; an export default declaration holds [export, default,
 * singleExpression, eos]; importFrom holds [from, module string]. Keep names and child order when
 * changing a rule.
 *
 * Automatic semicolon insertion, "no line break here" and the getter/setter words are decided by
 * JavaScriptParserBase.
 */
parser grammar JavaScriptParser;

options {
    tokenVocab = JavaScriptLexer;
    superClass = JavaScriptParserBase;
}

program
    : statementList? EOF
    ;

statementList
    : statement+
    ;

statement
    : block
    | variableStatement
    | importStatement
    | exportStatement
    | emptyStatement_
    | classDeclaration
    | functionDeclaration
    | expressionStatement
    | ifStatement
    | iterationStatement
    | continueStatement
    | breakStatement
    | returnStatement
    | withStatement
    | labelledStatement
    | switchStatement
    | throwStatement
    | tryStatement
    | debuggerStatement
    ;

block
    : '{' statementList? '}'
    ;

// Modules

// "import x, {a} from 'm'": the default binding stands before the block that names the module.
importStatement
    : Import importDefault? importFromBlock
    ;

importDefault
    : identifierName ','
    ;

importFromBlock
    : (importNamespace | moduleItems) importFrom eos
    | StringLiteral eos
    ;

// "* as ns", or the default binding alone: "import x from 'm'".
importNamespace
    : ('*' | identifierName) (As identifierName)?
    ;

// The module name, then import attributes: "from './data.json' with {type: 'json'}".
importFrom
    : From StringLiteral (With objectLiteral)?
    ;

moduleItems
    : '{' (aliasName ',')* (aliasName ','?)? '}'
    ;

aliasName
    : identifierName (As identifierName)?
    ;

exportStatement
    : Export (exportFromBlock eos | declaration)    # ExportDeclaration
    | Export Default singleExpression eos          # ExportDefaultDeclaration
    ;

exportFromBlock
    : importNamespace importFrom
    | moduleItems importFrom?
    ;

declaration
    : variableStatement
    | classDeclaration
    | functionDeclaration
    ;

// Variables

variableStatement
    : variableDeclarationList eos
    ;

variableDeclarationList
    : varModifier variableDeclaration (',' variableDeclaration)*
    ;

varModifier
    : Var
    | let_
    | Const
    ;

let_
    : NonStrictLet
    | StrictLet
    ;

variableDeclaration
    : assignable ('=' singleExpression)?
    ;

// Statements

emptyStatement_
    : SemiColon
    ;

expressionStatement
    : { this.notOpenBraceAndNotFunction() }? expressionSequence eos
    ;

ifStatement
    : If '(' expressionSequence ')' statement (Else statement)?
    ;

iterationStatement
    : Do statement While '(' expressionSequence ')' eos                                                                    # DoStatement
    | While '(' expressionSequence ')' statement                                                                           # WhileStatement
    | For '(' (expressionSequence | variableDeclarationList)? ';' expressionSequence? ';' expressionSequence? ')' statement  # ForStatement
    | For '(' (singleExpression | variableDeclarationList) In expressionSequence ')' statement                             # ForInStatement
    | For Await? '(' (singleExpression | variableDeclarationList) Of expressionSequence ')' statement                      # ForOfStatement
    ;

continueStatement
    : Continue ({ this.notLineTerminator() }? identifier)? eos
    ;

breakStatement
    : Break ({ this.notLineTerminator() }? identifier)? eos
    ;

returnStatement
    : Return ({ this.notLineTerminator() }? expressionSequence)? eos
    ;

withStatement
    : With '(' expressionSequence ')' statement
    ;

switchStatement
    : Switch '(' expressionSequence ')' caseBlock
    ;

caseBlock
    : '{' caseClauses? (defaultClause caseClauses?)? '}'
    ;

caseClauses
    : caseClause+
    ;

caseClause
    : Case expressionSequence ':' statementList?
    ;

defaultClause
    : Default ':' statementList?
    ;

labelledStatement
    : identifier ':' statement
    ;

throwStatement
    : Throw { this.notLineTerminator() }? expressionSequence eos
    ;

tryStatement
    : Try block (catchProduction finallyProduction? | finallyProduction)
    ;

catchProduction
    : Catch ('(' assignable? ')')? block
    ;

finallyProduction
    : Finally block
    ;

debuggerStatement
    : Debugger eos
    ;

// Functions and classes

functionDeclaration
    : Async? Function_ '*'? identifier '(' formalParameterList? ')' functionBody
    ;

classDeclaration
    : Class identifier classTail
    ;

classTail
    : (Extends singleExpression)? '{' classElement* '}'
    ;

// Modifiers come first, one child each; a private field's "#" stands before its name.
classElement
    : Static? Async? methodDefinition
    | Static? '#'? propertyName ('=' singleExpression)? eos
    | Static block
    | emptyStatement_
    ;

// A private or generator method has "*" and "#" before its name.
methodDefinition
    : '*'? '#'? propertyName '(' formalParameterList? ')' functionBody
    | getter '(' ')' functionBody
    | setter '(' formalParameterList? ')' functionBody
    ;

formalParameterList
    : formalParameterArg (',' formalParameterArg)* (',' lastFormalParameterArg)? ','?
    | lastFormalParameterArg
    ;

formalParameterArg
    : assignable ('=' singleExpression)?
    ;

lastFormalParameterArg
    : Ellipsis assignable
    ;

functionBody
    : '{' statementList? '}'
    ;

anonymousFunction
    : functionDeclaration                                                  # FunctionDecl
    | Async? Function_ '*'? '(' formalParameterList? ')' functionBody      # AnonymousFunctionDecl
    | Async? arrowFunctionParameters '=>' arrowFunctionBody                # ArrowFunction
    ;

arrowFunctionParameters
    : identifier
    | '(' formalParameterList? ')'
    ;

arrowFunctionBody
    : functionBody
    | singleExpression
    ;

// Expressions

// Alternatives written first bind tighter. "new" binds looser than member access and tighter than
// a call, so "new a.B(x).c" reads as ((new a.B)(x)).c. Every operand that recurses stands last in
// its alternative (or inside brackets), which keeps the precedence decisions unambiguous.

expressionSequence
    : singleExpression (',' singleExpression)*
    ;

singleExpression
    : anonymousFunction                                                     # FunctionExpression
    | Class identifier? classTail                                           # ClassExpression
    | singleExpression ('.' | '?.') '#'? identifierName                     # MemberDotExpression
    | singleExpression '?.'? '[' expressionSequence ']'                     # MemberIndexExpression
    | New singleExpression                                                  # NewExpression
    | singleExpression '?.'? arguments                                      # ArgumentsExpression
    | singleExpression templateStringLiteral                                # TaggedTemplateExpression
    | New '.' identifier                                                    # MetaExpression
    | Import '(' singleExpression (',' singleExpression)? ')'               # ImportExpression
    | Import '.' identifier                                                 # ImportMetaExpression
    | singleExpression { this.notLineTerminator() }? '++'                   # PostIncrementExpression
    | singleExpression { this.notLineTerminator() }? '--'                   # PostDecreaseExpression
    | Delete singleExpression                                               # DeleteExpression
    | Void singleExpression                                                 # VoidExpression
    | Typeof singleExpression                                               # TypeofExpression
    | '++' singleExpression                                                 # PreIncrementExpression
    | '--' singleExpression                                                 # PreDecreaseExpression
    | '+' singleExpression                                                  # UnaryPlusExpression
    | '-' singleExpression                                                  # UnaryMinusExpression
    | '~' singleExpression                                                  # BitNotExpression
    | '!' singleExpression                                                  # NotExpression
    | Await singleExpression                                                # AwaitExpression
    | <assoc = right> singleExpression '**' singleExpression                # PowerExpression
    | singleExpression ('*' | '/' | '%') singleExpression                   # MultiplicativeExpression
    | singleExpression ('+' | '-') singleExpression                         # AdditiveExpression
    | singleExpression ('<<' | '>>' | '>>>') singleExpression               # BitShiftExpression
    | singleExpression ('<' | '>' | '<=' | '>=') singleExpression           # RelationalExpression
    | singleExpression Instanceof singleExpression                          # InstanceofExpression
    | singleExpression In singleExpression                                  # InExpression
    | singleExpression ('==' | '!=' | '===' | '!==') singleExpression       # EqualityExpression
    | singleExpression '&' singleExpression                                 # BitAndExpression
    | singleExpression '^' singleExpression                                 # BitXOrExpression
    | singleExpression '|' singleExpression                                 # BitOrExpression
    | singleExpression '&&' singleExpression                                # LogicalAndExpression
    | singleExpression '||' singleExpression                                # LogicalOrExpression
    | singleExpression '??' singleExpression                                # CoalesceExpression
    | <assoc = right> singleExpression '?' singleExpression ':' singleExpression  # TernaryExpression
    | <assoc = right> singleExpression '=' singleExpression                 # AssignmentExpression
    | <assoc = right> singleExpression assignmentOperator singleExpression  # AssignmentOperatorExpression
    | Yield { this.notLineTerminator() }? '*'? singleExpression             # YieldExpression
    | Yield                                                                 # YieldExpression
    | '#' identifierName                                                    # PrivateNameExpression
    | This                                                                  # ThisExpression
    | Super                                                                 # SuperExpression
    | identifier                                                            # IdentifierExpression
    | literal                                                               # LiteralExpression
    | arrayLiteral                                                          # ArrayLiteralExpression
    | objectLiteral                                                         # ObjectLiteralExpression
    | '(' expressionSequence ')'                                            # ParenthesizedExpression
    ;

assignmentOperator
    : '*='
    | '/='
    | '%='
    | '+='
    | '-='
    | '<<='
    | '>>='
    | '>>>='
    | '&='
    | '^='
    | '|='
    | '**='
    | '??='
    | '&&='
    | '||='
    ;

// A binding: a name or a destructuring pattern.
assignable
    : identifier
    | arrayLiteral
    | objectLiteral
    ;

arguments
    : '(' (argument (',' argument)* ','?)? ')'
    ;

argument
    : Ellipsis? singleExpression
    ;

arrayLiteral
    : '[' ','* (arrayElement (','+ arrayElement)*)? ','* ']'
    ;

arrayElement
    : Ellipsis? singleExpression
    ;

objectLiteral
    : '{' (propertyAssignment (',' propertyAssignment)* ','?)? '}'
    ;

propertyAssignment
    : propertyName ':' singleExpression                                     # PropertyExpressionAssignment
    | Async? '*'? propertyName '(' formalParameterList? ')' functionBody    # FunctionProperty
    | getter '(' ')' functionBody                                           # PropertyGetter
    | setter '(' formalParameterList? ')' functionBody                      # PropertySetter
    | Ellipsis? singleExpression                                            # PropertyShorthand
    ;

propertyName
    : identifierName
    | StringLiteral
    | numericLiteral
    | '[' singleExpression ']'
    ;

// "get" and "set" are plain identifiers; as accessors they are followed by the property name,
// in a class by "#" and the name for a private accessor.
getter
    : { this.next("get") }? identifier '#'? propertyName
    ;

setter
    : { this.next("set") }? identifier '#'? propertyName
    ;

literal
    : NullLiteral
    | BooleanLiteral
    | StringLiteral
    | templateStringLiteral
    | RegularExpressionLiteral
    | numericLiteral
    ;

templateStringLiteral
    : BackTick templateStringAtom* BackTick
    ;

templateStringAtom
    : TemplateStringAtom
    | TemplateStringStartExpression singleExpression TemplateCloseBrace
    ;

numericLiteral
    : DecimalLiteral
    | HexIntegerLiteral
    | OctalIntegerLiteral
    | LegacyOctalIntegerLiteral
    | BinaryIntegerLiteral
    | BigIntLiteral
    ;

identifierName
    : identifier
    | reservedWord
    ;

// Words that are keywords only in some places, or only in strict code, name things elsewhere.
identifier
    : Identifier
    | NonStrictLet
    | Async
    | As
    | From
    | Of
    | Static
    ;

// Words that "identifier" also takes (as, from, of, async, static, let) are not repeated here.
reservedWord
    : keyword
    | NullLiteral
    | BooleanLiteral
    ;

keyword
    : Break
    | Do
    | Instanceof
    | Typeof
    | Case
    | Else
    | New
    | Var
    | Catch
    | Finally
    | Return
    | Void
    | Continue
    | For
    | Switch
    | While
    | Debugger
    | Function_
    | This
    | With
    | Default
    | If
    | Throw
    | Delete
    | In
    | Try
    | Class
    | Enum
    | Extends
    | Super
    | Const
    | Export
    | Import
    | Await
    | Yield
    | Implements
    | StrictLet
    | Private
    | Public
    | Interface
    | Package
    | Protected
    ;

// End of a statement: a semicolon, or one inserted before a line break, a "}" or the end.
eos
    : SemiColon
    | EOF
    | { this.lineTerminatorAhead() }?
    | { this.closeBrace() }?
    ;
