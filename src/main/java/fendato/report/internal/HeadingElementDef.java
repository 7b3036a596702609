package fendato.report.internal;

import fendato.report.HeadingElement;
import fendato.report.HeadingFormat;
import fendato.report.HeadingLens;
import fendato.report.Paintable;
import fendato.report.ReportSheet;
import fendato.report.TextLens;
import fendato.report.lens.DefaultHeadingLens;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.util.ArrayList;

/**
 * Heading element for section headings.
 *
 */
public class HeadingElementDef extends TextElementDef
	implements TextContext, HeadingElement
{
   /**
    * Create a new heading element.
    */
   public HeadingElementDef(ReportSheet report, HeadingLens heading) {
      super(report, heading);
      this.heading = heading;
   }

   /**
    * Set the text to display.
    */
   @Override
   public void setText(String text) {
      // The replacement lens takes over the current level and format, so only the text changes.
      DefaultHeadingLens lens = new DefaultHeadingLens(text, heading.getLevel());

      if(heading != null) {
	 lens.setFormat(heading.getFormat());
      }

      // The field must point at the new lens as well, because getLevel, getNumberText and
      // getHeadingFormat read this field, not the superclass lens.
      heading = lens;
      super.setTextLens(lens);
   }

   /**
    * Set the text lens. A lens that is not a heading lens is converted
    * to a heading lens holding its text.
    */
   @Override
   public void setTextLens(TextLens heading) {
      // A lens that is not a heading lens goes through setText, which wraps its text in a
      // DefaultHeadingLens that keeps the current level and format.
      if(heading instanceof HeadingLens) {
	 this.heading = (HeadingLens) heading;
	 super.setTextLens(heading);
      }
      else
	 setText(heading.getText());
   }

   /**
    * Get the section number text.
    */
   public String getNumberText(int[] array) {
      if(array == null || array.length == 0) {
	 return "";
      }

      HeadingFormat format = heading.getFormat();
      StringBuffer sb = new StringBuffer();

      // An empty separator shows only the last (deepest) number. Otherwise every level is joined,
      // e.g. {2, 1, 3} with "." gives "2.1.3" when each number formats as plain digits.
      if(format.getSeparator().equals("")) {
	 sb.append(format.format(array[array.length - 1]));
      }
      else {
	 for(int i = 0; i < array.length; i++) {
	    if(i != 0) {
	       sb.append(format.getSeparator());
	    }

	    sb.append(format.format(array[i]));
	 }
      }

      return sb.toString();
   }

   /**
    * Get the section number text.
    */
   public String getNumberText() {
      // The array is fetched from the report once and cached, so repeated calls in one pass reuse
      // it rather than asking for the next number again. resetPrint and rewind clear the cache.
      if (numberArray == null) {
	 numberArray = getReport().getNextHeadingNumberArray(getLevel());
      }
      return getNumberText(numberArray);
   }

   /**
    * Get the display text of the heading element.
    * @return the display text.
    */
   @Override
   public String getDisplayText() {
      if(!checkVisible()) {
	 return "";
      }

      // The number is taken even when numbering is off, so this heading still holds its place in
      // the report's sequence.
      String ntext = getNumberText();
      StringBuffer text = new StringBuffer();

      if(numbering) {
	 text.append(ntext).append(' ');
      }

      return text.append(super.getDisplayText()).toString();
   }

   /**
    * Get the identifier of the element for TOC link.
    */
   @Override
   public String getTarget() {
      String target = super.getTarget();

      // The generated target is stored, so later calls return the same identifier.
      if(target == null || target.equals("")) {
	 target = "TOC_TARGET_" + Tool.toIdentifier(getFullName());
	 setTarget(target);
      }

      return target;
   }

   /**
    * Get the element type.
    */
   @Override
   public String getType() {
      return "Heading";
   }

   /**
    * Reset the numbering array.
    */
   @Override
   public void resetPrint() {
      super.resetPrint();
      numberArray = null;
   }

   /**
    * Get the heading level.
    * @return the heading level.
    */
   public int getLevel() {
      return heading.getLevel();
   }

   /**
    * Set the heading level.
    */
   public void setLevel(int level) {
      if(heading instanceof DefaultHeadingLens) {
	 ((DefaultHeadingLens) heading).setLevel(level);
      }
   }

   /**
    * Check if the heading has a section number.
    * @return true if a section number, false otherwise.
    */
   public boolean isShowNumber() {
      return numbering;
   }

   /**
    * Set the heading section number status.
    * @param numbering true if numbering, false otherwise.
    */
   public void setShowNumber(boolean numbering) {
      this.numbering = numbering;
   }

   /**
    * Check if show the page number with this heading.
    */
   public boolean isShowPageNumber() {
      return spage;
   }

   /**
    * Set the option of showing the page number with this heading.
    */
   public void setShowPageNumber(boolean spage) {
      this.spage = spage;
   }

   /*
    * Reset the heading for a section.
    */
   public void resetForSection() {
      // Clears the appended ToC texts and the append index before a new section.
      texts = null;
      counter = 0;
   }

   /**
    * Rewind the element to the paintable and restore the heading
    * number state.
    * @param paintable information of painter and location.
    */
   @Override
   public void rewind(Paintable paintable) {
      super.rewind(paintable);

      // Undo the append index taken by the rewound output and restore the report's numbering for
      // this level. The cached array is dropped so the next getNumberText fetches it again.
      descCounter();
      getReport().restoreHeadingNumberArray(getLevel());
      numberArray = null; // let it get assigned correctly
   }

   public HeadingFormat getHeadingFormat() {
      return heading.getFormat();
   }

   /**
    * Add appended text in the section.
    */
   public void appendText(String text) {
      if(texts == null) {
	 texts = new ArrayList();
      }

      texts.add(text);
   }

   /**
    * Get the appended text count.
    */
   public int getTextCount() {
      return texts == null ? 0 : texts.size();
   }

   /**
    * Get appended text.
    */
   public String getText(int i) {
      if(i < 0 || i >= texts.size()) {
	 throw new IndexOutOfBoundsException(
	    Catalog.getCatalog().getString("common.report.internal.indexOutOfBounds"));
      }

      return (String) texts.get(i);
   }

   /**
    * Get appended index for this element.
    */
   public int getCounter() {
      // Returns the current index and then advances it by one. descCounter undoes one step.
      return counter++;
   }

   /**
    * Decrement the append index.
    */
   public void descCounter() {
      counter--;
   }

   /**
    * Create a copy.
    * @return a cloned copy.
    */
   @Override
   public Object clone() {
      HeadingElementDef def = (HeadingElementDef) super.clone();

      // Only a DefaultHeadingLens is copied. Any other lens is shared between the clone and this
      // element.
      if(heading instanceof DefaultHeadingLens) {
	 def.heading = (HeadingLens)
	    ((DefaultHeadingLens) heading).clone();
      }

      // Append and numbering state belong to a print pass and are not carried into the copy.
      def.counter = 0;
      def.texts = null;
      def.numberArray = null;
      return def;
   }

   private boolean numbering = true; // section numbering flag
   private boolean spage = true; // show page number
   private HeadingLens heading; // heading lens
   private transient int[] numberArray = null; // section number array
   private transient ArrayList texts = null; // for append ToC
   private transient int counter = 0; // for append ToC
}
