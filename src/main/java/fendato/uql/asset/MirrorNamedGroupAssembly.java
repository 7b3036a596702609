package fendato.uql.asset;

import fendato.uql.asset.internal.MirrorAssemblyImpl;
import fendato.uql.asset.internal.MirrorNamedGroupAssemblyInfo;
import fendato.uql.asset.internal.WSAssemblyInfo;
import fendato.uql.erm.DataRef;

import java.security.Principal;

/**
 * MirrorNamedGroupAssembly shows the groups of another named group
 * assembly; its info keeps what it shows.
 */
public class MirrorNamedGroupAssembly extends AbstractWSAssembly
   implements NamedGroupAssembly, MirrorAssembly
{
   /**
    * Create a mirror, to be read from XML.
    */
   public MirrorNamedGroupAssembly() {
      super();
   }

   /**
    * Create a mirror.
    * @param ws the worksheet of the mirror.
    * @param name the name of the mirror.
    * @param entry the entry of the worksheet of an outer mirror, or null.
    * @param outer true for an outer mirror.
    * @param assembly the named group assembly shown.
    */
   public MirrorNamedGroupAssembly(Worksheet ws, String name, AssetEntry entry, boolean outer,
                                   WSAssembly assembly)
   {
      super(ws, name);
      ((MirrorNamedGroupAssemblyInfo) getInfo()).setImpl(
         new MirrorAssemblyImpl(entry, outer, assembly));
   }

   @Override
   protected WSAssemblyInfo createInfo() {
      return new MirrorNamedGroupAssemblyInfo();
   }

   /**
    * Get the type of the assembly, 2 for a named group.
    */
   @Override
   public int getAssemblyType() {
      return 2;
   }

   /**
    * Get the groups of the assembly shown.
    */
   @Override
   public NamedGroupInfo getNamedGroupInfo() {
      return shown() == null ? new NamedGroupInfo() : shown().getNamedGroupInfo();
   }

   /**
    * A mirror shows the groups as they are; it sets none of its own.
    */
   @Override
   public void setNamedGroupInfo(NamedGroupInfo info) {
   }

   @Override
   public int getAttachedType() {
      return shown() == null ? 3 : shown().getAttachedType();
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

   @Override
   public DataRef getAttachedAttribute() {
      return shown() == null ? null : shown().getAttachedAttribute();
   }

   /**
    * A mirror is attached where the assembly shown is.
    */
   @Override
   public void setAttachedAttribute(DataRef attr) {
   }

   @Override
   public String getAttachedDataType() {
      return shown() == null ? null : shown().getAttachedDataType();
   }

   /**
    * A mirror is attached where the assembly shown is.
    */
   @Override
   public void setAttachedDataType(String type) {
   }

   /**
    * A mirror is valid when the assembly it shows is.
    */
   @Override
   public void checkValidity() throws Exception {
      if(shown() != null) {
         shown().checkValidity();
      }
   }

   private NamedGroupAssembly shown() {
      Assembly assembly = getAssembly();
      return assembly instanceof NamedGroupAssembly ? (NamedGroupAssembly) assembly : null;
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
      return ((MirrorNamedGroupAssemblyInfo) getInfo()).getImpl();
   }
}
