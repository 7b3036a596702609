/*
 * Reads a heading element. It reuses a prototype from createElement or creates a HeadingElementDef
 * around a fresh DefaultHeadingLens, then applies common and tab attributes and the optional
 * heading attributes. Next it sets the element's text on that lens and installs the lens, even
 * when a prototype was used. Highlight, filter, hyperlink and presenter settings are applied last.
 */
package fendato.report.io.helper.element;

import fendato.report.HeadingFormat;
import fendato.report.ReportSheet;
import fendato.report.internal.HeadingElementDef;
import fendato.report.lens.DefaultHeadingLens;
import fendato.util.Tool;

import org.w3c.dom.Element;

public class HeadingElementHelper extends TextElementHelper {
  public Object read(Element element, Object obj) throws Exception {
    ReportSheet report = (ReportSheet) obj;
    // The lens is built before the prototype check because it is both handed to a new element and
    // installed by setTextLens further down; its empty text is replaced by the element's value.
    DefaultHeadingLens textLens = new DefaultHeadingLens("", 1);
    HeadingElementDef head = (HeadingElementDef) createElement(report);

    if (head == null) {
      head = new HeadingElementDef(report, textLens);
    }
    setElementAttributes(head, element, report);
    setTabAttributes(head, element);

    String attr;

    if ((attr = Tool.getAttribute(element, "Justify")) != null) {
      head.setJustify(Boolean.valueOf(attr));
    }

    if ((attr = Tool.getAttribute(element, "Orphan")) != null) {
      head.setOrphanControl(Boolean.valueOf(attr));
    }

    if ((attr = Tool.getAttribute(element, "TextID")) != null) {
      head.setTextID(attr);
    }

    if ((attr = Tool.getAttribute(element, "TextAdvance")) != null) {
      head.setTextAdvance(Integer.parseInt(attr));
    }

    if ((attr = Tool.getAttribute(element, "Level")) != null) {
      head.setLevel(Integer.parseInt(attr));
    }

    if ((attr = Tool.getAttribute(element, "ShowNumber")) != null) {
      // Only "true" in any case turns these on; any other present value turns them off, and an
      // absent attribute leaves the setting untouched.
      head.setShowNumber(attr.equalsIgnoreCase("true"));
    }

    if ((attr = Tool.getAttribute(element, "ShowPageNumber")) != null) {
      head.setShowPageNumber(attr.equalsIgnoreCase("true"));
    }

    if ((attr = Tool.getAttribute(element, "HeadingFormat")) != null) {
      try {
        // The class is loaded without running its static initializer. It is instantiated only if
        // it is a HeadingFormat, and any other class is ignored. A missing class only prints a
        // stack trace, but newInstance failures propagate out of read.
        Class cls = Class.forName(attr, false, getClass().getClassLoader());

        if (HeadingFormat.class.isAssignableFrom(cls)) {
          Object obj2 = cls.newInstance();
          textLens.setFormat((HeadingFormat) obj2);
        }
      }
      catch (ClassNotFoundException ex) {
        ex.printStackTrace();
      }
    }

    readProperties(head, element);

    // The element's text content becomes the heading text on the lens built above.
    textLens.setText(Tool.getValue(element));
    head.setTextLens(textLens);

    setHighlight(head, element);
    setFilters(head, element);
    setHyperlink(head, element);
    setPresenter(head, element);

    return head;
  }
}
