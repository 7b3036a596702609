package fendato.sree;

import fendato.report.Paintable;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.SectionElement;
import fendato.report.StylePage;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.filter.GroupedTable;
import fendato.report.filter.TopNFilter;
import fendato.report.internal.BaseElement;
import fendato.report.internal.BasePaintable;
import fendato.report.internal.BindingInfo;
import fendato.report.internal.Bounds;
import fendato.report.internal.Groupable;
import fendato.report.internal.PageGroup;
import fendato.report.internal.PainterPaintable;
import fendato.report.internal.ReportCache;
import fendato.report.internal.SectionPaintable;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextPaintable;
import fendato.report.internal.TextPainter;
import fendato.report.internal.table.TableTarget;
import fendato.report.painter.PresenterPainter;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * This class is used to cache a replet in local disk.
 */
class RepletCache extends ReportCache
{
   /**
    * Create a report cache.
    */
   public RepletCache() {
      super();
      // Any value other than "true", in any letter case, turns page streaming off.
      page_streaming = SreeEnv.getProperty("replet.streaming", "true").equalsIgnoreCase("true");
      // A property value that is not an integer makes parseInt throw, so the cache cannot be
      // constructed.
      min_streaming = Integer.parseInt(SreeEnv.getProperty("replet.streaming.min", "20"));
   }

   /**
    * Get associated page processor.
    */
   protected PageProcessor getPageProcessor(Object id) {
      // Each report id gets its own processor, which builds the TOC, element locations and table
      // regions page by page.
      return new PageProcessor2(id);
   }

   /**
    * Get report info from disk cache.
    */
   private ReportInfo getReportInfo(Object id) {
      // lookup cached replet info
      int cnt = getPageCount(id);

      // A count of zero can mean generation has not yet recorded any pages, so one short wait is
      // allowed before giving up.
      if(cnt <= 0) {
         // wait up to 500ms, see if report generation is setting up
         // page count
         synchronized(lock) {
            try { lock.wait(500); } catch(Throwable ex) {}
         }

         cnt = getPageCount(id);
      }

      if(cnt <= 0) {
         return null;
      }

      // get infomation report object
      String file = getSwapFile(id, cnt - 1);
      Object obj = null;

      // wait for page group info to be ready
      synchronized(lock) {
         // Keep waiting only while a processor is still registered for the id; once it is gone and
         // the group is still missing, the report is treated as absent.
         while((obj = pgmap.get(file)) == null && procmap.get(id) != null) {
            // This wait has no timeout, so it relies on a notifyAll on lock when page groups are
            // added or processors finish.
            try { lock.wait(); } catch(Throwable ex) {}
         }
      }

      if(obj == null) {
         ReportLog.print("Report doesn't exist: " + id, ReportLog.ERROR);
         return null;
      }

      PageGroup pg = (PageGroup) obj;

      try {
         // The page group may be swapped out, so it is restored under its own lock before its user
         // object is read.
         synchronized(pg)  {
	    pg.restore(false);
	    return (ReportInfo) pg.getUserObject();
	 }
      }
      catch(Exception ex) {
	 ReportLog.print(ex, ReportLog.ERROR);
      }

      synchronized(lock) {
	 pgcache.removeElement(file);
	 pgcache.insertElementAt(file, 0);
         lock.notifyAll();
      }

      return null;
   }


   

   /**
    * Get the full path entries of a cache.
    * @return array of full path entries.
    */
   public String[] getTargetPaths(Object id) {
      // All the getTarget* accessors below return null when no page count or page group is found,
      // or when restoring it fails.
      ReportInfo info = getReportInfo(id);
      return (info == null) ? null : info.tocpaths;
   }

   /**
    * Get the locations of a target cache.
    * @return array of target locations.
    */
   public PageLocation[] getTargetLocations(Object id) {
      ReportInfo info = getReportInfo(id);
      return (info == null) ? null : info.toclocs;
   }

   /**
    * Get the types of a target cache.
    * @return array of types.
    */
   public Integer[] getTargetTypes(Object id) {
      ReportInfo info = getReportInfo(id);
      return (info == null) ? null : info.toctypes;
   }

   /**
    * Get the row indexes of a target cache.
    * @return array of row indexes.
    */
   public Integer[] getTargetRows(Object id) {
      ReportInfo info = getReportInfo(id);
      return (info == null) ? null : info.tocrows;
   }

   /**
    * Get the row levels of a target cache.
    * @return array of row levels.
    */
   public Integer[] getTargetLevels(Object id) {
      ReportInfo info = getReportInfo(id);
      return (info == null) ? null : info.toclevels;
   }

   /**
    * Get the element ids of a target cache.
    * @return array of element ids.
    */
   public String[] getTargetIDs(Object id) {
      ReportInfo info = getReportInfo(id);
      return (info == null) ? null : info.tocids;
   }
 
   /**
    * Get the summary values of a target cache
    */
   public Object[] getSummaryValues(Object id) {
      ReportInfo info = getReportInfo(id);
      return (info == null) ? null : info.tocsums;
   }

   /**
    * Get location of specified element.
    * @return cell location, null if not found.
    */
   public PageLocation getPageLocation(Object id, String name, Point loc) {
      // lookup cached replet info
      ReportInfo info = getReportInfo(id);

      if(info == null) {
         return null;
      }

      // find out the element location on the StyleReport
      Hashtable elemlocs = info.elemlocs;

      if(elemlocs == null) {
         return null;
      }

      // Without a click point this is the element's first recorded location, the shared map entry
      // itself.
      PageLocation ploc = (PageLocation) elemlocs.get(name);

      // if there is click point, find better position inside the
      // candidate same-style table
      if(loc != null) {
         // The vector holds, for each page where the table was the first one processed, an Integer
         // page offset, then an optional Bounds for the row height, then Rectangle table regions.
         Vector vector = (Vector) info.tblregs.get(name);

         if(vector != null) {
            // The last Integer and Bounds seen before the matching region decide the page offset
            // and the row height.
            int start = 0;
            int size = 0;
            // ploc must be non-null here; the region vector is created only after the element's
            // location was recorded.
            int y = ploc.getY();
            Rectangle rect;

            for(int i = 0; i < vector.size(); i++) {
               Object val = vector.elementAt(i);

               if(val instanceof Integer) {
                  start = ((Integer) val).intValue();
               }
               else if(val instanceof Bounds) {
                  // Only the height of the header or first cell is used, as a uniform row height.
                  size = (int) ((Bounds) val).getRectangle().getHeight();
               }
               else {
                  rect = (Rectangle) val;

                  // found the candidate, calculate the y
                  if(loc.x <= rect.x + rect.getWidth() &&
                     loc.y <= rect.y + rect.getHeight())
                  {
                     // Worked example: row height 20, region starting at row 5, click on row 8
                     // gives y + 20 * (8 - 5) = y + 60.
                     y += size * (loc.y - rect.y);
                     break;
                  }
               }
            }

            // found accurate location
            ploc = (PageLocation) ploc.clone();
            // The clone keeps the location shared in elemlocs unchanged. When no region matches, y
            // stays at the element's own y.
            ploc.setPageIndex(ploc.getPageIndex() + start);
            ploc.setY(y);
         }
      }

      return ploc;
   }
  
   /**
    * Export a report.
    */
   public File export(ReportSheet report, int sec) throws IOException {
      // create export data file
      return Tool.getCacheTempFile("export", "dat");
   }
   
   private String getTOCPath(String label, int level, Vector pref) {
      // A literal "/" in a label is doubled so it cannot be read as the level separator.
      label = Tool.replaceAll(label, "/", "//");

      String path = label;
      // pref holds full paths by level (index = level - 1). Worked example: pref ["A", "A/B"],
      // label "C", level 3 gives "A/B/C"; the "A" prefix is skipped because "A/B/C" already starts
      // with it.
      int min = Math.min(level - 1, pref.size());

      for(int i = min; i >= 1; i--) {
         String lb = (String) pref.elementAt(i - 1);

	 if(lb != null && !path.startsWith(lb)) {
            path = lb + "/" + path;
	 }
      }

      // remove extra
      pref.setSize(level);
      // level must be at least 1, or this index is negative and throws. setSize drops deeper
      // levels, so a later sibling cannot inherit them.
      pref.setElementAt(path, level - 1);
      return path;
   }

   private String idToFileName(Object id) {
      return Tool.toFileName(id.toString());
   }

   /**
    * Report toc information.
    */
   private static class ReportInfo implements Serializable {
      /**
       * These arrays are parallel: index k in each one describes the same TOC entry.
       */
      String[] tocpaths;    // toc paths
      PageLocation[] toclocs;  // toc locations
      Integer[] toctypes;   // toc types
      Integer[] tocrows;    // toc row indexes
      Integer[] toclevels;  // toc row levels
      String[] tocids;     // toc element ids
      Object[] tocsums;	// toc element summary cells
      Hashtable tblregs;  // keyed by table names, containing regions
                          // mapped to its vertical positions
      Hashtable elemlocs; // keyed by element full names, containing
                          // locations of elements
   }

   /**
    * Process page paintables.
    */
   private class PageProcessor2 extends PageProcessor {
      /**
       * The processor is called once per page, so the fields below carry pending row state from
       * one page to the next.
       */
      public PageProcessor2(Object id) {
	 super(id);
         this.id = id;
      }

      Object id;
      /**
       * paths, tocs, types, rows, ids, sums and levels must always grow together; every add site
       * appends to all seven.
       */
      Vector paths = new Vector(); // saved paths
      Vector pref = new Vector();  // tentative paths
      Vector tocs = new Vector();  // toc locations
      Vector types = new Vector(); // toc types
      Vector rows = new Vector();  // toc rows
      Vector ids = new Vector(); // toc element ids
      Vector sums = new Vector(); // toc summary cells
      Vector levels = new Vector(); // toc row levels
      Hashtable locmap = new Hashtable(); // element to locations
      Hashtable regmap = new Hashtable(); // table to regions
      Set/*<String>*/ procSections = new HashSet();
      Set/*<String>*/ procTableRows = new HashSet();
      /**
       * Level of the last row found outside a section; rows inside a section are nested below it.
       */
      int headingLevel = 0;
      /**
       * rowLevel, rowLabel, rowType, rowPage, rowPt, baseRow, groupLevel, elementID, rowSums and
       * region describe a pending row. It is emitted only when a row at another level or band, a
       * table, a group element, or the end of a page is reached. A rowLevel of 0 or below means
       * nothing is pending.
       */
      int rowLevel = -1;
      Set headerElems = null;
      Set footerElems = null;
      String rowLabel = "";
      int rowType = 0;
      int rowPage = 0;
      int rowPt = 0;
      int baseRow = -1;
      int groupLevel = -1;
      String elementID = null;
      Object[][] rowSums = null;
      int region = 0; // normal region
      /**
       * These maps keep, per table or section name, the pref and pending row that were current
       * when it was last seen, so a later page can resume from there.
       */
      private Hashtable tablePref = new Hashtable();
      private Hashtable tableRowLevel = new Hashtable();
      private Hashtable sectionPref = new Hashtable();
      private Hashtable sectionRowLevel = new Hashtable();
      private Hashtable sectionRowLabel = new Hashtable();

      public void process(StylePage page, int rowPage) {
         try {
            boolean firstTable = true;
            boolean groupingToc = SreeEnv.getProperty("html.grouping.toc", "true").equals("true");
            SectionPaintable spaint = null;
            Rectangle sectionBound = null;
            int sec = 0;

            // must lock entire page, since page is being painted on
            // when this is called
            synchronized(page) {
               // The TOC type codes used below are 0 for an anchor, 1 for a cell element, 2 for a
               // section and 3 for a table or section row.
               for(int i = 0; i < page.getPaintableCount(); i++) {
                  Paintable paint = page.getPaintable(i);
                  ReportElement elem = paint.getElement();

                  if(elem != null) {
                     String elemName = elem.getFullName();

                     // populate header/footer elements by the first paintable
                     if(i == 0) {
                        // The header and footer sets come from the report of the paintable at
                        // index 0 and persist in fields until replaced.
                        populateHeaderFooterElements(((BaseElement) elem).getReport());
                     }

                     // enter table toc and reg regions

                     int paintY = paint.getBounds().y;

                     // use the first paintable of multi-row group header
                     // or multi-line text as toc
                     if(paint instanceof TextPaintable &&
                        !((TextPaintable) paint).isFirstPaintable())
                     {
                        // Continuation paintables of multi-line text are skipped before any TOC
                        // entry or location is recorded, so each text is listed once.
                        continue;
                     }

                     if(((BasePaintable) paint).getTarget() != null) {
                        // An anchor entry has no row, level, id or summary.
                        tocs.addElement(new PageLocation(rowPage, i, -1,
                                                         getPageRegion(paint), paintY));
                        paths.addElement("#" + ((BasePaintable) paint).getTarget());
                        // anchor type
                        types.addElement(new Integer(0));
                        rows.addElement(new Integer(-1));
                        levels.addElement(new Integer(-1));
                        ids.addElement(null);
                        sums.addElement(null);
                     }

                     // Only the first paintable of an element is kept, so the location points to
                     // where the element starts.
                     if(locmap.get(elemName) == null) {
                        locmap.put(elemName, new PageLocation(rowPage, i, -1,
                                                              getPageRegion(paint), paintY));
                     }

                     boolean inSection = isPaintableInSection(paint, sectionBound);

                     if(spaint != null) {
                        ReportElement selem = spaint.getElement();
                        // Paintables inside the current section band are skipped, unless the
                        // section element is groupable or ad hoc enabled.
                        boolean groupable = selem instanceof BaseElement &&
                           !(selem instanceof SectionElement) &&
                           ((BaseElement) selem).isGroupable();

                        // paintable within section, skip
		        if(inSection && !groupable &&
                           (!(selem instanceof Groupable) || !((Groupable) selem).isAdhocEnabled()))
			{
                           continue;
                        }
                     }

                     // A paintable counts as outside when it is not inside the band, or when it
                     // belongs to a subreport.
                     boolean oelem = !inSection;

                     if(elem instanceof BaseElement && !oelem) {
                        oelem = ((BaseElement) elem).getElementInfo().isInSubreport();
                     }

                     // handle table, reg and toc
                     // if in report, report level should be toc, handle below
                     if(paint instanceof TablePaintable && oelem) {
                        TablePaintable table = (TablePaintable) paint;

                         // if table contains entire cursor position(s), use it as toc
                        if(table.getBaseTableRegion().y ==
                           table.getTable().getHeaderRowCount() &&
                           table.getBaseTableRegion().x ==
                           table.getTable().getHeaderColCount())
                        {
                           // The table becomes a group entry only when its region begins right
                           // after the header rows and columns, that is, on the paintable holding
                           // its first body cell.
                           addGroupElement(paint, rowPage, i, paintY);
                        }

                        Object savedPref = tablePref.get(elemName);
                        Object savedLevel = tableRowLevel.get(elemName);

                        if(savedPref != null) { // restore pref
                           pref = (Vector) savedPref;
                           rowLevel = ((Integer) savedLevel).intValue();
                        }

                        // vector should has at lest 1 element
                        if(rowLevel > 0) {
                           // A pending row is emitted before the table's own rows so that it comes
                           // first in the TOC.
                           String label = getTOCPath(rowLabel, rowLevel, pref);
                           String lastpath = null;

                           if(paths.size() > 0) {
                              lastpath = (String) paths.elementAt(paths.size() - 1);
                           }

                           if(lastpath == null || !lastpath.startsWith(label)) {
                              tocs.addElement(new PageLocation(this.rowPage, rowPt, 0, region, paintY));
                              paths.addElement(label);
                              types.addElement(new Integer(rowType));
                              rows.addElement(new Integer(baseRow));
                              levels.addElement(new Integer(groupLevel));
                              ids.addElement(elementID);
                              sums.addElement(rowSums);
                           }

                           rowLevel = -1;
                           baseRow = -1;
                           groupLevel = -1;
                           elementID = null;
                           rowSums = null;
                           region = 0;
                        }

                        // add table row toc
                        String label;
                        // An entry is skipped when the previous path equals it or lies under it as
                        // a string prefix.
                        String lastpath;

                        if(groupingToc) {
                           // Table row targets are used only when grouping TOC is enabled (the
                           // default).
                           TableTarget[] targets = table.getTableTargets();

                           // if is grouped table
                           if(targets != null &&
                              ((elem instanceof Groupable && ((Groupable) elem).isAdhocEnabled()) ||
                              elem instanceof BaseElement))
                           {
			      // find row toc
			      for(int x = 0; targets != null && x < targets.length; x++)
                              {
                                 // Worked example: with headingLevel 1, a target at level 1 gets
                                 // TOC level 3.
                                 String toc = targets[x].getText();
                                 short level = targets[x].getLevel();
                                 int row = targets[x].getRow();

                                 BaseGroup base = getBaseGroup(table.getBaseRowIndex(row), paint, level);
                                 String tId = elemName + "." + level + "." + base.row;

                                 // The key name.level.baseRow keeps a group row that repeats on a
                                 // later page from being listed again.
                                 if(procTableRows.contains(tId)) {
                                    continue;
                                 }

                                 procTableRows.add(tId);
                                 int tocLevel = level + (headingLevel + 1);

                                 label = getTOCPath(toc, tocLevel, pref);
				 lastpath = null;

                                 if(paths.size() > 0) {
                                    lastpath = (String) paths.elementAt(paths.size() - 1);
				 }

				 if(lastpath == null || !lastpath.startsWith(label)) {
				    tocs.addElement(new PageLocation(rowPage, i, row,
                                       getPageRegion(paint), paintY));
				    paths.addElement(label);
				    // table row type
				    types.addElement(new Integer(3));
				    rows.addElement(new Integer(base.row));
				    levels.addElement(new Integer(targets[x].getLevel() - 1));
				    ids.addElement(paint.getElement().getID());
				    sums.addElement(getSummaryValues(
				       base, targets[x].getLevel() - 1));
			       }
                              }
                           }

                           // entire continous table is a logical row, reg table
                           tablePref.put(elemName, pref == null ? null : pref.clone());
                           // Saved after the rows are added, so the table's next page restores
                           // this pref rather than whatever follows it.
                           tableRowLevel.put(elemName, new Integer(rowLevel));

                           Vector regs = (Vector) regmap.get(elemName);

			   if(regs == null) {
			      regmap.put(elemName, regs = new Vector());
			   }

			   if(firstTable) {
			      firstTable = false;
                              int pidx = ((PageLocation) locmap.get(elemName)).getPageIndex();
			      regs.addElement(new Integer(rowPage - pidx));

			      if(table.getTable().getHeaderRowCount() > 0) {
			         regs.addElement(table.getCellBounds(0, 0, false));
			      }
			      else {
			         Rectangle rect = table.getTableRegion();

			         if(rect.width > 0 && rect.height > 0) {
                                    regs.addElement(table.getCellBounds(rect.y, rect.x, false));
			         }
			      }
			   }

			   regs.addElement(table.getTableRegion());
                        }
                     }
                     // handle section
                     else if(paint instanceof SectionPaintable) {
                        // In this branch oelem is true exactly when the section is not inside the
                        // current band.
                        boolean slemOutsideReport = false;

                        if(elem instanceof BaseElement) {
                           BaseElement belem = (BaseElement) elem;
                           slemOutsideReport = belem.getElementInfo().isInSubreport();
                        }

                        spaint = (SectionPaintable) paint;
                        sectionBound = spaint.getBounds();

                        if (procSections.contains(elemName) ||
                           (!oelem && !slemOutsideReport))
                        {
                           Object savedPref = sectionPref.get(elemName);
                           Object savedLevel = sectionRowLevel.get(elemName);
                           Object savedLabel = sectionRowLabel.get(elemName);

                           if(savedPref != null && rowPt < page.getPaintableCount()) { // restore pref
                              pref = (Vector) savedPref;
                              rowLevel = ((Integer) savedLevel).intValue();
                              rowLabel = savedLabel.toString();
                           }
                        }
                        else {
                           // add section as entire row
                           procSections.add(elemName);
                           addGroupElement(paint, rowPage, i, paintY);
                        }
                     }
                     // handle text & image
                     else {
                        // These locals shadow the pending-row fields; this.rowLevel and
                        // this.rowLabel refer to the pending row.
                        int rowLevel = -1;
                        String rowLabel = "";

                        // current section, don't pad ... for previous sections
                        if(!inSection) {
                           // Leaving the band ends the current section, so later paintables are
                           // not merged into it.
                           spaint = null;
                        }

                        // is paintable an in-cell row toc?
                        // merge groupable multi-paintables
                        if(inSection && paint instanceof TextPaintable) {
                           // A negative group level means the text is not a group header and
                           // produces no row entry.
                           rowLevel = ((TextPaintable) paint).getGroupLevel();

                           // if text is in row group header, it is used as row toc
                           if(rowLevel >= 0) {
                              rowLabel = ((TextPaintable) paint).getText();

                              if(this.rowType == 0) {
				 // row type
				 this.rowType = 3;
                                 this.rowLabel = "";
			      }
                           }
                        }
                        else if(paint instanceof PainterPaintable) {
                           // A label comes from the text of a text painter, the string form of a
                           // presenter, or a localized "Image".
                           rowLevel = ((PainterPaintable) paint).getGroupLevel();

                           if(rowLevel >= 0) {
                              Painter painter = ((PainterPaintable) paint).getPainter();

                              if(painter instanceof TextPainter) {
                                 rowLabel = ((TextPainter) painter).getText();
                              }
                              else if(painter instanceof PresenterPainter) {
                                 rowLabel = ((PresenterPainter) painter).toString();
                              }
                              else {
                                 rowLabel = Catalog.getCatalog().getString("Image");
			      }
                           }
                        }

                        // Inside a section, rows are nested one level below the current heading
                        // level.
                        if(rowLevel >= 0 && groupingToc) {
                           if(inSection) {
                              rowLevel += headingLevel;
                              rowLevel++; // paintable under section, shift level
                           }

                           // handle toc within a same group band. it is possible that
                           // the toc element is in the same row but with different level
                           // (e.g. table-grid-tablecolum-cell), as long as they are in the
                           // same group band they should be appended together
                           Rectangle lrect = paint.getBounds();
                           // A band index of -1 means no section is active or the bounds fall in
                           // no band.
                           int sec2 = -1;

                           if(spaint != null) {
                              sec2 = spaint.findSectionBandIndex(lrect);
                           }

                           // Paintables at the same level and band are merged into one label
                           // instead of making separate entries.
                           if(this.rowLevel == rowLevel && sec == sec2 &&
                              elemName.equals(page.getPaintable(this.rowPt).getElement().getFullName()))
                           {
                              this.rowLabel += " " + rowLabel;
			   }
                           else if(this.rowLevel == rowLevel && sec == sec2 && (sec != -1 || sec2 != -1)) {
                              this.rowLabel += " " + rowLabel;
                           }
                           else {
                              // if level/band changed, save previous row
                              if(inSection && spaint != null) {
                                 // before adding previous row element toc,
                                 // we need to restore the preferences of previous group band
                                 // because we may encounter detail preference
                                 // of another group band
                                 String selemName = spaint.getElement().getFullName();
                                 // The state saved for this section is restored before emitting,
                                 // since another band may have replaced pref in between.
                                 Object savedPref = sectionPref.get(selemName);
                                 Object savedLevel = sectionRowLevel.get(selemName);
                                 Object savedLabel = sectionRowLabel.get(selemName);

                                 if(savedPref != null) { // restore pref
                                    pref = (Vector) savedPref;
                                    this.rowLevel = ((Integer) savedLevel).intValue();
                                    this.rowLabel = savedLabel.toString();
			         }
                              }

                              if(this.rowLevel > 0) {
                                 String label = getTOCPath(this.rowLabel, this.rowLevel, pref);
                                 String lastpath = null;

                                 if(paths.size() > 0) {
                                    lastpath = (String) paths.elementAt(paths.size() - 1);
                                 }

				 if(lastpath == null || !lastpath.startsWith(label)) {
				    tocs.addElement(new PageLocation(this.rowPage, this.rowPt, -1, region, paintY));
				    paths.addElement(label);
				    types.addElement(new Integer(rowType));
				    rows.addElement(new Integer(baseRow));
				    levels.addElement(new Integer(groupLevel));
				    ids.addElement(elementID);
				    sums.addElement(rowSums);
                                 }
                              }

                              // A row outside any section becomes the new heading level for the
                              // rows that follow.
                              if(!inSection) {
                                 headingLevel = rowLevel;
                                 this.rowType = 0;
                              }
                              else {
                                 // row type
                                 this.rowType = 3;
                                 elementID = spaint == null ? null :
                                    spaint.getElement().getID();
                                 Object uobj = ((BasePaintable) paint).getUserObject();

                                 // Summary values and the base row come from the binding of the
                                 // group header paintable.
                                 if(uobj != null && uobj instanceof BindingInfo) {
                                    BaseGroup base = getBaseGroup(((BindingInfo) uobj).getRow(), spaint);
				    rowSums = getSummaryValues(base);
				    baseRow = base.row;
				    groupLevel = ((BindingInfo) uobj).getLevel() - 1;
                                    region = getPageRegion(paint);
                                 }
                              }

                              // save current row element
                              this.rowLevel = rowLevel;
                              this.rowLabel = "" + rowLabel;
                              sec = sec2;
                              this.rowPage = rowPage;
                              this.rowPt = i;
                           }

                           // save preferences
                           if(spaint != null) {
                              // Saved per section so the state can be restored when the same
                              // section continues on a later page.
                              String selemName = spaint.getElement().getFullName();

                              sectionPref.put(selemName, pref == null ? null : pref.clone());
                              sectionRowLevel.put(selemName, new Integer(this.rowLevel));
                              sectionRowLabel.put(selemName, new String(this.rowLabel));
                           }
                        }
                     }
                  }
               }
            }

            // Any pending row is emitted at the end of the page with y 0, and the pending state is
            // then cleared.
            if(rowLevel > 0) {
               String label = getTOCPath(rowLabel, rowLevel, pref);
               String lastpath = null;

               if(paths.size() > 0) {
                  lastpath = (String) paths.elementAt(paths.size() - 1);
               }

               if(lastpath == null || !lastpath.startsWith(label)) {
                  tocs.addElement(new PageLocation(this.rowPage, this.rowPt, -1, region, 0));
                  paths.addElement(label);
                  types.addElement(new Integer(rowType));
                  rows.addElement(new Integer(baseRow));
                  levels.addElement(new Integer(groupLevel));
                  ids.addElement(elementID);
                  sums.addElement(rowSums);
               }

               rowLevel = -1;
               rowType = 0;
               baseRow = -1;
               groupLevel = -1;
               elementID = null;
               rowSums = null;
               region = 0;

               // save preferences
               if(spaint != null) {
                  String selemName = spaint.getElement().getFullName();

                  sectionPref.put(selemName, pref == null ? null : pref.clone());
                  sectionRowLevel.put(selemName, new Integer(this.rowLevel));
                  sectionRowLabel.put(selemName, new String(this.rowLabel));
               }
            }
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }

      /**
       * Converts the collected vectors to the parallel arrays of ReportInfo and stores them on the
       * page group.
       */
      public void complete(PageGroup pgroup) {
         ReportInfo info = new ReportInfo();

         info.toclocs = (PageLocation[]) tocs.toArray(
            new PageLocation[tocs.size()]);
         info.tocpaths = (String[]) paths.toArray(
            new String[paths.size()]);
         info.toctypes = (Integer[]) types.toArray(
            new Integer[types.size()]);
         info.tocrows = (Integer[]) rows.toArray(
            new Integer[rows.size()]);
         info.toclevels = (Integer[]) levels.toArray(
	    new Integer[levels.size()]);
         info.tocids = (String[]) ids.toArray(
	    new String[ids.size()]);
	 info.tocsums = sums.toArray(new Object[sums.size()]);
         info.tblregs = regmap;
         info.elemlocs = locmap;

	 pgroup.setUserObject(info);
      }

      /**
       * Emits any pending parent row first, then makes this element the pending row one level
       * below the heading.
       */
      private void addGroupElement(Paintable paint, int rowPage, int rowPt, int page_y) {
         ReportElement elem = paint.getElement();

         // add parent row firstly
         if(rowLevel > 0) {
            String label = getTOCPath(rowLabel, rowLevel, pref);
            String lastpath = null;

            if(paths.size() > 0) {
               lastpath = (String) paths.elementAt(paths.size() - 1);
            }

            if(lastpath == null || !lastpath.startsWith(label)) {
               tocs.addElement(new PageLocation(this.rowPage, this.rowPt, -1, region, page_y));
               paths.addElement(label);
               types.addElement(new Integer(rowType));
               rows.addElement(new Integer(baseRow));
               levels.addElement(new Integer(groupLevel));
               ids.addElement(elementID);
               sums.addElement(rowSums);
            }
         }

         // A blank or missing alias falls back to the element's full name.
         String name = elem.getProperty("alias");

         if(name == null || name.trim().length() == 0) {
            name = elem.getFullName();
         }

         this.rowPage = rowPage;
         this.rowPt = rowPt;
         rowLabel = name;
         // section type or cell type
         rowType = (paint instanceof SectionPaintable) ? 2 : 1;
         rowLevel = headingLevel + 1;
         baseRow = -1;
         groupLevel = -1;
         elementID = elem.getID();
         region = getPageRegion(paint);
      }

      /**
       * Get the summary values of a group at its own group level.
       */
      private Object[][] getSummaryValues(BaseGroup baseGroup) {
	 // With no grouped table, the result is an empty array rather than null.
	 if(baseGroup != null && baseGroup.table != null) {
	   return getSummaryValues(baseGroup, baseGroup.table.getGroupLevel(baseGroup.row));
	 }

	 return new Object[0][0];
      }

      /**
       * Get the summary row summary values of a group level.
       */
      private Object[][] getSummaryValues(BaseGroup baseGroup, int groupLevel) {
	 // Each entry pairs the column header (row 0) with the value in the group's summary row.
	 // baseGroup must not be null here.
	 ArrayList vals = new ArrayList();

	 if(groupLevel >= 0 && baseGroup.table != null) {
	    int row = baseGroup.table.getGroupLastRow(baseGroup.row, groupLevel);

	    if(row >= 0 && baseGroup.table.isSummaryRow(row)) {
	       for(int col = baseGroup.table.getGroupColCount();
	           col < baseGroup.table.getColCount(); col++)
               {
		  if(baseGroup.table.isSummaryCol(col)) {
		     vals.add(new Object[] {baseGroup.table.getObject(0, col),
		        baseGroup.table.getObject(row, col)});
		  }
	       }
            }
	 }

	 Object[][] result = new Object[vals.size()][];

	 for(int i = 0; i < vals.size(); i++) {
	    result[i] = (Object[]) vals.get(i);
	 }

	 return result;
      }

      /**
       * Get the selected base row of a base table.
       */
      private BaseGroup getBaseGroup(int row, Paintable tpaint) {
         return getBaseGroup(row, tpaint, -1);
      }

      /**
       * Get the selected base row of a base table.
       */
      private BaseGroup getBaseGroup(int row, Paintable tpaint, int level) {
         // With neither a table nor a section paintable, table stays null and the returned group
         // has no table.
         TableLens table = null;

         if(tpaint instanceof TablePaintable) {
            tpaint.getElement();
            table = ((TablePaintable) tpaint).getTable();
         }
         else if(tpaint instanceof SectionPaintable) {
            table = ((SectionElement) tpaint.getElement()).getTable();
         }

         GroupedTable gtable = null;

         // find GroupedTable
         for(TableLens table2 = table; table2 instanceof TableFilter;
            table2 = ((TableFilter) table2).getTable())
         {
            // Each filter passed on the way maps the row down to that filter's base row.
            if(table2 instanceof GroupedTable) {
               gtable = (GroupedTable) table2;
               break;
            }

            row = ((TableFilter) table2).getBaseRowIndex(row);
         }

         TableLens table2;

         // find nested GroupedTable (top most)
         for(table2 = gtable; table2 instanceof GroupedTable &&
            !(table2 instanceof TopNFilter) &&
            ((TableFilter) table2).getTable() instanceof GroupedTable;
            table2 = ((TableFilter) table2).getTable())
         {
            // Nested grouped tables are followed down to the innermost one, stopping at a
            // TopNFilter.
            row = ((TableFilter) table2).getBaseRowIndex(row);
         }

         // set row and table
         GroupedTable gtable2 = (GroupedTable) table2;

         // move to the first row of the group unless the row is already
         // the header of the requested level
         if(gtable2 != null && !(gtable2.isGroupHeaderCell(row, 0) &&
            gtable2.getGroupLevel(row) == level - 1))
         {
            // A level of -1 uses the group of the row itself; otherwise the first row of the group
            // at level - 1. A negative result leaves the row unchanged.
            int root = (level >= 0) ? gtable2.getGroupFirstRow(row, level - 1) :
               gtable2.getGroupFirstRow(row);

            if(root >= 0) {
               row = root;
            }
         }

         BaseGroup baseGroup = new BaseGroup();

         baseGroup.table = gtable2;
         baseGroup.row = row;
         return baseGroup;
      }

      /**
       * Check if paintable is meant to paint within section or not.
       */
      private boolean isPaintableInSection(Paintable paint, Rectangle band) {
         // With no current section, nothing is inside one.
         if(band == null) {
            return false;
         }

         Rectangle pbound = paint.getBounds();

         // Only full containment counts; a paintable that overlaps the band edge is outside.
         return band.contains(pbound);
      }

      /**
       * Populate set of header and footer elements.
       * Elements in Header or Footer should be flagged as regions.
       */
      private void populateHeaderFooterElements(ReportSheet report) {
         if(report == null) {
            return;
         }

         // A null report leaves the previous sets in place.
         headerElems = new HashSet(report.getAllHeaderElements());
         footerElems = new HashSet(report.getAllFooterElements());
      }

      /**
       * Get region paintable is associated with.
       */
      private int getPageRegion(Paintable paint) {
         // header region
         if(headerElems != null && headerElems.contains(paint.getElement())) {
            // Header is checked before footer, so an element in both sets is reported as header.
            return 1;
         }

         // footer region
         if(footerElems != null && footerElems.contains(paint.getElement())) {
            return 2;
         }

         // normal region
         return 0;
      }
   }

   /**
    * Grouped table and the group row of a toc entry.
    */
   private static class BaseGroup {
      /**
       * row is -1 until set.
       */
      GroupedTable table = null;
      int row = -1;
   }
}
