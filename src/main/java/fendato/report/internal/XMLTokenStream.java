package fendato.report.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Splits the XML of a report template into tokens: a Tag for each markup
 * element (an end tag is named "/NAME") and a String for the text between tags.
 */
public class XMLTokenStream {
   /**
    * Create a token stream reading the XML from an input stream.
    */
   public XMLTokenStream(InputStream input) {
      this.input = new InputStreamReader(input);
   }

   /**
    * Get the next token, a Tag or a String, or null at the end of the input.
    */
   public Object getToken() throws IOException, XMLException {
      int c = next();

      if(c < 0) {
         return null;
      }

      StringBuilder buf = new StringBuilder();

      if(c != '<') {
         while(c >= 0 && c != '<') {
            buf.append((char) c);
            c = input.read();
         }

         pushed = c;
         return unescape(buf.toString());
      }

      char quote = 0;

      while((c = input.read()) >= 0 && (quote != 0 || c != '>')) {
         if(quote == 0 && (c == '"' || c == '\'')) {
            quote = (char) c;
         }
         else if(c == quote) {
            quote = 0;
         }

         buf.append((char) c);
      }

      if(c < 0) {
         throw new XMLException("Tag not closed: <" + buf);
      }

      return new Tag(buf.toString());
   }

   private int next() throws IOException {
      int c = pushed;

      pushed = -2;
      return c == -2 ? input.read() : c;
   }

   private static String unescape(String str) {
      return str.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
         .replace("&apos;", "'").replace("&amp;", "&");
   }

   /**
    * A markup tag with its name and attributes.
    */
   public static class Tag {
      Tag(String text) {
         if(text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
         }

         int i = 0;
         int n = text.length();

         while(i < n && !Character.isWhitespace(text.charAt(i))) {
            i++;
         }

         name = text.substring(0, i);

         while(i < n) {
            while(i < n && Character.isWhitespace(text.charAt(i))) {
               i++;
            }

            int eq = text.indexOf('=', i);

            if(i >= n || eq < 0) {
               break;
            }

            String key = text.substring(i, eq).trim();
            i = eq + 1;

            while(i < n && Character.isWhitespace(text.charAt(i))) {
               i++;
            }

            if(i >= n) {
               break;
            }

            char q = text.charAt(i);
            int end;

            if(q == '"' || q == '\'') {
               end = text.indexOf(q, i + 1);
               end = end < 0 ? n : end;
               attrs.put(key, unescape(text.substring(i + 1, end)));
               i = end + 1;
            }
            else {
               end = i;

               while(end < n && !Character.isWhitespace(text.charAt(end))) {
                  end++;
               }

               attrs.put(key, unescape(text.substring(i, end)));
               i = end;
            }
         }
      }

      /**
       * Get the tag name, "/NAME" for an end tag.
       */
      public String getName() {
         return name;
      }

      /**
       * Get the value of an attribute, or null if the tag has none of the name.
       */
      public String get(String attr) {
         return (String) attrs.get(attr);
      }

      private String name;
      private Hashtable attrs = new Hashtable();
   }

   private Reader input;
   private int pushed = -2;
}
