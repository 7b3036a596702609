package fendato.report.internal;

import fendato.report.chart.ChartDescriptor;
import fendato.report.FixedContainer;
import fendato.report.Margin;
import fendato.report.PageLayout;
import fendato.report.Position;
import fendato.report.Presenter;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StyleConstants;
import fendato.report.StyleFont;
import fendato.report.StylePage;
import fendato.report.TextElement;
import fendato.uql.VariableTable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Format;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * StyleCore holds the layout state of a report sheet: the current attributes new elements take,
 * the header and footer lists, the print position while pages are laid out, the page margins and
 * the report's formats, presenters, queries and parameters.
 */
public abstract class StyleCore implements StyleConstants, Cloneable, Serializable {
   /**
    * Design mode: elements print placeholders and no query runs.
    */
   public static final int DESIGN_MODE = 1;
   /**
    * Run mode: the report is executed.
    */
   public static final int RUN_MODE = 2;
   /**
    * Default page size, letter in inches.
    */
   public static final Size DEFAULT_PAGE_SIZE = new Size(8.5, 11);

   /**
    * Check if the product runs under a limited licence: no licence key verifies, or the key is
    * a trial ('T') or limited ('L') key. Pages of a limited run carry a watermark.
    */
   public static boolean isLimited() {
      String keys = KeyUtil.getLicenseKeys();

      if(keys == null || keys.trim().length() == 0 || KeyUtil.verify2(keys, 'R') == 0) {
         return true;
      }

      char type = Character.toUpperCase(keys.trim().charAt(0));

      return type == 'T' || type == 'L';
   }

   /**
    * Create a style core with the default attributes.
    */
   public StyleCore() {
      pmargin = g_pmargin;
      cmargin = margin;
      currHeader = headerElements;
      currFooter = footerElements;
   }

   /**
    * Get the elements of the report body, in print order.
    */
   public abstract Vector getAllElements();

   /**
    * Get the next unique ID for an element of a type.
    * @param type element type.
    */
   public String getNextID(String type) {
      int cnt = (idcnt.get(type) == null) ? 1 : ((Integer) idcnt.get(type)).intValue() + 1;

      idcnt.put(type, Integer.valueOf(cnt));
      return type + cnt;
   }

   /**
    * Set the report mode, DESIGN_MODE or RUN_MODE.
    */
   public void setReportMode(int mode) {
      setReportMode(mode, true);
   }

   /**
    * Set the report mode.
    * @param mode DESIGN_MODE or RUN_MODE.
    * @param reset true to reset the report for the new mode.
    */
   public void setReportMode(int mode, boolean reset) {
      this.mode = mode;

      if(reset) {
         deleteScriptEnv();
      }
   }

   /**
    * Get the report mode.
    */
   public int getReportMode() {
      return mode;
   }

   /**
    * Check if the report is being designed.
    */
   public boolean isDesignTime() {
      return mode == DESIGN_MODE;
   }

   /**
    * Check if the report is executed.
    */
   public boolean isRunTime() {
      return mode == RUN_MODE;
   }

   /**
    * Set whether the report is printed to a printer.
    */
   public void setPrintMode(boolean printMode) {
      this.printMode = printMode;
   }

   /**
    * Check whether the report is printed to a printer.
    */
   public boolean isPrintMode() {
      return printMode;
   }

   /**
    * Get the execution status of the report.
    */
   public int getStatus() {
      return status;
   }

   /**
    * Set the execution status of the report.
    */
   public void setStatus(int status) {
      this.status = status;
   }

   /**
    * Get the variables the report runs with.
    */
   public VariableTable getVariableTable() {
      return vars;
   }

   /**
    * Set the variables the report runs with.
    */
   public void setVariableTable(VariableTable vars) {
      this.vars = vars;
   }

   /**
    * Check if this report prints inside another report.
    */
   public boolean isSubreport() {
      return subreport;
   }

   /**
    * Set whether this report prints inside another report.
    */
   public void setSubreport(boolean subreport) {
      this.subreport = subreport;
   }

   /**
    * Get the outermost report that this report prints in.
    */
   public ReportSheet getTopReport() {
      ReportElement pelem = getParentScope();

      if(pelem instanceof BaseElement && ((BaseElement) pelem).getReport() != null &&
         ((BaseElement) pelem).getReport() != this)
      {
         return ((BaseElement) pelem).getReport().getTopReport();
      }

      return (ReportSheet) this;
   }

   /**
    * Set the element this report is embedded in (a bean, a subreport): its script scope is the
    * parent scope of the report's scripts, and the report falls back to its report's settings.
    */
   public void setParentScope(ReportElement elem) {
      parentElem = (elem == null) ? null : new WeakReference(elem);
   }

   /**
    * Get the element this report is embedded in, or null.
    */
   public ReportElement getParentScope() {
      return parentElem == null ? null : (ReportElement) parentElem.get();
   }

   /**
    * Create the element of a value of a composite element (a text, a table, a painter ...)
    * with the attributes of a context.
    * @param id the id of the composite.
    * @param obj the value.
    * @param ctx the attributes, or null.
    */
   public ReportElement getCompositeElement(String id, Object obj, fendato.report.Context ctx) {
      ReportSheet sheet = (ReportSheet) this;
      BaseElement elem;

      if(obj == null) {
         return null;
      }
      else if(obj instanceof fendato.report.TableLens) {
         elem = new TableElementDef(sheet, (fendato.report.TableLens) obj);
      }
      else if(obj instanceof fendato.report.TextLens) {
         elem = new TextElementDef(sheet, (fendato.report.TextLens) obj);
      }
      else if(obj instanceof fendato.report.Painter) {
         elem = new PainterElementDef(sheet, (fendato.report.Painter) obj);
      }
      else if(obj instanceof java.awt.Image) {
         elem = new PainterElementDef(sheet,
            new fendato.report.painter.ImagePainter((java.awt.Image) obj));
      }
      else if(obj instanceof fendato.report.CompositeLens.Newline) {
         elem = new NewlineElementDef(sheet, 1, false);
      }
      else if(obj instanceof fendato.report.CompositeLens.Space) {
         elem = new SpaceElementDef(sheet, ((fendato.report.CompositeLens.Space) obj).pixels);
      }
      else if(obj instanceof fendato.report.CompositeLens.Tab) {
         fendato.report.CompositeLens.Tab tab = (fendato.report.CompositeLens.Tab) obj;
         elem = new TabElementDef(sheet, tab.right);
         ((TabElementDef) elem).setFillStyle(tab.fill);
      }
      else if(obj instanceof fendato.report.CompositeLens.Separator) {
         fendato.report.CompositeLens.Separator sep = (fendato.report.CompositeLens.Separator) obj;
         elem = new SeparatorElementDef(sheet, sep.style);
         ((SeparatorElementDef) elem).setSeparatorAdvance(sep.spacing);
      }
      else {
         elem = new TextElementDef(sheet, toString(obj));
      }

      if(ctx != null) {
         elem.setAlignment(ctx.getAlignment());
         elem.setIndent(ctx.getIndent());
         elem.setSpacing(ctx.getSpacing());
         elem.setFont(ctx.getFont());
         elem.setForeground(ctx.getForeground());
         elem.setBackground(ctx.getBackground());
      }

      elem.setID(id + "_" + elem.getType() + (++compcnt));
      return elem;
   }

   /**
    * Get the script environment of the report, created on first use.
    */
   public synchronized ReportScriptEnv getScriptEnv() {
      if(scriptEnv == null) {
         try {
            scriptEnv = new ReportScriptEnv();

            // the elements are known to the scripts by their ids
            Vector[] lists = {getAllElements(), getAllHeaderElements(), getAllFooterElements()};

            for(int i = 0; i < lists.length; i++) {
               for(int j = 0; j < lists[i].size(); j++) {
                  ReportElement elem = (ReportElement) lists[i].get(j);

                  if(elem.getID() != null) {
                     scriptEnv.put(elem.getID(), elem);
                  }
               }
            }
         }
         catch(Throwable ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }

      return scriptEnv;
   }

   /**
    * Set the language of the report's scripts: 2 for VBScript (translated to JavaScript before
    * it runs), any other value for JavaScript.
    */
   public void setScriptLanguage(int lang) {
      this.scriptLang = lang;
   }

   /**
    * Get the language of the report's scripts: 2 for VBScript, else JavaScript.
    */
   public int getScriptLanguage() {
      return scriptLang;
   }

   /**
    * Compile a script of the report in the report's script language.
    */
   public Object compileScript(String cmd) throws Exception {
      ReportScriptEnv env = getScriptEnv();

      return env.compile(scriptLang == 2 ?
         fendato.report.vbscript.parser.VBParser.translate(cmd) : cmd);
   }

   /**
    * Drop the script environment; the next getScriptEnv creates a new one.
    */
   public synchronized void deleteScriptEnv() {
      scriptEnv = null;
      loadScript = initScript = printScript = pagebreakScript = null;
   }

   /**
    * Make an object available to report scripts under a name.
    */
   public void addScriptObject(String name, Object obj) {
      ReportScriptEnv env = scriptEnv;

      if(env != null) {
         env.put(name, obj);
      }
   }

   /**
    * Run the onInit script of the report.
    */
   public void runOnInit() {
      if(initCmd != null && !isDesignTime() && getScriptEnv() != null) {
         initScript = runScript(initCmd, initScript);
      }
   }

   /**
    * Run the onLoad script of the report.
    */
   public void runOnLoad() {
      if(loadCmd != null && !isDesignTime() && getScriptEnv() != null) {
         loadScript = runScript(loadCmd, loadScript);
      }
   }

   /**
    * Run the onLoad script again when the report is reprinted.
    */
   protected void resetOnLoad() {
      runOnLoad();
   }

   /**
    * Run the onPrint script of the report.
    */
   public void runOnPrint() {
      if(printCmd != null && !isDesignTime() && getScriptEnv() != null) {
         printScript = runScript(printCmd, printScript);
      }
   }

   /**
    * Compile a script once and run it.
    */
   private Object runScript(String cmd, Object code) {
      try {
         if(code == null) {
            code = compileScript(cmd);
         }

         scriptEnv.exec(null, code, null);
      }
      catch(Exception ex) {
         ReportLog.print("Script failed:\n" + cmd, ReportLog.ERROR);
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return code;
   }

   /**
    * Get an object put into the report's script scope, or null.
    */
   public Object getScriptObject(String name) {
      ReportScriptEnv env = scriptEnv;

      return env == null ? null : env.get(name);
   }

   /**
    * Get the size of a text in a font: the widest line and the height of the lines.
    * @param width the width lines are broken at, 0 for no breaking.
    */
   public static Size getTextSize(String text, Font font, int width) {
      if(text == null) {
         text = "";
      }

      java.awt.FontMetrics fm = Common.getFontMetrics(font);
      float lineH = Common.getHeight(font, fm);
      String[] paras = Util.split(text, '\n');
      float w = 0;
      int lines = 0;

      for(int i = 0; i < paras.length; i++) {
         String para = paras[i];

         do {
            int idx = width > 0 ? Util.breakLine(para, width, font, true) : -1;
            String line = idx < 0 ? para : para.substring(0, idx);

            w = Math.max(w, Common.stringWidth(line, font, fm));
            lines++;
            para = idx < 0 ? "" : para.substring(idx);
         }
         while(para.length() > 0);
      }

      return new Size(w, lines * lineH);
   }

   /**
    * Get the header and footer text formatter.
    * @param create true to create it if there is none.
    */
   public HFTextFormatter getHFTextFormatter(boolean create) {
      if(hfFmt == null && create) {
         hfFmt = new HFTextFormatter(new Date(), pgStart, pgTotal);
      }

      return hfFmt;
   }

   /**
    * Share a header and footer formatter (a subreport numbers its pages with its parent).
    */
   public void setHFTextFormatter(HFTextFormatter fmt) {
      this.hfFmt = fmt;
   }

   /**
    * Prepare header or footer elements for the page: texts holding page fields are formatted
    * with the current page number.
    */
   protected void processHF(Enumeration elems) {
      while(elems.hasMoreElements()) {
         Object elem = elems.nextElement();

         if(elem instanceof BaseElement) {
            ((BaseElement) elem).resetPrint();
         }

         // texts of a header or footer show the page fields of the page
         if(elem instanceof TextElementDef) {
            TextElementDef text = (TextElementDef) elem;

            if(!(text.getTextLens() instanceof HeaderTextLens)) {
               text.setTextLens(new HeaderTextLens(text.getTextLens()));
            }

            ((HeaderTextLens) text.getTextLens()).setFormatter(hfFmt);
         }
      }
   }

   /**
    * Get the named (element) headers, element id to Vector of elements.
    */
   public Hashtable getElementHeaders() {
      return elemHeader;
   }

   /**
    * Get the named (element) footers, element id to Vector of elements.
    */
   public Hashtable getElementFooters() {
      return elemFooter;
   }

   /**
    * Get every header element: default, first, even, odd and named.
    */
   public Vector getAllHeaderElements() {
      return collect(new Vector[] {headerElements, firstHeader, evenHeader, oddHeader},
                     elemHeader);
   }

   /**
    * Get every footer element: default, first, even, odd and named.
    */
   public Vector getAllFooterElements() {
      return collect(new Vector[] {footerElements, firstFooter, evenFooter, oddFooter},
                     elemFooter);
   }

   private Vector collect(Vector[] lists, Hashtable named) {
      Vector all = new Vector();

      for(int i = 0; i < lists.length; i++) {
         if(lists[i] != null) {
            all.addAll(lists[i]);
         }
      }

      Enumeration en = named.elements();

      while(en.hasMoreElements()) {
         all.addAll((Vector) en.nextElement());
      }

      return all;
   }

   /**
    * Get the current anchor position of the next element.
    */
   public Position getAnchor() {
      return anchor;
   }

   /**
    * Move the print head after an element is printed.
    * @param w width taken on the line.
    * @param h height taken down the area.
    */
   public void advance(float w, float h) {
      printHead.x += w;
      printHead.y += h;
   }

   /**
    * Align the paintables of a line vertically in the line height: elements aligned to the
    * center or the bottom move down; top aligned elements stay.
    * @param start the first paintable of the line.
    * @param end one past the last paintable of the line.
    * @param page the page.
    * @param y the top of the line on the page.
    * @param lineH the height of the line.
    */
   protected void alignLine(int start, int end, StylePage page, float y, float lineH) {
      for(int i = Math.max(start, 0); i < end && i < page.getPaintableCount(); i++) {
         fendato.report.Paintable pt = page.getPaintable(i);
         ReportElement elem = pt.getElement();
         Rectangle box = pt.getBounds();

         if(elem == null || box == null || box.y < (int) y || box.height >= lineH) {
            continue;
         }

         int align = elem.getAlignment();
         int dy = 0;

         if((align & V_CENTER) != 0) {
            dy = (int) ((lineH - box.height) / 2);
         }
         else if((align & V_BOTTOM) != 0 || (align & V_BASELINE) != 0) {
            dy = (int) (lineH - box.height);
         }

         if(dy > 0) {
            pt.setLocation(new java.awt.Point(box.x, box.y + dy));
         }
      }
   }

   /**
    * Called when an element is completely printed: it no longer continues on the next page.
    * @param elem the element.
    * @param page the page it finished on.
    */
   protected void completeElement(BaseElement elem, StylePage page) {
      elem.setContinuation(false);
   }

   /**
    * Get the format of a class, or of its nearest super class.
    */
   public Format getFormat(Class clazz) {
      return getFormat(formatmap, clazz);
   }

   /**
    * Get the format of a class, or of its nearest super class, in a table of formats.
    */
   public static Format getFormat(java.util.Map formats, Class clazz) {
      for(Class c = clazz; c != null; c = c.getSuperclass()) {
         Format fmt = (Format) formats.get(c);

         if(fmt != null) {
            return fmt;
         }
      }

      return null;
   }

   /**
    * Split an area into grid cells around the painter boxes that float in it. Each row of the
    * grid is a band of the area between box edges; its cells are the spaces on the row not
    * covered by a box.
    * @param x left of the area.
    * @param y top of the area.
    * @param width width of the area.
    * @param h height of the floating line.
    * @param boxes the painter bounds (Rectangle).
    */
   protected Rectangle[][] calcGrid(float x, float y, int width, float h, Vector boxes) {
      Vector ys = new Vector();
      ys.add(Integer.valueOf((int) y));
      ys.add(Integer.valueOf((int) (y + h)));

      for(int i = 0; i < boxes.size(); i++) {
         Rectangle box = (Rectangle) boxes.elementAt(i);
         addSorted(ys, box.y, (int) y, (int) (y + h));
         addSorted(ys, box.y + box.height, (int) y, (int) (y + h));
      }

      java.util.Collections.sort(ys);
      Rectangle[][] grid = new Rectangle[ys.size() - 1][];

      for(int r = 0; r < ys.size() - 1; r++) {
         int y1 = ((Integer) ys.elementAt(r)).intValue();
         int y2 = ((Integer) ys.elementAt(r + 1)).intValue();
         Vector xs = new Vector();
         int x0 = (int) x;

         // boxes that cross this band, left to right
         Vector cross = new Vector();

         for(int i = 0; i < boxes.size(); i++) {
            Rectangle box = (Rectangle) boxes.elementAt(i);

            if(box.y < y2 && box.y + box.height > y1) {
               int k = 0;

               while(k < cross.size() && ((Rectangle) cross.elementAt(k)).x < box.x) {
                  k++;
               }

               cross.insertElementAt(box, k);
            }
         }

         for(int i = 0; i < cross.size(); i++) {
            Rectangle box = (Rectangle) cross.elementAt(i);

            if(box.x > x0) {
               xs.add(new Rectangle(x0, y1, box.x - x0, y2 - y1));
            }

            x0 = Math.max(x0, box.x + box.width);
         }

         if(x + width > x0) {
            xs.add(new Rectangle(x0, y1, (int) x + width - x0, y2 - y1));
         }

         grid[r] = (Rectangle[]) xs.toArray(new Rectangle[xs.size()]);
      }

      return grid;
   }

   private static void addSorted(Vector ys, int v, int min, int max) {
      if(v > min && v < max && !ys.contains(Integer.valueOf(v))) {
         ys.add(Integer.valueOf(v));
      }
   }

   /**
    * Print the elements of a fixed container (a non-flow page area) into its bounds.
    * @param page the page to print to.
    * @param elements the container.
    * @param bounds the area bounds on the page.
    * @param once true if the container prints only once (not repeated on later pages).
    * @param x horizontal offset added to the element positions.
    * @param y vertical offset added to the element positions.
    * @param level nesting level of the container.
    */
   protected void printFixedContainer(StylePage page, FixedContainer elements,
                                      Rectangle bounds, boolean once, int x, int y, int level)
   {
      if(once && elements.isPrinted()) {
         return;
      }

      Rectangle box0 = printBox;
      Position head0 = printHead;
      Rectangle[] frames0 = frames;
      Rectangle[] npframes0 = npframes;
      int curr0 = current;
      int currFrame0 = currFrame;

      try {
         for(int i = 0; i < elements.getElementCount(); i++) {
            BaseElement elem = (BaseElement) elements.getElement(i);
            Rectangle ebox = elements.getBounds(i);

            if(ebox == null) {
               ebox = new Rectangle(0, 0, bounds.width, bounds.height);
            }

            printBox = new Rectangle(bounds.x + ebox.x + x, bounds.y + ebox.y + y,
                                     Math.min(ebox.width, bounds.width - ebox.x),
                                     Math.min(ebox.height, bounds.height - ebox.y));
            frames = new Rectangle[] {printBox};
            npframes = null;
            currFrame = 0;
            printHead = new Position(0, 0);

            if(elem.checkVisible()) {
               elem.resetPrint();
               elem.print(page, (ReportSheet) this);
            }
         }
      }
      finally {
         printBox = box0;
         printHead = head0;
         frames = frames0;
         npframes = npframes0;
         current = curr0;
         currFrame = currFrame0;
      }

      elements.setPrinted(true);
   }

   /**
    * Reset the heading numbers of the report.
    */
   public void resetHeadingNumberArray() {
      headingNumbers = new int[20];
   }

   /**
    * Get the current heading numbers, one entry a level.
    */
   public int[] getHeadingNumberArray() {
      return headingNumbers;
   }

   /**
    * Set the current heading numbers.
    */
   public void setHeadingNumberArray(int[] arr) {
      headingNumbers = arr;
   }

   /**
    * Count a heading at a level (1 for the top): the level's number goes up, deeper levels start
    * over.
    * @return the numbers of the heading, one entry a level from 1 down to its own.
    */
   public int[] getNextHeadingNumberArray(int level) {
      savedNumbers = headingNumbers.clone();
      headingNumbers[level]++;

      for(int i = level + 1; i < headingNumbers.length; i++) {
         headingNumbers[i] = 0;
      }

      int[] arr = new int[level];
      System.arraycopy(headingNumbers, 1, arr, 0, level);
      return arr;
   }

   /**
    * Undo the last count of a heading (it is printed again on the next page).
    */
   public void restoreHeadingNumberArray(int level) {
      if(savedNumbers != null) {
         headingNumbers = savedNumbers;
         savedNumbers = null;
      }
   }

   /**
    * Get the heading element to page number map.
    */
   public Hashtable getHeadingMap() {
      return headingMap;
   }

   /**
    * Get the heading element to number string map.
    */
   public Hashtable getNumHeadingMap() {
      return numHeadingMap;
   }

   /**
    * Get the section heading key to number string map.
    */
   public Hashtable getSecNumHeadingMap() {
      return secNumHeadingMap;
   }

   /**
    * Get the formats of the report, class to Format.
    */
   public Hashtable getFormats() {
      return formatmap;
   }

   /**
    * Get the presenter of a class, or of its nearest super class or interface.
    */
   protected static Presenter getPresenter(Hashtable map, Class clazz) {
      for(Class c = clazz; c != null; c = c.getSuperclass()) {
         Presenter p = (Presenter) map.get(c);

         if(p != null) {
            return p;
         }

         Class[] ifs = c.getInterfaces();

         for(int i = 0; i < ifs.length; i++) {
            if(map.get(ifs[i]) != null) {
               return (Presenter) map.get(ifs[i]);
            }
         }
      }

      return null;
   }

   /**
    * Convert an object added to a header or footer to text, with the report's format for its
    * class.
    */
   public String toString(Object obj) {
      if(obj == null) {
         return "";
      }

      Format fmt = getFormat(obj.getClass());

      try {
         return fmt == null ? obj.toString() : fmt.format(obj);
      }
      catch(Exception ex) {
         return obj.toString();
      }
   }

   /**
    * Set a value into an element: a table lens, chart lens, text or any object a text element
    * shows.
    */
   public void setValue(ReportElement elem, Object value) {
      if(elem instanceof fendato.report.TableElement &&
         value instanceof fendato.report.TableLens)
      {
         ((fendato.report.TableElement) elem).setTable((fendato.report.TableLens) value);
      }
      else if(elem instanceof fendato.report.ChartElement &&
              value instanceof fendato.report.ChartLens)
      {
         ((fendato.report.ChartElement) elem).setChart((fendato.report.ChartLens) value);
      }
      else if(elem instanceof fendato.report.SectionElement &&
              value instanceof fendato.report.TableLens)
      {
         ((fendato.report.SectionElement) elem).setTable((fendato.report.TableLens) value);
      }
      else if(elem instanceof TextElement) {
         ((TextElement) elem).setText(value == null ? "" : toString(value));
      }
      else if(elem instanceof fendato.report.TextBoxElement) {
         ((fendato.report.TextBoxElement) elem).setText(value == null ? "" : toString(value));
      }
      else {
         throw new IllegalArgumentException("Value not supported by element: " + elem.getID());
      }
   }

   /**
    * Rename a query of the report; elements bound to the old name follow.
    */
   protected void renameQuery(String oname, String nname, String type) {
      Vector all = getAllElements();

      for(int i = 0; i < all.size(); i++) {
         Object elem = all.elementAt(i);

         if(oname != null && oname.equals(((ReportElement) elem).getProperty("query")) &&
            !oname.equals(nname))
         {
            ((ReportElement) elem).setProperty("query", nname);
         }
      }
   }

   /**
    * Reset the print state of the report.
    */
   public synchronized void reset() {
      printHead = new Position(0, 0);
      lastHead = null;
      lineH = 0;
      currFrame = 0;
      rewinded = false;
      anchor = null;
   }

   /**
    * Refresh the formats after the locale changed: the default formats of the date and time
    * classes are dropped so they are rebuilt for the new locale.
    */
   public void refreshFormats() {
      formatmap.remove(java.sql.Date.class);
      formatmap.remove(Time.class);
      formatmap.remove(Timestamp.class);
      formatmap.remove(Date.class);
   }

   /**
    * Create a copy of the sheet (shallow; the subclasses copy their contents).
    */
   @Override
   public Object clone() {
      try {
         StyleCore core = (StyleCore) super.clone();
         copyStyleCore((ReportSheet) core, true, true);
         return core;
      }
      catch(CloneNotSupportedException ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Copy the attributes and header/footer of this report into another.
    * @param rep the report to copy to.
    * @param all true to copy the header and footer elements too.
    * @param copy true to clone the elements, false to share them.
    */
   protected void copyStyleCore(ReportSheet rep, boolean all, boolean copy) {
      StyleCore core = rep;

      core.prop = (Properties) prop.clone();
      core.formatmap = (Hashtable) formatmap.clone();
      core.presentermap = (Hashtable) presentermap.clone();
      core.queries = (Hashtable) queries.clone();
      core.parameters = (Vector) parameters.clone();
      core.runningTotals = new Vector();

      for(int i = 0; i < runningTotals.size(); i++) {
         core.runningTotals.add(((fendato.report.RunningTotal) runningTotals.get(i)).clone());
      }

      core.contexts = (Hashtable) contexts.clone();
      core.margin = margin == null ? null : new Margin(margin);
      core.cmargin = core.margin;
      core.pmargin = pmargin;
      core.headerFromEdge = headerFromEdge;
      core.footerFromEdge = footerFromEdge;
      core.locale = locale;
      core.bg = bg;
      core.bglayout = bglayout;
      core.bgsize = bgsize;
      core.horFlow = horFlow;
      core.mode = mode;
      core.loadCmd = loadCmd;
      core.initCmd = initCmd;
      core.scriptLang = scriptLang;
      core.printCmd = printCmd;
      core.pagebreakCmd = pagebreakCmd;
      core.headingMap = new Hashtable();
      core.secHeadingMap = new Hashtable();
      core.numHeadingMap = new Hashtable();
      core.secNumHeadingMap = new Hashtable();
      core.idcnt = (Hashtable) idcnt.clone();
      core.scriptEnv = null;
      core.hfFmt = null;
      core.elemHeader = new Hashtable();
      core.elemFooter = new Hashtable();
      core.headerElements = new Vector();
      core.footerElements = new Vector();
      core.firstHeader = core.firstFooter = core.evenHeader = core.evenFooter = null;
      core.oddHeader = core.oddFooter = null;

      if(all) {
         core.headerElements = copyList(headerElements, rep, copy);
         core.footerElements = copyList(footerElements, rep, copy);
         core.firstHeader = copyList(firstHeader, rep, copy);
         core.firstFooter = copyList(firstFooter, rep, copy);
         core.evenHeader = copyList(evenHeader, rep, copy);
         core.evenFooter = copyList(evenFooter, rep, copy);
         core.oddHeader = copyList(oddHeader, rep, copy);
         core.oddFooter = copyList(oddFooter, rep, copy);

         Enumeration keys = elemHeader.keys();

         while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            core.elemHeader.put(key, copyList((Vector) elemHeader.get(key), rep, copy));
         }

         keys = elemFooter.keys();

         while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            core.elemFooter.put(key, copyList((Vector) elemFooter.get(key), rep, copy));
         }
      }

      core.currHeader = core.headerElements;
      core.currFooter = core.footerElements;
   }

   private static Vector copyList(Vector list, ReportSheet rep, boolean copy) {
      if(list == null) {
         return null;
      }

      Vector nlist = new Vector();

      for(int i = 0; i < list.size(); i++) {
         Object elem = list.elementAt(i);

         if(copy && elem instanceof BaseElement) {
            elem = ((BaseElement) elem).clone();
            ((BaseElement) elem).setReport(rep);
         }

         nlist.addElement(elem);
      }

      return nlist;
   }

   // global printer margin (inches)
   protected static Margin g_pmargin = new Margin(0, 0, 0, 0);

   // current attributes new elements take
   protected int alignment = H_LEFT;
   protected double indent = 0;
   protected double[] tabStops = {0.5, 1, 1.5, 2, 2.5, 3, 3.5, 4, 4.5, 5, 5.5, 6, 6.5, 7, 7.5};
   protected int wrapping = ReportSheet.WRAP_BOTH;
   protected int spacing = 0;
   protected Font font = new StyleFont("Default", Font.PLAIN, 10);
   protected Color foreground = Color.black;
   protected Color background = null;
   protected int autosize = ReportSheet.TABLE_FIT_PAGE;
   protected int painterLayout = ReportSheet.PAINTER_BREAKABLE;
   protected Insets painterMargin = new Insets(1, 1, 1, 1);
   protected ChartDescriptor chartinfo = null;
   protected Insets padding = new Insets(1, 2, 1, 2);
   protected double tableW = 0;
   protected boolean justify = false;
   protected int textadv = 3;
   protected int sepadv = 4;
   protected int tableadv = 5;
   protected boolean tableorphan = false;
   protected boolean orphan = false;

   // page
   protected Margin margin = new Margin(1, 1, 1, 1);
   protected Margin cmargin;
   protected Margin pmargin;
   protected double headerFromEdge = 0.5;
   protected double footerFromEdge = 0.75;
   protected Object bg = null;
   protected int bglayout = 0;
   protected Dimension bgsize = null;
   protected Locale locale = null;
   protected boolean horFlow = false;
   protected int pgStart = 1;
   protected int pgTotal = 0;

   // header and footer
   protected Vector headerElements = new Vector();
   protected Vector footerElements = new Vector();
   protected Vector firstHeader = null;
   protected Vector firstFooter = null;
   protected Vector evenHeader = null;
   protected Vector evenFooter = null;
   protected Vector oddHeader = null;
   protected Vector oddFooter = null;
   protected Vector currHeader;
   protected Vector currFooter;
   protected Vector overrideHeader = null;
   protected Vector overrideFooter = null;
   protected Hashtable elemHeader = new Hashtable();
   protected Hashtable elemFooter = new Hashtable();
   protected transient HFTextFormatter hfFmt = null;

   // report data
   protected Hashtable contexts = new Hashtable();
   protected Hashtable presentermap = new Hashtable();
   protected Hashtable formatmap = new Hashtable();
   protected Properties prop = new Properties();
   protected Hashtable queries = new Hashtable();
   protected Vector parameters = new Vector();
   protected Vector runningTotals = new Vector();
   protected Hashtable headingMap = new Hashtable();
   protected Hashtable secHeadingMap = new Hashtable();
   protected Hashtable numHeadingMap = new Hashtable();
   protected Hashtable secNumHeadingMap = new Hashtable();
   protected transient WeakReference parentElem = null;

   // scripts
   protected String pagebreakCmd = null;
   protected String printCmd = null;
   protected String loadCmd = null;
   protected String initCmd = null;
   protected transient Object pagebreakScript = null;
   protected transient Object printScript = null;
   protected transient Object loadScript = null;
   protected transient Object initScript = null;

   // print state
   /**
    * Print position inside the current print box.
    */
   public Position printHead = new Position(0, 0);
   /**
    * The area being printed on the page.
    */
   public Rectangle printBox = null;
   /**
    * The bounds of the whole flow area of the page.
    */
   public Rectangle pageBox = null;
   /**
    * The flow frames of the current page.
    */
   public Rectangle[] frames = null;
   /**
    * The flow frames of the next page when its layout differs.
    */
   public Rectangle[] npframes = null;
   /**
    * Index of the current frame.
    */
   public int currFrame = 0;
   /**
    * Index of the next element to print.
    */
   public int current = 0;
   protected float lineH = 0;
   protected float advanceLine = 0;
   protected Position lastHead = null;
   protected Position anchor = null;
   protected PageLayout pglayout = null;
   protected PageLayout nplayout = null;
   protected Integer nextOrient = null;
   protected boolean rewinded = false;

   private int mode = RUN_MODE;
   private boolean printMode = false;
   private int status = 0;
   private transient VariableTable vars = null;
   private boolean subreport = false;
   private transient int compcnt = 0;
   private transient ReportScriptEnv scriptEnv = null;
   private int scriptLang = 1;
   private Hashtable idcnt = new Hashtable();
   private int[] headingNumbers = new int[20];
   private int[] savedNumbers = null;
}
