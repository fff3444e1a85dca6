/*
 * Produces .spb packages in two stages: an inner SPDFileWriter first writes the .spd files, then
 * the external wdcrtsp tool is run once per .spd file to build the matching .spb, and the .spd is
 * deleted after each success. Each run gets a working directory, executable path and environment
 * built from CANDLE_HOME on Windows, or CANDLEHOME plus binArch elsewhere. The tool's exit status
 * is kept in returnCode and any non-zero value aborts the loop with BundleCreationException.
 */
package com.ibm.itm.spd;

import com.ibm.itm.spd.util.BundleCreationException;
import com.ibm.itm.spd.util.StreamHandler;
import com.ibm.tivoli.itm.install.bundle.RAS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SPBFileWriter extends ATypeFileCreator {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM"
			+ "5724-C04"
			+ "Copyright IBM Corp. 2005 All Rights Reserved"
			+ "US Government Users Restricted Rights - Use, duplication or"
			+ "disclosure restricted by GSA ADP Schedule Contract with"
			+ "IBM Corp.";

	/**
	 * Hides the inherited logger so this class traces under its own name.
	 */
	private static final RAS m_ras = RAS.getRAS(SPBFileWriter.class.getName());

	/**
	 * Unix paths are relative and get appended to "<CANDLEHOME>/<binArch>/".
	 */
	private final String SPB_TOOL_DIR_UNIX = "ui/jars/";

	private final String BIN_DIR_UNIX = SPB_TOOL_DIR_UNIX + "bin";

	private final String MSG_CAT_C_SPCATALOG_CAT_DIR_UNIX = SPB_TOOL_DIR_UNIX
			+ "msg_cat/C/spcatalog.cat";

	private final String LIB_DIR_UNIX = SPB_TOOL_DIR_UNIX + "lib";

	/**
	 * Windows paths start with a backslash and are appended directly to CANDLE_HOME.
	 */
	private final String SPB_TOOL_DIR_WIN = "\\BIN\\jars";

	private final String BIN_DIR_WIN = SPB_TOOL_DIR_WIN + "\\bin";

	private final String MSG_CAT_C_SPCATALOG_CAT_DIR_WIN = SPB_TOOL_DIR_WIN
			+ "\\msg_cat\\C\\spcatalog.cat";

	private final String LIB_DIR_WIN = SPB_TOOL_DIR_WIN + "\\lib";

	/**
	 * Extensions carry no dot; the dot is kept from the file name trimmed in createFiles.
	 */
	private final String SPB_EXTENSION = "spb";

	private final String SPD_EXTENSION = "spd";

	private final String SPD_FILE_OPTION = "-f";

	private final String OVERWRITE_OPTION = "-o";

	private final String WDCRTSP = "wdcrtsp";

	/**
	 * Does the .spd generation; the inherited fields of this class are left unset and only this
	 * writer receives the constructor arguments.
	 */
	private SPDFileWriter spdWriter;

	private int returnCode;

	public SPBFileWriter(ArrayList dscs, File destdir, String bundleDestdir,
			String pc, int format) {
		m_ras.trace("SPDFileWriter(dscs, destdir, pc, format)", "Entered");
		spdWriter = new SPDFileWriter(dscs, destdir, bundleDestdir, pc, format);
		m_ras.trace("SPDFileWriter(dscs, destdir, pc, format)", "Exited");
	}

	public void createFiles() throws BundleCreationException {
		m_ras.trace("createFiles()", "Entered");
		String[] cmd = null;
		try {
			// Every .spd must exist before the loop below starts running wdcrtsp.
			this.spdWriter.createFiles();
		} catch (BundleCreationException e) {
			m_ras.trace("createFiles()", e.getMessage());
			m_ras.trace("createFiles()", e.getClass().getName());
			throw new BundleCreationException(e.getLocalizedMessage());
		}
		ArrayList spdFileList = this.spdWriter.getSpdFileList();

		for (int i = 0; i < spdFileList.size(); i++) {
			String s = (String) spdFileList.get(i);
			// Drops the last three characters, so "/out/a.spd" becomes "/out/a." and the command
			// gets "/out/a.spd" and "/out/a.spb"; each listed name must end in a three-letter
			// extension.
			s = s.substring(0, s.length() - 3);
			// Argument order is wdcrtsp -o -f <spd> <spb>; element 0 is replaced with a full path
			// by setWinEnv or setUnixEnv.
			cmd = new String[] { WDCRTSP, OVERWRITE_OPTION, SPD_FILE_OPTION,
					s + SPD_EXTENSION, s + SPB_EXTENSION };
			try {
				createSPB(cmd);
			} catch (BundleCreationException e) {
				m_ras.trace("createFiles()", e.getMessage());
				m_ras.trace("createFiles()", e.getClass().getName());
				// The rethrown message is only the exception class name; the cause's text goes to
				// the trace alone.
				throw new BundleCreationException(BundleCreationException.class
						.getName());
			}
			// Runs only after createSPB succeeded, so on a failure that .spd stays and later list
			// entries are not processed.
			cleanDestDir(s);
		}
		m_ras.trace("createFiles()", "Exited");
	}

	private void cleanDestDir(String fileName) {
		m_ras.trace("cleanDestDir(String fileName)", "Entered");
		File s = new File(fileName + SPD_EXTENSION);
		// The boolean from delete is discarded, so a failed delete raises no error.
		s.delete();
		m_ras.trace("cleanDestDir(String fileName)", "Exited");
	}

	private void createSPB(String[] cmd) throws BundleCreationException {
		String msg = "createSPB(String[] cmd)" + cmd[0] + " " + cmd[1] + " "
				+ cmd[2] + " " + cmd[3] + " " + cmd[4];
		m_ras.trace(msg, "Entered");
		Process p;
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd);
			
			if (System.getProperty("os.name").startsWith("Windows")){
				setWinEnv(pb);
			}else{
				setUnixEnv(pb);
			}
			p = pb.start();
			
			InputStream inputs = p.getInputStream();
			StreamHandler iSH = new StreamHandler(inputs, "InputStream");
			// Both streams are read concurrently, so a full error pipe cannot block wdcrtsp while
			// standard output is still being read.
			iSH.start();
			InputStream errors = p.getErrorStream();
			StreamHandler eSH = new StreamHandler(errors, "ErrorStream");
			eSH.start();
			// Joining both readers before waitFor means all output has been consumed when the exit
			// code is read.
			iSH.join();
			eSH.join();
			setReturnCode(p.waitFor());
		} catch (IOException | InterruptedException e) {
			m_ras.trace(msg, e.getMessage());
			m_ras.trace(msg, e.getClass().getName());
			throw new BundleCreationException(BundleCreationException.class
					.getName());
		}
		// Checked outside the try so the exit code appears in the exception message.
		if (getReturnCode() != 0) {
			throw new BundleCreationException(WDCRTSP + " exited with " + getReturnCode());
		}
		
		m_ras.trace(msg, "Exited");
	}

	public static void main(String[] args) {

	}

	private void setWinEnv(ProcessBuilder pb) {
		m_ras.trace("setWinEnv(ProcessBuilder process)", "Entered");
		Map env = pb.environment();
		// Read from the child's environment map; if unset, the string concatenations below start
		// with "null".
		String candleHome = (String) env.get("CANDLE_HOME");
		m_ras.trace("setWinEnv(ProcessBuilder process)", "candleHome: "
				+ candleHome);
		File wdir = new File(candleHome + BIN_DIR_WIN);
		m_ras.trace("setWinEnv(ProcessBuilder process)", "workingDir: "
				+ wdir.getAbsolutePath());
		pb.directory(wdir);
		List al = pb.command();
		// command() returns the builder's own list, so this replaces the bare tool name with its
		// full path in the command actually started.
		al.set(0, wdir + "/" + WDCRTSP);
		m_ras.trace("setWinEnv(ProcessBuilder process)", "cmd: " + wdir + "/"
				+ WDCRTSP);
		
		env.put("PATHEXT", ".exe");
		m_ras.trace("setWinEnv(ProcessBuilder process)", "PATHEXT: "
				+ env.get("PATHEXT"));
		env.put("INTERP", "w32-ix86");
		m_ras.trace("setWinEnv(ProcessBuilder process)", "INTERP: "
				+ env.get("INTERP"));
		env.put("SPEDITOR_LIB_PATH", candleHome + LIB_DIR_WIN);
		m_ras.trace("setWinEnv(ProcessBuilder process)", "SPEDITOR_LIB_PATH: "
				+ env.get("SPEDITOR_LIB_PATH"));
		// Prepends the tool's bin and lib directories, separated by ';', to the existing Path
		// value.
		env.put("Path", candleHome + BIN_DIR_WIN + ";" + candleHome
				+ LIB_DIR_WIN + ";" + env.get("Path"));
		m_ras.trace("setWinEnv(ProcessBuilder process)", "Path: "
				+ env.get("Path"));
		env.put("NLSPATH", candleHome + MSG_CAT_C_SPCATALOG_CAT_DIR_WIN);
		m_ras.trace("setWinEnv(ProcessBuilder process)", "NLSPATH: "
				+ env.get("NLSPATH"));
		env.put("SWD_TDCLI", "yes");
		m_ras.trace("setWinEnv(ProcessBuilder process)", "SWD_TDCLI: "
				+ env.get("SWD_TDCLI"));

		m_ras.trace("setWinEnv(ProcessBuilder process)", "Exited");
	}

	private void setUnixEnv(ProcessBuilder pb) {
		m_ras.trace("setUnixEnv(ProcessBuilder process)", "Entered");
		Map env = pb.environment();
		String candleHome = (String) env.get("CANDLEHOME");
		m_ras.trace("setUnixEnv(ProcessBuilder process)", "candleHome: "
				+ candleHome);
		String binArch = (String) env.get("binArch");
		m_ras.trace("setUnixEnv(ProcessBuilder process)", "binArch: "
				+ binArch);
		// For example CANDLEHOME "/opt/h" and binArch "a" give "/opt/h/a/ui/jars/bin", which is
		// both the working directory and the executable's folder.
		String wdir = candleHome + "/" + binArch + "/" + BIN_DIR_UNIX;
		File filedir = new File(wdir);
		pb.directory(filedir);
		m_ras.trace("setUnixEnv(ProcessBuilder process)", "workingDir: "
				+ wdir);
		List al = pb.command();
		al.set(0, wdir + "/" + WDCRTSP);
		m_ras.trace("setUnixEnv(ProcessBuilder process)", "cmd: " + wdir + "/"
				+ WDCRTSP);
		
		// The same lib directory is exported under four loader variable names so the tool can find
		// its libraries through whichever one the platform reads.
		String libDirUnix = candleHome + "/" + binArch + "/" + LIB_DIR_UNIX;
		env.put("LD_LIBRARY_PATH", libDirUnix);
		m_ras.trace("setUnixEnv(ProcessBuilder process)", "LD_LIBRARY_PATH: "
				+ libDirUnix);
		env.put("SPEDITOR_LIB_PATH", libDirUnix);
		m_ras.trace("setUnixEnv(ProcessBuilder process)", "SPEDITOR_LIB_PATH: "
				+ libDirUnix);
		env.put("LIBPATH", libDirUnix);
		m_ras.trace("setUnixEnv(ProcessBuilder process)", "LIBPATH: "
				+ libDirUnix);
		env.put("SHLIB_PATH", libDirUnix);
		m_ras.trace("setUnixEnv(ProcessBuilder process)", "SHLIB_PATH: "
				+ libDirUnix);

		// <CANDLEHOME>/<binArch>/ui/jars/bin:<lib dir>:<original PATH>
		String pathUnix = (String) env.get("PATH");
		env
				.put("PATH", candleHome + "/" + binArch + "/" + BIN_DIR_UNIX
						+ ":" + libDirUnix + ":" + pathUnix);
		m_ras.trace("setUnixEnv(ProcessBuilder process)", "PATH: "
				+ env.get("PATH"));
		env.put("NLSPATH", candleHome + "/" + binArch + "/"
				+ MSG_CAT_C_SPCATALOG_CAT_DIR_UNIX);
		m_ras.trace("setUnixEnv(ProcessBuilder process)", "NLSPATH: "
				+ candleHome + "/" + binArch + "/"
				 + MSG_CAT_C_SPCATALOG_CAT_DIR_UNIX);

		// Ends with a slash because SPB_TOOL_DIR_UNIX does.
		env.put("TISDIR", candleHome + "/" + binArch + "/" + SPB_TOOL_DIR_UNIX);
		m_ras.trace("setUnixEnv(ProcessBuilder process)", "TISDIR: "
				+ candleHome + "/" + binArch + "/" + SPB_TOOL_DIR_UNIX);	
		m_ras.trace("setUnixEnv(ProcessBuilder process)", "Exited");
	}
	
	/**
	 * Holds the exit status of the most recent wdcrtsp run.
	 */
	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int wdExitCode) {
		this.returnCode = wdExitCode;
	}

	/**
	 * Deletes depth first: children are removed before their parent, a plain file is deleted
	 * directly, and the first failed deletion stops the walk and returns false, leaving the rest
	 * in place.
	 */
	public boolean cleanDir(File dir) {
		m_ras.trace("cleanDestDir(String fileName)", "Entered");
		if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = cleanDir(new File(dir.getAbsoluteFile(), children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
		m_ras.trace("cleanDestDir(String fileName)", "Exited");
	    return dir.delete();
	}
}
