package fendato.uql.util;

import fendato.util.Tool;
import java.io.PrintWriter;
import org.w3c.dom.Element;

/**
 * A node of the tree of identities: a user, group or role, which is a
 * folder when it has members.
 */
public class IdentityNode extends DefaultIdentity {
   /**
    * Create an empty node, to be read from XML.
    */
   public IdentityNode() {
      this(null, USER, false);
   }

   /**
    * Create a node.
    */
   public IdentityNode(String name, int type, boolean folder) {
      super(name, type);
      this.name = name;
      this.type = type;
      this.folder = folder;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public int getType() {
      return type;
   }

   /**
    * Check if the node has members.
    */
   public boolean isFolder() {
      return folder;
   }

   /**
    * Set if the node has members.
    */
   public void setFolder(boolean folder) {
      this.folder = folder;
   }

   /**
    * Write the node as XML.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<identityNode name=\"" + Tool.escape(name) + "\" type=\"" + type +
         "\" folder=\"" + folder + "\"/>");
   }

   /**
    * Read the node from XML.
    */
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      type = Integer.parseInt(Tool.getAttribute(elem, "type"));
      folder = "true".equals(Tool.getAttribute(elem, "folder"));
   }

   private String name;
   private int type;
   private boolean folder;
}
