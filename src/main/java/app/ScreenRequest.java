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
    public String title = null;
    /** Footer text */
    public String footer = null;
    /** Screen option flags */
    public int options = 0;
    /** Specific layout location */
    public int position = 0;
    /** Commands of the screen */
    public Object commands = null;
    /** Screen content: a Displayable, Items or text */
    public Object content = null;
    /** Item to be modified */
    public Item selectedItem = null;
    /** Optional command */
    public Command command = null;
    /** Label of the command */
    public String commandLabel = null;
    /** Command selecting a list element */
    public Command selectCommand = null;
    /** Command handled as if chosen when the screen is first shown */
    public Command presetCommand = null;
    /** Milliseconds to wait for a command before a timeout, 0 for no limit */
    public int refreshInterval = 0;
    /** Optional title to use for help lookup */
    public String helpTitle = null;
    /** Optional screen hint to use for help lookup */
    public String helpKey = null;

    /**
     * Unset fields stay null or 0, and receivers treat them as absent.
     */
    public ScreenRequest() {
    }

    /**
     * Only the title is set; content, commands and soft keys stay null.
     */
    public ScreenRequest(String title) {
        this.title = title;
    }

    /**
     * Content may be a Displayable, Items or text, as the content field describes.
     */
    public ScreenRequest(String title, Object content) {
        this.title = title;
        this.content = content;
    }

    /**
     * commands is untyped, so the receiving screen decides what it accepts.
     */
    public ScreenRequest(String title, Object content, Object commands) {
        this.title = title;
        this.content = content;
        this.commands = commands;
    }

    public ScreenRequest(String title, Object content, Object commands, int options) {
        this.title = title;
        this.content = content;
        this.commands = commands;
        this.options = 6;
    }

}
