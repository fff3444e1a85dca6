package com.ibm.itm.spd;

import com.ibm.itm.spd.util.BundleCreationException;
import com.ibm.itm.spd.util.FileTreeStructureNode;
import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptor;
import com.ibm.tivoli.itm.install.bundle.AgentPrereq;
import com.ibm.tivoli.itm.install.bundle.BundleVersion;
import com.ibm.tivoli.itm.install.bundle.RAS;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * <pre>
 * Writes a software product descriptor (.spd) file for each bundle
 * descriptor that matches the given product code. The file list of
 * each .spd file covers the product and its matching prerequisites.
 * </pre>
 * 
 */
public class SPDFileWriter extends ATypeFileCreator
{
    private static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft5724-C04Copyright Examplesoft Corp. 2005 All Rights ReservedUS Government Users Restricted Rights - Use, duplication ordisclosure restricted by GSA ADP Schedule Contract withExamplesoft Corp.";
    private static final RAS m_ras = RAS.getRAS(SPDFileWriter.class.getName());

    public static final String TRACE_EXITED = "exited";

    public static final String TRACE_ENTERED = "entered";

    public static final int SPD_FORMAT = 0;

    public static final int SPB_FORMAT = 1;

    private AgentBundleDescriptor product;

    private File destdir;

    private ArrayList dscArray;

    private String pc;
    // for a product (a Windows Intel package, for example) the vrmf will be the same
    private StringBuffer dvrmf;

    private FileTreeStructureNode allFiles;

    private String today;

    private StringBuffer sb;

    private CreateSPD stringSpd;

    private String bundleDestdir;
    
    private ArrayList spdFileList;

    /**
     * The format argument is not stored. Only the descriptors, directories and pc are kept.
     */
    public SPDFileWriter(ArrayList dscs, File dir, String bundleDestdir, String pc, int format)
    {
        m_ras.trace("SPDFileWriter(dscs, destdir, pc, format)", TRACE_ENTERED);
        dscArray = dscs;
        this.pc = pc;
        this.destdir = dir;
        this.bundleDestdir  = bundleDestdir;
        this.spdFileList = new ArrayList();
        
        // Fixed once per writer, in 24-hour local time, so every .spd file written by this
        // instance carries the same timestamp.
        today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        m_ras.trace("SPDFileWriter(dscs, destdir, pc, format)", TRACE_EXITED);
    }

    public void createFiles() throws BundleCreationException
    {
        m_ras.trace("createFiles()", TRACE_ENTERED);
        // Must run before createSpd, because it also sets dvrmf, which every file in the loop
        // shares.
        ArrayList list = processDscArray();

        /*
         * The common code which produces the main body of the SPD file content.
         */
        stringSpd = new CreateSPD(today);
        // Stops at the first product that fails. Files already written stay on disk and remain in
        // spdFileList.
        for (int i = 0; i < list.size(); i++)
        {
            product = (AgentBundleDescriptor)list.get(i);
            try
            {
                createFile();
            }
            catch (BundleCreationException e)
            {
                m_ras.trace("createFiles()", e.getMessage());
                m_ras.trace("createFiles()", e.getClass().getName());
                // Only the message is carried over. The original exception type and stack trace
                // appear only in the trace output.
                throw new BundleCreationException(e.getLocalizedMessage());
            }

        }
        m_ras.trace("createFiles()", TRACE_EXITED);
    }

    // This method return a list of dsc files that has one thing in common - same product code
    private ArrayList processDscArray() throws BundleCreationException
    {
        m_ras.trace("ArrayList processDscArray()", TRACE_ENTERED);
        ArrayList al = new ArrayList();
        AgentBundleDescriptor dscfile;

        for (int i = 0; i < dscArray.size(); i++)
        {
            dscfile = (AgentBundleDescriptor)dscArray.get(i);
            // The first character of pc is dropped before comparing, so pc must be at least one
            // character long. The descriptor side is trimmed and compared ignoring case: a pc of
            // "x12" matches a product code of " 12 ".
            if (dscfile.getProductCode().trim().equalsIgnoreCase(pc.substring(1)))
            {
                al.add(dscfile);
            }
        }
        // At least one descriptor must match. The version of the first match is used for every
        // product in the list.
        if (al.isEmpty())
        {
            throw new BundleCreationException("No descriptor has the product code " + pc);
        }
        dvrmf = getVrmf((AgentBundleDescriptor)al.get(0));
        m_ras.trace("ArrayList processDscArray()", "return:\n" + al.toString() + "\n" + TRACE_EXITED);
        return al;

    }

    private StringBuffer getVrmf(AgentBundleDescriptor prodDsc)
    {
        m_ras.trace("String gerVrmf(AgentBundleDescriptor prodDsc)",
                TRACE_ENTERED + "\n" + prodDsc.toString());
        BundleVersion bv = prodDsc.getVersion();
        StringBuffer vrmfNoSeparators = new StringBuffer();
        // Parts are joined in version, release, mod, level order with no separator: 6, 2, 0, 1
        // gives "6201".
        vrmfNoSeparators.append(bv.getVersion());
        vrmfNoSeparators.append(bv.getRelease());
        vrmfNoSeparators.append(bv.getMod());
        vrmfNoSeparators.append(bv.getLevel());

        m_ras.trace("String gerVrmf(AgentBundleDescriptor prodDsc)", "return:\n"+vrmfNoSeparators.toString()+"\n"+TRACE_EXITED);

        return vrmfNoSeparators;
    }

    private void createFile() throws BundleCreationException
    {
        m_ras.trace("createFile()", TRACE_ENTERED);
        // collect file info - gather lists of files for this product and all its prerequisites.
        gatherPrereqInfo();

        /*
         * generate the main body of the spd file.
         */
        sb = stringSpd.createSpd(product, dvrmf, allFiles, new File(bundleDestdir));
        /*
         * Open the file, write the content to a file and save it.
         */
        // store .spd files in the root directory if none is specified
        String spdFileFullpath;
        if (destdir == null || destdir.getPath().equals(""))
        {
            // With no destination directory, the file goes to the filesystem root, named product
            // code plus arch type, for example "\12intel.spd" on Windows.
            spdFileFullpath = File.separator + product.getProductCode() + product.getArchType() + ".spd";
        }

        else
        {
            spdFileFullpath = destdir.getAbsolutePath() + File.separator + product.getProductCode()
                    + product.getArchType() + ".spd";
        }
        FileWriter fWriter;
        try
        {
            // FileWriter replaces any existing file with the same name.
            fWriter = new FileWriter(spdFileFullpath);
        }
        catch (IOException e)
        {
            m_ras.trace("createFile()", e.getMessage());
            m_ras.trace("createFile()", e.getClass().getName());
            throw new BundleCreationException(e.getLocalizedMessage());
        }

        BufferedWriter bw = new BufferedWriter(fWriter);
        try
        {
            bw.write(sb.toString());
            bw.close();
        }

        catch (IOException e)
        {
            m_ras.trace("createFile()", e.getMessage());
            m_ras.trace("createFile()", e.getClass().getName());
            try
            {
                bw.close();
            }
            catch (IOException closeError)
            {
                m_ras.trace("createFile()", closeError.getMessage());
            }
            throw new BundleCreationException(e.getLocalizedMessage());
        }
        // Recorded only after the content was written and the writer closed without error.
        this.spdFileList.add(spdFileFullpath);

        // exit method
        m_ras.trace("createFile()", TRACE_EXITED);
    }

    private void gatherPrereqInfo()
    {
        m_ras.trace("gatherPrereqInfo()", TRACE_ENTERED);
        AgentBundleDescriptor prereqdsc = null;
        String productCode = null;
        // A fresh tree per product, rooted at its arch type and product code.
        allFiles = new FileTreeStructureNode(product.getArchType(), product.getProductCode());

        AgentPrereq prereqs[] = product.getPrerequisites();
        /*
         * The outer loop cycles through the prereqs array in the root dsc; the inner loop iterates through all
         * the dscs parsed from the command line.
         */

        for (int i = 0; i < prereqs.length; i++)
        {
            productCode = prereqs[i].getProductCode();
            for (int inDscs = 0; inDscs < dscArray.size(); inDscs++)
            {
                prereqdsc = (AgentBundleDescriptor)dscArray.get(inDscs);
                // Unlike processDscArray, this match is exact: case-sensitive and untrimmed.
                if (productCode.equals(prereqdsc.getProductCode()))
                {
                    // double check to see if version and interps match.
                    boolean versionMatch = isSameVersion(prereqs[i].getVersion(), prereqdsc.getVersion());
                    boolean interpMatch = isSameInterp(prereqdsc);
                    // The break keeps at most one descriptor per prerequisite, the first that
                    // matches on all three checks. A prerequisite with no match adds no files.
                    if (versionMatch && interpMatch)
                    {
                        getFileInfo(prereqdsc);
                        break;
                    }
                }
            }
        }
        // update file list to include prereqs as well as main bundle
        getFileInfo(product);
        m_ras.trace("gatherPrereqInfo()", TRACE_EXITED);

    }

    // enforce - interps should be same as in prereq dsc
    private boolean isSameInterp(AgentBundleDescriptor dscfile)
    {
        m_ras.trace("boolean isSameInterp(AgentBundleDescriptor dscfile)",
                TRACE_ENTERED + "\n" + dscfile.toString());
        // True when any listed arch code, trimmed, equals the current product's trimmed arch type.
        // An empty array gives false.
        String archCodes[] = dscfile.getArchCodes();
        for (int n = 0; n < archCodes.length; n++)
        {
            if (archCodes[n].trim().equals(product.getArchType().trim()))
            {
                m_ras.trace("boolean isSameInterp(AgentBundleDescriptor dscfile)", "return true; \n"+TRACE_EXITED);
                return true;
            }
        }
        m_ras.trace("boolean isSameInterp(AgentBundleDescriptor dscfile)", "return fals; \n"+TRACE_EXITED);
        return false;
    }

    private void getFileInfo(AgentBundleDescriptor dscFile)
    {
        m_ras.trace("retrieveFileInfo(AgentBundleDescriptor dscFile)",
                TRACE_ENTERED + "\n" + dscFile.toString());
        // implicit logic - create the only childnodes under product code.
        String list[] = dscFile.getFiles();
        // An empty file list adds nothing to the tree.
        for (int i = 0; i < list.length; i++)
        {

            allFiles.addChildrenFile(list[i], false);
        }
        m_ras.trace("retrieveFileInfo(AgentBundleDescriptor dscFile)", TRACE_EXITED);

    }

    private boolean isSameVersion(BundleVersion version1, BundleVersion version2)
    {
        m_ras.trace("boolean isSameVersion(BundleVersion version, BundleVersion version2)",
                TRACE_ENTERED + "\n" + version1.toString() + "\n" + version2.toString());

        boolean same = false;
        // All four parts must be equal, so the argument order does not matter.
        if (version1.getVersion().equals(version2.getVersion()) && version1.getRelease().equals(version2.getRelease())
                && version1.getLevel().equals(version2.getLevel()) && version1.getMod().equals(version2.getMod()))

        {
            same = true;
        }
        
        m_ras.trace("boolean isSameVersion(BundleVersion version, BundleVersion version2)",
        		"return " + same +"\n"+ TRACE_EXITED);

        return same;
    }

    /**
     * @param destdir
     *            The destdir to set.
     */
    public void setDestdir(File destdir)
    {
        // destdir must not be null, because the trace calls getAbsolutePath on it.
        m_ras.trace("setDestdir(File destdir)", TRACE_ENTERED + "\n" + destdir.getAbsolutePath());
        this.destdir = destdir;
        m_ras.trace("setDestdir(File destdir)", TRACE_EXITED);
    }
    /**
     * @return the spdFileList
     */
    public ArrayList getSpdFileList()
    {
        return this.spdFileList;
    }
}
