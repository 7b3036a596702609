package fendato.sree.store;

import fendato.report.Common;
import fendato.report.StylePage;
import fendato.sree.SreeLog;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XMLPageData, standard page based on xml storage.
 */
public class XMLPageData implements PageReportData {
	/**
	 * Loads every page at construction. If loading fails, pages keeps its empty vector, so
	 * getPageCount returns 0 and getPage throws for any index.
	 */
	public XMLPageData(DataStorage storage, String path, String ver) {
		this.storage = storage;
		this.path = path;
		this.ver = ver;
		init();
	}

	/**
	 * Get a indexed report page.
	 */
	public StylePage getPage(int idx) {
		return (StylePage) pages.elementAt(idx);
	}

	/**
	 * Get report page count.
	 */
	public int getPageCount() {
		return pages.size();
	}

	/**
	 * Get the type of this reportData.
	 * @return the type of this reportData.
	 */
	public String getType() {
		return "xgm";
	}

	/**
	 * Load data from stroage.
	 */
	private void init() {
		try {
			InputStream in = null;

			try {
				// The lock is keyed by absolute path, so loads of the same file through different
				// relative paths wait for each other. The finally block releases it even on the
				// early return.
				Common.lock(new File(path).getAbsolutePath());

				File file = (File) (storage instanceof VersionedStorage ?
					((VersionedStorage) storage).checkout(path, ver)
					: storage.checkout(path));
				// nothing to load if the file could not be checked out
				if(file == null){
					return;
				}
				in = new FileInputStream(file);

				try {
					// Only an IOException falls back to plain XML. Any other exception reaches the
					// outer handler and leaves pages empty.
					pages = readPages(in); // zip format

					if(pages.size() == 0) {
						throw new IOException("No pages found in zip format");
					}
				}
				catch(IOException ioe) {
					SreeLog.print(ioe);

					// The zip attempt has consumed the stream, so the file is reopened to parse it
					// again from the start.
					in.close();
					in = new FileInputStream(file);
					pages = readPages43(in); // plain xml
				}

				in.close();
			}
			catch(Exception ex) {
				SreeLog.print(ex);

				try {
					if(in != null) {
						in.close();
					}
				}
				catch(IOException closeEx) {
				}
			}
		}
		finally {
			Common.unlock(new File(path).getAbsolutePath());
		}
	}

	/**
	 * Read pages from stream.
	 */
	private Vector readPages(InputStream input) throws Exception {
		Vector pages = new Vector();
		ZipInputStream2 zin = new ZipInputStream2(input);
		ZipEntry entry;

		// Each zip entry holds one XML document. Only the first StylePage of an entry is used, and
		// entries without one are skipped.
		while((entry = zin.getNextEntry()) != null) {
			// The parser closes the stream after each document. ZipInputStream2 ignores that
			// close, so getNextEntry can still move to the next entry.
			Document doc = Tool.parseXML(zin);
			NodeList list = null;

			if(doc != null) {
				list = doc.getElementsByTagName("StylePage");
			}

			if(list != null && list.getLength() > 0) {
				Element elem = (Element) list.item(0);
				StylePage page = new StylePage(null, 72);

				page.parseXML(elem);
				pages.addElement(page);
			}
		}

		// This is the only place the zip stream and the file under it are really closed.
		zin.close2();

		return pages;
	}

	/**
	 * Read pages from stream.
	 */
	private static synchronized Vector readPages43(InputStream input) throws Exception {
		Vector pages = new Vector();
		Document doc = Tool.parseXML(input);
		NodeList list = null;

		if(doc != null) {
			list = doc.getElementsByTagName("StylePage");
		}

		for(int i = 0; list != null && i < list.getLength(); i++) {
			StylePage page = new StylePage(null, 72);
			Element elem = (Element) list.item(i);

			page.parseXML(elem);
			pages.addElement(page);
		}

		return pages;
	}

	/**
	 * Zip stream that stays open when the xml parser closes it;
	 * close2 closes it for real.
	 */
	static class ZipInputStream2 extends ZipInputStream {
		/**
		 * Creates a new ZipInputStream that uses the default inflater.
		 */
		public ZipInputStream2(InputStream in) {
			super(in);
		}

		/**
		 * Left empty on purpose so the parser cannot close the zip stream between entries.
		 */
		public void close() {
		}

		public void close2() throws IOException {
			super.close();
		}
	}

	private DataStorage storage;
	private String path, ver;
	private Vector pages = new Vector(); // vector of StylePage
}
