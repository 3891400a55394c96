/*
 * Lexer for JavaScript (ECMAScript modules and scripts) as read by the MLE module code.
 *
 * The order of the rules fixes the token type numbers, and the callers use some of them by
 * number: MultiLineComment 2 and SingleLineComment 3 (the comments kept as documentation),
 * ARROW 60, Function_ 89, Class 100 and Static 119 (terminals that carry the line span of their
 * rule), Var 79, Const 104 and Export 105 (comments are read in front of them), WhiteSpaces 122
 * and LineTerminator 123. New rules go after LineTerminator and before UnexpectedCharacter, which
 * takes any character no other rule matches.
 *
 * Regular expression literals versus division, template strings and the words reserved only in
 * strict mode are decided by JavaScriptLexerBase.
 */
lexer grammar JavaScriptLexer;

channels { ERROR }

options { superClass = JavaScriptLexerBase; }

HashBangLine:                   { this.isStartOfFile() }? '#!' ~[\r\n\u2028\u2029]* -> channel(HIDDEN);
MultiLineComment:               '/*' .*? '*/' -> channel(HIDDEN);
SingleLineComment:              '//' ~[\r\n\u2028\u2029]* -> channel(HIDDEN);
RegularExpressionLiteral:       '/' RegularExpressionFirstChar RegularExpressionChar* { this.isRegexPossible() }? '/' IdentifierPart*;

OpenBracket:                    '[';
CloseBracket:                   ']';
OpenParen:                      '(';
CloseParen:                     ')';
OpenBrace:                      '{';
TemplateCloseBrace:             { this.isInTemplateString() }? '}' -> popMode;
CloseBrace:                     '}';
SemiColon:                      ';';
Comma:                          ',';
Assign:                         '=';
QuestionMark:                   '?';
QuestionMarkDot:                '?.' { this.isNotDigitAhead() }?;
Colon:                          ':';
Ellipsis:                       '...';
Dot:                            '.';
PlusPlus:                       '++';
MinusMinus:                     '--';
Plus:                           '+';
Minus:                          '-';
BitNot:                         '~';
Not:                            '!';
Multiply:                       '*';
Divide:                         '/';
Modulus:                        '%';
Power:                          '**';
NullCoalesce:                   '??';
Hashtag:                        '#';
RightShiftArithmetic:           '>>';
LeftShiftArithmetic:            '<<';
RightShiftLogical:              '>>>';
LessThan:                       '<';
MoreThan:                       '>';
LessThanEquals:                 '<=';
GreaterThanEquals:              '>=';
Equals_:                        '==';
NotEquals:                      '!=';
IdentityEquals:                 '===';
IdentityNotEquals:              '!==';
BitAnd:                         '&';
BitXOr:                         '^';
BitOr:                          '|';
And:                            '&&';
Or:                             '||';
MultiplyAssign:                 '*=';
DivideAssign:                   '/=';
ModulusAssign:                  '%=';
PlusAssign:                     '+=';
MinusAssign:                    '-=';
LeftShiftArithmeticAssign:      '<<=';
RightShiftArithmeticAssign:     '>>=';
RightShiftLogicalAssign:        '>>>=';
BitAndAssign:                   '&=';
BitXorAssign:                   '^=';
BitOrAssign:                    '|=';
PowerAssign:                    '**=';
ARROW:                          '=>';
NullishCoalescingAssign:        '??=';
AndAssign:                      '&&=';
OrAssign:                       '||=';

NullLiteral:                    'null';
BooleanLiteral:                 'true' | 'false';

// "07" is a legacy octal number; "08" and "0789" are decimal.
LegacyOctalIntegerLiteral:      '0' [0-7]+ { !this.isStrictMode() }?;
DecimalLiteral
    : DecimalIntegerLiteral '.' DecimalDigits? ExponentPart?
    | '.' DecimalDigits ExponentPart?
    | DecimalIntegerLiteral ExponentPart?
    ;
HexIntegerLiteral:              '0' [xX] HexDigits;
OctalIntegerLiteral:            '0' [oO] [0-7] [0-7_]*;
BinaryIntegerLiteral:           '0' [bB] [01] [01_]*;
BigIntLiteral
    : DecimalIntegerLiteral 'n'
    | '0' [xX] HexDigits 'n'
    | '0' [oO] [0-7] [0-7_]* 'n'
    | '0' [bB] [01] [01_]* 'n'
    ;

Break:                          'break';
Do:                             'do';
Instanceof:                     'instanceof';
Typeof:                         'typeof';
Case:                           'case';
Else:                           'else';
New:                            'new';
Var:                            'var';
Catch:                          'catch';
Finally:                        'finally';
Return:                         'return';
Void:                           'void';
Continue:                       'continue';
For:                            'for';
Switch:                         'switch';
While:                          'while';
Debugger:                       'debugger';
Function_:                      'function';
This:                           'this';
With:                           'with';
Default:                        'default';
If:                             'if';
Throw:                          'throw';
Delete:                         'delete';
In:                             'in';
Try:                            'try';
As:                             'as';
From:                           'from';
Class:                          'class';
Enum:                           'enum';
Extends:                        'extends';
Super:                          'super';
Const:                          'const';
Export:                         'export';
Import:                         'import';
Async:                          'async';
Await:                          'await';
Yield:                          'yield';
Of:                             'of';

// Reserved only in strict code; elsewhere these words are identifiers.
Implements:                     'implements' { this.isStrictMode() }?;
StrictLet:                      'let' { this.isStrictMode() }?;
NonStrictLet:                   'let' { !this.isStrictMode() }?;
Private:                        'private' { this.isStrictMode() }?;
Public:                         'public' { this.isStrictMode() }?;
Interface:                      'interface' { this.isStrictMode() }?;
Package:                        'package' { this.isStrictMode() }?;
Protected:                      'protected' { this.isStrictMode() }?;
Static:                         'static';

Identifier:                     IdentifierStart IdentifierPart*;

StringLiteral
    : ('"' DoubleStringCharacter* '"' | '\'' SingleStringCharacter* '\'') { this.processStringLiteral(); }
    ;

WhiteSpaces:                    [\t\u000B\u000C\u0020\u00A0\uFEFF\p{Zs}]+ -> channel(HIDDEN);
LineTerminator:                 [\r\n\u2028\u2029] -> channel(HIDDEN);

BackTick:                       '`' -> pushMode(TEMPLATE);

UnexpectedCharacter:            . -> channel(ERROR);

mode TEMPLATE;

BackTickInside:                 '`' -> type(BackTick), popMode;
TemplateStringStartExpression:  '${' -> pushMode(DEFAULT_MODE);
TemplateStringAtom
    : (~[`\\$] | '\\' .)+
    | '$'
    ;

// Fragments

fragment DoubleStringCharacter
    : ~["\\\r\n]
    | '\\' EscapedCharacter
    ;

fragment SingleStringCharacter
    : ~['\\\r\n]
    | '\\' EscapedCharacter
    ;

// Any character may follow a backslash; "\" before a line break continues the string.
fragment EscapedCharacter
    : '\r\n'
    | .
    ;

fragment DecimalIntegerLiteral
    : [0-9] [0-9_]*
    ;

fragment DecimalDigits
    : [0-9] [0-9_]*
    ;

fragment ExponentPart
    : [eE] [+-]? DecimalDigits
    ;

fragment HexDigits
    : [0-9a-fA-F] [0-9a-fA-F_]*
    ;

fragment UnicodeEscapeSequence
    : 'u' [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F]
    | 'u' '{' [0-9a-fA-F]+ '}'
    ;

fragment IdentifierStart
    : [\p{ID_Start}]
    | [$_]
    | '\\' UnicodeEscapeSequence
    ;

fragment IdentifierPart
    : IdentifierStart
    | [\p{ID_Continue}]
    | '\u200C'
    | '\u200D'
    ;

fragment RegularExpressionFirstChar
    : ~[*\r\n\u2028\u2029\\/[]
    | RegularExpressionBackslashSequence
    | '[' RegularExpressionClassChar* ']'
    ;

fragment RegularExpressionChar
    : ~[\r\n\u2028\u2029\\/[]
    | RegularExpressionBackslashSequence
    | '[' RegularExpressionClassChar* ']'
    ;

fragment RegularExpressionClassChar
    : ~[\r\n\u2028\u2029\]\\]
    | RegularExpressionBackslashSequence
    ;

fragment RegularExpressionBackslashSequence
    : '\\' ~[\r\n\u2028\u2029]
    ;
