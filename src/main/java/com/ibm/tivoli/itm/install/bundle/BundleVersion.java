package com.ibm.tivoli.itm.install.bundle;

/**
 * The version of a bundle or prerequisite in four parts: version, release, mod and level, for
 * example 06, 20, 00 and 000.
 */
public class BundleVersion
{
    private final String m_version;
    private final String m_release;
    private final String m_mod;
    private final String m_level;

    public BundleVersion(String version, String release, String mod, String level)
    {
        m_version = version;
        m_release = release;
        m_mod = mod;
        m_level = level;
    }

    public String getVersion()
    {
        return m_version;
    }

    public String getRelease()
    {
        return m_release;
    }

    public String getMod()
    {
        return m_mod;
    }

    public String getLevel()
    {
        return m_level;
    }

    /** The parts joined with dots, for example 06.20.00.000. */
    public String toString()
    {
        return m_version + "." + m_release + "." + m_mod + "." + m_level;
    }

    /** The parts joined with nothing between, for example 062000000. */
    public String toStringWithoutDots()
    {
        return m_version + m_release + m_mod + m_level;
    }
}
