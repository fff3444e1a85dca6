/*
 * Checked exception that holds only a message; the writer raises it when no descriptor matches the
 * product code or when writing a file fails.
 */
package com.ibm.itm.spd.util;

public class BundleCreationException extends Exception
{
    private static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft5724-C04Copyright Examplesoft Corp. 2005 All Rights ReservedUS Government Users Restricted Rights - Use, duplication ordisclosure restricted by GSA ADP Schedule Contract withExamplesoft Corp.";

    /**
     * Constructor Object takes a String argument.
     */
    public BundleCreationException(String message)
    {
        // The message is what createFiles reads back through getLocalizedMessage when it rethrows
        // a new instance.
        super(message);
    }

}
