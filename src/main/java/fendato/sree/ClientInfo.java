package fendato.sree;

import java.io.Serializable;

/**
 * ClientInfo holds the identity of a client: its user name and the
 * address it connects from.
 */
public class ClientInfo implements Serializable, Cloneable {
   /**
    * Create a client information.
    * @param user the user name.
    * @param addr the IP address of the client.
    */
   public ClientInfo(String user, String addr) {
      this.user = user;
      this.addr = addr;
   }

   /**
    * Get the user name.
    */
   public String getUserName() {
      return user;
   }

   /**
    * Get the IP address of the client.
    */
   public String getIPAddress() {
      return addr;
   }

   /**
    * Two client informations are equal if they have the same user and
    * address.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof ClientInfo)) {
         return false;
      }

      ClientInfo info = (ClientInfo) obj;
      return eq(user, info.user) && eq(addr, info.addr);
   }

   public int hashCode() {
      return (user == null ? 0 : user.hashCode()) +
         (addr == null ? 0 : addr.hashCode());
   }

   public String toString() {
      return user + "@" + addr;
   }

   private static boolean eq(Object a, Object b) {
      return a == null ? b == null : a.equals(b);
   }

   private String user;
   private String addr;
}
