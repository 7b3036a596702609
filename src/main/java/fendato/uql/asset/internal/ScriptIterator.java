package fendato.uql.asset.internal;

import java.util.Vector;

/**
 * ScriptIterator splits a script into tokens and hands each token, with the
 * tokens around it, to its listeners. A token is a reference (an identifier
 * that is not a keyword, such as the name of an assembly) or text (blanks,
 * operators, numbers, keywords, string literals with their quotes,
 * comments). The tokens together are the whole script, so writing each
 * token out again gives the script back.
 */
public class ScriptIterator {
   /**
    * A token of a script.
    */
   public static class Token {
      /**
       * The type of a text token.
       */
      public static final int TEXT = 0;
      /**
       * The type of a reference token.
       */
      public static final int REF = 1;

      /**
       * Create a token.
       * @param type the type, TEXT or REF.
       * @param val the text of the token.
       * @param length the length of the token in the script it was read
       * from.
       */
      public Token(int type, String val, int length) {
         this.type = type;
         this.val = val;
         this.length = length;
      }

      /**
       * Check if the token is a reference.
       */
      public boolean isRef() {
         return type == REF;
      }

      /**
       * Get the text of the token.
       */
      @Override
      public String toString() {
         return val;
      }

      /**
       * The type, TEXT or REF.
       */
      public final int type;
      /**
       * The text of the token.
       */
      public final String val;
      /**
       * The length of the token in the script it was read from.
       */
      public final int length;
   }

   /**
    * A listener of the tokens of a script.
    */
   public static interface ScriptListener {
      /**
       * Called for each token, in the order of the script.
       * @param tk the token.
       * @param last the token before it, blanks and dots between skipped
       * ("param" for Chart1 in param.Chart1), or null.
       * @param next the token after it, blanks and dots between skipped
       * ("selectedObject" for Chart1 in Chart1.selectedObject), or null.
       */
      public void nextElement(Token tk, Token last, Token next);
   }

   /**
    * Create an iterator of a script.
    */
   public ScriptIterator(String script) {
      this.script = script == null ? "" : script;
   }

   /**
    * Add a listener of the tokens.
    */
   public void addScriptListener(ScriptListener listener) {
      listeners.add(listener);
   }

   /**
    * Split the script and hand each token to the listeners.
    */
   public void iterate() {
      Vector tokens = split();

      for(int i = 0; i < tokens.size(); i++) {
         Token tk = (Token) tokens.get(i);
         Token last = neighbor(tokens, i, -1);
         Token next = neighbor(tokens, i, 1);

         for(int j = 0; j < listeners.size(); j++) {
            ((ScriptListener) listeners.get(j)).nextElement(tk, last, next);
         }
      }
   }

   /**
    * Get the nearest token before or after one, skipping blanks and dots.
    */
   private static Token neighbor(Vector tokens, int idx, int step) {
      for(int i = idx + step; i >= 0 && i < tokens.size(); i += step) {
         Token tk = (Token) tokens.get(i);

         if(!tk.isRef() && (tk.val.trim().length() == 0 || tk.val.equals("."))) {
            continue;
         }

         return tk;
      }

      return null;
   }

   /**
    * Split the script into tokens.
    */
   private Vector split() {
      Vector tokens = new Vector();
      int len = script.length();
      int i = 0;

      while(i < len) {
         char c = script.charAt(i);
         int end = i + 1;
         int type = Token.TEXT;

         if(Character.isWhitespace(c)) {
            while(end < len && Character.isWhitespace(script.charAt(end))) {
               end++;
            }
         }
         else if(c == '"' || c == '\'') {
            while(end < len && script.charAt(end) != c) {
               end += script.charAt(end) == '\\' ? 2 : 1;
            }

            end = Math.min(len, end + 1);
         }
         else if(c == '/' && i + 1 < len && script.charAt(i + 1) == '/') {
            end = script.indexOf('\n', i);
            end = end < 0 ? len : end;
         }
         else if(c == '/' && i + 1 < len && script.charAt(i + 1) == '*') {
            end = script.indexOf("*/", i + 2);
            end = end < 0 ? len : end + 2;
         }
         else if(Character.isDigit(c)) {
            while(end < len && (Character.isLetterOrDigit(script.charAt(end)) ||
               script.charAt(end) == '.'))
            {
               end++;
            }
         }
         else if(Character.isJavaIdentifierStart(c)) {
            while(end < len && Character.isJavaIdentifierPart(script.charAt(end))) {
               end++;
            }

            type = isKeyword(script.substring(i, end)) ? Token.TEXT : Token.REF;
         }

         tokens.add(new Token(type, script.substring(i, end), end - i));
         i = end;
      }

      return tokens;
   }

   /**
    * Check if a word is a keyword or a literal of the script language.
    */
   private static boolean isKeyword(String word) {
      for(int i = 0; i < KEYWORDS.length; i++) {
         if(KEYWORDS[i].equals(word)) {
            return true;
         }
      }

      return false;
   }

   private static final String[] KEYWORDS = {
      "break", "case", "catch", "continue", "default", "delete", "do", "else", "false",
      "finally", "for", "function", "if", "in", "instanceof", "new", "null", "return",
      "switch", "this", "throw", "true", "try", "typeof", "var", "void", "while", "with",
      "undefined"};

   private String script;
   private Vector listeners = new Vector();
}
