package unnamed;

/**
 * Holds a command object and its parameters.
 */
final class CommandEntry {

    /**
     * Command or control object.
     */
    Object command;

    /**
     * Parameters.
     */
    Object[] params;

    /**
     * Create command
     */
    CommandEntry(final Object command, final Object[] params) {
        // Both references are stored as given; params is not copied.
        this.command = command;
        this.params = params;
    }

}
