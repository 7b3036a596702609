package fendato.sree;

import fendato.util.Tool;

import java.io.Serializable;

/**
 * URL parameter for page.
 */
public class PageLocation implements java.io.Serializable, Cloneable {
    /* BODY: non-repeated part in the report */
    public static final int BODY = 0;
    /* HEADER: repeated part in page header */
    public static final int HEADER = 1;
    /* FOOTER: repeated part in page footer */
    public static final int FOOTER = 2;

    /**
     * Create an empty page location.
     */
    public PageLocation() {
        // Paintable and row are both -1, and region and y are 0.
        this(0, -1, -1, 0, 0);
    }

    /**
     * Create a page location with page index at the top of page.
     */
    public PageLocation(int page) {
        // Row 0 means the top of the page. Paintable -1 means no favored paintable.
        this(page, -1, 0, 0, 0);
    }

    /**
     * Create a page location.
     * @param page the page index.
     * @param paintable the paintable index locating right before the page.
     */
    public PageLocation(int page, int paintable) {
        // Row -1 means no row is given. Only the page and paintable locate it.
        this(page, paintable, -1, 0, 0);
    }

    /**
     * Create a page location.
     * @param page the page index.
     * @param paintable the paintable index locating right before the page.
     * @param row the row within the page.
     * @param region the page region.
     * @param y the location within the row.
     */
    public PageLocation(int page, int paintable, int row, int region, int y) {
        this.page = page;
        this.paintable = paintable;
        this.row = row;
        this.region = region;
        this.y = y;
    }

    /**
     * Get the page index.
     * @return the page index, starting from zero.
     */
    public int getPageIndex() {
        return page;
    }

    /**
     * Set the page.
     * @param page the specified page index.
     */
    public void setPageIndex(int page) {
        this.page = page;
    }

    /**
     * Get the favored paintable index for page.
     */
    public int getPaintableIndex() {
        return paintable;
    }

    /**
     * Set the favored paintable index.
     */
    public void setPaintableIndex(int paintable) {
        this.paintable = paintable;
    }

    /**
     * Get the row.
     */
    public int getRow() {
        return row;
    }

    /**
     * Set the row.
     */
    public void setRow(int row) {
        this.row = row;
    }

    /**
     * Get the location y in the row.
     */
    public int getY() {
        return y;
    }

    /**
     * Set the location y.
     */
    public void setY(int y) {
        this.y = y;
    }

    /**
     * Get the page description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the page description.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Check if the location is in a section row.
     */
    public boolean isInSection() {
        return inSection;
    }

    /**
     * Set whether the location is in a section row.
     * @param inSection true if in section row; false if not.
     */
    public void setInSection(boolean inSection) {
        this.inSection = inSection;
    }

    /**
     * Check if the location is in a table row.
     */
    public boolean isInTable() {
        return inTable;
    }

    /**
     * Set whether the location is inside a table row.
     * @param inTable true if in table row; false if not.
     */
    public void setInTable(boolean inTable) {
        this.inTable = inTable;
    }

    /**
     * Get the page region.
     */
    public int getPageRegion() {
        return region;
    }

    /**
     * Set the page region.
     */
    public void setPageRegion(int region) {
        this.region = region;
    }

    /**
     * Get the parameter string for the location.
     *
     * @return the url string version of the location.
     */
    public String getURLString() {
        // Format is page~paintable~row~region~y. For example, (2, 5, 3, 1, 40) gives "2~5~3~1~40".
        // Description, inSection and inTable are not written, so they are lost when the string is
        // parsed back.
        return page + "~" + paintable + "~" + row + "~" + region + "~" + y;
    }

    /**
     * Parse a page location.
     *
     * @param str the parameter string.
     * @return the page location.
     * @exception NumberFormatException if the string is incorrectly formatted.
     */
    public static PageLocation parseURLString(String str)
        throws NumberFormatException {
        // The first three fields are required. Fewer fields end in an array index exception, not a
        // NumberFormatException.
        String[] arr = Tool.split(str, '~');
        int page = Integer.parseInt(arr[0]);
        int paintable = Integer.parseInt(arr[1]);
        int row = Integer.parseInt(arr[2]);
        // Region and y are optional, and both default to 0. For example, "2~5~3" parses to page 2,
        // paintable 5, row 3, region 0 (BODY), y 0.
        int region = 3 < arr.length ? Integer.parseInt(arr[3]) : 0;
        int y = 4 < arr.length ? Integer.parseInt(arr[4]) : 0;

        return new PageLocation(page, paintable, row, region, y);
    }

    /**
     * Get this page information as a string.
     *
     * @return readable string for the page information.
     */
    public String toString() {
        return "[" + page + " at " + paintable + " " + row + " " + region +
            " " + y + "]";
    }

    /**
     * Clone this object.
     */
    public Object clone() {
        try {
            // A field-by-field copy is enough because every field is a primitive or a String.
            return super.clone();
        }
        catch(Exception ex) {
           // The class is Cloneable, so super.clone() does not throw here. If it ever did, the
           // error would be logged and null returned.
           SreeLog.print(ex, SreeLog.ERROR);
           return null;
        }
    }

    private String description;
    private int page;
    private int paintable;
    private int row;
    private int y;
    private boolean inSection = false;
    private boolean inTable = false;
    /**
     * 0 is BODY.
     */
    private int region = 0;
}
