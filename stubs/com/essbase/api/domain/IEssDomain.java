/*
 * Stand-in for com.essbase.api.domain.IEssDomain of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.domain;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.datasource.IEssOlapServer;
import java.util.ArrayList;
import java.util.List;

/**
 * A domain of an Essbase deployment server: the login it takes and its OLAP servers.
 */
public class IEssDomain {
   public IEssDomain(String name, String user, String password) {
      this.name = name;
      this.user = user;
      this.password = password;
   }

   public String getName() {
      return name;
   }

   /**
    * Check a login of the domain.
    */
   public boolean isLogin(String user, String password) {
      return this.user.equals(user) && this.password.equals(password);
   }

   public void addOlapServer(IEssOlapServer server) {
      servers.add(server);
   }

   public IEssOlapServer getOlapServer(String name) throws EssException {
      for(int i = 0; i < servers.size(); i++) {
         if(((IEssOlapServer) servers.get(i)).getName().equals(name)) {
            return (IEssOlapServer) servers.get(i);
         }
      }

      throw new EssException("Unknown OLAP server: " + name);
   }

   /**
    * Open a view on a cube of an application of an OLAP server.
    */
   public IEssCubeView openCubeView(String view, String server, String app, String cube,
                                    boolean aliases, boolean b2, boolean b3, boolean b4)
      throws EssException
   {
      IEssIterator apps = getOlapServer(server).getApplications();

      for(int i = 0; i < apps.getCount(); i++) {
         IEssOlapApplication eapp = (IEssOlapApplication) apps.getAt(i);
         IEssIterator cubes = eapp.getCubes();

         for(int j = 0; eapp.getName().equals(app) && j < cubes.getCount(); j++) {
            if(((IEssCube) cubes.getAt(j)).getName().equals(cube)) {
               return new IEssCubeView((IEssCube) cubes.getAt(j));
            }
         }
      }

      throw new EssException("Unknown cube: " + app + "." + cube);
   }

   private String name;
   private String user;
   private String password;
   private List servers = new ArrayList();
}
