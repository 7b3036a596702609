package fendato.sree.internal;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Ticket wrapper is used to wrap around a ticket object passed
 * by the sender and any additional user object.
 */
public class TicketWrapper implements Serializable {
   /**
    * Create a wrapper.
    */
   public TicketWrapper() {
   }

   /**
    * Create a wrapper wraping a ticket.
    * @param ticket the specified ticket.
    */
   public TicketWrapper(Object ticket) {
      this.ticket = ticket;
   }

   /**
    * Set the ticket object.
    * @param ticket the specified ticket object.
    */
   public void setTicket(Object ticket) {
      this.ticket = ticket;
   }

   /**
    * Get the ticket object.
    * @return the ticket object.
    */
   public Object getTicket() {
      return ticket;
   }

   /**
    * Set the user object.
    */
   public void setUserObject(Object userObj) {
      this.userObj = userObj;
   }

   /**
    * Get the user object.
    */
   public Object getUserObject() {
      return userObj;
   }

   /**
    * The hash code.
    */
   public int hashCode() {
      // A non-null ticket and a non-null user object each add their own hash code.
      int hc = ticket == null ? 0 : ticket.hashCode();

      if(userObj != null) {
	 hc += userObj.hashCode();
      }

      return hc;
   }

   /**
    * Check equality.
    */
   public boolean equals(Object obj) {
      if(obj instanceof TicketWrapper) {
	 TicketWrapper tik = (TicketWrapper) obj;

	 // Equal only when both the ticket and the user object match, with null matching only null.
	 return (ticket == null && tik.ticket == null ||
		 ticket != null && tik.ticket != null &&
		 ticket.equals(tik.ticket)) &&
	    (userObj == null && tik.userObj == null ||
	     userObj != null && tik.userObj != null &&
	     userObj.equals(tik.userObj));
      }

      return false;
   }

   /**
    * The string representation.
    */
   public String toString() {
      return ticket == null ? "[null ticket]" : ticket.toString();
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
      if(out == null) {
    	  out.writeObject(new String("[null ticket]"));
      }
      else {
    	  out.writeObject(ticket);
      }

      // A null user object is written as the marker "[null object]", and readObject turns it back
      // into null.
      if(userObj == null) {
    	  out.writeObject(new String("[null object]"));
      }
      else {
    	  out.writeObject(userObj);
      }
   }

   /**
    * Reads the two objects in the order they were written: ticket, then user object. A real String
    * equal to a marker text is read back as null.
    */
   private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
      Object obj = in.readObject();
      if(!(obj instanceof String && ((String) obj).equals("[null ticket]"))){
    	  ticket = obj;
      }

      obj = in.readObject();
      if(!(obj instanceof String && ((String) obj).equals("[null object]"))){
    	  userObj = obj;
      }
   }

   Object ticket;
   Object userObj;
}
