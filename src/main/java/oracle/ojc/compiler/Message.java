/*
 * Holds each compiler diagnostic as a static ErrorInfo that pairs a number with template text,
 * plus a few plain String fragments. The ErrorInfo objects are built when the class initializes;
 * initializeMessages only records the Log. format fills a template's %n placeholders from String
 * arguments and returns a new ErrorInfo, leaving the shared template unchanged.
 */
package oracle.ojc.compiler;

import oracle.ojc.interfaces.*;

/**
 * The compiler's messages. Errors are numbered from 1, warnings from 200; the numbers are stable.
 * A text holds %1, %2, %3 where format puts the String arguments of parser.error/warning.
 * Free numbers for new errors: 25, 76..189; new warnings: 206 and up.
 */
public class Message
{
  /**
   * Set by initializeMessages and null before that call.
   */
  static Log log;

  /**
   * A short factory, so each constant below reads as a number plus its text.
   */
  private static ErrorInfo e(int number, String text) {
    return new ErrorInfo(number, text);
  }

  /** Records the log; the messages themselves are made by the static initializers. */
  public static void initializeMessages(Log log) {
    Message.log = log;
  }

  /**
   * A new ErrorInfo with the same number whose %1 %2 %3 are replaced by args; a placeholder
   * without an argument is dropped.
   */
  static ErrorInfo format(ErrorInfo info, String... args) {
    String text = info.getMessage();
    // The extra 32 chars leave room for argument text.
    StringBuilder sb = new StringBuilder(text.length() + 32);
    for (int i = 0, n = text.length(); i < n; i++) {
      char c = text.charAt(i);
      // Only %1 to %9 are placeholders. A '%' before any other character, or at the end of the
      // text, is copied as is.
      if (c == '%' && i + 1 < n && text.charAt(i + 1) >= '1' && text.charAt(i + 1) <= '9') {
        // ++i consumes the digit, and k is zero-based, so %1 reads args[0].
        int k = text.charAt(++i) - '1';
        // A missing or null argument drops its placeholder. Example: errorSyntax with no args
        // gives "syntax error: ", which the trim turns into "syntax error:".
        if (args != null && k < args.length && args[k] != null)
          sb.append(args[k]);
      } else {
        sb.append(c);
      }
    }
    // The number is kept. Dropping a middle placeholder leaves a double space, which replace
    // collapses. Example: "%1 has %2 access %3" with ("x", null, "y") gives "x has  access y",
    // which becomes "x has access y".
    return new ErrorInfo(info.getNumber(), sb.toString().trim().replace("  ", " "));
  }

  // Scanner and parser
  static ErrorInfo errorSyntax = e(1, "syntax error: %1");
  static ErrorInfo errorIllegalCharacter = e(2, "illegal character %1");
  static ErrorInfo errorUnterminatedString = e(3, "unterminated string or character literal");
  static ErrorInfo errorUnterminatedComment = e(4, "unterminated comment");
  static ErrorInfo errorNumberTooLarge = e(5, "number too large: %1");
  static ErrorInfo errorIllegalEscape = e(6, "illegal escape sequence %1");
  // Names, methods, statements
  static ErrorInfo errorUndefinedVariable = e(7, "undefined variable %1");
  static ErrorInfo errorUndefinedClass = e(8, "undefined class %1");
  static ErrorInfo errorNoMethodFound = e(9, "method %1 not found in %2");
  static ErrorInfo errorAmbiguousMethod = e(10, "ambiguous method call: %1 and %2 both match");
  static ErrorInfo errorMissingReturn = e(11, "missing return statement");
  static ErrorInfo errorUnreachable = e(12, "statement not reachable");
  /**
   * One argument, the variable's name, e.g. "variable n might not have been initialized".
   */
  static ErrorInfo errorNotInitialized = e(13, "variable %1 might not have been initialized");
  static ErrorInfo errorUncaughtException = e(14, "exception %1 must be caught or declared to be thrown");
  static ErrorInfo errorBreakOutsideLoop = e(15, "break outside switch or loop");
  static ErrorInfo errorContinueOutsideLoop = e(16, "continue outside loop");
  static ErrorInfo errorUndefinedLabel = e(17, "undefined label %1");
  /**
   * LabeledStatement passes a repeated label's text here, giving "variable L is already defined".
   */
  static ErrorInfo errorDuplicateVariable = e(18, "variable %1 is already defined");
  static ErrorInfo errorDuplicateMethod = e(19, "method %1 is already defined");
  /**
   * LocalClassStatement passes the local class's identifier here.
   */
  static ErrorInfo errorDuplicateClass = e(20, "class %1 is already defined");
  static ErrorInfo errorDuplicateField = e(21, "field %1 is already defined");
  static ErrorInfo errorReturnValueMissing = e(22, "return value missing");
  static ErrorInfo errorReturnValueNotAllowed = e(23, "cannot return a value from a method whose result type is void");
  static ErrorInfo errorIllegalModifier = e(24, "illegal modifier %1");
  static ErrorInfo errorMethodNotImplemented = e(26, "abstract method %1 is not implemented in %2");
  static ErrorInfo errorNonStaticFromStatic = e(27, "non-static %1 cannot be referenced from a static context");
  static ErrorInfo errorCannotInherit = e(28, "cannot inherit from final %1");
  /**
   * Two arguments, e.g. ("generics", "1.5") gives "generics needs source version 1.5 or later".
   */
  static ErrorInfo errorSourceVersion = e(29, "%1 needs source version %2 or later");
  static ErrorInfo errorTypeArgumentsCount = e(30, "wrong number of type arguments for %1");
  // Driver and command line
  static ErrorInfo errorCannotReadFile = e(31, "cannot read file %1");
  static ErrorInfo errorCannotWriteFile = e(32, "cannot write file %1");
  static ErrorInfo errorUnknownOption = e(33, "unknown option %1");
  static ErrorInfo errorFeatureNotAvailable = e(34, "option %1 is not available in this compiler");
  /**
   * The text uses %2 before %1, and placeholders are filled by index, not by position. So ("-x",
   * "7") gives "invalid value 7 for option -x".
   */
  static ErrorInfo errorInvalidOptionValue = e(35, "invalid value %2 for option %1");
  static ErrorInfo errorNoSourceFiles = e(36, "no source files");
  // Statements, expressions and declarations
  static ErrorInfo errorDuplicateCaseLabel = e(37, "duplicate case label %1");
  static ErrorInfo errorNotFinal = e(38, "%1 must be final to be used in an inner class");
  static ErrorInfo errorNeverThrown = e(39, "%1 is never thrown in the try");
  static ErrorInfo errorAbstractInstantiation = e(40, "%1 is abstract and cannot be instantiated");
  /**
   * Example: ("f", "private", "in A") gives "f has private access in A".
   */
  static ErrorInfo errorAccessError = e(41, "%1 has %2 access %3");
  static ErrorInfo errorArrayRequired = e(42, "array required, but %1 found");
  static ErrorInfo errorBoundedWildcardInArrayCreation = e(43, "array creation with a bounded wildcard type");
  static ErrorInfo errorCannotCompare = e(44, "inconvertible types %1 and %2");
  static ErrorInfo errorConstantRequired = e(45, "constant expression required");
  static ErrorInfo errorDifferentKindRequired = e(46, "%1 required, but %2 found");
  static ErrorInfo errorDirectoryAccessError = e(47, "package %1 not found");
  static ErrorInfo errorDoubleImport = e(48, "%1 is already imported by a single-type import");
  static ErrorInfo errorFinalCannotBeAssigned = e(49, "cannot assign a value to final %1");
  static ErrorInfo errorIllegalQualifier = e(50, "illegal qualifier for %1");
  static ErrorInfo errorIllegalQualifierNotInner = e(51, "illegal qualifier: %1 is not an enclosing class");
  static ErrorInfo errorIllegalTypeParameterOperator = e(52, "illegal operation on a type parameter: %1");
  static ErrorInfo errorNoTypeParametersAllowed = e(53, "type arguments not allowed here: %1");
  /**
   * checkBoolean uses this for a non-boolean condition, e.g. "incompatible types: int cannot be
   * converted to boolean".
   */
  static ErrorInfo errorIncompatibleTypes = e(54, "incompatible types: %1 cannot be converted to %2");
  static ErrorInfo errorLossOfPrecision = e(55, "possible loss of precision: %1 to %2");
  static ErrorInfo errorNoSuperclass = e(56, "class has no superclass");
  static ErrorInfo errorNotAnExpressionStatement = e(57, "not a statement");
  static ErrorInfo errorNotFound = e(58, "cannot find %1 %2");
  static ErrorInfo errorNotPublic = e(59, "%1 is not public in %2 and cannot be accessed from outside its package");
  static ErrorInfo errorNullDeref = e(60, "null cannot be dereferenced");
  static ErrorInfo errorObjectOrArrayRequired = e(61, "class or array type required, but %1 found");
  static ErrorInfo errorObjectRequired = e(62, "object required, but %1 found");
  /**
   * checkBoolean passes the operator's toString() and the operand's type name.
   */
  static ErrorInfo errorOperatorNotApplicable = e(63, "operator %1 cannot be applied to %2");
  /**
   * LabelStatement passes "default", giving "orphaned default".
   */
  static ErrorInfo errorOrphanedSymbol = e(64, "orphaned %1");
  static ErrorInfo errorQualifiedEnumCaseLabel = e(65, "an enum case label must be the unqualified name of a constant");
  static ErrorInfo errorSelfMethodNotAllowed = e(66, "call to %1 must be the first statement in a constructor");
  static ErrorInfo errorTypeNotAllowed = e(67, "type %1 not allowed here");
  static ErrorInfo errorTypeParameterOutOfBounds = e(68, "type argument %1 is not within its bounds");
  static ErrorInfo errorUndefinedThis = e(69, "no enclosing instance of %1 in scope");
  static ErrorInfo errorOverrideFinal = e(70, "%1 cannot override %2; overridden method is final");
  /**
   * %3 names the method that is static, so one text covers both overriding directions.
   */
  static ErrorInfo errorOverrideStatic = e(71, "%1 cannot override %2; %3 method is static");
  static ErrorInfo errorOverrideAccess = e(72, "%1 cannot override %2; attempting to assign weaker access privileges; was %3");
  static ErrorInfo errorOverrideReturn = e(73, "%1 cannot override %2; return type %3 is not compatible with %4");
  /**
   * %3 is the exception the overridden method does not declare.
   */
  static ErrorInfo errorOverrideThrows = e(74, "%1 cannot override %2; overridden method does not throw %3");
  static ErrorInfo errorAmbiguousClass = e(75, "reference to %1 is ambiguous: both %2 and %3 match");
  // Class file limits
  static ErrorInfo errorCodeTooLarge = e(190, "code too large in %1");
  static ErrorInfo errorStringTooLong = e(191, "constant string too long in %1");

  // Warnings
  public static ErrorInfo warningIsDeprecated = e(200, "%1 has been deprecated");
  static ErrorInfo warningDuplicateImport = e(201, "duplicate import of %1");
  /**
   * Has no placeholder; LabelStatement passes no arguments.
   */
  static ErrorInfo warningFallThrough = e(202, "possible fall-through into case");
  static ErrorInfo warningSelfAssignment = e(203, "self-assignment of %1");
  static ErrorInfo warningUnchecked = e(204, "unchecked %1");
  /**
   * Tied to flag 0x20, which LocalVariableStatement sets on each declared local.
   */
  static ErrorInfo warningUnusedLocal = e(205, "local variable %1 is never used");

  // Fragments
  static String andString = "and";
  static String classString = "class";
  static String errorString = "error";
  static String inString = "in";
  static String valueString = "value";
  static String variableString = "variable";
  static String warningString = "warning";
}
