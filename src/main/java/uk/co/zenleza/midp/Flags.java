/*
 * Holds a single mutable static boolean, false until code sets it.
 */
package uk.co.zenleza.midp;

public final class Flags {
	public static boolean	enabled = false;
}
