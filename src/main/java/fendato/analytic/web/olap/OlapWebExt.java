package fendato.analytic.web.olap;

import fendato.sree.RepletRepository;
import fendato.sree.web.WebExt;

import java.security.Principal;
import java.util.Vector;

/**
 * Olap web extention.
 *
 */
public class OlapWebExt implements WebExt {
    /**
     * Get extention name.
     */
    public String getName() {
	// Identifier name, separate from the display name below.
	return "Olap";
    }

    /**
     * Get extention display name.
     */
    public String getDisplayName() {
	return "My Olaps";
    }

    /**
     * Get ui nodes.
     * @param repo the resource repository.
     */
    public Vector getNodes(RepletRepository repo, Principal principal)
	throws Exception
    {
	// Always empty, so this extension contributes no nodes for any repository or principal.
	return new Vector();
    }
}
