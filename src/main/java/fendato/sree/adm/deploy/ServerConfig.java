/*
 * Contract each server-specific deployer implements to configure a DeployModel.
 */
package fendato.sree.adm.deploy;

public interface ServerConfig {
    public boolean config(DeployModel model) throws Exception;
}
