package com.ibm.tivoli.itm.install.depot;

import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptor;

/**
 * A bundle could not be added to or removed from a depot.
 */
public class BundleInstallException extends Exception
{
    public BundleInstallException(String message)
    {
        super(message);
    }

    /**
     * The depot and the bundles being added are named by the caller for context; only the
     * message is kept.
     */
    public BundleInstallException(String message, TEMSDepot depot, AgentBundleDescriptor[] bundles)
    {
        super(message);
    }
}
