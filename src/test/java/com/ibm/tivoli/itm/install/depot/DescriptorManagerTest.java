/*
 * Loads small images through InstallMedia, then checks how bundles are looked up and which
 * descriptor files are dropped while loading.
 */
package com.ibm.tivoli.itm.install.depot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptor;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DescriptorManagerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void getBundleMatchesByArchCodesAndNineCharacterVersions() throws Exception
    {
        File img = tmp.getRoot();
        // archCodes names li6243, an arch other than archType, so a lookup by either must find the
        // bundle.
        TestImage.write(img, "unix/uxli6263.dsc", "productCode=ux\narchType=li6263\narchCodes=li6243\n"
                        + "version=06.20.00.000\n");
        InstallMedia media = InstallMedia.load(img.getPath(), null);

        // Code and arch match in any case; the version must match as nine digits, so the
        // eight-digit 06200000 finds nothing.
        assertNotNull(media.getBundle("UX", "062000000", "LI6263"));
        assertNotNull(media.getBundle("ux", "062000000", "li6243"));
        assertNull(media.getBundle("ux", "062000000", "aix533"));
        assertNull(media.getBundle("ux", "062100000", "li6263"));
        assertNull(media.getBundle("ux", "06200000", "li6263"));
    }

    @Test
    public void loadDescriptorSkipsMisnamedAndMalformedDescriptors() throws Exception
    {
        File img = tmp.getRoot();
        // Only ux and ci should load: other.dsc is misnamed, uili6263 has a two-part version and
        // axli6263 has no version at all.
        TestImage.dsc(img, "unix/uxli6263.dsc", "ux", "li6263", "", "", "");
        TestImage.dsc(img, "unix/kcili6263.dsc", "ci", "li6263", "", "", "");
        TestImage.dsc(img, "unix/other.dsc", "gs", "li6263", "", "", "");
        TestImage.write(img, "unix/uili6263.dsc", "productCode=ui\narchType=li6263\nversion=06.20\n");
        TestImage.write(img, "unix/axli6263.dsc", "productCode=ax\narchType=li6263\n");

        // A TreeSet sorts the codes, so the check doesn't depend on load order.
        Set codes = new TreeSet();
        AgentBundleDescriptor[] bundles = InstallMedia.load(img.getPath(), null).getBundles();
        for (int i = 0; i < bundles.length; i++)
        {
            codes.add(bundles[i].getProductCode());
        }
        assertEquals("[ci, ux]", codes.toString());
    }
}
