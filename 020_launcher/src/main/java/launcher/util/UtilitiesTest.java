/*
 * Declares no members, so it contributes no test cases.
 */
package launcher.util;

public class UtilitiesTest
{
}
