package fendato.uql.asset;

import fendato.uql.ConditionList;
import fendato.uql.asset.internal.MirrorAssemblyImpl;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.security.Principal;

import org.w3c.dom.Element;

/**
 * MirrorConditionAssembly shows the conditions of another condition
 * assembly.
 */
public class MirrorConditionAssembly extends AbstractWSAssembly
   implements ConditionAssembly, MirrorAssembly
{
   /**
    * Create a mirror, to be read from XML.
    */
   public MirrorConditionAssembly() {
      super();
   }

   /**
    * Create a mirror.
    * @param ws the worksheet of the mirror.
    * @param name the name of the mirror.
    * @param entry the entry of the worksheet of an outer mirror, or null.
    * @param outer true for an outer mirror.
    * @param assembly the condition assembly shown.
    */
   public MirrorConditionAssembly(Worksheet ws, String name, AssetEntry entry, boolean outer,
                                  WSAssembly assembly)
   {
      super(ws, name);
      impl = new MirrorAssemblyImpl(entry, outer, assembly);
   }

   /**
    * Get the type of the assembly, 1 for a condition.
    */
   @Override
   public int getAssemblyType() {
      return 1;
   }

   /**
    * Get the conditions of the assembly shown.
    */
   @Override
   public ConditionList getConditionList() {
      return shown() == null ? new ConditionList() : shown().getConditionList();
   }

   /**
    * A mirror shows the conditions as they are; it sets none of its own.
    */
   @Override
   public void setConditionList(ConditionList conds) {
   }

   @Override
   public int getAttachedType() {
      return shown() == null ? 1 : shown().getAttachedType();
   }

   /**
    * A mirror is attached where the assembly shown is.
    */
   @Override
   public void setAttachedType(int type) {
   }

   @Override
   public SourceInfo getAttachedSource() {
      return shown() == null ? null : shown().getAttachedSource();
   }

   /**
    * A mirror is attached where the assembly shown is.
    */
   @Override
   public void setAttachedSource(SourceInfo source) {
   }

   private ConditionAssembly shown() {
      Assembly assembly = getAssembly();
      return assembly instanceof ConditionAssembly ? (ConditionAssembly) assembly : null;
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
      MirrorConditionAssembly mirror = (MirrorConditionAssembly) super.clone();
      mirror.impl = (MirrorAssemblyImpl) impl.clone();
      return mirror;
   }

   private MirrorAssemblyImpl impl = new MirrorAssemblyImpl();
}
