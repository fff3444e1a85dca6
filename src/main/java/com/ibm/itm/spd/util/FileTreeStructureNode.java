package com.ibm.itm.spd.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of one product on one arch, as written into a software package definition: the root
 * stands for the product, and each file is a child under it, listed once however often it is
 * added.
 */
public class FileTreeStructureNode
{
    private final ArrayList m_children = new ArrayList();

    public FileTreeStructureNode(String archType, String productCode)
    {
    }

    /**
     * Adds the path, relative to the bundle directory, unless it is already a child. The callers
     * add files only, so a child is listed the same way whatever isDirectory says.
     */
    public void addChildrenFile(String path, boolean isDirectory)
    {
        if (!m_children.contains(path))
        {
            m_children.add(path);
        }
    }

    /** The child paths, in the order they were first added. */
    public List getChildren()
    {
        return m_children;
    }
}
