/*
 * Used by Page.add and Configuration.getAllParameters: a
 * parameter shown as several SimpleParameter children that are edited one by one (a page lists the
 * children, not the MultiParameter). Unlike a PackParameter it has no bracketing commands: writing
 * it writes each child's own command.
 */
package legacy.smart.hhr.configuration;

@SuppressWarnings("serial")
public class MultiParameter extends PackParameter
{
}
