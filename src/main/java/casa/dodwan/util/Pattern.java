/*
 * Matches strings against wildcard patterns by rewriting them as anchored regular expressions. '*'
 * becomes '.*', '?' becomes '.', regex metacharacters are escaped, and the whole string must
 * match. main runs a table of self-checks through test and prints SUCCESS or the first failing
 * case.
 */
package casa.dodwan.util;

public class Pattern {

  public static void main(String[] args) {
    try {
      test();
      System.out.println("SUCCESS");
    }
    catch(Exception e) {
      System.out.println(e);
    }
  }

  public static boolean matches(String pattern, String s) {
    return (regexMatches(pattern, s));
  }

  /**
   * Translates a wildcard pattern ('*' and '?') into a regular expression
   * and matches it against the given string.
   */
  private static boolean regexMatches(String enPattern, String s) {
    StringBuffer re = new StringBuffer(enPattern);
    StringBuffer transform = new StringBuffer();

    transform.append('^');

    // For example, 'a?.txt*' becomes '^a.\.txt.*$', which matches 'ab.txt1' but not 'abxtxt'.
    for(int i = 0; i < re.length(); i++) {
      switch(re.charAt(i)) {
      case '*': transform.append(".*");
                break;
      case '?': transform.append(".");
                break;
      case '{':
      case '}':
      case '|':
      case '(':
      case ')':
      case '.':
      case '[':
      case ']':
      case '+':
      case '^':
      case '$':
      // A backslash is escaped like the other metacharacters, so the pattern has no escape syntax
      // of its own: 'a\*' matches 'a\' followed by anything, not a literal '*'.
      case '\\': transform.append("\\" + re.charAt(i));
                break;
      default: transform.append(re.charAt(i));
               break;
      }
    }

    transform.append('$');
    return (java.util.regex.Pattern.matches(new String(transform), s));
  }

  private static void test()
    throws Exception {
    test("abc",   "abc",     true);
    test("abc",   "123",     false);

    test("*",     "abc",     true);
    test("a*",    "abc",     true);
    test("*b*",   "abc",     true);
    test("*b*",   "123",     false);
    test("*b*",   "ab",      true);
    test("*a*",   "ab",      true);
    test("*c",    "abc",     true);
    test("*d",    "abc",     false);
    test("a*b",   "ab",      true);

    test("??c",   "abc",     true);
    test("??c",   "123",     false);

    test("???",   "123",     true);
    test("???",   "1234",    false);
    test("????",  "123",     false);

    test("??*",   "1",       false);
    test("??*",   "12",      true);
    test("??*",   "123",     true);

    test("?*?",   "1",       false);
    test("?*?",   "12",      true);
    test("?*?",   "123",     true);

    test("*??",   "1",       false);
    test("*??",   "12",      true);
    test("*??",   "123",     true);

    char[] chars = new char[] { '.', '/', '|', '(', ')', '{', '}' };

    for(int i = 0; i < chars.length; i++) {
      test("*",      "toto" + chars[i] + "titi",   true);
      test("*" + chars[i] + "*",      "toto" + chars[i] + "titi",   true);
      // The pattern needs the separator twice, but the candidate holds it only once, so this case
      // must fail.
      test("*" + chars[i] + "*" + chars[i] + "*",      "toto" + chars[i] + "titi",   false);
    }
  }

  private static void test(String test,
                           String candidate,
                           boolean expected)
    throws Exception {
    boolean result = matches(test,candidate);

    // The first mismatch throws, which ends the run, and main prints that failure instead of
    // SUCCESS.
    if (result != expected) {
      throw new Exception("Test failed: " + test + ", " + candidate + ": was '" +
                          result + "' (should be '" + expected + "')");
    }
  }
}
