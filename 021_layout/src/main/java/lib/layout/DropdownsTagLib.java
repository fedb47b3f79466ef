package lib.layout;

import groovy.lang.Closure;

import java.util.Map;

import org.kohsuke.stapler.jelly.groovy.TagLibraryUri;
import org.kohsuke.stapler.jelly.groovy.TypedTagLibrary;

/** <div>
      This module provides the markup for dropdowns.
    </div>
     */
@TagLibraryUri("/lib/layout/dropdowns")
public interface DropdownsTagLib extends TypedTagLibrary {

    /** <div>
      A header (title) in the dropdown menu
    </div>
    */
    void header(Map attributes, Closure body);

    /**
     * Overload without attributes, for calls from Groovy views that pass only a body closure.
     */
    void header(Closure body);

    /**
     * Overload for a tag that takes attributes but renders no nested body content.
     */
    void header(Map attributes);

    /**
     * Bare form with neither attributes nor body. Each tag below repeats this same four-overload
     * pattern.
     */
    void header();

    /** <div>
       A sub-menu that appears to the side of the dropdown menu
    </div>
    */
    void submenu(Map attributes, Closure body);

    void submenu(Closure body);

    void submenu(Map attributes);

    /**
     * Every tag is declared with all four overloads, so a view can omit either argument.
     */
    void submenu();

    /** <div>
       Arbitrary markup for a custom dropdown row
    </div>
    */
    void custom(Map attributes, Closure body);

    void custom(Closure body);

    void custom(Map attributes);

    void custom();

    /** <div>
       A separator line to differentiate parts of the dropdown
    </div>
    */
    void separator(Map attributes, Closure body);

    void separator(Closure body);

    void separator(Map attributes);

    void separator();

    /** <div>
     One selectable item in the dropdown menu
    </div>
    */
    void item(Map attributes, Closure body);

    void item(Closure body);

    void item(Map attributes);

    void item();

}
