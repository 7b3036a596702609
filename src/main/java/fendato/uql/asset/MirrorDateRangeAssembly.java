package fendato.uql.asset;

import fendato.uql.asset.internal.MirrorAssemblyImpl;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.security.Principal;

import org.w3c.dom.Element;

/**
 * MirrorDateRangeAssembly shows the date range of another date range
 * assembly.
 */
public class MirrorDateRangeAssembly extends DateRangeAssembly implements MirrorAssembly {
   /**
    * Create a mirror, to be read from XML.
    */
   public MirrorDateRangeAssembly() {
      super(null);
   }

   /**
    * Create a mirror.
    * @param ws the worksheet of the mirror.
    * @param name the name of the mirror.
    * @param entry the entry of the worksheet of an outer mirror, or null.
    * @param outer true for an outer mirror.
    * @param assembly the date range assembly shown.
    */
   public MirrorDateRangeAssembly(Worksheet ws, String name, AssetEntry entry, boolean outer,
                                  WSAssembly assembly)
   {
      super(name);
      setWorksheet(ws);
      impl = new MirrorAssemblyImpl(entry, outer, assembly);
   }

   /**
    * Get the date range of the assembly shown.
    */
   @Override
   public DateCondition getDateRange() {
      Assembly assembly = getAssembly();
      return assembly instanceof DateRangeAssembly ?
         ((DateRangeAssembly) assembly).getDateRange() : null;
   }

   @Override
   public AssetEntry getEntry() {
      return impl().getEntry();
   }

   @Override
   public String getAssemblyName() {
      return impl().getAssemblyName();
   }

   @Override
   public Assembly getAssembly() {
      return impl().getAssembly(getWorksheet());
   }

   @Override
   public boolean isOuterMirror() {
      return impl().isOuterMirror();
   }

   @Override
   public void setLastModified(long modified) {
      impl().setLastModified(modified);
   }

   @Override
   public boolean isAutoUpdate() {
      return impl().isAutoUpdate();
   }

   @Override
   public void setAutoUpdate(boolean auto) {
      impl().setAutoUpdate(auto);
   }

   @Override
   public void updateMirror(AssetRepository rep, Principal user) throws Exception {
      impl().updateMirror(rep, user, getWorksheet());
   }

   private MirrorAssemblyImpl impl() {
      return impl;
   }

   /**
    * Write what the mirror shows.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      super.writeContents(writer);
      writer.println("<mirrorAssembly>");
      impl.writeXML(writer);
      writer.println("</mirrorAssembly>");
   }

   /**
    * Read what the mirror shows.
    */
   @Override
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      impl = new MirrorAssemblyImpl();
      impl.parseXML(Tool.getFirstChildNode(Tool.getChildNodeByTagName(elem, "mirrorAssembly")));
   }

   @Override
   public Object clone() {
      MirrorDateRangeAssembly mirror = (MirrorDateRangeAssembly) super.clone();
      mirror.impl = (MirrorAssemblyImpl) impl.clone();
      return mirror;
   }

   private MirrorAssemblyImpl impl = new MirrorAssemblyImpl();
}
