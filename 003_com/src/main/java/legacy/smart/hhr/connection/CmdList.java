/*
 * Command strings exchanged with the device and its cradles. Most cradle commands are framed by
 * CONFIG_ENTER and CONFIG_EXIT, so READ_MEMORYMAP is "$+" then "ZZ0" then "$-". SW_RELEASE alone
 * is read through ARes.getString when the class initializes.
 */
package legacy.smart.hhr.connection;

import legacy.smart.util.ARes;

public class CmdList {
	/*
	 * COMMAND START
	 */
	
	static final public String SET_CRADLE_TRANSPARENT 		= "^?DRA";
	static final public String SET_CRADLE_NORMAL 			= "End of the transparent mode";
	static final public String SW_RELEASE_CRADLE_2D			= "^+^!";
	static final public String SW_RELEASE 					= ARes.getString( "SW_RELEASE_CMD" );
	static final public String RESTORE_DEFAULT				= "$+$*";
	
	static final public String SW_RELEASE_ON_CRADLES 		= "$+RX1$-";
	static final public String RESTORE_DEFAULT_ON_CRADLES 	= "$+RX0$-";
	
	static final public String CONFIG_ENTER 					= "$+";
	static final public String CONFIG_EXIT 						= "$-";
	
	static final public String READ_MEMORYMAP 					= "$+ZZ0$-";
    /**
     * Only the opening frame, without the closing CONFIG_EXIT.
     */
    static final public String READMEMORYMAP_RESPONE 			= "$+ZZ1";
	static final public String READ_CONFIGURATION_CRADLE 		= "$+ZZ3$-";//ZZ3
	static final public String READ_CONFIGURATION_CRADLE_START  = "$+ZZ4";
	static final public String READ_CONFIGURATION_END			= "$-";
	static final public String READ_PARAM						= "$?@READ";

}
