package com.ibm.itm.spd.util;

import com.ibm.itm.spd.SPBFileWriter;
import com.ibm.tivoli.itm.install.bundle.RAS;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * <pre>
 * Reads an input stream line by line, collects the lines under the given
 * name and prints them.
 * </pre>
 *  
 */
public class StreamHandler extends Thread
{
    private static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft5724-C04Copyright Examplesoft Corp. 2005 All Rights ReservedUS Government Users Restricted Rights - Use, duplication ordisclosure restricted by GSA ADP Schedule Contract withExamplesoft Corp.";
    /**
     * Trace output is filed under the SPBFileWriter class name, not this class.
     */
    private static final RAS m_ras = RAS.getRAS(SPBFileWriter.class.getName());

    private InputStream stream;
    StringBuffer sb;
    /**
     *************************************************************************
     * Constructor method. Stores the stream to read and starts the output with the given name.
     * 
     * @param is
     *            the InputStream to read.
     * @param name
     *            the heading of the collected output.
     *************************************************************************
     */
    public StreamHandler (InputStream is, String name)
    {
        m_ras.trace("StreamHandler(InputStream stream)", "Entered");
        stream = is;
        sb = new StringBuffer();
        // The collected text always begins with the name followed by a colon and a newline.
        sb.append(name);
        sb.append(":\n");
        m_ras.trace("StreamHandler(InputStream stream)", "Exited");
    }

    /**
     *************************************************************************
     * The run method is called by the Thread class. It reads data from the InputStream and writes it to standard
     * output and the trace.
     *************************************************************************
     */
    public void run ()
    {

        m_ras.trace("StreamHandler(InputStream stream)", "Entered");
        // No charset is given, so bytes are decoded with the platform default charset.
        InputStreamReader isr = new InputStreamReader(new BufferedInputStream(stream));
        BufferedReader in = new BufferedReader(isr);

        String s = null;
        try
        {
            s = in.readLine();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        // Reads until readLine returns null at end of stream or fails. The stream itself is not
        // closed here.
        while (s != null)
        {
            sb.append(s);
            sb.append("\n");
            try
            {
                s = in.readLine();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // a failed read ends the loop like the end of the stream
                s = null;
            }// readLine returns null at end of stream
        }
        // Output is printed in one block only after the whole stream has been read, not line by
        // line.
        System.out.println(sb.toString());
    

        m_ras.trace("StreamHandler(InputStream stream)", sb.toString());
        m_ras.trace("StreamHandler(InputStream stream)", "Exited");

    }
}
