package unnamed;

	/**
	  * Thrown when waiting for a command is aborted because the controller
	  * was detached or the waiting thread was interrupted.
	  */
public final class AbortError extends Error {

}
