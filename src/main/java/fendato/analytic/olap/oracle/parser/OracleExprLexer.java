/*
 * Splits an expression's characters into tokens for the parser. nextToken loops, choosing a
 * matcher by the next character, and each matcher consumes characters into the shared text buffer
 * and leaves its result in _returnToken through returnToken. The white-space matcher leaves
 * _returnToken null, which sends nextToken round the loop for another token. Recognition and
 * character-stream failures are rethrown as the token-stream exceptions that TokenStream declares,
 * and every constructor ends in the shared-state one.
 */
package fendato.analytic.olap.oracle.parser;

import antlr.ByteBuffer;
import antlr.CharBuffer;
import antlr.CharScanner;
import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.InputBuffer;
import antlr.LexerSharedInputState;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

/**
 * The lexer of OracleExprParser, for the token types of
 * OracleExprLexerTokenTypes: the operators ( ) + - * / %, NUMBER (digits
 * with an optional fraction), STRING (a name with an optional subscript in
 * quotes, such as field['Sales']) and END, the '?' a calculated measure's
 * expression ends with. White space is skipped.
 */
public class OracleExprLexer extends CharScanner implements OracleExprLexerTokenTypes,
   TokenStream
{
   public OracleExprLexer(InputStream in) {
      this(new ByteBuffer(in));
   }

   public OracleExprLexer(Reader in) {
      this(new CharBuffer(in));
   }

   public OracleExprLexer(InputBuffer ib) {
      this(new LexerSharedInputState(ib));
   }

   /**
    * Case-sensitive matching, with an empty literals table, so no name is looked up as a keyword.
    */
   public OracleExprLexer(LexerSharedInputState state) {
      super(state);
      caseSensitiveLiterals = true;
      setCaseSensitive(true);
      literals = new Hashtable();
   }

   /**
    * Get the next token, skipping white space.
    */
   public Token nextToken() throws TokenStreamException {
      for(;;) {
         // Emptying the text before each attempt makes every matcher's begin index 0, so white
         // space consumed on an earlier pass never reaches a token's text.
         resetText();

         try {
            try {
               switch(LA(1)) {
               case '(':
                  mOperator(LPAREN, '(');
                  break;
               case ')':
                  mOperator(RPAREN, ')');
                  break;
               case '+':
                  mOperator(PLUS, '+');
                  break;
               case '-':
                  mOperator(MINUS, '-');
                  break;
               case '*':
                  mOperator(STAR, '*');
                  break;
               case '/':
                  mOperator(DIV, '/');
                  break;
               case '%':
                  mOperator(MOD, '%');
                  break;
               case '?':
                  mOperator(END, '?');
                  break;
               case ' ': case '\t': case '\r': case '\n':
                  mWS(true);
                  break;
               default:
                  // A leading '.' also starts a NUMBER, such as ".5"; digits are tested first, so
                  // a STRING can never begin with a digit.
                  if(LA(1) >= '0' && LA(1) <= '9' || LA(1) == '.') {
                     mNUMBER(true);
                  }
                  else if(Character.isLetter(LA(1)) || LA(1) == '_') {
                     mSTRING(true);
                  }
                  else if(LA(1) == EOF_CHAR) {
                     uponEOF();
                     _returnToken = makeToken(Token.EOF_TYPE);
                  }
                  else {
                     // Any other character, such as '[' or a quote outside a subscript, fails
                     // here.
                     throw new NoViableAltForCharException(LA(1), getFilename(), getLine(),
                                                           getColumn());
                  }
               }

               if(_returnToken == null) {
                  continue; // white space: get another token
               }

               return _returnToken;
            }
            catch(RecognitionException ex) {
               // Wrapping keeps the original recognition error, with its line and column, for the
               // parser.
               throw new TokenStreamRecognitionException(ex);
            }
         }
         catch(CharStreamException ex) {
            // An I/O failure of the input buffer is passed on as its underlying IOException.
            if(ex instanceof CharStreamIOException) {
               throw new TokenStreamIOException(((CharStreamIOException) ex).io);
            }

            throw new TokenStreamException(ex.getMessage());
         }
      }
   }

   /**
    * A one-character operator (or END) of a token type.
    */
   protected final void mOperator(int type, char c)
      throws RecognitionException, CharStreamException, TokenStreamException
   {
      int begin = text.length();
      match(c);
      returnToken(true, type, begin);
   }

   /**
    * White space, skipped; a new line counts a line.
    */
   public final void mWS(boolean createToken)
      throws RecognitionException, CharStreamException, TokenStreamException
   {
      while(LA(1) == ' ' || LA(1) == '\t' || LA(1) == '\r' || LA(1) == '\n') {
         if(LA(1) == '\n') {
            // Only '\n' counts a line, so "\r\n" counts once and a lone '\r' not at all, which
            // keeps getLine right for error reports.
            newline();
         }

         consume();
      }

      // The null return is what tells nextToken to skip this run.
      _returnToken = null;
   }

   /**
    * NUMBER: digits, with a fraction after a '.'.
    */
   public final void mNUMBER(boolean createToken)
      throws RecognitionException, CharStreamException, TokenStreamException
   {
      int begin = text.length();
      boolean point = false;

      // The point flag allows only one '.': "1.2.3" gives the NUMBER "1.2", and the second '.'
      // then starts a new NUMBER ".3".
      while(LA(1) >= '0' && LA(1) <= '9' || LA(1) == '.' && !point) {
         point = point || LA(1) == '.';
         consume();
      }

      returnToken(createToken, NUMBER, begin);
   }

   /**
    * STRING: a name of letters, digits and '_', with an optional subscript
    * in quotes, such as field['Sales Total'].
    */
   public final void mSTRING(boolean createToken)
      throws RecognitionException, CharStreamException, TokenStreamException
   {
      int begin = text.length();

      while(Character.isLetterOrDigit(LA(1)) || LA(1) == '_') {
         consume();
      }

      if(LA(1) == '[') {
         match('[');
         // The '[' must be followed directly by a quote, or match throws a RecognitionException.
         match('\'');

         // There is no escape, so the subscript ends at the first quote, and a ']' must follow it
         // at once.
         while(LA(1) != '\'') {
            if(LA(1) == EOF_CHAR) {
               throw new NoViableAltForCharException(LA(1), getFilename(), getLine(),
                                                     getColumn());
            }

            consume();
         }

         match('\'');
         match(']');
      }

      returnToken(createToken, STRING, begin);
   }

   /**
    * Make the token of the text matched from begin.
    */
   private void returnToken(boolean createToken, int type, int begin) {
      Token token = null;

      // nextToken always passes true, so a null token here arises only from Token.SKIP, and
      // nextToken then skips it like white space.
      if(createToken && type != Token.SKIP) {
         token = makeToken(type);
         // The text runs from begin to the end of the buffer, so field['Sales'] keeps its brackets
         // and quotes in the token text.
         token.setText(new String(text.getBuffer(), begin, text.length() - begin));
      }

      _returnToken = token;
   }
}
