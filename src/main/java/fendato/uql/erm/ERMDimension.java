package fendato.uql.erm;

import fendato.report.ReportLog;
import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents the entity-relation model dimension.
 *
 */
public class ERMDimension implements XDimension {
  /**
   * Constructor.
   */
  ERMDimension() {
    members = new ArrayList();
  }
  
  /**
   * Constructor.
   * @param name dimension name.
   */
  public ERMDimension(String name) {
    this.name = name;
    members = new ArrayList();
  }
  
  /**
   * Get the dimension name.
   * @return dimension name.
   */
  public String getName() {
    return name;
  }

  /**
   * Set the dimension name.
   * @param name dimension name.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Get dimension description.
   * @return dimension description.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Set the dimension description.
   * @param desc dimension description.
   */
  public void setDescription(String desc) {
    this.description = desc;
  }

  /**
   * Get the number of levels in this dimension.
   * @return number of dimension levels.
   */
  public int getLevelCount() {
    return members.size();
  }
  
  /**
   * Get level by index.
   * @param idx level index.
   */
  public XCubeMember getLevelAt(int idx) {
    // Throws IndexOutOfBoundsException unless 0 <= idx < getLevelCount().
    return (XCubeMember) members.get(idx);
  }

  /**
   * Get the level by the specified name.
   * @param name dimension level name.
   * @return dimension level.
   */
  public XCubeMember getLevel(String name) {
    for(int i = 0; i < members.size(); i++) {
      XCubeMember member = (XCubeMember) members.get(i);
      
      // Every level must have a non-null name, or this throws NullPointerException.
      if(member.getName().equals(name)){
	return member;
      }
    }

    return null;
  }

  /**
   * Get all levels of this dimension.
   */
  public Enumeration getLevels() {
    return new IteratorEnumeration(members.iterator());
  }

  /**
   * Add level to this dimension. If the level already exists, the level
   * information will be over written.
   * @param member cube member.
   */
  public void addLevel(ERMCubeMember member) {
    // contains() relies on ERMCubeMember.equals. When it matches, the first level with the same
    // name is replaced and keeps its position.
    if(!members.contains(member)) {
      members.add(member);
    }
    else {
      int index = getScope(member.getName());
      
      members.remove(index);
      members.add(index, member);
    }
  }

  /**
   * Remove level from this dimension.
   * @param name level name.
   */
  public void removeLevel(String name) {
    // The name must exist. getScope returns size() for an unknown name, so remove then throws
    // IndexOutOfBoundsException.
    int index = getScope(name);

    members.remove(index);
  }

  /**
   * Rename this level name to a new name.
   * @param oname old level name.
   * @param nname new level name.
   */
  public void renameLevel(String oname, String nname) {
    ERMCubeMember member = (ERMCubeMember) getLevel(oname);

    if(member != null) {
      member.setName(nname);
    }
  }

  /**
   * Get the scope of member by its name.
   * @param name cube member name.
   * @return scope of cube member in list.
   */
  public int getScope(String name) {
    int i = 0;

    for(; i < members.size(); i++) {
      XCubeMember member = (XCubeMember) members.get(i);
      
      if(member.getName().equals(name)) {
        break;
      }
    }

    // Returns size() when no level matches. indexOf returns -1 for the same case.
    return i;
  }

  /**
   * Set the scope of cube member to the value.
   * @param name cube member name.
   * @param value scope value of cube member.
   */
  public void setScope(String name, int value) {
    XCubeMember member = getLevel(name);

    if(member != null) {
      // The value is an index into the list after removal, so it ranges from 0 to size()-1. For
      // example, [A,B,C] with setScope("A",2) gives [B,C,A].
      members.remove(member);
      members.add(value, member);
    }
  }

  /**
   * Create a new cloned object.
   */
  public Object clone() {
    ERMDimension dobj = null;

    try {
      dobj = (ERMDimension) super.clone();
      // Without its own list, the copy would share one ArrayList with this dimension after
      // super.clone().
      dobj.members = (ArrayList) Tool.deepCloneCollection(members);
    }
    catch(CloneNotSupportedException ex) {
      ReportLog.print(ex, ReportLog.ERROR);
      return null;
    }

    return dobj;
  }
  
  /**
   * Write XML to file.
   */
  void writeXML(PrintWriter writer) {
    writer.print("<Dimension name=\"");
    writer.print(Tool.escape(getName()));
    writer.print("\" class=\"");
    // The runtime class is recorded, so a subclass such as ERMDateDimension is named here.
    writer.print(getClass().getName());
    writer.println("\">");

    if (getDescription()!= null) {
      writer.println("<Description>");
      writer.print("<![CDATA[");
      writer.print(getDescription());
      writer.println("]]>");
      writer.println("</Description>");
    }

    for(int i = 0; i < members.size(); i++) {
      ERMCubeMember cmember = (ERMCubeMember) members.get(i);
      cmember.writeXML(writer);
    }

    writer.println("</Dimension>");
  }
  
  /**
   * Parse XML element to dimension.
   */
  void parseXML(Element elem) throws Exception {
    String name;
    NodeList nodes = null;

    if((name = Tool.getAttribute(elem, "name")) != null) {
      setName(name);
    }

    nodes = Tool.getChildNodesByTagName(elem, "Description");

    if(nodes != null && nodes.getLength() > 0) {
      NodeList children = nodes.item(0).getChildNodes();
      StringBuffer buf = new StringBuffer();

      for(int i = 0; children != null && i < children.getLength(); i++) {
        buf.append(children.item(i).getNodeValue());
      }

      setDescription(buf.toString().trim());
    }

    nodes = Tool.getChildNodesByTagName(elem, "CubeMember");

    // Parsed levels are appended in document order after any levels already present.
    for(int i = 0; nodes != null && i < nodes.getLength(); i++) {
      ERMCubeMember member = new ERMCubeMember();
      member.parseXML((Element) nodes.item(i));
      addLevel(member);
    }
  }

  /**
   * To a string.
   */
  public String toString() {
    StringWriter str = new StringWriter();
    PrintWriter out = new PrintWriter(str);
    // The output is the same XML that writeXML produces.
    writeXML(out);

    return str.toString();
  }

  /**
   * Get the index of the level.
   * @param name level name.
   * @return index of level.
   */
  public int indexOf(String name) {
    for(int i = 0; i < members.size(); i++) {
      XCubeMember cmember = (XCubeMember) members.get(i);
      
      if(cmember.getName().equals(name)) {
	return i;
      }
    }
    
    return -1;
  }

  /** dimension description. */
  private String description = null;
  // dimension name.
  private String name = null;
  // levels, list of ERMCubeMembers.
  private ArrayList members = null;
}
