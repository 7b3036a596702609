/*
 * Scans a VBScript source once, left to right, into a Vector of VBParser.Token values, each tagged
 * with its 1-based source line. Newlines become EOL tokens. Other whitespace, comments and
 * underscore line continuations give no token. String literals are rewritten as JavaScript
 * literals, #...# dates as a new Date expression, and &O octal numbers as decimal. The scan always
 * ends with one EOF token.
 */
package fendato.report.vbscript.parser;

import java.util.Vector;

/**
 * VBLexer splits a VBScript into the tokens VBParser reads. Comments and
 * line continuations are dropped; a string literal is given as a
 * JavaScript string literal.
 */
public class VBLexer implements VBParserTokenTypes {
   /**
    * Create a lexer of a script.
    */
   public VBLexer(String src) {
      this.src = src;
   }

   /**
    * Get the tokens of the script, ending with an EOF token.
    */
   public Vector tokenize() {
      Vector tokens = new Vector();
      int line = 1;
      int i = 0;
      int n = src.length();

      while(i < n) {
         char c = src.charAt(i);

         if(c == '\n') {
            tokens.add(new VBParser.Token(EOL, "\n", line++));
            i++;
         }
         else if(Character.isWhitespace(c)) {
            i++;
         }
         else if(c == '_' && restOfLineBlank(i + 1)) {
            // line continuation
            i = src.indexOf('\n', i);
            // With no newline after the underscore, indexOf gives -1 and the scan ends. Otherwise
            // it resumes past the newline without an EOL token, so the statement joins the next
            // line while line still counts the skipped newline.
            i = i < 0 ? n : i + 1;
            line++;
         }
         else if(c == '\'' || startsWordAt(i, "rem")) {
            // Stops at the newline, not past it, so the next step still emits the EOL that ends
            // the statement.
            while(i < n && src.charAt(i) != '\n') {
               i++;
            }
         }
         else if(c == '"') {
            StringBuilder sb = new StringBuilder("\"");
            i++;

            while(i < n) {
               char ch = src.charAt(i);

               // A doubled quote is VBScript's escaped quote and becomes \", and a backslash is
               // doubled because JavaScript reads it as an escape; e.g. "a""b\c" becomes
               // "a\"b\\c". A literal with no closing quote runs to the end of the script and is
               // still closed.
               if(ch == '"' && i + 1 < n && src.charAt(i + 1) == '"') {
                  sb.append("\\\"");
                  i += 2;
               }
               else if(ch == '"') {
                  i++;
                  break;
               }
               else {
                  sb.append(ch == '\\' ? "\\\\" : String.valueOf(ch));
                  i++;
               }
            }

            tokens.add(new VBParser.Token(QUOTED_STRING, sb.append('"').toString(), line));
         }
         else if(c == '#') {
            // The text between the hashes goes to the Date constructor unchanged. With no closing
            // hash the rest of the script is taken, and i becomes n + 1, which ends the loop.
            int end = src.indexOf('#', i + 1);
            end = end < 0 ? n : end;
            tokens.add(new VBParser.Token(NUM, "new Date(\"" + src.substring(i + 1, end) + "\")",
                                          line));
            i = end + 1;
         }
         else if(c == '&' && i + 1 < n && "hHoO".indexOf(src.charAt(i + 1)) >= 0 &&
            i + 2 < n && Character.isLetterOrDigit(src.charAt(i + 2)) &&
            ("hH".indexOf(src.charAt(i + 1)) >= 0 || Character.digit(src.charAt(i + 2), 8) >= 0))
         {
            // Only &H, or &O followed by an octal digit, gets here; any other & becomes CONCAT.
            // Hex keeps its letters and digits as &h text, while octal is converted, e.g. &O17
            // gives NUM "15".
            boolean hex = Character.toLowerCase(src.charAt(i + 1)) == 'h';
            int j = i + 2;

            while(j < n && (hex ? Character.isLetterOrDigit(src.charAt(j)) :
               Character.digit(src.charAt(j), 8) >= 0))
            {
               j++;
            }

            String digits = src.substring(i + 2, j);
            tokens.add(hex ? new VBParser.Token(HEX_NUM, "&h" + digits, line) :
               new VBParser.Token(NUM, "" + Long.parseLong(digits, 8), line));
            i = j;
         }
         else if(Character.isDigit(c) || c == '.' && i + 1 < n &&
            Character.isDigit(src.charAt(i + 1)))
         {
            int j = i;
            boolean flt = false;

            // A dot or an exponent makes the token FLOAT_NUM; e.g. "3" is NUM, while ".5" and
            // "2E-3" are FLOAT_NUM.
            while(j < n && (Character.isDigit(src.charAt(j)) || src.charAt(j) == '.')) {
               flt = flt || src.charAt(j) == '.';
               j++;
            }

            if(j < n && (src.charAt(j) == 'e' || src.charAt(j) == 'E')) {
               flt = true;
               j++;

               if(j < n && (src.charAt(j) == '+' || src.charAt(j) == '-')) {
                  j++;
               }

               while(j < n && Character.isDigit(src.charAt(j))) {
                  j++;
               }
            }

            tokens.add(new VBParser.Token(flt ? FLOAT_NUM : NUM, src.substring(i, j), line));
            i = j;
         }
         else if(Character.isLetter(c) || c == '[') {
            int j = i;

            if(c == '[') {
               // [name with spaces]
               j = src.indexOf(']', i);
               // The name is the text between the brackets, spaces kept; with no closing bracket
               // it is the rest of the script.
               j = j < 0 ? n : j;
               tokens.add(new VBParser.Token(OBJ_NAME, src.substring(i + 1, j), line));
               i = j + 1;
               continue;
            }

            // Keywords aren't told apart here and come out as OBJ_NAME like any other name.
            while(j < n && (Character.isLetterOrDigit(src.charAt(j)) || src.charAt(j) == '_')) {
               j++;
            }

            tokens.add(new VBParser.Token(OBJ_NAME, src.substring(i, j), line));
            i = j;
         }
         else {
            // Two-character operators are tried first so "<=" isn't split into LT and EQUAL. A
            // character not listed in SINGLE becomes a CHARACTER token.
            String two = i + 1 < n ? src.substring(i, i + 2) : "";
            int type = two.equals("<>") ? NOT_EQUAL : two.equals("<=") ? LTE :
               two.equals(">=") ? GTE : -1;

            if(type > 0) {
               tokens.add(new VBParser.Token(type, two, line));
               i += 2;
               continue;
            }

            int idx = SINGLE.indexOf(c);
            type = idx >= 0 ? SINGLE_TYPES[idx] : CHARACTER;
            tokens.add(new VBParser.Token(type, String.valueOf(c), line));
            i++;
         }
      }

      tokens.add(new VBParser.Token(EOF, "", line));
      return tokens;
   }

   /**
    * Check if only blanks follow up to the end of the line.
    */
   private boolean restOfLineBlank(int i) {
      // Reaching the end of the script counts as blank.
      for(; i < src.length() && src.charAt(i) != '\n'; i++) {
         if(!Character.isWhitespace(src.charAt(i))) {
            return false;
         }
      }

      return true;
   }

   /**
    * Check if a word (case insensitive) starts at an index.
    */
   private boolean startsWordAt(int i, String word) {
      int end = i + word.length();

      // The word must not touch a letter or digit on either side, so "Rem x" matches but "Remove"
      // doesn't.
      return src.regionMatches(true, i, word, 0, word.length()) &&
         (i == 0 || !Character.isLetterOrDigit(src.charAt(i - 1))) &&
         (end >= src.length() || !Character.isLetterOrDigit(src.charAt(end)));
   }

   /**
    * SINGLE and SINGLE_TYPES are matched by position and must keep the same order and length. Both
    * '/' and '\' map to DIV.
    */
   private static final String SINGLE = ":,.()=<>+-*/\\^&";
   private static final int[] SINGLE_TYPES = {
      COLON, COMMA, DOT, OPEN_PAREN, CLOSE_PAREN, EQUAL, LT, GT, PLUS, MINUS,
      MUL, DIV, DIV, EXPONENT, CONCAT};
   private String src;
}
