package fendato.uql.asset;

import fendato.uql.asset.internal.MirrorAssemblyImpl;
import fendato.uql.asset.internal.MirrorTableAssemblyInfo;
import fendato.uql.asset.internal.WSAssemblyInfo;

import java.security.Principal;

/**
 * MirrorTableAssembly is a table that shows the rows of another table, of
 * the same worksheet or of another worksheet (an outer mirror, named by the
 * entry of that worksheet), with its own conditions, grouping and sorting.
 */
public class MirrorTableAssembly extends ComposedTableAssembly implements MirrorAssembly {
   /**
    * Constructor used when a table is read from XML.
    */
   public MirrorTableAssembly() {
      super();
   }

   /**
    * Create a mirror.
    * @param ws the worksheet of the mirror.
    * @param name the name of the mirror.
    * @param entry the entry of the worksheet of an outer mirror, or null.
    * @param outer true if the mirrored table is of another worksheet.
    * @param table the mirrored table.
    */
   public MirrorTableAssembly(Worksheet ws, String name, AssetEntry entry, boolean outer,
                              WSAssembly table)
   {
      super(ws, name, new TableAssembly[] {(TableAssembly) table});
      ((MirrorTableAssemblyInfo) getInfo()).setImpl(new MirrorAssemblyImpl(entry, outer, table));
   }

   /**
    * The info of a mirror keeps what it shows.
    */
   @Override
   protected WSAssemblyInfo createInfo() {
      return new MirrorTableAssemblyInfo();
   }

   /**
    * Get the name of the mirrored table.
    */
   @Override
   public String getAssemblyName() {
      return getTableAssemblies(false)[0].getName();
   }

   /**
    * Get the mirrored table, from the mirror's worksheet, or null.
    */
   @Override
   public Assembly getAssembly() {
      return getWorksheet() == null ? null : getWorksheet().getAssembly(getAssemblyName());
   }

   /**
    * Get the entry of the worksheet of an outer mirror, or null.
    */
   @Override
   public AssetEntry getEntry() {
      return impl().getEntry();
   }

   /**
    * Check if the mirrored table is of another worksheet.
    */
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

   /**
    * Take the mirrored table of an outer mirror anew from its worksheet.
    */
   @Override
   public void updateMirror(AssetRepository rep, Principal user) throws Exception {
      impl().updateMirror(rep, user, getWorksheet());
      update();
   }

   /**
    * The table is made of another table unless it mirrors one of another
    * worksheet.
    */
   @Override
   public boolean isComposed() {
      return !isOuterMirror();
   }

   private MirrorAssemblyImpl impl() {
      return ((MirrorTableAssemblyInfo) getInfo()).getImpl();
   }
}
