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
import java.nio.charset.StandardCharsets;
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
     * becomes '%' plus two lowercase hex digits (for each UTF-8 byte of a character above 0xFF).
     */
    public static String encode(String text)
    {
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(c == ' ')
                buf.append("+");
            else
            if(c > 0xFF && !Character.isLetterOrDigit(c))
            {
                // A character above 0xFF (a surrogate pair taken whole) gives "%" and two hex
                // digits for each of its UTF-8 bytes, as a browser sends a letter.
                int end = i + Character.charCount(text.codePointAt(i));
                byte[] bytes = text.substring(i, end).getBytes(StandardCharsets.UTF_8);
                for(int j = 0; j < bytes.length; j++)
                    buf.append("%" + Integer.toString((bytes[j] & 0xFF) | 0x100, 16).substring(1));

                i = end - 1;
            } else
            if(!Character.isLetterOrDigit(c))
            {
                // Left-pads the hex code to two digits, so a tab (9) gives "%09" and ',' (0x2c)
                // gives "%2c".
                String s = "00";
                s = s + Integer.toString(c, 16);
                buf.append("%" + s.substring(s.length() - 2));
            } else
            {
                buf.append(c);
            }
        }

        return buf.toString();
    }

    /**
     * Escapes text for display in HTML. Angle brackets become entities, each CR or LF becomes <br>
     * (so CRLF gives two), and a tab becomes one &nbsp;.
     */
    public static String encodeHTML(String text)
    {
        StringBuffer buf = new StringBuffer();
        boolean backslash = false;
        char prev = ' ';
        for(int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if(ch == '\\')
                backslash = true;
            if(backslash)
            {
                buf.append(ch);
                backslash = false;
            } else
            if(ch == '<')
                buf.append("&lt;");
            else
            if(ch == '>')
                buf.append("&gt;");
            else
            if(ch == ' ')
            {
                // The second and later spaces of a run become &nbsp; so the browser keeps the
                // run's width. prev holds the previous input character, not the output.
                if(prev == ' ')
                    buf.append("&nbsp;");
                else
                    buf.append(" ");
            } else
            if(ch == '\n' || ch == '\r')
                buf.append("<br>");
            else
            if(ch == '\t')
                buf.append("&nbsp;");
            else
                buf.append(ch);
            prev = ch;
        }

        return buf.toString();
    }

    /**
     * Doubles every backslash, so a\b becomes a\\b.
     */
    public static String escapeEscape(String text)
    {
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < text.length(); i++)
        {
            if(text.charAt(i) == '\\')
                buf.append("\\");
            buf.append(text.charAt(i));
        }

        return buf.toString();
    }

    public static void copyTemplate(String name, PrintWriter writer, Hashtable dict)
        throws IOException
    {
        // A relative name (web/report.js) is resolved against /fendato/sree/, as pages write it.
        InputStream input = SreeLog.class.getResourceAsStream(name);
        if(input == null)
        {
            fendato.sree.SreeLog.print("Resource missing: " + name);
            throw new IOException("Resource not found: " + name);
        } else
        {
            try
            {
                copyTemplate(input, writer, dict);
            }
            finally
            {
                input.close();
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
    public static void copyTemplate(InputStream input, PrintWriter writer, Hashtable dict)
        throws IOException
    {
        copyTemplate(new BufferedReader(new InputStreamReader(input)), writer, dict);
    }

    private static void copyTemplate(BufferedReader reader, PrintWriter writer, Hashtable dict)
        throws IOException
    {
        String line;
        while((line = reader.readLine()) != null) 
        {
            if(line.startsWith("#ifdef"))
            {
                // The name starts one character after "#ifdef". Only presence counts, so a Boolean
                // false still defines it. Skipping stops at the first "#endif", which is consumed,
                // so blocks cannot nest.
                Object value = dict.get(line.substring(7).trim());
                if(value == null)
                {
                    while((line = reader.readLine()) != null && !line.startsWith("#endif")) ;
                }
                continue;
            }
            // In a defined block the lines are printed and the "#endif" line is dropped.
            if(line.startsWith("#endif"))
                continue;
            int i = 0;
            while((i = line.indexOf("$(", i)) >= 0) 
            {
                // A backslash before "$(" leaves the marker unexpanded, and the backslash itself
                // stays in the output.
                if(i != 0 && line.charAt(i - 1) == '\\')
                {
                    i += 2;
                    continue;
                }
                int j = line.indexOf(')', i);
                // Without a closing parenthesis the rest of the line is printed unchanged.
                if(j <= i)
                    break;
                String key = line.substring(i + 2, j).trim();
                Object value = dict.get(key);
                char modifier = ' ';
                // A modifier is the character right after ')' when it is followed by '(', as in
                // "$(x)?(text)". The bound keeps j + 2 inside the line.
                if(j < line.length() - 2 && line.charAt(j + 2) == '(')
                    modifier = line.charAt(j + 1);
                String text = null;
                if(modifier != ' ')
                {
                    int k = j + 3;
                    // The inner text ends at the next ')', so it cannot contain one.
                    int l = line.indexOf(')', k);
                    if(k < 0 || l < 0)
                    {
                        System.err.println("Invalid conditional text: " + key);
                        break;
                    }
                    text = line.substring(k, l);
                    // j now points past the whole construct. In the plain "$(name)" case it still
                    // points at ')', hence the j + 1 below.
                    j = l + 1;
                }
                if(modifier == '?')
                {
                    if(value != null && (!(value instanceof Boolean) || ((Boolean)value).booleanValue()))
                    {
                        line = line.substring(0, i) + text + line.substring(j);
                        // Moving i past the inserted text keeps it from being expanded again.
                        i += text.length();
                        continue;
                    }
                    // Otherwise the construct is removed and scanning resumes at the same
                    // position.
                    line = line.substring(0, i) + line.substring(j);
                    continue;
                }
                if(modifier == '#')
                {
                    String keyword = text.toLowerCase();
                    StringBuffer buf = new StringBuffer();
                    if((keyword.equals("options") || keyword.equals("optionsn")) && value != null)
                    {
                        Vector selected = null;
                        // Selected entries come from the key name + ".def": a Vector, an array
                        // or a single value.
                        Object def = dict.get(key + ".def");
                        selected = def == null || def instanceof Vector ? (Vector)def :
                           new Vector(java.util.Arrays.asList(def instanceof Object[] ?
                                                              (Object[])def : new Object[] {def}));
                        Object options[];
                        if(value instanceof Object[])
                            options = (Object[])value;
                        else
                        if(value instanceof Vector)
                        {
                            Vector list = (Vector)value;
                            options = new Object[list.size()];
                            list.copyInto(options);
                        } else
                        {
                            throw new RuntimeException("Wrong options: " + value);
                        }
                        for(int idx = 0; idx < options.length; idx++)
                        {
                            Object option = options[idx];
                            buf.append("<option ");
                            // "optionsn" uses the index as the value and matches Integer indexes
                            // in .def. "options" uses the element and matches elements. For
                            // example, {"a","b"} with .def [1] under optionsn gives value="0" for
                            // a and selected value="1" for b.
                            if(keyword.endsWith("n"))
                            {
                                if(selected != null && selected.contains(new Integer(idx)))
                                    buf.append("selected ");
                                buf.append("value=\"" + idx + "\">");
                            } else
                            {
                                if(selected != null && selected.contains(option))
                                    buf.append("selected ");
                                buf.append("value=\"" + option + "\">");
                            }
                            buf.append(option.toString());
                            buf.append("</option>\n");
                        }

                    }
                    // "table" and "checktable" print the rows of a two-dimensional array: the
                    // first cell links to key.url[i] in the frame key.target (a String or one a
                    // row); "checktable" leads each row with a checkbox named key.name (default
                    // "checkbox") followed by the row index, valued the encoded first cell, or
                    // where key.excluded is set, valued the first cell, which is not shown.
                    else
                    if((keyword.equals("table") || keyword.equals("checktable")) && value instanceof Object[][])
                    {
                        Object rows[][] = (Object[][])value;
                        Object urls = dict.get(key + ".url");
                        Object target = dict.get(key + ".target");
                        Object cname = dict.get(key + ".name");
                        boolean excluded = dict.get(key + ".excluded") != null;
                        for(int r = 0; r < rows.length; r++)
                        {
                            buf.append("<tr>");
                            if(keyword.equals("checktable"))
                                buf.append("<td><input type=\"checkbox\" name=\"" +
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
                                buf.append("<td>" + cell + "</td>");
                            }
                            buf.append("</tr>\n");
                        }
                    }
                    // A null value or any other keyword replaces the construct with nothing.
                    line = line.substring(0, i) + buf + line.substring(j);
                    i += buf.length();
                    continue;
                }
                String str = value != null ? value.toString() : "";
                line = line.substring(0, i) + str + line.substring(j + 1);
                i += str.length();
            }
            writer.println(line);
        }
        writer.flush();
    }

    public static void copyResource(String name, OutputStream out)
        throws IOException
    {
        InputStream input = SreeLog.class.getResourceAsStream(name);
        if(input == null)
        {
            fendato.sree.SreeLog.print("Resource missing: " + name);
            throw new IOException("Resource not found: " + name);
        }
        try
        {
            // Copies in 4096-byte chunks, flushing after each.
            byte buffer[] = new byte[4096];
            int i;
            while((i = input.read(buffer)) >= 0)
            {
                out.write(buffer, 0, i);
                out.flush();
            }
        }
        finally
        {
            input.close();
        }
    }

    public static void copyResource(String name, PrintWriter writer)
        throws IOException
    {
        InputStream input = SreeLog.class.getResourceAsStream(name);
        if(input == null)
        {
            fendato.sree.SreeLog.print("Resource missing: " + name);
            throw new IOException("Resource not found: " + name);
        }
        try
        {
            // Reads with the platform default charset, and println rewrites the line ends.
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            String line;
            while((line = reader.readLine()) != null)
            {
                writer.println(line);
                writer.flush();
            }
        }
        finally
        {
            input.close();
        }
    }

    /**
     * Copy a template to the writer, with the messages in the locale of a user.
     * Each "_#(text)" is replaced by the text from the user's catalog.
     */
    public static void copyTemplate(String name, PrintWriter writer, Hashtable dict,
                                    Principal user)
        throws IOException
    {
        InputStream input = SreeLog.class.getResourceAsStream(name);

        if(input == null) {
            SreeLog.print("Resource missing: " + name);
            throw new IOException("Resource not found: " + name);
        }

        copyTemplate(input, writer, dict, Catalog.getCatalog(user));
    }

    /**
     * Copy a template to the writer, with its messages from a catalog: each
     * "_#(text)" is replaced by the text of the catalog.
     */
    public static void copyTemplate(InputStream input, PrintWriter writer,
                                    Hashtable dict, Catalog catalog)
        throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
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
                     writer, dict);
    }

    /**
     * Copy a template to the writer, with the messages in the locale of a user.
     */
    public static void copyTemplate(String name, PrintWriter writer, Principal user)
        throws IOException
    {
        copyTemplate(name, writer, new Hashtable(), user);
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
