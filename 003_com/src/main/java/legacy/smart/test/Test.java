/*
 * Cuts a sample name to at most 15 characters, logs its byte length, and prints one x for each
 * byte it falls short of 15.
 */
package legacy.smart.test;

import com.belnozo.utilities.Log;

public class Test {

	private static final String CLASS_NAME = Test.class.getSimpleName();

	public static void main(String[] args) {
		String sapName = "61200001.wav121";
		sapName = sapName.length()>15? sapName.substring(0, 15):sapName;
		Log.info(CLASS_NAME, Integer.toString(sapName.getBytes().length));
		sapName.getBytes();
		for (int i = 0; i < 15 - sapName.getBytes().length; i++) {
			System.out.print("x");
		}
	}
}
