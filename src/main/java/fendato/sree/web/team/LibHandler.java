package fendato.sree.web.team;

import fendato.report.LibManager;
import fendato.sree.SreeLog;
import fendato.util.Catalog;

import java.io.OutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * TeamServer servlet LibHandler, used to process library operations.
 *
 */
public class LibHandler extends TeamServlet.TeamHandler {
	@Override
	public void process(HttpServletRequest req, HttpServletResponse res,
		String op) {
		try {
			LibManager mgr = LibManager.getManager();
			// the request and response streams are used directly, without GZIP
			ServletInputStream bin = req.getInputStream();
			OutputStream out = res.getOutputStream();
			
			// post request header, refresh to post
			res.setIntHeader("Team_status", 4);

			// refresh operation of library manager
			if("refresh".equals(op)) {
				long ts2 = Long.parseLong(getReqHeader(req, "ts"));
				long lmtime = mgr.lastModified();
				
				setRespHeader(res, "ts", lmtime + "");

				if(ts2 != lmtime) {
					mgr.save(out);
				}

				out.flush();
			}
			// save operation of library manager
			else if("save".equals(op)) {
				mgr.removeAllElements();
				mgr.loadLibrary(bin);
				mgr.save();

				long lmtime = mgr.lastModified();

				setRespHeader(res, "ts", lmtime + "");
				out.flush();
			}
			else {
				res.setIntHeader("Team_status", 2);
				res.setHeader("Team_error",
					Catalog.getCatalog().getString("common.team.unsupportOperationError", op));
			}
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
			// error occurs, set exception status
			res.setIntHeader("Team_status", 2);
			res.setHeader("Team_error",
				Catalog.getCatalog().getString("common.team.processOperationFailed", op));
		}
	}
}
