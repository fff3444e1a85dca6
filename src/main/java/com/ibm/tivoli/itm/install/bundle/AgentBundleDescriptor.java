package com.ibm.tivoli.itm.install.bundle;

/**
 * What one agent bundle descriptor (.dsc file) says of its bundle. AgentBundleDescriptorFactory
 * fills it in; the bundle directory is set by whoever loads the file.
 */
public class AgentBundleDescriptor
{
    String m_productCode;
    String m_archType;
    String[] m_archCodes;
    BundleVersion m_version;
    String m_description;
    String m_type;
    boolean m_deployable;
    AgentPrereq[] m_prereqs;
    AgentPrereq[] m_optionalPrereqs;
    String[] m_files;
    private String m_bundleDir;

    AgentBundleDescriptor()
    {
    }

    public String getProductCode()
    {
        return m_productCode;
    }

    public String getArchType()
    {
        return m_archType;
    }

    public String[] getArchCodes()
    {
        return m_archCodes;
    }

    public BundleVersion getVersion()
    {
        return m_version;
    }

    public AgentPrereq[] getPrerequisites()
    {
        return m_prereqs;
    }

    public AgentPrereq[] getOptionalPrereqArray()
    {
        return m_optionalPrereqs;
    }

    /** The bundle's files, relative to the folder that the depot copies them from. */
    public String[] getFiles()
    {
        return m_files;
    }

    public String getProductDescription()
    {
        return m_description;
    }

    /** The bundle type, or null when the descriptor names none. */
    public String getType()
    {
        return m_type;
    }

    public boolean isDeployable()
    {
        return m_deployable;
    }

    public String getBundleDir()
    {
        return m_bundleDir;
    }

    public void setBundleDir(String bundleDir)
    {
        m_bundleDir = bundleDir;
    }
}
