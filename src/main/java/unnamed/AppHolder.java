/*
 * Holds one shared AppHost reference in a static field for global access.
 */
package unnamed;

public final class AppHolder
{

	public static AppHost instance;

}
