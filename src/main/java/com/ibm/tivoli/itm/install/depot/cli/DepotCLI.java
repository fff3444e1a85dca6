/*
 * Implements a command-line tool that lists, adds, removes and exports agent bundles between an
 * install image and a depot. main parses the command word and flags into static fields and opens
 * the -f file as the output stream. It then dispatches to one command method and passes that
 * method's result code to System.exit. Each command loads bundle descriptors through InstallMedia
 * and, where needed, a TEMSDepot. filterBundles narrows the descriptors by product, version and
 * platform, and the result is printed, installed, removed or exported. Exports go into per-bundle
 * directories in LOCAL, SPD or SPB form, using paths from createNestedDir or a PROD_VERSION_ARCH
 * default.
 */
package com.ibm.tivoli.itm.install.depot.cli;

import com.ibm.itm.spd.SPBFileWriter;
import com.ibm.itm.spd.SPDFileWriter;
import com.ibm.itm.spd.util.StreamHandler;
import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptor;
import com.ibm.tivoli.itm.install.bundle.AgentPrereq;
import com.ibm.tivoli.itm.install.bundle.RAS;
import com.ibm.tivoli.itm.install.depot.BundleInstallException;
import com.ibm.tivoli.itm.install.depot.InstallMedia;
import com.ibm.tivoli.itm.install.depot.TEMSDepot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Every member is static, and the command methods read the fields that main fills during parsing,
 * so the class serves exactly one command per JVM run and main must finish parsing before any
 * command method is called.
 */
public class DepotCLI {
	private static final String COPYRIGHT =   "Licensed Materials - Property of Examplesoft"
                                         +  "5724-C04"
                                         +  "Copyright Examplesoft 2005 All Rights Reserved"
                                         +  "US Government Users Restricted Rights - Use, duplication or"
                                         + "disclosure restricted by GSA ADP Schedule Contract with"
                                         + "Examplesoft.";

    /**
     * Shared tracing and error channel for every method here; messages are tagged with the method
     * name passed as the first argument.
     */
    private static final RAS m_ras = RAS.getRAS("DepotCLI");
    
    /**
     * Exit codes that main hands to System.exit; each command method returns one of them. A code
     * is not tied to one cause: RETVAL_BUNDLE_INSTALL_FAILED is also returned when a
     * FileNotFoundException occurs while loading in addBundles, exportBundles and getBundlesList,
     * while listBundles and removeBundles map the same exception to RETVAL_DIRECTORY_NOT_FOUND.
     */
    private static final int RETVAL_SUCCESS = 0;
    private static final int RETVAL_INVALID_COMMAND = 1;
    private static final int RETVAL_INVALID_PARAMETERS = 2;
    private static final int RETVAL_NO_FILES_FOUND = 4;
    private static final int RETVAL_DIRECTORY_NOT_FOUND = 5;
    private static final int RETVAL_BUNDLE_INSTALL_FAILED = 6;
    private static final int RETVAL_STDOUTFILE_FAILED = 7;
    private static final int RETVAL_NO_FILES_PASSED_FILTER = 8;
    private static final int RETVAL_NO_ACTION_TO_PERFORM = 9;
    private static final int RETVAL_DEPOT_BUNDLE_NOT_FOUND = 10;

    /**
     * Command codes chosen in main by exact, case-sensitive comparison of args[0]; -1 stays in
     * place when the command word is not recognized.
     */
    private static final int LISTBUNDLES = 0;
    private static final int ADDBUNDLES = 1;
    private static final int REMOVEBUNDLES = 2;
    private static final int EXPORTBUNDLES = 3;
    private static final int GETADDBUNDLESLIST = 4;
    private static final int GETREMOVEBUNDLESLIST = 5;
    private static final int GETEXPORTBUNDLESLIST = 6;
    
    /**
     * Parser state values: the last flag seen decides which field the following value tokens are
     * written to.
     */
    private static final int PLATFORMS_PARAM = 0;
    private static final int VERSIONS_PARAM = 1;
    private static final int PRODUCTS_PARAM = 2;
    private static final int IMAGEPATH_PARAM = 3;
    private static final int DEPOTPATH_PARAM = 4;
    private static final int STDOUTFILE_PARAM = 5;
    private static final int EXPORTPATH_PARAM = 6;
    private static final int EXPORTFORMAT_PARAM = 7;
 
    
    /**
     * Filter criteria from -t, -p and -v; each flag may be followed by several values. Products
     * are stored upper-cased and versions in dotted form, because filterBundles compares against
     * those forms; an empty list places no restriction.
     */
    private static ArrayList m_productArgs = new ArrayList();
    private static ArrayList m_platformArgs = new ArrayList();
    private static ArrayList m_versionArgs = new ArrayList();
    
    /**
     * An empty string means the flag was not given. exportBundles and getExportBundlesList test
     * m_imagePath.length() to choose between the image and the depot as the bundle source.
     */
    private static String m_imagePath = "";
    private static String m_depotPath = "";
    private static String m_exportPath = "";
    private static String m_exportFormat = ""; 
    /**
     * Set by -r and -a respectively and consumed only by addBundles, which passes both to
     * depot.addBundle.
     */
    private static boolean m_resolvePrereqs = false;
    private static boolean m_addOptional = true;
    
    /**
     * Output stream opened by main on the -f file; dumpReadableToStdout prints here, so listing
     * output goes to that file and not to the console.
     */
    private static PrintStream out = null;
    
    private static final String NEWLINE = System.getProperty("line.separator");
    
	
	/**
	 * Runs in three steps: it recognizes the command word, then walks the remaining tokens as
	 * flags and values, then opens the output file and dispatches. Each step runs only while
	 * retVal is still RETVAL_SUCCESS, so the first failure decides the exit code.
	 */
	public static void main(String[] args) {
        int retVal = RETVAL_SUCCESS;
        int command = -1;
        String stdOutFile = "";
        int numArgs = args.length;
        m_ras.trace("main()", "entered");
        for (int index = 0; index < numArgs; index++ ) {
            m_ras.trace("main()", "arg[" + index + "] = " + args[index]);
        }
        // At least three tokens are needed: the command word plus at least one flag and value;
        // fewer tokens exit with RETVAL_INVALID_PARAMETERS without any parsing.
        if (numArgs > 2) {
            if (args[0].compareTo("listBundles") == 0) {
                m_ras.trace("main()", "listBundles");
                command = LISTBUNDLES;
            } else if (args[0].compareTo("addBundles") == 0) {
                m_ras.trace("main()", "addBundles");
                command = ADDBUNDLES;
            } else if (args[0].compareTo("removeBundles") == 0) {
                m_ras.trace("main()", "removeBundles");
                command = REMOVEBUNDLES;
            } else if (args[0].compareTo("exportBundles") == 0) {
                m_ras.trace("main()", "exportBundles");
                command = EXPORTBUNDLES;
            } else if (args[0].compareTo("getAddBundlesList") == 0) {
                m_ras.trace("main()", "getAddBundlesList");
                command = GETADDBUNDLESLIST;
            } else if (args[0].compareTo("getRemoveBundlesList") == 0) {
                m_ras.trace("main()", "getRemoveBundlesList");
                command = GETREMOVEBUNDLESLIST;
            } else if (args[0].compareTo("getExportBundlesList") == 0) {
                m_ras.trace("main()", "getExportBundlesList");
                command = GETEXPORTBUNDLESLIST;
            } else {
            	// command is not recognized
            	m_ras.error("main()", args[0]+" is not a recognized command");
                // Only the unknown word itself is echoed to stderr; the explanation goes to the
                // trace log.
                System.err.println(args[0]);
                retVal = RETVAL_INVALID_COMMAND;
            }
        } else {
            // we didn't get enough args...
            m_ras.error("main()", "not enough args");
            retVal = RETVAL_INVALID_PARAMETERS;
        }
    	// Flag parsing is skipped entirely when the command was rejected, so nothing is opened and
    	// no command runs.
    	if(RETVAL_SUCCESS == retVal){
    	
    		int currParam=-1;
    		// Starts at index 1 because args[0] is the command word. A token that is not a
    		// recognized flag is a value for the most recent flag; repeated values accumulate for
    		// -t, -p and -v, and for the path flags the last one wins.
    		for (int i=1;i<numArgs; i++) {
                // Flag matching ignores case, so "-I" and "-i" both select the image path.
                if (args[i].compareToIgnoreCase("-i") == 0) {
                    // image path
                    currParam = IMAGEPATH_PARAM;
                }
                else if (args[i].compareToIgnoreCase("-d") == 0) {
                    // depot path
                    currParam = DEPOTPATH_PARAM;
                }
                else if (args[i].compareToIgnoreCase("-e") == 0) {
                    // export path
                    currParam = EXPORTPATH_PARAM;
                }
                else if (args[i].compareToIgnoreCase("-t") == 0) {
                    // product
                    currParam = PRODUCTS_PARAM;
                }
                else if (args[i].compareToIgnoreCase("-p") == 0) {
                    // platforms
                    currParam = PLATFORMS_PARAM;
                }
                else if (args[i].compareToIgnoreCase("-v") == 0) {
                    // versions
                    currParam = VERSIONS_PARAM;
                }
                else if (args[i].compareToIgnoreCase("-o") == 0) {
                    // optional export format argument
                    currParam = EXPORTFORMAT_PARAM;
                }
                else if (args[i].compareToIgnoreCase("-r") == 0) {
                    m_ras.trace("main()", "setting resolvePrereqs flag to true");
                    // -r and -a leave currParam unchanged, so a value token placed after them is
                    // still assigned to whichever flag came before.
                    m_resolvePrereqs = true;
                    // don't set the param flag, this flag is self-contained
                }
                else if (args[i].compareToIgnoreCase("-a") == 0) {
                    m_ras.trace("main()", "setting add Optional flag to false");
                    m_addOptional = false;
                    // don't set the param flag, this flag is self-contained
                }else if (args[i].compareToIgnoreCase("-f") == 0) {
                    // where to redirect stdout
                    currParam = STDOUTFILE_PARAM;
                }
                else {
                    // Value tokens that come before any flag leave currParam at -1 and fall into
                    // the default case, where they are dropped.
                    switch (currParam) {
                        case IMAGEPATH_PARAM:
                            m_ras.trace("main()", "imagePath set to [" + args[i] + "]"); 
                            // The path is made absolute, and a trailing '.' is trimmed: "." run
                            // from /work gives "/work/." and becomes "/work/".
                            m_imagePath = new File(args[i]).getAbsolutePath();
                            if (m_imagePath.endsWith(".")) {
                            	m_imagePath = m_imagePath.substring(0, m_imagePath.length() - 1);
                            }
                            break;
                        case DEPOTPATH_PARAM:
                            m_ras.trace("main()", "depotPath set to [" + args[i] + "]");
                            // Stored as typed, not made absolute; later code builds child paths
                            // such as PACKAGES and exportbundles.properties from it.
                            m_depotPath = args[i];
                            break;
                        case PRODUCTS_PARAM:
                            m_ras.trace("main()", "adding PRODUCT parameter " + args[i]);
                            
                            // Upper-cased so the contains() check in filterBundles, which
                            // upper-cases the descriptor's product code, matches regardless of the
                            // case typed.
                            m_productArgs.add(args[i].toUpperCase());
                            break;
                        case PLATFORMS_PARAM:
                            m_ras.trace("main()", "adding PLATFORM parameter " + args[i]);
                            // Kept as typed; filterBundles compares it case-sensitively with
                            // getArchType, while the export commands later normalize only the
                            // first entry's case themselves.
                            m_platformArgs.add(args[i]);
                            break;
                        case VERSIONS_PARAM:
                        	// note: versions may or may not have periods
                        	// between the version, release, modification & fix pack numbers
                        	if (args[i].indexOf('.') == -1) {
                        		// we have a "short" version
                        		if (args[i].length() == 9) {
                        			// we need to parse it to add the periods
                        			StringBuffer versionFormatter = new StringBuffer();
                        			versionFormatter.append(args[i].substring(0, 2));
                        			versionFormatter.append('.');
                        			versionFormatter.append(args[i].substring(2, 4));
                        			versionFormatter.append('.');
                        			versionFormatter.append(args[i].substring(4, 6));
                        			versionFormatter.append('.');
                        			versionFormatter.append(args[i].substring(6));
                        			String reformattedVersion = versionFormatter.toString();
                        			m_versionArgs.add(reformattedVersion);
                        			m_ras.trace("main()", "adding VERSION parameter " + reformattedVersion);
                        		} else {
                            		// Dotless versions of any other length are stored unchanged
                            		// and therefore only match a descriptor whose version string
                            		// is identical.
                            		m_versionArgs.add(args[i]);
                            		m_ras.trace("main()", "adding VERSION parameter " + args[i]);
                        		}
                        	} else {
                        		// version string already in long format
                        		m_versionArgs.add(args[i]);
                        		m_ras.trace("main()", "adding VERSION parameter " + args[i]);
                        	}
                            break;
                        case EXPORTPATH_PARAM:
                            m_ras.trace("main()", "exportPath set to [" + args[i] + "]");
                        	m_exportPath = args[i];
                            break;
                        case EXPORTFORMAT_PARAM:
                            m_ras.trace("main()", "exportFormat set to [" + args[i] + "]");
                        	m_exportFormat = args[i];
                            break;
                        case STDOUTFILE_PARAM:
                            m_ras.trace("main()", "standard out redirection file set to " + args[i]);
                            // Only the last -f value is kept; it names the file opened below.
                            stdOutFile = args[i];
                            break;
                        default:
                            break;
                    }
                }

    		}
    		// Redirect standard output to a file.
    		try {
    			// The output file is opened, and created or truncated, before any command runs,
    			// even for commands that never print to it.
    			out = new PrintStream(new FileOutputStream(stdOutFile));
    			if (out == null) {
	            	retVal = RETVAL_STDOUTFILE_FAILED;
	            }
			} catch (FileNotFoundException e) {
				// An unopenable output file ends the run with RETVAL_STDOUTFILE_FAILED and no
				// command is executed.
				retVal = RETVAL_STDOUTFILE_FAILED;
				System.err.println(e.getLocalizedMessage());
	            e.printStackTrace();
			}
    		
    	}

        if (retVal == RETVAL_SUCCESS) {
            // we've parsed all the args and made sure we're good to go
            switch (command) {
                case LISTBUNDLES:
                    retVal = listBundles();
                    break;
                case ADDBUNDLES:
                    retVal = addBundles();
                    break;
                case REMOVEBUNDLES:
                    retVal = removeBundles();
                    break;
                case GETADDBUNDLESLIST:
                case GETREMOVEBUNDLESLIST:
                    retVal = getBundlesList(command);
                    break;
                case EXPORTBUNDLES:
                    retVal = exportBundles();
                    break;
                case GETEXPORTBUNDLESLIST:
                    retVal = getExportBundlesList();
                    break;
                default:
                    break;
            }
        }
        m_ras.trace("main()", "exiting with rc = " + retVal);
        // The process exit status is the command's return code, so callers and scripts read the
        // outcome from it.
        System.exit(retVal);
        
    }
    
    /**
     * Filters the bundle header descriptors based on what's passed into the CLI
     * Dumps the filtered list to stdout in readable format
     * @return the return code (0 = success)
     */
    private static int listBundles() {
        m_ras.trace("listBundles", "entered");
        
        int retVal = RETVAL_SUCCESS;
        
        try {
            // No directory check precedes the load here; a FileNotFoundException from
            // InstallMedia.load is reported as RETVAL_DIRECTORY_NOT_FOUND.
            InstallMedia media = InstallMedia.load(m_imagePath, null);
            AgentBundleDescriptor[] bundles = media.getBundles();
            
            // Keeps two empty cases apart: an image with no descriptors returns
            // RETVAL_NO_FILES_FOUND, and descriptors that all fail the filters return
            // RETVAL_NO_FILES_PASSED_FILTER.
            if (bundles.length > 0) {
                // we've got some files to deal with, do something
                ArrayList filteredList = filterBundles(bundles);
                
                m_ras.trace("listBundles", filteredList.size() + " bundles passed filter");
                
                if (filteredList.size() > 0) {
                    dumpReadableToStdout(filteredList);
                } else {
                    m_ras.error("listBundles", "No descriptor files passed the filters");
                    retVal = RETVAL_NO_FILES_PASSED_FILTER;
                }
            } else {
                m_ras.error("listBundles", "No descriptor files located in path " + m_imagePath);
                retVal = RETVAL_NO_FILES_FOUND;
            }
        } catch (FileNotFoundException e) {
            retVal = RETVAL_DIRECTORY_NOT_FOUND;
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
        }
        
        m_ras.trace("listBundles", "exiting, rc = " + retVal);

        return retVal;
    }
    
    /**
     * Filters the bundle header descriptors based on what's passed into the CLI
     * and adds each of them to the depot
     * @return the return code (0 = success)
     */
    private static int addBundles() {
        m_ras.trace("addBundles", "entered");
        
        int retVal = RETVAL_SUCCESS;
        
        try {
        	// verify input parameters
        	File imagePathFile = new File(m_imagePath);
        	// The image path is checked as an existing directory before anything is loaded, so a
        	// wrong -i value gives RETVAL_DIRECTORY_NOT_FOUND without touching the depot.
        	if (imagePathFile.exists() && imagePathFile.isDirectory()) {
        		InstallMedia media = InstallMedia.load(m_imagePath, null);
        		// The depot is loaded before filtering; a FileNotFoundException from either load
        		// is caught below as RETVAL_BUNDLE_INSTALL_FAILED.
        		TEMSDepot depot = TEMSDepot.load(m_depotPath, null);
        		ArrayList filteredList = filterBundles(media.getBundles());
        		
                if (filteredList.size() > 0) {
                    int filteredListSize = filteredList.size();
                    // Bundles are added in filter order. A BundleInstallException from any
                    // addBundle jumps to the catch, so later bundles are not attempted and earlier
                    // ones are not revisited.
                    for (int bundleIndex = 0; bundleIndex < filteredListSize; bundleIndex++) {
                        AgentBundleDescriptor curBundle = (AgentBundleDescriptor)filteredList.get(bundleIndex);
                        m_ras.trace("addBundles", "adding bundle " + curBundle.getArchType() + "_" + curBundle.getProductCode() + "_" + curBundle.getVersion().toString());
                        // This is the only call that passes the -r and -a settings; the export
                        // paths use other addBundle overloads with fixed boolean arguments.
                        depot.addBundle(media, curBundle, m_resolvePrereqs, null, m_addOptional);
                    }
                } else {
                    m_ras.error("addBundles", "No descriptor files passed the filters");
                    retVal = RETVAL_NO_FILES_PASSED_FILTER;
                }        		
        	} else {
        		retVal = RETVAL_DIRECTORY_NOT_FOUND;
        	}
        } catch (FileNotFoundException e) {
            retVal = RETVAL_BUNDLE_INSTALL_FAILED;
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
        } catch (BundleInstallException e) {
        	retVal = RETVAL_BUNDLE_INSTALL_FAILED;
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
        }

        
        m_ras.trace("addBundles", "exiting, rc = " + retVal);
        
        return retVal;
    }
    
    /**
     * Returns null when the depot has no exportbundles.properties, which tells exportBundles to
     * build the default flat directory name instead of calling createNestedDir.
     */
    private static Properties loadExportBundleProperties(){
    	Properties exportProps=null;
    	File propsFile=new File(m_depotPath+File.separator+"exportbundles.properties");
    	if(propsFile.exists()){
    		exportProps=new Properties(); 
    		// try-with-resources closes the stream even when load fails. A read error is only
    		// printed, and the possibly partial Properties is still returned as non-null.
    		try(FileInputStream fr=new FileInputStream(propsFile)){
    			exportProps.load(fr);
    		}catch(IOException eo){
    			System.err.println(eo.getLocalizedMessage());
    		}
    	}
    	return exportProps;
    }
    
    
	/**
	 * Recursively sets mode 755 on an exported bundle directory so that generated scripts and
	 * copied files can be run. On Windows this only writes a trace message.
	 */
	private static void changePermissions(File dir) {
		m_ras.trace("changePermissions()", "Entered");
		// Platform is decided by the os.name system property prefix; any name not starting with
		// "Windows" is treated as Unix and needs ksh on the PATH.
		if(!System.getProperty("os.name").startsWith("Windows")){
			try {
				m_ras.trace("changePermissions()", "Changing the permission of the files");
				// the path is passed as a positional parameter so the shell never interprets it
				String [] cmd = new String[] {"ksh", "-c", "chmod -R 755 \"$1\"", "ksh", dir.getAbsolutePath()}; 
				m_ras.trace("changePermissions()", "chmod -R 755 " + dir.getAbsolutePath());
				// The trailing "ksh" becomes $0 inside the -c script, which makes the directory
				// path $1 as the command string expects.
				Process systemcom = new ProcessBuilder(cmd).start();
				InputStream rin= systemcom.getInputStream();
				StreamHandler rs = new StreamHandler(rin, "InputStream");
				// Both handlers run concurrently, so a full error pipe cannot block chmod while
				// standard output is still being read.
				rs.start();
				InputStream ein= systemcom.getErrorStream();
				StreamHandler es = new StreamHandler(ein, "ErrorStream");
				es.start();
				// Both reader threads are joined before waitFor, so all child output has been
				// consumed before the process is waited on and its streams are closed.
				rs.join();
				es.join();
				systemcom.waitFor();
				rin.close();
				ein.close();
				systemcom.getOutputStream().close();
			} catch (IOException io) {
				m_ras.trace("changePermissions()", io.getMessage());
				m_ras.trace("changePermissions()", io.getClass().getName());
			} catch (InterruptedException ie) {
				m_ras.trace("changePermissions()", ie.getMessage());
			}
		}else{
			m_ras.trace("changePermissions()", "Not a unix system");
		}	
		m_ras.trace("changePermissions()", "Exited");
	}
    
	/**
	 * Filter the bundles and then export them each in a separate directory under the export path.
	 * Without an exportbundles.properties file in the depot, the name of each bundle dir will be
	 * PROD_VERSION_PLATFORM in that order with the dots stripped from the version.
	 * @return rc
	 */
	private static int exportBundles() {
		m_ras.trace("exportBundles", "entered");
		
		int retVal = RETVAL_SUCCESS;

		// The properties are read once and applied to every bundle exported in this run.
		Properties exportProps=loadExportBundleProperties();
		
		try {
			// Process the product, version, and platform flags to get the 
			// filter criteria:
			String version = null;
			String platform = null;
			String product = null;
	    	// Only the first -v, -p and -t values are used for the depot lookups below; the
	    	// image-path branch instead filters with every value through filterBundles.
	    	if (m_versionArgs.size() > 0) {
	            if (((String)m_versionArgs.get(0)).length() > 0) {
	            	version = removePeriodsFromVersion((String)m_versionArgs.get(0));
	            }
	    	}
	    	if (m_platformArgs.size() > 0) {
	        	if (((String)m_platformArgs.get(0)).length() > 0) {
	            	String tempPlatform = (String)m_platformArgs.get(0);
	                // condition the platform string so that it corresponds to the
	                // on-media platform (Windows is upper case, all else is lower case)
	                if (!tempPlatform.toLowerCase().startsWith("wi")) {
	                	// Any platform not starting with "wi", in any case, is lower-cased; for
	                	// example "WINNT" stays "WINNT" and "XYZ" becomes "xyz".
	                	platform = tempPlatform.toLowerCase();
	                } else {
	                	platform = tempPlatform.toUpperCase();
	                }
	            }
	    	}
	    	if (m_productArgs.size() > 0) {
	    		if (((String)m_productArgs.get(0)).length() > 0) {
	            	product = (String)m_productArgs.get(0);
	                // Two-character codes gain a 'k' prefix and then take the platform's case:
	                // "ab" with platform "WINNT" becomes "KAB", with "xyz" it becomes "kab".
	                // Without a platform the value stays upper-case as stored by main.
	                if (product.length() == 2) {
	                	product = "k" + product; // add a 'k' prefix for 2 character product codes
	                }
	                if (platform != null) {
	                    // with a platform value, the case of the product directory follows the platform:
                        // upper case for Windows, lower case for all else
	                    if (!platform.toLowerCase().startsWith("wi")) {
	                    	// condition the agent name
	                    	product = product.toLowerCase();
	                    } else {
	                    	// condition the agent name
	                    	product = product.toUpperCase();
	                    }
	                }
	            }
	    	}
	    	
    		// The depot is loaded in every branch, including when the image is the source, because
    		// each addBundle call is made on it; a missing depot surfaces as the outer
    		// FileNotFoundException.
    		TEMSDepot depot = TEMSDepot.load(m_depotPath, null);
        	// Export directories are built beneath this path; the nested-directory code creates
        	// only its own levels, so the export root itself is expected to exist.
        	File exportPathFile = new File(m_exportPath);
        	
        	
        	// If an imagePath is specified use that; otherwise, the
        	// depot specified by depotPath is used as the source instead.
    		
    		if (m_imagePath.length() > 0) {
    			// User supplied an image path, so use that...
    			File imagePathFile = new File(m_imagePath);
    			// A missing or non-directory image path returns RETVAL_DIRECTORY_NOT_FOUND before
    			// any bundle is loaded.
    			if (imagePathFile.exists() && imagePathFile.isDirectory()) {
    				InstallMedia media = InstallMedia.load(m_imagePath, null);
    				ArrayList filteredList = filterBundles(media.getBundles());
            		
        	        if (filteredList.size() > 0) {
        	            int filteredListSize = filteredList.size();
        	            for (int bundleIndex = 0; bundleIndex < filteredListSize; bundleIndex++) {
        	                AgentBundleDescriptor curBundle = (AgentBundleDescriptor)filteredList.get(bundleIndex);
        	                m_ras.trace("exportBundles", "adding bundle " + curBundle.getArchType() + "_" + curBundle.getProductCode() + "_" + curBundle.getVersion().toString());
        	            	String nestedDir;
        	            	// Without the properties file the bundle directory is
        	            	// PROD_VERSION_ARCH under the export root, for example kab_<dotless
        	            	// version>_xyz.
        	            	if(exportProps!=null){
        	            		nestedDir=createNestedDir(exportProps,exportPathFile,curBundle);
        	            	}else{
        	            		nestedDir=exportPathFile.getAbsolutePath() +
        	            			File.separator +
        	            			curBundle.getProductCode() +
        	            			"_" +
        	            			curBundle.getVersion().toStringWithoutDots() +
        	            			"_" +
        	            			curBundle.getArchType();
        	        	}
        	            try {
        	            	// The -o value is compared case-sensitively; a value other than LOCAL,
        	            	// SPD or SPB matches no branch, so that bundle produces no output and
        	            	// retVal is left unchanged.
        	            	if (m_exportFormat.equals("LOCAL")) {
        		        		// The LOCAL form uses the seven-argument addBundle with null in
        		        		// the fourth position; the depot-source branches pass the depot
        		        		// there instead.
        		        		depot.addBundle(media, 
        		        		                new File(nestedDir),
        		        		                curBundle, 
        		        		                null,
        		        		                true,
        		        		                true,
        		        		                null);
        	            
        	            		// Generate a silent installer for the local bundle
        	            		generateSilentInstaller(new File(nestedDir),
        	            				                curBundle.getProductCode(),
        	            				                curBundle.getArchType());
                        	// The permission change comes after the script is written, so the
                        	// script also receives mode 755.
                        	changePermissions(new File(nestedDir));
        	            	} else if (m_exportFormat.equals("SPD")) {
        			        	// Calls the SPDFileWriter class to write out SoftwareProductBlocks.
        	            		m_ras.trace("exportBundles", "Calling SPDFileWriter for SPD file type.");
        			        	// SPD and SPB use the eight-argument addBundle, whose returned
        			        	// list of added bundles is what the writer turns into its output
        			        	// files.
        			        	ArrayList addedBundles = depot.addBundle(media, 
        			        		                new File(nestedDir),
        			        		                curBundle, 
        			        		                null,
        			        		                true,
        			        		                true,
        			        		                true,
        			        		                null);
        			        	changePermissions(new File(nestedDir));
            		        	// product is the conditioned first -t value and is null when -t
            		        	// was not given.
            		        	new SPDFileWriter(addedBundles, exportPathFile, nestedDir, product, SPDFileWriter.SPD_FORMAT).createFiles();
            		        	m_ras.trace("exportBundles", "createFiles called successfully.");
                        	} else if (m_exportFormat.equals("SPB")) {
                        		// Calls the SPBFileWriter class to write out the Install Bundle file
                        		m_ras.trace("exportBundles", "Calling SPBFileWriter for SPB file type.");
                            	ArrayList addedBundles = depot.addBundle(media, 
                            		                new File(nestedDir),
                            		                curBundle, 
                            		                null,
                            		                true,
                            		                true,
                            		                true,
                            		                null);
                            	changePermissions(new File(nestedDir));
                            	// Note that the SPB writer is built with the
                            	// SPDFileWriter.SPD_FORMAT constant, exactly like the SPD branch.
                            	SPBFileWriter spbWriter = new SPBFileWriter(addedBundles, exportPathFile, nestedDir, product, SPDFileWriter.SPD_FORMAT);
                            	spbWriter.createFiles();
                            	// cleanDir runs only after createFiles, since the files are
                            	// produced from the bundle directory's contents before it is
                            	// cleaned.
                            	spbWriter.cleanDir(new File(nestedDir));
                            	m_ras.trace("exportBundles", "createFiles called successfully.");
                        	}
        	            } catch (Exception e) {
        	            	// Any exception stops the whole loop through the break below, so
        	            	// bundles after the failing one are not exported and the run returns
        	            	// RETVAL_BUNDLE_INSTALL_FAILED.
        	            	retVal = RETVAL_BUNDLE_INSTALL_FAILED;
        	            	e.printStackTrace();
        	            	m_ras.error("exportBundles", "SPDFileWriter exception: " + e.getLocalizedMessage());
        	            	break;
        	            }
        	        }
        	    } else {
        	    	// Reached when the image holds descriptors but none match the -t, -v and -p
        	    	// filters.
        	    	retVal = RETVAL_NO_FILES_PASSED_FILTER;
            		m_ras.error("exportBundles", "No descriptor files passed the filters");
        	    }
            } else {
            	retVal = RETVAL_DIRECTORY_NOT_FOUND;
            	m_ras.error("exportBundles", "imagePath directory \"" + 
                        m_imagePath + 
                        "\" does not exist or is not a directory.");
            }
    		} else if (m_depotPath.length() > 0) {
    			// No image path was specified, so use the depot path as the source and the export path
    			// as the destination:
    			File depotFile = new File(m_depotPath);
    			// Since we'll be looking under the "PACKAGES" directory of the depot, we accept the
    			// "intuitive" depot path param style.
    			File pkgSubDir = new File(depotFile, "PACKAGES");
    			
    			// With a platform, exactly one depot directory is resolved; without one, every
    			// platform directory under PACKAGES is scanned for the product.
    			if (platform != null) {
        			// Returns null when no product was given or no numeric version directory
        			// exists; no existence check is made on the returned path.
        			File bundleDepotPath = getMatchingBundleDepotPathByPlatform(pkgSubDir, platform, product, version);
        			
        			if (bundleDepotPath == null) {
    	            	retVal = RETVAL_DEPOT_BUNDLE_NOT_FOUND;
                		m_ras.error("exportBundles", "No descriptor files passed the filters - no matching bundles found in the depot.");            
        			} else { 
        				// user requested a specific platform...
    	    			m_ras.trace("exportBundles", 
    	    					    "Using depot directory " + 
    	    					    bundleDepotPath.getAbsolutePath() + 
    			                    " as the image source.");
                		// A depot version directory is loaded as if it were install media, which
                		// is what lets the same addBundle calls serve both sources.
                		InstallMedia media = InstallMedia.load(bundleDepotPath.getAbsolutePath(), null);
                        AgentBundleDescriptor[] items = media.getBundles();
    	                // An empty version directory yields RETVAL_DEPOT_BUNDLE_NOT_FOUND rather
    	                // than a load failure.
    	                if (items.length > 0) {
    	                	// only the first bundle in the depot dir is exported
    	                	AgentBundleDescriptor curBundle = items[0];
    	                    m_ras.trace("exportBundles", "adding bundle " + curBundle.getArchType() + "_" + curBundle.getProductCode() + "_" + curBundle.getVersion().toString());

                			String nestedDir;
                			if(exportProps!=null){
                				nestedDir=createNestedDir(exportProps,exportPathFile,curBundle);
                			}else{
                				nestedDir=exportPathFile.getAbsolutePath() +
	            			File.separator +
	            			curBundle.getProductCode() +
	            			"_" +
	            			curBundle.getVersion().toStringWithoutDots() +
	            			"_" +
	            			curBundle.getArchType();
                			}

    	                    try {
    	                    	if (m_exportFormat.equals("LOCAL")) {
    	                    		// Here the depot itself is passed as the fourth argument,
    	                    		// unlike the image-source branch, which passes null.
    	                    		depot.addBundle(media, 
    	                    					  new File(nestedDir), 
    	                    					  curBundle,
    	                    					  depot, 
    	                    					  true,
    	                    					  true,
    	                    					  null);
    	                    		// Generate a silent installer for the local bundle
            	            		generateSilentInstaller(new File(nestedDir),
    				                curBundle.getProductCode(),
    				                curBundle.getArchType());
    	                    		changePermissions(new File(nestedDir));
    	                    	} else if (m_exportFormat.equals("SPD")) {
    	                    		// Calls the SPDFileWriter class to write out SoftwareProductBlocks.
    	                    		m_ras.trace("exportBundles", "Calling SPDFileWriter for SPD file type.");
    	                        	ArrayList addedBundles = depot.addBundle(media, 
    	           	                		                  new File(nestedDir), 
    	           	                		                  curBundle,
    	           	                		                  depot, 
    	           	                		                  true,
    	           	                		                  true,
    	           	                                          true,
    	           	                		                  null);
    	                        	 changePermissions(new File(nestedDir));
                		        	new SPDFileWriter(addedBundles, exportPathFile, nestedDir, product, SPDFileWriter.SPD_FORMAT).createFiles();
                		        	m_ras.trace("exportBundles", "createFiles called successfully.");
                            	} else if (m_exportFormat.equals("SPB")) {
                            		// Calls the SPBFileWriter class to write out the Install Bundle file
                            		m_ras.trace("exportBundles", "Calling SPBFileWriter for SPD file type.");
                                	ArrayList addedBundles = depot.addBundle(media, 
                                		                new File(nestedDir),
                                		                curBundle, 
                                		                depot,
                                		                true,
                                		                true,
                                		                true,
                                		                null);
                                	 changePermissions(new File(nestedDir));
                                	SPBFileWriter spbWriter = new SPBFileWriter(addedBundles, exportPathFile, nestedDir, product, SPDFileWriter.SPD_FORMAT);
                                	spbWriter.createFiles();
                                	spbWriter.cleanDir(new File(nestedDir));
                                	m_ras.trace("exportBundles", "createFiles called successfully.");
                            	}
    	        	            } catch (Exception e) {
    	        	            	retVal = RETVAL_BUNDLE_INSTALL_FAILED;
    	        	            	e.printStackTrace();
    	        	            	m_ras.error("exportBundles", "SPDFileWriter exception: " + e.getLocalizedMessage());
    	        	            }
    	                } else {
    	                	// no bundles found
    	                	retVal = RETVAL_DEPOT_BUNDLE_NOT_FOUND;
    	                    m_ras.error("exportBundles", "No valid bundle descriptors located in the directory \"" + 
    	                            bundleDepotPath.getAbsolutePath() + "\".  The depot does not contain"
    	            				+ " the specified bundle.");
    	                }

        			}
        		} else {
        			// user has not specified exact platform, so create an array of 
        			// depot directories
        			ArrayList bundleDepotPathArray = getMatchingBundleDepotPaths(pkgSubDir, platform, product, version);

        			// For each matching depot directory, use it as install media
        			// and create an export in the export directory
        			
        			if (bundleDepotPathArray.size() > 0) {
        				// One export is made per matching directory; each directory uses its own
        				// InstallMedia and only the first descriptor in it.
        				for (int pathIndex = 0; pathIndex < bundleDepotPathArray.size(); pathIndex++) {
        	    			m_ras.trace("exportBundles", 
    	    					    "Using depot directory " + 
    	    					    pkgSubDir.getAbsolutePath() + 
    			                    " as the image source.");
        	    			// The list holds absolute path strings, as produced by
        	    			// getMatchingBundleDepotPaths.
        	    			InstallMedia media = InstallMedia.load((String)bundleDepotPathArray.get(pathIndex), null);
                            AgentBundleDescriptor[] items = media.getBundles();
        	                if (items.length > 0) {
        	                	// only the first bundle in the depot dir is exported
        	                	AgentBundleDescriptor curBundle = items[0];
        	                    m_ras.trace("exportBundles", "adding bundle " + curBundle.getArchType() + "_" + curBundle.getProductCode() + "_" + curBundle.getVersion().toString());
                    			String nestedDir;
                    			if(exportProps!=null){
                    				nestedDir=createNestedDir(exportProps,exportPathFile,curBundle);
                    			}else{
                    				nestedDir=exportPathFile.getAbsolutePath() +
        	            			File.separator +
        	            			curBundle.getProductCode() +
        	            			"_" +
        	            			curBundle.getVersion().toStringWithoutDots() +
        	            			"_" +
        	            			curBundle.getArchType();
                    			}
                    			

        	                    try {
        		                    	// One File object is reused for every step of this bundle;
        		                    	// nestedDir is still passed as a string to the writers.
        		                    	File bundleExportDir = new File(nestedDir);
        	                    	if (m_exportFormat.equals("LOCAL")) {
        	                    		depot.addBundle(media, 
        	                    					  bundleExportDir, 
        	                    					  curBundle,
        	                    					  depot, 
        	                    					  true,
        	                    					  true,
        	                    					  null);
        	                    		// Generate a silent installer for the local bundle
                	            		generateSilentInstaller(bundleExportDir,
        	    				                curBundle.getProductCode(),
        	    				                curBundle.getArchType());
                	            		changePermissions(bundleExportDir);
        	                    	} else if (m_exportFormat.equals("SPD")) {
        			        			// Calls the SPDFileWriter class to write out SoftwareProductBlocks.
        	                    		m_ras.trace("exportBundles", "Calling SPDFileWriter for SPD file type.");
        			        			ArrayList addedBundles = depot.addBundle(media, 
        			   	                		                  bundleExportDir, 
        			   	                		                  curBundle,
        			   	                		                  depot, 
        			   	                		                  true,
        			   	                		                  true,
        			   	                                          true,
        			   	                                          null);
        			   	                	changePermissions(bundleExportDir);
                		        			new SPDFileWriter(addedBundles, exportPathFile, nestedDir, product, SPDFileWriter.SPD_FORMAT).createFiles();
                		        			m_ras.trace("exportBundles", "createFiles called successfully.");
                            		} else if (m_exportFormat.equals("SPB")) {
                            			// Calls the SPBFileWriter class to write out the Install Bundle file
                            			m_ras.trace("exportBundles", "Calling SPBFileWriter for SPD file type.");
                                		ArrayList addedBundles = depot.addBundle(media, 
                                			                bundleExportDir,
                                			                curBundle, 
                                			                depot,
                                			                true,
                                			                true,
                                			                true,
                                			                null);
                                		changePermissions(bundleExportDir);
                                		SPBFileWriter spbWriter = new SPBFileWriter(addedBundles, exportPathFile, nestedDir, product, SPDFileWriter.SPD_FORMAT);
                                		spbWriter.createFiles();
                                		spbWriter.cleanDir(bundleExportDir);
                                		m_ras.trace("exportBundles", "createFiles called successfully.");
                            		}
        	        	            } catch (Exception e) {
        	        	            	// The break abandons the remaining directories after the
        	        	            	// first failure, as in the image-source loop.
        	        	            	retVal = RETVAL_BUNDLE_INSTALL_FAILED;
        	        	            	e.printStackTrace();
        	        	            	m_ras.error("exportBundles", "SPDFileWriter exception: " + e.getLocalizedMessage());
        	        	            	break;
        	        	            }
        	                } else {
        	                	// no bundles found
        	                	retVal = RETVAL_DEPOT_BUNDLE_NOT_FOUND;
        	                    m_ras.error("exportBundles", "No valid bundle descriptors located in the directory \"" + 
        	                    		bundleDepotPathArray.get(pathIndex) + "\".  The depot does not contain"  
        	            				+ " the specified bundle.");            	                    
        	                }
        				}
        			} else {
        				// No matching product directory in any platform gives
        				// RETVAL_DEPOT_BUNDLE_NOT_FOUND; the message adds the version only when
        				// one was given.
        				retVal = RETVAL_DEPOT_BUNDLE_NOT_FOUND;
                		m_ras.warn("exportBundles", "The depot does not contain any bundles matching product type " +
                				product + (version == null ? "." : " and version " + version));      	
        			}
        		}
    		} else {
    			// no depot or image path!
    			retVal = RETVAL_DEPOT_BUNDLE_NOT_FOUND;
        		// Neither -i nor -d was given, so there is no source to export from.
        		m_ras.error("exportBundles", "No depot path provided, cannot locate depot.");            					
    		}		
	        } catch (FileNotFoundException e) {
	            // Covers FileNotFoundException from TEMSDepot.load and from each
	            // InstallMedia.load, all reported as RETVAL_BUNDLE_INSTALL_FAILED.
	            retVal = RETVAL_BUNDLE_INSTALL_FAILED;
	            System.err.println(e.getLocalizedMessage());
	            e.printStackTrace();
	        }
	        
	        m_ras.trace("exportBundles", "exiting, rc = " + retVal);
	        
	        return retVal;
	    }
	
	// This method creates the directory structure required by the export nested feature and returns the absolute path of the new folder. 
    private static  String createNestedDir(Properties exportProps,File exportPathFile,AgentBundleDescriptor bundle){
		
    				// Builds the export directory from the properties. FLATTEN_EXPORT=yes gives
    				// one directory named PROD_VERSION_ARCH, with an optional _SUFFIX. Any other
    				// value gives nested directories ARCH/PROD/VERSION, with an optional /SUFFIX.
    				String nestedDir;
	                String separator;
                	File flatDir;
	            	String wantToFlatten=null;
	            		// A missing FLATTEN_EXPORT key is treated like any value other than "yes"
	            		// and selects the nested layout.
	            		if(exportProps.get("FLATTEN_EXPORT")!=null)
	            			wantToFlatten=(String)exportProps.get("FLATTEN_EXPORT");
	            	
	            	// The "yes" test ignores case, so "YES" and "Yes" also flatten.
	            	if(wantToFlatten!=null && wantToFlatten.equalsIgnoreCase("yes")){
	            		
	            	      separator="_";
	                	// check in the properties file if you need to add any suffix to be appended to the flat directoryName
	                	if(exportProps.get("EXPORT_SUFFIXDIR")!=null && !exportProps.get("EXPORT_SUFFIXDIR").equals("")){
	                	    // With EXPORT_SUFFIXDIR=s the flat directory is, for example,
	                	    // export/kab_<dotless version>_xyz_s.
	                	    flatDir=new File(exportPathFile.getAbsolutePath() + File.separator + bundle.getProductCode() + separator
            								+ bundle.getVersion().toStringWithoutDots()+separator+bundle.getArchType()+separator+exportProps.get("EXPORT_SUFFIXDIR"));
            					// mkdir creates only this one level and its result is ignored, so
            					// an already existing directory is simply reused.
            					flatDir.mkdir();
	                	}else{
	                		flatDir=new File(exportPathFile.getAbsolutePath() + File.separator + bundle.getProductCode() + separator
													+ bundle.getVersion().toStringWithoutDots()+separator+bundle.getArchType());
	                		flatDir.mkdir();
	                	}
            			nestedDir = flatDir.getAbsolutePath();

	                } else{
					// File.separator becomes the joiner, so each part of the name becomes its own
					// directory level.
					separator=File.separator;
            		File levelDir=new File(exportPathFile.getAbsolutePath()+separator+bundle.getArchType());
            		// "mkdir() || exists()" accepts either a new or an already present directory,
            		// and each deeper level is built only once the level above is in place.
            		if(levelDir.mkdir() ||levelDir.exists()){
            			levelDir=new File(levelDir.getAbsoluteFile()+separator+bundle.getProductCode());
            			if(levelDir.mkdir() ||levelDir.exists()){
            				levelDir=new File(levelDir.getAbsoluteFile()+separator+bundle.getVersion().toStringWithoutDots());
            	         		// The suffix level is added only when the version directory is
            	         		// present and EXPORT_SUFFIXDIR is set and non-empty, e.g.
            	         		// export/xyz/kab/<dotless version>/s.
            	         		if((levelDir.mkdir()||levelDir.exists())
            	         				&& exportProps.get("EXPORT_SUFFIXDIR")!=null && !exportProps.get("EXPORT_SUFFIXDIR").equals("")){
                	                    levelDir=new File(levelDir.getAbsoluteFile()+separator+exportProps.get("EXPORT_SUFFIXDIR"));
                	                    levelDir.mkdir();
            	                  }
            			}
            		 }
            		// The returned path is the deepest level that levelDir reached.
            		nestedDir=levelDir.getAbsolutePath();
                        			}
	                        
	                       return nestedDir;         
			
	}
    
	  // returns a file object indicating that path to the depot directory for the bundle
    // matching the product and version that was given on command line.
    // note - ONLY to be used if a platform value was provided by the user
    private static File getMatchingBundleDepotPathByPlatform(File packageDir, 
    		                                     String platformDir,
    		                                     String productCode,
    		                                     String version) {
        // Resolves PACKAGES/platform/product/version for an explicit platform. The version is the
        // one requested, or else the highest numeric version directory found by getLatestVersion.
        m_ras.trace("getMatchingBundleDepotPathByPlatform", "entered for platform " + platformDir);
        m_ras.trace("getMatchingBundleDepotPathByPlatform", "entered for product " + productCode);
        m_ras.trace("getMatchingBundleDepotPathByPlatform", "entered for version " + version);
        if (productCode == null) {
        	// no product was given, so no product directory can match
        	return null;
        }
    	// The platform string arrives already case-conditioned by the caller, so it names the
    	// on-disk directory directly.
    	File platformSubDir = new File(packageDir, platformDir);
    	// Only the exact name WINNT, in any case, forces an upper-case product code; other
    	// platforms keep the case the caller produced.
    	if (platformDir.toUpperCase().equals("WINNT")) {
    		// On Windows we use consistently uppercase product codes
    		productCode = productCode.toUpperCase();
    	}
    	File productSubDir = new File(platformSubDir, productCode);
    	File returnPath;
    	// A requested version is joined as a path without checking that the directory exists; the
    	// caller's InstallMedia.load is what first reads it.
    	if (version != null) {
    		// specific version was requested by user
    		returnPath = new File(productSubDir, version);
    	} else {
    		// no version requested by user -- find the most recent/current version from the depot
        	m_ras.trace("getMatchingBundleDepotPathByPlatform", 
        			"No version explicitly specified, looking for latest version in " + 
        			productSubDir.getAbsolutePath());
    		// Without a version, the highest numeric directory name is chosen, e.g. "062300000"
    		// over "062000000".
    		String mostRecentVersion = getLatestVersion(productSubDir);
    		if (mostRecentVersion != null) {
    			returnPath = new File(productSubDir, mostRecentVersion);
    		} else {
            	m_ras.error("getMatchingBundleDepotPathByPlatform", 
            			"No version directories were found in the depot directory \"" +
    					productSubDir.getAbsolutePath() +
    					"\".  The depot does not contain"
        				+ " the specified bundle.");
            	// A null result is turned into RETVAL_DEPOT_BUNDLE_NOT_FOUND by both callers.
            	returnPath = null;
    		}
    	}

        m_ras.trace("getMatchingBundleDepotPathByPlatform", "exiting");
        return returnPath;
    }

    // returns an ArrayList of absolute paths of the matching depot directories
    // See comments in getMatchingBundleDepotPathByPlatform
    // note - NEVER to be used if a platform value was provided by the user
    private static ArrayList getMatchingBundleDepotPaths(File packageDir, 
            						String platformDir,
        		                    String product,
        		                    String version) {
        // Collects at most one version directory per platform directory, as absolute path strings,
        // for the product across all platforms under PACKAGES.
        m_ras.trace("getMatchingBundleDepotPaths", "entered for path " + packageDir);
        ArrayList returnFiles = new ArrayList();
        
        // listFiles returns null when the directory is missing or unreadable, which the loop
        // condition turns into an empty result.
        File[] platformDirs = packageDir.listFiles();
        // null when the depot has no PACKAGES directory; the result is then empty
        for (int x = 0; platformDirs != null && x < platformDirs.length; x++) {
            // Plain files directly under PACKAGES are skipped; only platform directories are
            // searched.
            if (!platformDirs[x].isDirectory()) {
                continue;
            }
            // the next dir below "PACKAGES" is a list of the platform names for which
            // apps are installed - we're not discriminating on platform so we just iterate through them
            File[] productDirs = platformDirs[x].listFiles();
            for (int y = 0; y < productDirs.length; y++) {
                if (!productDirs[y].isDirectory()) {
                    continue;
                }
            	// Product directory names are matched ignoring case, since the depot stores
            	// Windows codes upper-case and other codes lower-case.
            	if (!productDirs[y].getName().equalsIgnoreCase(product)) {
            		continue;
            	}
            	if (version != null) {
            		// a specific version was requested by user
            		File [] productVersionDirArr = productDirs[y].listFiles();
            		for (int z = 0; z < productVersionDirArr.length; z++) {
            			// Names are compared exactly, so the version must be dotless, as
            			// exportBundles and getExportBundlesList make it, and must match the
            			// directory name's digits including leading zeros.
            			if (version.equals(productVersionDirArr[z].getName())) {
                        	m_ras.trace("getMatchingBundleDepotPaths", 
                        			"Found match for product " +
                        			product +
                        			"and version " +
                        			version +
                        			"in depot at " + 
                        			productVersionDirArr[z].getAbsolutePath());
            				returnFiles.add(productVersionDirArr[z].getAbsolutePath());
            				// Only the first version directory with that name is taken.
            				break;
            			}
            		}
            	} else {
            		// no version requested by user -- find the most recent/current version from the depot
                	m_ras.trace("getMatchingBundleDepotPaths", 
                			"No version explicitly specified, looking for latest version in " + 
                			packageDir.getAbsolutePath());
            		// Each platform's product directory is resolved on its own, so two platforms
            		// can contribute different latest versions.
            		String mostRecentVersion = getLatestVersion(productDirs[y]);
            		if (mostRecentVersion != null) {
            			File theDir = new File(productDirs[y], mostRecentVersion);
            			returnFiles.add(theDir.getAbsolutePath());
            		} else {
            	    	m_ras.warn("getMatchingBundleDepotPaths", 
            	    			"No version directories were found in the depot directory \"" +
            					productDirs[y].getAbsolutePath() +
            					"\".  The depot does not contain"
            				+ " the specified bundle.");            	                    
            		}        		
            	}
            	// The search stops at the first matching product directory in each platform,
            	// whether or not a version was found there.
            	break;
            }
        }
    
        return returnFiles;
    }
    
    /**
     * Returns the name of the subdirectory whose name, read as a long, is largest, or null if
     * there is none. The original string is returned, so leading zeros are kept.
     */
    private static String getLatestVersion(File productDir) {
    	m_ras.trace("getLatestVersion", "entered");
    	// The running maximum starts at 0 and only strictly larger values replace it, so a
    	// directory named "0" is never chosen and, of equal values such as "062" and "62", the
    	// first listed wins.
    	long currentVersion = 0;
    	String currentVersionStr = null;
    	// listFiles returns null when the product directory does not exist, which is the common
    	// case when the product is absent from the depot.
    	File [] versions = productDir.listFiles();
    	if (versions == null) {
    		// the directory is empty - does not exist or does not contain any files
    		m_ras.trace("getLatestVersion", 
    				"\"" + 
    				productDir + 
    				"\" does not contain any files, or does not exist."); 
    	} else {
    		for (int x = 0; x < versions.length; x++) {
    			if (versions[x].isDirectory()) {
    				try {
    					// Only all-digit names parse as a long; "06.20" or "latest" throw
    					// NumberFormatException and are skipped with a warning.
    					long longVersionVal = Long.parseLong(versions[x].getName());
    					if (longVersionVal > currentVersion) {
    						currentVersion = longVersionVal;
    						currentVersionStr = versions[x].getName();
    					}
    				} catch (NumberFormatException e) {
                    	m_ras.warn("getLatestVersion", 
                    			versions[x].getName() + " is not a valid version directory.");            	                    					
    				}
    			}
    		}
    		
    	}
    	m_ras.trace("getLatestVersion", "exiting, latest version = " + currentVersionStr);
    	return currentVersionStr;
    }
    
    /**
     * Filters the bundle header descriptors based on what's passed into the CLI
     * removes all of the descriptors that are currently in the depot
     * @return the return code (0 = success)
     */
    private static int removeBundles() {
        // Deletes from the depot the filtered image bundles that the depot already holds; image
        // descriptors serve only as keys for the lookup.
        m_ras.trace("removeBundles", "entered");
        
        int retVal = RETVAL_SUCCESS;
        
        try {
    		// Unlike addBundles there is no directory check, so a wrong -i value surfaces as
    		// RETVAL_DIRECTORY_NOT_FOUND through the FileNotFoundException catch.
    		InstallMedia media = InstallMedia.load(m_imagePath, null);
    		TEMSDepot depot = TEMSDepot.load(m_depotPath, null);
    		ArrayList filteredList = filterBundles(media.getBundles());
    		
            if (filteredList.size() > 0) {
            	// Narrows the list to bundles the depot reports as present, so missing ones are
            	// skipped instead of raising errors.
            	ArrayList bundlesToDelete = getBundlesInDepot(filteredList, depot, true);
                if (bundlesToDelete.size() > 0) {
                    int bundlesToDeleteSize = bundlesToDelete.size();
                    for (int bundleIndex = 0; bundleIndex < bundlesToDeleteSize; bundleIndex++) {
                        AgentBundleDescriptor curBundle = (AgentBundleDescriptor)bundlesToDelete.get(bundleIndex);
                        m_ras.trace("removeBundles", "removing bundle " + curBundle.getArchType() + "_" + curBundle.getProductCode() + "_" + curBundle.getVersion().toString());
                        // A BundleInstallException here ends the loop through the catch below,
                        // leaving the remaining bundles in place.
                        depot.removeBundle(curBundle, null);
                    }
                } else {
                    m_ras.error("removeBundles", "None of the bundles are in the depot, nothing to do");
                    // Every filtered bundle was absent from the depot, so nothing was removed.
                    retVal = RETVAL_NO_ACTION_TO_PERFORM;
                }
            } else {
                m_ras.error("removeBundles", "No descriptor files passed the filters");
                retVal = RETVAL_NO_FILES_PASSED_FILTER;
            }
        } catch (FileNotFoundException e) {
            retVal = RETVAL_DIRECTORY_NOT_FOUND;
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
        } catch (BundleInstallException e) {
        	retVal = RETVAL_BUNDLE_INSTALL_FAILED;
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
        }

        
        m_ras.trace("removeBundles", "exiting, rc = " + retVal);
        
        return retVal;
    }
    
    /**
     * Prints the bundles a later command would act on. GETREMOVEBUNDLESLIST narrows the filtered
     * list to bundles already in the depot; the add and export list commands print the whole
     * filtered list.
     */
    private static int getBundlesList(int command) {
        m_ras.trace("getBundlesList", "entered");
        
        int retVal = RETVAL_SUCCESS;
        
        try {
        	// verify input parameters
        	File imagePathFile = new File(m_imagePath);
        	// A missing image directory returns RETVAL_DIRECTORY_NOT_FOUND before the depot is
        	// loaded.
        	if (imagePathFile.exists() && imagePathFile.isDirectory()) {
        		InstallMedia media = InstallMedia.load(m_imagePath, null);
        		// The depot is loaded for every command, including the add and export list
        		// commands that never read it, so a missing depot fails them too.
        		TEMSDepot depot = TEMSDepot.load(m_depotPath, null);
        		AgentBundleDescriptor[] bundles = media.getBundles();
        		
        		m_ras.error("getBundlesList", "loaded " + bundles.length + " bundles");
        		
                if (bundles.length > 0) {
                    // we've got some files to deal with, do something
                    ArrayList filteredList = filterBundles(bundles);
                    
                    if (filteredList.size() > 0) {
                    	// Only the remove-list command consults the depot; empty results there
                    	// give RETVAL_NO_ACTION_TO_PERFORM, matching what removeBundles would
                    	// return.
                    	if (command == GETREMOVEBUNDLESLIST) {
                    		ArrayList bundlesInDepot = getBundlesInDepot(filteredList, depot, true);
                    		if (bundlesInDepot.size() > 0) {
                    			dumpReadableToStdout(bundlesInDepot);
                    		} else {
                                m_ras.error("getBundlesList", "No bundles returned from getBundlesInDepot");
                                retVal = RETVAL_NO_ACTION_TO_PERFORM;                        			
                    		}
                    	} else {
                    		dumpReadableToStdout(filteredList);
                    	}
                    } else {
                        m_ras.error("getBundlesList", "No descriptor files passed the filters");
                        retVal = RETVAL_NO_FILES_PASSED_FILTER;
                    }
                } else {
                    m_ras.error("getBundlesList", "No descriptor files located in path " + m_imagePath);
                    retVal = RETVAL_NO_FILES_FOUND;
                }
        	} else {
        		// directory path was not found
        		retVal = RETVAL_DIRECTORY_NOT_FOUND;
        	}
        } catch (FileNotFoundException e) {
        	retVal = RETVAL_BUNDLE_INSTALL_FAILED;
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace();
        }

        
        m_ras.trace("getBundlesList", "exiting, rc = " + retVal);
        
        return retVal;
    }
    
    /**
     * Returns a list of the bundles that are available to export, if no image
     * path is provided then the depot path is searched for bundles the user
     * may want to do an export with just based on the incomplete supply of 
     * product/version/platform.
     * @return the return code, zero is success
     */
    private static int getExportBundlesList() {
        // With -i this behaves like the add list. Without -i it resolves depot directories exactly
        // as exportBundles does and prints the first descriptor from each one.
        m_ras.trace("getExportBundlesList", "entered");

        int retVal = RETVAL_SUCCESS;

        // The image path wins whenever it is non-empty, mirroring the source choice in
        // exportBundles.
        if (m_imagePath.length() > 0) {
            // image path has been provided, so process is the same as a general getbundleslist call
            retVal = getBundlesList(GETEXPORTBUNDLESLIST);
        } else {
            // no image path has been provided, so we must use the depot path, but ONLY
            // provide the most recent version of the bundle unless a version was given
            ArrayList ddArray = new ArrayList();

            // Process the product, version, and platform flags to get the 
            // filter criteria:
            String version = null;
            String platform = null;
            String product = null;
            
            // The criteria are conditioned exactly as in exportBundles so that both commands
            // resolve the same depot directories for the same flags.
            if (m_versionArgs.size() > 0) {
                 if (((String)m_versionArgs.get(0)).length() > 0) {
                    version = removePeriodsFromVersion((String)m_versionArgs.get(0));
                }
             }
             if (m_platformArgs.size() > 0) {
                 if (((String)m_platformArgs.get(0)).length() > 0) {
                     String tempPlatform = (String)m_platformArgs.get(0);
                     // condition the platform string so that it corresponds to the
                     // on-media platform (Windows is upper case, all else is lower case)
                     if (!tempPlatform.toLowerCase().startsWith("wi")) {
                         platform = tempPlatform.toLowerCase();
                     } else {
                         platform = tempPlatform.toUpperCase();
                     }
                 }
             }
             if (m_productArgs.size() > 0) {
                 if (((String)m_productArgs.get(0)).length() > 0) {
                     product = (String)m_productArgs.get(0);
                     // For example, "ab" becomes "kab", and then "KAB" when the platform starts
                     // with "wi".
                     if (product.length() == 2) {
                         product = "k" + product; // add a 'k' prefix for 2 character product codes
                     }
                     if (platform != null) {
                         // with a platform value, the case of the product directory follows the platform:
                         // upper case for Windows, lower case for all else
                         if (!platform.toLowerCase().startsWith("wi")) {
                             // condition the agent name
                             product = product.toLowerCase();
                         } else {
                             // condition the agent name
                             product = product.toUpperCase();
                         }
                     }
                 }
             }
             
             // if we got a specified platform, then we can directly open the directory
             // with the installable that matches, otherwise we need to open each depot 
             // package directory that matches the product/version specified (if none, return error)
             File depotDir = new File(m_depotPath);
             // Since we'll be looking under the "PACKAGES" directory of the depot, we accept the
             // "intuitive" depot path param style.
             File pkgSubDir = new File(depotDir, "PACKAGES");

             // An explicit platform resolves one directory; otherwise every platform directory is
             // scanned.
             if (platform != null) {
                 File bundleDepotPath = getMatchingBundleDepotPathByPlatform(pkgSubDir, platform, product, version);
                 
                 if (bundleDepotPath == null) {
                     retVal = RETVAL_DEPOT_BUNDLE_NOT_FOUND;
                 } else { 
                     // user requested a specific platform...
                     m_ras.trace("getExportBundlesList", 
                             "Using depot directory " + 
                             bundleDepotPath.getAbsolutePath() + 
                             " as the image source.");
                     try {
                         InstallMedia media = InstallMedia.load(bundleDepotPath.getAbsolutePath(), null);
                         AgentBundleDescriptor[] items = media.getBundles();
                         if (items.length > 0) {
                                 // Only the first descriptor in the directory is listed, matching
                                 // what exportBundles would export from it.
                                 ddArray.add(items[0]);
                         } else {
                             m_ras.error("getExportBundlesList", 
                                     "depot might be corrupted, no bundles found in depot directory " +
                                     bundleDepotPath.getAbsolutePath());
                             retVal = RETVAL_DEPOT_BUNDLE_NOT_FOUND;
                         }
                     } catch (FileNotFoundException e) {
                         // A load failure sets the error code, which then suppresses printing
                         // below.
                         retVal = RETVAL_DIRECTORY_NOT_FOUND;
                         System.err.println(e.getLocalizedMessage());
                         e.printStackTrace();                        
                     }
                 }
             } else {
                 // user has not specified exact platform, so create an array of 
                 // depot directories

                 ArrayList bundleDepotPathArray = getMatchingBundleDepotPaths(pkgSubDir, platform, product, version);

                 // For each matching depot directory, use it as install media
                 if (bundleDepotPathArray.size() > 0) {
                     // The loop continues past a failing directory, but any failure keeps the
                     // final code non-zero and the list is not printed.
                     for (int pathIndex = 0; pathIndex < bundleDepotPathArray.size(); pathIndex++) {
                         m_ras.trace("getExportBundlesList", 
                                 "Using depot directory " + 
                                 pkgSubDir.getAbsolutePath() + 
                                 " as the image source.");
                         try {
                             InstallMedia media = InstallMedia.load((String)bundleDepotPathArray.get(pathIndex), null);
                             AgentBundleDescriptor[] items = media.getBundles();
                             if (items.length > 0) {
                                     // Empty directories are skipped silently here, whereas
                                     // exportBundles flags them as RETVAL_DEPOT_BUNDLE_NOT_FOUND.
                                     ddArray.add(items[0]);
                             }
                         } catch (FileNotFoundException e) {
                             retVal = RETVAL_DIRECTORY_NOT_FOUND;
                             System.err.println(e.getLocalizedMessage());
                             e.printStackTrace();                        
                         }
                     }
                 } else {
                	 m_ras.trace("getExportBundlesList", "no depot dirs found matching " +
                	 		"the product/version."); 

                     retVal = RETVAL_DEPOT_BUNDLE_NOT_FOUND;
                 }
             }
             // Printing happens only when every step succeeded, so the output is either the full
             // list or nothing.
             if (retVal == RETVAL_SUCCESS) {
                 // we've iterated through any/all depot directories that we need to and if it
                 // was successful, then we'll dump the list
                 if (ddArray.size() > 0) {
                     dumpReadableToStdout(ddArray);
                 } else {
                     // Reached when every matched directory was empty, leaving nothing to print.
                     retVal = RETVAL_DEPOT_BUNDLE_NOT_FOUND;
                 }
             }
         }
        
        
        m_ras.trace("getExportBundlesList", "exiting, rc = " + retVal);
        
        return retVal;
    }

    /**
     * Splits a list by depot presence: getValidBundles true keeps items the depot holds, false
     * keeps those it lacks. Both callers here pass true.
     */
    private static ArrayList getBundlesInDepot(ArrayList toFilterAgainstList, 
                                               TEMSDepot depot,
                                               boolean getValidBundles) {
        ArrayList filteredList = new ArrayList();
        int toFilterSize = toFilterAgainstList.size();
        for (int x = 0; x < toFilterSize; x++) {
            AgentBundleDescriptor item = (AgentBundleDescriptor)toFilterAgainstList.get(x);
            // Presence is looked up by the triple of product code, version and arch type; a null
            // result means the depot does not hold that bundle.
            AgentBundleDescriptor depotBundle = depot.getBundle(item.getProductCode(),
                                                                     item.getVersion(),
                                                                     item.getArchType());
            if (getValidBundles) {
                // we want all bundles that are IN the depot
                if (depotBundle != null) {
                    filteredList.add(item);
                }
            } else {
                // we want all bundles that are NOT in the depot
                if (depotBundle == null) {
                    filteredList.add(item);
                }
            }
        }
        
        return filteredList;
    }
    
    /**
     * Filters the array of bundle descriptors based on the platforms and/or
     * products and/or versions passed in on the command line.  
     * @param beans - an array of runtime bundle descriptors
     * @return an ArrayList contains all filtered beans.
     */
    private static ArrayList filterBundles(AgentBundleDescriptor[] beans) {

        
        m_ras.trace("filterBundles(bundles[])", "entered");

        // note - here we DO allow an ArrayList because there will be more than one bundle
        // per product, platform, version combo
        ArrayList ddArray = new ArrayList();
        
        // Each criterion list that is non-empty adds one more required match.
        boolean pruneProducts = !m_productArgs.isEmpty();
        boolean prunePlatform = !m_platformArgs.isEmpty();
        boolean pruneVersions = !m_versionArgs.isEmpty();

        
        for (int x = 0; x < beans.length; x++) {
            AgentBundleDescriptor item = beans[x];
            
            // With no criteria at all, every descriptor is kept.
            if ((m_productArgs.isEmpty()) && (m_platformArgs.isEmpty()) && (m_versionArgs.isEmpty())) {
                ddArray.add(item);
            } else {
                // compare product, platform & version and add if they match input
                // (all given criteria must match)
                boolean add = true;

                if (pruneProducts) {
                    // Within one criterion any listed value matches, and across criteria all must
                    // match: -t ab cd -p xyz keeps AB or CD bundles only on xyz.
                    if (!(m_productArgs.contains(item.getProductCode().toUpperCase()))) {
                        add = false;
                    }
                }
                
                if (pruneVersions) {
                    // Versions are compared as dotted strings, which is why main inserts periods
                    // into 9-character dotless versions.
                    if (!(m_versionArgs.contains(item.getVersion().toString()))) {
                        add = false;
                    }
                }
                
                if (prunePlatform) {
                    // Platform matching is exact and case-sensitive against the arch type.
                    if (!(m_platformArgs.contains(item.getArchType()))) {
                        add = false;
                    }
                }

                if (add) {
                    ddArray.add(item);
                }
            }
        }
        
        m_ras.trace("filterBundles(bundles[])", "exiting");
        return ddArray;
    }
    
    /**
     * Returns a string without any periods in the formatted version string
     * @param inString - the formatted version string, for example 6.2.0.0 
     * @return the unformatted version string, for example 6200
     */
    private static String removePeriodsFromVersion(String inString) {
        m_ras.trace("dumpReadableToStdout(bundles)", "entered");
        StringBuffer modString = new StringBuffer();
        for (int index = 0, maxLength=inString.length(); index < maxLength; index++) {
            char current = inString.charAt(index);
            if (current != '.') {
                modString.append(current);
            }
        }
        
        m_ras.trace("dumpReadableToStdout(bundles)", "exiting");
        return modString.toString();
    }
    
    /**
     * This takes the bundle descriptors passed in (AgentBundleDescriptor) and dumps them
     * to the output file in a format that is readable by a user.
     * @param beans - a list of bundle descriptors
     */
    private static void dumpReadableToStdout(ArrayList beans) {
        m_ras.trace("dumpReadableToStdout(bundles)", "entered");
        
        // Labels are read from NLS once per call under the DepotCLI.* keys and reused for every
        // bundle.
        String prodCode=NLS.getString("DepotCLI.ProductCode");
        String version =NLS.getString("DepotCLI.Version");
        String desc=NLS.getString("DepotCLI.Description");
        String archType=NLS.getString("DepotCLI.HostType");
        String archCodes=NLS.getString("DepotCLI.HostVersion");
        String prereqs=NLS.getString("DepotCLI.Prereqs");
        String type=NLS.getString("DepotCLI.Type");
        String deployable = NLS.getString("DepotCLI.Deployable");
        String optional =   NLS.getString("DepotCLI.Optional");
        
        int size = beans.size();
        for (int beanIndex = 0; beanIndex < size; beanIndex++) {
            AgentBundleDescriptor bundle = (AgentBundleDescriptor)beans.get(beanIndex);
            // blank line
            out.println(NEWLINE);
            
            // The type line appears only for bundles with a non-null type.
            if (bundle.getType() != null) {
            	out.println(type+" "+bundle.getType()); 
            }
            out.println(prodCode+" "+bundle.getProductCode());  
            out.println(deployable+" "+bundle.isDeployable());
            // Versions are printed dotless, the same form the -v flag and the depot directory
            // names accept.
            out.println(version+" "+removePeriodsFromVersion(bundle.getVersion().toString())); 
            out.println(desc+" "+bundle.getProductDescription()); 
            out.println(archType+" "+bundle.getArchType());  
            out.print(archCodes+" ");  
            
            // Arch codes are joined with commas, and only the last one ends the line, so an empty
            // array leaves the line open for the next label.
            String[] archCodeList = bundle.getArchCodes();
            for (int archIndex = 0; archIndex < archCodeList.length; archIndex++) {
                if (archIndex > 0) {
                    out.print(",");
                }                
                if (archIndex == archCodeList.length - 1) {
                    out.println(archCodeList[archIndex]);
                } else {
                    out.print(archCodeList[archIndex]);
                }
            }

            out.print(prereqs+" ");  
            
            AgentPrereq[] prereqList = bundle.getPrerequisites();

            // Prerequisites are printed as space-separated code:version pairs, e.g. "kab:062000000
            // kcd:062300000", and the last pair ends the line.
            for (int prereqIndex = 0; prereqIndex < prereqList.length; prereqIndex++) {
                if (prereqIndex > 0) {
                    out.print(" ");
                }
                out.print(prereqList[prereqIndex].getProductCode() + ":");
                if (prereqIndex == prereqList.length - 1) {
                    out.println(removePeriodsFromVersion(prereqList[prereqIndex].getVersion().toString()));
                } else {
                    out.print(removePeriodsFromVersion(prereqList[prereqIndex].getVersion().toString()));
                }
            }
            AgentPrereq[] optPrereqs = bundle.getOptionalPrereqArray();
            // The optional-prerequisite label is printed only when at least one optional
            // prerequisite exists.
            if (optPrereqs.length > 0) {
                out.print(optional+" ");
            }
            for (int optIndex=0; optIndex < optPrereqs.length; optIndex++) {
                if (optIndex > 0) {
                    out.print(" ");
                }
                out.print(optPrereqs[optIndex].getProductCode() + ":");
                if (optIndex == optPrereqs.length - 1) {
                    out.println(removePeriodsFromVersion(optPrereqs[optIndex].getVersion().toString()));
                } else {
                    out.print(removePeriodsFromVersion(optPrereqs[optIndex].getVersion().toString()));
                }
            }
        }
        m_ras.trace("dumpReadableToStdout(bundles)", "exiting");
    }
    
    // Generates the silent installer scripts 
	private static void generateSilentInstaller(File bundleDir,	String prodCode, String interp) {

		m_ras.trace("generateSilentInstaller(dir, pc, interp)", 
				    "entered\n" +
		            "dir: " + bundleDir.getAbsolutePath() + "\n" +
		            "pc: " + prodCode + "\n" +
		            "interp: " + interp);
		
    	StringBuffer data = null; // data for silent install
    	String fname = null; 
		// This local stream shadows the static out field, so the script never mixes with the -f
		// listing output.
		PrintStream out = null;
		
		// Check for bundle type (WIN or UX)
		if (interp.toLowerCase().startsWith("wi")) {
			// Windows Bundle
			fname = "silentInstall.bat"; 
    	    // The batch text uses CRLF line endings throughout, while the shell branch uses plain
    	    // LF.
    	    data =  new StringBuffer("@echo off \r\n" +
    			"\r\n"+
			    "rem ===========================================================================\r\n" +
    			"rem Licensed Materials - Property of Examplesoft\r\n" +
    			"rem \"Restricted Materials of Examplesoft\"\r\n" +
    			"rem \r\n" +
    			"rem Examplesoft ITM \r\n" +
    			"rem (C) Copyright Examplesoft 2008. All Rights Reserved\r\n" +
    			"rem ===========================================================================\r\n");
    	    // %~dp0 is the script's own directory, so setup.exe and the response file are found
    	    // next to the script wherever the bundle was copied; CANDLEHOME is given a default
    	    // only when it is unset.
    	    data.append("set BASE_DIR=%~dp0\r\n"+
    			"\r\n"+
    			"IF NOT DEFINED CANDLEHOME set CANDLEHOME=\\ibm\\itm \r\n"+
    			"\r\n"+
    			"echo CANDLEHOME=%CANDLEHOME%\r\n"+
    			"\r\n"+
    			"call cmd.exe /c start /wait %BASE_DIR%\\setup.exe /w /z\"/sf" +
    			"%BASE_DIR%\\");
    	    
    	    // The product code is upper-cased for both names: "ab" gives response file
    	    // AB_Silent_Install.txt and log Silent_KAB.log.
    	    data.append(prodCode.toUpperCase());
    	    data.append("_Silent_Install.txt\" /s  /f2\"%CANDLEHOME%\\INSTALLITM\\Silent_K");
    	    data.append(prodCode.toUpperCase());
    	    data.append(".log\"\r\n");
		} else {
			// UX bundle
			fname = "silentInstall.sh"; 
            // The script computes bindir, its own directory. It uses pwd plus dirname $0 by
            // default, adjusts for a relative $0 run from /, and uses dirname $0 alone for an
            // absolute $0. install.sh is then called with CANDLEHOME, which defaults when unset.
            data = new StringBuffer(
            		"#!/bin/ksh \n" +
            		"\n" +
            		"# ===========================================================================\n" +
            		"# Licensed Materials - Property of Examplesoft\n" +
            		"# \"Restricted Materials of Examplesoft\"\n" +
            		"# \n" +
            		"# Examplesoft ITM \n" +
            		"# (C) Copyright Examplesoft 2008. All Rights Reserved\n" +
            		"# ===========================================================================\n" +
            		"# @(#) silentInstall.sh - invokes the install.sh installer for exportBundles installations\n\n" +
            		"#set -x\n\n" + 
            		"CANDLEHOME=${CANDLEHOME:-/opt/IBM/ITM}\n\n" + 
            		"echo CANDLEHOME=${CANDLEHOME}\n\n" + 
            		"bindir=`pwd`/$(dirname $0)\n\n" +
            		"[ \"$(print $0 | grep '\\./')\" = \"\" ] && " +
            		"[ \"$(print $0 | grep '^/.*')\" = \"\" ] && " +
            		"[ `pwd` = '/' ] && bindir=`pwd`$(dirname $0)\n" +
            		"[ \"$(print $0 | grep '^/.*')\" != \"\" ] && bindir=$(dirname $0)\n\n" +
            		"$bindir/install.sh -a -q -h $CANDLEHOME -d $bindir -p $bindir/unix/");
            
    	    // The response file is unix/<product code><interp>.txt with the product code in its
    	    // original case, e.g. "kab" and "xyz" give unix/kabxyz.txt.
    	    data.append(prodCode); 
    	    data.append(interp); 
    	    data.append(".txt\n");			
		}
		
		try{
			// An existing script of the same name is overwritten.
			out = new PrintStream(new FileOutputStream(bundleDir + File.separator + fname));
			out.print(data);
		}
		catch(FileNotFoundException e){
			// A failed write is only printed, so the export carries on without a script.
			System.err.println(e.getLocalizedMessage());
			e.printStackTrace();
		}
		finally{
			// The stream is closed in finally, which also flushes the text written by print.
			if (out != null) {
				out.close();
			}
		}
		m_ras.trace("generateSilentInstaller(dir, pc, interp)", "exiting");
	}
	
}
