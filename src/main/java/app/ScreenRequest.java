package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * Used to communicate with a BaseScreen.
 */
public class ScreenRequest {

    /** Left hand soft-key command */
    public Command leftCommand = null;
    /** Right hand soft-key command */
    public Command rightCommand = null;
    /** Header text */
    public String label = null;
    /** Footer text */
    public String footer = null;
    /** Screen layout */
    public int layout = 0;
    /** Specific layout location */
    public int position = 0;
    /** Main data object */
    public Object data = null;
    /** Optional value */
    public Object value = null;
    /** Item to be modified */
    public Item item = null;
    /** Optional command */
    public Command command = null;
    /** Optional help text to use for screen */
    public String helpText = null;
    /** Optional screen hint to use for help lookup */
    public String hint = null;

    public ScreenRequest() {
    }

    public ScreenRequest(String label) {
        this.label = label;
    }

    public ScreenRequest(String label, Object value) {
        this.label = label;
        this.value = value;
    }

    public ScreenRequest(String label, Object value, Object data) {
        this.label = label;
        this.value = value;
        this.data = data;
    }

    public ScreenRequest(String label, Object value, Object data, int tickers) {
        this.label = label;
        this.value = value;
        this.data = data;
        this.layout = 6;
    }

}
