/*
 * A single dimension level with a real and display name, a unique ID, a position number and an
 * optional OLAP type. It supplies no data reference or folder, and reports its type through
 * OracleOlapType, using a default instance when none is set. writeXML and parseXML persist these
 * fields as a Level element, and clone also copies the type object.
 */
package fendato.analytic.olap.oracle;

import fendato.uql.XCubeMember;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class OracleLevel extends OracleMdmMetaObj implements XCubeMember, Cloneable {
   public OracleLevel() {
   }

   public OracleLevel(String realname, String dispname, String uid, int idx,
                      OracleOlapType otype)
   {
      setRealName(realname);

      // An empty display name is not stored, leaving the display name unset.
      if(dispname != null && !dispname.equals("")) {
         setDisplayName(dispname);
      }

      setUniqueID(uid);
      setNumber(idx);
      setOlapType(otype);
   }

   public int getNumber() {
      return number;
   }

   public void setNumber(int n) {
      this.number = n;
   }

   @Override
   public DataRef getDataRef() {
      return null;
   }

   @Override
   public String getType() {
      if(olapType == null) {
         return new OracleOlapType().getType();
      }

      return olapType.getType();
   }

   void setOlapType(OracleOlapType type) {
      this.olapType = type;
   }

   @Override
   public String getFolder() {
      return null;
   }

   /**
    * Write this level to the specified writer (for persistence).
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<Level realName=\"");
      writer.print(Tool.escape(getRealName()));

      // An empty display name is omitted here as well, matching the constructor.
      if(getDisplayName() != null && !getDisplayName().equals("")) {
         writer.print("\" displayName=\"");
         writer.print(Tool.escape(getDisplayName()));
      }

      if(olapType != null) {
         writer.print("\" olapType=\"");
         // The type is written through its toString and read back with new OracleOlapType(String),
         // so those two must stay compatible.
         writer.print(olapType);
      }

      writer.print("\" uniqueID=\"");
      writer.print(getUniqueID());
      writer.print("\" number=\"");
      writer.print(getNumber());
      writer.println("\">");

      writer.println("</Level>");
   }

   /**
    * Read this level from the specified node (for persistence).
    */
   @Override
   public void parseXML(Element tag) throws DOMException {
      String val = null;

      if((val = Tool.getAttribute(tag, "realName")) != null) {
         setRealName(val);
      }

      if((val = Tool.getAttribute(tag, "displayName")) != null) {
         setDisplayName(val);
      }

      if((val = Tool.getAttribute(tag, "olapType")) != null) {
         setOlapType(new OracleOlapType(val));
      }

      if((val = Tool.getAttribute(tag, "uniqueID")) != null) {
         setUniqueID(val);
      }

      if((val = Tool.getAttribute(tag, "number")) != null) {
         // A non-numeric number attribute throws NumberFormatException out of parseXML.
         setNumber(new Integer(val).intValue());
      }
   }

   /**
    * Clone this object.
    */
   @Override
   public Object clone() {
      try {
         // The OLAP type is cloned so the copy gets its own instance, and number is set again
         // after super.clone.
         OracleLevel olev = (OracleLevel) super.clone();

         if(olapType != null) {
            olev.setOlapType((OracleOlapType) olapType.clone());
         }

         olev.setNumber(getNumber());

         return olev;
      }
      catch(CloneNotSupportedException e) {
      }

      return null;
   }

   private int number = 0;
   private OracleOlapType olapType = null;
}
