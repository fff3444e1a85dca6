package com.ibm.tivoli.itm.install.depot;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * The bundles found under a directory: every .dsc file below it, at any depth. Used for install
 * images and for single depot version directories alike.
 */
public class InstallMedia extends DescriptorManager
{
    private InstallMedia()
    {
    }

    public static InstallMedia load(String path, IProgressMonitor progress) throws FileNotFoundException
    {
        File dir = new File(path);
        if (!dir.isDirectory())
        {
            throw new FileNotFoundException(NLS.getFormattedString("InstallMedia.MissingImage", new String[]{path}));
        }
        InstallMedia media = new InstallMedia();
        media.loadDir(dir);
        return media;
    }

    private void loadDir(File dir) throws FileNotFoundException
    {
        File[] files = dir.listFiles();
        if (files == null)
        {
            return;
        }
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory())
            {
                loadDir(files[i]);
            }
            else if (files[i].getName().toLowerCase().endsWith(".dsc"))
            {
                loadDescriptor(files[i]);
            }
        }
    }
}
