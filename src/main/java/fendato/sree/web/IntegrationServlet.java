/*
 * Shows service output inside an external HTML tag page named by the userURL parameter. process
 * turns that URL into an absolute one and fetches the page over HTTP or HTTPS, passing on the
 * caller's headers and form body. It keeps the page in a PageCache under a generated page ID, and
 * two maps link each ID to its URL and post body. The request then goes through the service with
 * that ID as uPID, and the tag page's sree.header and sree.body template values are filled from
 * the resulting page. sreeparm comments inside the tag page set its cache timeout and extra
 * request parameters.
 */
package fendato.sree.web;


import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.util.Tool;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * This servlet is responsible for handling requests from the client web browser.
 */
public class IntegrationServlet extends BaseServlet {
	public IntegrationServlet() {
		super();

		servlet = this;
	}

	/**
	 * Initializes the servlet.
	 */
	public void init(ServletConfig config) throws ServletException {
		// The cache is created first. If the blank1.html resource cannot be copied, init throws
		// ServletException and the servlet does not start.
		super.init(config);

		// initialize the cache
		cache = new PageCache();

		Tool.invokeThread(threadG,
		new Runnable(){
			public void run(){
				String value = null;
				if((value = SreeEnv.getProperty("integration.cache.page")) != null) {
					// Only an explicit integration.cache.page value changes the flag: true in any
					// letter case keeps caching on, and any other value turns it off. When the
					// property is unset, the default of true stays.
					cacheContent =  (value.equalsIgnoreCase("true")) ? true : false;
				}
			}
		});

		// read the Table of Contents frame page
		try {
			StringWriter writer = new StringWriter();
			WebService.copyResource("/fendato/sree/web/blank1.html", new PrintWriter(writer));
			framePage =  writer.toString();
		}
		catch(IOException ex) {
			throw new ServletException(ex);
		}
	}

	/**
	 * Process request.
	 */
	protected void process(final HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		// create request/response
		HttpServiceRequest sreeReq = new HttpServiceRequest(request);
		HttpServiceResponse sreeRes = new HttpServiceResponse(response);
		// This is null when no userURL parameter is sent, which marks a request that does not come
		// from an integration page.
		String userURL = getFullUserURL(request, response);
		String uPageID = sreeReq.getParameter("uPageID");
		String op = sreeReq.getParameter("op");

		String page;
		// Without a uPageID, the page is found by its URL and post body. With one, the ID from an
		// earlier response is used directly.
		if(uPageID == null) {
			if(userURL == null) { // not a request from integration page
				process(request, response, sreeReq, sreeRes);
				return;
			}

			// get postContent
			String postContent = null;

			if(request.getMethod().equalsIgnoreCase("POST")) {
				postContent = getPostContent(request, response);
			}

			// check if the usercontent exists in cache
			UserContent userContent = new UserContent(userURL, postContent);

			// When caching is off, the lookup is skipped, so every such request builds a new page
			// ID.
			if(cacheContent) {
				uPageID = (String) usercontentIdMap.get(userContent);
			}
			else {
				uPageID = null;
			}

			if(uPageID == null) {
				// get page content from network
				page = getTagPage(userContent, request, response);

				// A page that cannot be fetched goes to defaultProcess with a null page, which
				// answers a ping or hands the request on without sreeparm parameters.
				if(page == null) {
					defaultProcess(request, response, sreeReq, sreeRes, page);
					return;
				}

				// put the page content in cache, and generate the associated pageId
				long timeOut = getTimeOut(page);
				// nextPageTime returns a strictly increasing number, so IDs built here differ
				// within this class. Both maps are filled before caching, so a later request with
				// this ID can refetch the page even if it was never cached.
				uPageID = "UPAGEID1..,.." + nextPageTime() + "UPAGEID2..,..";

				idUsercontentMap.put(uPageID, userContent);
				usercontentIdMap.put(userContent, uPageID);

				// With minTimeOut at 0, a page whose sreeparm timeout is 0 or negative is not
				// cached. Its ID still maps to its URL, so every later request with that ID
				// refetches the page.
				if(timeOut > minTimeOut) {
					cache.putPage(uPageID, timeOut, page);
				}
			}
			else {
				// get page ID from the cache
				page = cache.getPage(uPageID);

				// The ID is known but the cache no longer holds its content, so the page is
				// fetched again from the stored URL and post body.
				if(page == null) { // in case the page is in cache, but the page content is not, or the content has been expired
					// get page content from network
					page = getTagPage((UserContent) idUsercontentMap.get(uPageID), request, response);

					if(page == null) {
						process(request, response, sreeReq, sreeRes);
						return;
					}

					// put the page content in cache
					long timeOut = getTimeOut(page);

					if(timeOut > minTimeOut) {
						cache.putPage(uPageID, timeOut, page);
					}
				}
			}
		}
		else { // if exists in cache
			String postContent = null;

			if(request.getMethod().equalsIgnoreCase("POST")) {
				postContent = getPostContent(request, response);
			}

			UserContent userContent = new UserContent(userURL, postContent);
			page = cache.getPage(uPageID);

			// If the given ID is not in idUsercontentMap, getTagPage receives null, logs it and
			// returns null, so the request falls back to the four-argument process.
			if(page == null) { // in case the page is in cache, but the page content is not
				// get page content from network
				page = getTagPage((UserContent) idUsercontentMap.get(uPageID), request, response);

				if(page == null) {
					process(request, response, sreeReq, sreeRes);
					return;
				}

				// put the page content in cache
				long timeOut = getTimeOut(page);

				if(timeOut > minTimeOut) {
					cache.putPage(uPageID, timeOut, page);
				}
			}
		}

		// For the Toc operation, the frame template read in init replaces the tag page, and the
		// service output fills that template instead.
		if(op != null && op.equals("Toc")) {
			page = framePage;
		}

		final String finalPageId = uPageID;
		// The wrapper forces table output and answers uPID with the page ID. Every other parameter
		// passes through to the original request.
		HttpServiceRequest wraper = new HttpServiceRequest(request) {
			public boolean isForceTable() {
				return true;
			}

			public String getParameter(String name) {
				if(name.equals("uPID")) {
					return finalPageId;
				}

				return super.getParameter(name);
			}
		};

		HttpServiceResponse dhtmlResp = new HttpServiceResponse(response);
		// Only result types 1 and 2 are merged into the tag page. For any other type, this method
		// writes nothing more after the service call.
		int type = service.processRequest(wraper, dhtmlResp);

		if(type == 1 || type == 2) {
			DHTMLPage page2 = dhtmlResp.getDHTMLPage();
			Hashtable vals = new Hashtable();

			// link stylesheets
			StringWriter temp = new StringWriter();
			// sree.header holds the page's styles in a style element, followed by its imports and
			// header markup.
			temp.write("<style type=\"text/css\">");
			temp.write(page2.getStyles());
			temp.write("</style>");
			temp.write(page2.getImports());
			temp.write(page2.getHeader());
			vals.put("sree.header", temp.toString());

			// prepare the sree.body parameter
			temp = new StringWriter();
			// sree.body holds, in order: the page script, the toolbar for type 1 only, the body,
			// and the onLoad script.
			temp.write("<script language=\"JavaScript\">");
			temp.write(page2.getScript());
			temp.write("</script>");

			if(type == 1) {
				PrintWriter wr = new PrintWriter(temp);
				page2.writeToolbar(wr);
				wr.flush();
			}

			temp.write(page2.getBody());

			// set an 'onLoad' handler
			temp.write("<script language=\"JavaScript\">");
			temp.write(page2.getOnLoadScript());
			temp.write("</script>");
			// The two values are then given to HTMLUtil.copyTemplate along with the tag page's
			// bytes, and its output goes to the response stream.
			vals.put("sree.body", new String(temp.toString().getBytes("UTF8")));

			// now fill the tag page template.
			HTMLUtil.copyTemplate(
				new ByteArrayInputStream(page.getBytes()),
				new PrintWriter(new OutputStreamWriter(response.getOutputStream())),
				vals);
		}

		// clear the page from the response
		dhtmlResp.setDHTMLPage(null);
	}

	/**
	 * A ping gets the text ok in UTF-8 and ends there. Otherwise, each sreeparm key and value
	 * found in the page is set on sreeReq before the four-argument defaultProcess handles it.
	 */
	private void defaultProcess(HttpServletRequest request, HttpServletResponse response,
		HttpServiceRequest sreeReq, HttpServiceResponse sreeRes, String page)
		throws IOException, ServletException
	{
		String op = sreeReq.getParameter("op");

		// is it a ping?
		if(op != null && op.equals("ping")) {
			PrintWriter writer = new PrintWriter
				(new OutputStreamWriter(response.getOutputStream(), "UTF8"));

			writer.write("ok");
			writer.close();
			return;
		}

		if(page != null) {
			Hashtable parms = getUserParms(page);

			for(Enumeration e = parms.keys(); e.hasMoreElements(); ) {
				Object key = e.nextElement();
				sreeReq.setParameter((String) key, (String) parms.get(key));
			}
		}

		defaultProcess(request, response, sreeReq, sreeRes);
	}

	private Hashtable getUserParms(String page) {
		// Searching a lower-cased copy finds the marker in any letter case. The substrings are cut
		// from the original page, so keys and values keep their case.
		String lowerPage = page.toLowerCase();
		Hashtable parms = new Hashtable();
		int index1 = 0, index2 = 0;

		while((index1 = lowerPage.indexOf("<!--sreeparm", index2)) > -1) {
			index2 = lowerPage.indexOf("-->", index1);

			if(index2 > -1) {
				// Adding 12 skips the sreeparm marker itself. For example, <!--sreeparm report =
				// Sales --> gives key report and value Sales after trimming. Text without = is
				// skipped, and a repeated key keeps its last value.
				String parm  = page.substring(index1 + 12, index2);
				int iequals = parm.indexOf("=");

				if(iequals > -1) {
					String ikey = parm.substring(0, iequals);
					String ivalue = parm.substring(iequals + 1);
					parms.put(ikey.trim(), ivalue.trim());
				}
			}
			else {
				// unterminated parameter comment
				break;
			}
		}

		return parms;
	}

	// Releases the page cache.
	public void destroy() {
		cache.destroy();
	}

	private static String getFullUserURL(HttpServletRequest request,
			HttpServletResponse response) {
		// A missing or empty userURL gives null. Otherwise one double quote is stripped from each
		// end if present.
		String userURL = request.getParameter("userURL");

		if(userURL == null || userURL.length() == 0) {
			return null;
		}

		String requestURI = new String(request.getRequestURI());
		String serverName = request.getServerName();
		int    serverPort = request.getServerPort();

		if(userURL.charAt(0) == '\"') {
			userURL = userURL.substring(1);
		}

		if(userURL.length() > 0 && userURL.charAt(userURL.length() - 1) == '\"') {
			userURL = userURL.substring(0, userURL.length() - 1);
		}

		if(!userURL.toLowerCase().startsWith("http:") &&
			!userURL.toLowerCase().startsWith("https:")) {
			if(userURL.startsWith("/")) {
				userURL = "http://" + serverName + ":" +
					serverPort + userURL;
			}
			else {
				int index = requestURI.lastIndexOf("/");
				String uri = requestURI.substring(0, index + 1);
				userURL = "http://" + serverName + ":" +
					serverPort + uri + userURL;
			}
		}

		return userURL;
	}

	/**
	 * Trust manager used for the *https* protocol.
	 */
	public static class MyX509TrustManager implements X509TrustManager {
		/**
		 * Each method builds a new default TrustManagerFactory and hands the call to its first
		 * X509 trust manager. When there is none, the check methods throw CertificateException and
		 * this method returns null.
		 */
		public X509Certificate[] getAcceptedIssuers() {
			X509TrustManager tm = getDefaultTrustManager();
			return tm == null ? null : tm.getAcceptedIssuers();
		}

		/**
		 * Check if the client is trusted.
		 * @param cert the client certificate chain.
		 * @throws CertificateException if the default trust manager refuses the chain.
		 */
		public void checkClientTrusted(X509Certificate[] cert, String authType)
			throws CertificateException
		{
			getTrustManager().checkClientTrusted(cert, authType);
		}

		/**
		 * Check if the server is trusted.
		 * @param cert the server certificate chain.
		 * @throws CertificateException if the default trust manager refuses the chain.
		 */
		public void checkServerTrusted(X509Certificate[] cert, String authType)
			throws CertificateException
		{
			getTrustManager().checkServerTrusted(cert, authType);
		}

		private static X509TrustManager getTrustManager() throws CertificateException {
			X509TrustManager tm = getDefaultTrustManager();

			if(tm == null) {
				throw new CertificateException("No default trust manager");
			}

			return tm;
		}

		private static X509TrustManager getDefaultTrustManager() {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trust store.
				tmf.init((KeyStore) null);
				TrustManager[] tms = tmf.getTrustManagers();

				for(int i = 0; tms != null && i < tms.length; i++) {
					if(tms[i] instanceof X509TrustManager) {
						return (X509TrustManager) tms[i];
					}
				}
			}
			catch(Exception ex) {
				SreeLog.print("Exception: " + ex);
			}

			return null;
		}
	}

	/**
	 * Get the page content.
	 * @param userContent the requested url and its post content.
	 * @return page content.
	 */
	static String getTagPage(UserContent userContent,
			HttpServletRequest request, HttpServletResponse response) {
		// Returns null for a null argument, an empty URL or any exception while connecting or
		// reading, so callers treat null as a failed fetch.
		if(userContent == null) {
			SreeLog.print("getTagPage occurs error: param userContent is null.");
			return null;
		}

		String userURL = userContent.userURL;
		String postContent = userContent.postContent;
		StringBuffer sb = new StringBuffer();
		InputStreamReader isr;
		BufferedReader br = null;
		URL url;
		String line = null;

		if(userURL == null || userURL.length() == 0) {
			SreeLog.print("userURL is not an illegal string: " + userURL);
			return null;
		}

		try {
			url = new URL(userURL);

			URLConnection connection = url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			// Every header of the incoming request is copied onto the outgoing one, including its
			// cookies.
			Enumeration hnames = request.getHeaderNames();
			String header;

			while(hnames.hasMoreElements()) {
				header = (String) hnames.nextElement();
				connection.setRequestProperty(header, request.getHeader(header));
			}

			// A non-empty post body is sent form-encoded. Writing to the connection's output
			// stream makes the HTTP request a POST.
			if(postContent != null && postContent.length() > 0) {
				connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

				DataOutputStream output = new DataOutputStream(
					connection.getOutputStream());
				output.writeBytes(postContent);
				output.flush();
				output.close();
			}

			br = null;

			if(userURL.toLowerCase().startsWith("https:")) {
				System.setProperty("java.protocol.handler.pkgs",
					"com.sun.net.ssl.internal.www.protocol");

				HttpsURLConnection connection2 = (HttpsURLConnection) connection;
				isr = new InputStreamReader(connection2.getInputStream());
				br = new BufferedReader(isr);
			}
			else {
				isr = new InputStreamReader(connection.getInputStream());
				br = new BufferedReader(isr);
			}

			line = null;

			// Lines are joined with a newline, so every line ending becomes a newline and the text
			// ends with one. The readers use the platform default charset.
			while((line = br.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}

			// A Set-Cookie header from the tag page's server is copied onto this servlet's
			// response to the browser.
			String cookie = connection.getHeaderField("Set-Cookie");

			if(cookie != null) {
				response.setHeader("Set-Cookie", cookie);
			}

			br.close();
			br = null;
			isr = null;
		}
		catch(MalformedURLException ex) {
			SreeLog.print("MalformedURLException: " + ex);
			ex.printStackTrace();
			return null;
		}
		catch(IOException ex) {
			SreeLog.print("IOException: " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
		catch(Exception ex) {
			SreeLog.print("Exception: " + ex);
			ex.printStackTrace();
			return null;
		}
		finally {
			if(br != null) {
				try {
					br.close();
				}
				catch(IOException ex) {
					SreeLog.print("IOException: " + ex.getMessage());
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Get the timeout parameter out of html page.
	 * @param htmlDoc html page.
	 * @return return the timeout parameter out of html page.
	 */
	public static long getTimeOut(String htmlDoc) {
		// Scans sreeparm comments in the lower-cased text and returns the first timeout value. For
		// example, <!--sreeparm timeout=60000--> gives 60000. A first timeout that is not a
		// number, or no timeout at all, gives defaultTimeOut of 3600000 ms.
		String tstr = htmlDoc.toLowerCase();
		int index1 = 0, index2 = 0;

		while((index1 = tstr.indexOf("<!--sreeparm", index2)) > -1) {
			index2 = tstr.indexOf("-->", index1);

			if(index2 > -1) {
				String parm  = tstr.substring(index1 + 12, index2);
				int iequals = parm.indexOf("=");

				if(iequals > -1) {
					String ikey = parm.substring(0, iequals);
					String ivalue = parm.substring(iequals + 1);
					String key = ikey.trim();
					String value = ivalue.trim();

					if(key.equalsIgnoreCase("timeout")) {
						try {
							return Long.parseLong(value);
						}
						catch(NumberFormatException ex) {
						String message =
							"getTimeOut parsed a string not containing a parsable long.";
						SreeLog.print(message + ex);

						return defaultTimeOut;
						}
					}
				}
			}
			else {
				// unterminated parameter comment
				break;
			}
		}

		return defaultTimeOut;
	}

	/**
	 * This method is used to remove the repeated parameter from query parameters.
	 */
	public static String getPostContent(HttpServletRequest request,
		HttpServletResponse response) {
		// Rebuilds a URL-encoded body from the request parameters, leaving out values that also
		// appear in the query string. With query a=1 and posted a=1&a=2&b=3, a has values 1, 1 and
		// 2, and only 2 is kept, giving a=2&b=3. A posted value equal to a query value is dropped
		// too.
		String postContent = "";
		String query = request.getQueryString();
		Hashtable queryParams = new Hashtable();

		if(query != null) {
			queryParams = HttpUtils.parseQueryString(query);
		}

		Enumeration anames = request.getParameterNames();

		while(anames.hasMoreElements()) {
			String aname = (String) anames.nextElement();
			String[] qparams = (String[]) queryParams.get(aname);

			if(qparams != null) {
				String[] params = request.getParameterValues(aname);

				for(int i = 0; i < params.length; i++) {
					boolean notInQuery = true;

					for(int j = 0; j < qparams.length; j++) {
						if(params[i].equals(qparams[j])) {
							notInQuery = false;
						}
					}

					if(notInQuery) {
						postContent = postContent + "&" + Tool.encodeURL(aname) + "=" + Tool.encodeURL(params[i]);
					}
				}

				continue;
			}

			String[] params = request.getParameterValues(aname);

			for(int i = 0; i < params.length; i++) {
				postContent = postContent + "&" + Tool.encodeURL(aname) + "=" +
					Tool.encodeURL(params[i]);
			}
		}

		// Each pair is added with a leading &, which is removed here. No remaining pairs gives
		// null, which getTagPage treats as no body.
		if(postContent.length() == 0) {
			return null;
		}

		return postContent.substring(1);
	}

	private static synchronized long nextPageTime() {
		// Two calls in the same millisecond 1000 return 1000 and 1001. A clock that goes back
		// still yields a value above the last one. Being static synchronized, this holds across
		// all threads.
		long t = System.currentTimeMillis();

		if(t <= lastPageTime) {
			t = lastPageTime + 1;
		}

		lastPageTime = t;
		return t;
	}

	// last time value used for a page ID.
	private static long lastPageTime = 0;

	// a mapping from page IDs to user contents.
	Hashtable idUsercontentMap = new Hashtable(PageCache.capacity);
	// a mapping from user contents to page IDs.
	Hashtable usercontentIdMap = new Hashtable(PageCache.capacity);

	/**
	 * Default timeout(ms) of cache for html page, one hour.
	 */
	public static long defaultTimeOut = 3600000;
	/**
	 * The min time out to put the page in cache.
	 */
	public static long minTimeOut = 0;

	// raw tag page cache
	private PageCache cache = null;
	/**
	 * process reads this on each request. init may change it from the integration.cache.page
	 * property.
	 */
	private boolean cacheContent = true;

	// dummy tag page for Toc frame
	private String framePage = null;

	/**
	 * Pairs a resolved URL with its post body and serves as the key of usercontentIdMap. Two
	 * instances are equal when both fields match, with a null field compared against null.
	 * hashCode sums the hashes of the non-null fields, so matching pairs hash alike.
	 */
	class UserContent implements Serializable {
		String userURL;
		String postContent;

		public UserContent(String userURL, String postContent) {
			this.userURL = userURL;
			this.postContent = postContent;
		}

		public boolean equals(Object obj) {
			if(!(obj instanceof UserContent)) {
				return false;
			}

			UserContent userContent = (UserContent) obj;

			if(userURL == null) {
				if(postContent == null) {
					return userContent.userURL == null &&
						userContent.postContent == null ;
				}
				else {
					return userContent.userURL == null &&
						postContent.equals(userContent.postContent);
				}
			}
			else {
				if(postContent == null) {
					return userContent.postContent == null &&
						userURL.equals(userContent.userURL);
				}

				return  userContent.userURL.equals(userURL) &&
					userContent.postContent.equals(postContent);
			}
		}

		public int hashCode() {
			if(userURL == null && postContent == null) {
				return "".hashCode();
			}
			else if(userURL == null) {
				return postContent.hashCode();
			}
			else if(postContent == null) {
				return userURL.hashCode();
			}
			else {
				return userURL.hashCode() + postContent.hashCode();
			}
		}
	}
}
