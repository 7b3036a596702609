/*
 * Client stub for a test SOAP endpoint, whose address sits in a static field the test sets before
 * construction. The constructor points an Axis2 service client at that address with the getCities
 * action. getCities sends an empty getCities element and turns each child element of the reply
 * into a City, reading its name and population children by local name.
 */
package fendato.uql.soap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;

/**
 * A client stub of a city service, as a SOAP data source names one: it
 * sends getCities to the endpoint and reads the cities of the reply.
 */
public class CityServiceStub extends Stub {
   /**
    * The endpoint, set by the test.
    */
   static String url;

   /**
    * A city of the reply.
    */
   public static class City {
      public String getName() {
         return name;
      }

      public int getPopulation() {
         return population;
      }

      String name;
      int population;
   }

   /**
    * Reads url only here, so url must be set before construction; a later change does not reach an
    * existing stub.
    */
   public CityServiceStub() throws AxisFault {
      _serviceClient = new ServiceClient();
      _serviceClient.getOptions().setTo(new EndpointReference(url));
      _serviceClient.getOptions().setAction("urn:getCities");
   }

   public City[] getCities() throws AxisFault {
      OMFactory factory = OMAbstractFactory.getOMFactory();
      OMNamespace ns = factory.createOMNamespace("http://cities.test", "c");
      OMElement res = _serviceClient.sendReceive(factory.createOMElement("getCities", ns));
      List cities = new ArrayList();

      // Each child element of the reply element is one city, e.g. two children give an array of
      // two Cities in document order.
      for(Iterator it = res.getChildElements(); it.hasNext();) {
         OMElement elem = (OMElement) it.next();
         City city = new City();
         city.name = child(elem, "name");
         // A missing population child makes child return null, and Integer.parseInt then throws
         // NumberFormatException, which fails the whole call.
         city.population = Integer.parseInt(child(elem, "population"));
         cities.add(city);
      }

      return (City[]) cities.toArray(new City[0]);
   }

   /**
    * Returns the text of the first child whose local name matches, with no regard to its
    * namespace, or null when none matches.
    */
   private static String child(OMElement elem, String name) {
      for(Iterator it = elem.getChildElements(); it.hasNext();) {
         OMElement child = (OMElement) it.next();

         if(child.getLocalName().equals(name)) {
            return child.getText();
         }
      }

      return null;
   }
}
