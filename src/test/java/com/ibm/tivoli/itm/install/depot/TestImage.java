package com.ibm.tivoli.itm.install.depot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes the small install images the tests run on.
 */
public class TestImage
{
    public static void write(File root, String path, String text) throws IOException
    {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** Writes a descriptor of version 06.20.00.000 whose arch codes are the arch type in lower case. */
    public static void dsc(File root, String path, String code, String arch, String prereqs,
                           String optional, String files) throws IOException
    {
        write(root, path, "productCode=" + code + "\narchType=" + arch + "\narchCodes=" + arch.toLowerCase()
              + "\nversion=06.20.00.000\ndescription=Agent " + code + "\nprereqs=" + prereqs
              + "\noptionalPrereqs=" + optional + "\nfiles=" + files + "\n");
    }
}
