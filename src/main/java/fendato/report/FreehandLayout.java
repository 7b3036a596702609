package fendato.report;

import fendato.report.internal.Util;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Defines layout for freehand tables as a set of regions, each keyed by a
 * row data path of the table.
 */
public class FreehandLayout implements Serializable, Cloneable, XMLSerializable {
    /**
     * Bind the cell to its text in the original table.
     */
    public static final int BIND_TEXT = 1;

    /**
     * Bind the cell to a column. The bind value is the column name.
     */
    public static final int BIND_COLUMN = 2;

    /**
     * Bind the cell to a formula. The bind value is the formula name defined
     * in the formula dictionary.
     */
    public static final int BIND_FORMULA = 3;

    /**
     * Layout all regions identical to the outer most region.
     */
    public static final int LAYOUT_IDENTICAL = 1;

    /**
     * Layout all regions with only the outer header region.
     */
    public static final int LAYOUT_HEADER = 2;

    /**
     * Layout table as it was defined in the layout designer.
     */
    public static final int LAYOUT_ALL = 3;

    public FreehandLayout() {
    }

    /**
     * Create from a table lens.
     */
    public FreehandLayout(TableLens table) {
        // The column count must be set first, because the regions created by updateRegions size
        // their cell arrays from it.
        setColCount(table.getColCount());
        updateRegions(table);
    }

    /**
     * Update regions based on a table lens. Missing regions are added, but
     * empty regions are not removed.
     */
    public synchronized void updateRegions(TableLens table) {
        table.moreRows(0);
        TableDataDescriptor desc = table.getDescriptor();

        // crosstab?
        if(desc.getType() == 16) {
            // The type is set even when the region below already exists, and no per-row regions
            // are built on this path.
            layoutType = FreehandLayout.LAYOUT_HEADER;
            TableDataPath path = new TableDataPath(-1, TableDataPath.HEADER);

            if(regions.get(path) == null) {
                Region region = new Region();
                region.setRowCount(table.getHeaderRowCount());

                // Stops at the header count or at the first row the lens lacks. Each header row i
                // is bound to level i, and rows beyond the lens keep -1.
                for(int i = 0; table.moreRows(i) && i < table.getHeaderRowCount(); i++) {
                    region.setRowBinding(i, i);
                }

                addRegion(path, region);
            }

            return;
        }

        // top-level headers
        String[] headers = new String[table.getColCount()];

        table.moreRows(0);

        for(int i = 0; i < headers.length; i++) {
            Object header = Util.getHeader(table, i);

            if(header != null)
                headers[i] = header.toString();
        }

        // Only the first row seen for a data path creates a region. Paths that already have a
        // region are left untouched, so calling this again only adds regions.
        for(int i = 0; table.moreRows(i); i++) {
            TableDataPath path = desc.getRowDataPath(i);

            if(path == null || regions.get(path) != null)
                continue;

            Region region = new Region();
            region.setRowCount(1);

            // Only columns inside both the header array and ncol are bound, so a layout with fewer
            // columns than the lens ignores the extra ones.
            for(int j = 0; j < headers.length && j < ncol; j++) {
                // Null cells get no binding unless the descriptor type is 1.
                if(table.getObject(i, j) != null || desc.getType() == 1) {
                    region.setCellBinding(0, j, new CellBinding(FreehandLayout.BIND_COLUMN, headers[j]));
                }
            }

            addRegion(path, region);
        }
    }

    /**
     * Get the layout type.
     */
    public int getType() {
        return layoutType;
    }

    /**
     * Set the layout type.
     */
    public void setType(int type) {
        this.layoutType = type;
    }

    /**
     * Clear all data.
     */
    public synchronized void clear() {
        ncol = 0;
        layoutType = LAYOUT_IDENTICAL;
        regions.clear();
    }

    /**
     * Remove all the empty regions.
     */
    public synchronized void removeEmptyRegions() {
        // Only regions with zero rows are removed; a region whose rows hold no bindings stays.
        Enumeration keys = regions.keys();

        while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Region region = (Region) regions.get(key);

            if(region.getRowCount() == 0)
                regions.remove(key);
        }
    }

    /**
     * Get the column count.
     */
    public int getColCount() {
        return ncol;
    }

    /**
     * Set the column count.
     */
    public synchronized void setColCount(int ncol) {
        // Every region is resized to the new count, and spans that would run past the last column
        // are shortened.
        this.ncol = ncol;

        for(Enumeration e = regions.elements(); e.hasMoreElements();) {
            ((Region) e.nextElement()).syncSize();
        }
    }

    /**
     * Insert a new column to the layout.
     */
    public synchronized void insertColumn(int col) {
        Enumeration e = regions.elements();
        // Each region shifts its cells right from col and widens the spans that cross it.
        ncol++;

        while(e.hasMoreElements()) {
            ((Region) e.nextElement()).insertColumn(col);
        }
    }

    /**
     * Remove a column to the layout.
     */
    public synchronized void removeColumn(int col) {
        Enumeration e = regions.elements();
        ncol--;

        while(e.hasMoreElements()) {
            ((Region) e.nextElement()).removeColumn(col);
        }
    }

    /**
     * Get the enumeration of data paths for all regions.
     */
    public Enumeration getRegionDataPaths() {
        return regions.keys();
    }

    /**
     * Get the number of regions.
     */
    public int getRegionCount() {
        return regions.size();
    }

    /**
     * Add a region.
     */
    public synchronized void addRegion(TableDataPath path, Region region) {
        // Region keys must be row paths; other kinds are rejected before anything is stored.
        if(!path.isRow()) {
            throw new RuntimeException("Only row data path supported in table layout: " + path);
        }

        // row number is not important for row data path, so normalize to 0
        // to avoid problems like duplicated region because row number changed
        if(path.getIndex() != 0) {
            path = new TableDataPath(path.getLevel(), path.getType());
        }

        regions.put(path, region);
    }

    /**
     * Get region for a data path.
     */
    public Region getRegion(TableDataPath path) {
        // Normalized the same way as in addRegion, so a path with any row index finds the stored
        // region.
        if(path.getIndex() != 0) {
            path = new TableDataPath(path.getLevel(), path.getType());
        }

        return (Region) regions.get(path);
    }

    /**
     * Remove region on a data path.
     */
    public synchronized void removeRegion(TableDataPath path) {
        // Normalized as in addRegion so the stored key is matched.
        if(path.getIndex() != 0) {
            path = new TableDataPath(path.getLevel(), path.getType());
        }

        regions.remove(path);
    }

    /**
     * Get an enumeration of regions.
     */
    public Enumeration getRegions() {
        return regions.elements();
    }

    /**
     * Write this object to a PrintWriter as XML text.
     * @param writer writer
     */
    public void writeXML(PrintWriter writer) {
        writer.println("<freehandLayout columns=\"" + ncol + "\"" +
                       " type=\"" + layoutType + "\">");

        // Writes one layoutRegion per entry, path first and then region, in the order parseXML
        // reads them.
        for(Enumeration e = getRegionDataPaths(); e.hasMoreElements();) {
            TableDataPath path = (TableDataPath) e.nextElement();
            Region region = getRegion(path);

            writer.println("<layoutRegion>");
            path.writeXML(writer);
            region.writeXML(writer);
            writer.println("</layoutRegion>");
        }

        writer.println("</freehandLayout>");
    }

    /**
     * Parse and load the xml element.
     * @param elem xml element contains all information.
     */
    public void parseXML(Element elem) throws Exception {
        // Columns are applied before any region is parsed, because Region.parseXML sizes its cell
        // arrays from this layout's column count.
        String ncol = Tool.getAttribute(elem, "columns");

        if(ncol != null)
            setColCount(Integer.parseInt(ncol));

        String type = Tool.getAttribute(elem, "type");

        if(type != null)
            setType(Integer.parseInt(type));

        // Regions go through addRegion, so paths are normalized and a later duplicate path
        // replaces an earlier one.
        NodeList nl = Tool.getChildNodesByTagName(elem, "layoutRegion");

        for(int i = 0; nl != null && i < nl.getLength(); i++) {
            Element item = (Element) nl.item(i);

            Element pathElem = Tool.getChildNodeByTagName(item, "tableDataPath");
            Element regionElem = Tool.getChildNodeByTagName(item, "region");
            TableDataPath path = new TableDataPath();
            Region region = new Region();

            path.parseXML(pathElem);
            region.parseXML(regionElem);

            addRegion(path, region);
        }
    }

    /**
     * Clone this object.
     */
    public synchronized Object clone() {
        try {
            FreehandLayout obj = (FreehandLayout) super.clone();

            // Each region is an inner object that reads ncol from its enclosing layout, so it is
            // recreated under the clone. Sharing it would tie the clone's regions to the
            // original's column count and lock. Path keys are shared.
            obj.regions = new Hashtable();

            // Pairs each path with its region by walking keys() and elements() in step, which
            // relies on both enumerating the table in the same order.
            for(Enumeration ke = regions.keys(), ve = regions.elements(); ke.hasMoreElements();) {
                TableDataPath path = (TableDataPath) ke.nextElement();
                Region region = (Region) ve.nextElement();

                obj.regions.put(path, region.clone(obj));
            }

            return obj;
        }
        catch(Exception e) {
            // On failure the error is logged and null is returned instead of throwing.
            ReportLog.print(e, ReportLog.ERROR);
            return null;
        }
    }

    /**
     * Cell binding.
     */
    public static class CellBinding implements Serializable, Cloneable, XMLSerializable {
        public CellBinding() {
        }

        /**
         * Create a cell binding.
         */
        public CellBinding(int type, String value) {
            this.type = type;
            this.value = value;
        }

        /**
         * Get the binding type.
         */
        public int getType() {
            return type;
        }

        /**
         * Set the binding type.
         */
        public void setType(int type) {
            this.type = type;
        }

        /**
         * Get the name of the thing we're binding to.
         */
        public String getValue() {
            return value;
        }

        /**
         * Set the name of the thing we're binding to.
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Write this object to a PrintWriter as XML text.
         * @param writer writer
         */
        public void writeXML(PrintWriter writer) {
            writer.println("<cellBinding type=\"" + type + "\">");

            // A null value writes no value element, and parseXML then leaves value null.
            if(value != null)
                writer.println("<value><![CDATA[" + value + "]]></value>");

            writer.println("</cellBinding>");
        }

        /**
         * Parse and load the xml element.
         * @param elem xml element contains all information.
         */
        public void parseXML(Element elem) throws Exception {
            String type = Tool.getAttribute(elem, "type");

            if(type != null)
                this.type = Integer.parseInt(type);

            Element item = Tool.getChildNodeByTagName(elem, "value");

            if(item != null)
                this.value = Tool.getValue(item);
        }

        /**
         * Clone this object.
         */
        public Object clone() {
            try {
                return (CellBinding) super.clone();
            }
            catch(Exception e) {
                ReportLog.print(e, ReportLog.ERROR);
                return null;
            }
        }

        /**
         * Check if equals to another cell binding.
         */
        public boolean equals(Object obj) {
            try {
                CellBinding region = (CellBinding) obj;
                // A null or non-CellBinding argument ends in the caught exception and yields
                // false.
                return region.type == type && Tool.equals(region.value, value);
            }
            catch(Exception e) {
                return false;
            }
        }

        public int hashCode() {
            // Built from the same two fields that equals compares, so equal bindings hash alike.
            return type + (value != null ? value.hashCode() : 0);
        }

        /**
         * Get string representation.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer("CellBinding[");

            // An unknown type prints only its value.
            switch(type) {
            case BIND_TEXT:
                buf.append("text");
                break;
            case BIND_COLUMN:
                buf.append("column");
                break;
            case BIND_FORMULA:
                buf.append("formula");
                break;
            }

            if(value != null) {
                buf.append(", " + value);
            }

            buf.append("]");

            return buf.toString();
        }

        /**
         * A new binding defaults to BIND_TEXT with no value.
         */
        private int type = BIND_TEXT;
        private String value;
    }

    /**
     * Layout region. Use width and height to indicate column and row span
     * for the top most left cell. The rest of the cells covered by the
     * spanned cell have no values.
     */
    public class Region implements Serializable, Cloneable, XMLSerializable {
        /**
         * Get number of rows in region.
         */
        public int getRowCount() {
            return nrow;
        }

        /**
         * Set number of rows.
         */
        public void setRowCount(int nrow) {
            // All region changes lock the enclosing layout, so a layout and its regions share one
            // monitor.
            synchronized(FreehandLayout.this) {
                this.nrow = nrow;
                syncSize();
            }
        }

        /**
         * Get height of the row.
         */
        public int getRowHeight(int r) {
            return rowHeights[r];
        }

        /**
         * Set height of the row.
         */
        public void setRowHeight(int r, int height) {
            rowHeights[r] = height;
        }

        /**
         * Get row binding, return -1 if row is not bound to table.
         */
        public int getRowBinding(int r) {
            return rowBinding[r];
        }

        /**
         * Set row binding.
         */
        public void setRowBinding(int r, int level) {
            rowBinding[r] = level;
        }

        /**
         * Get row and column span.
         */
        public Dimension getSpan(int r, int c) {
            return spans[r][c];
        }

        /**
         * Set row and column span.
         */
        public void setSpan(int r, int c, Dimension span) {
            synchronized(FreehandLayout.this) {
                // Clamps the span to the grid from (r, c), then merges any stored span it
                // overlaps: the new span grows to cover it and the old anchor is cleared. The
                // caller's Dimension is modified and stored as is. At c=3 with 5 columns, a width
                // of 4 becomes 2.
                if(span != null) {
                    // check if new span overlaps with the existing spans
                    // a larger span covers a smaller one, so the original
                    // span can be overwritten
                    span.width = Math.min(span.width, ncol - c);
                    span.height = Math.min(span.height, nrow - r);

                    Rectangle newrect = new Rectangle(c, r, span.width, span.height);

                    for(int i = 0; i < spans.length; i++) {
                        for(int j = 0; j < spans[i].length; j++) {
                            if(spans[i][j] != null) {
                                // check intersection
                                Rectangle oldrect = new Rectangle(j, i,
                                                                  spans[i][j].width,
                                                                  spans[i][j].height);

                                // Example: a stored 2x2 span at (0,0) and a new 2x2 span at (1,1)
                                // overlap. Height becomes 2+1-0=3 and width 2+1-0=3, and the
                                // merged 3x3 span is stored at (0,0).
                                if(newrect.intersects(oldrect)) {
                                    // expand new span to accommodate old span
                                    if(i < r) {
                                        span.height = Math.max(span.height + r - i, spans[i][j].height);
                                        r = i;
                                    }
                                    else {
                                        span.height = Math.max(span.height, i - r + spans[i][j].height);
                                    }

                                    if(j < c) {
                                        span.width = Math.max(span.width + c - j, spans[i][j].width);
                                        c = j;
                                    }
                                    else {
                                        span.width = Math.max(span.width, j - c + spans[i][j].width);
                                    }

                                    spans[i][j] = null;
                                }
                            }
                        }
                    }

                    // A 1x1 span covers only its own cell, so it is stored as null, meaning no
                    // span.
                    if(span.width == 1 && span.height == 1) {
                        span = null;
                    }
                }

                spans[r][c] = span;
            }
        }

        /**
         * Get cell binding.
         */
        public CellBinding getCellBinding(int r, int c) {
            return bindings[r][c];
        }

        /**
         * Set cell binding.
         */
        public void setCellBinding(int r, int c, CellBinding binding) {
            synchronized(FreehandLayout.this) {
                bindings[r][c] = binding;
            }
        }

        /**
         * Insert column to the region and adjust span and bindings.
         */
        private void insertColumn(int col) {
            synchronized(FreehandLayout.this) {
                // Runs before the arrays shift, so span indices still refer to the old layout.
                adjustSpan(-1, col, 0, 1); // inc span width

                FreehandLayout.insertColumn(spans, col);
                FreehandLayout.insertColumn(bindings, col);
            }
        }

        /**
         * Remove column from the region and adjust span and bindings.
         */
        private void removeColumn(int col) {
            synchronized(FreehandLayout.this) {
                adjustSpan(-1, col, 0, -1); // dec span width
                FreehandLayout.removeColumn(spans, col);
                FreehandLayout.removeColumn(bindings, col);
            }
        }

        /**
         * Insert a row of cells.
         */
        public void insertRow(int row) {
            synchronized(FreehandLayout.this) {
                adjustSpan(row, -1, 1, 0); // inc span height

                nrow++;
                // The new row's height and binding are -1, and its cells are empty.
                rowHeights = FreehandLayout.insertRow(rowHeights, row);
                rowBinding = FreehandLayout.insertRow(rowBinding, row);
                spans = (Dimension[][]) FreehandLayout.insertRow(spans, row);
                bindings = (CellBinding[][]) FreehandLayout.insertRow(bindings, row);
                syncSize();
            }
        }

        /**
         * Remove a row of cells.
         */
        public void removeRow(int row) {
            synchronized(FreehandLayout.this) {
                // Spans anchored on the removed row are dropped with that row, not shrunk.
                adjustSpan(row, -1, -1, 0); // dec span height

                nrow--;
                rowHeights = FreehandLayout.removeRow(rowHeights, row);
                rowBinding = FreehandLayout.removeRow(rowBinding, row);
                spans = (Dimension[][]) FreehandLayout.removeRow(spans, row);
                bindings = (CellBinding[][]) FreehandLayout.removeRow(bindings, row);
            }
        }

        /**
         * Find the cell span containing the specified cell.
         * @param r row of the cell.
         * @param c column of the cell.
         * @return the span of the cell, with x, y adjusted to the relative
         * position of the cell within the span, or null if the cell is not
         * in any span.
         */
        public Rectangle findSpan(int r, int c) {
            // Scans every anchor, and the first span containing the cell wins.
            for(int i = 0; i < spans.length; i++) {
                for(int j = 0; j < spans[i].length; j++) {
                    if(spans[i][j] == null) {
                        continue;
                    }

                    Rectangle span = new Rectangle(j, i,
                                                   spans[i][j].width,
                                                   spans[i][j].height);

                    // Example: a span 3 wide and 2 high anchored at row 1, column 2 contains cell
                    // (2, 3). The result is (-1, -1, 2, 1): the offset to the anchor, then the
                    // columns and rows left from this cell.
                    if(span.contains(new Point(c, r))) {
                        return new Rectangle(j - c, i - r,
                                             span.width - c + j,
                                             span.height - r + i);
                    }
                }
            }

            return null;
        }

        /**
         * Sync region to new size.
         */
        private void syncSize() {
            synchronized(FreehandLayout.this) {
                // New rows get -1 heights and bindings, and new cells are null.
                rowHeights = FreehandLayout.toSize(rowHeights, nrow);
                rowBinding = FreehandLayout.toSize(rowBinding, nrow);
                spans = (Dimension[][]) FreehandLayout.toSize(spans, nrow, ncol);
                bindings = (CellBinding[][]) FreehandLayout.toSize(bindings, nrow, ncol);

                // adjust spans
                for(int i = 0; i < spans.length; i++) {
                    // Spans are cut back to the new grid. A span of width 4 at column 3 becomes 2
                    // when ncol drops to 5.
                    for(int j = 0; j < spans[i].length; j++) {
                        if(spans[i][j] != null) {
                            spans[i][j].width = Math.min(spans[i][j].width, ncol - j);
                            spans[i][j].height = Math.min(spans[i][j].height, nrow - i);
                        }
                    }
                }
            }
        }

        /**
         * Adjust the spans covering a row or a column when that row or
         * column is inserted or removed.
         * @param row row location.
         * @param col column location.
         * @param deltaY the adjustment of spanY when a row is inserted or removed.
         * @param deltaX the adjustment of spanX when a column is inserted or removed.
         */
        private void adjustSpan(int row, int col, int deltaY, int deltaX) {
            for(int i = 0; i < spans.length; i++) {
                for(int j = 0; j < spans[i].length; j++) {
                    if(spans[i][j] == null) {
                        continue;
                    }

                    // The range skips the anchor row or column, so only a change strictly inside a
                    // span resizes it. Example: a span at column 2 of width 3 covers columns 2..4
                    // and its range is columns 3..4. Inserting at 3 or 4 widens it to 4, while
                    // inserting at 2 leaves the width and the whole span shifts right.
                    Rectangle range = new Rectangle(j + Math.abs(deltaX), i + Math.abs(deltaY),
                                                   spans[i][j].width - Math.abs(deltaX),
                                                    spans[i][j].height - Math.abs(deltaY));
                    Point loc = new Point(col, row);
                    // For a row change the point takes the span's own column, and for a column
                    // change its own row, so only the changing axis is tested.
                    if(col < 0) {
                        loc.x = j;
                    }
                    else if(row < 0) {
                        loc.y = i;
                    }

                    if(range.contains(loc)) {
                        spans[i][j].width += deltaX;
                        spans[i][j].height += deltaY;
                    }
                }
            }
        }

        /**
         * Write this object to a PrintWriter as XML text.
         * @param writer writer
         */
        public void writeXML(PrintWriter writer) {
            // Every row writes its height and binding; only cells with a span or a binding are
            // written.
            writer.println("<region rows=\"" + nrow + "\">");

            for(int i = 0; i < nrow; i++) {
                writer.println("<rowHeight row=\"" + i + "\" " +
                               "height=\"" + rowHeights[i] + "\"/>");
                writer.println("<rowBinding row=\"" + i + "\" " +
                               "binding=\"" + rowBinding[i] + "\"/>");

                for(int j = 0; j < ncol; j++) {
                    if(spans[i][j] != null || bindings[i][j] != null) {
                        writer.println("<cell row=\"" + i + "\" column=\"" + j + "\">");

                        if(spans[i][j] != null) {
                            writer.println("<span width=\"" + spans[i][j].width + "\" " +
                                           "height=\"" + spans[i][j].height + "\"/>");
                        }

                        if(bindings[i][j] != null)
                            bindings[i][j].writeXML(writer);

                        writer.println("</cell>");
                    }
                }
            }

            writer.println("</region>");
        }

        /**
         * Parse and load the xml element.
         * @param elem xml element contains all information.
         */
        public void parseXML(Element elem) throws Exception {
            String nrow = Tool.getAttribute(elem, "rows");

            // setRowCount sizes the arrays from the enclosing layout's current column count, so
            // that count must already be set.
            if(nrow != null)
                setRowCount(Integer.parseInt(nrow));

            NodeList nl = Tool.getChildNodesByTagName(elem, "cell");

            for(int i = 0; nl != null && i < nl.getLength(); i++) {
                Element item = (Element) nl.item(i);
                int row = Integer.parseInt(Tool.getAttribute(item, "row"));
                int col = Integer.parseInt(Tool.getAttribute(item, "column"));

                // Cells outside the sized grid are skipped rather than treated as an error.
                if(row < 0 || row >= spans.length || col < 0 ||
                   col >= spans[row].length || col >= bindings[row].length)
                {
                    continue;
                }

                Element spanElem = Tool.getChildNodeByTagName(item, "span");
                Element bindingElem = Tool.getChildNodeByTagName(item, "cellBinding");

                if(spanElem != null) {
                    String width = Tool.getAttribute(spanElem, "width");
                    String height = Tool.getAttribute(spanElem, "height");
                    Dimension span = new Dimension(Integer.parseInt(width),
                                                   Integer.parseInt(height));

                    // Goes through setSpan, so parsed spans are clamped and merged the same way as
                    // on any edit.
                    setSpan(row, col, span);
                }

                if(bindingElem != null) {
                    CellBinding binding = new CellBinding();

                    binding.parseXML(bindingElem);
                    setCellBinding(row, col, binding);
                }
            }

            nl = Tool.getChildNodesByTagName(elem, "rowHeight");

            // Heights are applied in document order. Entries beyond the row count are ignored.
            for(int i = 0; nl != null && i < nl.getLength() && i < rowHeights.length; i++) {
                Element item = (Element) nl.item(i);
                // the row attribute is only validated, rows are read in order
                Integer.parseInt(Tool.getAttribute(item, "row"));
                int height = Integer.parseInt(Tool.getAttribute(item, "height"));

                rowHeights[i] = height;
            }

            nl = Tool.getChildNodesByTagName(elem, "rowBinding");

            for(int i = 0; nl != null && i < nl.getLength() && i < rowBinding.length; i++) {
                Element item = (Element) nl.item(i);
                // the row attribute is only validated, rows are read in order
                Integer.parseInt(Tool.getAttribute(item, "row"));
                int level = Integer.parseInt(Tool.getAttribute(item, "binding"));

                rowBinding[i] = level;
            }
        }

        /**
         * Clone this object.
         */
        public Object clone() {
            return clone(FreehandLayout.this);
        }

        /**
         * Clone this object.
         */
        public Object clone(FreehandLayout parent) {
            try {
                synchronized(FreehandLayout.this) {
                    // The copy is created as an inner object of parent, so afterwards it reads
                    // parent's column count.
                    Region obj = parent.new Region();

                    obj.nrow = this.nrow;

                    obj.rowHeights = this.rowHeights.clone();
                    obj.rowBinding = this.rowBinding.clone();
                    obj.spans = this.spans.clone();
                    obj.bindings = this.bindings.clone();

                    for(int i = 0; i < spans.length; i++) {
                        obj.spans[i] = this.spans[i].clone();
                        obj.bindings[i] = this.bindings[i].clone();

                        // Copies each Dimension and CellBinding so edits to the clone leave this
                        // region untouched.
                        for(int j = 0; j < ncol; j++) {
                            if(this.spans[i][j] != null) {
                                obj.spans[i][j] = (Dimension) this.spans[i][j].clone();
                            }

                            if(this.bindings[i][j] != null) {
                                obj.bindings[i][j] = (CellBinding) this.bindings[i][j].clone();
                            }
                        }
                    }

                    return obj;
                }
            }
            catch(Exception e) {
                ReportLog.print(e, ReportLog.ERROR);
                return null;
            }
        }

        /**
         * syncSize keeps rowHeights and rowBinding at nrow entries and spans and bindings at nrow
         * by ncol. A Dimension is held only at the top-left cell of a span.
         */
        private int nrow = 0;
        private int[] rowHeights = new int[0];
        private int[] rowBinding = new int[0];
        private Dimension[][] spans = new Dimension[0][];
        private CellBinding[][] bindings = new CellBinding[0][];
    }

    /**
     * Sync array length.
     */
    private static int[] toSize(int[] arr, int size) {
        // Example: [5, 7] resized to 4 gives [5, 7, -1, -1], and resized to 1 gives [5].
        if(arr.length != size) {
            int[] newarr = new int[size];
            System.arraycopy(arr, 0, newarr, 0, Math.min(arr.length, size));

            if(newarr.length > arr.length) {
                for(int i = arr.length; i < newarr.length; i++) {
                    newarr[i] = -1;
                }
            }

            arr = newarr;
        }

        return arr;
    }

    /**
     * Insert a row.
     */
    private static int[] insertRow(int[] arr, int row) {
        // row must be within 0..length. Inserting at 1 in [5, 7] gives [5, -1, 7].
        int[] newarr = new int[arr.length + 1];
        newarr[row] = -1;
        System.arraycopy(arr, 0, newarr, 0, row);
        System.arraycopy(arr, row, newarr, row + 1, arr.length - row);
        return newarr;
    }

    /**
     * Remove a row.
     */
    private static int[] removeRow(int[] arr, int row) {
        // row must be within 0..length-1. Removing 0 from [5, 7] gives [7].
        int[] newarr = new int[arr.length - 1];
        System.arraycopy(arr, 0, newarr, 0, row);
        System.arraycopy(arr, row + 1, newarr, row, arr.length - row - 1);
        return newarr;
    }

    /**
     * Sync array length.
     */
    private static Object[][] toSize(Object[][] arr, int size1, int size2) {
        // Only the first row's length is checked, since every grid built here is rectangular. An
        // unchanged size returns the same array.
        if(arr.length == size1 && (arr.length <= 0 || arr[0].length == size2)) {
            return arr;
        }

        // The new array keeps the element class of the old one, so callers can cast the result
        // back to Dimension[][] or CellBinding[][].
        Object[][] newarr = (Object[][]) Array.newInstance(getItemComponentType(arr), size1, size2);

        for(int i = 0; i < Math.min(newarr.length, arr.length); i++) {
            System.arraycopy(arr[i], 0, newarr[i], 0, Math.min(arr[i].length, newarr[i].length));
        }

        return newarr;
    }

    /**
     * Insert a column.
     */
    private static void insertColumn(Object[][] arr, int col) {
        for(int i = 0; i < arr.length; i++) {
            // Rows are replaced in place, so the caller's outer array is kept. The new column slot
            // is null.
            Object[] tmp = (Object[]) Array.newInstance(getItemComponentType(arr), arr[i].length + 1);
            System.arraycopy(arr[i], 0, tmp, 0, col);
            System.arraycopy(arr[i], col, tmp, col + 1, arr[i].length - col);
            arr[i] = tmp;
        }
    }

    /**
     * Remove a column from array. 
     */
    private static void removeColumn(Object[][] arr, int col) {
        for(int i = 0; i < arr.length; i++) {
            Object[] tmp = (Object[]) Array.newInstance(getItemComponentType(arr), arr[i].length - 1);
            System.arraycopy(arr[i], 0, tmp, 0, col);
            System.arraycopy(arr[i], col + 1, tmp, col, arr[i].length - col - 1);
            arr[i] = tmp;
        }
    }

    /**
     * Insert a row.
     */
    private static Object[][] insertRow(Object[][] arr, int row) {
        // The column count is read from row 0, or is 0 when arr has no rows.
        int cols = arr.length > 0 ? arr[0].length : 0;
        Object[][] newarr = (Object[][]) Array.newInstance(getItemComponentType(arr),
                arr.length + 1, cols);
        System.arraycopy(arr, 0, newarr, 0, row);
        System.arraycopy(arr, row, newarr, row + 1, arr.length - row);
        newarr[row] = (Object[]) Array.newInstance(getItemComponentType(arr), cols);
        return newarr;
    }

    /**
     * Remove a row.
     */
    private static Object[][] removeRow(Object[][] arr, int row) {
        // The column count is read from row 0, so arr must have at least one row.
        Object[][] newarr = (Object[][]) Array.newInstance(getItemComponentType(arr),
                arr.length - 1, arr[0].length);
        System.arraycopy(arr, 0, newarr, 0, row);
        System.arraycopy(arr, row + 1, newarr, row, arr.length - row - 1);
        return newarr;
    }

    /**
     * Get the class of item in array.
     */
    private static Class getItemComponentType(Object arr) {
        // Strips every array level, so Dimension[][] yields Dimension.
        Class cls = arr.getClass();

        while(cls.isArray()) {
            cls = cls.getComponentType();
        }

        return cls;
    }

    /**
     * Get string representation.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("FreehandLayout[");

        switch(layoutType) {
        case LAYOUT_IDENTICAL:
            buf.append("identical,");
            break;
        case LAYOUT_HEADER:
            buf.append("header,");
            break;
        case LAYOUT_ALL:
            buf.append("all,");
            break;
        }

        for(Enumeration ke = regions.keys(), ve = regions.elements(); ke.hasMoreElements();) {
            TableDataPath path = (TableDataPath) ke.nextElement();
            Region region = (Region) ve.nextElement();

            buf.append("[" + path + "->" + region.getRowCount() + "] ");
        }

        buf.append("]");

        return buf.toString();
    }

    /**
     * Keys are row data paths normalized to index 0 by addRegion. A Hashtable gives no fixed
     * order, so regions are written and listed in no set sequence.
     */
    private int ncol = 0;
    private int layoutType = LAYOUT_IDENTICAL;
    private Hashtable regions = new Hashtable();
}
