/*
 * Abstract base for bundle file writers: it keeps the descriptor list, destination directory, pc
 * string and a creation timestamp in protected fields, and each subclass implements createFiles to
 * do the writing.
 */
package com.ibm.itm.spd;

import com.ibm.itm.spd.util.BundleCreationException;
import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptor;
import com.ibm.tivoli.itm.install.bundle.RAS;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public abstract class ATypeFileCreator {
	private static final String COPYRIGHT = 
		"Licensed Materials - Property of IBM" +
		"5724-C04" +
		"Copyright IBM Corp. 2005 All Rights Reserved" +
		"US Government Users Restricted Rights - Use, duplication or" +
		"disclosure restricted by GSA ADP Schedule Contract with" +
		"IBM Corp.";
	
	/**
	 * Traces under the SPDFileWriter class name, so subclasses that don't hide this field log on
	 * that class's channel.
	 */
	protected static final RAS m_ras = RAS.getRAS(SPDFileWriter.class.getName());

	protected AgentBundleDescriptor product; 

	protected File destdir; // destination directory

	protected ArrayList dscArray;

	protected String pc;

	protected StringBuffer dvrmf;

	protected String today;
	
	public ATypeFileCreator(ArrayList dscs, File destdir, String pc,
			 int format) {
		this.dscArray = dscs;
		this.pc = pc;
		this.destdir = destdir;
		// Taken once here, so the timestamp stays the same for the creator's whole life.
		today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
	
	/**
	 * Leaves every field null, including today.
	 */
	public ATypeFileCreator() {

	}

	/**
	 * Set the destination directory.
	 * 
	 * @param destdir
	 *            destination directory
	 */
	public void setDestdir(File destdir) {
		// The trace calls getAbsolutePath first, so a null destdir throws before the field is
		// assigned.
		m_ras.trace("setDestdir(File destdir)", "entered\n"
				+ destdir.getAbsolutePath());
		this.destdir = destdir;
		m_ras.trace("setDestdir(File destdir)", "exited");
	}
	
	abstract public void createFiles() throws BundleCreationException;
}
