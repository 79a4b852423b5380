package oracle.ojc.compiler;

import java.math.BigInteger;
import java.util.*;

/** Splits a source into parallel token arrays; keyword and operator texts are interned (compared with ==). */
public class Scanner
{
  static final int EOF = 0, ID = 1, INT = 2, LONG = 3, FLOAT = 4, DOUBLE = 5, CHAR = 6, STRING = 7,
    OP = 8;

  private static final String[] KEYWORDS = {"abstract", "assert", "boolean", "break", "byte", "case",
    "catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum",
    "extends", "final", "finally", "float", "for", "goto", "if", "implements", "import",
    "instanceof", "int", "interface", "long", "native", "new", "package", "private", "protected",
    "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this",
    "throw", "throws", "transient", "try", "void", "volatile", "while", "true", "false", "null"};
  private static final String[] OPERATORS = {">>>=", "<<=", ">>=", ">>>", "...", "==", "<=", ">=",
    "!=", "&&", "||", "++", "--", "+=", "-=", "*=", "/=", "&=", "|=", "^=", "%=", "<<", ">>", "(",
    ")", "{", "}", "[", "]", ";", ",", ".", "@", "=", ">", "<", "!", "~", "?", ":", "+", "-", "*",
    "/", "&", "|", "^", "%"};
  private static final HashMap<String, String> keywords = new HashMap<String, String>();
  private static final HashMap<String, String> operators = new HashMap<String, String>();
  static {
    for (String k : KEYWORDS)
      keywords.put(k, k);
    for (String o : OPERATORS)
      operators.put(o, o);
  }
  /**
   * 2^31 and 2^63 are the largest decimal int and long literal magnitudes, legal only as the
   * operand of unary minus.
   */
  private static final BigInteger TWO31 = BigInteger.ONE.shiftLeft(31), TWO63 = BigInteger.ONE.shiftLeft(63);

  // Token arrays. boundary: 2147483648 / 9223372036854775808L (legal only after -); deprecated: after a javadoc @deprecated.
  int count;
  /**
   * Parallel arrays indexed by token number; add grows all four together, doubling from 256.
   */
  int[] kind = new int[256];
  int[] pos = new int[256];
  String[] text = new String[256];
  Object[] value = new Object[256];
  BitSet boundary = new BitSet();
  BitSet deprecated = new BitSet();
  BitSet lexicalError = new BitSet();  // tokens with a lexical error (syntax errors next to them are not reported)
  private ArrayList errors = new ArrayList();
  private int reported;

  private Parser parser;
  private char[] buf;      // source with unicode escapes translated
  private int[] map;       // buf index -> original index, null when nothing was translated
  private int len, p, line = 1, lineStart;
  private boolean sawDeprecated;
  private final boolean enumKeyword, assertKeyword;

  public static int positionToLine(int pos) {
    return pos >>> 12;
  }

  static int positionToColumn(int pos) {
    return pos & 0xfff;
  }

  Scanner(Parser parser, char[] source) {
    this.parser = parser;
    int v = parser.options == null ? 0 : parser.options.sourceJDKVersion;
    enumKeyword = v == 0 || v >= 150;
    assertKeyword = v == 0 || v >= 140;
    translateUnicode(source, source.length);
    scanAll();
  }

  /**
   * Maps a buf index back to the untranslated source, so columns count escape text as written.
   */
  private int orig(int i) {
    return map == null ? i : map[i];
  }

  private int position(int i) {
    // Columns past 4095 are clamped so they never spill into the line bits.
    int col = orig(i) - orig(lineStart) + 1;
    return (line << 12) | Math.min(col, 4095);
  }

  /**
   * Without any backslash-u pair the source is used as is and map stays null.
   */
  private void translateUnicode(char[] s, int n) {
    int i = 0;
    for (; i < n - 1; i++)
      if (s[i] == '\\' && s[i + 1] == 'u')
        break;
    if (i >= n - 1) {
      buf = s;
      len = n;
      return;
    }
    buf = new char[n];
    // One extra entry so that the end index len also maps back.
    map = new int[n + 1];
    int j = 0, slashes = 0, rawLine = 1, rawLineStart = 0;
    for (i = 0; i < n; ) {
      char c = s[i];
      // A CR ends a line only when no LF follows, so CRLF counts once. Lines are counted from the
      // raw text because scanning has not started yet.
      if (c == '\n' || c == '\r' && (i + 1 >= n || s[i + 1] != '\n')) {
        rawLine++;
        rawLineStart = i + 1;
      }
      // A backslash starts an escape only after an even number of backslashes, so a doubled
      // backslash before u stays literal. Any number of u letters may follow.
      if (c == '\\' && (slashes & 1) == 0 && i + 1 < n && s[i + 1] == 'u') {
        int k = i + 1;
        while (k < n && s[k] == 'u')
          k++;
        int val = 0, d = 0;
        for (; d < 4 && k + d < n; d++) {
          int h = Character.digit(s[k + d], 16);
          if (h < 0)
            break;
          val = val * 16 + h;
        }
        // With fewer than four hex digits the backslash is kept as an ordinary character and
        // scanning resumes at the u.
        if (d < 4) {
          error(Message.errorIllegalEscape, (rawLine << 12) | Math.min(i - rawLineStart + 1, 4095), "\\u");
          map[j] = i;
          buf[j++] = c;
          i++;
          slashes = 1;
          continue;
        }
        map[j] = i;
        buf[j++] = (char) val;
        i = k + 4;
        slashes = 0;
        continue;
      }
      slashes = c == '\\' ? slashes + 1 : 0;
      map[j] = i;
      buf[j++] = c;
      i++;
    }
    map[j] = n;
    len = j;
  }

  private void error(oracle.ojc.interfaces.ErrorInfo msg, int position, String... args) {
    // Errors are keyed by the index of the next token, so reportErrors can release them as the
    // parser advances.
    lexicalError.set(count);
    errors.add(new Object[] {new Integer(count), msg, new Integer(position), args});
  }

  private void errorAt(oracle.ojc.interfaces.ErrorInfo msg, int i, String... args) {
    error(msg, position(i), args);
  }

  /** Reports the lexical errors found before token index upTo (all when upTo < 0), in order. */
  void reportErrors(int upTo) {
    // Errors are stored in token order, so stopping at the first one past upTo leaves the later
    // ones for a later call.
    while (reported < errors.size()) {
      Object[] e = (Object[]) errors.get(reported);
      if (upTo >= 0 && ((Integer) e[0]).intValue() > upTo)
        return;
      reported++;
      parser.error((oracle.ojc.interfaces.ErrorInfo) e[1], ((Integer) e[2]).intValue(), false, (String[]) e[3]);
    }
  }

  private void add(int k, int at, String t, Object v) {
    if (count == kind.length) {
      int n = count * 2;
      kind = Arrays.copyOf(kind, n);
      pos = Arrays.copyOf(pos, n);
      text = Arrays.copyOf(text, n);
      value = Arrays.copyOf(value, n);
    }
    // A pending @deprecated marks only the next token added.
    if (sawDeprecated) {
      deprecated.set(count);
      sawDeprecated = false;
    }
    kind[count] = k;
    pos[count] = position(at);
    text[count] = t;
    value[count++] = v;
  }

  private char peek(int i) {
    return i < len ? buf[i] : '\0';
  }

  private void newLine() {
    line++;
    lineStart = p;
  }

  private void scanAll() {
    while (true) {
      if (p >= len) {
        // The EOF token is placed at the last character, or at 0 for an empty source.
        add(EOF, len > 0 ? len - 1 : 0, null, null);
        return;
      }
      // A 0x1a character is whitespace only as the very last character; anywhere else it ends in
      // the illegal-character error.
      char c = buf[p];
      if (c == '\n') {
        p++;
        newLine();
      }
      else if (c == '\r') {
        p++;
        if (peek(p) == '\n')
          p++;
        newLine();
      }
      else if (c == ' ' || c == '\t' || c == '\f' || (c == 0x1a && p == len - 1))
        p++;
      else if (c == '/' && peek(p + 1) == '/') {
        while (p < len && buf[p] != '\n' && buf[p] != '\r')
          p++;
      }
      else if (c == '/' && peek(p + 1) == '*')
        scanComment();
      else if (Character.isJavaIdentifierStart(c))
        scanIdentifier();
      else if (c >= '0' && c <= '9' || c == '.' && peek(p + 1) >= '0' && peek(p + 1) <= '9')
        scanNumber();
      else if (c == '"')
        scanString();
      else if (c == '\'')
        scanChar();
      else {
        String op = null;
        // Longest match first, up to four characters, so ">>>=" wins over ">>>" and ">>".
        for (int l = Math.min(4, len - p); l > 0 && op == null; l--)
          op = operators.get(new String(buf, p, l));
        if (op == null) {
          // An unknown character is reported and skipped alone, so scanning goes on.
          errorAt(Message.errorIllegalCharacter, p, String.valueOf(c));
          p++;
        }
        else {
          add(OP, p, op, null);
          p += op.length();
        }
      }
    }
  }

  private void scanComment() {
    int start = p, startLine = line, startLineStart = lineStart;
    boolean doc = peek(p + 2) == '*' && peek(p + 3) != '/';
    p += 2;
    while (true) {
      if (p >= len) {
        // The error belongs at the comment's start, so that line is restored for position() and
        // then put back.
        int l = line, ls = lineStart;
        line = startLine;
        lineStart = startLineStart;
        errorAt(Message.errorUnterminatedComment, start);
        line = l;
        lineStart = ls;
        return;
      }
      char c = buf[p];
      if (c == '*' && peek(p + 1) == '/') {
        p += 2;
        break;
      }
      p++;
      // Line ends inside the comment still advance the line count for later tokens.
      if (c == '\n' || c == '\r' && peek(p) != '\n')
        newLine();
    }
    if (doc && new String(buf, start, p - start).indexOf("@deprecated") >= 0)
      sawDeprecated = true;
  }

  private void scanIdentifier() {
    int start = p;
    // 0x1a passes isJavaIdentifierPart, so it is stopped explicitly.
    while (p < len && Character.isJavaIdentifierPart(buf[p]) && buf[p] != 0x1a)
      p++;
    String s = new String(buf, start, p - start);
    String k = keywords.get(s);
    // Keyword texts come from the literal array and are interned, so == works. enum and assert
    // stay identifiers for older source versions.
    if (k != null && (k != "enum" || enumKeyword) && (k != "assert" || assertKeyword))
      add(OP, start, k, null);
    else
      add(ID, start, null, Identifier.getIdentifier(s));
  }

  private static boolean isDigit(char c, int radix) {
    // Excludes non-ASCII digits that Character.digit accepts.
    return Character.digit(c, radix) >= 0 && c < 128;
  }

  private void skipDigits(int radix) {
    while (isDigit(peek(p), radix))
      p++;
  }

  private void scanNumber() {
    // e0 lets numberError keep only the first error of this literal.
    int start = p, e0 = errors.size();
    boolean hex = buf[p] == '0' && (peek(p + 1) == 'x' || peek(p + 1) == 'X');
    boolean fp = false;
    int radix = hex ? 16 : 10;
    if (hex)
      p += 2;
    int digitsStart = p;
    skipDigits(radix);
    // A dot followed by ".." begins an ellipsis, so "1..." gives 1 and then "...".
    if (peek(p) == '.' && (hex || !(peek(p + 1) == '.' && peek(p + 2) == '.'))) {
      fp = true;
      p++;
      skipDigits(radix);
    }
    // Hex floats take a p exponent and decimal ones an e; or-ing 0x20 lowercases an ASCII letter.
    if ((peek(p) | 0x20) == (hex ? 'p' : 'e')) {  // exponent
      fp = true;
      p++;
      if (peek(p) == '+' || peek(p) == '-')
        p++;
      if (!hex && !isDigit(peek(p), 10))
        numberError(e0, Message.errorSyntax, start, "malformed number " + new String(buf, start, p - start));
      skipDigits(10);
    }
    char suffix = Character.toLowerCase(peek(p));
    if (suffix == 'f' || suffix == 'd') {
      fp = true;
      p++;
    }
    else if (suffix == 'l')
      p++;
    String s = new String(buf, start, p - start);
    // Letters or digits right after a literal make it malformed; they are swallowed and a zero
    // token is still added so parsing can go on.
    if (Character.isJavaIdentifierPart(peek(p)) && peek(p) != 0x1a) {
      while (p < len && Character.isJavaIdentifierPart(buf[p]))
        p++;
      numberError(e0, Message.errorSyntax, start, "malformed number " + new String(buf, start, p - start));
      add(fp ? DOUBLE : INT, start, null, fp ? (Object) new Double(0) : new Long(0));
      return;
    }
    if (fp) {
      double d = 0;
      try {
        d = suffix == 'f' ? Float.parseFloat(s) : Double.parseDouble(s);
      }
      catch (NumberFormatException e) {
        numberError(e0, Message.errorSyntax, start, "malformed number " + s);
      }
      // A nonzero literal that parses to 0 has underflowed and is reported like an overflow.
      if (Double.isInfinite(d) || d == 0 && !isZeroLiteral(s))
        numberError(e0, Message.errorNumberTooLarge, start, s);
      if (suffix == 'f')
        add(FLOAT, start, null, new Float((float) d));
      else
        add(DOUBLE, start, null, new Double(d));
      return;
    }
    int end = suffix == 'l' ? p - 1 : p;
    // A leading 0 with more digits means octal, e.g. "017" is 15; a lone "0" or "0L" stays
    // decimal.
    if (!hex && end - start > 1 && buf[start] == '0') {
      radix = 8;
      digitsStart = start + 1;
    }
    BigInteger v = BigInteger.ZERO;
    if (end > digitsStart) {
      try {
        v = new BigInteger(new String(buf, digitsStart, end - digitsStart), radix);
      }
      catch (NumberFormatException e) {
        numberError(e0, Message.errorSyntax, start, "malformed number " + s);
      }
    }
    else if (hex)
      numberError(e0, Message.errorSyntax, start, "malformed number " + s);
    boolean isLong = suffix == 'l';
    boolean bound = false;
    // A decimal literal may equal 2^31 or 2^63 only as a boundary token; hex and octal may use all
    // 32 or 64 bits, e.g. 0xFFFFFFFF is -1.
    if (radix == 10) {
      int c = v.compareTo(isLong ? TWO63 : TWO31);
      bound = c == 0;
      if (c > 0)
        numberError(e0, Message.errorNumberTooLarge, start, s);
    }
    else if (v.bitLength() > (isLong ? 64 : 32))
      numberError(e0, Message.errorNumberTooLarge, start, s);
    if (bound)
      boundary.set(count);
    // Wrapping turns 2147483648 into Integer.MIN_VALUE, the value its negation must produce; INT
    // values are held in a Long.
    if (isLong)
      add(LONG, start, null, new Long(v.longValue()));
    else
      add(INT, start, null, new Long(v.intValue()));
  }

  /** One error per number literal. */
  private void numberError(int e0, oracle.ojc.interfaces.ErrorInfo msg, int i, String arg) {
    if (errors.size() == e0)
      errorAt(msg, i, arg);
  }

  /**
   * True when every digit before an exponent or suffix is 0 or a dot, e.g. "0.0e5" and "0x0p9",
   * but not "1e-400".
   */
  private static boolean isZeroLiteral(String s) {
    String t = s.toLowerCase();
    boolean hex = t.startsWith("0x");
    for (int i = hex ? 2 : 0; i < t.length(); i++) {
      char c = t.charAt(i);
      if (hex ? c == 'p' : c == 'e' || c == 'f' || c == 'd')
        return true;
      if (c != '0' && c != '.')
        return false;
    }
    return true;
  }

  /** Reads one character of a char or string literal; -1 at a line end or end of file. */
  private int literalChar() {
    if (p >= len || buf[p] == '\n' || buf[p] == '\r')
      return -1;
    char c = buf[p++];
    if (c != '\\')
      return c;
    char e = peek(p);
    switch (e) {
      case 'b': p++; return '\b';
      case 't': p++; return '\t';
      case 'n': p++; return '\n';
      case 'f': p++; return '\f';
      case 'r': p++; return '\r';
      case '"': p++; return '"';
      case '\'': p++; return '\'';
      case '\\': p++; return '\\';
    }
    if (e >= '0' && e <= '7') {
      // An octal escape starting with 0-3 takes up to three digits, otherwise two, so the value
      // stays at most 255: "\477" reads \47 and then the character 7.
      int v = 0, max = e <= '3' ? 3 : 2;
      for (int i = 0; i < max && peek(p) >= '0' && peek(p) <= '7'; i++)
        v = v * 8 + (buf[p++] - '0');
      return v;
    }
    // An unknown escape yields its letter so scanning continues; a line end after the backslash is
    // left for the caller's terminator check.
    if (e != 'u')  // a bad unicode escape was reported already
      errorAt(Message.errorIllegalEscape, p - 1, "\\" + e);
    if (p < len && e != '\n' && e != '\r')
      p++;
    return e;
  }

  private void scanString() {
    int start = p++;
    StringBuilder sb = new StringBuilder();
    while (peek(p) != '"' || p >= len) {
      int c = literalChar();
      if (c < 0) {
        errorAt(Message.errorUnterminatedString, start);
        break;
      }
      sb.append((char) c);
    }
    // The closing quote is consumed only when present; an unterminated string stops at the line
    // end.
    if (peek(p) == '"' && p < len)
      p++;
    char[] chars = new char[sb.length()];
    sb.getChars(0, chars.length, chars, 0);
    add(STRING, start, null, chars);
  }

  private void scanChar() {
    int start = p++;
    int c = 0;
    // An empty literal gets the value 0, and its second quote is consumed below.
    if (peek(p) == '\'' && p < len)
      errorAt(Message.errorSyntax, start, "empty character literal");
    else {
      c = literalChar();
      if (c < 0 || peek(p) != '\'') {
        errorAt(Message.errorUnterminatedString, start);
        // Recovery skips to a quote, a line end or a semicolon; only a quote that is found gets
        // consumed.
        while (p < len && buf[p] != '\'' && buf[p] != '\n' && buf[p] != '\r' && buf[p] != ';')
          p++;
        if (peek(p) != '\'') {
          // c is -1 at a line end and is stored as 0.
          add(CHAR, start, null, new Character((char) Math.max(c, 0)));
          return;
        }
      }
    }
    p++;
    add(CHAR, start, null, new Character((char) c));
  }
}
