/*
 * Public static build constants: tag, numeric build date and number, version.
 */
package unnamed;

public final class BuildInfo {

	public static String tag = "";

	public static int buildDate = Integer.parseInt("20121231");
	public static int buildNumber = Integer.parseInt("1608");
	
	public static String version = "1.6.22";
}
