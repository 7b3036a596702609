package fendato.uql.asset;

import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.MessageException;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * DefaultNamedGroupAssembly is a named group a worksheet defines itself.
 */
public class DefaultNamedGroupAssembly extends AbstractWSAssembly
   implements NamedGroupAssembly
{
   /**
    * Create a named group assembly, to be read from XML.
    */
   public DefaultNamedGroupAssembly() {
      super();
   }

   /**
    * Create a named group assembly.
    * @param ws the worksheet the named group is added to.
    * @param name the name of the assembly.
    */
   public DefaultNamedGroupAssembly(Worksheet ws, String name) {
      super(ws, name);
   }

   /**
    * Get the type of the assembly, 2 for a named group.
    */
   @Override
   public int getAssemblyType() {
      return 2;
   }

   /**
    * Get the groups and their conditions.
    */
   @Override
   public NamedGroupInfo getNamedGroupInfo() {
      return info;
   }

   /**
    * Set the groups and their conditions.
    */
   @Override
   public void setNamedGroupInfo(NamedGroupInfo info) {
      this.info = info == null ? new NamedGroupInfo() : info;
   }

   /**
    * Get how the named group is attached: 3 to the column of a source, 4 to
    * a data type.
    */
   @Override
   public int getAttachedType() {
      return atype;
   }

   /**
    * Set how the named group is attached.
    */
   @Override
   public void setAttachedType(int type) {
      this.atype = type;
   }

   /**
    * Get the source whose column the named group is attached to.
    */
   @Override
   public SourceInfo getAttachedSource() {
      return source;
   }

   /**
    * Set the source whose column the named group is attached to.
    */
   @Override
   public void setAttachedSource(SourceInfo source) {
      this.source = source;
   }

   /**
    * Get the column the named group is attached to.
    */
   @Override
   public DataRef getAttachedAttribute() {
      return attr;
   }

   /**
    * Set the column the named group is attached to.
    */
   @Override
   public void setAttachedAttribute(DataRef attr) {
      this.attr = attr;
   }

   /**
    * Get the data type the named group is attached to.
    */
   @Override
   public String getAttachedDataType() {
      return dtype;
   }

   /**
    * Set the data type the named group is attached to.
    */
   @Override
   public void setAttachedDataType(String type) {
      this.dtype = type;
   }

   /**
    * A named group attached to a column needs the source and the column; one
    * attached to a data type needs the data type.
    */
   @Override
   public void checkValidity() throws Exception {
      if(atype == 3 && (source == null || attr == null) ||
         atype == 4 && dtype == null)
      {
         throw new MessageException("The named group " + getName() +
            " is not attached to a column or a data type");
      }
   }

   /**
    * Write the attachment and the groups.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      writer.print("<attached type=\"" + atype + "\"");

      if(dtype != null) {
         writer.print(" dataType=\"" + Tool.escape(dtype) + "\"");
      }

      writer.println(">");

      if(source != null) {
         source.writeXML(writer);
      }

      if(attr != null) {
         attr.writeXML(writer);
      }

      writer.println("</attached>");
      info.writeXML(writer);
   }

   /**
    * Read the attachment and the groups.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "attached");
      source = null;
      attr = null;

      if(node != null) {
         atype = Integer.parseInt(Tool.getAttribute(node, "type"));
         dtype = Tool.getAttribute(node, "dataType");
         Element snode = Tool.getChildNodeByTagName(node, "sourceInfo");
         Element rnode = Tool.getChildNodeByTagName(node, "dataRef");

         if(snode != null) {
            source = new SourceInfo();
            source.parseXML(snode);
         }

         if(rnode != null) {
            attr = AbstractDataRef.createDataRef(rnode);
         }
      }

      info = new NamedGroupInfo();
      node = Tool.getChildNodeByTagName(elem, "namedGroupInfo");

      if(node != null) {
         info.parseXML(node);
      }
   }

   /**
    * Clone the assembly with a copy of its groups.
    */
   @Override
   public Object clone() {
      DefaultNamedGroupAssembly assembly = (DefaultNamedGroupAssembly) super.clone();
      assembly.info = (NamedGroupInfo) info.clone();
      return assembly;
   }

   private NamedGroupInfo info = new NamedGroupInfo();
   private int atype = 3;
   private SourceInfo source;
   private DataRef attr;
   private String dtype;
}
