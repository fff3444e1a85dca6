package com.ibm.tivoli.itm.install.bundle;

/**
 * A prerequisite named by a bundle descriptor: a product code and version. The arch stays null
 * until the depot sets it while resolving the prerequisite.
 */
public class AgentPrereq
{
    private final String m_productCode;
    private final BundleVersion m_version;
    private String m_prodArch = null;

    public AgentPrereq(String productCode, BundleVersion version)
    {
        m_productCode = productCode;
        m_version = version;
    }

    public String getProductCode()
    {
        return m_productCode;
    }

    public BundleVersion getVersion()
    {
        return m_version;
    }

    public String getProdArch()
    {
        return m_prodArch;
    }

    public void setProdArch(String prodArch)
    {
        m_prodArch = prodArch;
    }
}
