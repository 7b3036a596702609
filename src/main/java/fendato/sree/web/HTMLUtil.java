package fendato.sree.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static helpers for URL and HTML encoding and for expanding text templates stored as class
 * resources.
 */
class HTMLUtil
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
        // A relative name is resolved against this class's package.
        InputStream inputstream = (fendato.sree.web.HTMLUtil.class).getResourceAsStream(s);
        if(inputstream == null)
        {
            fendato.sree.SreeLog.print("Resource missing: " + s);
            throw new IOException("Resource not found: " + s);
        } else
        {
            copyTemplate(inputstream, printwriter, hashtable);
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
        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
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
                        // Selected entries come from the key name + ".def", which must be a Vector
                        // if present.
                        vector2 = (Vector)hashtable.get(s2 + ".def");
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
        // Resolved against ServletRepository's package, not this class's.
        InputStream inputstream = (fendato.sree.web.ServletRepository.class).getResourceAsStream(s);
        if(inputstream == null)
        {
            fendato.sree.SreeLog.print("Resource missing: " + s);
            throw new IOException("Resource not found: " + s);
        }
        // Copies in 4096-byte chunks, flushing after each.
        byte abyte0[] = new byte[4096];
        int i;
        while((i = inputstream.read(abyte0)) >= 0) 
        {
            outputstream.write(abyte0, 0, i);
            outputstream.flush();
        }
    }

    public static void copyResource(String s, PrintWriter printwriter)
        throws IOException
    {
        InputStream inputstream = (fendato.sree.web.ServletRepository.class).getResourceAsStream(s);
        if(inputstream == null)
        {
            fendato.sree.SreeLog.print("Resource missing: " + s);
            throw new IOException("Resource not found: " + s);
        }
        // Reads with the platform default charset, and println rewrites the line ends.
        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
        String s1;
        while((s1 = bufferedreader.readLine()) != null) 
        {
            printwriter.println(s1);
            printwriter.flush();
        }
    }
}
