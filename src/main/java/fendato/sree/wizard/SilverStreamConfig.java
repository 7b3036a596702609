package fendato.sree.wizard;

/**
 * This class is not yet implemented.
 *
 */

public class SilverStreamConfig implements ServerConfig {
    /**
     * Always returns false and leaves the model unchanged.
     */
    public boolean config(WizardModel model) throws Exception {
	return false;
    }

    public void addWeb() throws Exception {
    }
}
