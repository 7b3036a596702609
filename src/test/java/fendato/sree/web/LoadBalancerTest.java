package fendato.sree.web;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class LoadBalancerTest {
   /**
    * A balancer made without a servlet path asks its node for the load at
    * the node's root.
    */
   @Test
   void balancerWithoutPathAsksNodeForLoad() throws Exception {
      List<String> queries = new CopyOnWriteArrayList<>();
      HttpServer node = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      node.createContext("/", ex -> {
         queries.add(ex.getRequestURI().toString());
         ex.sendResponseHeaders(200, 4);
         ex.getResponseBody().write("0.5\n".getBytes());
         ex.close();
      });
      node.start();
      LoadBalancer balancer = new LoadBalancer();

      try {
         balancer.addServer("localhost:" + node.getAddress().getPort());
         balancer.setAlgorithm("load");

         for(int i = 0; i < 50 && !queries.contains("/?op=load"); i++) {
            Thread.sleep(100);
         }

         // the status checker may ping the node's root as well
         assertTrue(queries.contains("/?op=load"), queries::toString);
      }
      finally {
         balancer.setAlgorithm("roundRobin");
         node.stop(0);
      }
   }
}
