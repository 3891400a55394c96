/*
 * Runs a JavaScript source through the ANTLR lexer and parser and through ImpExpVisitor, then
 * turns what the visitor found into module metadata JSON and prints it, with a timestamp at each
 * stage. The source is the last inline sample assigned to code, or a file's UTF-8 content when
 * that file exists. Before parsing, comments are collected from the hidden tokens in front of
 * selected token types into a map keyed by each comment's last line. That map, the source split
 * into lines and the visitor's JSON go to AntlrAstParser.parseJSON, which fills export, import,
 * unresolved and required-variable lists. The lexer's token stream is filled once and then read by
 * both the comment pass and the parser.
 */
package oracle.dbtools.mle_js;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import oracle.dbtools.mle_js.antlr_base_js.JavaScriptLexer;
import oracle.dbtools.mle_js.antlr_base_js.JavaScriptParser;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

public class ImpVisitorTest {
    /**
     * Command-line arguments are ignored. Any IOException from reading the file, building the char
     * stream or writing JSON (Jackson's JsonProcessingException is one) leaves main and ends the
     * run.
     */
    public static void main(String[] args) throws IOException {
  
        // Module sample with a multi-line leading doc comment, namespace and named imports, and
        // lines holding only U+200B zero-width spaces between statements. It also has exported and
        // plain functions with doc comments right before them, an export list with renames,
        // exported var and const, and re-exports from other modules. These give the comment pass
        // several comments that end directly above declarations.
        String code = "/** ml top comment \r\n" + //
                " second line */\r\n" + //
                "import * as util from \"str\";\r\n" + //
                "import * as oracledb from 'mle-js-oracledb';\r\n" + //
                "\u200b\r\n" + //
                "import {aa as a1, bb} from \"str2\";\r\n" + //
                "\texport function greet(person){\r\n" + //
                "\t\t\treturn \"Hello\"+person+\"!\";\r\n" + //
                "\t}\r\n" + //
                "\r\n" + //
                "\texport function fib (n) {\r\n" + //
                "\t\tif (n < 2) return 1;\r\n" + //
                "\t\tvar x = fib(n - 1);\r\n" + //
                "\t\tvar y = fib(n - 2);\r\n" + //
                "\t\tlet n1 = { value : x, id : 'n1' };\r\n" + //
                "\t\tlet n2 = { value : y, id : 'n2' };\r\n" + //
                "\t\treturn n1.value + n2.value;\r\n" + //
                "\t}\r\n" + //
                "\u200b\r\n" + //
                "/** ml comment before fib(n) */\r\n" + //
                "\texport function hello(){\r\n" + //
                "\t\t\treturn 'hello';\r\n" + //
                "\t}\r\n" + //
                "\texport function reverse(text, name){\r\n" + //
                "\t\t\treturn util.reverse(text);\r\n" + //
                "\t}\r\n" + //
                "/** ml  comment \r\n" + //
                " func square  */\r\n" + //
                "function square(x) { \r\n" + //
                "  return x * x; \r\n" + //
                "} \r\n" + //
                "var my_var;\r\n" + //
                "function cube(x) { \r\n" + //
                "  return x * x * x; \r\n" + //
                "} \r\n" + //
                "export { square as sqr, cube, my_var };\r\n" + //
                "export var pi = 3.14;\r\n" + //
                "export const pp = 2.14;\r\n" + //
                "export { myFunction, myVariable } from 'childModule1.js';\r\n" + //
                "\t\r\n" + //
                "export * from 'module-name_1';\r\n" + //
                "export {util.reverse};\r\n" + //
                "export { name1 as my_name, /* \u2026, */ nameN } from 'mle-js-oracledb';";
        // Sample covering an exported array, an exported numeric const, an exported class with a
        // constructor, arrow functions wrapped in parentheses, and a closing export list that
        // names both an exported const and a non-exported const.
        String code2 = "// export an array\r\n" + //
                "export let months = ['Jan', 'Feb', 'Mar','Apr', 'Aug', 'Sep', 'Oct', 'Nov', 'Dec'];\r\n" + //
                "\r\n" + //
                "// export a constant\r\n" + //
                "export const MODULES_BECAME_STANDARD_YEAR = 2015;\r\n" + //
                "\r\n" + //
                "// export a class\r\n" + //
                "export class User {\r\n" + //
                "  constructor(name) {\r\n" + //
                "    this.name = name;\r\n" + //
                "  }\r\n" + //
                "}\r\n" + //
                "// data-module.js\r\n" + //
                "export const calculateCircumference = ((radius) =>  {\r\n" + //
                "    return 2 * Math.PI * radius;\r\n" + //
                "})\r\n" + //
                "const toCelsius = ((f) => {\r\n" + //
                "    return (5/9) * (f-32);\r\n" + //
                "})\r\n" + //
                "export {calculateCircumference, toCelsius};";
        // Sample of class syntax: an exported class, a second class with a constructor, a public
        // field initialiser and shorthand methods, and a trailing export list that exports that
        // second class by name.
        String code3 = "// export a class\r\n" + //
                "export class User {\r\n" + //
                "  constructor(name) {\r\n" + //
                "    this.name = name;\r\n" + //
                "  }\r\n" + //
                "}\r\n" + //
                "// A base class is defined using the new reserved 'class' keyword\r\n" + //
                " class Polygon {\r\n" + //
                "  // ..and an (optional) custom class constructor. If one is\r\n" + //
                "  // not supplied, a default constructor is used instead:\r\n" + //
                "  // constructor() { }\r\n" + //
                "  constructor(height, width) {\r\n" + //
                "    this.name = 'Polygon';\r\n" + //
                "    this.height = height;\r\n" + //
                "    this.width = width;\r\n" + //
                "  }\r\n" + //
                "myField = \"foo\";\r\n" + //
                "  // Simple class instance methods using short-hand method\r\n" + //
                "  // declaration\r\n" + //
                "  sayName() {\r\n" + //
                "    ChromeSamples.log('Hi, I am a ', this.name + '.');\r\n" + //
                "  }\r\n" + //
                "\r\n" + //
                "  sayHistory() {\r\n" + //
                "    ChromeSamples.log('\"Polygon\" is derived from the Greek polus (many) ' +\r\n" + //
                "      'and gonia (angle).');\r\n" + //
                "  }\r\n" + //
                "\r\n" + //
                "  // We will look at static and subclassed methods shortly\r\n" + //
                "}\r\n" + //
                "export {Polygon} ;";
        // Broad sample of harder constructs. It covers generator methods (including a private
        // one), rest parameters, `yield*`, and exported object literals whose values are named
        // function expressions. It also has class expressions assigned to consts, arrow functions
        // with and without parameters, async generators, class fields holding classes and
        // functions, getters and setters, private fields, and an export list mixing classes,
        // generators and function expressions.
        String code5 = "class Reply {\r\n" + //
                "  //added for test purpose\r\n" + //
                "  constructor(...args) {\r\n" + //
                "      this.args = args;\r\n" + //
                "    }\r\n" + //
                "    * getReply(msg) {\r\n" + //
                "      for (let arg in this.args) {\r\n" + //
                "        let reply = msg + this.args[arg];\r\n" + //
                "        //generator should yield something\r\n" + //
                "        yield reply;\r\n" + //
                "      }\r\n" + //
                "      //next call returns (yields) {done:true,value:undefined}\r\n" + //
                "    }\r\n" + //
                "    *#otherFun() {\r\n" + //
                "      yield* this.getReply('Nice to meet you '); //yields Generator object\r\n" + //
                "      yield* this.getReply('See you '); //Yes, this can access \r\n" + //
                "      //next call yields {done:true, value:undefined}\r\n" + //
                "    }\r\n" + //
                "    * evenMore(txt) {\r\n" + //
                "      yield this.getReply('I miss you '); //yields generator result(s)\r\n" + //
                "      yield this.getReply('I miss you even more ');\r\n" + //
                "    }\r\n" + //
                "}\r\n" + //
                "export {Reply as MyReply};\r\n" + //
                "export let pi_ = 3.14;\r\n" + //
                "export var pi = 3.14;\r\n" + //
                "export function calcRectArea(width, height) {\r\n" + //
                "  return width * height;\r\n" + //
                "}\r\n" + //
                "export const math = {\r\n" + //
                "  factit: function factorial(n) {\r\n" + //
                "    console.log(n)\r\n" + //
                "    if (n <= 1) {\r\n" + //
                "      return 1;\r\n" + //
                "    }\r\n" + //
                "    return n * factorial(n - 1);\r\n" + //
                "  }\r\n" + //
                "};\r\n" + //
                "var bar = function baz() {};\r\n" + //
                "export {bar};\r\n" + //
                "export const named_foo = class NamedFoo {\r\n" + //
                "  constructor() {}\r\n" + //
                "  whoIsThere() {\r\n" + //
                "    return NamedFoo.name;\r\n" + //
                "  }\r\n" + //
                "}\r\n" + //
                "export var anon = (a) => {\r\n" + //
                "  return a + 100;\r\n" + //
                "};\r\n" + //
                "export var anon_noparam = () => {\r\n" + //
                "  return 'Hello';\r\n" + //
                "};\r\n" + //
                "const foo = function*() {\r\n" + //
                "  yield 'a';\r\n" + //
                "  yield 'b';\r\n" + //
                "  yield 'c';\r\n" + //
                "};\r\n" + //
                "async function* gen1(x) {\r\n" + //
                "  yield 'a';\r\n" + //
                "  yield 'b';\r\n" + //
                "  yield 'c';\r\n" + //
                "};\r\n" + //
                "//example for procedure - no return type\r\n" + //
                "function do_nothing(dept_id, sal_increase, total){\r\n" + //
                "    // do nothing\r\n" + //
                "}\r\n" + //
                "//export {do_nothing};\r\n" + //
                "const getRectArea = function(width, height) {\r\n" + //
                "  return width * height;\r\n" + //
                "};\r\n" + //
                "const Rectangle = class {\r\n" + //
                "  constructor(height, width) {\r\n" + //
                "    this.height = height;\r\n" + //
                "    this.width = width;\r\n" + //
                "  }\r\n" + //
                "  static async *#area() {\r\n" + //
                "    return this.height * this.width;\r\n" + //
                "  }\r\n" + //
                "}\r\n" + //
                "class Person{\r\n" + //
                "//require name to be provided \r\n" + //
                "  constructor(name) {\r\n" + //
                "    this.name = name;\r\n" + //
                "  }\r\n" + //
                "  mclass = class m1 {\r\n" + //
                "    getName(){\r\n" + //
                "    }\r\n" + //
                "  }\r\n" + //
                "  hello = function(name) {\r\n" + //
                "\t  return 'Hello $(name)';\r\n" + //
                "  }\r\n" + //
                "};\r\n" + //
                "// export a class\r\n" + //
                "export class User extends Person{\r\n" + //
                "// require user name to be provided \r\n" + //
                "  constructor(name) {\r\n" + //
                "    this.name = name;\r\n" + //
                "  }\r\n" + //
                "// set password \r\n" + //
                "  set password(pass){\r\n" + //
                "}\r\n" + //
                "// get password \r\n" + //
                "  get password(){\r\n" + //
                "  }\r\n" + //
                "  prop1 = 3.14;\r\n" + //
                "  #propString = '3.14';\r\n" + //
                "};\r\n" + //
                "export {Person, Rectangle, gen1, foo, getRectArea, do_nothing} ;";
        // Dynamic-import sample: import() resolved through a promise, and await import() inside an
        // async arrow function that is invoked immediately. The strings are concatenated without a
        // line break between the first `});` and the following `(async`.
        code = "import(\"/my-module.js\").then((mod2) => {\r\n" + //
                "  console.log(mod === mod2); // true\r\n" + //
                "});" + //
                "(async () => {\r\n" + //
                "let bb  = await import('mle-js-fetch');\r\n" + //
                "console.log(bb.fetch('www.fetchtarget.example'));\r\n" + //
                "})();";
        // Appends an async block that destructures the awaited module namespace, renaming its
        // default export, inside an if statement.
        code = code + "(async () => {\r\n" + //
                "  if (somethingIsTrue) {\r\n" + //
                "    const {\r\n" + //
                "      default: myDefault,\r\n" + //
                "      foo,\r\n" + //
                "      bar,\r\n" + //
                "    } = await import(\"/modules/my-module.js\");\r\n" + //
                "  }\r\n" + //
                "})();\r\n";
        // Appends one more promise-style dynamic import whose callback calls a member of the
        // resolved namespace. The string ends without a trailing line break.
        code = code + "import('dyn_imp').then((ns_var)=>{\r\n" + //
                 "    ns_var.test(6);\r\n" + //
        "})";
        // Replaces code with a single exported const object that mixes a plain numeric property
        // and a property holding a named recursive function expression.
        code = "export const math = {\r\n" + //
                "  pi:3.14,\r\n" + //
                "  factit: function factorial(n) {\r\n" + //
                "    console.log(n)\r\n" + //
                "    if (n <= 1) {\r\n" + //
                "      return 1;\r\n" + //
                "    }\r\n" + //
                "    return n * factorial(n - 1);\r\n" + //
                "  }\r\n" + //
                "};";

        // Replaces code with the main static import forms: default plus named, a side-effect-only
        // import, named, renamed named, and default plus namespace. The second and third imports
        // share one line because no newline separates them.
        code = "import defaultExport,{ab} from 'mod2';\n" + //
                " import 'mod3';" +
                "import {cc} from 'mod4';\n" +
                "import {dd as a1} from 'mod5';\n" +
                "import bb, * as name from 'module-name';\n";

        // Replaces code with a long module made of default imports, several of which also take a
        // renamed `locales` binding. It then builds one object from shorthand properties and
        // exports it as default, so every shorthand property refers back to an imported or locally
        // declared name.
        code = "import toDate from './lib/toDate';\r\n" + //
                "import toFloat from './lib/toFloat';\r\n" + //
                "import toInt from './lib/toInt';\r\n" + //
                "import toBoolean from './lib/toBoolean';\r\n" + //
                "import equals from './lib/equals';\r\n" + //
                "import contains from './lib/contains';\r\n" + //
                "import matches from './lib/matches';\r\n" + //
                "\r\n" + //
                "import isEmail from './lib/isEmail';\r\n" + //
                "import isURL from './lib/isURL';\r\n" + //
                "import isMACAddress from './lib/isMACAddress';\r\n" + //
                "import isIP from './lib/isIP';\r\n" + //
                "import isIPRange from './lib/isIPRange';\r\n" + //
                "import isFQDN from './lib/isFQDN';\r\n" + //
                "import isDate from './lib/isDate';\r\n" + //
                "import isTime from './lib/isTime';\r\n" + //
                "\r\n" + //
                "import isBoolean from './lib/isBoolean';\r\n" + //
                "import isLocale from './lib/isLocale';\r\n" + //
                "\r\n" + //
                "import isAlpha, { locales as isAlphaLocales } from './lib/isAlpha';\r\n" + //
                "import isAlphanumeric, { locales as isAlphanumericLocales } from './lib/isAlphanumeric';\r\n" + //
                "import isNumeric from './lib/isNumeric';\r\n" + //
                "import isPassportNumber from './lib/isPassportNumber';\r\n" + //
                "import isPort from './lib/isPort';\r\n" + //
                "import isLowercase from './lib/isLowercase';\r\n" + //
                "import isUppercase from './lib/isUppercase';\r\n" + //
                "\r\n" + //
                "import isIMEI from './lib/isIMEI';\r\n" + //
                "\r\n" + //
                "import isAscii from './lib/isAscii';\r\n" + //
                "import isFullWidth from './lib/isFullWidth';\r\n" + //
                "import isHalfWidth from './lib/isHalfWidth';\r\n" + //
                "import isVariableWidth from './lib/isVariableWidth';\r\n" + //
                "import isMultibyte from './lib/isMultibyte';\r\n" + //
                "import isSemVer from './lib/isSemVer';\r\n" + //
                "import isSurrogatePair from './lib/isSurrogatePair';\r\n" + //
                "\r\n" + //
                "import isInt from './lib/isInt';\r\n" + //
                "import isFloat, { locales as isFloatLocales } from './lib/isFloat';\r\n" + //
                "import isDecimal from './lib/isDecimal';\r\n" + //
                "import isHexadecimal from './lib/isHexadecimal';\r\n" + //
                "import isOctal from './lib/isOctal';\r\n" + //
                "import isDivisibleBy from './lib/isDivisibleBy';\r\n" + //
                "\r\n" + //
                "import isHexColor from './lib/isHexColor';\r\n" + //
                "import isRgbColor from './lib/isRgbColor';\r\n" + //
                "import isHSL from './lib/isHSL';\r\n" + //
                "\r\n" + //
                "import isISRC from './lib/isISRC';\r\n" + //
                "\r\n" + //
                "import isIBAN, { locales as ibanLocales } from './lib/isIBAN';\r\n" + //
                "import isBIC from './lib/isBIC';\r\n" + //
                "\r\n" + //
                "import isMD5 from './lib/isMD5';\r\n" + //
                "import isHash from './lib/isHash';\r\n" + //
                "import isJWT from './lib/isJWT';\r\n" + //
                "\r\n" + //
                "import isJSON from './lib/isJSON';\r\n" + //
                "import isEmpty from './lib/isEmpty';\r\n" + //
                "\r\n" + //
                "import isLength from './lib/isLength';\r\n" + //
                "import isByteLength from './lib/isByteLength';\r\n" + //
                "\r\n" + //
                "import isUUID from './lib/isUUID';\r\n" + //
                "import isMongoId from './lib/isMongoId';\r\n" + //
                "\r\n" + //
                "import isAfter from './lib/isAfter';\r\n" + //
                "import isBefore from './lib/isBefore';\r\n" + //
                "\r\n" + //
                "import isIn from './lib/isIn';\r\n" + //
                "\r\n" + //
                "import isLuhnNumber from './lib/isLuhnNumber';\r\n" + //
                "import isCreditCard from './lib/isCreditCard';\r\n" + //
                "import isIdentityCard from './lib/isIdentityCard';\r\n" + //
                "\r\n" + //
                "import isEAN from './lib/isEAN';\r\n" + //
                "import isISIN from './lib/isISIN';\r\n" + //
                "import isISBN from './lib/isISBN';\r\n" + //
                "import isISSN from './lib/isISSN';\r\n" + //
                "import isTaxID from './lib/isTaxID';\r\n" + //
                "\r\n" + //
                "import isMobilePhone, { locales as isMobilePhoneLocales } from './lib/isMobilePhone';\r\n" + //
                "\r\n" + //
                "import isEthereumAddress from './lib/isEthereumAddress';\r\n" + //
                "\r\n" + //
                "import isCurrency from './lib/isCurrency';\r\n" + //
                "\r\n" + //
                "import isBtcAddress from './lib/isBtcAddress';\r\n" + //
                "\r\n" + //
                "import { isISO6346, isFreightContainerID } from './lib/isISO6346';\r\n" + //
                "import isISO6391 from './lib/isISO6391';\r\n" + //
                "import isISO8601 from './lib/isISO8601';\r\n" + //
                "import isRFC3339 from './lib/isRFC3339';\r\n" + //
                "import isISO31661Alpha2 from './lib/isISO31661Alpha2';\r\n" + //
                "import isISO31661Alpha3 from './lib/isISO31661Alpha3';\r\n" + //
                "import isISO4217 from './lib/isISO4217';\r\n" + //
                "\r\n" + //
                "import isBase32 from './lib/isBase32';\r\n" + //
                "import isBase58 from './lib/isBase58';\r\n" + //
                "import isBase64 from './lib/isBase64';\r\n" + //
                "import isDataURI from './lib/isDataURI';\r\n" + //
                "import isMagnetURI from './lib/isMagnetURI';\r\n" + //
                "import isMailtoURI from './lib/isMailtoURI';\r\n" + //
                "\r\n" + //
                "import isMimeType from './lib/isMimeType';\r\n" + //
                "\r\n" + //
                "import isLatLong from './lib/isLatLong';\r\n" + //
                "import isPostalCode, { locales as isPostalCodeLocales } from './lib/isPostalCode';\r\n" + //
                "\r\n" + //
                "import ltrim from './lib/ltrim';\r\n" + //
                "import rtrim from './lib/rtrim';\r\n" + //
                "import trim from './lib/trim';\r\n" + //
                "import escape from './lib/escape';\r\n" + //
                "import unescape from './lib/unescape';\r\n" + //
                "import stripLow from './lib/stripLow';\r\n" + //
                "import whitelist from './lib/whitelist';\r\n" + //
                "import blacklist from './lib/blacklist';\r\n" + //
                "import isWhitelisted from './lib/isWhitelisted';\r\n" + //
                "\r\n" + //
                "import normalizeEmail from './lib/normalizeEmail';\r\n" + //
                "\r\n" + //
                "import isSlug from './lib/isSlug';\r\n" + //
                "import isLicensePlate from './lib/isLicensePlate';\r\n" + //
                "import isStrongPassword from './lib/isStrongPassword';\r\n" + //
                "\r\n" + //
                "import isVAT from './lib/isVAT';\r\n" + //
                "\r\n" + //
                "const version = '13.9.0';\r\n" + //
                "\r\n" + //
                "const validator = {\r\n" + //
                "  version,\r\n" + //
                "  toDate,\r\n" + //
                "  toFloat,\r\n" + //
                "  toInt,\r\n" + //
                "  toBoolean,\r\n" + //
                "  equals,\r\n" + //
                "  contains,\r\n" + //
                "  matches,\r\n" + //
                "  isEmail,\r\n" + //
                "  isURL,\r\n" + //
                "  isMACAddress,\r\n" + //
                "  isIP,\r\n" + //
                "  isIPRange,\r\n" + //
                "  isFQDN,\r\n" + //
                "  isBoolean,\r\n" + //
                "  isIBAN,\r\n" + //
                "  isBIC,\r\n" + //
                "  isAlpha,\r\n" + //
                "  isAlphaLocales,\r\n" + //
                "  isAlphanumeric,\r\n" + //
                "  isAlphanumericLocales,\r\n" + //
                "  isNumeric,\r\n" + //
                "  isPassportNumber,\r\n" + //
                "  isPort,\r\n" + //
                "  isLowercase,\r\n" + //
                "  isUppercase,\r\n" + //
                "  isAscii,\r\n" + //
                "  isFullWidth,\r\n" + //
                "  isHalfWidth,\r\n" + //
                "  isVariableWidth,\r\n" + //
                "  isMultibyte,\r\n" + //
                "  isSemVer,\r\n" + //
                "  isSurrogatePair,\r\n" + //
                "  isInt,\r\n" + //
                "  isIMEI,\r\n" + //
                "  isFloat,\r\n" + //
                "  isFloatLocales,\r\n" + //
                "  isDecimal,\r\n" + //
                "  isHexadecimal,\r\n" + //
                "  isOctal,\r\n" + //
                "  isDivisibleBy,\r\n" + //
                "  isHexColor,\r\n" + //
                "  isRgbColor,\r\n" + //
                "  isHSL,\r\n" + //
                "  isISRC,\r\n" + //
                "  isMD5,\r\n" + //
                "  isHash,\r\n" + //
                "  isJWT,\r\n" + //
                "  isJSON,\r\n" + //
                "  isEmpty,\r\n" + //
                "  isLength,\r\n" + //
                "  isLocale,\r\n" + //
                "  isByteLength,\r\n" + //
                "  isUUID,\r\n" + //
                "  isMongoId,\r\n" + //
                "  isAfter,\r\n" + //
                "  isBefore,\r\n" + //
                "  isIn,\r\n" + //
                "  isLuhnNumber,\r\n" + //
                "  isCreditCard,\r\n" + //
                "  isIdentityCard,\r\n" + //
                "  isEAN,\r\n" + //
                "  isISIN,\r\n" + //
                "  isISBN,\r\n" + //
                "  isISSN,\r\n" + //
                "  isMobilePhone,\r\n" + //
                "  isMobilePhoneLocales,\r\n" + //
                "  isPostalCode,\r\n" + //
                "  isPostalCodeLocales,\r\n" + //
                "  isEthereumAddress,\r\n" + //
                "  isCurrency,\r\n" + //
                "  isBtcAddress,\r\n" + //
                "  isISO6346,\r\n" + //
                "  isFreightContainerID,\r\n" + //
                "  isISO6391,\r\n" + //
                "  isISO8601,\r\n" + //
                "  isRFC3339,\r\n" + //
                "  isISO31661Alpha2,\r\n" + //
                "  isISO31661Alpha3,\r\n" + //
                "  isISO4217,\r\n" + //
                "  isBase32,\r\n" + //
                "  isBase58,\r\n" + //
                "  isBase64,\r\n" + //
                "  isDataURI,\r\n" + //
                "  isMagnetURI,\r\n" + //
                "  isMailtoURI,\r\n" + //
                "  isMimeType,\r\n" + //
                "  isLatLong,\r\n" + //
                "  ltrim,\r\n" + //
                "  rtrim,\r\n" + //
                "  trim,\r\n" + //
                "  escape,\r\n" + //
                "  unescape,\r\n" + //
                "  stripLow,\r\n" + //
                "  whitelist,\r\n" + //
                "  blacklist,\r\n" + //
                "  isWhitelisted,\r\n" + //
                "  normalizeEmail,\r\n" + //
                "  toString,\r\n" + //
                "  isSlug,\r\n" + //
                "  isStrongPassword,\r\n" + //
                "  isTaxID,\r\n" + //
                "  isDate,\r\n" + //
                "  isTime,\r\n" + //
                "  isLicensePlate,\r\n" + //
                "  isVAT,\r\n" + //
                "  ibanLocales,\r\n" + //
                "};\r\n" + //
                "\r\n" + //
                "export default validator;";
    
        // Smaller version of the previous module that mixes `key:value` and shorthand properties
        // in the exported object. The last property runs straight into the closing brace without a
        // line break.
        code = "import toDate from './lib/toDate';\r\n" + //
        "import toFloat from './lib/toFloat';\r\n" + //
        "import toInt from './lib/toInt';\r\n" + //
        "import toBoolean from './lib/toBoolean';\r\n" + //
        "import equals from './lib/equals';\r\n" + //
        "import contains from './lib/contains';\r\n" + //
        "import matches from './lib/matches';\r\n" + //
        "const version = '13.9.0';\r\n" + //
        "const validator = {\r\n" + //
        "  version:version,\r\n" + //
        "  toDate,\r\n" + //
        "  toFloat,\r\n" + //
        "  toInt:toInt,\r\n" + //
        "  toBoolean,\r\n" + //
        "  equals,\r\n" + //
        "  contains" + //
        "};\r\n" + //
        "export default validator; ";

        // Variant in which the default-exported object is built from other local objects (val1,
        // num, equ1) that themselves hold imported names, so import names appear at two levels of
        // object nesting.
        code = "import toDate from './lib/toDate';\r\n" + //
                        "import toFloat from './lib/toFloat';\r\n" + //
                        "import toInt from './lib/toInt';\r\n" + //
                        "import toBoolean from './lib/toBoolean';\r\n" + //
                        "import equals from './lib/equals';\r\n" + //
                        "import contains from './lib/contains';\r\n" + //
                        "import matches from './lib/matches';\r\n" + //
                        "const version = '13.9.0';\r\n" + //
                        "const val1 = {\r\n" + //
                        "  version:version,\r\n" + //
                        "toDate};\r\n" + //
                        "const num = {toFloat,\r\n" + //
                        "  toInt:toInt};\r\n" + //
                        "  const equ1 = {num, val1,equals};\r\n" + //
                        "const validator = {\r\n" + //
                        "  toBoolean, equ1, contains, matches};\r\n" + //
                        "export default validator;";

        // Sample of an `export default function` with a default parameter value, `in` checks
        // against lookup objects and a template literal inside a thrown error.
        String code11 = "export default function isTaxID(str, locale = 'en-US') {\r\n" + //
                        "  assertString(str);\r\n" + //
                        "  // Copy TIN to avoid replacement if sanitized\r\n" + //
                        "  let strcopy = str.slice(0);\r\n" + //
                        "\r\n" + //
                        "  if (locale in taxIdFormat) {\r\n" + //
                        "    if (locale in sanitizeRegexes) {\r\n" + //
                        "      strcopy = strcopy.replace(sanitizeRegexes[locale], '');\r\n" + //
                        "    }\r\n" + //
                        "    if (!taxIdFormat[locale].test(strcopy)) {\r\n" + //
                        "      return false;\r\n" + //
                        "    }\r\n" + //
                        "\r\n" + //
                        "    if (locale in taxIdCheck) {\r\n" + //
                        "      return taxIdCheck[locale](strcopy);\r\n" + //
                        "    }\r\n" + //
                        "    // Fallthrough; not all locales have algorithmic checks\r\n" + //
                        "    return true;\r\n" + //
                        "  }\r\n" + //
                        "  throw new Error(`Invalid locale '${locale}'`);\r\n" + //
                        "}\r\n";

        // Sample of a universal-module wrapper: an immediately invoked function that picks
        // module.exports, define or a global. It contains no import or export statements, and its
        // object of functions is returned rather than exported.
        String code33 = "(function (global, factory) {\r\n"+ //
                "\ttypeof exports === 'object' && typeof module !== 'undefined' ? module.exports = factory() :\r\n"+ //
                "\ttypeof define === 'function' && define.amd ? define(factory) :\r\n"+ //
                "\t(global.validator = factory());\r\n"+ //
                "}(this, (function () { 'use strict';\r\n"+ //
                "\r\n"+ //
                "function isVAT(str, countryCode) {\r\n"+ //
                "  assertString(str);\r\n"+ //
                "  assertString(countryCode);\r\n"+ //
                "  if (countryCode in vatMatchers) {\r\n"+ //
                "    return vatMatchers[countryCode](str);\r\n"+ //
                "  }\r\n"+ //
                "  throw new Error(\"Invalid country code: '\".concat(countryCode, \"'\"));\r\n"+ //
                "}\r\n"+ //
                "\r\n"+ //
                "var version = '13.9.0';\r\n"+ //
                "var validator = {\r\n"+ //
                "  version: version,\r\n"+ //
                "  isVAT: isVAT\r\n"+ //
                "};\r\n"+ //
                "\r\n"+ //
                "return validator;\r\n"+ //
                "\r\n"+ //
                "})));";
        // Dynamic import whose awaited namespace is destructured, with one property renamed,
        // inside an immediately invoked async arrow function.
        code = "(async ()=>{\r\n" + //
                        "const {log30:myLog,getDept} = await import('imp_dept_rs') ;\r\n" + //
                        "log30();\r\n" + //
                        "})()";
        // Same dynamic import, but the awaited namespace is bound to one variable and a member is
        // called through it. Being the last assignment, this is the source parsed when no file is
        // found.
        code = "(async ()=>{\r\n" + //
                        "const aa = await import('imp_dept_rs') ;\r\n" + //
                        "aa.log30();\r\n" + //
                        "})()";

        // A local file path is tried. When the file exists, its UTF-8 content replaces whatever
        // inline sample code holds at that point.
        String path = "D:\\doc1\\JS_modules\\acorn_module_js.js";
        path = "D:\\doc1\\validator\\validator_url.js";
        if (Files.exists(Paths.get(path))) {
            code = new String (Files.readAllBytes(Paths.get(path)),StandardCharsets.UTF_8);
        }
       
        // Each progress line carries the wall-clock millisecond count, so the difference between
        // two consecutive prints gives how long the stage between them took.
        System.out.println("--init" + System.currentTimeMillis());

        // Comments found before selected tokens, keyed by the line each comment ends on. Two
        // comments ending on the same line leave only the later one in the map. Hashtable rejects
        // null keys and values, which never arise here because each key is computed and each
        // Comment is newly built.
        Map<Long, ImpExpVisitor.Comment> comments = new Hashtable<>();
        // The source is encoded to UTF-8 bytes and decoded again with the same charset, so
        // non-ASCII characters such as the zero-width spaces reach the lexer unchanged.
        InputStream stream = new ByteArrayInputStream(code.getBytes(StandardCharsets.UTF_8));
        JavaScriptLexer lexer = new JavaScriptLexer(CharStreams.fromStream(stream, StandardCharsets.UTF_8));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        // Declared outside the loop and reused as its index.
        int i = 0;
        System.out.println("-- start comments" + System.currentTimeMillis());

        // Forces the lexer to tokenise the whole input now. Without it, size() would count only
        // the tokens buffered so far and the loop would see none or part of the source.
        // getHiddenTokensToLeft also needs the buffered neighbours.
        tokens.fill();
        // collect the comments in front of selected tokens, keyed by the comment's last line
        for (i = 0; i < tokens.size(); i++) {
            // tNext stays null unless a token two positions ahead exists. It is used only to
            // extend the diagnostic text.
            Token t = tokens.get(i);
            Token tNext = null;
            int type = t.getType();

            // Only tokens whose lexer type is one of the four listed constants, and not one of the
            // two excluded ones, have their preceding comments collected. Every other token is
            // skipped.
            if (t.getType() != 122 && t.getType() != 123
                    && (t.getType() == 89 || t.getType() == 105 || type == 60 || type == 119)) {

                // ANTLR returns the off-channel tokens between this token and the previous
                // on-channel token, in source order, or null when there are none. That list can
                // hold both whitespace and comments, hence the null and empty checks and the type
                // filter below.
                List<Token> rightTokens = tokens.getHiddenTokensToLeft(i);
                if (rightTokens != null) {
                    if (rightTokens.size() > 0) {
                        // The bound keeps i + 2 inside the buffer. Near the end of the stream
                        // tNext remains null.
                        if (i < tokens.size() - 2) {
                            tNext = tokens.get(i + 2);
                        }
                        // Stays null until a comment is seen, so the suffix appended after the
                        // loop is added only when at least one comment preceded the token.
                        String out = null;

                        for (int j = 0; j < rightTokens.size(); j++) {

                            int c = rightTokens.get(j).getType();
                            // Drops the whitespace and line-terminator hidden tokens, keeping only
                            // tokens that ImpExpVisitor classes as comments.
                            if (ImpExpVisitor.isCommentType(c)) {
                                if (out == null) out = "";
                                Token tok = rightTokens.get(j);
                                // Builds human-readable diagnostic text: the comment's index among
                                // the hidden tokens, its channel, type and starting line, then its
                                // raw text.
                                out = out + "\n\t" + j + ":";
                                out = out + "\n\tChannel: " + tok.getChannel() + "  Type: " + tok.getType()
                                        + "   line - " + tok.getLine();
                                out = out + tok.getText();
                                // One Comment per comment token, holding its full text (including
                                // the comment markers), the line it starts on and the number of
                                // lines it spans.
                                ImpExpVisitor.Comment comment = new ImpExpVisitor.Comment();
                                comment.comment = tok.getText();
                                comment.startLine = tok.getLine();
                                comment.lines = comment.comment.lines().count();
                                long last = comment.startLine + comment.lines - 1;
                                comments.put(last, comment);

                            }
                        }
                        // Appends the triggering token's text, and the one two positions ahead
                        // when present, to the diagnostic text.
                        if (out != null) out = out + " "+ t.getText()+ (tNext == null ? "": tNext.getText());

                    }
                }

            }
        }
        System.out.println("-- end comments" + System.currentTimeMillis());
        // The parser reads the same, already filled token stream, so lexing is not repeated, and
        // the comment pass above has to finish before parsing begins.
        JavaScriptParser parser = new JavaScriptParser(tokens);

        System.out.println("-- end parsing" + System.currentTimeMillis());
        // program() is the grammar's top rule. The whole parse happens in this call, so its time
        // falls between the "end parsing" and "end visitor" prints.
        ParseTree tree = parser.program();
        ImpExpVisitor visitor = new ImpExpVisitor();

        // The walk must come before the toMap call below, which reads the visitor's imports,
        // exports, functions, classes and vars as they stand after the visit.
        Value val = visitor.visit(tree);
        System.out.println("-- end visitor" + System.currentTimeMillis());
        // Converts the raw parse tree into a nested map. It is serialised on its own, separately
        // from the metadata map.
        Map<String, Object> map0 = ImpExpVisitor.toMap(tree);

        // Gathers the visitor's five collections into one map, which is serialised to the JSON
        // that parseJSON consumes.
        Map<String, Object> map = ImpExpVisitor.toMap(visitor.imports, visitor.exports, visitor.functions,
                visitor.classes, visitor.vars);
        System.out.println("-- end ParseTree to Map" + System.currentTimeMillis());
        // Jackson writer with indented output. The same writer serves both maps.
        ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
        ow.writeValueAsString((Object) map0);
        // This JSON string is the only form in which the visitor's results reach AntlrAstParser.
        String json = ow.writeValueAsString((Object) map);
        System.out.println("-- end Map to String" + System.currentTimeMillis());
        // Empty output lists that parseJSON fills: exported items, imported items, unresolved
        // entries and required variables.
        List<ExpNode> exps = new ArrayList<ExpNode>();
        List<ExpNode> imps = new ArrayList<ExpNode>();
        List<ExpNode> notResolved = new ArrayList<ExpNode>();
        List<ExpNode> requiredVars = new ArrayList<ExpNode>(); 
        List<String> lines = new ArrayList<String>();
        // lines() removes the line terminators, so the platform separator is appended back to each
        // line. A source ending without a newline still gets one on its last line here.
        code.lines().forEach(a -> lines.add( a + System.lineSeparator()) );

        // Combines the visitor JSON with the comment map and the source lines, and places its
        // results into the four lists passed in.
        AntlrAstParser.parseJSON(json, exps, imps, notResolved, requiredVars, comments, lines);
        // Wraps the four filled lists in ModuleMetadata and then in AllMetadata, and renders that
        // wrapper with toJSONString(false).
        ModuleMetadata meta = new ModuleMetadata();
        meta.exports = exps;
        meta.imports = imps;
        meta.notResolved = notResolved;
        meta.requiredVars = requiredVars;
        ModuleMetadata.AllMetadata allmeta = new ModuleMetadata.AllMetadata();
        allmeta.metadata =meta;
        String donePretty = allmeta.toJSONString(false);

        System.out.println("-- end parseJSON" + System.currentTimeMillis());
        // The printed result is built from the export, import and unresolved lists. The
        // required-variable list is not passed to this call.
        String res = AntlrAstParser.toJsonMetadata(exps, imps, notResolved);
        System.out.println("-- end fnal transform" + System.currentTimeMillis());
        System.out.println(res);
    }
}
