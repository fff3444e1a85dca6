/*
 * Turns one .dsc properties file into an AgentBundleDescriptor. getDescriptor loads the file, then
 * fills the descriptor's package-private fields key by key through the helpers: required, list,
 * parseVersion and prereqs. Every parse failure comes out as IllegalArgumentException; only a file
 * that can't be opened stays a FileNotFoundException.
 */
package com.ibm.tivoli.itm.install.bundle;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads agent bundle descriptor (.dsc) files. A descriptor is a properties file with the keys
 * productCode, archType, archCodes, version, description, type, deployable, prereqs,
 * optionalPrereqs and files. Versions have four dot-separated parts (06.20.00.000); lists are
 * comma-separated; a prerequisite is code:version, for example ci:06.20.00.000.
 */
public class AgentBundleDescriptorFactory
{
    private static final RAS m_ras = RAS.getRAS("AgentBundleDescriptorFactory");

    /**
     * @throws FileNotFoundException when the file can't be opened
     * @throws IllegalArgumentException when productCode, archType or version is missing, or a
     *         version or prerequisite is malformed
     */
    public static AgentBundleDescriptor getDescriptor(String path) throws FileNotFoundException
    {
        m_ras.trace("getDescriptor", "reading " + path);
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path))
        {
            props.load(in);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is itself an IOException, so it needs its own catch ahead of
            // the next one, or it would be turned into an IllegalArgumentException.
            throw e;
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(path + ": " + e.getMessage());
        }

        AgentBundleDescriptor abd = new AgentBundleDescriptor();
        // The required keys are checked in this order, so a file missing both productCode and
        // version reports only productCode.
        abd.m_productCode = required(props, "productCode");
        abd.m_archType = required(props, "archType");
        abd.m_version = parseVersion(required(props, "version"));
        abd.m_archCodes = list(props, "archCodes");
        abd.m_description = props.getProperty("description", "").trim();
        // The type is taken raw, neither trimmed nor defaulted, so getType returns null when the
        // key is absent.
        abd.m_type = props.getProperty("type");
        // Only "true", in any case, gives true; an absent key, "yes" or "1" gives false.
        abd.m_deployable = Boolean.parseBoolean(props.getProperty("deployable", "").trim());
        abd.m_prereqs = prereqs(list(props, "prereqs"));
        abd.m_optionalPrereqs = prereqs(list(props, "optionalPrereqs"));
        abd.m_files = list(props, "files");
        return abd;
    }

    private static String required(Properties props, String key)
    {
        // A key that is present but holds only spaces counts as missing; the value returned is
        // trimmed.
        String value = props.getProperty(key, "").trim();
        if (value.length() == 0)
        {
            throw new IllegalArgumentException("missing " + key);
        }
        return value;
    }

    private static String[] list(Properties props, String key)
    {
        String value = props.getProperty(key, "").trim();
        if (value.length() == 0)
        {
            // An absent or blank key gives an empty array, never null, so callers can loop without
            // a check.
            return new String[0];
        }
        // " a , b " gives a and b; an empty item between two commas stays as an empty string.
        String[] items = value.split(",");
        for (int i = 0; i < items.length; i++)
        {
            items[i] = items[i].trim();
        }
        return items;
    }

    private static BundleVersion parseVersion(String version)
    {
        // The -1 limit keeps trailing empty parts, so "06.20.00.000." splits into five parts and
        // is rejected.
        String[] parts = version.split("\\.", -1);
        if (parts.length != 4)
        {
            throw new IllegalArgumentException("version " + version + " is not four dot-separated parts");
        }
        return new BundleVersion(parts[0], parts[1], parts[2], parts[3]);
    }

    private static AgentPrereq[] prereqs(String[] items)
    {
        AgentPrereq[] prereqs = new AgentPrereq[items.length];
        for (int i = 0; i < items.length; i++)
        {
            int colon = items[i].indexOf(':');
            if (colon < 1)
            {
                throw new IllegalArgumentException("prerequisite " + items[i] + " is not code:version");
            }
            prereqs[i] = new AgentPrereq(items[i].substring(0, colon),
                                         parseVersion(items[i].substring(colon + 1)));
        }
        return prereqs;
    }
}
