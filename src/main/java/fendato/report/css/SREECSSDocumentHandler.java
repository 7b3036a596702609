/*
 * Turns the SAC parser's callbacks into a CSS style sheet. startSelector resets the working state:
 * the selector names, a fresh style and the font parts. Each property call fills that state.
 * endSelector then builds the font and stores the one style under every collected selector, so the
 * calls must come in that order. Colors go straight into the style, but the font parts wait in
 * fields until the rule ends, because a Font needs family, style and size at once. Other parser
 * events are accepted and ignored.
 */
package fendato.report.css;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;

/**
 * Builds the CSS style sheet of the report from the parser's events: the
 * element type and ID selectors, and of their properties the colors
 * (color, background-color, background) and the font (font-family,
 * font-size in points, font-weight, font-style).
 */
class SREECSSDocumentHandler implements DocumentHandler {
   /**
    * Get the style sheet parsed.
    */
   public CSS getStyleSheet() {
      return css;
   }

   @Override
   public void startSelector(SelectorList list) throws CSSException {
      // A new vector for each rule, so names from an earlier rule never receive this rule's style.
      selectors = new Vector();

      for(int i = 0; i < list.getLength(); i++) {
         String name = getName(list.item(i));

         // Selectors that getName can't express, such as class or descendant selectors, are
         // dropped; if none is left, endSelector stores nothing.
         if(name != null) {
            selectors.addElement(name);
         }
      }

      // Each rule starts from an empty style and no font parts, so a rule's font never carries
      // over from the rule before.
      style = new CSSStyle();
      family = null;
      size = 0;
      fstyle = Font.PLAIN;
   }

   @Override
   public void endSelector(SelectorList list) throws CSSException {
      // A font is made only if the rule set some font part, and the missing parts take defaults:
      // font-size: 12pt alone gives Dialog, plain, 12, and font-weight: bold alone gives Dialog,
      // bold, 10.
      if(family != null || size > 0 || fstyle != Font.PLAIN) {
         style.setFont(new Font(family == null ? "Dialog" : family, fstyle,
                                size > 0 ? size : 10));
      }

      for(int i = 0; i < selectors.size(); i++) {
         // The same style object goes to every selector of the list, so "Text, #Text1 { ... }"
         // stores it under both keys, merged by CSS.addStyle with any earlier style of the same
         // key.
         css.addStyle((String) selectors.elementAt(i), style);
      }
   }

   @Override
   public void property(String name, LexicalUnit value, boolean important)
      throws CSSException
   {
      // Property names match case-insensitively; properties not listed here are ignored.
      name = name.toLowerCase();

      if(name.equals("color")) {
         style.setForeground(getColor(value));
      }
      else if(name.equals("background-color") || name.equals("background")) {
         style.setBackground(getColor(value));
      }
      else if(name.equals("font-family")) {
         family = value.getStringValue();
      }
      else if(name.equals("font-size")) {
         // Only the number is read, not its unit, and a fraction is cut off, so 12.7 gives 12; a
         // size of 0 or less counts as unset in endSelector.
         size = (int) (value.getLexicalUnitType() == LexicalUnit.SAC_INTEGER ?
            value.getIntegerValue() : value.getFloatValue());
      }
      else if(name.equals("font-weight")) {
         String val = getText(value);

         // Numeric weights are compared as three-character strings, so 600, 700, 800 and 900 sort
         // at or after "600" and set bold, while 100 to 500 do not.
         if(val.equals("bold") || val.equals("bolder") ||
            val.compareTo("600") >= 0 && val.length() == 3)
         {
            // Style bits are only added within a rule; only startSelector clears them.
            fstyle |= Font.BOLD;
         }
      }
      else if(name.equals("font-style")) {
         String val = getText(value);

         if(val.equals("italic") || val.equals("oblique")) {
            fstyle |= Font.ITALIC;
         }
      }
   }

   /**
    * Get the name of a selector: the element type, or # and the ID.
    */
   private static String getName(Selector sel) {
      if(sel.getSelectorType() == Selector.SAC_ELEMENT_NODE_SELECTOR) {
         return ((ElementSelector) sel).getLocalName();
      }
      else if(sel.getSelectorType() == Selector.SAC_CONDITIONAL_SELECTOR) {
         Condition cond = ((ConditionalSelector) sel).getCondition();

         if(cond.getConditionType() == Condition.SAC_ID_CONDITION) {
            return "#" + ((AttributeCondition) cond).getValue();
         }
      }

      return null;
   }

   private static String getText(LexicalUnit value) {
      // Values that are neither integers nor words give an empty string, which matches no keyword
      // in property.
      switch(value.getLexicalUnitType()) {
      case LexicalUnit.SAC_INTEGER:
         return Integer.toString(value.getIntegerValue());
      case LexicalUnit.SAC_IDENT:
      case LexicalUnit.SAC_STRING_VALUE:
         return value.getStringValue().toLowerCase();
      default:
         return "";
      }
   }

   /**
    * Get a color: rgb(r, g, b), #rrggbb or one of the named colors of
    * java.awt.Color.
    */
   private static Color getColor(LexicalUnit value) {
      if(value.getLexicalUnitType() == LexicalUnit.SAC_RGBCOLOR) {
         LexicalUnit r = value.getParameters();
         // The parameters of rgb() alternate with comma units, so each component is two units past
         // the one before it.
         LexicalUnit g = r.getNextLexicalUnit().getNextLexicalUnit();
         LexicalUnit b = g.getNextLexicalUnit().getNextLexicalUnit();

         return new Color(r.getIntegerValue(), g.getIntegerValue(),
                          b.getIntegerValue());
      }
      else if(value.getLexicalUnitType() == LexicalUnit.SAC_IDENT) {
         try {
            // A name is looked up as a static field of java.awt.Color, so RED reads the field red;
            // an unknown name throws, and null is returned.
            return (Color) Color.class.getField(
               value.getStringValue().toLowerCase()).get(null);
         }
         catch(Exception ex) {
            return null;
         }
      }

      return null;
   }

   @Override
   public void startDocument(InputSource source) {
   }

   @Override
   public void endDocument(InputSource source) {
   }

   @Override
   public void comment(String text) {
   }

   @Override
   public void ignorableAtRule(String rule) {
   }

   @Override
   public void namespaceDeclaration(String prefix, String uri) {
   }

   @Override
   public void importStyle(String uri, SACMediaList media, String ns) {
   }

   @Override
   public void startMedia(SACMediaList media) {
   }

   @Override
   public void endMedia(SACMediaList media) {
   }

   @Override
   public void startPage(String name, String pseudo) {
   }

   @Override
   public void endPage(String name, String pseudo) {
   }

   @Override
   public void startFontFace() {
   }

   @Override
   public void endFontFace() {
   }

   private CSS css = new CSS();
   private Vector selectors = new Vector();
   /**
    * Starts non-null so that a property reported before any selector still has a style to write
    * to.
    */
   private CSSStyle style = new CSSStyle();
   /**
    * Font parts of the current rule, turned into a Font in endSelector; a size of 0 and Font.PLAIN
    * mean unset.
    */
   private String family;
   private int size;
   private int fstyle;
}
