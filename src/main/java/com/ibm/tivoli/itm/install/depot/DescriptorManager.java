package com.ibm.tivoli.itm.install.depot;

import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptor;
import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptorFactory;
import com.ibm.tivoli.itm.install.bundle.BundleVersion;
import com.ibm.tivoli.itm.install.bundle.RAS;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * This class is a wrapper class around a list of descriptor objects.  It
 * provides basic lookup type methods
 *
 */

public class DescriptorManager
{

    //++++++++++++++
    // Private data
    //++++++++++++++

    private static final String COPYRIGHT =
    "Licensed Materials - Property of Northwind" +
    "5724-C04" +
    "Copyright Northwind Ltd. 2005 All Rights Reserved" +
    "US Government Users Restricted Rights - Use, duplication or" +
    "disclosure restricted by GSA ADP Schedule Contract with" +
    "Northwind Ltd.";

    // RAS variable
    private static final RAS m_ras = RAS.getRAS("DescriptorManager");

    // List of AgentBundleDescriptor objects.
    private ArrayList m_descriptors;


    // ++++++++++++++++++++
    // Public Constructor
    // ++++++++++++++++++++

    public DescriptorManager()
    {
        // Create the list of agent bundles descriptors.
        m_descriptors = new ArrayList();
    }

    // +++++++++++++++++++++++++++++
    // Public/Protected Methods
    // +++++++++++++++++++++++++++++

    /**
     *
     * Add a descriptor to the descriptor list for this agent depot
     *
     * @param abd <code>AgentBundleDescriptor</code>
     *
     */
    protected void addDescriptor(AgentBundleDescriptor abd)
    {
        // If it isn't in the list, add it.  This catches duplicates.
        if((abd != null) && !m_descriptors.contains(abd))
        {
            m_descriptors.add(abd);
        }

        return;
    }

    /**
     *
     * Retrieve the matching (and should be only) descriptor with a given product
     * code, version, and platform code.  If several match, the last one wins.
     *
     * @param prodCode <code>String</code>
     * @param version <code>BundleVersion</code>
     * @param platCode <code>String</code>
     *
     * @return The <code>AgentBundleDescriptor</code> if found, null otherwise
     *
     */
    public AgentBundleDescriptor getBundle(String prodCode, BundleVersion version, String platCode)
    {
        m_ras.trace("getBundle(prod, BundleVersion, platCode)", "entered");

        // Product codes and the arch type are matched ignoring case. A null code argument throws
        // here.
        String targetArch = platCode.toLowerCase();
        AgentBundleDescriptor found = null;

        // Search through the list of descriptor objects
        for(Iterator it = m_descriptors.iterator(); it.hasNext(); )
        {
            AgentBundleDescriptor abd = (AgentBundleDescriptor) it.next();

            // Look through the product code for a match
            if(abd.getProductCode().toLowerCase().equals(prodCode.toLowerCase()))
            {
                // We have a product match at this point compare versions
                BundleVersion bv = abd.getVersion();

                // The parts are compared as strings, so "1" and "01" do not match.
                if(bv.getVersion().equals(version.getVersion()) &&
                   bv.getRelease().equals(version.getRelease()) &&
                   bv.getMod().equals(version.getMod()) &&
                   bv.getLevel().equals(version.getLevel()))
                {
                    // We have a product and version match, now look for the
                    // architecture

                    String[] archCodes = abd.getArchCodes();

                    if(abd.getArchType().toLowerCase().equals(targetArch))
                    {
                        // The loop keeps going after a match, so a later descriptor in list order
                        // replaces an earlier one.
                        found = abd;
                    }
                    else
                    {
                        // Arch codes are compared as stored against the lowercased target, so only
                        // lowercase entries in the list can match.
                        for (int ii = 0; ii < archCodes.length; ++ii)
                        {
                            if(archCodes[ii].equals(targetArch))
                            {
                                found = abd;
                                break;
                            }
                        }
                    }
                }  // version match
            }  // product match
        }  // end loop

        m_ras.trace("getBundle(prod, BundleVersion, platCode)", "exited");

        return found;
    }

    public AgentBundleDescriptor getBundle(String prodCode, String version, String platCode)
    {
        m_ras.trace("getBundle(prod, StringVer, platCode)", "entered");

        AgentBundleDescriptor abd = null;

        // Only a 9-character string is parsed: two characters each for version, release and mod,
        // and the remaining three for level, e.g. "061000000" gives "06", "10", "00", "000". Any
        // other length skips the search and returns null.
        if (version.length() == 9)
        {
            String v, r, m, l;
            v = version.substring(0, 2);
            r = version.substring(2, 4);
            m = version.substring(4, 6);
            l = version.substring(6);
            BundleVersion bv = new BundleVersion(v, r, m, l);

            abd = getBundle(prodCode, bv, platCode);
        }

        m_ras.trace("getBundle(prod, StringVer, platCode)", "exited");

        return abd;
    }

    /**
     *
     * Gets an array of AgentBundleDescriptor objects in this depot.
     *
     * @return Array of AgentBundleDescriptor objects.
     *
     */
    public AgentBundleDescriptor[] getBundles()
    {
        AgentBundleDescriptor[] ret = new AgentBundleDescriptor[m_descriptors.size()];

        // The returned array is separate from the internal list, so changing it does not change
        // the list, but the descriptors themselves are shared.
        ret = (AgentBundleDescriptor[]) m_descriptors.toArray(ret);

        return ret;
    }

    /**
     *
     * Get a string representation of the bundleVersion. Form: vvrrmmll
     *
     * @param version <code>BundleVersion</code>
     *
     * @return <code>String</code>, the formatted version
     *
     */
    public static String getVersionString(BundleVersion version)
    {
        // Capacity 9 is only a hint. The result is just the four parts joined, so
        // getBundle(String...) parses it back only if level has three characters.
        StringBuffer strVer = new StringBuffer(9);

        strVer.append(version.getVersion());

        strVer.append(version.getRelease());

        strVer.append(version.getMod());

        strVer.append(version.getLevel());

        return(strVer.toString());
    }

    /**
     *
     * Process the descriptor file given to produce an AgentBundleDescriptor
     * object and then add that to the list of identified bundles
     *
     * @param fd <code>File</code>
     *
     * @return void
     *
     * @throws FileNotFoundException
     */
    protected void loadDescriptor(File fd) throws FileNotFoundException
    {
        AgentBundleDescriptor abd = null;

        try
        {
            abd = AgentBundleDescriptorFactory.getDescriptor(fd.getAbsolutePath());

            // Record the directory in which the descriptor is located, it
            // should be the bundle dir.
            abd.setBundleDir(fd.getParent());
            // Get the filename

            String fileName = fd.getName();
            String prod     = abd.getProductCode();
            String arch     = abd.getArchType();
            String expectedName  = prod + arch + ".dsc";

            if(expectedName.equalsIgnoreCase(fileName))
            {
               addDescriptor(abd);
            }
            else
            {
                // A name with a single leading 'k' or 'K' before product + arch + ".dsc" is also
                // accepted; for product "ab" and arch "xy", both "abxy.dsc" and "kabxy.dsc" pass.
                if((fileName.charAt(0) == 'k' || fileName.charAt(0) == 'K') &&
                   fileName.substring(1).equalsIgnoreCase(expectedName))
                {
                    addDescriptor(abd);
                }
                else
                {
                   // A descriptor whose file name fails both checks is only logged and never
                   // added.
                   m_ras.warn("loadDescriptor", "ERROR - The descriptor file name " + fileName +
                              " does not match product and architecture values in the file.  " +
                              "The bundle is invalid.");
                }
            }
        }
        catch(IllegalArgumentException iae)
        {
            // A descriptor the factory rejects is skipped with a warning and is not rethrown.
            m_ras.warn("loadDescriptor", "Ignoring file, errors in descriptor: " +
                                         fd);
        }
        catch (NullPointerException npe)
        {
            // A null descriptor from the factory fails at setBundleDir and lands here. The file is
            // skipped instead of stopping the caller.
            m_ras.warn("loadDescriptor", "Ignoring file, error opening descriptor file: " +
                                         fd);
        }

        return;
    }
}
