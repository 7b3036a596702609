package fendato.report;

/**
 * Constants shared by the report engine: line styles, alignments, font
 * styles, page orientation and element layout options.
 */
public interface StyleConstants {
   /**
    * No border.
    */
   public static final int NO_BORDER = 0;
   /**
    * Thin line, one point.
    */
   public static final int THIN_LINE = 0x1001;
   /**
    * Medium line, two points.
    */
   public static final int MEDIUM_LINE = 0x1002;
   /**
    * Thick line, three points.
    */
   public static final int THICK_LINE = 0x1003;
   /**
    * Dotted line.
    */
   public static final int DOT_LINE = 0x1011;
   /**
    * Dashed line.
    */
   public static final int DASH_LINE = 0x1031;
   /**
    * Medium dashed line.
    */
   public static final int MEDIUM_DASH = 0x1061;
   /**
    * Large dashed line.
    */
   public static final int LARGE_DASH = 0x1091;
   /**
    * Double line.
    */
   public static final int DOUBLE_LINE = 0x2003;
   /**
    * Raised 3D line.
    */
   public static final int RAISED_3D = 0x6002;
   /**
    * Lowered 3D line.
    */
   public static final int LOWERED_3D = 0xA002;
   /**
    * Raised double 3D line.
    */
   public static final int DOUBLE_3D_RAISED = 0x6003;
   /**
    * Lowered double 3D line.
    */
   public static final int DOUBLE_3D_LOWERED = 0xA003;
   /**
    * Quarter point line.
    */
   public static final int ULTRA_THIN_LINE = 0x41000;
   /**
    * Half point line.
    */
   public static final int THIN_THIN_LINE = 0x81000;
   /**
    * No line (same as NO_BORDER).
    */
   public static final int NONE = 0;

   /**
    * Left alignment.
    */
   public static final int H_LEFT = 1;
   /**
    * Center alignment.
    */
   public static final int H_CENTER = 2;
   /**
    * Right alignment.
    */
   public static final int H_RIGHT = 4;
   /**
    * Top alignment.
    */
   public static final int V_TOP = 8;
   /**
    * Vertical center alignment.
    */
   public static final int V_CENTER = 16;
   /**
    * Bottom alignment.
    */
   public static final int V_BOTTOM = 32;
   /**
    * Baseline alignment.
    */
   public static final int V_BASELINE = 64;

   /**
    * Underline font style.
    */
   public static final int UNDERLINE = 0x10;
   /**
    * Strikethrough font style.
    */
   public static final int STRIKETHROUGH = 0x20;
   /**
    * Superscript font style.
    */
   public static final int SUPERSCRIPT = 0x40;
   /**
    * Subscript font style.
    */
   public static final int SUBSCRIPT = 0x80;
   /**
    * Shadow font style.
    */
   public static final int SHADOW = 0x100;
   /**
    * Small caps font style.
    */
   public static final int SMALLCAPS = 0x200;
   /**
    * All caps font style.
    */
   public static final int ALLCAPS = 0x400;

   /**
    * Portrait page orientation.
    */
   public static final int PORTRAIT = 1;
   /**
    * Landscape page orientation.
    */
   public static final int LANDSCAPE = 0;

   /**
    * Table layout: columns take their preferred widths.
    */
   public static final int TABLE_FIT_CONTENT = 0;
   /**
    * Table layout: columns fill the page width.
    */
   public static final int TABLE_FIT_PAGE = 1;
   /**
    * Table layout: columns keep equal widths.
    */
   public static final int TABLE_EQUAL_WIDTH = 2;
   /**
    * Table layout: columns fit the content, then fill the page.
    */
   public static final int TABLE_FIT_CONTENT_PAGE = 3;
   /**
    * Table layout: fit contents of one column per line.
    */
   public static final int TABLE_FIT_CONTENT_1PP = 4;


   /**
    * Text wraps around a painter on both sides.
    */
   public static final int WRAP_NONE = 0;
   /**
    * Text wraps on the left of a painter.
    */
   public static final int WRAP_LEFT = 1;
   /**
    * Text wraps on the right of a painter.
    */
   public static final int WRAP_RIGHT = 2;
   /**
    * Text wraps on both sides of a painter.
    */
   public static final int WRAP_BOTH = 3;
   /**
    * Painter goes on its own line, text continues below.
    */
   public static final int WRAP_TOP_BOTTOM = 4;

   /**
    * Default page header (index of a header/footer kind).
    */
   public static final int DEFAULT_HEADER = 0x100;
   /**
    * Default page footer.
    */
   public static final int DEFAULT_FOOTER = 0x200;
   /**
    * First page header.
    */
   public static final int FIRST_PAGE_HEADER = 0x101;
   /**
    * First page footer.
    */
   public static final int FIRST_PAGE_FOOTER = 0x201;
   /**
    * Even page header.
    */
   public static final int EVEN_PAGE_HEADER = 0x102;
   /**
    * Even page footer.
    */
   public static final int EVEN_PAGE_FOOTER = 0x202;
   /**
    * Odd page header.
    */
   public static final int ODD_PAGE_HEADER = 0x103;
   /**
    * Odd page footer.
    */
   public static final int ODD_PAGE_FOOTER = 0x203;
   /**
    * Body of the report (no header/footer).
    */
   public static final int BODY = 0;
}
