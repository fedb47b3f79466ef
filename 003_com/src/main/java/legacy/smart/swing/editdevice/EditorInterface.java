/*
 * Implemented by the editors of editdevice.editorvs: an editor component
 * bound to one parameter, which it shows and changes.
 */
package legacy.smart.swing.editdevice;

import legacy.smart.hhr.configuration.SimpleParameter;

public interface EditorInterface {

    SimpleParameter getParam();

    void setParam(SimpleParameter param);
}
