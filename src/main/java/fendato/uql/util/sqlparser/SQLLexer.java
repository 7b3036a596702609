package fendato.uql.util.sqlparser;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * SQLLexer splits SQL text into the tokens SQLParser reads: names (with
 * their double or bracket quotes), strings, numbers, variables $(name) and
 * ?, operators and punctuation. Comments are skipped.
 */
public class SQLLexer implements TokenStream {
   public static final int IDENT = 4;
   public static final int STRING = 5;
   public static final int NUMBER = 6;
   public static final int VARIABLE = 7;
   public static final int COMMA = 8;
   public static final int LPAREN = 9;
   public static final int RPAREN = 10;
   public static final int DOT = 11;
   public static final int STAR = 12;
   public static final int OP = 13;
   public static final int SEMI = 14;

   /**
    * The names of the token types, by type.
    */
   public static final String[] TOKEN_NAMES = {"<0>", "EOF", "<2>", "NULL_TREE_LOOKAHEAD",
      "IDENT", "STRING", "NUMBER", "VARIABLE", "COMMA", "LPAREN", "RPAREN", "DOT", "STAR",
      "OP", "SEMI"};

   /**
    * Create a lexer reading a stream.
    */
   public SQLLexer(InputStream input) {
      this(new InputStreamReader(input));
   }

   /**
    * Create a lexer reading characters.
    */
   public SQLLexer(Reader reader) {
      this.reader = reader;
   }

   private int peek() throws IOException {
      if(next == -2) {
         next = reader.read();
      }

      return next;
   }

   private int read() throws IOException {
      int c = peek();
      next = -2;

      if(c == '\n') {
         line++;
         col = 1;
      }
      else {
         col++;
      }

      return c;
   }

   /**
    * Get the next token, of type Token.EOF_TYPE at the end.
    */
   @Override
   public Token nextToken() throws TokenStreamException {
      try {
         skipBlanks();
         int tline = line;
         int tcol = col;
         Token token = scan();
         token.setLine(tline);
         token.setColumn(tcol);
         return token;
      }
      catch(IOException ex) {
         throw new TokenStreamException(ex.toString());
      }
   }

   private void skipBlanks() throws IOException, TokenStreamException {
      while(true) {
         int c = peek();

         if(c >= 0 && Character.isWhitespace((char) c)) {
            read();
         }
         else if(c == '-') {
            read();

            if(peek() != '-') {
               pending = '-';
               return;
            }

            while(peek() >= 0 && peek() != '\n') {
               read();
            }
         }
         else if(c == '/') {
            read();

            if(peek() != '*') {
               pending = '/';
               return;
            }

            read();
            int last = 0;

            while(peek() >= 0 && !(last == '*' && peek() == '/')) {
               last = read();
            }

            read();
         }
         else {
            return;
         }
      }
   }

   private Token scan() throws IOException, TokenStreamException {
      int c;

      if(pending != 0) {
         c = pending;
         pending = 0;
      }
      else {
         c = read();
      }

      if(c < 0) {
         return new CommonToken(Token.EOF_TYPE, "<EOF>");
      }

      StringBuilder buf = new StringBuilder().append((char) c);

      switch(c) {
      case ',': return new CommonToken(COMMA, ",");
      case '(': return new CommonToken(LPAREN, "(");
      case ')': return new CommonToken(RPAREN, ")");
      case '.':
         if(peek() >= '0' && peek() <= '9') {
            return number(buf);
         }

         return new CommonToken(DOT, ".");
      case '*': return new CommonToken(STAR, "*");
      case ';': return new CommonToken(SEMI, ";");
      case '?': return new CommonToken(VARIABLE, "?");
      case '\'':
         return quoted(buf, '\'', STRING);
      case '"':
         return quoted(buf, '"', IDENT);
      case '[':
         return quoted(buf, ']', IDENT);
      case '$':
         if(peek() == '(') {
            while(peek() >= 0 && peek() != ')') {
               buf.append((char) read());
            }

            buf.append((char) read());
            return new CommonToken(VARIABLE, buf.toString());
         }

         break;
      case '<': case '>': case '!': case '=': case '|':
         while(peek() == '=' || peek() == '>' || peek() == '|') {
            buf.append((char) read());
         }

         return new CommonToken(OP, buf.toString());
      case '+': case '-': case '/': case '%':
         return new CommonToken(OP, buf.toString());
      default:
         break;
      }

      if(c >= '0' && c <= '9') {
         return number(buf);
      }

      if(Character.isLetter((char) c) || c == '_' || c == '@' || c == '#') {
         while(peek() >= 0 && (Character.isLetterOrDigit((char) peek()) ||
            peek() == '_' || peek() == '$' || peek() == '#' || peek() == '@'))
         {
            buf.append((char) read());
         }

         return new CommonToken(IDENT, buf.toString());
      }

      throw new TokenStreamException("Unexpected character '" + (char) c + "' at line " +
         line + ", column " + col);
   }

   private Token number(StringBuilder buf) throws IOException {
      while(peek() >= 0 && (Character.isDigit((char) peek()) || peek() == '.' ||
         peek() == 'e' || peek() == 'E'))
      {
         buf.append((char) read());
      }

      return new CommonToken(NUMBER, buf.toString());
   }

   private Token quoted(StringBuilder buf, char end, int type)
      throws IOException, TokenStreamException
   {
      while(true) {
         int c = read();

         if(c < 0) {
            throw new TokenStreamException("Unterminated quote at line " + line);
         }

         buf.append((char) c);

         // a doubled quote stands for the quote itself
         if(c == end) {
            if(end != ']' && peek() == end) {
               buf.append((char) read());
               continue;
            }

            return new CommonToken(type, buf.toString());
         }
      }
   }

   private Reader reader;
   private int next = -2;
   private int pending = 0;
   private int line = 1;
   private int col = 1;
}
