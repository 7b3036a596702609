/*
 * Turns a character stream into antlr tokens one call at a time. nextToken reads one character,
 * chooses the token kind from it and the characters that follow, and extends the token through
 * read and peek. peek fills the lookahead buffer from the reader and read drains that buffer
 * before touching the reader, so characters must only be taken through these two methods. line is
 * advanced as newlines are read and is used only in error messages.
 */
package fendato.analytic.web.flash.debug;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * ASLexer splits ActionScript source into the tokens of ASLexerTokenTypes.
 * Every character of the source falls in a token (white space and comments
 * included), so the texts of the tokens put together give the source back,
 * as ASProfiler writes it.
 */
public class ASLexer implements ASLexerTokenTypes, TokenStream {
   /**
    * Create a lexer reading a source file.
    */
   public ASLexer(InputStream input) {
      // InputStreamReader without a charset decodes with the platform default charset.
      this.reader = new InputStreamReader(input);
   }

   /**
    * Get the next token, a token of type EOF at the end of the source.
    */
   public Token nextToken() throws TokenStreamException {
      try {
         int c = read();

         // The end of the source yields an EOF token with empty text rather than an exception.
         if(c < 0) {
            return new CommonToken(EOF, "");
         }

         StringBuilder text = new StringBuilder().append((char) c);

         // A run of white space, line breaks included, becomes a single WS token. The c >= 0 test
         // guards the end of the source, where peek returns -1.
         if(Character.isWhitespace((char) c)) {
            while(Character.isWhitespace((char) (c = peek())) && c >= 0) {
               text.append((char) read());
            }

            return new CommonToken(WS, text.toString());
         }
         else if(Character.isJavaIdentifierStart((char) c)) {
            // Identifier characters are taken greedily and the whole word is then looked up, so
            // "function" becomes FUNCTION but "functions" stays IDENT.
            while((c = peek()) >= 0 && Character.isJavaIdentifierPart((char) c)) {
               text.append((char) read());
            }

            Integer type = (Integer) KEYWORDS.get(text.toString());
            return new CommonToken(type == null ? IDENT : type.intValue(),
                                   text.toString());
         }
         else if(Character.isDigit((char) c) ||
                 c == '.' && Character.isDigit((char) peek()))
         {
            // Letters, digits and dots extend the number, and a sign is taken only right after an
            // e outside a 0x literal. For example "1.5e-3" is one token, while "0x1e+2" stops at
            // "0x1e" and the "+" becomes an operator.
            while((c = peek()) >= 0 && (Character.isLetterOrDigit((char) c) ||
               c == '.' || (c == '+' || c == '-') &&
               Character.toLowerCase(text.charAt(text.length() - 1)) == 'e' &&
               !text.toString().toLowerCase().startsWith("0x")))
            {
               text.append((char) read());
            }

            return new CommonToken(UNSIGNED_NUM_LIT, text.toString());
         }
         else if(c == '"' || c == '\'') {
            // The opening quote is kept so that the other quote kind does not end the string. A
            // backslash always takes the next character, so \" does not close it. The token keeps
            // both quotes, and an unterminated string runs to the end of the source.
            int quote = c;

            while((c = read()) >= 0) {
               text.append((char) c);

               if(c == '\\' && peek() >= 0) {
                  text.append((char) read());
               }
               else if(c == quote) {
                  break;
               }
            }

            return new CommonToken(STRING_LITERAL, text.toString());
         }
         else if(c == '/' && peek() == '/') {
            // The comment stops before the line break, which then starts the next WS token.
            while((c = peek()) >= 0 && c != '\n' && c != '\r') {
               text.append((char) read());
            }

            return new CommonToken(SL_COMMENT, text.toString());
         }
         else if(c == '/' && peek() == '*') {
            text.append((char) read());

            // An unclosed comment takes the rest of the source.
            while((c = read()) >= 0) {
               text.append((char) c);

               if(c == '*' && peek() == '/') {
                  text.append((char) read());
                  break;
               }
            }

            return new CommonToken(ML_COMMENT, text.toString());
         }

         // operators, longest first
         for(int i = 0; i < OPERATORS.length; i++) {
            // Because the table lists longer operators first, the first match is the longest one.
            // For ">>=" the entries ">>>=" and ">>>" fail, then ">>=" matches before ">>" and ">"
            // are tried.
            String op = (String) OPERATORS[i][0];

            if(op.charAt(0) == c && matches(op)) {
               for(int j = 1; j < op.length(); j++) {
                  // The first character was already read as c, so only the remaining op.length() -
                  // 1 characters are consumed.
                  read();
               }

               return new CommonToken(((Integer) OPERATORS[i][1]).intValue(), op);
            }
         }

         // line counts the newlines read so far, so it names the line of the offending character.
         throw new TokenStreamException("Unexpected character '" + (char) c +
                                        "' at line " + line);
      }
      catch(IOException ex) {
         // Read errors are rethrown as TokenStreamException, so callers handle a single exception
         // type.
         throw new TokenStreamException(ex.toString());
      }
   }

   /**
    * Check if the characters after the current one are the rest of an
    * operator.
    */
   private boolean matches(String op) throws IOException {
      // Character i of the operator is compared with peek(i - 1) because character 0 is already
      // consumed. Peeking consumes nothing, so a failed match leaves the stream as it was.
      for(int i = 1; i < op.length(); i++) {
         if(peek(i - 1) != op.charAt(i)) {
            return false;
         }
      }

      return true;
   }

   private int read() throws IOException {
      // Buffered lookahead characters come out first and in order, before anything new is taken
      // from the reader.
      int c = ahead.length() > 0 ? ahead.charAt(0) : reader.read();

      if(ahead.length() > 0) {
         ahead.deleteCharAt(0);
      }

      // Only '\n' advances line, and only when it is read, so peeking past a line break does not
      // count it.
      if(c == '\n') {
         line++;
      }

      return c;
   }

   private int peek() throws IOException {
      return peek(0);
   }

   /**
    * Look at a character after the current one without reading it.
    */
   private int peek(int idx) throws IOException {
      while(ahead.length() <= idx) {
         int c = reader.read();

         if(c < 0) {
            return -1;
         }

         ahead.append((char) c);
      }

      return ahead.charAt(idx);
   }

   /**
    * Filled by the static block below; any word not in it is lexed as IDENT.
    */
   private static final Hashtable KEYWORDS = new Hashtable();
   /**
    * Every operator comes before each shorter operator that is a prefix of it, for example "==="
    * before "==" before "=". Adding an entry out of that order would split it into shorter tokens.
    */
   private static final Object[][] OPERATORS = {
      {">>>=", Integer.valueOf(GT3EQ)}, {">>>", Integer.valueOf(GT3)},
      {"===", Integer.valueOf(EQ3)}, {"!==", Integer.valueOf(NOTEQ2)},
      {"<<=", Integer.valueOf(LSHIFTEQ)}, {">>=", Integer.valueOf(RSHIFTEQ)},
      {"==", Integer.valueOf(EQ2)}, {"!=", Integer.valueOf(NOTEQ)},
      {"<=", Integer.valueOf(LTEQ)}, {">=", Integer.valueOf(GTEQ)},
      {"++", Integer.valueOf(PLUS2)}, {"--", Integer.valueOf(MINUS2)},
      {"<<", Integer.valueOf(LSHIFT)}, {">>", Integer.valueOf(RSHIFT)},
      {"&&", Integer.valueOf(AMPER2)}, {"||", Integer.valueOf(PIPE2)},
      {"+=", Integer.valueOf(PLUSEQ)}, {"-=", Integer.valueOf(MINUSEQ)},
      {"*=", Integer.valueOf(TIMESEQ)}, {"%=", Integer.valueOf(PERCENTEQ)},
      {"&=", Integer.valueOf(AMPEREQ)}, {"|=", Integer.valueOf(PIPEEQ)},
      {"^=", Integer.valueOf(CAROTEQ)}, {"/=", Integer.valueOf(DIVIDEEQ)},
      {";", Integer.valueOf(SEMI)}, {"=", Integer.valueOf(EQ)},
      {",", Integer.valueOf(COMMA)}, {"\\", Integer.valueOf(BSLASH)},
      {"[", Integer.valueOf(LBRACK)}, {"]", Integer.valueOf(RBRACK)},
      {"{", Integer.valueOf(LBRACE)}, {"}", Integer.valueOf(RBRACE)},
      {"(", Integer.valueOf(LPAREN)}, {")", Integer.valueOf(RPAREN)},
      {"?", Integer.valueOf(QUESTION)}, {":", Integer.valueOf(COLON)},
      {"@", Integer.valueOf(AT)}, {"&", Integer.valueOf(AMPER)},
      {"+", Integer.valueOf(PLUS)}, {"-", Integer.valueOf(MINUS)},
      {".", Integer.valueOf(DOT)}, {"<", Integer.valueOf(LT)},
      {">", Integer.valueOf(GT)}, {"*", Integer.valueOf(STAR)},
      {"%", Integer.valueOf(PERCENT)}, {"|", Integer.valueOf(PIPE)},
      {"^", Integer.valueOf(CAROT)}, {"!", Integer.valueOf(EXCLAMATION)},
      {"~", Integer.valueOf(TILDE)}, {"/", Integer.valueOf(DIVIDE)}
   };

   static {
      KEYWORDS.put("public", Integer.valueOf(PUBLIC));
      KEYWORDS.put("private", Integer.valueOf(PRIVATE));
      KEYWORDS.put("static", Integer.valueOf(STATIC));
      KEYWORDS.put("function", Integer.valueOf(FUNCTION));
      KEYWORDS.put("return", Integer.valueOf(RETURN));
      KEYWORDS.put("interface", Integer.valueOf(INTERFACE));
   }

   private Reader reader;
   private StringBuilder ahead = new StringBuilder();
   private int line = 1;
}
