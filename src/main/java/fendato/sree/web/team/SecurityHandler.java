/*
 * Answers team "security" questions about users, roles, groups, permissions, logins and identities
 * from the current SecurityEngine. Each request body is a gzip-compressed XML document whose root
 * element carries the argument; process dispatches on the operation name to one of four helpers.
 * Each helper writes an XML declaration and a root element to the gzip-compressed UTF-8 reply. The
 * engine is fetched again at the start of every request and kept in a field the helpers read, so
 * they must run only after process has set it. Failures are reported through the Team_status and
 * Team_error headers.
 */
package fendato.sree.web.team;

import fendato.sree.SreeLog;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.IdentityInfo;
import fendato.sree.security.SecurityEngine;
import fendato.sree.security.SecurityProvider;
import fendato.sree.web.team.TeamServlet.TeamHandler;
import fendato.uql.util.AbstractIdentity;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handler for security requests.
 */
public class SecurityHandler extends TeamServlet.TeamHandler {
   @Override
   public void process(HttpServletRequest req, HttpServletResponse resp, String op) {
      try {
         // the security of now: a restart or the security page makes another
         provider = SecurityEngine.getSecurity();

         ServletInputStream in = req.getInputStream();
         GZIPInputStream pin = new GZIPInputStream(in);

         ServletOutputStream out = resp.getOutputStream();
         GZIPOutputStream pout = new GZIPOutputStream(out);
         PrintWriter writer =  new PrintWriter(new OutputStreamWriter(pout, "utf-8"));

         // Every operation needs the root element, so the body is parsed before dispatch; a parse
         // failure ends the whole request in the catch block.
         Document doc = Tool.parseXML(pin);
         Element elem = doc.getDocumentElement();
         resp.setIntHeader("Team_status", TRANS_OK);

         if("getValues".equals(op)) {
            processValues(elem, writer);
         }
         else if("getPermission".equals(op)) {
            processPermission(elem, writer);
         }
         else if("authenticate".equals(op)) {
            processAuthenticate(elem, writer);
         }
         else if("getIdentity".equals(op)) {
            processIdentity(elem, writer);
         }
         else {
            resp.setIntHeader("Team_status", TeamHandler.TRANS_FAILED);
            resp.setHeader("Team_error", Catalog.getCatalog().getString(
               "common.team.unsupportOperationError", op));
         }

         writer.close();
      }
      catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         resp.setIntHeader("Team_status", TeamHandler.TRANS_FAILED);
         resp.setHeader("Team_error", Catalog.getCatalog().getString(
            "common.team.processOperationFailed", op));
      }
   }

   private void processValues(Element elem, PrintWriter writer) {
      String data = Tool.getValue(elem);
      // no argument: the client sends the line break between the tags alone
      data = data == null || data.trim().length() == 0 ? null : data;
      // The method attribute picks the engine call; an unlisted name yields an empty list rather
      // than an error, while a null attribute is a protocol error.
      String type = Tool.getAttribute(elem, "method");
      String[] names = null;

      if(type == null) {
         throw new RuntimeException(
            "Team protocol error, method missing from getValues");
      }
      else if(type.equals("getUsers")) {
         // With body text present, the one-argument form receives it; otherwise the no-argument
         // form is used.
         if(data != null) {
            names = provider.getUsers(data);
         }
         else {
            names = provider.getUsers();
         }
      }
      else if(type.equals("getEmails")) {
         // getEmails gets the body text even when it was reduced to null above.
         names = provider.getEmails(data);
      }
      else if(type.equals("getIndividualUsers")) {
         names = provider.getIndividualUsers();
      }
      else if(type.equals("getRoles")) {
         if(data != null) {
            names = provider.getRoles(data);
         }
         else {
            names = provider.getRoles();
         }
      }
      else if(type.equals("getGroups")) {
          names = provider.getGroups();
      }
      else {
         names = new String[0];
      }

      printXMLHeader(writer);
      writer.println("<root>");

      // For example, users a and b give <root>, then one CDATA <item> line each, then </root>.
      for(int i = 0; i < names.length; i++) {
         writer.println("<item><![CDATA["+names[i]+"]]></item>");
      }

      writer.println("</root>");
   }

   private void processPermission(Element elem, PrintWriter writer) {
      printXMLHeader(writer);
      // The element text names the resource whose permission is looked up.
      String resource = Tool.getValue(elem);
      XMLSerializable perm = provider.getPermission(resource);

      // A missing permission is sent as result="null" instead of an empty root.
      if(perm == null) {
         writer.println("<root result=\"null\"/>");
      }
      else {
         // The concrete class name precedes the serialized permission, so the reader knows which
         // XMLSerializable type wrote it.
         writer.println("<root classname=\"" + perm.getClass().getName() + "\">");
         perm.writeXML(writer);
         writer.println("</root>");
      }
   }

   private void processAuthenticate(Element elem, PrintWriter writer) {
      printXMLHeader(writer);
      // The body has user, userid and password children; the user text goes to the provider as its
      // first argument, while userid and password form the ticket.
      Element node = Tool.getChildNodeByTagName(elem, "user");
      Element node2 = Tool.getChildNodeByTagName(elem, "userid");
      Element node3 = Tool.getChildNodeByTagName(elem, "password");
      String idata = Tool.getValue(node);
      String usr = Tool.getValue(node2);
      String pwd = Tool.getValue(node3);
      DefaultTicket ticket = new DefaultTicket(usr, pwd);
      SecurityProvider pro = provider.getSecurityProvider();
      // When the engine returns no provider, true is written; otherwise the provider's answer is
      // written.
      boolean rc = (pro == null) ? true : pro.authenticate(idata, ticket);
      writer.println("<root result=\"" + rc + "\"/>");
   }

   private void processIdentity(Element elem, PrintWriter writer) {
      String data = Tool.getValue(elem);
      // The body is "name,type": for example, "admin,2" looks up the role admin. A body without a
      // comma fails at arr[1], and a non-numeric type fails in parseInt; both end in the catch
      // block of process.
      String[] arr = data.split(",");
      String name = arr[0];
      int type = Integer.parseInt(arr[1]);
      SecurityProvider pro = provider.getDefaultSecurityProvider();
      AbstractIdentity iden = null;

      // identity type: 0 user, 1 group, 2 role
      switch(type) {
      case 0:
         iden = pro.getUser(name);
         break;
      case 1:
         iden = pro.getGroup(name);
         break;
      case 2:
         iden = pro.getRole(name);
         break;
      }

      printXMLHeader(writer);
      writer.println("<root>");

      // Any other type number leaves iden null, as does a null from the provider, and the reply is
      // then an empty root.
      if(iden != null) {
         IdentityInfo info = new IdentityInfo(iden);
         info.writeXML(writer);
      }

      writer.println("</root>");
   }

   /**
    * Replaced at the start of each process call and read by the helpers.
    */
   private SecurityEngine provider;
}
