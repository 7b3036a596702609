package fendato.sree.internal;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.portal.PortalThemesManager;
import fendato.sree.security.SecurityEngine;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import fendato.sree.web.HttpServiceRequest;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;

/**
 * Static helpers for URL and HTML encoding, for expanding text templates stored as class
 * resources, and for writing the pages and AJAX results of the servlets.
 */
public class HTMLUtil
{

    public HTMLUtil()
    {
    }

    /**
     * Form-style encoding: a space becomes '+', letters and digits pass through, and anything else
     * becomes '%' plus two lowercase hex digits.
     */
    public static String encode(String text)
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(c == ' ')
                stringbuffer.append("+");
            else
            if(!Character.isLetterOrDigit(c))
            {
                // Left-pads the hex code to two digits, so a tab (9) gives "%09" and ',' (0x2c)
                // gives "%2c".
                String s = "00";
                s = s + Integer.toString(c, 16);
                stringbuffer.append("%" + s.substring(s.length() - 2));
            } else
            {
                stringbuffer.append(c);
            }
        }

        return stringbuffer.toString();
    }

    /**
     * Escapes text for display in HTML. Angle brackets become entities, each CR or LF becomes <br>
     * (so CRLF gives two), and a tab becomes one &nbsp;.
     */
    public static String encodeHTML(String text)
    {
        StringBuffer stringbuffer = new StringBuffer();
        boolean flag = false;
        char c = ' ';
        for(int i = 0; i < text.length(); i++)
        {
            char c1 = text.charAt(i);
            if(c1 == '\\')
                flag = true;
            if(flag)
            {
                stringbuffer.append(c1);
                flag = false;
            } else
            if(c1 == '<')
                stringbuffer.append("&lt;");
            else
            if(c1 == '>')
                stringbuffer.append("&gt;");
            else
            if(c1 == ' ')
            {
                // The second and later spaces of a run become &nbsp; so the browser keeps the
                // run's width. c holds the previous input character, not the output.
                if(c == ' ')
                    stringbuffer.append("&nbsp;");
                else
                    stringbuffer.append(" ");
            } else
            if(c1 == '\n' || c1 == '\r')
                stringbuffer.append("<br>");
            else
            if(c1 == '\t')
                stringbuffer.append("&nbsp;");
            else
                stringbuffer.append(c1);
            c = c1;
        }

        return stringbuffer.toString();
    }

    /**
     * Doubles every backslash, so a\b becomes a\\b.
     */
    public static String escapeEscape(String text)
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < text.length(); i++)
        {
            if(text.charAt(i) == '\\')
                stringbuffer.append("\\");
            stringbuffer.append(text.charAt(i));
        }

        return stringbuffer.toString();
    }

    public static void copyTemplate(String s, PrintWriter printwriter, Hashtable hashtable)
        throws IOException
    {
        // A relative name (web/report.js) is resolved against /fendato/sree/, as pages write it.
        InputStream inputstream = SreeLog.class.getResourceAsStream(s);
        if(inputstream == null)
        {
            fendato.sree.SreeLog.print("Resource missing: " + s);
            throw new IOException("Resource not found: " + s);
        } else
        {
            try
            {
                copyTemplate(inputstream, printwriter, hashtable);
            }
            finally
            {
                inputstream.close();
            }
            return;
        }
    }

    /**
     * Copy a template to the writer. Lines between "#ifdef name" and "#endif"
     * are skipped if name is not defined. "$(name)" is replaced by the value,
     * "$(name)?(text)" inserts text if the value is set and not false, and
     * "$(name)#(options)" or "$(name)#(optionsn)" generates option tags.
     */
    public static void copyTemplate(InputStream inputstream, PrintWriter printwriter, Hashtable hashtable)
        throws IOException
    {
        copyTemplate(new BufferedReader(new InputStreamReader(inputstream)), printwriter, hashtable);
    }

    private static void copyTemplate(BufferedReader bufferedreader, PrintWriter printwriter, Hashtable hashtable)
        throws IOException
    {
        String s1;
        while((s1 = bufferedreader.readLine()) != null) 
        {
            if(s1.startsWith("#ifdef"))
            {
                // The name starts one character after "#ifdef". Only presence counts, so a Boolean
                // false still defines it. Skipping stops at the first "#endif", which is consumed,
                // so blocks cannot nest.
                Object obj = hashtable.get(s1.substring(7).trim());
                if(obj == null)
                {
                    while((s1 = bufferedreader.readLine()) != null && !s1.startsWith("#endif")) ;
                }
                continue;
            }
            // In a defined block the lines are printed and the "#endif" line is dropped.
            if(s1.startsWith("#endif"))
                continue;
            int i = 0;
            while((i = s1.indexOf("$(", i)) >= 0) 
            {
                // A backslash before "$(" leaves the marker unexpanded, and the backslash itself
                // stays in the output.
                if(i != 0 && s1.charAt(i - 1) == '\\')
                {
                    i += 2;
                    continue;
                }
                int j = s1.indexOf(')', i);
                // Without a closing parenthesis the rest of the line is printed unchanged.
                if(j <= i)
                    break;
                String s2 = s1.substring(i + 2, j).trim();
                Object obj1 = hashtable.get(s2);
                char c = ' ';
                // A modifier is the character right after ')' when it is followed by '(', as in
                // "$(x)?(text)". The bound keeps j + 2 inside the line.
                if(j < s1.length() - 2 && s1.charAt(j + 2) == '(')
                    c = s1.charAt(j + 1);
                String s3 = null;
                if(c != ' ')
                {
                    int k = j + 3;
                    // The inner text ends at the next ')', so it cannot contain one.
                    int l = s1.indexOf(')', k);
                    if(k < 0 || l < 0)
                    {
                        System.err.println("Invalid conditional text: " + s2);
                        break;
                    }
                    s3 = s1.substring(k, l);
                    // j now points past the whole construct. In the plain "$(name)" case it still
                    // points at ')', hence the j + 1 below.
                    j = l + 1;
                }
                if(c == '?')
                {
                    if(obj1 != null && (!(obj1 instanceof Boolean) || ((Boolean)obj1).booleanValue()))
                    {
                        s1 = s1.substring(0, i) + s3 + s1.substring(j);
                        // Moving i past the inserted text keeps it from being expanded again.
                        i += s3.length();
                        continue;
                    }
                    // Otherwise the construct is removed and scanning resumes at the same
                    // position.
                    s1 = s1.substring(0, i) + s1.substring(j);
                    continue;
                }
                if(c == '#')
                {
                    String s4 = s3.toLowerCase();
                    StringBuffer stringbuffer = new StringBuffer();
                    if((s4.equals("options") || s4.equals("optionsn")) && obj1 != null)
                    {
                        Vector vector2 = null;
                        // Selected entries come from the key name + ".def": a Vector, an array
                        // or a single value.
                        Object def = hashtable.get(s2 + ".def");
                        vector2 = def == null || def instanceof Vector ? (Vector)def :
                           new Vector(java.util.Arrays.asList(def instanceof Object[] ?
                                                              (Object[])def : new Object[] {def}));
                        Object aobj[];
                        if(obj1 instanceof Object[])
                            aobj = (Object[])obj1;
                        else
                        if(obj1 instanceof Vector)
                        {
                            Vector vector = (Vector)obj1;
                            aobj = new Object[vector.size()];
                            vector.copyInto(aobj);
                        } else
                        {
                            throw new RuntimeException("Wrong options: " + obj1);
                        }
                        for(int i1 = 0; i1 < aobj.length; i1++)
                        {
                            Object obj2 = aobj[i1];
                            stringbuffer.append("<option ");
                            // "optionsn" uses the index as the value and matches Integer indexes
                            // in .def. "options" uses the element and matches elements. For
                            // example, {"a","b"} with .def [1] under optionsn gives value="0" for
                            // a and selected value="1" for b.
                            if(s4.endsWith("n"))
                            {
                                if(vector2 != null && vector2.contains(new Integer(i1)))
                                    stringbuffer.append("selected ");
                                stringbuffer.append("value=\"" + i1 + "\">");
                            } else
                            {
                                if(vector2 != null && vector2.contains(obj2))
                                    stringbuffer.append("selected ");
                                stringbuffer.append("value=\"" + obj2 + "\">");
                            }
                            stringbuffer.append(obj2.toString());
                            stringbuffer.append("</option>\n");
                        }

                    }
                    // "table" and "checktable" print the rows of a two-dimensional array: the
                    // first cell links to key.url[i] in the frame key.target (a String or one a
                    // row); "checktable" leads each row with a checkbox named key.name (default
                    // "checkbox") followed by the row index, valued the encoded first cell, or
                    // where key.excluded is set, valued the first cell, which is not shown.
                    else
                    if((s4.equals("table") || s4.equals("checktable")) && obj1 instanceof Object[][])
                    {
                        Object rows[][] = (Object[][])obj1;
                        Object urls = hashtable.get(s2 + ".url");
                        Object target = hashtable.get(s2 + ".target");
                        Object cname = hashtable.get(s2 + ".name");
                        boolean excluded = hashtable.get(s2 + ".excluded") != null;
                        for(int r = 0; r < rows.length; r++)
                        {
                            stringbuffer.append("<tr>");
                            if(s4.equals("checktable"))
                                stringbuffer.append("<td><input type=\"checkbox\" name=\"" +
                                   (cname == null ? "checkbox" : cname) + r + "\" value=\"" +
                                   (excluded ? String.valueOf(rows[r][0]) :
                                    fendato.util.Tool.byteEncode(String.valueOf(rows[r][0]))) + "\"></td>");
                            for(int col = excluded ? 1 : 0; col < rows[r].length; col++)
                            {
                                String cell = rows[r][col] == null ? "" : rows[r][col].toString();
                                Object t = target instanceof Object[] ? ((Object[])target)[r] : target;
                                Object url0 = urls instanceof Object[] ? ((Object[])urls)[r] : null;
                                String url = url0 == null ? null : url0.toString();
                                // A url holding "+f()+" is a script string joined with the page's f().
                                if(col == (excluded ? 1 : 0) && url != null && url.indexOf("\"+") >= 0)
                                    cell = "<a href='javascript:void(window.open(\"" + url + "\", \"" +
                                       (t == null || t.equals("") ? "_self" : t) + "\"))'>" + cell + "</a>";
                                else
                                if(col == (excluded ? 1 : 0) && url != null)
                                    cell = "<a href='" + url + "'" +
                                       (t == null || t.equals("") ? "" : " target=\"" + t + "\"") +
                                       ">" + cell + "</a>";
                                stringbuffer.append("<td>" + cell + "</td>");
                            }
                            stringbuffer.append("</tr>\n");
                        }
                    }
                    // A null value or any other keyword replaces the construct with nothing.
                    s1 = s1.substring(0, i) + stringbuffer + s1.substring(j);
                    i += stringbuffer.length();
                    continue;
                }
                String s5 = obj1 != null ? obj1.toString() : "";
                s1 = s1.substring(0, i) + s5 + s1.substring(j + 1);
                i += s5.length();
            }
            printwriter.println(s1);
        }
        printwriter.flush();
    }

    public static void copyResource(String s, OutputStream outputstream)
        throws IOException
    {
        InputStream inputstream = SreeLog.class.getResourceAsStream(s);
        if(inputstream == null)
        {
            fendato.sree.SreeLog.print("Resource missing: " + s);
            throw new IOException("Resource not found: " + s);
        }
        try
        {
            // Copies in 4096-byte chunks, flushing after each.
            byte abyte0[] = new byte[4096];
            int i;
            while((i = inputstream.read(abyte0)) >= 0)
            {
                outputstream.write(abyte0, 0, i);
                outputstream.flush();
            }
        }
        finally
        {
            inputstream.close();
        }
    }

    public static void copyResource(String s, PrintWriter printwriter)
        throws IOException
    {
        InputStream inputstream = SreeLog.class.getResourceAsStream(s);
        if(inputstream == null)
        {
            fendato.sree.SreeLog.print("Resource missing: " + s);
            throw new IOException("Resource not found: " + s);
        }
        try
        {
            // Reads with the platform default charset, and println rewrites the line ends.
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
            String s1;
            while((s1 = bufferedreader.readLine()) != null)
            {
                printwriter.println(s1);
                printwriter.flush();
            }
        }
        finally
        {
            inputstream.close();
        }
    }

    /**
     * Copy a template to the writer, with the messages in the locale of a user.
     * Each "_#(text)" is replaced by the text from the user's catalog.
     */
    public static void copyTemplate(String s, PrintWriter printwriter, Hashtable hashtable,
                                    Principal user)
        throws IOException
    {
        InputStream inputstream = SreeLog.class.getResourceAsStream(s);

        if(inputstream == null) {
            SreeLog.print("Resource missing: " + s);
            throw new IOException("Resource not found: " + s);
        }

        copyTemplate(inputstream, printwriter, hashtable, Catalog.getCatalog(user));
    }

    /**
     * Copy a template to the writer, with its messages from a catalog: each
     * "_#(text)" is replaced by the text of the catalog.
     */
    public static void copyTemplate(InputStream inputstream, PrintWriter printwriter,
                                    Hashtable hashtable, Catalog catalog)
        throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream, "UTF-8"));
        StringBuffer buf = new StringBuffer();
        String line;

        while((line = reader.readLine()) != null) {
            int i;

            while((i = line.indexOf("_#(")) >= 0) {
                int j = line.indexOf(')', i);

                if(j < 0) {
                    break;
                }

                line = line.substring(0, i) + catalog.getString(line.substring(i + 3, j)) +
                    line.substring(j + 1);
            }

            buf.append(line).append('\n');
        }

        reader.close();
        copyTemplate(new BufferedReader(new java.io.StringReader(buf.toString())),
                     printwriter, hashtable);
    }

    /**
     * Copy a template to the writer, with the messages in the locale of a user.
     */
    public static void copyTemplate(String s, PrintWriter printwriter, Principal user)
        throws IOException
    {
        copyTemplate(s, printwriter, new Hashtable(), user);
    }

    /**
     * Get a resource from the class path, or else a file of the data space.
     * @return the stream, or null if neither exists.
     */
    public static InputStream getResourceOrFileInputStream(String name) {
        InputStream input = SreeLog.class.getResourceAsStream(name);

        if(input != null) {
            return input;
        }

        try {
            DataSpace space = DataSpace.getDataSpace();

            if(space.exists(null, name)) {
                return space.getInputStream(null, name);
            }
        }
        catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
        }

        return null;
    }

    /**
     * Copy a resource to an output stream, telling the response its length.
     * @param name the resource path, on the class path or in the data space.
     */
    public static void copyResource(String name, OutputStream out, ServiceResponse response)
        throws IOException
    {
        InputStream input = getResourceOrFileInputStream(name);

        if(input == null) {
            SreeLog.print("Resource missing: " + name);
            throw new IOException("Resource not found: " + name);
        }

        try {
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            Tool.copyTo(input, buf);
            response.setContentLength(buf.size());
            buf.writeTo(out);
            out.flush();
        }
        finally {
            input.close();
        }
    }

    /**
     * Get a resource of the portal: portal/PATH in the data space (what was
     * uploaded), else /fendato/sree/portal/markup/PATH on the class path. PATH
     * is the name under the folder of the color scheme and of the tab style
     * if asked.
     * @param name the resource name, such as theme.css or image_title.png.
     * @param style true for the resource of the current tab style.
     * @param theme true for the resource of the current color scheme.
     * @return the stream, or null if there is no such resource.
     */
    public static InputStream getPortalResource(String name, boolean style, boolean theme) {
        PortalThemesManager manager = PortalThemesManager.getManager();
        String path = name;

        if(style && manager.getTabStyle() != null) {
            path = manager.getTabStyle() + "/" + path;
        }

        if(theme && manager.getColorScheme() != null) {
            path = manager.getColorScheme() + "/" + path;
        }

        try {
            DataSpace space = DataSpace.getDataSpace();

            if(space.exists("portal", path)) {
                return space.getInputStream("portal", path);
            }
        }
        catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
        }

        InputStream input =
            HTMLUtil.class.getResourceAsStream("/fendato/sree/portal/markup/" + path);

        // a tab style without a resource of its own takes that of the color scheme
        return input == null && style && manager.getTabStyle() != null ?
            getPortalResource(name, false, theme) : input;
    }

    /**
     * Write a portal resource (request parameters name, style and theme) to a
     * response. Style sheets, pages and scripts are templates filled from the
     * dictionary and the portal's font family and color scheme.
     */
    public static void processPortalResource(String name, Hashtable dict,
                                             ServiceRequest request,
                                             ServiceResponse response)
        throws IOException
    {
        boolean style = "true".equals(request.getParameter("style"));
        boolean theme = "true".equals(request.getParameter("theme"));
        InputStream input = getPortalResource(name, style, theme);

        if(input == null) {
            SreeLog.print("Portal resource missing: " + name, SreeLog.WARNING);
            return;
        }

        try {
            String lname = name.toLowerCase();
            OutputStream out = response.getOutputStream();

            if(lname.endsWith(".css") || lname.endsWith(".html") || lname.endsWith(".js")) {
                PortalThemesManager manager = PortalThemesManager.getManager();

                if(manager.getFontFamily() != null) {
                    dict.put("FONTFAMILY", manager.getFontFamily());
                }

                if(manager.getColorScheme() != null) {
                    dict.put("THEME", manager.getColorScheme());
                }

                PrintWriter writer = getWriter(out);
                copyTemplate(input, writer, dict);
                writer.flush();
            }
            else {
                Tool.copyTo(input, out);
                out.flush();
            }
        }
        finally {
            input.close();
        }
    }

    /**
     * Get the HTML color string (rrggbb, without "#") of a color.
     */
    public static String colorToHTMLString(Color color) {
        return Tool.colorToHTMLString(color);
    }

    /**
     * URL-encode a string in UTF-8.
     */
    public static String encodeURL(String url) {
        try {
            return java.net.URLEncoder.encode(url, "UTF-8");
        }
        catch(Exception ex) {
            return url;
        }
    }

    /**
     * Get the id of the HTTP session of a request, creating the session if needed.
     */
    public static String getSessionID(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        return session == null ? "" : session.getId();
    }

    /**
     * Get the session id of a service request: the HTTP session of a servlet
     * request, else the id the request names.
     */
    public static String getSessionID(ServiceRequest request) {
        if(request instanceof HttpServiceRequest) {
            return getSessionID(((HttpServiceRequest) request).getRequest());
        }

        String id = request.getRequestedSessionId();
        return id == null ? "" : id;
    }

    /**
     * Get a writer on the output stream of a response, in the encoding of the
     * html.character.encode property. The output stream stays usable.
     */
    public static PrintWriter getWriter(HttpServletResponse response) throws IOException {
        return getWriter(response.getOutputStream());
    }

    /**
     * Get a writer on the output stream of a service response, in the encoding
     * of the html.character.encode property.
     */
    public static PrintWriter getWriter(ServiceResponse response) throws IOException {
        return getWriter(response.getOutputStream());
    }

    private static PrintWriter getWriter(OutputStream out) throws IOException {
        String enc = SreeEnv.getProperty("html.character.encode", "UTF-8");
        return new PrintWriter(new OutputStreamWriter(out, enc));
    }

    /**
     * Show an error message in the browser as an alert.
     */
    public static void showError(String msg, HttpServletResponse response) {
        try {
            showError(msg, response.getOutputStream());
        }
        catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
        }
    }

    /**
     * Show an error message in the browser as an alert.
     */
    public static void showError(String msg, ServiceResponse response) {
        try {
            showError(msg, response.getOutputStream());
        }
        catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
        }
    }

    private static void showError(String msg, OutputStream out) {
        try {
            PrintWriter writer = getWriter(out);
            writer.println("<script language=\"JavaScript\">alert(\"" +
                           Tool.escapeJavascript(msg == null ? "" : msg) + "\");</script>");
            writer.flush();
        }
        catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
        }
    }

    /**
     * Show an error message in the browser as an alert, as a page of its own
     * if asked.
     */
    public static void showError(String msg, HttpServletResponse response, boolean page) {
        if(!page) {
            showError(msg, response);
            return;
        }

        try {
            PrintWriter writer = getWriter(response);
            writer.println("<html><body>");
            writer.println("<script language=\"JavaScript\">alert(\"" +
                           Tool.escapeJavascript(msg == null ? "" : msg) + "\");</script>");
            writer.println("</body></html>");
            writer.flush();
        }
        catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
        }
    }

    /**
     * Write a page that forwards the browser to a URL, posting parameters.
     * @param writer the page writer.
     * @param url the URL to forward to.
     * @param params the parameters, names to values.
     */
    public static void transferLink(PrintWriter writer, String url, Hashtable params) {
        writer.println("<html><body>");
        writer.println("<form name=\"transfer\" method=\"post\" action=\"" +
                       Tool.encodeHTMLAttribute(url) + "\">");
        Enumeration keys = params.keys();

        while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object val = params.get(key);
            writer.println("<input type=\"hidden\" name=\"" +
                           Tool.encodeHTMLAttribute(key.toString()) + "\" value=\"" +
                           Tool.encodeHTMLAttribute(val == null ? "" : val.toString()) +
                           "\">");
        }

        writer.println("</form>");
        writer.println("<script language=\"JavaScript\">document.transfer.submit();</script>");
        writer.println("</body></html>");
        writer.flush();
    }

    /**
     * Check if a request is an AJAX request (parameter isAJAXRequest=true).
     */
    public static boolean isAJAXRequest(HttpServletRequest req) {
        return "true".equals(req.getParameter("isAJAXRequest"));
    }

    /**
     * Check if a service request is an AJAX request (parameter isAJAXRequest=true).
     */
    public static boolean isAJAXRequest(ServiceRequest req) {
        return "true".equals(req.getParameter("isAJAXRequest"));
    }

    /**
     * Check if a request comes from Internet Explorer.
     */
    public static boolean isIE(HttpServletRequest req) {
        return isIE(req.getHeader("User-Agent"));
    }

    /**
     * Check if a service request comes from Internet Explorer.
     */
    public static boolean isIE(ServiceRequest req) {
        return isIE(req.getUserAgent());
    }

    private static boolean isIE(String agent) {
        return agent != null && agent.indexOf("MSIE") >= 0;
    }

    /**
     * Check if the session of a request holds the ticket of an administrator
     * (admin.security.ticket, "name:password").
     */
    public static boolean isValidRequest(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        Object ticket = session == null ? null :
            session.getAttribute("admin.security.ticket");

        if(ticket == null) {
            return false;
        }

        String str = ticket.toString();
        int idx = str.indexOf(':');
        return idx > 0 && SecurityEngine.authenticateAdmin(str.substring(0, idx), str);
    }

    /**
     * Make a directory with its parents.
     * @return true if the directory exists now.
     */
    public static boolean mkdirs(File dir) {
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    /**
     * Write the logo image: the one uploaded as portal/logo.* in the data space,
     * else the default logo.
     */
    public static void getLogo(HttpServletRequest req, HttpServletResponse res)
        throws IOException
    {
        DataSpace space = DataSpace.getDataSpace();
        String[] exts = {".png", ".gif", ".jpg", ".jpeg"};
        OutputStream out = res.getOutputStream();

        for(int i = 0; i < exts.length; i++) {
            if(space.exists("portal", "logo" + exts[i])) {
                InputStream input = space.getInputStream("portal", "logo" + exts[i]);

                try {
                    res.setContentType("image/" + exts[i].substring(1));
                    Tool.copyTo(input, out);
                }
                finally {
                    space.releaseInputStream(input);
                }

                out.flush();
                return;
            }
        }

        res.setContentType("image/gif");
        copyResource("/fendato/sree/web/images/logo.gif", out);
    }

    /**
     * Write the result of an AJAX request.
     * @param result null for success; a String or Throwable for an error; else
     * the data, an XMLSerializable, an array of them, or a value.
     */
    public static void writeAJAXResult(Object result, HttpServletResponse response) {
        writeAJAXResult(result, null, response);
    }

    /**
     * Write the result of an AJAX request with properties.
     * @param result null for success; a String or Throwable for an error; else
     * the data, an XMLSerializable, an array of them, or a value.
     * @param props a Map of properties written with the result, or null.
     */
    public static void writeAJAXResult(Object result, Object props,
                                       HttpServletResponse response)
    {
        try {
            response.setContentType("text/xml; charset=UTF-8");
            writeAJAXResult(result, props, response.getOutputStream());
        }
        catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
        }
    }

    /**
     * Write the result of an AJAX request to a service response.
     * @param result null for success; a String or Throwable for an error; else
     * the data, an XMLSerializable, an array of them, or a value.
     */
    public static void writeAJAXResult(Object result, ServiceResponse response) {
        try {
            response.setContentType("text/xml; charset=UTF-8");
            writeAJAXResult(result, null, response.getOutputStream());
        }
        catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
        }
    }

    private static void writeAJAXResult(Object result, Object props, OutputStream out) {
        try {
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.print("<result>");

            if(result instanceof Throwable || result instanceof String) {
                String msg = result instanceof Throwable ?
                    ((Throwable) result).getMessage() : (String) result;

                if(msg == null) {
                    msg = result.toString();
                }

                writer.print("<error><![CDATA[" + Tool.byteEncode(msg) + "]]></error>");
            }
            else if(result != null) {
                writer.print("<data>");
                writeData(writer, result);
                writer.print("</data>");
            }

            if(props instanceof Map) {
                writer.print("<properties>");
                Iterator keys = ((Map) props).keySet().iterator();

                while(keys.hasNext()) {
                    Object key = keys.next();
                    writer.print("<property name=\"" + Tool.escape(key.toString()) +
                                 "\"><![CDATA[" + ((Map) props).get(key) +
                                 "]]></property>");
                }

                writer.print("</properties>");
            }

            writer.println("</result>");
            writer.flush();
        }
        catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
        }
    }

    /**
     * Write the data of an AJAX result.
     */
    private static void writeData(PrintWriter writer, Object data) throws Exception {
        if(data instanceof Object[]) {
            Object[] arr = (Object[]) data;

            for(int i = 0; i < arr.length; i++) {
                writer.print("<item>");
                writeData(writer, arr[i]);
                writer.print("</item>");
            }
        }
        else if(data instanceof XMLSerializable) {
            ((XMLSerializable) data).writeXML(writer);
        }
        else {
            java.lang.reflect.Method method = null;

            try {
                method = data.getClass().getMethod("writeXML", PrintWriter.class);
            }
            catch(NoSuchMethodException ex) {
                // written as text below
            }

            if(method != null) {
                method.invoke(data, writer);
            }
            else {
                writer.print("<![CDATA[" + Tool.byteEncode(data.toString()) + "]]>");
            }
        }
    }
}
