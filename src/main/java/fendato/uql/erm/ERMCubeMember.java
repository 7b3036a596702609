package fendato.uql.erm;

import fendato.report.ReportLog;
import fendato.uql.XCubeMember;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represent the entity relation model cube member of cube
 * dimension. In most cases, cube member will map to entity attribute,
 * but it also can use expression to calculate the cube member data.<p>
 * The type of cube member can be changed by setType().
 *
 */
public class ERMCubeMember implements XCubeMember {
  /**
   * Constructor.
   */
  ERMCubeMember() {
  }
  
  /**
   * Constructor.
   * @param name cube member name.
   */
  public ERMCubeMember(String name) {
    // The package-private no-argument constructor is used by ERMDimension.parseXML, which fills in
    // the name afterwards.
    this.name = name;
  }
  
  /**
   * Get expression data ref.
   * @return expression data ref.
   */
  public DataRef getDataRef() {
    return dataRef;
  }
  
  /**
   * Set expression data ref.
   * @param dataRef expression data ref.
   */
  public void setDataRef(DataRef dataRef) {
    this.dataRef = dataRef;
  }
  
  /**
   * Get cube member name.
   * @return cube member name.
   */
  public String getName() {
    return name;
  }
  
  /**
   * Set cube member name.
   * @param name cube member name.
   */
  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * Get cube member description.
   * @return cube member description.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Set cube member description.
   * @param descr cube member description.
   */
  public void setDescription(String descr) {
    this.description = descr;
  }

  /**
   * Get the data type of cube member.
   * @return the data type of cube member.
   */
  public String getType() {
    return type;
  }

  /**
   * Set the data type of cube member.
   * @param type the data type of cube member.
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * Clone this object.
   */
  public Object clone() {
    // The copy shares the same DataRef instance with this member, because Object.clone copies only
    // the field references.
    try {
      return super.clone();
    }
    catch(CloneNotSupportedException ex) {
      ReportLog.print(ex, ReportLog.ERROR);
    }
    
    return null;
  }
  
  /**
   * Check if equals to another object. This method will check the cube member
   * data ref and name.
   */
  public boolean equals(Object obj) {
    if(obj instanceof ERMCubeMember)
    {
      ERMCubeMember mobj = (ERMCubeMember) obj;
      
      return Tool.equals(name, mobj.name) && Tool.equals(dataRef, mobj.dataRef);
    }

    return false;
  }

  /**
   * Get sub folder path relative to the virtual source.
   */
  public String getFolder() {
    return null;
  }

  /**
   * Get a hashcode for this member.
   */
  public int hashCode() {
    // Equal names and data refs give equal hash codes.
    return (name == null ? 0 : name.hashCode()) +
      (dataRef == null ? 0 : dataRef.hashCode());
  }
  
  /**
   * Write XML to file.
   */
  public void writeXML(PrintWriter writer) {
    writer.print("<CubeMember name=\"");
    // Name and type are escaped as XML attribute values. A null value is written as the text "null",
    // which parseXML reads back as the string "null".
    writer.print(Tool.escape(getName()));
    writer.print("\" type=\"");
    writer.print(Tool.escape(type));
    writer.println("\">");
    if (getDescription()!= null) {
      writer.println("<Description>");
      writer.print("<![CDATA[");
      writer.print(getDescription());
      writer.println("]]>");
      writer.println("</Description>");
    }
    // There is no null check here, so a data ref must be set before writing.
    dataRef.writeXML(writer);
    writer.println("</CubeMember>");
  }

  /**
   * Parse XML element to cube member.
   */
  public void parseXML(Element elem) throws Exception {
    // This local shadows the field. The field changes only through setDataRef, after the class has
    // been loaded and parsed.
    DataRef dataRef  = null;
    String name, type;

    // A missing attribute leaves the current value in place instead of clearing it.
    if((name = Tool.getAttribute(elem, "name")) != null) {
      setName(name);
    }

    if((type = Tool.getAttribute(elem, "type")) != null) {
      setType(type);
    }

    NodeList nodes = Tool.getChildNodesByTagName(elem, "Description");

    if(nodes != null && nodes.getLength() > 0) {
      NodeList children = nodes.item(0).getChildNodes();
      StringBuffer buf = new StringBuffer();

      // All child nodes, both text and CDATA, are joined. For example, "\n", "Sales" and "\n"
      // become "Sales" after trim. Trim also removes any whitespace at the ends of the description
      // itself.
      for(int i = 0; children != null && i < children.getLength(); i++) {
        buf.append(children.item(i).getNodeValue());
      }

      setDescription(buf.toString().trim());
    }

    nodes = Tool.getChildNodesByTagName(elem, "dataRef");

    if(nodes != null && nodes.getLength() > 0) {
      Element cnode = (Element) nodes.item(0);

      try {
        // The class attribute names the concrete DataRef type, and that type needs a public
        // no-argument constructor.
        String cls = Tool.getAttribute(cnode, "class");
        dataRef = (DataRef) Class.forName(cls).newInstance();
        dataRef.parseXML((Element) nodes.item(0));
      }
      catch(Exception ex) {
        // Any failure becomes this message and the cause is lost. This includes a missing class
        // attribute, an unknown class, or a parse error.
        throw new RuntimeException("Invalid DataRef tag found");
      }

      setDataRef(dataRef);
    }
  }

  // data reference
  private DataRef dataRef = null;
  // cube member name
  private String name = null;
  // data type
  private String type = null;
  // description
  private String description = null;
}
