/*
 * Declares an empty package-private Log class with no members.
 */
package legacy.smart.util;

class Log {
}
