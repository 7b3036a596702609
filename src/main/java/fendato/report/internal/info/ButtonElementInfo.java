package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

public class ButtonElementInfo extends FieldElementInfo {
  /**
   * Set the button text of this info.
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Get the button text of this info.
   * @return text property of this info.
   */
  public String getText() {
    return text;
  }

  /**
   * Clears the element info fields.
   */
  public void clear() {
    super.clear();

    text = null;
  }

  /**
   * Clones the element info.
   * @return a clone of this instance.
   */
  public Object clone() {
    try {
      // The text string is shared with the original, which is fine because strings are immutable.
      return (ButtonElementInfo) super.clone();
    }
    catch(Exception ex) {
      ReportLog.print(ex, ReportLog.ERROR);
      return null;
    }
  }

  /**
   * Get the tag of this element info class.
   */
  public String getTagName() {
    return "buttonElementInfo";
  }

  /**
   * Parse the attribute of the xml element.
   */
  public void parseAttributes(Element elem) throws Exception {
    super.parseAttributes(elem);
    // Superclass attributes are parsed first, then text is read from its own attribute.
    text = Tool.getAttribute(elem, "text");
  }

  /**
   * Write attributes as an XML fragment.
   * @param writer the specified print writer.
   */
  public void writeAttributes(PrintWriter writer) {
    super.writeAttributes(writer);

    // A null text writes no attribute, and reading that back leaves text unset. Escaping keeps
    // quotes in the text from ending the attribute.
    if(text != null) {
      writer.print(" text=\"" + Tool.escape(text) + "\"");
    }
  }

  /**
   * Check if this is a empty element info.
   */
  public boolean isNull() {
    // Empty only when the superclass reports empty and no text is set.
    return super.isNull() && text == null;
  }
  
  private String text;
}
