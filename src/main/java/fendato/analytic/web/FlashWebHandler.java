/*
 * Renders a Flash (SWF) preview of one table style as the response to a web request. The
 * five-argument WebHandler entry point hands off to the two-argument process, which acts only when
 * the action parameter is "getTableStyle". It builds a single-table StyleSheet on a small page and
 * fills a sample table with either a centred "No Style" label or a grid of cell coordinates
 * wrapped in the named style. The sheet then passes through the session manager, is turned into
 * SWF in memory, and the bytes are copied to the response; failures are logged, not thrown.
 */
package fendato.analytic.web;

import fendato.analytic.web.flash.flashgen.FlashGenerator;
import fendato.graph.GraphConstants;
import fendato.report.StyleConstants;
import fendato.report.StyleSheet;
import fendato.report.XSessionManager;
import fendato.report.internal.StyleTreeModel;
import fendato.report.lens.DefaultTableLens;
import fendato.report.style.TableStyle;
import fendato.sree.AnalyticRepository;
import fendato.sree.SreeLog;
import fendato.sree.internal.WebHandler;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.util.Catalog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

class FlashWebHandler extends WebHandler {
	public FlashWebHandler() {
	}

	/**
	 * Process a request for a specified service.
	 * @param req server request
	 * @param res server response
	 * @param out output stream
	 * @param engine repository engine
	 * @param adhocQuery adhoc query
	 *
	 */
	public void process(ServiceRequest req, ServiceResponse res, PrintWriter out,
							  AnalyticRepository engine, String adhocQuery) throws Exception {
		// The writer, engine and query arguments are not used.
		FlashWebHandler.this.process(req, res);
	}

	/**
	 * Write a flash preview of the requested table style.
	 * @param req server request
	 * @param res server response
	 */
	public void process(ServiceRequest req, ServiceResponse res) {
		// With no action parameter nothing is written to the response.
		if(req.getParameter("action") == null)
			return;

		try {
			if(req.getParameter("action").equals("getTableStyle")){
				PrintWriter out =
					new PrintWriter(new OutputStreamWriter(res.getOutputStream()));

				String tableStyle = req.getParameter("style");
				// The Flash content type is set before any bytes go to the output stream.
				res.setContentType("application/x-shockwave-flash");
				OutputStream wout = res.getOutputStream();
				StyleSheet swf = new StyleSheet();
				// Small page, default margin and header and footer at the edge, so the table takes
				// up most of the preview.
				swf.setPageSize(new fendato.report.Size(5.5, 8.0));
				swf.setMargin(new fendato.report.Margin());
				swf.setHeaderFromEdge(0);
				swf.setFooterFromEdge(0);

				if(tableStyle.equals("noStyle")){

					// Five rows by one column with text only in the middle row (index 2), so the
					// label sits vertically centred among four empty rows.
					String[][] data = new String[5][1];
					data[2][0] = Catalog.getCatalog().getString("No Style");
					DefaultTableLens table = new DefaultTableLens(data);
					table.setRowHeight(16);
					table.setFont(GraphConstants.DEFAULT_TEXT_FONT);
					table.setAlignment(StyleConstants.V_CENTER | StyleConstants.H_CENTER);
					table.setColBorder(StyleConstants.NO_BORDER);
					table.setRowBorder(StyleConstants.NO_BORDER);
					swf.addTable(table);
				}
				else{
					// A name the style tree does not know is taken as a simple class name under
					// fendato.report.style and built with its no-argument constructor; an unknown
					// class throws, and the error is logged below.
					TableStyle style = StyleTreeModel.get(tableStyle);

					if(style == null){
						String cls = "fendato.report.style." + tableStyle;

						if(Class.forName(cls) != null){
							Class clz = Class.forName(cls);
							style = (TableStyle) clz.newInstance();
						}
					}

					// Each sample cell shows its own position, for example data[1][2] is "1,2",
					// and with the first column marked as a header the style's header-column
					// formatting shows.
					String[][] data = new String[5][4];

					for(int i = 0; i < data.length; i++){
						for(int j = 0; j < data[i].length; j++){
							data[i][j] = i + "," + j;
						}
					}

					DefaultTableLens table = new DefaultTableLens(data);
					table.setHeaderColCount(1);
					style.setTable(table);
					swf.addTable(style);
				}

				// The SWF is generated in full in memory and then written to the response in a
				// single write.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				FlashGenerator gen = new FlashGenerator(baos);
				// The session manager runs the stylesheet before the generator renders it.
				XSessionManager.getSessionManager().execute(swf);
				gen.generate(swf);
				baos.close();
				byte[] b = baos.toByteArray();
				wout.write(b, 0, b.length);
				wout.flush();
				out.flush();
			}
		}
		catch(Exception e) {
			// On any failure the response may be empty or only partly written.
			SreeLog.print(e, SreeLog.ERROR);
		}
	}
}
