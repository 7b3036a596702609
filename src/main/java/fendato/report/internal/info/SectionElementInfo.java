package fendato.report.internal.info;

import fendato.report.ReportLog;
import fendato.report.TableDataPath;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.dataview.DataViewAttr;
import fendato.report.internal.table.TableFormatAttr;
import fendato.report.internal.table.TableHighlightAttr;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * SectionElementInfo contains the info of an section component.
 *
 */
public class SectionElementInfo extends ElementInfo
   implements TableGroupableInfo {
   public void setBindingAttr(BindingAttr filters) {
      this.filters = filters;
   }

   public BindingAttr getBindingAttr() {
      return this.filters;
   }

   private TableDataPath[] paths = null;

   /**
    * Set data view attribute.
    */
   public void setDataViewAttr(DataViewAttr dataViewAttr) {
      this.dataViewAttr = dataViewAttr;
   }

   /**
    * Get data view attribute.
    */
   public DataViewAttr getDataViewAttr() {
      return dataViewAttr;
   }

   /**
    * Get the format attribute.
    * @return the format attribute of this section.
    */
   public TableFormatAttr getFormatAttr() {
      return fattr;
   }

   /**
    * Set the format attribute.
    * @param fattr format attribute.
    */
   public void setFormatAttr(TableFormatAttr fattr) {
      this.fattr = fattr;
   }

   /**
    * Get the highlight attribute.
    * @return the highlight attribute of this section.
    */
   public TableHighlightAttr getHighlightAttr() {
      return hattr;
   }

   /**
    * Set the highlight attribute.
    * @param hattr highlight attribute.
    */
   public void setHighlightAttr(TableHighlightAttr hattr) {
      this.hattr = hattr;
   }

   /**
    * Check if the content is embedded in the analysis model.
    */
   public boolean isEmbedded() {
      return embed;
   }

   /**
    * Set if the content is embedded in the analysis model.
    */
   public void setEmbedded(boolean embed) {
      this.embed = embed;
   }

   /**
    * Get all data paths.
    */
   public Enumeration getHLTableDataPaths() {
      // Keys come back in no defined order.
      return fldmap.keys();
   }

   /**
    * Set hyperlink fields for data path.
    */
   public void setHLFields(TableDataPath path, Field[] fields) {
      // fldmap is a Hashtable, so a null path or null fields array throws NullPointerException.
      fldmap.put(path, fields);
   }

   /**
    * Get hyperlink fields for data path.
    */
   public Field[] getHLFields(TableDataPath path) {
      // Never returns null. An unknown path gives an empty array.
      Field[] arr = (Field[]) fldmap.get(path);
      return arr == null ? new Field[0] : arr;
   }

   /**
    * Clear hyperlink field map.
    */
   public void clearHLFields() {
      fldmap.clear();
   }

   public void setAllTableDataPaths(TableDataPath[] paths) {
      this.paths = paths;
   }

   public TableDataPath[] getAllTableDataPaths() {
      // Null until setAllTableDataPaths is called.
      return paths;
   }

   public boolean isAdhocEnabled() {
      return adhoc;
   }

   public void setAdhocEnabled(boolean adhoc) {
      this.adhoc = adhoc;
   }

   /**
    * Get the section lens info.
    * @return the section lens info of this section.
    */
   public SectionLensInfo getSectionLensInfo() {
      return section;
   }

   /**
    * Set the section lens info.
    * @param section the section lens info.
    */
   public void setSectionLensInfo(SectionLensInfo section) {
      this.section = section;
   }

   /**
    * Run-time deep cloning
    */
   public Object clone() {
      try {
         SectionElementInfo obj = (SectionElementInfo)super.clone();
         obj.fldmap = (Hashtable) fldmap.clone();

         if(filters != null) {
            // These three attributes are copied through their setters so the clone can change them
            // independently of the source.
            obj.setBindingAttr((BindingAttr) filters.clone());
         }

         if(section != null) {
            obj.setSectionLensInfo((SectionLensInfo) section.clone());
         }

         if(dataViewAttr != null) {
            obj.setDataViewAttr((DataViewAttr) dataViewAttr.clone());
         }

         return obj;
      }
      catch(Exception ex) {
         // On failure the error is logged and null is returned.
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   private BindingAttr filters;
   private DataViewAttr dataViewAttr = null;
   private TableHighlightAttr hattr = null;
   private TableFormatAttr fattr = null;
   private Hashtable fldmap = new Hashtable();
   /**
    * Ad hoc editing and embedding are on unless turned off.
    */
   private boolean adhoc = true;
   private boolean embed = true;
   // section lens info
   private SectionLensInfo section;
}
