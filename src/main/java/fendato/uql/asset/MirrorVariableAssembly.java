package fendato.uql.asset;

import fendato.uql.asset.internal.MirrorAssemblyImpl;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.security.Principal;

import org.w3c.dom.Element;

/**
 * MirrorVariableAssembly shows the variable of another variable assembly.
 */
public class MirrorVariableAssembly extends AbstractWSAssembly
   implements VariableAssembly, MirrorAssembly
{
   /**
    * Create a mirror, to be read from XML.
    */
   public MirrorVariableAssembly() {
      super();
   }

   /**
    * Create a mirror.
    * @param ws the worksheet of the mirror.
    * @param name the name of the mirror.
    * @param entry the entry of the worksheet of an outer mirror, or null.
    * @param outer true for an outer mirror.
    * @param assembly the variable assembly shown.
    */
   public MirrorVariableAssembly(Worksheet ws, String name, AssetEntry entry, boolean outer,
                                 WSAssembly assembly)
   {
      super(ws, name);
      impl = new MirrorAssemblyImpl(entry, outer, assembly);
   }

   /**
    * Get the type of the assembly, 5 for a variable.
    */
   @Override
   public int getAssemblyType() {
      return 5;
   }

   @Override
   public boolean isVariable() {
      return true;
   }

   /**
    * Get the variable of the assembly shown.
    */
   @Override
   public AssetVariable getVariable() {
      Assembly assembly = getAssembly();
      return assembly instanceof VariableAssembly ?
         ((VariableAssembly) assembly).getVariable() : null;
   }

   /**
    * A mirror shows the variable as it is; it sets none of its own.
    */
   @Override
   public void setVariable(AssetVariable variable) {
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
      MirrorVariableAssembly mirror = (MirrorVariableAssembly) super.clone();
      mirror.impl = (MirrorAssemblyImpl) impl.clone();
      return mirror;
   }

   private MirrorAssemblyImpl impl = new MirrorAssemblyImpl();
}
