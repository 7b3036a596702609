package fendato.util.team;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Local copy of a lock repository kept on a server. Every lock, unlock, heartbeat and refresh call
 * makes one request through TeamClient, then replaces the local list, expiry, retry period and
 * timestamp from the "lockRepository" element of the reply.
 */
public class RemoteLockRepository implements LockRepository {
   /**
    * Create a repository.
    */
   public RemoteLockRepository(String type, String url,
                               String user, String pass) {
      this.type = type;
      this.url = url;
      this.user = user;
      this.pass = pass;
      expired = 0;
      rperiod = 0;
      ts = 0;
      locks = new ArrayList();
      listeners = new ArrayList();

      // Refresh must run first so the list holds the server's locks; otherwise there would be
      // nothing for removeLeftLocks to find. If refresh fails, the list stays empty and no
      // leftover locks are released.
      refresh(type);

      // if in designer, remove locks left by prev session
      if(ReportEnv.isDesignTime()) {
         removeLeftLocks();
      }
   }

   /**
    * Remove locks left by previous session.
    */
   private void removeLeftLocks() {
      List list = new ArrayList();

      for(int i = 0; locks != null && i < locks.size(); i++) {
         Lock lock = (Lock) locks.get(i);

         // Only locks whose address and user match this host and OS user are collected.
         if(TeamUtil.checkUser(lock)) {
            list.add(lock);
         }
      }

      // All matching locks are released in one "unlocks" request; when none match, nothing is
      // sent.
      if(list.size() > 0) {
         Lock[] larr = new Lock[list.size()];
         list.toArray(larr);
         unlock(larr);
      }
   }

   /**
    * Get the lock repository type.
    * @return repository type.
    */
   public synchronized String getType() {
      return type;
   }

   /**
    * Get the lock expired time (in milliseconds). 0 means never expire.
    */
   public synchronized long getExpired() {
      return expired;
   }

   /**
    * Get the last time repository changed.
    * @return time since midnight, Jan 1, 1970 UTC, measured in
    * miniseconds, when repository changed,  or 0 if repository has not
    * changed.
    */
   public synchronized long lastModified() {
      return ts;
   }

   /**
    * Get the retry period if lock is not got. The retry period is in ms.
    * @return retry period, 0 if no retry period.
    */
   public synchronized long getRetry() {
      return rperiod;
   }

   /**
    * Get lock.
    * @param type repository type, such as schedule.
    * @param path lock path.
    * @return the lock of specified path, null if not locked.
    */
   public synchronized Lock getLock(String type, String path) {
      // The probe carries only type and path, so which lock is found depends on how Lock.equals
      // compares them.
      int idx = locks.indexOf(new Lock(type, path, null, null, 0));
      return (idx == -1) ? null : (Lock) locks.get(idx);
   }

   /**
    * Get all the locks.
    * @param type repository type.
    * @return the array of all locks.
    */
   public synchronized Lock[] getLocks(String type) {
      // A different type yields an empty array; a null type throws NullPointerException.
      if(!type.equals(this.type)) {
         return new Lock[0];
      }

      return (Lock[]) locks.toArray(new Lock[locks.size()]);
   }

   /**
    * Get all the locks lock by some addr and user.
    * @param type repository type, such as schedule.
    * @param addr locked address.
    * @param user locked user.
    * @return the array of matching locks, empty if none.
    */
   public synchronized Lock[] getLocks(String type, String addr, String user) {
      if(!type.equals(this.type)) {
         return new Lock[0];
      }

      ArrayList list = new ArrayList();

      for(int i = 0; i < locks.size(); i++) {
         Lock lock = (Lock) locks.get(i);

         // Both the address and the user must match.
         if(Tool.equals(lock.getAddr(), addr) &&
            Tool.equals(lock.getUser(), user))
         {
            list.add(lock);
         }
      }

      return (Lock[]) list.toArray(new Lock[list.size()]);
   }

   /**
    * Lock an item in repository.
    * @param type repository type, such as schedule.
    * @param path lock path.
    * @param addr locking address.
    * @param user locking user.
    * @return added lock, or null if can't lock the path for some reason.
    */
   public Lock lock(String type, String path, String addr, String user) {
      // An expiry of 0 means the lock does not expire.
      return lock(type, path, addr, user, 0);
   }

   /**
    * Lock an item in repository.
    * @param type repository type, such as schedule.
    * @param path lock path.
    * @param addr locking address.
    * @param user locking user.
    * @param expiredTime expired time (in milliseconds).
    * Don't expire if set to <= 0.
    * @return added lock, or null if can't lock the path for some reason.
    */
   public Lock lock(String type, String path, String addr, String user,
                    long expiredTime)
   {
      return lock(new LockRequest(type, path, addr, user, expiredTime));
   }

   /**
    * Lock an item in repository.
    * @param req lock request.
    * @return added lock, or null if can't lock the path for some reason.
    */
   public synchronized Lock lock(LockRequest req) {
      // setup connection and send lock request
      TeamClient client = new TeamClient(url, user, pass, "lock", "lock");

      // The TeamClient constructor already connects, so a setup failure shows up here as a status
      // that is not OK.
      if(!client.isOK()) {
         ReportLog.print("Lock lock error: " + client.getError(), ReportLog.ERROR);
         return null;
      }

      client.printXMLHeader();
      req.writeXML(client.getWriter());

      // get lock response
      client.sendReceive();

      if(!client.isOK()) {
         ReportLog.print("Lock lock error: " + client.getError(), ReportLog.ERROR);
         return null;
      }

      // parse lock
      try {
         Document doc = Tool.parseXML(client.getInputStream());
         Element tnode = doc.getDocumentElement();

         // handle new locks
         Element node = Tool.getChildNodeByTagName(tnode, "lock");

         // A reply with no lock element means the lock was not granted; the local copy is then
         // left as it was.
         if(node == null) {
            return null;
         }

         Lock lock = new Lock();
         lock.parseXML(node);

         // handle changed
         node = Tool.getChildNodeByTagName(tnode,  "lockRepository");
         // The reply also carries the whole repository, and parsing it replaces the local state.
         // Listeners are notified only from heartbeat and refresh, not here.
         parseXML(node);

         return lock;
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
         return null;
      }
      finally {
         client.close();
      }
   }

   /**
    * Lock a sequence of locks.
    * @return the locks returned by the server.
    */
   public synchronized Lock[] lock(LockRequest[] reqs) {
      // This local array shadows the locks field, which only parseXML changes. Entries are filled
      // by the position of the returned lock elements, not matched to requests, so trailing
      // entries stay null when fewer come back.
      Lock[] locks = new Lock[reqs.length];

      if(reqs.length == 0) {
         return locks;
      }

      // setup connection and send lock request
      TeamClient client =
         new TeamClient(url, user, pass, "lock", "locks");

      if(!client.isOK()) {
         ReportLog.print("Lock locks error: " + client.getError(), ReportLog.ERROR);
         return locks;
      }

      client.printXMLHeader();
      PrintWriter writer = client.getWriter();

      // The whole batch is sent under the first request's type.
      writer.println("<lockRequests type=\"" + reqs[0].getType() + "\">");

      for(int i = 0; i < reqs.length; i++) {
         reqs[i].writeXML(writer);
      }

      writer.println("</lockRequests>");

      // get lock response
      client.sendReceive();

      if(!client.isOK()) {
         ReportLog.print("Lock locks error: " + client.getError(), ReportLog.ERROR);
         return locks;
      }

      // parse locks
      try {
         Document doc = Tool.parseXML(client.getInputStream());
         Element tnode = doc.getDocumentElement();

         // parse locks
         Element node = Tool.getChildNodeByTagName(tnode, "locks");
         NodeList clocks = Tool.getChildNodesByTagName(node, "lock");

         // With no lock in the reply, the repository is not reparsed.
         if(clocks.getLength() == 0) {
            return locks;
         }

         for(int i = 0; i < clocks.getLength(); i++) {
            locks[i] = new Lock();
            locks[i].parseXML((Element) clocks.item(i));
         }

         // handle changed
         node = Tool.getChildNodeByTagName(tnode,  "lockRepository");
         parseXML(node);

         return locks;
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
         return locks;
      }
      finally {
         client.close();
      }
   }

   /**
    * Unlock an item in repository.
    * @param type repository type, such as schedule.
    * @param path lock path.
    * @param addr locking address.
    * @param user locking user.
    * @return true if successful lock removal, false if not found.
    */
   public boolean unlock(String type, String path, String addr, String user) {
      return unlock(new Lock(type, path, addr, user, 0));
   }

   /**
    * Unlock an lock in repository.
    * @param lock lock object.
    * @return true if lock removed, false if not found.
    */
   public synchronized boolean unlock(Lock lock) {
      // A null lock counts as released and sends nothing.
      if(lock == null) {
         return true;
      }

      // setup connection and send lock request
      TeamClient client = new TeamClient(url, user, pass, "lock", "unlock");

      if(!client.isOK()) {
         ReportLog.print("Lock unlock error: " + client.getError(), ReportLog.ERROR);
         return false;
      }

      client.printXMLHeader();
      lock.writeXML(client.getWriter());

      // get lock response
      client.sendReceive();

      if(!client.isOK()) {
         ReportLog.print("Lock unlock error: " + client.getError(), ReportLog.ERROR);
         return false;
      }

      // parse lock
      try {
         Document doc = Tool.parseXML(client.getInputStream());
         Element tnode = doc.getDocumentElement();

         // get result
         Element node = Tool.getChildNodeByTagName(tnode, "result");
         boolean result = "true".equals(Tool.getValue(node));

         // On a false result the local copy is not updated, even if the reply held a repository.
         if(!result) {
            return false;
         }

         // handle changed
         node = Tool.getChildNodeByTagName(tnode,  "lockRepository");
         parseXML(node);

         return true;
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
         return false;
      }
      finally {
         client.close();
      }
   }

   /**
    * Unlock a sequence of objects.
    */
   public synchronized boolean unlock(Lock[] locks) {
      // An empty array returns true without contacting the server.
      if(locks.length == 0) {
         return true;
      }

      // setup connection and send lock request
      TeamClient client =
         new TeamClient(url, user, pass, "lock", "unlocks");

      if(!client.isOK()) {
         ReportLog.print("Lock unlocks error: " + client.getError(), ReportLog.ERROR);
         return false;
      }

      client.printXMLHeader();
      PrintWriter writer = client.getWriter();

      // The whole batch is sent under the first lock's type.
      writer.println("<locks type=\"" + locks[0].getType() + "\">");

      for(int i = 0; i < locks.length; i++) {
         locks[i].writeXML(writer);
      }

      writer.println("</locks>");

      // get lock response
      client.sendReceive();

      if(!client.isOK()) {
         ReportLog.print("Lock unlocks error: " + client.getError(), ReportLog.ERROR);
         return false;
      }

      // parse locks
      try {
         Document doc = Tool.parseXML(client.getInputStream());
         Element tnode = doc.getDocumentElement();

         // handle changed
         Element node = Tool.getChildNodeByTagName(tnode,  "lockRepository");
         // Unlike unlock(Lock), the repository is reparsed before the result is checked, so the
         // local copy is updated even when the result is false.
         parseXML(node);

         // get the result
         node = Tool.getChildNodeByTagName(tnode, "result");
         return "true".equals(Tool.getValue(node));
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
         return false;
      }
      finally {
         client.close();
      }
   }

   /**
    * Send heartbeat singal.
    */
   public synchronized void heartbeat(String type, String addr, String user) {
      // setup connection and send lock request
      TeamClient client = new TeamClient(url, this.user, pass, "lock", "heartbeat");

      // The connection authenticates with this repository's user; the user parameter is only
      // written into the body as the lock holder.
      if(!client.isOK()) {
         ReportLog.print("Lock heartbeat error: " + client.getError(), ReportLog.ERROR);
         return;
      }

      client.printXMLHeader();
      PrintWriter writer = client.getWriter();
      writer.println("<heartbeat type=\"" + type + "\">");
      // Address and user go in CDATA sections, so XML special characters in them need no escaping.
      writeCDATA(writer, "addr", addr);
      writeCDATA(writer, "user", user);

      // include all locks held by the current user
      writer.println("<lockRequests type=\"" + getType() + "\">");

      // Only locks held by this host and OS user are renewed.
      for(int i = 0; i < locks.size(); i++) {
         Lock lock = (Lock) locks.get(i);

         if(TeamUtil.checkUser(lock)) {
            LockRequest req = new LockRequest(lock.getType(), lock.getPath(),
                                              lock.getAddr(), lock.getUser());
            req.writeXML(writer);
         }
      }

      writer.println("</lockRequests>");
      writer.println("</heartbeat>");

      // get lock response
      client.sendReceive();

      if(!client.isOK()) {
         ReportLog.print("Lock heartbeat error: " + client.getError(), ReportLog.ERROR);
         client.close();
         return;
      }

      // parse lock repository
      try {
         Document doc = Tool.parseXML(client.getInputStream());
         Element tnode = doc.getDocumentElement();
         // The old timestamp is kept so fireEvent can tell whether the server's repository
         // changed.
         long ots = ts;

         // get changed lock repository
         Element node = Tool.getChildNodeByTagName(tnode,  "lockRepository");
         parseXML(node);

         // notify listeners if the repository changed
         fireEvent(ots);
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
      }
      finally {
         client.close();
      }
   }

   /**
    * Refresh lock repository.
    */
   public synchronized void refresh(String type) {
      TeamClient client = new TeamClient(url, user, pass, "lock", "refresh");

      // inError only suppresses repeated logging of connection setup failures. A failed response
      // is logged every time and leaves the flag unchanged.
      if(!client.isOK()) {
         // don't print error repeatedly
         if(inError) {
            return;
         }

         inError = true;
         ReportLog.print("Lock refresh error: " + client.getError(), ReportLog.ERROR);
         return;
      }

      client.printXMLHeader();
      PrintWriter writer = client.getWriter();
      writer.println("<refresh type=\"" + type + "\">");
      writer.println("</refresh>");

      // get lock response
      client.sendReceive();

      if(!client.isOK()) {
         ReportLog.print("Lock refresh error: " + client.getError(), ReportLog.ERROR);
         client.close();
         return;
      }

      // The flag is cleared only after a successful round trip.
      inError = false;

      try {
         Document doc = Tool.parseXML(client.getInputStream());
         Element tnode = doc.getDocumentElement();
         long ots = ts;

         // get changed lock repository
         Element node = Tool.getChildNodeByTagName(tnode,  "lockRepository");
         parseXML(node);

         // notify listeners if the repository changed
         fireEvent(ots);
      }
      catch(Exception exc) {
         ReportLog.print(exc, ReportLog.ERROR);
      }
      finally {
         client.close();
      }
   }

   /**
    * Add a lock change listener.
    */
   public synchronized void addLockChangeListener(LockChangeListener l) {
      // Duplicates are found by equals against referents that are still live.
      for(int i = 0; i < listeners.size(); i++) {
         if(l.equals(((WeakReference) listeners.get(i)).get())) {
            return;
         }
      }

      // The listener is held weakly, so the caller must keep its own reference or the listener is
      // dropped.
      WeakReference ref = new WeakReference(l);
      listeners.add(ref);
   }

   /**
    * Remove a lock change listener.
    */
   public synchronized void removeLockChangeListener(LockChangeListener l) {
      for(int i = 0; i < listeners.size(); i++) {
         if(l.equals(((WeakReference) listeners.get(i)).get())) {
            listeners.remove(i);
            return;
         }
      }
   }

   /**
    * Write lock repository as XML.
    * @param writer writer for output.
    */
   public void writeXML(PrintWriter writer) {
      // The server owns the repository; this copy can only be read from it, never written back.
      throw new RuntimeException("Unsupported operation found!");
   }

   /**
    * Parse XML content to repository.
    * @param root lock repository root node.
    */
   public void parseXML(Element root) {
      // A missing or non-numeric attribute throws here, before the list is cleared, so the
      // previous locks survive a bad reply.
      expired = Long.parseLong(Tool.getAttribute(root, "expired"));
      ts = Long.parseLong(Tool.getAttribute(root, "ts"));
      rperiod = Long.parseLong(Tool.getAttribute(root, "retry"));
      NodeList clocks = Tool.getChildNodesByTagName(root, "lock");
      locks.clear();

      for(int i = 0; i < clocks.getLength(); i++) {
         Element node = (Element) clocks.item(i);
         Lock lock = new Lock();
         lock.parseXML(node);
         locks.add(lock);
      }
   }

   /**
    * Write a cdata.
    */
   private void writeCDATA(PrintWriter writer, String tag, String value) {
      writer.print("<" + tag + ">");
      writer.print("<![CDATA[" + value + "]]>");
      writer.println("</" + tag + ">");
   }

   /**
    * Notify listeners if the repository timestamp changed.
    */
   private void fireEvent(long ots) {
      // No event when either timestamp is 0 or the two are equal. ts is 0 until the first
      // successful parse, so the refresh in the constructor never fires.
      if(ts == 0 || ots == 0 || ots == ts) {
         return;
      }

      LockChangeEvent evt = new LockChangeEvent(type, null, ts);

      // in reverse order
      for(int i = listeners.size() - 1; i >= 0; i--) {
         LockChangeListener l = (LockChangeListener)
            ((WeakReference) listeners.get(i)).get();

         if(l == null) {
            listeners.remove(i);
         }
         else {
            try {
               // A listener that throws is logged and the rest are still notified.
               l.lockChanged(evt);
            }
            catch(Exception exc) {
               ReportLog.print(exc, ReportLog.ERROR);
            }
         }
      }
   }

   private String type;
   private String url;
   private String user;
   private String pass;
   private long expired;
   private long rperiod;
   private long ts;
   private List listeners;
   private List locks;
   private boolean inError = false;
}
