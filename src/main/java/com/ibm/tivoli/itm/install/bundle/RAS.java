package com.ibm.tivoli.itm.install.bundle;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace and message logging for the install classes, over java.util.logging: trace is logged at
 * FINE, warn at WARNING and error at SEVERE, under a logger named by the caller.
 */
public class RAS
{
    private final Logger m_logger;

    private RAS(String name)
    {
        m_logger = Logger.getLogger(name);
    }

    public static RAS getRAS(String name)
    {
        return new RAS(name);
    }

    public void trace(String method, String message)
    {
        m_logger.logp(Level.FINE, m_logger.getName(), method, message);
    }

    public void warn(String method, String message)
    {
        m_logger.logp(Level.WARNING, m_logger.getName(), method, message);
    }

    public void error(String method, String message)
    {
        m_logger.logp(Level.SEVERE, m_logger.getName(), method, message);
    }
}
