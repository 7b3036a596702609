package fendato.report.io.excel;

import fendato.report.Paintable;
import fendato.report.ReportLog;
import fendato.report.StylePage;
import fendato.report.internal.Common;
import fendato.report.internal.IndexedEnumeration;
import fendato.report.internal.SectionPaintable;
import fendato.report.internal.Util;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * Paintable info contains the information to write the paintable to the
 * excel flow.
 *
 */
public class PaintableInfo implements Serializable {
   /**
    * Constructor.
    */
   public PaintableInfo() {
   }

   public PaintableInfo(IndexedEnumeration cache,
                       int pageIdx, int ptIdx, int baseH) {
      // The no-argument constructor leaves every index at -1. This one sets the cell range to 0
      // and leaves the section indices at -1.
      this();

      this.cache = cache;
      this.pageIdx = pageIdx;
      this.ptIdx = ptIdx;
      this.baseH = baseH;

      setRowT(0);
      setColL(0);
      setRowB(0);
      setColR(0);
      setHidden(false);
   }

   /**
    * Set the sub-paintable info if contains a section paintable.
    */
   public void setSectionInfo(SectionPaintableInfo info) {
      // Dropping ref forces the cached Info to be rebuilt, so the section paintable is fetched
      // again with the new indices.
      sptIdx = info.sptIdx;
      bandIdx = info.bandIdx;
      ref = null;
   }

   /**
    * Check if contains section paintable.
    */
   public boolean isInSection() {
      // Both indices stay -1 unless set, so only a section-backed info counts as in a section.
      return sptIdx >= 0 && bandIdx >= 0;
   }

   void setPages(IndexedEnumeration cache) {
      this.cache = cache;
   }

   /**
    * Geometry is cached behind a WeakReference and rebuilt from cache, pageIdx and ptIdx once
    * collected. Rebuilding needs cache to be set.
    */
   private Info getInfo() {
      Info entry = null;

      if(ref == null || (entry = (Info) ref.get()) == null) {
         entry = new Info();
         entry.pt = getPaintable0();
         // ref must point at the entry before getX0() runs, because getX0() goes through
         // getPaintable() and getInfo(). It then finds this entry with pt already set instead of
         // building another one.
         ref = new WeakReference(entry);
         // x and width are stored as shorts, so values above 32767 wrap.
         entry.x = (short) getX0();
         entry.y = getY0();
         entry.width = (short) getWidth0();
         entry.height = getHeight0();

         if(isInSection()) {
            entry.spt = getSectionPaintable0();
         }
      }

      return entry;
   }

   /**
    * Get paintable x position.
    */
   public int getX() { return getInfo().x; }

   protected int getX0() {
      return getPaintable().getBounds().x;
   }

   /**
    * Get paintable y position.
    */
   public int getY() { return getInfo().y; }

   protected int getY0() {
      // baseH shifts the paintable's y by a vertical base, e.g. bounds y 40 with baseH 1000 gives
      // 1040.
      return getPaintable().getBounds().y + baseH;
   }

   /**
    * Get paintable width.
    */
   public int getWidth() { return getInfo().width; }

   protected int getWidth0() {
      return getPaintable().getBounds().width;
   }

   /**
    * Get paintable height.
    */
   public int getHeight() { return getInfo().height; }

   protected int getHeight0() {
      return getPaintable().getBounds().height;
   }

   /**
    * set t in the excel flow
    */
   public void setRowT(int t) {
      rowT = t;
   }

   /**
    * set l in excel flow
    */
   public void setColL(int l) {
      // Columns are kept as shorts, so column numbers above 32767 wrap.
      colL = (short) l;
   }

   /**
    * set b in excel flow
    */
   public void setRowB(int b) {
      rowB = b;
   }

   /**
    * set r in excel flow
    */
   public void setColR(int r) {
      colR = (short) r;
   }

   /**
    * Get t in the excel flow.
    */
   public int getRowT() {
      return rowT;
   }

   /**
    * Get l in excel flow.
    */
   public int getColL() {
      return colL;
   }

   /**
    * Get b in excel flow.
    */
   public int getRowB() {
      return rowB;
   }

   /**
    * Get r in excel flow.
    */
   public int getColR() {
      return colR;
   }

   /**
    * Get the paintable.
    */
   public Paintable getPaintable() {
      return getInfo().pt;
   }

   protected Paintable getPaintable0() {
      return getPaintable0(ptIdx);
   }

   protected Paintable getPaintable0(int index) {
      // pageIdx must name a StylePage in cache, and index a paintable on that page.
      return ((StylePage) cache.get(pageIdx)).getPaintable(index);
   }

   /**
    * Get the section paintable.
    * If not contains section paintable, null will be returned.
    */
   protected SectionPaintable getSectionPaintable() {
      return getInfo().spt;
   }

   protected SectionPaintable getSectionPaintable0() {
      // The section paintable lives on the same page as the wrapped paintable, at sptIdx.
      return (SectionPaintable) getPaintable0(sptIdx);
   }

   /**
    * Set if the current paintable is hidden.
    */
   public void setHidden(boolean isHidden) {
      this.isHidden = isHidden;
   }

   /**
    * Get if the current paintable is hidden.
    */
   public boolean getHidden() {
      return isHidden;
   }

   /**
    * Adjust the columns of the paintable. Does nothing by default.
    */
   public void adjust(int ccv) {
   }

   /**
    * Get the background color of the section pagination paintable.
    * Note before calling this method , the state of this has been set.
    */
   public Color getSBackground() {
      // Needs isInSection(), since getInfo() fills the section paintable only then and it is null
      // otherwise.
      return getSectionPaintable().getBackground(bandIdx);
   }

   /**
    * Get the top border color of the section pagination paintable.
    * Note : before this the state of the border is set.
    */
   public Color getSTopBorderColor() {
      // merge with the bottom border color of the previous band
      return Util.mergeColor(getSectionPaintable().getTopBorderColor(bandIdx),
                  bandIdx == 0 ? null
                  : getSectionPaintable().getBottomBorderColor(bandIdx - 1));
   }

   /**
    * Get the left border color of the section pagination paintable.
    * Note : before this the state of the border is set.
    */
   public Color getSLeftBorderColor() {
      return getSectionPaintable().getLeftBorderColor(bandIdx);
   }

   /**
    * Get the bottom border color of the section pagination paintable.
    * Note : before this the state of the border is set.
    */
   public Color getSBottomBorderColor() {
      // merge with the top border color of the next band
      return Util.mergeColor(getSectionPaintable().getBottomBorderColor(bandIdx),
                  bandIdx >= getSectionPaintable().getSectionBandCount()-1
                  ? null
                  : getSectionPaintable().getTopBorderColor(bandIdx + 1));
   }

   /**
    * Get the right border color of the section pagination paintable.
    * Note : before this the state of the border is set.
    */
   public Color getSRightBorderColor() {
      return getSectionPaintable().getRightBorderColor(bandIdx);
   }

   /**
    * Get the top border style of the section pagination paintable.
    * Note : before this the state of the border is set.
    */
   public int getSTopBorder() {
      // The border byte has one bit per side: 0x08 top, 0x04 left, 0x02 bottom, 0x01 right. A side
      // whose bit is clear reports style 0.
      if((border & 0x08) != 0) {
         int s = getSectionPaintable().getTopBorder(bandIdx);

         // Adjoining bands share an edge, so band 0 has no previous bottom border to merge with.
         if(bandIdx > 0) {
            s = Common.mergeLineStyle(s, getSectionPaintable().getBottomBorder(bandIdx - 1));
         }

         return s;
      }

      return 0;
   }

   /**
    * Set the top border's state.
    */
   public void setSTopBorder(boolean b) {
      if(b) {
         border |= 0x08;
      }
      else {
         // Masking with 0xf keeps only the four side bits, e.g. ~0x08 & 0xf is 0x07.
         border &= ~0x08 & 0xf;
      }
   }

   /**
    * Get the left border style of the section pagination paintable.
    * Note : before this the state of the border is set.
    */
   public int getSLeftBorder() {
      if((border & 0x04) != 0) {
         return getSectionPaintable().getLeftBorder(bandIdx);
      }

      return 0;
   }

   /**
    * Set the left border's state.
    */
   public void setSLeftBorder(boolean b) {
      if(b) {
         border |= 0x04;
      }
      else {
         border &= ~0x04 & 0xf;
      }
   }

   /**
    * Get the bottom border style of the section pagination paintable.
    * Note : before this the state of the border is set.
    */
   public int getSBottomBorder() {
      if((border & 0x02) != 0) {
         int s = getSectionPaintable().getBottomBorder(bandIdx);

         // The last band has no next band whose top border could be merged in.
         if(bandIdx < getSectionPaintable().getSectionBandCount() - 1) {
            s = Common.mergeLineStyle(s, getSectionPaintable().getTopBorder(bandIdx + 1));
         }

         return s;
      }

      return 0;
   }

   /**
    * Set the bottom border's state.
    */
   public void setSBottomBorder(boolean b) {
      if(b) {
         border |= 0x02;
      }
      else {
         border &= ~0x02 & 0xf;
      }
   }

   /**
    * Get the right border style of the section pagination paintable.
    * Note : before this the state of the border is set.
    */
   public int getSRightBorder() {
      if((border & 0x01) != 0) {
         return getSectionPaintable().getRightBorder(bandIdx);
      }

      return 0;
   }

   /**
    * Set the right border's state.
    */
   public void setSRightBorder(boolean b) {
      if(b) {
         border |= 0x01;
      }
      else {
         border &= ~0x01 & 0xf;
      }
   }

   public Object clone() {
      try {
         // Object.clone() succeeds only for classes that implement Cloneable, such as
         // SectionPaintableInfo. Otherwise the exception is logged and null is returned. The copy
         // shares cache and the cached Info.
         return super.clone();
      }
      catch(Exception ex) {
         ReportLog.print(ex, 0x04);
      }

      return null;
   }

   /**
    * Compare the info.
    */
   public int compareTo(PaintableInfo info) {
      // Orders by y first, then x, giving top-to-bottom, left-to-right order. Both sides may
      // rebuild their cached geometry.
      if(getY() < info.getY()) {
         return -1;
      }
      else if(getY() > info.getY()) {
         return 1;
      }
      else if(getX() < info.getX()) {
         return -1;
      }
      else if(getX() > info.getX()) {
         return 1;
      }

      return 0;
   }

   public String toString() {
      // Reads geometry through getInfo(), so this needs cache to be set.
      return "PaintableInfo [t=" + rowT + ",l=" + colL + ",r=" + colR
                + ",b=" + rowB
                + "][x1=" + getX() + ",x2=" + (getX() + getWidth()) + "]"
                + "[y1=" + getY() + ",y2=" + (getY() + getHeight()) + "], "
                + getPaintable() + "]";
   }

   /**
    * After this, any getter that must rebuild Info needs setPages() first.
    */
   public void clear() {
      cache = null;
      ref = null;
   }

   private void readObject(ObjectInputStream stream)
      throws ClassNotFoundException, IOException
   {
      // cache and ref are transient, so after reading both are null until setPages() is called.
      stream.defaultReadObject();
   }

   private void writeObject(ObjectOutputStream stream)
      throws IOException
   {
      stream.defaultWriteObject();
   }

   private static class Info {
      short x = -1;
      int y = -1;
      short width = -1;
      int height = -1;
      SectionPaintable spt = null;
      Paintable pt = null;
   }

   /**
    * Page index.
    */
   int pageIdx = -1;
   /**
    * Index of paintable in the page.
    */
   int ptIdx = -1;
   /**
    * Index of section paintable in the page.
    */
   int sptIdx = -1;
   /**
    * Band index of section paintable.
    */
   short bandIdx = -1;
   /**
    * Border flag.
    */
   byte border = 0;

   private int rowT = -1;
   private short colL = -1;
   private int rowB = -1;
   private short colR = -1;

   private boolean isHidden = false;

   private transient IndexedEnumeration cache;
   private transient WeakReference ref;

   /**
    * Serialized with the indices, unlike cache, so getY0() gives the same offset after reading.
    */
   int baseH;
}
