package fendato.sree.internal;

import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.SectionElement;
import fendato.report.internal.BaseElement;
import fendato.report.internal.CubeElementDef;
import fendato.report.internal.ElementIterator;
import fendato.report.internal.Groupable;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;

import org.w3c.dom.Element;

/**
 * This class identifies a report element.
 */
public class ElementIdentity implements Cloneable, Serializable, XMLSerializable {
   /**
    * Create an empty element id.
    */
   public ElementIdentity() {
   }

   /**
    * Create a simple element id.
    */
   public ElementIdentity(String id, String fname, String type) {
      this.id = id;
      this.fullname = fname;
      this.type = type;
   }

   /**
    * Create an element id.
    */
   public ElementIdentity(ReportSheet report, ReportElement element) {
      // The element must be a BaseElement, or this cast throws ClassCastException.
      BaseElement elem = (BaseElement) element;

      this.id = elem.getID();
      this.alias = elem.getProperty("alias");
      this.fullname = elem.getFullName();
      this.type = elem.getType();
      // The full name must be non-null, or indexOf below throws.
      String ename = fullname;
      ReportElement parent = null;

      // The parent is found in a fixed order. A dotted full name wins: for "T.x", the element
      // named "T" is looked up in the report. Otherwise a section element is used, then a
      // container parent.
      int idx = ename.indexOf(".");
      if(idx != -1) {
	 ename = ename.substring(0, idx);
	 parent = report.getElement(ename);
      }
      else if(elem.isInSection()) {
	 parent = getParentSection(report, elem);
      }
      else if(elem.getParent() instanceof ReportElement) {
	 parent = (ReportElement) elem.getParent();
      }

      // If no parent is found, parent, ptype and pfullname stay null, and writeXML then omits
      // them.
      if(parent != null) {
	 this.parent = parent.getID();
	 this.ptype = parent.getType();
	 this.pfullname = parent.getFullName();
      }

      // The type gets a suffix so similar elements can be told apart. A table with a crosstab
      // summary of type T becomes "T_crosstab".
      if(elem instanceof TableElementDef) {
 	 // distinguish a crosstab
	 if(((TableElementDef) elem).getSummaryAttr() instanceof CrosstabAttr) {
	    type = type + "_crosstab";
	 }
      }
      else if(elem instanceof CubeElementDef) {
        // distinguish a column chart and a crosstab

	 if(((CubeElementDef) elem).getDisplayType() == 2) {
	    type = type + "_chart";
	 }
	 else {
	    type = type + "_table";
	 }
      }

      // Non-Groupable elements keep the defaults: dataview false and adhoc true.
      if(elem instanceof Groupable && ((Groupable) elem).getDataViewAttr(
            ) != null) 
      {
         dataview = true;
      }

      if(elem instanceof Groupable && !((Groupable) elem).isAdhocEnabled()) {
         this.adhoc = false;
      }
   }

   /**
    * Get the parent section in a XML model sheet.
    * @param report the report sheet.
    * @param elem the current element.
    */
   private SectionElement getParentSection(ReportSheet report,
                                           BaseElement elem) {
      // The constructor checks this before calling. The guard makes a direct call on an element
      // outside a section return null instead of scanning.
      if(!elem.isInSection()) {
	 return null;
      }

      // This is a linear scan over every element in the report, testing each section for the
      // element's ID.
      Enumeration elems = ElementIterator.elements(report);

      while(elems.hasMoreElements()) {
	 ReportElement obj = (ReportElement) elems.nextElement();

	 if(obj instanceof SectionElement) {
	    SectionElement section = (SectionElement) obj;

	    Object elem2 = section.getElement(elem.getID());
	    if(elem2 != null) { // found the contained element
	       return section;
	    }
	 }
      }

      // An element marked as in a section that no section contains makes the constructor fail
      // rather than leave the parent null.
      throw new RuntimeException("Can not find parent section for: " + elem);
   }

   /**
    * Get the element id.
    */
   public String getID() {
      return id;
   }

   /**
    * Set the element id.
    */
   public void setID(String id) {
      this.id = id;
   }

   /**
    * Get the element name.
    * @return the element name.
    */
   public String getAlias() {
      return alias;
   }

   /**
    * Set the element name.
    * @param name the element name.
    */
   public void setAlias(String name) {
      this.alias = name;
   }

   /**
    * Get the full name.
    */
   public String getFullName() {
      return fullname;
   }

   /**
    * Set the full name.
    */
   public void setFullName(String fname) {
      this.fullname = fname;
   }

   /**
    * Get the element type.
    */
   public String getType() {
      return type;
   }

   /**
    * Set the element type.
    */
   public void setType(String type) {
      this.type = type;
   }

   /**
    * Get the parent id.
    */
   public String getParentID() {
      return parent;
   }

   /**
    * Set the parent id.
    */
   public void setParentID(String parent) {
      this.parent = parent;
   }

   /**
    * Get the parent element type.
    */
   public String getParentType() {
      return ptype;
   }

   /**
    * Set the parent type.
    */
   public void setParentType(String ptype) {
      this.ptype = ptype;
   }

   /**
    * Get the parent full name.
    */
   public String getParentFullName() {
      return pfullname;
   }

   /**
    * Set the parent full name.
    */
   public void setParentFullName(String pfullname) {
      this.pfullname = pfullname;
   }

   /**
    * If there is a data view assigned this element.
    */
   public boolean isDataView() {
      return this.dataview;
   }

   /**
    * Set if there is a data view assigned this element.
    */
   public void setDataView(boolean flag) {
      this.dataview = flag;
   }

   /**
    * If add hoc filter is enable.
    */
   public boolean isAdhoc() {
      return adhoc;
   }

   /**
    * Set if the adhoc filter is enable.
    */
   public void setAdhoc(boolean adhoc) {
      this.adhoc = adhoc;
   }

   /**
    * The string value of this object.
    */
   public String toString() {
      return "ElementIdentity: [" + id + "," + alias + "," + fullname
	 + "," + type + "," + dataview + "," + adhoc + " @" + parent
	 + "," + pfullname + "," + ptype + "]";
   }

   public void writeXML(PrintWriter out) {
      // id, fullname and type are always written, so a null value becomes the text "null". Only
      // alias and the parent fields are omitted when null.
      out.print("<elementIdentity dataview=\"" + dataview + "\" adhoc=\"" + adhoc + "\">");
      writeCDATA(out, "id", id);

      if(alias != null) {
	 writeCDATA(out, "alias", alias);
      }

      writeCDATA(out, "fullname", fullname);

      writeCDATA(out, "type", type);

      if(parent != null) {
	 writeCDATA(out, "parent", parent);
      }

      if(ptype != null) {
	 writeCDATA(out, "ptype", ptype);
      }

      if(pfullname != null) {
	 writeCDATA(out, "pfullname", pfullname);
      }

      out.println("</elementIdentity>");
   }

   private void writeCDATA(PrintWriter out, String tname, String tvalue) {
      out.print("<" + tname + ">");
      out.print("<![CDATA[" + tvalue + "]]>");
      out.println("</" + tname + ">");
   }

   public void parseXML(Element tag) throws Exception {
      // This type is only written to XML; reading it back always throws.
      throw new RuntimeException("unsupported method parseXML is called!");
   }

   private String id;
   private String alias;
   private String fullname;
   private String type;
   private String parent;
   private String ptype;
   private String pfullname;
   private boolean dataview = false;
   private boolean adhoc = true;
}
