/*
 * Looks up message text by key in one resource bundle, loaded once when the class is first used,
 * and fills {0}-style placeholders through MessageFormat.
 */
package com.ibm.tivoli.itm.install.depot;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The program's messages and labels, from the depot.properties bundle.
 */
public class NLS
{
    private static final ResourceBundle BUNDLE =
        ResourceBundle.getBundle("com.ibm.tivoli.itm.install.depot.depot");

    protected NLS()
    {
    }

    public static String getString(String key)
    {
        return BUNDLE.getString(key);
    }

    public static String getFormattedString(String key, Object[] args)
    {
        return MessageFormat.format(getString(key), args);
    }
}
