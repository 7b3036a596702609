package fendato.report.internal.binding;

import fendato.report.ReportLog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Table binding option.
 */
public class TableOption extends SectionOption {
   /**
    * Set the show header option.
    */
   public void setShowHeader(boolean set) {
      this.showHeader = set;
   }

   /**
    * Check if show header.
    */
   public boolean isShowHeader() {
      return showHeader;
   }

   /**
    * Set the show group columns option.
    */
   public void setShowGroupCols(boolean set) {
      this.showGroupCols = set;
   }

   /**
    * Check if show group columns.
    */
   public boolean isShowGroupCols() {
      return showGroupCols;
   }

   /**
    * Set in place header option.
    */
   public void setInPlaceHeader(boolean set) {
      this.inplace = set;
   }

   /**
    * Check if in place header.
    */
   public boolean isInPlaceHeader() {
      return inplace;
   }

   /**
    * Set the summary only option.
    */
   public void setSummaryOnly(boolean set) {
      this.sumOnly = set;
   }

   /**
    * If summary only.
    */
   public boolean isSummaryOnly() {
      return sumOnly;
   }
   
   /**
    * Set the keep hierarchy option.
    */
   public void setKeepHierarchy(boolean hierarchy) {
      this.hierarchy = hierarchy;
   }
   
   /**
    * If keep the hierarchy.
    */
   public boolean isKeepHierarchy() {
      return hierarchy;
   }

   /**
    * Set the group merge option.
    */
   public void setMergeGroupCells(boolean set) {
      this.mergeGroup = set;
   }

   /**
    * Check if merge group cells.
    */
   public boolean isMergeGroupCells() {
      return mergeGroup;
   }

   /**
    * Set the repeat group header option.
    */
   public void setRepeatGroupHeader(boolean set) {
      this.repeatGroupHeader = set;
   }

   /**
    * Check if repeat group header.
    */
   public boolean isRepeatGroupHeader() {
      return repeatGroupHeader;
   }


   public void setSubTotalHidden(boolean isSubTotalHidden) {
      this.isSubTotalHidden = isSubTotalHidden;
   }

   public boolean isSubTotalHidden() {
      return isSubTotalHidden;
   }

   /**
    * Set the break after group option.
    */
   public void setBreakAfterGroup(Field field, boolean set) {
      // Setting false keeps the field as a key, so it still shows up in getBreakAfterGroups.
      // Lookups depend on Field equality and hashing.
      breaks.put(field, new Boolean(set));
   }

   /**
    * Get the break after group option.
    */
   public boolean isBreakAfterGroup(Field field) {
      Boolean fd = (Boolean) breaks.get(field);

      // A field that was never set counts as no break.
      return fd != null && fd.booleanValue();
   }

   /**
    * Get the break after groups.
    */
   public Iterator getBreakAfterGroups() {
      // Includes fields set to false; check each one with isBreakAfterGroup.
      return breaks.keySet().iterator();
   }

   /**
    * Clear the break after groups.
    */
   public void clearBreakAfterGroups() {
      breaks.clear();
   }

   /**
    * Set the grand total option.
    */
   @Override
   public void setGrandTotal(boolean set) {
      this.grandTotal = set;
   }

   /**
    * Check if showing grand total.
    */
   @Override
   public boolean isGrandTotal() {
      return grandTotal;
   }

   /**
    * Set the grand label.
    */
   public void setGrandLabel(String lbl) {
      this.grandLabel = lbl;
   }

   /**
    * Get the grand label.
    */
   public String getGrandLabel() {
      return grandLabel;
   }

   /**
    * Set the summary label.
    */
   public void setSummaryLabel(String lbl) {
      this.sumLabel = lbl;
   }

   /**
    * Get the summary label.
    */
   public String getSummaryLabel() {
      return sumLabel;
   }


	/**
	 * Duplicate this object.
	 */
	@Override
	public Object clone() {
		try {
			TableOption info = (TableOption) super.clone();
			// HashMap.clone is shallow: the copy gets its own map, so changes to its breaks don't
			// reach this option, but both maps hold the same Field keys.
			info.breaks = (HashMap) breaks.clone();
			return info;
		} catch(Exception e) {
			// On failure the error is logged and callers get null instead of an exception.
			ReportLog.print(e, ReportLog.ERROR);
			return null;
		}
	}

   /**
    * Write XML attributes.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      writer.print("showHeader=\"" + showHeader + "\" showGroupCols=\"" +
         showGroupCols + "\" isSubTotalHidden=\"" + isSubTotalHidden + "\" inplace=\"" +
         inplace + "\" breakAfter=\"" + breakAfter + "\" grandTotal=\"" +
         grandTotal + "\" summaryOnly=\"" + sumOnly + "\" mergeGroup=\"" +
         mergeGroup + "\" repeatGroupHeader=\"" + repeatGroupHeader + "\" hierarchy=\"" + hierarchy +
         "\"");

      if(grandLabel != null) {
         writer.print(" grandLabel=\"" + Tool.escape(grandLabel) + "\"");
      }

      if(sumLabel != null) {
         writer.print(" summaryLabel=\"" + Tool.escape(sumLabel) + "\"");
      }
   }

   /**
    * Write XML contents.
    */
   @Override
   protected void writeContents(PrintWriter writer) {
      // Only fields marked true are written, so entries set to false are dropped on a write and
      // parse round trip.
      for(Iterator iter = getBreakAfterGroups(); iter.hasNext(); ) {
         Field fld = (Field) iter.next();

         if(isBreakAfterGroup(fld)) {
            fld.writeXML(writer);
         }
      }
   }

   /**
    * Parse XML attributes.
    */
   @Override
   protected void parseAttributes(Element root) throws Exception {
      String str = null;

      // A flag changes only when its attribute is present; any value other than exactly "true",
      // such as "TRUE", reads as false.
      if((str = Tool.getAttribute(root, "showHeader")) != null) {
         showHeader = str.equals("true");
      }

      if((str = Tool.getAttribute(root, "showGroupCols")) != null) {
         showGroupCols = str.equals("true");
      }

      if((str = Tool.getAttribute(root, "isSubTotalHidden")) != null) {
         isSubTotalHidden = str.equals("true");
      }

      if((str = Tool.getAttribute(root, "inplace")) != null) {
         inplace = str.equals("true");
      }

      if((str = Tool.getAttribute(root, "breakAfter")) != null) {
         breakAfter = str.equals("true");
      }

      if((str = Tool.getAttribute(root, "grandTotal")) != null) {
         grandTotal = str.equals("true");
      }

      if((str = Tool.getAttribute(root, "summaryOnly")) != null) {
         sumOnly = str.equals("true");
      }
      
      if((str = Tool.getAttribute(root, "hierarchy")) != null) {
         hierarchy = str.equals("true");
      }

      if((str = Tool.getAttribute(root, "mergeGroup")) != null) {
         mergeGroup = str.equals("true");
      }

      if((str = Tool.getAttribute(root, "repeatGroupHeader")) != null) {
         repeatGroupHeader = str.equals("true");
      }

      // Unlike the flags above, the labels are always reassigned, so whatever the attribute lookup
      // returns, null included, replaces the current label.
      grandLabel = Tool.getAttribute(root, "grandLabel");
      sumLabel = Tool.getAttribute(root, "summaryLabel");
   }

   /**
    * Parse XML contents.
    */
   @Override
   protected void parseContents(Element root) throws Exception {
      NodeList nlist = root.getChildNodes();

      for(int i = 0; i < nlist.getLength(); i++) {
         if(nlist.item(i) instanceof Element) {
            Element elem = (Element) nlist.item(i);
            String cls = Tool.getAttribute(elem, "class");

            if(cls != null) {
               // The class attribute names the Field class, which must have a public no-argument
               // constructor. Child elements without it are skipped.
               Field fld = (Field) Class.forName(cls).newInstance();
               fld.parseXML(elem);
               // Every parsed field is stored as true, matching writeContents, which writes only
               // true entries.
               setBreakAfterGroup(fld, true);
            }
         }
      }
   }

   /**
    * Create an embedded copy of this binding option.
    * @return the embedded binding option.
    */
   @Override
   public BindingOption createEmbeddedBindingOption() {
      TableOption option = (TableOption) super.createEmbeddedBindingOption();

      // A fresh map keyed by the embedded copies of each field, so the embedded option shares no
      // keys with this one. Values, false included, carry over unchanged.
      option.breaks = new HashMap();

      for(Field field : (Set<Field>) breaks.keySet()) {
         Field created = field.createEmbeddedField();
         option.breaks.put(created, breaks.get(field));
      }

      return option;
   }

   private boolean showHeader = true;
   private boolean showGroupCols = false;
   private boolean inplace = true;
   private boolean breakAfter = false;
   private boolean grandTotal = true;
   private String grandLabel = null;
   private String sumLabel = null;
   private boolean sumOnly = false;
   private boolean hierarchy = false;
   private boolean mergeGroup = false;
   private boolean repeatGroupHeader = false;
   private boolean isSubTotalHidden = false;
   /**
    * Maps each Field to a Boolean telling whether to break after that group.
    */
   private HashMap breaks = new HashMap(1); // Boolean
}
