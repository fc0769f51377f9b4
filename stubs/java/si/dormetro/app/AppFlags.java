/* Stand-in for the maker's build flags, which can't be had here. */
package si.dormetro.app;

public final class AppFlags {
	public static final boolean debug = false;
}
