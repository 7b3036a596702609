/*
 * Builds servlet-API objects for tests out of java.lang.reflect.Proxy, routing every interface
 * call by method name to a switch that answers from maps held by the enclosing config, Request or
 * Response. A test fills a Request with parameters, headers, a body and session values. get then
 * passes that request's proxy and a fresh Response proxy to HttpServlet.service, and reads the
 * written bytes back as UTF-8 text. Calls no switch names answer null, or false or zero for
 * primitive return types, through the shared proxy helper. A session sits in a one-element array,
 * so requests linked with session() see the same one.
 */
package fendato.sree.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Request, response and configuration stand-ins for the servlet tests: what
 * a servlet container hands a servlet, kept in maps. Methods not kept here
 * answer null, 0 or false.
 */
public final class ServletFixture {
   /**
    * A servlet configuration whose web application lives in a folder.
    */
   public static ServletConfig config(String name, Map<String, String> params,
                                      File webapp)
   {
      // Context attributes are shared by every call on this context; Hashtable makes put throw
      // NullPointerException on a null name or value.
      Map<String, Object> attrs = new Hashtable<>();
      ServletContext context = proxy(ServletContext.class, (m, a) -> {
         switch(m) {
         case "getRealPath":
            // new File(parent, child) resolves even an absolute child such as "/WEB-INF/x" under
            // webapp.
            return new File(webapp, (String) a[0]).getPath();
         case "getResource":
            // A URL comes back only for an existing file or folder; otherwise null, so callers can
            // test for absence.
            return new File(webapp, (String) a[0]).exists() ?
               new File(webapp, (String) a[0]).toURI().toURL() : null;
         case "getResourceAsStream":
            // A stream is opened only for a regular file; the caller must close it.
            return new File(webapp, (String) a[0]).isFile() ?
               new java.io.FileInputStream(new File(webapp, (String) a[0])) : null;
         case "getAttribute":
            return attrs.get(a[0]);
         case "setAttribute":
            attrs.put((String) a[0], a[1]);
            return null;
         case "getAttributeNames":
         case "getInitParameterNames":
            // Both name queries share this branch; init parameter names of the context are always
            // empty.
            return Collections.enumeration(
               m.equals("getAttributeNames") ? attrs.keySet() : Collections.emptySet());
         case "getServletContextName":
            return "sree";
         // Together with getMinorVersion the context reports servlet API 2.4.
         case "getMajorVersion":
            return 2;
         case "getMinorVersion":
            return 4;
         default:
            return null;
         }
      });

      // Init parameters come only from params; absent names give null.
      return proxy(ServletConfig.class, (m, a) -> {
         switch(m) {
         case "getServletName":
            return name;
         case "getInitParameter":
            return params.get(a[0]);
         case "getInitParameterNames":
            return Collections.enumeration(params.keySet());
         case "getServletContext":
            return context;
         default:
            return null;
         }
      });
   }

   /**
    * A client's HTTP request.
    */
   public static final class Request {
      /**
       * uri must begin with a five-character context path such as "/sree", because getServletPath
       * strips the first five characters.
       */
      public Request(String method, String uri) {
         this.method = method;
         this.uri = uri;
      }

      public Request param(String name, String value) {
         params.put(name, value);
         return this;
      }

      public Request header(String name, String value) {
         headers.put(name, value);
         return this;
      }

      public Request body(byte[] body) {
         this.body = body;
         return this;
      }

      /**
       * Set an attribute of the client's session.
       */
      public Request sessionAttribute(String name, Object value) {
         // A throwaway proxy is built only to create the session in the shared array, so every
         // later proxy() of this request, or of one linked by session(), finds the attribute.
         proxy().getSession(true).setAttribute(name, value);
         return this;
      }

      /**
       * Keep the session of another request (the client's cookie).
       */
      public Request session(Request other) {
         // The array itself is shared, not copied, so a session created later through either
         // request is seen by both; any session this request held before is dropped.
         this.session = other.session;
         return this;
      }

      public HttpServletRequest proxy() {
         // The stream is built on each proxy() call over the body set at that moment, so body()
         // must come before proxy(), and each proxy reads from the start.
         ByteArrayInputStream in = new ByteArrayInputStream(body);
         ServletInputStream sin = new ServletInputStream() {
            @Override
            public int read() {
               return in.read();
            }
         };

         return ServletFixture.proxy(HttpServletRequest.class, (m, a) -> {
            switch(m) {
            case "getMethod":
               return method;
            case "getRequestURI":
               return uri;
            case "getRequestURL":
               return new StringBuffer("http://localhost:8080" + uri);
            case "getContextPath":
               return "/sree";
            case "getServletPath":
               // Example: "/sree/reports".substring(5) gives "/reports", the part after the
               // context path "/sree".
               return uri.substring(5);
            case "getPathInfo":
            // The query string is null even when parameters are set, since parameters live only in
            // the map.
            case "getQueryString":
               return null;
            case "getScheme":
               return "http";
            case "getProtocol":
               return "HTTP/1.1";
            case "getServerName":
            case "getRemoteHost":
               return "localhost";
            case "getRemoteAddr":
               return "127.0.0.1";
            case "getServerPort":
               return 8080;
            case "getParameter":
               return params.get(a[0]);
            case "getParameterValues":
               // A name holds one value, so the array has at most one element.
               return params.containsKey(a[0]) ? new String[] {params.get(a[0])} : null;
            case "getParameterNames":
               return Collections.enumeration(params.keySet());
            case "getParameterMap":
               return new HashMap<>(params);
            case "getHeader":
               return headers.get(a[0]);
            case "getHeaders":
               return Collections.enumeration(headers.containsKey(a[0]) ?
                  Collections.singleton(headers.get(a[0])) : Collections.emptySet());
            case "getHeaderNames":
               return Collections.enumeration(headers.keySet());
            case "getIntHeader":
               // A header that is not a number makes parseInt throw NumberFormatException.
               return headers.containsKey(a[0]) ? Integer.parseInt(headers.get(a[0])) : -1;
            case "getDateHeader":
               return -1L;
            case "getContentLength":
               // With no body set this is 0, from the empty default array.
               return body.length;
            case "getContentType":
               return headers.get("Content-Type");
            case "getInputStream":
               return sin;
            case "getCharacterEncoding":
               return "UTF-8";
            case "getAttribute":
               return attrs.get(a[0]);
            case "setAttribute":
               attrs.put((String) a[0], a[1]);
               return null;
            case "removeAttribute":
               attrs.remove(a[0]);
               return null;
            case "getAttributeNames":
               return Collections.enumeration(attrs.keySet());
            case "getRequestedSessionId":
               return session[0] == null ? null : session[0].getId();
            case "getSession":
               // Proxy passes null args for getSession(), which creates the session like
               // getSession(true); getSession(false) returns null until one exists.
               if(session[0] == null && (a == null || a.length == 0 || (Boolean) a[0])) {
                  session[0] = session();
               }

               return session[0];
            case "getLocale":
               return java.util.Locale.US;
            case "getLocales":
               return Collections.enumeration(Collections.singleton(java.util.Locale.US));
            default:
               return null;
            }
         });
      }

      private HttpSession session() {
         Map<String, Object> values = new Hashtable<>();
         // The id is "S" followed by the identity hash of this session's value map.
         String id = "S" + System.identityHashCode(values);

         return ServletFixture.proxy(HttpSession.class, (m, a) -> {
            switch(m) {
            case "getId":
               return id;
            case "getAttribute":
            case "getValue":
               return values.get(a[0]);
            case "setAttribute":
            case "putValue":
               // A null value removes the name, as HttpSession's setAttribute does; Hashtable
               // would also reject a null value.
               if(a[1] == null) {
                  values.remove(a[0]);
               }
               else {
                  values.put((String) a[0], a[1]);
               }

               return null;
            case "removeAttribute":
            case "removeValue":
               values.remove(a[0]);
               return null;
            case "getAttributeNames":
               return Collections.enumeration(values.keySet());
            case "getMaxInactiveInterval":
               return 1800;
            case "isNew":
               return false;
            case "getCreationTime":
            case "getLastAccessedTime":
               // Both times are the current clock, so no session ever looks idle.
               return System.currentTimeMillis();
            default:
               return null;
            }
         });
      }

      private final String method;
      private final String uri;
      private final Map<String, String> params = new HashMap<>();
      private final Map<String, String> headers = new HashMap<>();
      /**
       * Request attributes are per Request object and shared by all its proxies.
       */
      private final Map<String, Object> attrs = new HashMap<>();
      private byte[] body = new byte[0];
      /**
       * A one-element array lets lambdas assign the session and lets session() share it between
       * requests.
       */
      private HttpSession[] session = new HttpSession[1];
   }

   /**
    * Serve a request with a servlet and give the text it answers.
    */
   public static String get(HttpServlet servlet, Request req)
      throws Exception
   {
      // The Response is discarded, so headers, status and content type are lost; tests that need
      // them build a Response themselves.
      Response res = new Response();
      servlet.service(req.proxy(), res.proxy());
      return res.text();
   }

   /**
    * The servlet's HTTP response: headers and the bytes written.
    */
   public static final class Response {
      public HttpServletResponse proxy() {
         // Every byte written by the servlet lands in out, whether it used the stream or the
         // writer.
         ServletOutputStream sout = new ServletOutputStream() {
            @Override
            public void write(int b) {
               out.write(b);
            }
         };

         return ServletFixture.proxy(HttpServletResponse.class, (m, a) -> {
            switch(m) {
            case "getOutputStream":
               return sout;
            case "getWriter":
               if(writer == null) {
                  // Created once and reused; autoflush acts only on println, printf and format, so
                  // text() and bytes() flush it before reading.
                  writer = new PrintWriter(new OutputStreamWriter(sout, "UTF-8"), true);
               }

               return writer;
            case "setHeader":
            case "addHeader":
            case "setIntHeader":
            case "addIntHeader":
            case "setDateHeader":
            case "addDateHeader":
               // set and add behave alike: a later value replaces an earlier one, and ints and
               // dates are kept as their string form.
               headers.put((String) a[0], String.valueOf(a[1]));
               return null;
            case "containsHeader":
               return headers.containsKey(a[0]);
            case "setContentType":
               contentType = (String) a[0];
               return null;
            case "getContentType":
               return contentType;
            case "setStatus":
            case "sendError":
               // Only the code is recorded; sendError writes no body.
               status = (Integer) a[0];
               return null;
            case "sendRedirect":
               headers.put("Location", (String) a[0]);
               // A redirect records Location and status 302 but writes no body.
               status = 302;
               return null;
            case "encodeURL":
            case "encodeUrl":
            case "encodeRedirectURL":
            case "encodeRedirectUrl":
               // URLs come back unchanged, since no session id is ever encoded.
               return a[0];
            case "getCharacterEncoding":
               return "UTF-8";
            case "flushBuffer":
               if(writer != null) {
                  writer.flush();
               }

               return null;
            case "isCommitted":
               // The response never reports itself committed, so servlets that check before
               // resetting or redirecting always go ahead.
               return false;
            default:
               return null;
            }
         });
      }

      /**
       * The bytes written, as UTF-8 text.
       */
      public String text() throws IOException {
         // OutputStreamWriter buffers encoded characters, so without this flush the last writes
         // would be missing from out.
         if(writer != null) {
            writer.flush();
         }

         return out.toString("UTF-8");
      }

      public byte[] bytes() {
         if(writer != null) {
            writer.flush();
         }

         return out.toByteArray();
      }

      public final Map<String, String> headers = new HashMap<>();
      public String contentType;
      /**
       * 200 stays unless setStatus, sendError or sendRedirect changes it.
       */
      public int status = 200;
      private final ByteArrayOutputStream out = new ByteArrayOutputStream();
      private PrintWriter writer;
   }

   /**
    * Receives the interface method's name and its arguments, which are null for a no-argument
    * call.
    */
   private interface Handler {
      Object call(String method, Object[] args) throws Exception;
   }

   @SuppressWarnings("unchecked")
   private static <T> T proxy(Class<T> type, Handler handler) {
      return (T) Proxy.newProxyInstance(ServletFixture.class.getClassLoader(),
         new Class[] {type}, (p, m, a) -> {
            switch(m.getName()) {
            // Object methods are answered by identity here, so proxies work as map keys and never
            // reach the handler.
            case "hashCode":
               return System.identityHashCode(p);
            case "equals":
               return p == a[0];
            case "toString":
               return type.getSimpleName() + "@" + System.identityHashCode(p);
            default:
               Object val = handler.call(m.getName(), a);

               Class<?> rt = m.getReturnType();

               // Returning null for a primitive return type would make Proxy throw
               // NullPointerException. Example: getIntHeader is int, and a handler answering null
               // gets Integer 0 below.
               if(val != null || !rt.isPrimitive() || rt == void.class) {
                  return val;
               }
               else if(rt == boolean.class) {
                  return Boolean.FALSE;
               }
               else if(rt == long.class) {
                  return Long.valueOf(0);
               }

               // Any other primitive return type, int above all, gets Integer 0.
               return Integer.valueOf(0);
            }
         });
   }
}
