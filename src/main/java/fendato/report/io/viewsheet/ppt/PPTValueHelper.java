package fendato.report.io.viewsheet.ppt;

import fendato.report.io.viewsheet.VSFontHelper;
import fendato.uql.viewsheet.VSFormat;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.usermodel.RichTextRun;

/**
 * PPTValueHelper writes a value of a viewsheet as a text box of a slide,
 * with the background, font, color, alignment and borders of its format.
 */
public class PPTValueHelper {
   /**
    * Create a helper writing on a slide.
    */
   public PPTValueHelper(Slide slide) {
      this.slide = slide;
   }

   /**
    * Set the box of the value in points.
    */
   public void setBounds(Rectangle bounds) {
      this.bounds = bounds;
   }

   /**
    * Set the format of the value.
    */
   public void setFormat(VSFormat format) {
      this.format = format;
   }

   /**
    * Set the value; null writes an empty box.
    */
   public void setValue(Object value) {
      this.value = value;
   }

   /**
    * Set the place of the cell in its column, which borders are painted:
    * PPTVSUtil.CELL_HEADER (the default), CELL_CONTENT or CELL_TAIL.
    */
   public void setCellType(int type) {
      this.cellType = type;
   }

   /**
    * Write the text box and its borders on the slide.
    */
   public void writeTextBox() {
      VSFormat fmt = format == null ? new VSFormat() : format;
      TextBox text = new TextBox();
      slide.addShape(text);
      text.setText(value == null ? "" : value.toString());
      text.setAnchor(bounds);
      text.setMarginTop(0);
      text.setMarginLeft(0);
      text.setMarginBottom(0);
      text.setMarginRight(0);
      text.setWordWrap(fmt.isWrapping() ? TextShape.WrapSquare : TextShape.WrapNone);

      if(fmt.getBackground() != null) {
         text.setFillColor(fmt.getBackground());
      }

      int align = fmt.getAlignment();
      text.setHorizontalAlignment((align & 2) != 0 ? TextShape.AlignCenter :
         (align & 4) != 0 ? TextShape.AlignRight : TextShape.AlignLeft);
      text.setVerticalAlignment((align & 16) != 0 ? TextShape.AnchorMiddle :
         (align & 32) != 0 ? TextShape.AnchorBottom : TextShape.AnchorTop);

      Font font = fmt.getFont() == null ?
         VSFontHelper.getDefaultFont() : fmt.getFont();
      RichTextRun run = text.getTextRun().getRichTextRuns()[0];
      run.setFontName(font.getName());
      run.setFontSize(VSFontHelper.getFontSize(font));
      run.setBold(font.isBold());
      run.setItalic(font.isItalic());
      run.setFontColor(fmt.getForeground() == null ?
         Color.black : fmt.getForeground());

      PPTVSUtil.paintBorders(bounds, fmt, slide, cellType);
   }

   private Slide slide;
   private Rectangle bounds = new Rectangle();
   private VSFormat format;
   private Object value;
   private int cellType = PPTVSUtil.CELL_HEADER;
}
