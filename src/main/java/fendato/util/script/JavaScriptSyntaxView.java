package fendato.util.script;

import java.awt.Color;
import java.awt.Graphics;
import java.util.HashSet;
import java.util.Set;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;

/**
 * JavaScriptSyntaxView paints the lines of a script editor with the
 * JavaScript keywords, strings, numbers and comments in their own colors.
 * A comment is colored to the end of its line.
 */
public class JavaScriptSyntaxView extends PlainView {
   /**
    * Create a view of an element of a script document.
    */
   public JavaScriptSyntaxView(Element elem) {
      super(elem);
   }

   /**
    * Paint a piece of a line, a token at a time.
    */
   @Override
   protected int drawUnselectedText(Graphics g, int x, int y, int p0, int p1)
      throws BadLocationException
   {
      Document doc = getDocument();
      Segment seg = new Segment();
      doc.getText(p0, p1 - p0, seg);
      String text = seg.toString();
      int i = 0;

      while(i < text.length()) {
         int end = tokenEnd(text, i);
         g.setColor(colorOf(text.substring(i, end)));
         doc.getText(p0 + i, end - i, seg);
         x = Utilities.drawTabbedText(seg, x, y, g, this, p0 + i);
         i = end;
      }

      return x;
   }

   /**
    * Find the end of the token starting at an index: a comment runs to the
    * end of the text, a string to its closing quote, a word or a number to
    * its last letter or digit; any other character is a token of its own.
    */
   private static int tokenEnd(String text, int i) {
      char c = text.charAt(i);

      if(c == '/' && text.startsWith("//", i)) {
         return text.length();
      }
      else if(c == '"' || c == '\'') {
         int j = i + 1;

         while(j < text.length() && text.charAt(j) != c) {
            j += text.charAt(j) == '\\' ? 2 : 1;
         }

         return Math.min(j + 1, text.length());
      }
      else if(Character.isJavaIdentifierPart(c)) {
         int j = i;

         while(j < text.length() && Character.isJavaIdentifierPart(text.charAt(j))) {
            j++;
         }

         return j;
      }

      return i + 1;
   }

   /**
    * Get the color of a token.
    */
   private static Color colorOf(String token) {
      char c = token.charAt(0);

      if(token.startsWith("//")) {
         return COMMENT;
      }
      else if(c == '"' || c == '\'') {
         return STRING;
      }
      else if(Character.isDigit(c)) {
         return NUMBER;
      }
      else if(KEYWORDS.contains(token)) {
         return KEYWORD;
      }

      return Color.black;
   }

   private static final Color KEYWORD = new Color(0, 0, 160);
   private static final Color STRING = new Color(0, 128, 0);
   private static final Color NUMBER = new Color(160, 0, 160);
   private static final Color COMMENT = Color.gray;
   private static final Set KEYWORDS = new HashSet(java.util.Arrays.asList(
      "break", "case", "catch", "continue", "default", "delete", "do", "else",
      "false", "finally", "for", "function", "if", "in", "instanceof", "new",
      "null", "return", "switch", "this", "throw", "true", "try", "typeof",
      "undefined", "var", "void", "while", "with"));
}
