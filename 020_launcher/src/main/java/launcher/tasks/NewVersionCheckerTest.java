/*
 * Checks that isNewerThan compares dotted versions by numeric part, not by raw text, in both
 * directions. The cases cover versions with different numbers of parts and parts with two digits.
 */
package launcher.tasks;

import junit.framework.Assert;

import org.junit.Test;

public class NewVersionCheckerTest {

    @Test
    public void testVersionCompare()
    {
        Assert.assertTrue(NewVersionChecker.VersionNumberCompare.isNewerThan("1.1", "1.0"));
        // 1.1 beats 1.0.1 because the second part decides before the extra third part is reached.
        Assert.assertTrue(NewVersionChecker.VersionNumberCompare.isNewerThan("1.1", "1.0.1"));
        Assert.assertTrue(NewVersionChecker.VersionNumberCompare.isNewerThan("1.10", "1.9"));
        Assert.assertFalse(NewVersionChecker.VersionNumberCompare.isNewerThan("1.9", "1.10"));
    }
    
}
