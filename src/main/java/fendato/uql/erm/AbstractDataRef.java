package fendato.uql.erm;

import fendato.report.ReportLog;
import fendato.uql.schema.XSchema;
import fendato.uql.schema.XTypeNode;
import fendato.util.Tool;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import org.w3c.dom.Element;

/**
 * The base of the data references. The XML form is an element dataRef
 * naming the class, with the attributes and contents each class writes.
 */
public abstract class AbstractDataRef implements DataRef {
   /**
    * Create a reference from its XML element.
    */
   public static DataRef createDataRef(Element elem) throws Exception {
      String cls = Tool.getAttribute(elem, "class");
      DataRef ref = (DataRef) Class.forName(cls).getConstructor().newInstance();
      ref.parseXML(elem);
      return ref;
   }

   @Override
   public boolean isExpression() {
      return false;
   }

   @Override
   public boolean isEntityBlank() {
      String entity = getEntity();
      return entity == null || entity.length() == 0;
   }

   @Override
   public String getDataType() {
      return "string";
   }

   @Override
   public XTypeNode getTypeNode() {
      return XSchema.createPrimitiveType(getName(), getDataType());
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<dataRef class=\"" + getClass().getName() + "\" ");
      writeAttributes(writer);
      writer.println(">");
      writeContents(writer);
      writer.println("</dataRef>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      parseAttributes(elem);
      parseContents(elem);
   }

   @Override
   public void writeData(DataOutputStream out) {
      try {
         out.writeUTF(getClass().getName());
      }
      catch(IOException ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      writeAttributes2(out);
      writeContents2(out);
   }

   /**
    * Write the attributes of the XML element.
    */
   protected void writeAttributes(PrintWriter writer) {
   }

   /**
    * Write the attributes in binary form.
    */
   protected void writeAttributes2(DataOutputStream out) {
   }

   /**
    * Read the attributes of the XML element.
    */
   protected void parseAttributes(Element elem) throws Exception {
   }

   /**
    * Write the contents of the XML element.
    */
   protected void writeContents(PrintWriter writer) {
   }

   /**
    * Write the contents in binary form.
    */
   protected void writeContents2(DataOutputStream out) {
   }

   /**
    * Read the contents of the XML element.
    */
   protected void parseContents(Element elem) throws Exception {
   }

   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * References of the same class with the same name are equal.
    */
   @Override
   public boolean equals(Object obj) {
      return obj != null && obj.getClass() == getClass() &&
         Tool.equals(getName(), ((DataRef) obj).getName());
   }

   @Override
   public int hashCode() {
      return getName() == null ? 0 : getName().hashCode();
   }

   /**
    * Get the name.
    */
   @Override
   public String toString() {
      return getName();
   }
}
