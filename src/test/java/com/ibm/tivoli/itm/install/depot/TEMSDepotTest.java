/*
 * Checks that removing a bundle the depot never held leaves the depot empty.
 */
package com.ibm.tivoli.itm.install.depot;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TEMSDepotTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void removeBundleOfABundleNeverAddedLeavesTheDepotAsItIs() throws Exception
    {
        File img = tmp.newFolder("img");
        TestImage.dsc(img, "unix/uxli6263.dsc", "ux", "li6263", "", "", "kuxli6263.dsc");
        File depotDir = tmp.newFolder("depot");
        TEMSDepot depot = TEMSDepot.load(depotDir.getPath(), null);

        depot.removeBundle(InstallMedia.load(img.getPath(), null).getBundles()[0], null);
        // PACKAGES must exist after load, or list() returns null and the assertion throws.
        assertEquals(0, new File(depotDir, "PACKAGES").list().length);
    }
}
