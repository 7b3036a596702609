/*
 * Writes a selection tree assembly onto one slide as a stack of one-row text boxes, plus a title
 * box and outer borders. write gathers the display values and the title text through the inherited
 * prepareDisplayList. writeTree then draws each row, and writeTitle draws the title. Grid
 * positions become slide rectangles through the shared PPTCoordinationHelper.
 */
package fendato.report.io.viewsheet.ppt;

import fendato.report.StyleFont;
import fendato.report.TableDataPath;
import fendato.report.io.viewsheet.VSFontHelper;
import fendato.report.io.viewsheet.VSSelectionTreeHelper;
import fendato.uql.viewsheet.SelectionTreeVSAssembly;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.VSFormat;
import fendato.uql.viewsheet.internal.SelectionTreeVSAssemblyInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import org.apache.poi.hslf.model.Slide;

/**
 * This class helps to process SelectionTree VSAsssembly in PPT.
 */

public class PPTSelectionTreeHelper extends VSSelectionTreeHelper {
	public PPTSelectionTreeHelper(PPTCoordinationHelper coordinationHelper,
																Slide slide) {
		this.coordinationHelper = coordinationHelper;
		this.slide = slide;
	}

	/**
	 * Write SelectionTreeVSAssembly to the slide.
	 */
	public void write(SelectionTreeVSAssembly assembly) {
		SelectionTreeVSAssemblyInfo info =
			(SelectionTreeVSAssemblyInfo) assembly.getVSAssemblyInfo();

		if(info == null) {
			return;
		}

	  // get display value list
		StringBuffer buf = new StringBuffer();
		Vector displays = new Vector();

		prepareDisplayList(info, displays, buf);

		String title = buf.toString();

		// Drops the first two characters of the text built by prepareDisplayList; a string shorter
		// than two characters is kept as it is.
		if(title.length() >= 2) {
			title = title.substring(2);
		}

	  // write tree
		writeTree(info, displays);

		// write title
		writeTitle(info, title);

		displays.removeAllElements();
	}

	protected void writeTitle(SelectionTreeVSAssemblyInfo info, String title) {
		Point position = info.getPosition();
		Dimension size = info.getSize();
		VSFormat fmt = info.getFormatInfo().getFormat(new TableDataPath(-1, TableDataPath.OBJECT));
		Dimension titleSize = new Dimension(size.width, 1);
		Rectangle titleBounds = null;

		// Show type 0 gets a one-row title box at the top, and any other show type gets a box
		// covering the whole assembly.
		if(info.getShowType() == 0) {
				titleBounds = coordinationHelper.getBounds(position, titleSize);
		}
		else {
		   titleBounds = coordinationHelper.getBounds(position, size);
		}

		PPTValueHelper valueHelper = new PPTValueHelper(slide);

		valueHelper.setBounds(titleBounds);
		valueHelper.setFormat(fmt);
		valueHelper.setValue(info.getTitle());
	  valueHelper.writeTextBox();
	}

	protected void writeTree(SelectionTreeVSAssemblyInfo info, Vector displays) {
		Point start = info.getPosition();
		Dimension size = info.getSize();
		int endRow = start.y + 1 + size.height - 1;
		int endCol = start.x + size.width - 1;
		short scol = (short) (start.x + 0);
		short ecol = (short) (start.x + size.width - 1);

		// Rows start below the title row, so height 5 writes rows 1 to 4 at start.y+1 through
		// start.y+4. Row i shows displays[i] when it exists, so index 0 is never drawn.
		int rowNum = size.height - 1;
		int y = start.y + 0;
		VSFormat evenFmt = info.getFormat();
		VSFormat beforeRowFmt = null;

		for(int i = 1 ; i <= rowNum; i++) {
			int row = y + i;
		  PPTValueHelper valueHelper = new PPTValueHelper(slide);
			Point point = new Point(scol, row);
			Dimension dim = new Dimension(size.width, 1);

			valueHelper.setBounds(coordinationHelper.getBounds(point, dim));

			// value
			if(i < displays.size()) {
				SelectionValue value = (SelectionValue) displays.get(i);
				int level = value.getLevel();
				StringBuffer buf = new StringBuffer();

				for(int indent = 0; indent < level; indent++) {
					buf.append("  ");
				}

				buf.append(value.getLabel());

				String val = buf.toString();
				// evenFmt is not reset per row, so rows past the end of displays reuse the format
				// left by the last value row.
				evenFmt = value.getFormat();

				// An unselected value gets a grey foreground on a copy, leaving the value's own
				// format unchanged.
				if(!value.isSelected()) {
					if(evenFmt != null) {
						evenFmt = (VSFormat) evenFmt.clone();
					}
					else {
						evenFmt = new VSFormat();
					}

					evenFmt.setForeground(new Color(0x888888));
				}

				// A final "more" row takes the previous row's format, or a fresh format with the
				// default font when there is none.
				if(i == displays.size() - 1 &&
					 STR_MORE.equals(value.getLabel()))
				{
					evenFmt = beforeRowFmt;

					if(evenFmt == null) {
						evenFmt = new VSFormat();
						Font font = VSFontHelper.getDefaultFont();
						evenFmt.setFont(new StyleFont(font));
					}
				}

				valueHelper.setValue(val);
			}

			if(evenFmt == null) {
				evenFmt = new VSFormat();
				evenFmt.setBackground(info.getFormat().getBackground());
			}
			else {
				// A format without a background, or the first row past the displays, gets the
				// assembly background on a copy.
				if(evenFmt.getBackground() == null || i == displays.size()) {
					evenFmt = (VSFormat) evenFmt.clone();
					evenFmt.setBackground(info.getFormat().getBackground());
				}
			}

			// cell type by row position
			if(i == size.height - 1) {
				// The bottom row is always the tail, even when it holds a value; height 5 with 3
				// displays gives header rows 1 and 2, content row 3 and tail row 4.
				valueHelper.setCellType(PPTVSUtil.CELL_TAIL);
			}
			else if(i < displays.size()) {
				valueHelper.setCellType(PPTVSUtil.CELL_HEADER);
			}
			else {
				valueHelper.setCellType(PPTVSUtil.CELL_CONTENT);
			}

			valueHelper.setFormat(evenFmt);
			valueHelper.writeTextBox();

			// Kept so that a following "more" row can reuse it.
			beforeRowFmt = evenFmt;
		}

		// Borders are painted once around the whole assembly bounds, title row included.
		PPTVSUtil.paintBorders(coordinationHelper.getBounds(start, size), info.getFormat(),
		slide, 0);

	}


	private PPTCoordinationHelper coordinationHelper = null;
	private Slide slide = null;
}
