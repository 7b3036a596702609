package fendato.util.team;

import fendato.sree.internal.SSLHandlerFactory;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * TeamClient, a client class for team work communication over HTTP.
 */
public class TeamClient {
   /**
    * Status starts as TRANS_OK, so isOK is true until a step fails.
    */
   public static final int COMM_FAILED = 1; // communication failed
   public static final int TRANS_FAILED = 2; // transaction failed
   public static final int TRANS_OK = 4; // transaction succeeded

   /**
    * Test method.
    */
   public static void main(String[] args) throws Exception {
      String url = args[0];
      String user = args[1];
      String pass = args[2];
      String handler = args[3];
      String operation = args[4];

      // The test loop runs once.
      for(int i = 0; i < 1; i++) {
         TeamClient client = new TeamClient(url, user, pass, handler, operation);

         if(client.isOK()) {
            PrintWriter writer = client.getWriter();
            writer.println("hello world!");

            // get response
            client.sendReceive();

            System.err.println("status: " + client.getStatus());
            System.err.println("error: " + client.getError());
            System.err.println("______");
            BufferedReader reader = client.getReader();
            String line;

            while(reader != null && (line = reader.readLine()) != null) {
               System.err.println(line);
            }
         }
         else {
            System.err.println("status: " + client.getStatus());
            System.err.println("error: " + client.getError());
         }
      }
   }

   /**
    * Create a xml client. Server side should be started before createing
    * this client.
    * @param url web url for this server application.
    * @param user user name for server authentication.
    * @param pass user password for server authentication.
    * @param handler the name of the handler on server side.
    * @param operation the name of an operation of the handler passed
    * in <tt>handler</tt>.
    */
   public TeamClient(String url, String user, String pass,
                        String handler, String operation)
   {
      this(url, user, pass, handler, operation, null);
   }

   /**
    * Create a xml client. Server side should be started before createing
    * this client.
    * @param url same as in another constructor.
    * @param user user name for server authentication.
    * @param pass user password for server authentication.
    * @param handler same as in the another constructor.
    * @param operation same as in the another constructor.
    * @param headers optional requeset headers. This can be used for some
    * extra information. It may be encoded.
    */
   public TeamClient(String url, String user, String pass,
                        String handler, String operation, Properties headers)
   {
      this(url, user, pass, handler, operation, headers, true);
   }

   /**
    * Create a xml client. Server side should be started before createing
    * this client.
    * @param zip if true, content will be compressed.
    */
   public TeamClient(String url, String user, String pass,
                        String handler, String operation, Properties headers,
                        boolean zip)
   {
      this.handler = handler;
      this.operation = operation;
      this.zip = zip;
      comm_error = Catalog.getCatalog().getString("common.team.commError");

      try {
         if(url.startsWith("https:")) {
            conn = (HttpURLConnection)
               SSLHandlerFactory.getSSLHandler().getConnection(new URL(url));
         }
         else {
            conn = (HttpURLConnection) new URL(url).openConnection();
         }

         // All request headers, custom ones included, must be set before getOutputStream below
         // connects, because HttpURLConnection rejects request properties after connecting.
         conn.setRequestProperty("Connection", "Keep-Alive");
         conn.setRequestProperty("Content-Type", "application/octet-stream");
         conn.setDoOutput(true);
         conn.setDoInput(true);
         conn.setUseCaches(false);
         conn.setRequestProperty("Team_user", user);
         conn.setRequestProperty("Team_pass", pass);
         conn.setRequestProperty("Team_handler", handler);
         conn.setRequestProperty("Team_operation", operation);

         if(headers != null) {
            for(Enumeration e = headers.keys(); e.hasMoreElements();) {
               String key = (String) e.nextElement();
               setReqHeader(key, headers.getProperty(key));
            }
         }

         // force to connect
         getOutputStream();
      }
      catch(Exception ex) {
         // Any failure here, including a malformed URL, leaves status COMM_FAILED.
         status = COMM_FAILED;
      }
   }

   /**
    * Only custom headers are encoded; the Team_ headers set in the constructor are sent as given.
    */
   private void setReqHeader(String key, String val) {
       // encode the header key and value
       conn.setRequestProperty(Tool.byteEncode2(key), Tool.byteEncode2(val));
   }


   /**
    * Get the output stream to write request.
    */
   public OutputStream getOutputStream() {
      try {
         if(out == null) {
            // The stream is opened and wrapped once and then cached.
            out = conn.getOutputStream();

            if(zip) {
               out = new GZIPOutputStream(out);
            }
         }
      }
      catch(Exception ex) {
         status = COMM_FAILED;
      }

      return out;
   }

   /**
    * Get the writer associated with this connection.
    */
   public PrintWriter getWriter() {
      try {
         if(writer == null) {
            // Autoflush is off, so text stays buffered until getInputStream flushes it.
            writer = new PrintWriter(new OutputStreamWriter(
               getOutputStream(), "utf-8"), false);
         }
      }
      catch(Exception ex) {
         status = COMM_FAILED;
      }

      return writer;
   }

   /**
    * Print XML header.
    */
   public void printXMLHeader() {
      PrintWriter writer = getWriter();

      if(writer != null) {
         writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
      }
   }

   /**
    * Send data to server and receive response. Nothing will be sent if
    * data has not been written to the writer.
    */
   public void sendReceive() {
      getInputStream();
   }

   /**
    * Get a response header from server.
    */
   public String getRespHeader(String key) {
      sendReceive();

      return Tool.byteDecode(conn.getHeaderField(key));
   }

   /**
    * Get the input stream to read data from.
    */
   public InputStream getInputStream() {
      try {
         // Only the first call performs the exchange; later calls return the cached stream, so
         // sendReceive and getRespHeader can be called repeatedly.
         if(in == null) {
            // Order matters: flush the writer into the gzip stream, finish the gzip stream to
            // write its trailer, then flush the raw stream. Any other order can lose buffered text
            // or send truncated gzip data.
            if(writer != null) {
               writer.flush();
            }

            if(out != null) {
               if(zip) {
                  ((GZIPOutputStream) out).finish();
               }

               out.flush();
            }

            in = conn.getInputStream();

            // With zip set, the response is expected to be gzip-compressed too.
            if(zip) {
               in = new GZIPInputStream(in);
            }

            if(conn.getResponseCode() != 200) {
               status = COMM_FAILED;
            }
            else {
               // A reply without a Team_status header counts as a failed transaction.
               status = conn.getHeaderFieldInt("Team_status", TRANS_FAILED);

               if(status == TRANS_FAILED) {
                  error = Tool.byteDecode(conn.getHeaderField("Team_error"));
               }
            }
         }
      }
      catch(Exception ex) {
         status = COMM_FAILED;
      }

      return in;
   }

   /**
    * Get the reader associated with this connection.
    */
   public BufferedReader getReader() {
      try {
         if(reader == null) {
            reader = new BufferedReader(new InputStreamReader(getInputStream(), "utf-8"));
         }
      }
      catch(Exception ex) {
         status = COMM_FAILED;
      }

      return reader;
   }

   /**
    * Get the status of this connection.
    * @return one of:
    * <tt>COMM_FAILED</tt>: communication failed.
    * <tt>TRANS_FAILED</tt>: transaction failed on server side.
    * <tt>TRANS_OK</tt>: transaction succeeded on server side.
    */
   public int getStatus() {
      return status;
   }

   /**
    * Get the error message of this connection.
    */
   public String getError() {
      // A communication failure reports the catalog message, a failed transaction reports the
      // server's decoded Team_error, and success returns null.
      return (status == COMM_FAILED) ? comm_error : error;
   }

   /**
    * Check if transaction is ok.
    */
   public boolean isOK() {
      return status == TRANS_OK;
   }

   /**
    * Close the streams of this client explicitly.
    */
   public void close() {
      // Errors while closing are ignored.
      try {
         if(writer != null) {
            writer.close();
         }

         if(out != null) {
            out.close();
         }

         if(reader != null) {
            reader.close();
         }

         if(in != null) {
            in.close();
         }
      }
      catch(Exception ex) {
         // ignore
      }
   }

   private long lts = -1;
   private String handler = null;
   private String operation = null;
   private boolean zip = false;
   private String comm_error = null;
   private String error = null;
   private HttpURLConnection conn = null;
   private OutputStream out = null;
   private PrintWriter writer = null;
   private InputStream in = null;
   private BufferedReader reader = null;
   private int status = TRANS_OK;
}
