package fendato.report.internal;

import fendato.report.BeanElement;
import fendato.report.BeanSheet;
import fendato.report.CompositeLens;
import fendato.report.Context;
import fendato.report.EditRegionElement;
import fendato.report.HeadingElement;
import fendato.report.Hyperlink;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.SectionElement;
import fendato.report.TOC;
import fendato.report.TextLens;
import fendato.report.internal.table.TableFormat;
import fendato.report.lens.DefaultHeadingLens;
import fendato.report.lens.DefaultTextLens;

import java.awt.Color;
import java.io.Serializable;
import java.text.Format;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * TOCLens generates TextLens and PageNumLens for all the headings.
 */
public class TOCLens implements CompositeLens, Serializable {
   /**
    * Constructor.
    * @param report report to get the headings and page numbers.
    * @param toc table of content to get the formats.
    */
   public TOCLens(ReportSheet report, TOC toc) {
      // Only the references are stored. Headings are collected on the first reset(), not here.
      this.report = report;
      this.toc = toc;
   }

   /**
    * Set the report to get the heading from.
    */
   public void setReport(ReportSheet report) {
      this.report = report;
   }

   /**
    * Set whether to automatically generate the headings.
    */
   public void setAutoGenerate(boolean auto) {
      this.auto = auto;
   }

   /**
    * Add a heading to the lens.
    * @param heading heading name.
    * @param target target to link to.
    * @param pgnum page number to appear.
    */
   public void addHeading(String heading, String target, int pgnum) {
      // The three vectors are parallel: index i in headings, targets and pgnums describes the same
      // entry, so they must always be added to and cleared together.
      headings.addElement(heading);
      targets.addElement(target);
      pgnums.addElement(new Integer(pgnum));
   }

   /**
    * Remove the all the headings.
    */
   public void removeAllHeadings() {
      headings.removeAllElements();
      targets.removeAllElements();
      pgnums.removeAllElements();
   }

   /**
    * Get the heading length of the lens.
    */
   public int getHeadingCount() {
      return headings.size();
   }

   /**
    * Get the heading.
    */
   protected String getHeading(int i) {
      // Entries are either plain strings from addHeading or heading definitions gathered by
      // reset().
      Object head = headings.elementAt(i);

      if(head instanceof String) {
         return (String) head;
      }
      else {
         HeadingElementDef def = (HeadingElementDef) head;

         // Index 0 saves the report's heading-number array and installs a fresh one of 20
         // counters, so TOC numbering starts over without disturbing the report's own numbering.
         // It also creates secHeadingMap, which getTarget and getPageNumber read. Headings must
         // therefore be fetched in order from 0, and each index before its target or page number.
         if(i == 0) {
            headingArray = def.getReport().getHeadingNumberArray();
            def.getReport().setHeadingNumberArray(new int[20]);
            secHeadingMap = new HashMap();

         }

         String text;

         if(!def.isInSection()) {
            text = getHeadingTOCText(def);
         }
         else {
            // A definition repeated inside a section gets a running count per occurrence: 0 the
            // first time, 1 the second, and so on. getTarget and getPageNumber reuse the latest
            // count.
            Integer sect = (Integer) secHeadingMap.get(def);

            if(sect == null) {
               sect = new Integer(-1);
            }

            sect = new Integer(sect.intValue() + 1);

            secHeadingMap.put(def, sect);

            text = getHeadingTOCText(def, sect.intValue());
         }

         // The last heading puts the report's saved numbering array back.
         if(i == getHeadingCount() - 1) {
            def.getReport().setHeadingNumberArray(headingArray);
         }

         return text;
      }
   }

   /**
    * Get the name of the heading in the toc.
    */
   public String getHeadingTOCText(HeadingElementDef def) {
      // A hidden heading returns before the numbering array advances, so it does not use up a
      // number.
      if(!def.checkVisible()) {
         return "";
      }

      int[] ncount = def.getReport().getNextHeadingNumberArray(
         def.getLevel());
      StringBuffer str;

      if(def.isShowNumber()) {
         str = new StringBuffer();
         str.append(def.getNumberText(ncount));
         // Records the number text per definition, apart from the heading text, for later lookup
         // through the report.
         report.getNumHeadingMap().put(def, str.toString());
         str.append(" ");
         str.append(def.getText());
         return str.toString();
      }

      return def.getText();
   }

   /**
    * Get the name of the heading in the toc.
    */
   public String getHeadingTOCText(HeadingElementDef def, int count) {
      if(!def.checkVisible()) {
         return "";
      }

      int[] ncount = def.getReport().getNextHeadingNumberArray(
         def.getLevel());
      StringBuffer str;

      if(def.isShowNumber()) {
         str = new StringBuffer();
         str.append(def.getNumberText(ncount));

         // The key joins the definition's hash and its occurrence, e.g. "12345&1" for the second
         // copy.
         String key = def.hashCode() + "&" + count;
         report.getSecNumHeadingMap().put(key, str.toString());
         str.append(" ");
         str.append(def.getText(count));
         return str.toString();
      }

      return def.getText(count);
   }

   /**
    * Get the level of the heading.
    */
   protected int getLevel(int i) {
      Object head = headings.elementAt(i);

      if(head instanceof HeadingElementDef) {
         return ((HeadingElementDef)head).getLevel();
      }

      // Plain string entries are always treated as level 1.
      return 1;
   }

   /**
    * Get the target anchor of the heading.
    */
   protected String getTarget(int i) {
      Object head = headings.elementAt(i);

      if(head instanceof HeadingElementDef) {
         HeadingElementDef def = (HeadingElementDef)head;

         if(!def.isInSection()) {
            return def.getTarget();
         }

         // Assumes getHeading already ran for this index, so the map holds a count for this
         // definition.
         int count = ((Integer) secHeadingMap.get(def)).intValue();

         return getHeadingTarget(
            ((HeadingElementDef)head).getTarget(), count);
      }

      // Only string entries use the targets vector.
      return (String) targets.elementAt(i);
   }

   /**
    * Get the heading target.
    */
   public static String getHeadingTarget(String tg, int sec) {
      StringBuffer tgb = new StringBuffer();
      tgb.append(tg);

      // The first occurrence keeps the bare anchor. Later ones get a suffix, e.g. "h1" with sec 2
      // gives "h1_2".
      if(sec > 0) {
         tgb.append('_');
         tgb.append(sec);
      }

      return tgb.toString();
   }

   /**
    * Get the page number of the heading.
    */
   protected TextLens getPageNumber(int i) {
      Object head = headings.elementAt(i);

      if(head instanceof HeadingElementDef) {
         HeadingElementDef def = (HeadingElementDef) head;

         if(!def.isInSection()) {
            if(toc.getPageFormat() != null) {
               return new PageNumLens((HeadingElementDef)head, report,
                                      toc.getPageFormat());
            }
            else {
               return new PageNumLens((HeadingElementDef)head, report);
            }
         }
         else {
            int count = ((Integer) secHeadingMap.get(def)).intValue();

            if(toc.getPageFormat() != null) {
               return new PageNumLens(def, count, report, toc.getPageFormat());
            }
            else {
               return new PageNumLens(def, count, report);
            }
         }
      }

      return new DefaultTextLens(pgnums.elementAt(i).toString());
   }

   protected boolean isShowPageNumber() {
      Object head = headings.elementAt(curr);

      if(head instanceof HeadingElement) {
         return ((HeadingElement)head).isShowPageNumber();
      }

      // String entries always show a page number.
      return true;
   }

   /**
    * Get the next element in the layout.
    */
   public Object nextElement(Context ctx) {
      // Each heading is emitted in five calls, tracked by step: 0 text with link, 1 space, 2 leader
      // tab or padding, 3 page number, 4 line end. Skipped steps recurse to the
      // next one. Step 4 always yields a value, so the recursion ends.
      if(curr >= getHeadingCount()) {
         return null;
      }

      Object val = null;

      if(ctx != null) {
         ctx.setAlignment(toc.getAlignment(getLevel(curr)));
      }

      boolean isShowPgn = isShowPageNumber();

      switch(step) {
      case 0:
         val = new TextElementDef(report, new DefaultTextLens(getHeading(curr)));
         Hyperlink link = new Hyperlink("#" + getTarget(curr), 0);
         ((TextElementDef)val).setHyperlink(link);

         // keep the context in sync with the alignment and font
         if(ctx != null) {
            ctx.setIndent(toc.getIndent(getLevel(curr)));
            ctx.setFont(toc.getFont(getLevel(curr)));
         }

         // set indent of element
         ((TextElementDef)val).setIndent(toc.getIndent(getLevel(curr)));

         ((TextElementDef)val).setFont(toc.getFont(getLevel(curr)));

         // set foreground of element
         ((TextElementDef)val).setForeground(toc.getForeground());

         // set background of element
         ((TextElementDef)val).setBackground(toc.getBackground());

         // Falls back to black when the TOC has no foreground.
         if(((TextElementDef)val).getForeground() == null) {
            ((TextElementDef)val).setForeground(Color.black);
         }

         break;

      case 1:
         // indent
         if(!isShowPgn) {
            step++;
            return nextElement(ctx);
         }

         if(toc.isPageNumberRight()) {
            val = new CompositeLens.Space(1);
         }
         else {
            step++;
            return nextElement(ctx);
         }

         break;

      case 2:
         // leader tab or padding
         if(!isShowPgn) {
            step++;
            return nextElement(ctx);
         }

         // With numbers on the right, the order is space, leader tab, number, so the right-aligned
         // tab puts the number at the right edge. Otherwise 15 spaces of padding come first and
         // the number follows.
         if(toc.isPageNumberRight()) {
            val = new CompositeLens.Tab(toc.getLeader(getLevel(curr)),
                                        true);
            // tab stop a quarter inch before the right edge
            double x2 = report.printBox.width / 72d - 0.25;

            if(ctx != null) {
               ctx.setTabStops(new double[]{x2});
            }
         }
         else {
            // output 15 space chars
            val = new CompositeLens.Space(15);
         }

         // use the page number text element's font
         if(ctx != null) {
            ctx.setFont(toc.getFont(getLevel(curr)));
         }

         break;

      case 3:
         // page number
         if(!isShowPgn) {
            step++;
            return nextElement(ctx);
         }

         val = getPageNumber(curr);

         // set the font of the page number
         if(ctx != null) {
            ctx.setFont(toc.getFont(getLevel(curr)));
         }
         break;

      case 4:
         // line
         int separator = toc.getSeparator(getLevel(curr));
         // Needs a numeric spacing entry for every level. A missing entry throws
         // NullPointerException, and non-digits throw NumberFormatException.
         String levelSpacing = (String) toc.getLevelSpacings().get(
            getLevel(curr) + "");

         // A plain newline is used only when there is neither a separator nor extra spacing.
         if(separator == 0 && levelSpacing.equals("0")) {
            val = NEWLINE;
         }
         else {
            val = new CompositeLens.Separator(
               separator, Integer.parseInt(levelSpacing));
         }

         break;
      }

      // After step 4 the index moves to the next heading and the steps restart at 0.
      step++;

      if(step > 4) {
         step = 0;
         curr++;
      }

      return val;
   }

   /**
    * Reset the TOCLens.  Clear all the headings if auto generate.
    */
   public void reset() {
      curr = 0;
      step = 0;

      // With auto off, headings added by hand are kept across resets.
      if(auto) {
         headings.removeAllElements();
         fetchHeadings(report.getAllElements(), headings);

         // At design time, a placeholder heading keeps an empty TOC visible.
         if(report.isDesignTime() && headings.size() == 0) {
            DefaultHeadingLens hlens = new DefaultHeadingLens(
               "Empty Table of Contents", 1);
            headings.addElement(new HeadingElementDef(report, hlens));
         }

         for(int i = 0; i < headings.size(); i++) {
            Object obj = headings.get(i);

            // MessageFormat text is applied only at run time and only to visible headings.
            if(report.isRunTime() && obj instanceof HeadingElement) {
               HeadingElement elem = (HeadingElement) obj;

               if(elem.isVisible()) {
                  obj = formatHeadingElement(obj);
                  headings.set(i, obj);
               }
            }
         }
      }
   }

   private Object formatHeadingElement(Object obj) {
      HeadingElement elem = (HeadingElement) obj;
      String text = elem.getText();
      String fformat = elem.getProperty("__format__");

      // Headings with a binding are returned unchanged.
      if(elem instanceof BindableElement &&
         ((BindableElement) elem).getBindingAttr() != null) {
         return (HeadingElement) obj;
      }

      if("MessageFormat".equals(fformat)) {
         String spec = elem.getProperty("__format_spec__");
         Format format = TableFormat.getFormat(fformat, spec, report.getLocale());

         if(format != null && spec != null && spec.length() > 0) {
            // Works on a clone so the element in the report keeps its raw text. Clearing
            // __format__ stops the format from being applied a second time.
            elem = (HeadingElement) ((BaseElement) elem).clone();
            elem.setText(format.format(text));
            elem.setProperty("__format__", null);
         }
      }

      return elem;
   }

   /**
    * Pick up all the heading elements.
    */
   public static void fetchHeadings(List list, List headings) {
      // Walks the list recursively: sections add their own headings, and bean sheets and edit
      // regions are searched for nested headings. Hidden headings are skipped.
      for(int i = 0 ; i < list.size(); i++) {
         Object obj = list.get(i);

         if(obj instanceof HeadingElement &&
            ((HeadingElement)obj).isVisible()) {
            headings.add(obj);
         }
         else if(obj instanceof SectionElement) {
            ((SectionElementDef)obj).processSectionHeading(headings);
         }
         else if(obj instanceof BeanElement) {
            BeanSheet bean = ((BeanElement)obj).getBean();

            if(bean != null) {
               fetchHeadings(bean.getAllElements(), headings);
            }
         }
         else if(obj instanceof EditRegionElement) {
            ReportElement[] elems = ((EditRegionElement)obj).getAllElements();
            Vector elist = new Vector();

            for(int j = 0; j < elems.length; j++) {
               elist.add(elems[j]);
            }

            fetchHeadings(elist, headings);
         }
      }
   }

   private int step = 0; // iteration step
   private int curr = 0; // current heading index
   private Vector headings = new Vector(); // <String or HeadingElementDef>
   private Vector targets = new Vector(); // <String>
   private Vector pgnums = new Vector(); // <Integer>
   private TOC toc;
   private ReportSheet report;
   private boolean auto = true;
   private int[] headingArray = null;
   private HashMap secHeadingMap = null;
}
