package fendato.sree.wizard;

/**
 * FendaTo Sree Deployment Wizard
 * This interface is used to handle the server specific configuration.
 *
 */

public interface ServerConfig {
    /**
     * Returns false when the server could not be configured; missing settings or I/O problems may
     * throw instead.
     */
    public boolean config(WizardModel model) throws Exception;
}
