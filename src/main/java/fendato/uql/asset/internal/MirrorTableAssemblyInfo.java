package fendato.uql.asset.internal;

import fendato.report.ReportLog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * Mirror table assembly info refers to an outer table assembly.
 */
public class MirrorTableAssemblyInfo extends ComposedTableAssemblyInfo
   implements MirrorAssemblyInfo
{
   /**
    * Get the mirror assembly impl.
    */
   public MirrorAssemblyImpl getImpl() {
      return impl;
   }

   /**
    * Set the mirror assembly impl.
    */
   public void setImpl(MirrorAssemblyImpl impl) {
      this.impl = impl;
   }

   /**
    * Check if this is a composed table.
    */
   public boolean isComposed() {
      return !impl.isOuterMirror();
   }

   /**
    * Write the contents of the XML representation of this object.
    */
   protected void writeContents(PrintWriter out) {
      super.writeContents(out);
      out.println("<mirrorAssembly>");
      impl.writeXML(out);
      out.println("</mirrorAssembly>");
   }

   /**
    * Parse the contents of the XML representation of this object.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);

      elem = Tool.getChildNodeByTagName(elem, "mirrorAssembly");
      elem = Tool.getFirstChildNode(elem);

      impl.parseXML(elem);
   }

   /**
    * Clone this assembly info object.
    */
   public Object clone() {
      try {
         MirrorTableAssemblyInfo info =
            (MirrorTableAssemblyInfo) super.clone();

         info.impl = (MirrorAssemblyImpl) impl.clone();

         return info;
      }

      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Get the name representation of this assembly info object.
    */
   public String toString() {
      StringBuffer name = new StringBuffer();

      name.append(super.toString());

      if(impl.isOuterMirror()) {
         name.append("-[");
         name.append(impl.getEntry().getDescription());

         if(impl.isOuterMirror()) {
            name.append(" ");

            Date date = new Date(impl.getLastModified());

            name.append(AssetUtil.getDateTimeFormat().format(date));
         }

         name.append("]");
      }

      return name.toString();
   }

   private MirrorAssemblyImpl impl = new MirrorAssemblyImpl();
}
