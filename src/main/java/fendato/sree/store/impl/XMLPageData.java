/*
 * Reads a stored report and its pages lazily from a data storage, for a path and an optional
 * version. The synchronized init runs once: while holding a lock on the path, it checks out the
 * data and opens it as a zip, reads a leading "report.srt" entry as the report, and leaves the
 * stream at the first page entry. If that raises an IOException, it checks the data out again and
 * parses it as one XML document whose StylePage elements become an in-memory page list. getPages
 * hands out a single-use enumeration that serves pages from that list or parses one zip entry per
 * page. dispose closes the stream and deletes any temporary copy.
 */
package fendato.sree.store.impl;

import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.report.io.Builder;
import fendato.sree.SreeLog;
import fendato.sree.store.DataStorage;
import fendato.sree.store.PageReportData;
import fendato.sree.store.VersionedStorage;
import fendato.util.Tool;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class implements an XML page data.
 */
public class XMLPageData implements PageReportData {
	/**
	 * Create an XML page data.
	 */
	public XMLPageData(DataStorage data, String path, String ver) {
		this.storage = data;
		this.path = path;
		this.ver = ver;
	}

	/**
	 * Get the report.
	 */
	public ReportSheet getReport() {
		init();
		return report;
	}

	/**
	 * Get the pages of the report.
	 * @return all pages.
	 */
	public Enumeration getPages() {
		// The enumeration consumes the shared zip stream and entry fields, so a second enumeration
		// would start from a half-read stream.
		if(used) {
			throw new RuntimeException("The method should be called only once!");
		}

		used = true;

		return new Enumeration() {
			// Set after a parse failure so that hasMoreElements then answers false and the
			// caller's loop ends.
			boolean failed = false;

			public boolean hasMoreElements() {
				synchronized(XMLPageData.this) {
					if(failed) {
						return false;
					}

					init();
					
					// Non-null only on the fallback path, where every page was already parsed in
					// init.
					if(pages != null) {
						return pages.hasMoreElements();
					}
					else if(zip == null) {
						return false;
					}

					// entry is left set until nextElement reads it, so repeated hasMoreElements
					// calls do not skip a page; only a null entry advances the stream.
					if(entry == null) {
						try {
							entry = zip.getNextEntry();
						}
						catch(Exception ex) {
							SreeLog.print(ex, SreeLog.ERROR);
						}

						if(entry == null) {
							try {
								// close on ZipInputStream2 does nothing, so close2 is the call
								// that really closes it.
								zip.close2();
							}
							catch(Exception ex) {
								SreeLog.print(ex, SreeLog.ERROR);
							}

							zip = null;
						}
					}

					boolean res = entry != null;

					// Once no entry remains, the underlying stream is closed as well, since close2
					// already ended the zip.
					if(!res) {
						try {
							if(in != null) {
								in.close();
								in = null;
							}
						}
						catch(Exception e) {

						}
					}

					return res;
				}
			}

			public Object nextElement() {
				synchronized(XMLPageData.this) {
					init();
					
					if(pages != null) {
						return pages.nextElement();
					}

					StylePage page = null;
	
					// When no entry remains, this returns null rather than throwing
					// NoSuchElementException.
					if(hasMoreElements()) {
						try {
							Document doc = Tool.parseXML(zip);
	
							if(doc != null) {
								NodeList list = doc.getElementsByTagName("StylePage");
	
								// Only the first StylePage element in an entry is used, and an
								// entry without one yields a null page.
								if(list.getLength() > 0) {
									page = new StylePage(null);
									page.parseXML((Element) list.item(0));
								}
	
								Tool.freeNode(doc);
							}
	
							// Clearing entry makes the next hasMoreElements advance to the
							// following zip entry.
							entry = null;
						}
						catch(Exception ex) {
							failed = true;
							SreeLog.print(ex, SreeLog.ERROR);
							throw new RuntimeException("Failed to parse page: " +
								path + " " + entry.getName());
						}
					}
	
					return page;
				}
			}
		};
	}

	/**
	 * inited is set before any work, so a failed init is not retried and later calls see whatever
	 * fields were set, possibly a null report.
	 */
	private synchronized void init() {
		if(inited) {
			return;
		}
		
		inited = true;
		
		try {
			// The lock key is the absolute path, and the finally block releases the same key.
			Tool.lock(new File(path).getAbsolutePath(), 30000);
			in = getInputStreamFromStorage();

			try {
				// ZipInputStream2 ignores close, so any close made while reading one entry leaves
				// the stream open for the next.
				zip = new ZipInputStream2(new BufferedInputStream(in));
				// For data that is not a zip, no entry is found, and the IOException thrown below
				// moves init to the older format.
				entry = zip.getNextEntry();

				if(entry == null) {
					throw new IOException("No zip entry found: " + path);
				}
	
				// Only a first entry named report.srt becomes the report; otherwise that entry is
				// kept in entry as the first page.
				if(entry.getName().equals("report.srt")) {
					report = Builder.readReport(zip);
					entry = zip.getNextEntry();
				}
			}
			catch(IOException ex) {
				SreeLog.print(ex, SreeLog.ERROR);
				
				try {
					in.close();
					in = null;
				}
				catch(Exception e) {
				}
	
				in = getInputStreamFromStorage();
				// The data is checked out again because the first stream was already partly read
				// and has been closed.
				pages = readPages43(in).elements();
			}
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
		}
		finally {
			Tool.unlock(new File(path).getAbsolutePath());
		}
	}

	/**
	 * Get an InputStream from the data storage.
	 */
	private InputStream getInputStreamFromStorage()
	{
		// Returns null when checkout throws or yields a type other than File, InputStream or byte
		// array; length is left unchanged in that case.
		Object data = null;
		InputStream in = null;

		try {
			if (storage instanceof VersionedStorage) {
				data = ((VersionedStorage)storage).checkout(path, ver);
			}
			else {
				data = storage.checkout(path);
			}

			if(data instanceof File) {
				File file = (File) data;
				// A checked-out File is copied to a cache temp file, and that copy is the one read
				// and later deleted by dispose.
				this.file = Tool.getCacheTempFile("temp", file.getName());
				
				Tool.fileCopy(file.getAbsolutePath(), this.file.getAbsolutePath());
				in = new FileInputStream(this.file);
				length = this.file.length();
			}
			else if(data instanceof InputStream) {
				in = (InputStream) data;
				// For a stream, length is the number of bytes available without blocking at this
				// moment.
				length = in.available();
			}
			else if(data instanceof byte[]) {
				byte[] bytes = (byte[]) data;
				in = new ByteArrayInputStream(bytes);
				length = bytes.length;
			}
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
		}

		return in;
	}

	/**
	 * Read pages in 4.3 format.
	 */
	private static Vector readPages43(InputStream in) throws Exception {
		// Parses the whole stream as one XML document and returns every StylePage element as a
		// page in document order; a null document gives an empty list. The stream is closed
		// afterwards.
		Vector<StylePage> pages = new Vector<>();
		Document doc = Tool.parseXML(in);
		NodeList list = null;

		if(doc != null) {
			list = doc.getElementsByTagName("StylePage");
		}

		for(int i = 0; list != null &&  i < list.getLength(); i++) {
			StylePage page = new StylePage(null);
			page.parseXML((Element) list.item(i));
			pages.addElement(page);
		}

		Tool.freeNode(doc);

		try {
			in.close();
			in = null;
		}
		catch(Exception ex) {

		}

		return pages;
	}

	public String getType() {
		return "xgm";
	}

	public long length() {
		// init runs first because length is only set while the data is checked out.
		init();
		return length;
	}

	/**
	 * This class is used to prevent ZipInputStream to close the original input
	 * stream.
	 */
	private static class ZipInputStream2 extends ZipInputStream {
		public ZipInputStream2(InputStream in) {
			super(in);
		}

		/**
		 * Left empty so that closes from readers of a single entry do not end the zip; close2 does
		 * the real close.
		 */
		public void close() {

		}

		public void close2() throws IOException {
			super.close();
		}
	}

	/**
	 * Can be called more than once, because the stream field is cleared after closing.
	 */
	public void dispose() {
		if(in != null) {
			try {
				in.close();
				in = null;
			}
			catch(Exception e) {
			}
		}
		
		if(file != null) {
			file.delete();
		}
	}
	
	/**
	 * Called when this PageData is garbage collected.
	 */
	protected void finalize() throws Throwable {
		dispose();
	}

	/**
	 * zip, entry and in are shared by init and the enumeration, which synchronize on this
	 * instance.
	 */
	private transient ZipInputStream2 zip;
	private transient ZipEntry entry = null;
	private transient InputStream in = null;
	private transient boolean inited = false;

	private transient boolean used = false;
	private ReportSheet report;
	private DataStorage storage;
	private Enumeration pages;
	private String path;
	private String ver;
	private long length;
	private File file;
}
