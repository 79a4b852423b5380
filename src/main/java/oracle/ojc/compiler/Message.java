package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

public class Message
{
  public static ErrorInfo warningIsDeprecated;

  public static void initializeMessages(Log log) {
  }

  static ErrorInfo errorAbstractInstantiation;

  static ErrorInfo errorAccessError;

  static ErrorInfo errorArrayRequired;

  static ErrorInfo errorBoundedWildcardInArrayCreation;

  static ErrorInfo errorCannotCompare;

  static ErrorInfo errorConstantRequired;

  static ErrorInfo errorDifferentKindRequired;

  static ErrorInfo errorDirectoryAccessError;

  static ErrorInfo errorDoubleImport;

  static ErrorInfo errorFinalCannotBeAssigned;

  static ErrorInfo errorIllegalQualifier;

  static ErrorInfo errorIllegalQualifierNotInner;

  static ErrorInfo errorIllegalTypeParameterOperator;

  static ErrorInfo errorNoTypeParametersAllowed;

  static ErrorInfo errorIncompatibleTypes;

  static ErrorInfo errorLossOfPrecision;

  static ErrorInfo errorNoSuperclass;

  static ErrorInfo errorNotAnExpressionStatement;

  static ErrorInfo errorNotFound;

  static ErrorInfo errorNotPublic;

  static ErrorInfo errorNullDeref;

  static ErrorInfo errorObjectOrArrayRequired;

  static ErrorInfo errorObjectRequired;

  static ErrorInfo errorOperatorNotApplicable;

  static ErrorInfo errorOrphanedSymbol;

  static ErrorInfo errorQualifiedEnumCaseLabel;

  static ErrorInfo errorSelfMethodNotAllowed;

  static ErrorInfo errorTypeNotAllowed;

  static ErrorInfo errorTypeParameterOutOfBounds;

  static ErrorInfo errorUndefinedThis;

  static ErrorInfo warningDuplicateImport;

  static ErrorInfo warningFallThrough;

  static ErrorInfo warningSelfAssignment;

  static String andString;

  static String classString;

  static String errorString;

  static String inString;

  static String valueString;

  static String variableString;

  static String warningString;
}
