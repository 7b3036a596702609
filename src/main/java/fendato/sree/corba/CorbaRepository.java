package fendato.sree.corba;

import fendato.sree.AnalyticRepository;
import fendato.sree.RepletException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;

/**
 * The client of the CORBA repository server (RepositoryServer): a
 * repository whose calls go to the IDL operation of the same name (an
 * overload to its numbered form, generateReplet2, mailTo3 ...) of the server
 * bound as RepletRepository in the naming service. Objects travel as
 * serialized Java objects, replet and resource handles as strings, as the
 * server takes them.
 */
public class CorbaRepository implements InvocationHandler {
   /**
    * Find the repository server in the naming service of an ORB.
    */
   public static AnalyticRepository bind(ORB orb) throws Exception {
      NamingContext naming = NamingContextHelper.narrow(
         orb.resolve_initial_references("NameService"));
      IDLRepletRepository server = IDLRepletRepositoryHelper.narrow(
         naming.resolve(new NameComponent[] {new NameComponent("RepletRepository", "")}));

      return (AnalyticRepository) Proxy.newProxyInstance(
         CorbaRepository.class.getClassLoader(), new Class[] {AnalyticRepository.class},
         new CorbaRepository(server));
   }

   private CorbaRepository(IDLRepletRepository server) {
      this.server = server;
   }

   /**
    * Run a repository call on the server.
    */
   @Override
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if(method.getDeclaringClass() == Object.class) {
         return method.invoke(this, args);
      }

      args = args == null ? new Object[0] : args;
      Method op = findOperation(method.getName(), args.length);

      if(op == null) {
         throw new RemoteException("Not supported over CORBA: " + method.getName());
      }

      Class[] types = op.getParameterTypes();
      Object[] params = new Object[args.length];

      // an IDL string can't be null: a null string goes as "" (getObject reads it back as null)
      for(int i = 0; i < args.length; i++) {
         params[i] = types[i] == byte[].class && !(args[i] instanceof byte[]) ?
            write(args[i]) :
            types[i] == String.class ? (args[i] == null ? "" : args[i].toString()) : args[i];
      }

      try {
         Object result = op.invoke(server, params);

         // an IDL int where the interface returns long; an IDL string can't be null, so the
         // server sends an unset property or handle as an empty string
         if(result instanceof Integer && method.getReturnType() == long.class) {
            return Long.valueOf(((Integer) result).longValue());
         }
         else if(op.getReturnType() == String.class && "".equals(result)) {
            return null;
         }

         return op.getReturnType() == byte[].class && method.getReturnType() != byte[].class ?
            read((byte[]) result) : result;
      }
      catch(InvocationTargetException ex) {
         Throwable cause = ex.getCause();

         if(cause instanceof IDLRepletException) {
            throw new RepletException(((IDLRepletException) cause).message);
         }

         throw new RemoteException(cause.toString(), cause);
      }
   }

   /**
    * Find the IDL operation of a call: the name, or its numbered forms, with
    * the same number of parameters.
    */
   private static Method findOperation(String name, int count) {
      Method[] ops = IDLRepletRepositoryOperations.class.getMethods();

      for(int n = 1; n <= 3; n++) {
         String opname = n == 1 ? name : name + n;

         for(int i = 0; i < ops.length; i++) {
            if(ops[i].getName().equals(opname) && ops[i].getParameterCount() == count) {
               return ops[i];
            }
         }
      }

      return null;
   }

   private static Object read(byte[] data) throws Exception {
      if(data == null || data.length == 0) {
         return null;
      }

      ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(data));

      try {
         return input.readObject();
      }
      finally {
         input.close();
      }
   }

   private static byte[] write(Object obj) throws Exception {
      if(obj == null) {
         return new byte[0];
      }

      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      ObjectOutputStream output = new ObjectOutputStream(buf);

      output.writeObject(obj);
      output.close();
      return buf.toByteArray();
   }

   private IDLRepletRepository server;
}
