/*
 * Manages a depot directory whose PACKAGES folder holds bundles laid out as arch, product and
 * version directories, each version holding a descriptor file. Construction walks that tree
 * through loadDepot, loadByArch and loadDescriptorsByProductDir, handing each descriptor file to
 * the inherited loadDescriptor. addBundle gathers a bundle plus its prereqs, resolved from a
 * master depot or the install media, and then copies each bundle's files from its media directory
 * into the target layout. removeBundle deletes a bundle's files and prunes directories that become
 * empty. Progress goes through the shared m_progress monitor, which every add and remove call
 * replaces; the two boolean flags keep their value across calls once set.
 */
package com.ibm.tivoli.itm.install.depot;

import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptor;
import com.ibm.tivoli.itm.install.bundle.AgentPrereq;
import com.ibm.tivoli.itm.install.bundle.BundleVersion;
import com.ibm.tivoli.itm.install.bundle.RAS;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;

public class TEMSDepot extends DescriptorManager
{
	private static final String COPYRIGHT =
		"Licensed Materials - Property of Acme" +
		"5724-C04Copyright Acme Corp. 2005 All Rights Reserved" +
		"US Government Users Restricted Rights - Use, duplication or" +
		"disclosure restricted by GSA ADP Schedule Contract with" +
		"Acme Corp.";

	private static final RAS m_ras = RAS.getRAS("TEMSDepot");
	
	/**
	 * Absolute depot path ending in a separator once the constructor finishes; PACKAGES is
	 * resolved under it.
	 */
	private String m_path = null;
	/**
	 * May be null, in which case startProgress and updateProgressBy do nothing.
	 */
	private IProgressMonitor m_progress = null;
	/**
	 * Set only by the eight-argument addBundle and kept for later calls; when false, addBundle
	 * still gathers and returns the bundle list but copies nothing.
	 */
	private boolean m_copyBundleFiles = true;
	/**
	 * Set only by the five-argument addBundle and kept for later calls through any overload; when
	 * false, only required prereqs are gathered.
	 */
	private boolean m_addOptional = true;

	/**
	 * The constructor loads the whole depot, so the returned instance already holds every
	 * descriptor found on disk.
	 */
	public static TEMSDepot load(String path, IProgressMonitor progress) 
		throws FileNotFoundException
	{
		return new TEMSDepot(path, progress);
	}
	
	/**
	 * @param path
	 * @param progress
	 * @throws FileNotFoundException
	 */
	private TEMSDepot(String path, IProgressMonitor progress) throws FileNotFoundException
	{
		m_ras.trace("TEMSDepot(path, progress)", "entered" + " with path= " + path);
		String errMessage = null;
		m_path = path;
		m_progress = progress;
	
		File dir = new File(path);
		// A missing path or a plain file is rejected before readability is checked; only the
		// unreadable case is also logged as an error.
		if(!dir.exists() || !dir.isDirectory())
		{
			errMessage = NLS.getFormattedString("TEMSDepot.MissingDepot", new String[]{m_path});
			throw new FileNotFoundException(errMessage);
		}

		if(!dir.canRead())
		{
			errMessage = NLS.getFormattedString("TEMSDepot.CantRead", new String[]{m_path});
			m_ras.error("TEMSDepot(path, progress)", errMessage);
			throw new FileNotFoundException(errMessage);
		}

		// Made absolute before loading so later PACKAGES lookups do not depend on the working
		// directory.
		m_path = dir.getAbsolutePath();
		m_path = m_path + File.separatorChar;
		loadDepot(dir);
		m_ras.trace("TEMSDepot(path, progress)", "exited");
	}

	public void addBundle(InstallMedia media, AgentBundleDescriptor bundle, boolean includePrereqs,
			             IProgressMonitor progress, boolean addOptional) throws BundleInstallException 
	{
		m_addOptional = addOptional;
		// Targets the depot's own PACKAGES with per-bundle directories and no master depot, so
		// prereqs are resolved from the media.
		addBundle(media, new File(m_path, "PACKAGES"), bundle, null, includePrereqs, false, progress);
	}	
	
	/**
	 * @param bundle
	 * @param progress
	 * @throws BundleInstallException
	 */
	public void addBundle(InstallMedia media, AgentBundleDescriptor bundle, boolean includePrereqs,
			             IProgressMonitor progress) throws BundleInstallException 
	{
		addBundle(media, new File(m_path, "PACKAGES"), bundle, null, includePrereqs, false, progress);
	}

	/**
	 * Adds a bundle, first setting whether the bundle files are copied.
	 * 
	 * @param media Where the files are coming from
	 * @param newPackagesDir Target packages directory
	 * @param bundle Which bundle to add
	 * @param masterDepot Depot to resolve prereqs from, or null to use the media
	 * @param includePrereqs Whether prereqs are added as well
	 * @param noJarOrSharedFileCopy If true, files go directly into newPackagesDir instead of a per-bundle directory
	 * @param copyBundleFiles If false, no files are copied
	 * @param monitor Progress monitor
	 * @return the list of added bundles
	 */
	public ArrayList addBundle(InstallMedia media, File newPackagesDir, AgentBundleDescriptor bundle, TEMSDepot masterDepot,
			boolean includePrereqs, boolean noJarOrSharedFileCopy, boolean copyBundleFiles, IProgressMonitor monitor) throws BundleInstallException
	{
		// Because the flag is a field, a false value here also suppresses copying on later calls
		// through the other overloads.
		m_copyBundleFiles = copyBundleFiles;
		return addBundle(media, newPackagesDir, bundle, masterDepot, includePrereqs, noJarOrSharedFileCopy, monitor);
	}
	
	/**
	 * Adds a bundle to this depot.
	 * 
	 * @param media Where the files are coming from
	 * @param newPackagesDir Target packages directory
	 * @param bundle Which bundle to add
	 * @param masterDepot Depot to resolve prereqs from, or null to use the media
	 * @param includePrereqs Whether prereqs are added as well
	 * @param noJarOrSharedFileCopy If true, files go directly into newPackagesDir instead of a per-bundle directory
	 * @param monitor Progress monitor
	 * @return the list of added bundles
	 */
	public ArrayList addBundle(InstallMedia media, File newPackagesDir, AgentBundleDescriptor bundle, TEMSDepot masterDepot,
			boolean includePrereqs, boolean noJarOrSharedFileCopy, IProgressMonitor monitor) throws BundleInstallException
	{
		m_ras.trace("addBundle", "entered - ");
		m_ras.trace("addBundle", "For Product Code: " + bundle.getProductCode() + " Version: " + bundle.getVersion());
		// Replaces the monitor for this call and for any later progress reporting on this
		// instance.
		m_progress = monitor;
		String message;
		String desc = bundle.getProductCode() + " " +
			bundle.getVersion().toString();
		message = NLS.getFormattedString("TEMSDepot.AddingBundle", new String[]{desc});
		// 100 units in all: 25 once prereqs are resolved and 75 spread across the bundles copied.
		startProgress(message, 100);		
		
		
		// The main bundle goes first so the contains check in addPrereqs stops it from being added
		// again if a prereq lookup returns an equal descriptor.
		ArrayList bundleList = new ArrayList();
		bundleList.add(bundle);
		
		if(includePrereqs)
		{
			try
			{
				String version = bundle.getVersion().getVersion();
				String release = bundle.getVersion().getRelease();
				
				m_ras.trace("addBundle", "Adding Required Prereqs:________________________________");
				
				// Required prereqs are resolved before optional ones; the main bundle's version
				// and release are passed so a prereq that names the bundle itself can be skipped.
				includeRelevantPrereqs(media, bundle, masterDepot, bundleList, version, release, bundle.getPrerequisites());
				if(m_addOptional)
				{
					m_ras.trace("addBundle", "Adding Optional Prereqs:____________________________");
					
					includeRelevantPrereqs(media, bundle, masterDepot, bundleList, version, release, bundle.getOptionalPrereqArray());
				}
			}
			catch(NoSuchElementException ex)
			{
				throw new BundleInstallException(ex.getLocalizedMessage());
			}
		}
		
		AgentBundleDescriptor [] bundles = (AgentBundleDescriptor[])bundleList.toArray(new AgentBundleDescriptor[bundleList.size()]);

		int filesDone=0;
		// Progress is rounded on the running total so the steps always add up to 75; with two
		// bundles, round(0.5*75)=38 is reported first and 75-38=37 second.
		int totalFiles = 75;
		updateProgressBy(25);
		for(int i=0;i<bundles.length;i++)
		{
			File bundlePackagesDir = newPackagesDir;
			AgentBundleDescriptor curBundle = bundles[i];
			// With noJarOrSharedFileCopy every bundle's files land directly in newPackagesDir, so
			// same-named files from different bundles overwrite each other.
			if(!noJarOrSharedFileCopy) // use the per-bundle arch/product/version path
			{
				bundlePackagesDir = createBundleDirStructure(newPackagesDir, curBundle.getArchType(),
							curBundle.getProductCode(), curBundle.getVersion().toStringWithoutDots());
			}
			String mediaDirPath = curBundle.getBundleDir();
			
			File mediaDir = new File(mediaDirPath);
			String[] fileList = curBundle.getFiles();
			if(m_copyBundleFiles)
			{
				// The whole bundle array is passed so a failure can report every bundle of this
				// add.
				copyFiles(mediaDir, bundlePackagesDir, fileList, bundles);	
			}
			
			int newWorkTotal = Math.round(((float)(i+1) / bundles.length) * totalFiles);
			updateProgressBy(newWorkTotal - filesDone);
			filesDone = newWorkTotal;
		}
		
		m_ras.trace("addBundle", "exited");
		
	return bundleList;
	}
		
	/**
	 * Resolves each prereq of one list into bundleList, recursively, except a prereq that names
	 * the main bundle's own product at its version and release with mod "00" and level "000"; a
	 * prereq for that product with mod "01" is still resolved. The main bundle's own mod and level
	 * are not compared.
	 */
	private void includeRelevantPrereqs(InstallMedia media, AgentBundleDescriptor mainBundle, TEMSDepot masterDepot,
			ArrayList bundleList, String version, String release, AgentPrereq [] prereqArray)
	{
		m_ras.trace("includeRelevantPrereqs","entered - " + mainBundle.getProductCode() + " " + mainBundle.getVersion());
		boolean skipThisPrereq=false;
		
		for(int i=0;i<prereqArray.length;i++)
		{
			AgentPrereq prereq = prereqArray[i];
			skipThisPrereq = false;
			if(mainBundle.getProductCode().compareTo(prereq.getProductCode()) == 0)
			{
				// skip the prereq only if it refers to the bundle itself:
				// same product code, same version and release, mod 00 and level 000
				
				BundleVersion thisVersion = prereq.getVersion();
				if( (version.compareTo(thisVersion.getVersion()) == 0) &&
						(release.compareTo(thisVersion.getRelease()) == 0) &&
						(thisVersion.getMod().compareTo("00") == 0) &&
						(thisVersion.getLevel().compareTo("000") == 0)                               )
				{
					System.out.println("skipping prereq");
					skipThisPrereq = true;
				}
			}
			if(!skipThisPrereq)
			{
				// A prereq without an arch takes the main bundle's arch, stored on the prereq
				// object itself.
				if(prereq.getProdArch() == null) // just in case ...
				{
					prereq.setProdArch(mainBundle.getArchType());
				}
				
				// A master depot, when given, is used instead of the media for every prereq in the
				// list.
				if(masterDepot != null)
				{
					addPrereqs(bundleList, masterDepot, prereq, prereq.getProdArch());
				}
				else
				{
					addPrereqs(bundleList, media, prereq, prereq.getProdArch());
				}		
			}
		}
	m_ras.trace("includeRelevantPrereqs","exited");
	}
	
	/**
	 * Only builds the path; the directories are created later by copyFile. A two-letter code gets
	 * a "k" prefix and is upper-cased for archs starting with "wi" in any case, so code "ab"
	 * becomes "KAB" there and "kab" elsewhere. removeBundle repeats this naming and must stay in
	 * step with it.
	 */
	private File createBundleDirStructure(File newPackagesDir, String archType, String productCode,
			String selectedVersion)
	{
		m_ras.trace("createBundleDirStructure","entered - ");
		
		File archTypeDir = new File(newPackagesDir, archType);
		String tmpProdCode = productCode;
		if(tmpProdCode.length() == 2)
		{
			tmpProdCode = "k" + tmpProdCode;
		}
		if(archType.toUpperCase().startsWith("WI"))
		{
			tmpProdCode = tmpProdCode.toUpperCase();
		}
		File prodCodeDir = new File(archTypeDir, tmpProdCode);
		File ver = new File(prodCodeDir, selectedVersion);
		m_ras.trace("createBundleDirStructure","exited");
		return ver;
	}
	
	/**
	 * Nested prereqs are looked up with the top-level arch and only from the required list. A
	 * prereq already in the list is not added again, nor are its own prereqs followed, so shared
	 * prereqs are added once and a loop of prereqs ends.
	 */
	private void addPrereqs(ArrayList bundleList, DescriptorManager descManager, AgentPrereq prereq, 
			String selectedArch) throws NoSuchElementException
	{
		m_ras.trace("addPrereqs","entered - " +
				prereq.getProductCode() + " " + prereq.getVersion().toString() + " " + selectedArch);

		// A null lookup means no descriptor matches code, version and arch, and becomes a
		// NoSuchElementException whose message names all three.
		AgentBundleDescriptor desc = descManager.getBundle(prereq.getProductCode(), prereq.getVersion(), selectedArch);
		if(desc == null)
		{
			String msg = prereq.getProductCode() + " "
				+ prereq.getVersion() + " " + selectedArch;
			String errMessage = NLS.getFormattedString("TEMSDepot.MissingPrereq", new String[]{msg});
			
			throw new NoSuchElementException(errMessage);
		}

		if(bundleList.contains(desc))
		{
			m_ras.trace("addPrereqs","already listed");
			return;
		}
		bundleList.add(desc);
		
		// now retrieve any subsequent prereqs
		AgentPrereq [] prereqList = desc.getPrerequisites();
		for(int i=0;i<prereqList.length;i++)
		{
			// Depth-first, so each new prereq is followed in the list by its own not-yet-listed
			// prereqs.
			addPrereqs(bundleList, descManager, prereqList[i], selectedArch);
		}
	m_ras.trace("addPrereqs","exited");
	}

	
	/**
	 * Copy files from the install media to the staging area. 
	 * 
	 * @param fromPath
	 * @param toPath
	 * @param fileList
	 * @param bundleList
	 */
	private void copyFiles(File fromPath, final File toPath, String [] fileList, 
			AgentBundleDescriptor[] bundleList) throws BundleInstallException
	{
		m_ras.trace("copyFiles", "enter");
		
		// for windows bundles whose parent holds a Deploy dir, and for unix bundle dirs,
		// copy from the parent directory instead
		if(fromPath.getParentFile().getName().toLowerCase().startsWith("wi"))
		{
			File deploy = new File(fromPath.getParentFile(), "Deploy");
			if(deploy.exists())
			{
				
				fromPath = fromPath.getParentFile();
				m_ras.trace("copyFiles", "fromPath adjusted to: " + fromPath);
			}
		}
		else if (fromPath.getName().toLowerCase().equals("unix")) {
			fromPath = fromPath.getParentFile();
			m_ras.trace("copyFiles", "fromPath adjusted to: " + fromPath);
		}
		for(int i=0;i<fileList.length;i++)
		{
			// The normalized name is written back into fileList, so the array passed in is
			// changed.
			fileList[i] = fixSlashes(fileList[i]);
			
			File file = new File(fromPath, fileList[i]);
			
			// Missing files fall back by type: a .dsc (case-sensitive suffix) goes to Deploy under
			// a "wi" source, otherwise to unix with one leading k or K removed, so "kab.dsc"
			// becomes unix/ab.dsc; silent install/uninstall texts and .properties or .xml go to
			// Deploy. The fallback path is not checked, so a still-missing file fails in copyFile
			// and arrives here as an IOException.
			if(!file.exists())
			{
				if(file.getName().endsWith(".dsc"))
				{
					if (fromPath.getName().toLowerCase().startsWith("wi"))
					{
						m_ras.trace("copyFiles", "Copying: " + fileList[i] + " file for a windows agent");
						File deploy = new File(fromPath, "Deploy");
						file = new File(deploy, fileList[i]);
					}
					else
					{
						String justName = fileList[i];
						if(justName.startsWith("k") || justName.startsWith("K"))
						{
							// removes the "k" from kxx.dsc on unix files
							justName = justName.substring(1);
						}
						m_ras.trace("copyFiles", "Copying " + justName + " file for a unix agent");
						File unix = new File(fromPath, "unix");
						file = new File(unix, justName);
					}
				}
				else if(file.getName().toLowerCase().indexOf("silent_uninstall.txt") != -1 ||
						file.getName().toLowerCase().indexOf("silent_install.txt") != -1)
				{
					m_ras.trace("copyFiles", "Copying the " + fileList[i] + " file for a windows agent");
					File deploy = new File(fromPath, "Deploy");
					file = new File(deploy, fileList[i]);
				}
				else if(file.getName().toLowerCase().endsWith(".properties") ||
						file.getName().toLowerCase().endsWith(".xml"))
				{
					m_ras.trace("copyFiles", "Copying the " + fileList[i] + " xml file for a windows agent");
					File deploy = new File(fromPath, "Deploy");
					file = new File(deploy, fileList[i]);
				}
				else
				{
					String errMessage = NLS.getFormattedString("TEMSDepot.MissingMediaFile", new File[]{file});
					throw new BundleInstallException(errMessage, this, bundleList);
				}
			}
			
			// The destination keeps the relative name, so subdirectories in the list are recreated
			// under toPath by copyFile.
			File toFile = new File(toPath, fileList[i]);
			
			try
			{
				copyFile(file, toFile);
			}
			catch(IOException ex)
			{
				throw new BundleInstallException(ex.getLocalizedMessage(), this, bundleList);
			}
		}
		m_ras.trace("copyFiles", "exited");
	}
	
	/**
	 * @param fileName
	 * @return the file name with separators for the current OS
	 */ 
	String fixSlashes(String fileName)
	{
		// The initial values are always overwritten: hosts whose os.name starts with "wi" get '/'
		// turned into '\', so "bin/a.jar" becomes "bin\a.jar"; other hosts get '\' turned into
		// '/'.
		char to='\\';
		char from='/';
		if(System.getProperty("os.name").toLowerCase().startsWith("wi"))
		{
			from = '/';
			to = '\\';
		}
		else
		{
			from = '\\';
			to = '/';
		}
		
		return fileName.replace(from, to);
	}

	/* start loading bundle info if necessary */
	protected void loadDepot(File dir) throws FileNotFoundException
	{
		m_ras.trace("load(depotDir)", "entered");
		String errMessage = null;
		// A missing PACKAGES is created with a single mkdir, which can rely on the depot directory
		// the constructor already checked.
		File packagesDir = new File(dir, "PACKAGES");
		if(!packagesDir.exists())
		{
			if(!packagesDir.mkdir())
			{
				errMessage = NLS.getFormattedString("TEMSDepot.mkdirs", new File[]{packagesDir});
				m_ras.error("load(depotDir)", errMessage);
				throw new FileNotFoundException(errMessage);
			}
		}

		if(!packagesDir.canRead())
		{
			errMessage = NLS.getFormattedString("TEMSDepot.CantRead", new File[]{packagesDir});
			m_ras.error("load(depotDir)", errMessage);
			throw new FileNotFoundException(errMessage);
		}
		
		// Only subdirectories count as arch directories; loose files in PACKAGES are ignored.
		File[] archTypeList = packagesDir.listFiles(new FileFilter()
		{

			public boolean accept(File file) 
			{
				return file.isDirectory();
			}				
		});
		
		// Ten units per arch, matching the exactly ten that loadByArch reports for each.
		startProgress(NLS.getString("TEMSDepot.Loading"), archTypeList.length * 10);

		for(int i=0;i<archTypeList.length;i++)
		{
			loadByArch(archTypeList[i]);
		}
		
		m_ras.trace("load(depotDir)", "exited");
	}
	
	protected void loadByArch(File archDir)
	{
		m_ras.trace("loadByArch(packagesDir)", "entered for - " + archDir.getAbsolutePath());
		File[] prodCodeDirs = archDir.listFiles(new FileFilter()
		{

			public boolean accept(File file) 
			{
				return file.isDirectory();
			}				
		});

		int prevNewWork = 0;
		for(int i=0;i<prodCodeDirs.length;i++)
		{
			loadDescriptorsByProductDir(prodCodeDirs[i]);
			// Rounding the running total keeps each arch at exactly ten units; three products give
			// round(3.33)=3, round(6.67)=7 and 10, so steps of 3, 4 and 3.
			int newWork = Math.round(((float)(i+1) / prodCodeDirs.length) * 10);
			int workAmount = newWork - prevNewWork;
			updateProgressBy(workAmount);
			prevNewWork = newWork;
		}
		
		// An arch with no product directories still reports its ten units so the task total is
		// reached.
		if(prodCodeDirs.length == 0)
		{
			// if they are non-existent, signify that they have been handled
			updateProgressBy(10);
		}

		m_ras.trace("loadByArch(packagesDir)", "exited");
	}
	
	protected void loadDescriptorsByProductDir(File productDir)
	{
		m_ras.trace("loadDescriptorsByProductDir(dir)", "entered for - " + productDir.getAbsolutePath());
		File[] versions = productDir.listFiles(new FileFilter()
		{

			public boolean accept(File file) 
			{
				return file.isDirectory();
			}				
		});
		
		for(int j=0;j<versions.length;j++)
		{
			// The descriptor name is the product directory name followed by the arch directory
			// name, so product "kab" under arch "x1" looks for "kabx1.dsc" in each version
			// directory.
			String descName = productDir.getName() + productDir.getParentFile().getName() + ".dsc";
			m_ras.trace("loadDescriptorsByProductDir(dir)", "Attempting to load: " + descName);
			try
			{
				// A missing descriptor is only traced and any other failure only logged, so one
				// bad version never stops the rest of the depot loading.
				loadDescriptor(new File(versions[j], descName));
			}
			catch(FileNotFoundException ex)
			{
				m_ras.trace("loadDescriptorsByProductDir(dir)", "Descriptor file " + descName + 
						"doesn't exist.");
			}
			catch(Exception ex)
			{
				m_ras.error("loadDescriptorsByProductDir(dir)", ex.toString());
			}
		}
	m_ras.trace("loadDescriptorsByProductDir(dir)", "exited");
	}
	
	public void removeBundle(AgentBundleDescriptor bundle, IProgressMonitor monitor) throws BundleInstallException 
	{
		m_ras.trace("removeBundle", "entered - " + bundle.getProductCode() + " " + bundle.getVersion());
		m_progress = monitor;
		// Rebuilds the same arch, product and version path that createBundleDirStructure produces.
		File packages = new File(m_path, "PACKAGES");
		
		File archTypeDir = new File(packages, bundle.getArchType());
		String dirName = bundle.getProductCode();
		if(dirName.length() == 2)
		{
			dirName = "k" + dirName;
		}
		if(bundle.getArchType().toUpperCase().startsWith("WI"))
		{
			dirName = dirName.toUpperCase();
		}
		File productCodeDir = new File(archTypeDir, dirName);
		File versionDir = new File(productCodeDir, getVersionString(bundle.getVersion()));
		String message;
		String desc = bundle.getProductCode() + " " +
			bundle.getVersion().toString();
		message = NLS.getFormattedString("TEMSDepot.RemoveBundle", new String[]{desc});
		
		String errorMessage = null;
		String[] filesInBundle = bundle.getFiles();
		// One unit per listed file plus one for the directory cleanup at the end.
		startProgress(message, filesInBundle.length + 1);
		for(int i=0;i<filesInBundle.length;i++)
		{
			File remove = new File(versionDir, filesInBundle[i]);
			if(remove.exists())
			{
				if(!remove.delete())
				{
					// A failed delete is recorded but does not stop the loop; if several fail,
					// only the last message survives and is thrown after cleanup.
					errorMessage = NLS.getFormattedString("TEMSDepot.CantDelete", new File[] {remove});
				}					
			}
			updateProgressBy(1);
		}
		// Anything left in the version directory, listed or not, is then removed recursively.
		File[] remainingFiles = versionDir.listFiles();
		// null when the version dir was never created
		if(remainingFiles != null)
		{
			deleteFileList(versionDir, remainingFiles);
		}
		// Pruning walks upward: the version directory, then the product directory if now empty,
		// then the arch directory if now empty. Failures here are warnings only and never reach
		// the caller.
		if(versionDir.delete())
		{
			File productCodeDirParent = versionDir.getParentFile();
			File[] productCodeDirFileList = productCodeDirParent.listFiles();
			// listFiles returns null on an I/O error or a non-directory, which is treated the same
			// as empty.
			if(productCodeDirFileList == null || productCodeDirFileList.length == 0)
			{
				if(productCodeDirParent.delete())
				{
					File archtypeDepotDir = productCodeDirParent.getParentFile();
					File[] archTypeDirFileList = archtypeDepotDir.listFiles();
					if(archTypeDirFileList == null || archTypeDirFileList.length ==0)
					{
						if(!archtypeDepotDir.delete())
						{
							m_ras.warn("removeBundle", "unable to delete empty depot dir: " +
								archtypeDepotDir);
						}
					}
				}
				else
				{
					m_ras.warn("removeBundle", "unable to delete empty depot dir: " + 
							productCodeDirParent);
				}
			}
		}
		else
		{
			m_ras.warn("removeBundle", "unable to delete empty depot dir: " +
					versionDir);
		}
		updateProgressBy(1);
		if(errorMessage != null)
		{
			throw new BundleInstallException(errorMessage);
		}
		
		m_ras.trace("removeBundle", "exited");
	}
	
	private void deleteFileList(File parent, File [] files)
	{
		m_ras.trace("deleteFileList", "entered - ");

		for(int i=0;i<files.length;i++)
		{
			// Plain file delete results are ignored; directories are emptied first, and one that
			// still cannot be deleted is scheduled for deletion when the JVM exits.
			if(files[i].isFile())
			{
				files[i].delete();
			}
			else
			{
				File [] subList = files[i].listFiles();
				if(subList.length > 0)
				{
					deleteFileList(files[i], subList);
				}
				if(!files[i].delete())
				{
					m_ras.warn("deleteFileList", "could not delete file/dir " + files[i].getAbsolutePath());
					files[i].deleteOnExit();
				}
			}
		}

		m_ras.trace("deleteFileList", "exited");
		
	}

	/**
	 * Both progress helpers are null-safe so loading and bundle operations run without a monitor.
	 */
	protected void startProgress(String msg, int units)
	{
		if(m_progress != null)
		{
			m_progress.beginTask(msg, units);
		}
	}
	
	protected void updateProgressBy(int units)
	{
		if(m_progress != null)
		{
			m_progress.worked(units);
		}
	}
	
    private static void copyFile(File source, File destination) throws IOException
    {
        m_ras.trace("copyFile", "entered - " +
            "\nFrom: " + source.getAbsolutePath() +
            "\nTo: " + destination.getAbsolutePath());
        FileInputStream fis = null;
        FileOutputStream fos = null;

        // Creates the whole missing parent chain, so nested relative names from a bundle's file
        // list can be copied.
        File destinationDir = destination.getParentFile();
        if(!destinationDir.exists())
        {
        	if(!destinationDir.mkdirs())
        	{
        		String errMessage = NLS.getFormattedString("TEMSDepot.mkdirs", new File[]{destinationDir});
        		throw new IOException(errMessage);
        	}
        }
        try 
        {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(destination);
            // Copies in 1024-byte chunks, writing only the count each read returned so the last
            // partial chunk is not padded.
            byte[] data = new byte[1024];
            int readCount;
            while((readCount = fis.read(data)) != -1)
            {
            	fos.write(data, 0, readCount);
            }
        } 
        catch (IOException ex) 
        {
            // The original exception text is replaced by a message naming source and destination,
            // so the cause appears only in the printed stack trace.
            ex.printStackTrace();
            Object[] args = new Object[] {source, destination};
            String errMessage = NLS.getFormattedString("TEMSDepot.FileCopyError", args);
            throw new IOException(errMessage);
        }
        finally
        {
        	// Errors while closing are only logged as warnings, so a copy whose data was fully
        	// written still counts as successful.
        	try
        	{
	        	if(fis != null)
	        		fis.close();
	        	if(fos != null)
	        		fos.close();
        	}
        	catch(Exception ex)
        	{
        		m_ras.warn("copyFile", ex.getLocalizedMessage());
        	}
        }
        m_ras.trace("copyFile", "exited");
    }

}
