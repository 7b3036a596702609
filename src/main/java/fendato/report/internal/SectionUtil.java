/*
 * Generates layout for a section element's bands from the columns of its table. generateFields is
 * the entry point. It reads each option through getSectionProperty, matches the depth of nested
 * section lenses to the number of groups, and maps each column header to a sample value. It then
 * either builds a form through addForm, or places header labels and content fields through
 * addFields and adds group headers and aggregate footers level by level. The static fields hgap,
 * vgap and suppressBlank are set in generateFields and read by addFields, addForm and fitBand.
 * Band heights are set as the point extent divided by 72.
 */
package fendato.report.internal;

import fendato.report.Margin;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.SectionElement;
import fendato.report.SectionLens;
import fendato.report.Size;
import fendato.report.SubreportElement;
import fendato.report.TableElement;
import fendato.report.TableLens;
import fendato.report.TextBoxElement;
import fendato.report.TextElement;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.GroupAttr;
import fendato.report.internal.binding.SectionOption;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.lens.DefaultSectionLens;
import fendato.report.lens.DefaultTableLens;
import fendato.util.Catalog;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This class provides convenience methods for generating 
 * section band fields.<br>
 *
 * The following properties can be defined for section banding:<br>
 * gen.notGen: boolean, do not generate any fields<br>
 * gen.table: boolean, generate a table element in the content band<br>
 * gen.removeAll: boolean, replace the section with new empty bands<br>
 * gen.layout: layout, 1: fit all on one row, F: form<br>
 * gen.hgap: integer value, horizontal gap between fields<br>
 * gen.vgap: integer value, vertical gap between fields<br>
 * gen.textbox: boolean, generate text boxes instead of text elements<br>
 * gen.fixheight: T to keep the form band height, F otherwise<br>
 */

public class SectionUtil 
{
	/**
	 * Generate section band fields according to the columns of the
	 * element's table, adding group headers and aggregate footers for
	 * the summary binding.
	 */
	// added properties: 
	//     suppress.blank, valid values: t(rue) or f(alse)
	public static void generateFields(SectionElementDef def, Properties prop) 
		throws Exception
	{
		// A null prop is replaced with an empty Properties, so getSectionProperty can always read
		// "section." fallbacks from it.
		if(prop == null) {
			prop = new Properties();
		}

		// With gen.notGen set to true, the method returns before any band, lens or binding is
		// touched.
		if(getSectionProperty(def, prop, "gen.notGen", "false")
			.equalsIgnoreCase("true"))
		{
			return;
		}

		boolean generateTable = getSectionProperty(def, prop, 
			"gen.table", "false").equalsIgnoreCase("true");
		ReportSheet report = def.getReport();
		SectionLens section = def.getSection();
		boolean removeAll = getSectionProperty(def, prop,
			"gen.removeAll", "false").equalsIgnoreCase("true");
		String mode = getSectionProperty(def, prop, "gen.layout", "1");
		// grouping and agg are false when there is no summary attribute. Otherwise they reflect
		// whether it defines any groups or aggregates.
		GroupAttr gattr = (GroupAttr) def.getSummaryAttr();
		boolean grouping = gattr == null ? false : gattr.getGroupCount() > 0;
		boolean agg = gattr == null ? false : gattr.getAggregateCount() > 0;
		String vgapStr;
		String hgapStr;

		// Form layout is allowed only with no groups and no aggregates. For example, gen.layout F
		// with one group falls back to "1", fit on one row.
		if(mode.equals("F") && (grouping || agg)) {
			mode = "1";
		}

		// Form layout rebuilds the existing content band in place, so replacing the bands with new
		// empty ones is switched off.
		if(mode.equals("F")) {
			removeAll = false;
		}

		// These assignments overwrite the static gaps, and the new values stay in effect for later
		// calls. A non-numeric value throws NumberFormatException out of generateFields.
		if((vgapStr = getSectionProperty(def, prop, "gen.vgap", null)) != null) {
			vgap = Integer.parseInt(vgapStr);
		}

		if((hgapStr = getSectionProperty(def, prop, "gen.hgap", null)) != null) {
			hgap = Integer.parseInt(hgapStr);
		}

		suppressBlank = "true".equalsIgnoreCase(getSectionProperty(def, 
			prop, "suppress.blank", "false"));

		// Matches the nesting depth to the group count. scnt counts lenses nested below the top
		// lens. For example, a top lens whose content is a lens holding a band array gives scnt 1.
		if(!removeAll) {
			// make sure the section band number is right
			GroupAttr summary = (GroupAttr) def.getSummaryAttr();
			int gcnt = summary == null ? 0 : summary.getGroupCount();
			Object sec = section;
			int scnt = -1;
	
			while(sec instanceof SectionLens) {
				scnt++;
				sec = ((SectionLens) sec).getSectionContent();
			}
	
			// Each missing level is a new lens with empty header and footer bands. It takes the
			// same content band array and is chained under the previous lens. For example, gcnt 2
			// with scnt 0 adds two levels.
			if(gcnt > scnt) {
				DefaultSectionLens sec1 = (DefaultSectionLens) 
					Util.getSection(section, scnt);
				SectionBand[] clone = (SectionBand[]) 
					sec1.getSectionContent();
	
				for(int i = 0; i < gcnt - scnt; i++) {
					DefaultSectionLens sec2 = new DefaultSectionLens(
						new SectionBand(report), 
						(SectionBand) null,
						new SectionBand(report));
					sec2.setSectionContent(clone);
					sec1.setSectionContent(sec2);
					sec1 = sec2;
				}
			}
			else if(gcnt < scnt) {
				// Replaces the content of the lens Util.getSection returns for gcnt with the band
				// array held at index scnt, so the levels in between are no longer reachable.
				DefaultSectionLens sec1 = (DefaultSectionLens) 
					Util.getSection(section, gcnt);
				SectionBand[] clone = (SectionBand[]) 
					Util.getSection(section, scnt).getSectionContent();
	
				sec1.setSectionContent(clone);
			}
		}
		
		// The new header repeats, and all three bands take the suppress-blank flag. The new lens
		// is stored on def, so the element uses it from here on.
		if(removeAll) {
			SectionBand header = new SectionBand(report);
			SectionBand content = new SectionBand(report);
			SectionBand footer = new SectionBand(report);

			header.setRepeatHeader(true);
			header.setSuppressBlank(suppressBlank);
			content.setSuppressBlank(suppressBlank);
			footer.setSuppressBlank(suppressBlank);

			section = new DefaultSectionLens(header, content, footer);
			def.setSection(section);
		}
		else {
			// Pushes the flag into every header, footer and content band of the existing lens
			// tree.
			setSuppressBlank(section, suppressBlank);
		}

		TableLens table = def.getTable();

		// With no table the bands are still adjusted, but no fields are generated.
		if(table == null) {
			return;
		}

		// columns maps each header cell in row 0 to its value in row 1. When row 1 is missing or
		// null, it maps to the five-character "XXXXX". Only the length of the sample matters
		// later, through xWidth. columnNames is filled by addFields with each label's rectangle.
		Hashtable columns = new Hashtable();
		Hashtable columnNames = new Hashtable();
		int row = 1;

		table.moreRows(row);

		for(int i = 0; i < table.getColCount(); i++) {
			Object col = table.getObject(0, i);
			Object value = table.moreRows(row) ? table.getObject(row, i) : null;

			// Null header cells get no field. Duplicate header names collapse into one key that
			// keeps the last sample.
			if(col != null) {
				columns.put(col, value == null ? "XXXXX" : value);
			}
		}

		SectionBand[] headers, footers;
		SectionBand header = null;
		SectionBand footer = null;
		SectionBand[] contents;
		Object sectionContent = section.getSectionContent();

		if((headers = section.getSectionHeader()) != null &&
			headers.length > 0)
		{
			header = headers[0];
		}

		if((footers = section.getSectionFooter()) != null &&
			footers.length > 0)
		{
			footer = footers[0];
		}

		// Form mode applies only when the top lens holds bands directly. The header and footer are
		// hidden, the first content band is rebuilt, and no group or aggregate bands are made.
		if(mode.equals("F") && sectionContent instanceof SectionBand[]) {
			if(header != null) {
				header.setVisible(false);
			}

			if(footer != null) {
				footer.setVisible(false);
			}

			SectionBand content = ((SectionBand[]) sectionContent)[0];

			addForm(def, content, columns, prop);
			return;
		}

		// Walks down the nested lenses to the innermost band array. Its first band receives the
		// fields.
		contents = getSectionContent(sectionContent);

		SectionBand content = contents != null && contents != null ? 
			contents[0] : null;
		String[] aggs = null;
		Hashtable dup = new Hashtable(); // names of duplicated aggregates,
			// suffixed with their occurrence count
		BindingAttr battr = def.getBindingAttr();
		GroupAttr summary = battr == null ? null : 
			(GroupAttr) battr.getSummaryAttr();

		// Aggregate names lose everything up to "::". Repeats are numbered in order, so
		// "q::Sales", "q::Sales", "Cost" become "Sales", "Sales.1", "Cost". dup holds "Sales.1",
		// and that suffix later moves the field down by one row height.
		if(summary != null) {
			aggs = new String[summary.getAggregateCount()];

			for(int i = 0; i < aggs.length; i++) {
				aggs[i] = summary.getAggregate(i).getDataRef().toString();
			}

			Hashtable dagg = new Hashtable(); 

			// mark duplicate aggregate
			for(int i = 0; i < aggs.length; i++) {
				aggs[i] = aggs[i].indexOf("::") >= 0 ? aggs[i].substring(
					aggs[i].indexOf("::") + 2) : aggs[i];

				Integer dc = (Integer) dagg.get(aggs[i]);

				if(dc == null) {
					dc = new Integer(0);
					dagg.put(aggs[i], dc);
				}
				else {
					dc = new Integer(dc.intValue() + 1);
					dagg.put(aggs[i], dc);
				}

				if(dc.intValue() > 0) {
					aggs[i] = aggs[i] + "." + dc;

					dup.put(aggs[i], aggs[i]);
				}
			}
		}

		// Called with columnNames, so the header gets label text instead of bindings. Each
		// column's label rectangle is recorded for aligning aggregate fields under it.
		addFields(def, header, columns, columnNames, dup, prop);

		// The frame width falls back to 468 when the element has no frame.
		int width = def.getFrame() != null ? def.getFrame().width : 468;
		int index = -1;

		// Finds a table element whose source has type 2 and points at this element's ID. index
		// stays -1 when there is none.
		for(int i = 0; i < content.getElementCount(); i++) {
			ReportElement e = content.getElement(i);

			if(e instanceof TableElement) {
				SourceAttr source = ((TableElementDef) e).getSourceAttr();

				if(source != null && source.getType() == 2 &&
					source.getSource().equals(def.getID()))
				{
					index = i;
					break;
				}
			}
		}

		// clean up table
		if(generateTable != index >= 0) {
			if(generateTable) {
				content.removeAllElements();
			}
			else {
				content.removeElement(index);
			}
		}

		if(generateTable) {
			// table element already exists
			if(index >= 0) {
				content.removeElement(index);
			}

			// The new table is inset by 2 on each side. It is bound to this element through a
			// type-2 source "element::" plus the ID. The band height becomes (72 + 4) / 72.
			Rectangle tbound = new Rectangle(2, 2, width - 4, 72);
			TableElementDef tbox = (TableElementDef) content.getElement(
				content.addTable(new DefaultTableLens(2, 2), tbound));
			SourceAttr sa = new SourceAttr();
			BindingAttr ba = new BindingAttr(TableElement.class);

			sa.setType(2);
			sa.setSource("element::" + def.getID());
			ba.setSourceAttr(sa);
			tbox.setBindingAttr(ba);
			content.setHeight((tbound.height + 4) / 72F);
		}
		else {
			// Called without columnNames, so content fields are bound to their columns rather than
			// labelled.
			addFields(def, content, columns, null, dup, prop);
		}

		if(summary != null) {
			DefaultSectionLens sec = (DefaultSectionLens) section;
			Font font = def.getFont();
			FontMetrics fmetrics = Common.getFontMetrics(font);
			int rh = (int) Common.getHeight(font, fmetrics);
			// groups[i] holds the field names of group i, with any prefix up to "::" removed, the
			// same way as the aggregate names.
			String[][] groups = new String[summary.getGroupCount()][];

			for(int i = 0; i < summary.getGroupCount(); i++) {
				groups[i] = new String[summary.getGroup(i).getFieldCount()];

				Enumeration e = summary.getGroup(i).getFields();
				int j = 0;

				while(e.hasMoreElements()) {
					Field f = (Field) e.nextElement();
					String sf = f.toString();
					sf = sf.indexOf("::") >= 0 ? sf.substring(sf.indexOf("::") 
						+ 2) : sf;

					groups[i][j] = sf;
					j++;
				}
			}

			// Each group level goes one lens deeper. When the current lens holds bands, the first
			// content band is wrapped in a new lens with a fresh header and footer. Otherwise the
			// existing lens is reused, and a missing header or footer is created.
			for(int i = 0; i < groups.length; i++) {
				SectionBand nh = null, nf = null;

				if(!(sec.getSectionContent() instanceof SectionLens)) {
					nh = new SectionBand(content.getReport());
					nf = new SectionBand(content.getReport());
					DefaultSectionLens nc = new DefaultSectionLens(nh, content, nf);
					sec.setSectionContent(nc);
					sec = nc;
				}
				else {
					sec = (DefaultSectionLens) sec.getSectionContent();

					if(sec.getSectionHeader() == null || 
						sec.getSectionHeader().length == 0) 
					{
						sec.setSectionHeader(new SectionBand(
							content.getReport()));
					}

					if(sec.getSectionFooter() == null || 
						sec.getSectionFooter().length == 0) 
					{
						sec.setSectionFooter(new SectionBand(
							content.getReport()));
					}
	
					nh = sec.getSectionHeader()[0];
					nf = sec.getSectionFooter()[0];
				}

				// setup suppress blank
				nh.setSuppressBlank(suppressBlank);
				nf.setSuppressBlank(suppressBlank);

				// cleanBand drops bound elements whose binding is no longer a group field or
				// aggregate. It returns the bindings that remain, so those fields are not added
				// twice.
				Hashtable gkeys = cleanBand(nh, groups[i]);
				Hashtable okeys = cleanBand(nf, aggs);
				// New group labels start right of the rightmost existing header element, plus half
				// a gap.
				int x = hgap / 2;

				for(int j = 0; j < nh.getElementCount(); j++) {
					Rectangle bound = nh.getBounds(j);

					x = Math.max(x, bound.x + bound.width + hgap / 2);
				}

				// For width 468 and 3 fields, defaultw is 468 / 3 - 3 = 153. With one field the
				// divisor is 2, giving 231. The min/max pair below yields defaultw for any string
				// width.
				int defaultw = width / Math.max(2, groups[i].length) - 3;

				for(int j = 0; j < groups[i].length; j++) {
					// not already exists in the group header
					if(gkeys.get(groups[i][j]) == null) {
						float w = Math.min(Math.max(Common.stringWidth(
							groups[i][j], font, fmetrics), defaultw), defaultw);
						Rectangle rect = new Rectangle(x, 0, (int) w, rh);

						addText(def, nh, groups[i][j], groups[i][j], rect,
							prop);
						x += w + hgap;
					}
				}

				fitBand(nh);

				// Each missing aggregate reuses its column's label rectangle. A numbered duplicate
				// clones the base column's rectangle and moves it down by rh per occurrence, so
				// "Sales.2" sits 2 * rh lower. Columns with no recorded rectangle get no field.
				for(int j = 0; j < aggs.length; j++) {
					// not already exists in the footer
					if(okeys.get(aggs[j]) == null) {
						Rectangle rect = null;

						// duplicated aggregate columns
						if(dup.get(aggs[j]) == null) {
							rect = (Rectangle) columnNames.get(aggs[j]);
						}
						else {
							int idx = aggs[j].lastIndexOf('.');
							String colName = aggs[j].substring(0, idx);
							int dcount = Integer.parseInt(aggs[j].substring(
								idx + 1));

							rect = (Rectangle) ((Rectangle) 
								columnNames.get(colName)).clone();
							rect.y += rh * dcount; 
						}

						if(rect != null) {
							addText(def, nf, aggs[j], "999.99", rect, prop);
						}
					}
				}

				// fitBand sizes the footer to its contents, or hides it when it has none.
				fitBand(nf);
			}

			// make sure grandtotal is on the bottom
			SectionBand bottom = section.getSectionFooter()[0];

			// make sure no other elements are here
			if(((SectionOption) battr.getBindingOption()).isGrandTotal() && 
				bottom.getElementCount() == 0) 
			{
				for(int i = 0; i < aggs.length; i++) {
					Rectangle rect = null;

					// duplicated aggregate columns
					if(dup.get(aggs[i]) == null) {
						rect = (Rectangle) columnNames.get(aggs[i]);
					}
					else {
						int idx = aggs[i].lastIndexOf('.');
						String colName = aggs[i].substring(0, idx);
						int dcount = Integer.parseInt(aggs[i].substring(idx + 1));

						rect = (Rectangle) ((Rectangle) 
							columnNames.get(colName)).clone();
						rect.y += rh * dcount; 
					}

					if(rect != null) {
						addText(def, bottom, aggs[i], "999.99", rect, prop);
					}
				}

				fitBand(bottom);
			}

			bottom.setVisible(((SectionOption) 
				battr.getBindingOption()).isGrandTotal());
		}

		// This is the same outermost footer. When it is empty it is hidden. Otherwise, when
		// aggregates exist, stale aggregate fields are removed and missing ones are added at their
		// column rectangles without the duplicate offset.
		SectionBand footer1 = section.getSectionFooter()[0];

		if(footer1.getElementCount() == 0) {
			footer1.setVisible(false);
		}
		else if(aggs != null) {
			Hashtable okeys = cleanBand(footer1, aggs);

			for(int i = 0; i < aggs.length; i++) {
				// not already exists in the footer
				if(okeys.get(aggs[i]) == null) {
					Rectangle rect = (Rectangle) columnNames.get(aggs[i]);

					if(rect != null) {
						addText(def, footer1, aggs[i], "999.99", rect, prop);
					}
				}
			}

			fitBand(footer1);
		}
	}

	/**
	 * Adds one field for each column not yet in the band. In label mode, columnNames is non-null:
	 * elements are matched by their "__column__" property and the label text is the header. In
	 * binding mode they are matched by band binding. Elements for columns that are gone are
	 * removed.
	 */
	private static void addFields(SectionElement element, SectionBand band,
		Hashtable columns, Hashtable columnNames, Hashtable dup, 
		Properties prop) 
	{
		String mode = getSectionProperty((SectionElementDef) element, prop,
			"gen.layout", "1");
		TableLens table = element.getTable();
		Hashtable remain = (Hashtable) columns.clone();
		int x = 0;
		int y = 0;
		int maxy = 0;
		int size = 0;
		SectionElementDef elem = (SectionElementDef) element;
		int tableCol = 0;
		boolean eleExists = band.getElementCount() > 0;
		int frameWidth;

		if(elem.getFrame() != null) {
			frameWidth = elem.getFrame().width;
		}
		else {
			ReportSheet report = elem.getReport();
			Size pageSize = report.getPageSize();
			Margin margin = report.getMargin();

			// use the page side running across for the orientation
			if(report.getOrientation() == 0) {
				frameWidth = (int) ((pageSize.height - margin.left - 
					margin.right) * 72.0);
			}
			else {
				frameWidth = (int) ((pageSize.width - margin.left - 
					margin.right) * 72.0);
			}
		}

		for(int i = 0; i < band.getElementCount(); i++) {
			ReportElement elem2 = band.getElement(i);
			Rectangle rect = band.getBounds(i);

			if(columnNames != null) {// hack for the Column Name property
				String colName = elem2.getProperty("__column__");

				if(colName != null) {
					if(columns.get(colName) == null) {
						// After a removal the index is stepped back, so the element that shifted
						// into slot i is still checked.
						band.removeElement(i);
						i--;
						continue;
					}
					else {
						remain.remove(colName);
						columnNames.put(colName, rect);
					}
				}
			}
			else {
				String column = band.getBinding(elem2.getID());

				if(column != null) {
					if(columns.get(column) == null) {
						band.removeElement(i);
						i--;
						continue;
					}
					else {
						remain.remove(column);
					}
				}
			}

			maxy = Math.max(maxy, rect.y + rect.height);
		}

		// New fields start below the lowest element kept in the band.
		maxy = y = maxy;

		Font font = element.getFont();
		FontMetrics fmetrics = Common.getFontMetrics(font);
		int rh = (int) Common.getHeight(font, fmetrics);

		// adjust x position a little bit to make visible char not hidden
		x = hgap / 2;

		for(int i = 0; i < table.getColCount(); i++) {
			Object col = table.getObject(0, i);

			if(col == null) {
				continue;
			}

			if(remain.get(col) != null) {
				String value = remain.get(col).toString();
				// The width is the larger of the X-run width for the sample's length and the width
				// of the header text.
				Rectangle rect = new Rectangle(x, y, xWidth(value, font, fmetrics), rh);

				rect.width = Math.max(rect.width, 
					(int) Common.stringWidth(col.toString(), font, fmetrics));
	
				// to next line
				if(x + rect.width > frameWidth && x > hgap / 2) {
					rect.y = y = y + rh + vgap; 
					rect.x = x = hgap / 2;
				}

				maxy = Math.max(maxy, y + rh);

				// A column whose header equals a numbered duplicate name gets no element. It still
				// takes up its position and is recorded in columnNames.
				if(dup.get(col) == null) {
					String name = addText(element, band, null, 
						col.toString(), rect, prop);

					if(columnNames != null) {
						// hack
						band.getElement(name).setProperty(
							"__column__", col.toString());

						BindingAttr battr = 
							((SectionElementDef) element).getBindingAttr();
						SourceAttr sattr = battr != null ? 
							battr.getSourceAttr() : null;

						// For source type 1, the label text comes from the Catalog by the part
						// after the last dot. "orders.Amount" gives "Amount", and a name without a
						// dot is used whole.
						if(sattr != null && 1 == sattr.getType()) {
							TextBased text = 
								(TextBased) band.getElement(name);
							String txt = col.toString();
							String textId = 
								txt.substring(txt.lastIndexOf(".") + 1);

							text.setTextID(textId);
							text.setText(Catalog.getCatalog().getString(
								textId));
						}
					}
					else {
						band.setBinding(name, col.toString());
					}
				}

				if(columnNames != null) {
					columnNames.put(col, rect);
				}

				x = x + rect.width + hgap;
			}
		}

		// Fit on one row applies only to a band that started empty. Widths are scaled to
		// frameWidth minus one hgap per element. For example, widths 100 and 50 with frameWidth
		// 468 and hgap 4 scale to 306 and 153 over w = 460.
		if(mode.equals("1") && !eleExists) {
			int[] widths = new int[band.getElementCount()];
			int total = 0;

			for(int i = 0; i < widths.length; i++) {
				widths[i] = band.getBounds(i).width;
				total += widths[i];
			}

			int w = frameWidth - widths.length * hgap;
			boolean invalid = false;

			for(int i = 0; i < widths.length; i++) {
				widths[i] = widths[i] * w / total;

				// Integer scaling can shrink narrow fields. Below 5 points the whole fit is
				// abandoned and a warning is logged.
				if(widths[i] < 5) {
					// too small
					invalid = true;
					break;
				}
			}

			if(!invalid) {
				x = hgap / 2;

				for(int i = 0; i < widths.length; i++) {
					Rectangle bounds = band.getBounds(i);
	
					// keep the same height
					Rectangle bounds2 = new Rectangle(
						x, 0, widths[i], bounds.height);
	
					// Fields are moved to y 0 in one row, and the label rectangles in columnNames
					// are refreshed so the aggregate footers stay aligned.
					band.setBounds(i, bounds2);
					// hack for column binding
					if(columnNames != null) {
						String colName = band.getElement(i).getProperty("__column__");

						if(colName != null) {	
							columnNames.put(colName, bounds2);
						}
					}

					x += hgap + widths[i];
				}

				// make sure all fits on one line
				maxy = rh;
			}
			else {
				ReportLog.print("Fields can't fit on one row. " +
					"'Fit on One Row' option ignored!", ReportLog.WARNING);
			}
		}

		// The band height covers the lowest field placed, or one row height after a successful
		// fit.
		band.setHeight((float) maxy / 72);
	}

	private static void addForm(SectionElement element, SectionBand band, 
		Hashtable columns, Properties prop) 
	{
		// Because the band is cleared first, the scan below finds no elements. Layout starts at y
		// 0 with every column remaining, and etablen is 0.
		band.removeAllElements();

		Hashtable remain = (Hashtable) columns.clone();
		int y = 0;
		int maxy = 0;
		SectionElementDef elem = (SectionElementDef) element;
		int frameWidth = elem.getFrame() != null ? 
			elem.getFrame().width : 468;
		boolean fixheight = getSectionProperty((SectionElementDef) element, 
			prop, "gen.fixheight", "F").equals("T");
		int x;

		for(int i = 0; i < band.getElementCount(); i++) {
			ReportElement elem2 = band.getElement(i);
			Rectangle rect = band.getBounds(i);

			String column = band.getBinding(elem2.getID());

			if(column != null) {
				remain.remove(column);
			}

			maxy = Math.max(maxy, rect.y + rect.height);
		}

		maxy = y = maxy;

		TableLens table = element.getTable();
		Font font = element.getFont();
		FontMetrics fmetrics = Common.getFontMetrics(font);
		int rh = (int) Common.getHeight(font, fmetrics);
		Enumeration e = remain.keys();

		// adjust x position a little bit to make visible char not hidden
		x = hgap / 2;

		int maxleftx = 0;
		int etablen = band.getElementCount();
		int coly = y;
		int colx = x;
		int colw = 0;

		for(int i = 0; i < table.getColCount(); i++) {
			Object col = table.getObject(0, i);
			Object val = col == null ? null : remain.get(col);

			if(col == null || val == null) {
				continue;
			}

			String value = val.toString();
			String name;

			// In fixed-height mode, a row that would pass the band height starts a new column. It
			// begins at the top, with x at the right edge of the widest value placed so far.
			if(fixheight && y + rh > 
				band.getHeight() * 72) 
			{ // to next col
				y = coly;
				colx = colw;
				x = colx;
			}

			// Only the free-height mode adds a header label. Its value field sits one hgap to the
			// right of it.
			if(!fixheight) {
				Rectangle rect = new Rectangle(x, y, 
					(int) Common.stringWidth(col.toString(), font, fmetrics), 
					rh);

				name = addText(element, band, null, col.toString(),
					rect, prop);
				x += rect.width;
			}
			else {
				name = null;
			}

			// The value width is the X-run width of the sample, capped so the field ends at the
			// frame edge.
			Rectangle rect2 = new Rectangle(x + hgap, y,
				Math.min(frameWidth - x - hgap, xWidth(value, font, fmetrics)),
				rh);

			addText(element, band, col.toString(), value, rect2, prop);

			BindingAttr battr = ((SectionElementDef) element).getBindingAttr();
			SourceAttr sattr = battr != null ? battr.getSourceAttr() : null;

			if(name != null) {
				if(sattr != null && 1 == sattr.getType()) {
					TextBased text = (TextBased) band.getElement(name);
					String txt = col.toString();
					String textId = txt.substring(txt.lastIndexOf(".") + 1);

					text.setTextID(textId);
					text.setText(Catalog.getCatalog().getString(textId));
				}

				band.getElement(name).setProperty("__column__", col.toString());
			}

			maxleftx = Math.max(maxleftx, rect2.x);
			colw = Math.max(colw, rect2.x + rect2.width);
			x = colx;
			y = y + rh + vgap;
		}

		// adjust the bounds
		if(!fixheight) {
			// Relies on each label being followed directly by its value in element order. Each
			// pair is shifted so the value starts at maxleftx, lining the values up. A pair is
			// skipped when the value would pass the frame. For example, labels 40 and 70 wide with
			// hgap 4 give value x 44 and 74, so the first pair moves 30.
			for(int i = etablen; i < band.getElementCount() - 1; i += 2) {
				int dx;
				Rectangle bounds1 = band.getBounds(i);
				Rectangle bounds2 = band.getBounds(i + 1);

				if(maxleftx + bounds2.width < frameWidth) {
					dx = maxleftx - bounds2.x;
					bounds1.x += dx;
					bounds2.x += dx;
				}
				else {
					continue;
				}

				band.setBounds(i, bounds1);
				band.setBounds(i + 1, bounds2);
			}
		}

		if(!fixheight) {
			// y already points one row plus vgap past the last field, so that space is included in
			// the height.
			band.setHeight((float) y / 72);
		}
	}

	public static String addText(SectionElement element, SectionBand band, 
		String colName, String value,
		Rectangle rect, Properties prop) 
	{
		// gen.textbox selects a text box over a plain text element. Either way the section
		// element's font is applied, and the band's element name is returned.
		boolean textbox = getSectionProperty((SectionElementDef) element, 
			prop, "gen.textbox", "false").equalsIgnoreCase("true");
		Font font = element.getFont();
		String name;

		// Adding a field makes the band visible even if an earlier pass hid it.
		band.setVisible(true);

		if(textbox) {
			name = band.addTextBox(colName, value, 0, 65, rect);

			TextBoxElement text = (TextBoxElement) band.getElement(name);

			// Zero padding and margins make the box text start at the rectangle edge, matching
			// plain text elements.
			text.setPadding(new Insets(0, 0, 0, 0));
			text.setMargin(new Insets(0, 0, 0, 0));
			text.setFont(font);
		}
		else {
			name = band.addText(colName, value, rect);

			TextElement text = (TextElement) band.getElement(name);

			text.setFont(font);
		}

		return name;
	}

	public static void fitBand(SectionBand band) {
		// The height is the lowest element bottom plus vgap. For example, a bottom of 30 with vgap
		// 2 gives 32 / 72. A band with no elements, or with all bottoms at 0, is hidden.
		float maxbottom = 0;

		for(int i = 0; i < band.getElementCount(); i++) {
			Rectangle rect = band.getBounds(i);

			maxbottom = Math.max(maxbottom, rect.y + rect.height);
		}

		if(maxbottom == 0) {
			band.setVisible(false);
		}
		else {
			band.setHeight((maxbottom + vgap) / 72);
		}
	}

	public static boolean insert(SectionBand content, SubreportElement sub,
		int width) 
	{
		// Appends the subreport below the lowest element at the given width and SUB_H tall. The
		// band only ever grows. For example, maxbottom 40 gives at least 56 / 72. The result is
		// always true.
		int maxbottom = 0;
		
		for(int i = 0; i < content.getElementCount(); i++) {
			Rectangle rect = content.getBounds(i);

			maxbottom = Math.max(maxbottom, rect.y + rect.height);
		}

		content.addElement(sub, new Rectangle(0, maxbottom, width, SUB_H));
		content.setHeight(Math.max(content.getHeight(),
			(maxbottom + SUB_H) / 72f));
		return true;
	}

	// remove bound elements whose binding is not in the list
	public static Hashtable cleanBand(SectionBand band, String[] ids) {
		// A null ids array removes every bound element. Unbound elements are left alone. The
		// returned table maps each kept binding to itself.
		Hashtable keys = new Hashtable();

		for(int i = 0; i < band.getElementCount(); i++) {
			String binding = band.getBinding(band.getElement(i).getID());

			if(binding != null) {
				boolean valid = false;

				if(ids != null) {
					for(int j = 0; j < ids.length; j++) {
						if(ids[j].equals(binding)) {
							valid = true;
						}
					}
				}

				if(!valid) {
					band.removeElement(i);
					i--;
				}
				else {
					keys.put(binding, binding);
				}
			}
		}

		return keys;
	}

	public static String getString(int ncol, char ch) {
		StringBuffer sbuf = new StringBuffer();

		// The length is capped at 300 characters. Zero or a negative count gives an empty string.
		ncol = Math.min(ncol, 300);

		for(int i = 0; i < ncol; i++) {
			sbuf.append(ch);
		}

		return sbuf.toString();
	}

	/**
	 * Get a section property from the element, falling back to the
	 * descriptor property prefixed with "section.".
	 */
	public static String getSectionProperty(SectionElementDef block, 
		Properties descriptor, String key, String defValue) 
	{
		// The element's own property wins. With a null defValue the result can be null, and
		// callers such as the gap parsing rely on that. descriptor must not be null.
		String value = block.getProperty(key);

		if(value == null) {
			value = defValue == null ?
				descriptor.getProperty("section." + key) :
				descriptor.getProperty("section." + key, defValue);
		}

		return value;
	}

	private static int xWidth(String str, Font font, FontMetrics fm) {
		// Measures a run of X of the same length instead of the text itself. For example, "abc" is
		// measured as "XXX", so the width depends only on length, up to the 300-character cap.
		return (int) Common.stringWidth(getString(str.length(), 'X'), 
			font, fm);
	}
	
	/**
	 * For every band, a binding that matches no header cell in table row 0 is cleared. A text
	 * element losing its binding also has its text emptied. Null or empty bindings are skipped.
	 */
	public static void cleanUpBinding(SectionBand[] bands, TableLens table) {
		if(bands == null) {
			return;
		}
		
		for(int n = 0; n < bands.length; n++) {
			SectionBand band = bands[n];
			
			for(int i = 0; i < band.getElementCount(); i++) {
				String elemId = band.getElement(i).getID();
				String field = band.getBinding(elemId);
				
				if(field == null || field.equals("")) {
					continue;
				}
							
				boolean found = false;

				for(int j = 0; j < table.getColCount(); j++) {
					if(field.equals((String) table.getObject(0, j))) {
						found = true;
						break;
					}
				}
				
				if(!found) {
					if(band.getElement(elemId) instanceof TextElementDef) {
						((TextElementDef) band.getElement(elemId)).setText("");
					}					

					band.setBinding(elemId, null);					
				}
			}
		}
	}

	/**
	 * Applies the same header test as cleanUpBinding without changing anything. It returns true at
	 * the first binding with no matching column; j reaching the column count means no match.
	 */
	public static boolean rebindingNeeded(SectionBand[] bands, TableLens table)
	{
		if(bands == null) {
			return false;
		}
		
		for(int n = 0; n < bands.length; n++) {
			SectionBand band = bands[n];
			
			for(int i = 0; i < band.getElementCount(); i++) {
				String elemId = band.getElement(i).getID();
				String field = band.getBinding(elemId);
				
				if(field == null || field.equals("")) {
					continue;
				}
							
				int j;

				for(j = 0; j < table.getColCount(); j++) {
					if(field.equals((String) table.getObject(0, j))) {
						break;
					}
				}
				
				if(j == table.getColCount()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static void setSuppressBlank(SectionLens section, 
		boolean suppressBlank) 
	{
		// Recurses through nested lenses, so every header, footer and content band at each depth
		// gets the flag.
		setSuppressBlank(section.getSectionHeader(), suppressBlank);
		setSuppressBlank(section.getSectionFooter(), suppressBlank);

		Object content = section.getSectionContent();

		if(content instanceof SectionLens) {
			setSuppressBlank((SectionLens) content, suppressBlank);
		}
		else if(content instanceof SectionBand[]) {
			setSuppressBlank((SectionBand[]) content, suppressBlank);
		}
	}

	private static void setSuppressBlank(SectionBand[] bands, 
		boolean suppressBlank) 
	{
		// A null band array is ignored.
		if(bands == null) {
			return;
		}

		for(int i = 0; i < bands.length; i++) {
			bands[i].setSuppressBlank(suppressBlank);
		}
	}

	/**
	 * Flatten a section lens into a list of its header, content and
	 * footer bands.
	 */
	public static SectionBand[] genSectionBands(SectionLens section) {
		Vector v = new Vector();
		// The order is headers from outer to inner, then content, then footers from inner to
		// outer. With one nested level this gives H0, H1, content, F1, F0.
		SectionBand[] headers = section.getSectionHeader();

		if(headers != null) {
			for(int i = 0; i < headers.length; i++) {
				v.add(headers[i]);
			}
		}

		Object content = section.getSectionContent();
		SectionBand[] bands;

		if(content instanceof SectionLens) {
			bands = genSectionBands((SectionLens) content);
		}
		else {
			bands = (SectionBand[]) content;
		}

		if(bands.length > 0) {
			for(int i = 0; i < bands.length; i++) {
				v.add(bands[i]);
			}
		}

		SectionBand[] footers = section.getSectionFooter();

		if(footers != null) {
			for(int i = 0; i < footers.length; i++) {
				v.add(footers[i]);
			}
		}

		bands = new SectionBand[v.size()];

		v.copyInto(bands);
		return bands;
	}

	public static SectionBand[] getSectionContent(Object content) {		
		// Follows nested lens content until it reaches a band array. Returns null when the chain
		// ends in null.
		while(content != null) {
			if(content instanceof SectionBand[]) {
				return (SectionBand[])content;
			}
			
			content = ((SectionLens)content).getSectionContent();
		}
		
		return null;
	}

	/**
	 * Default gaps of 4 and 2 points. generateFields overwrites them from gen.hgap and gen.vgap,
	 * and the change stays for every later call in the process.
	 */
	static int hgap = 4;
	static int vgap = 2;
	/**
	 * The fixed height insert gives each appended subreport.
	 */
	static final int SUB_H = 16;
	/**
	 * Set by generateFields from suppress.blank and applied to every band it creates or touches.
	 */
	static boolean suppressBlank = false;
}
