package com.ibm.tivoli.itm.install.depot.cli;

/**
 * DepotCLI's messages, from the same bundle as the depot's.
 */
public class NLS extends com.ibm.tivoli.itm.install.depot.NLS
{
}
