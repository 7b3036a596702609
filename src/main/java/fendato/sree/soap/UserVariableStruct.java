package fendato.sree.soap;

import java.io.Serializable;

/**
 * Serializable bean for one user variable. Its boolean getters use the get prefix, not is. A new
 * instance has null strings, prompt true and every other flag false.
 */
public class UserVariableStruct implements Serializable {
    
    public UserVariableStruct() {
    }

    /**
     * Getter for property label.
     * @return Value of property label.
     */
    public String getLabel() {
        return label;
    }
    
    /**
     * Setter for property label.
     * @param label New value of property label.
     */
    public void setLabel(String label) {
        this.label = label;
    }
    
    /**
     * Getter for property hidden.
     * @return Value of property hidden.
     */
    public boolean getHidden() {
        return hidden;
    }
    
    /**
     * Setter for property hidden.
     * @param hidden New value of property hidden.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    
    /**
     * Getter for property customize.
     * @return Value of property customize.
     */
    public boolean getCustomize() {
        return customize;
    }
    
    /**
     * Setter for property customize.
     * @param customize New value of property customize.
     */
    public void setCustomize(boolean customize) {
        this.customize = customize;
    }
    
    /**
     * Getter for property prompt.
     * @return Value of property prompt.
     */
    public boolean getPrompt() {
        return prompt;
    }
    
    /**
     * Setter for property prompt.
     * @param prompt New value of property prompt.
     */
    public void setPrompt(boolean prompt) {
        this.prompt = prompt;
    }
    
    /**
     * Getter for property multi.
     * @return Value of property multi.
     */
    public boolean getMulti() {
        return multi;
    }
    
    /**
     * Setter for property multi.
     * @param multi New value of property multi.
     */
    public void setMulti(boolean multi) {
        this.multi = multi;
    }
    
    /**
     * Getter for property query.
     * @return Value of property query
     */
    public String getChoiceQuery() {
        return choiceQuery;
    }
    
    /**
     * Setter for property query.
     * @param query New value of property query.
     */
    public void setChoiceQuery(String query) {
        this.choiceQuery = query;
    }

    /**
     * Getter for property xtype.
     * @return Value of property xtype.
     */
    public String getXType() {
        return xtype;
    }
    
    /**
     * Setter for property xtype.
     * @param xtype New value of property xtype.
     */
    public void setXType(String xtype) {
        this.xtype = xtype;
    }

    private String xtype = null;
    private String label = null;
    private boolean hidden = false;
    private boolean customize = false;
    /**
     * Prompt is the only flag that starts true. A new variable prompts unless setPrompt(false) is
     * called.
     */
    private boolean prompt = true;
    private boolean multi = false;
    private String choiceQuery = null;
}
