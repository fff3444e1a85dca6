package com.ibm.tivoli.itm.install.depot;

/**
 * Receives the progress of depot work: a task of so many units, then the units done.
 */
public interface IProgressMonitor
{
    void beginTask(String name, int units);

    void worked(int units);
}
