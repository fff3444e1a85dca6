package com.ibm.itm.spd;

import com.ibm.itm.spd.util.FileTreeStructureNode;
import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptor;

import java.io.File;
import java.util.List;

/**
 * Writes the text of a software package definition: plain "keyword = value" lines, each block
 * closed by "end". The package block holds one add_directory block for the bundle directory,
 * with an add_file block for each file under it.
 */
public class CreateSPD
{
    private static final String NEWLINE = "\n";

    private final String today;

    public CreateSPD(String today)
    {
        this.today = today;
    }

    public StringBuffer createSpd(AgentBundleDescriptor product, StringBuffer vrmf,
                                  FileTreeStructureNode files, File bundleDir)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("package").append(NEWLINE);
        sb.append("  name = ").append(product.getProductCode()).append(product.getArchType()).append(NEWLINE);
        sb.append("  title = ").append(product.getProductDescription()).append(NEWLINE);
        sb.append("  version = ").append(vrmf).append(NEWLINE);
        sb.append("  creation_time = ").append(today).append(NEWLINE);
        sb.append("  add_directory").append(NEWLINE);
        sb.append("    location = ").append(bundleDir.getAbsolutePath()).append(NEWLINE);
        List children = files.getChildren();
        for (int i = 0; i < children.size(); i++)
        {
            sb.append("    add_file").append(NEWLINE);
            sb.append("      name = ").append(children.get(i)).append(NEWLINE);
            sb.append("    end").append(NEWLINE);
        }
        sb.append("  end").append(NEWLINE);
        sb.append("end").append(NEWLINE);
        return sb;
    }
}
