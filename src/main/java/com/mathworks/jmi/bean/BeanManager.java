/*
 * Keeps a registry of beans found in directories on a bean path and looks beans up by name.
 * addDirToBeanPath lists a directory's jar files, loads each jar's beans, and appends their names,
 * BeanFileData records and the directory's path number to static vectors read by the same
 * position. lookupBean searches those vectors. A directory that is not on the path is rescanned on
 * each call and nothing is cached. With a null directory, lookupBean finds a class by name and
 * caches it.
 */
package com.mathworks.jmi.bean;

import com.mathworks.jmi.OpaqueJavaInterface;
import com.mathworks.util.jarloader.JarInfo;
import com.mathworks.util.jarloader.JarLoader;

import java.io.File;
import java.util.Vector;

public class BeanManager
{
    private static BeanManager sBeanMgr = null;

    /**
     * Directory strings in the order added; a directory's number is its position here, and a
     * removed directory leaves a null slot.
     */
    private static Vector fBeanPath;
    /**
     * Bean names, BeanFileData records and directory numbers are stored at matching positions
     * across this vector, fBeanFileInfos and fBeanDirNums.
     */
    private static Vector fBeanNames;
    private static Vector fBeanDirNums;
    private static Vector fBeanFileInfos;

    static
    {
        fBeanPath = new Vector();
        fBeanNames = new Vector();
        fBeanDirNums = new Vector();
        fBeanFileInfos = new Vector();
    }

    /**
     *  Add a directory to bean path.
     */
    public static void addDirToBeanPath(String dir)
    {
        String[] beanNames;
        int beanDirNum;
        int beanStartNum;
        int beanEndNum;

        int i;

        // Read before the append, so it equals the index the new directory gets, e.g. 2 when two
        // directories are already listed.
        beanDirNum = fBeanPath.size();

        fBeanPath.addElement(dir);

        beanNames = findBeansInDir(dir);

        beanStartNum = fBeanNames.size();
        // loadBeans appends to the shared vectors from position beanStartNum onward; its returned
        // count plus that start bounds the directory tags added below.
        beanEndNum = loadBeans(dir, beanNames, fBeanNames, fBeanFileInfos);
        beanEndNum += beanStartNum;

        // Tags each new entry with the directory number, so a lookup by directory can tell
        // same-named beans apart.
        for (i = beanStartNum; i < beanEndNum; i++)
        {
            fBeanDirNums.addElement(new Integer(beanDirNum));
        }
    }

    /**
     *  Remove directory from bean path.
     */
    public static void removeDirFromBeanPath(String dir)
    {
        int dirnum;

        // Only the path entry is cleared. Loaded beans and their recorded directory numbers are
        // left as they are; the entry stays as a hole so the later directories keep their numbers.
        dirnum = fBeanPath.indexOf(dir);

        if (dirnum >= 0)
        {
            fBeanPath.setElementAt(null, dirnum);
        }
    }

    /**
     *  Lookup a bean by name.
     */
    public static BeanFileData lookupBean(String dir, String bname)
    {
        int dirnum;
        int filenum;
        String[] beanNames;
        Vector foundNames;
        Vector foundBeans;
        Integer dirnumInteger;
        BeanFileData ret = null;

        if (dir != null)
        {
            // This is -1 when dir was never added or was removed, since removal nulls its slot.
            dirnum = fBeanPath.indexOf(dir);
            // Finds the first bean with this name that came from the requested directory.
            filenum = fBeanNames.indexOf(bname);
            // Example: path [a, b] with bean X loaded from both; for dir b, dirnum is 1, the first
            // X is tagged 0 and skipped, and the second X, tagged 1, is kept.
            while ((filenum >= 0) && (((Integer)fBeanDirNums.elementAt(filenum)).intValue() != dirnum))
            {
                filenum = fBeanNames.indexOf(bname, filenum + 1);
            }

            if (dirnum >= 0)
            {
                if (filenum >= 0)
                {
                    dirnumInteger = (Integer)fBeanDirNums.elementAt(filenum);

                    if (dirnumInteger.intValue() == dirnum)
                    {
                        ret = (BeanFileData)fBeanFileInfos.elementAt(filenum);
                    }
                }
            }
            else
            {
                // A directory not on the path is scanned again on every call into local vectors,
                // so the registry is left unchanged.
                beanNames = findBeansInDir(dir);

                foundNames = new Vector();
                foundBeans = new Vector();

                loadBeans(dir, beanNames, foundNames, foundBeans);

                filenum = foundNames.indexOf(bname);
                if (filenum >= 0)
                {
                    ret = (BeanFileData)foundBeans.elementAt(filenum);
                }
            }
        }
        else
        {
            // With no directory given, the earliest registered bean of that name wins, whichever
            // directory it came from.
            filenum = fBeanNames.indexOf(bname);
            if (filenum >= 0)
            {
                ret = (BeanFileData)fBeanFileInfos.elementAt(filenum);
            }
            else
            {
                try
                {
                    // Any exception from the class lookup is swallowed and leaves ret null.
                    if (OpaqueJavaInterface.findClass(bname) != null)
                    {
                        ret = new BeanFileData(bname, false);
                        // Kept so that the next lookup of this name finds it directly; it belongs to
                        // no directory (-1), which keeps fBeanDirNums in step with fBeanNames.
                        fBeanNames.addElement(new String(bname));
                        fBeanFileInfos.addElement(ret);
                        fBeanDirNums.addElement(new Integer(-1));
                    }
                }
                catch (Exception e) {}
            }
        }

        return ret;
    }

    /**
     *  Load beans from names.
     */
    private static int loadBeans(String dir, String[] beanNames, Vector destNames, Vector destBeans)
    {
        JarLoader loader;
        JarInfo jarInfo;
        String name;
        int totalNames;
        int i;
        int j;
        int numNames;

        totalNames = 0;

        // Each file is handled on its own: a failure is printed and the loop goes on with the next
        // name.
        for (i = 0, numNames = beanNames.length; i < numNames; i++)
        {
            try
            {
                if (beanNames[i].endsWith(".jar"))
                {
                    // The jar is opened by joining the directory and the file name with the
                    // platform separator.
                    loader = new JarLoader(dir + File.separator + beanNames[i]);
                    jarInfo = loader.loadJar();

                    // The returned total is the sum of getCount over the jars loaded here.
                    totalNames += jarInfo.getCount();

                    for (j = 0; j < jarInfo.getCount(); j++)
                    {
                        name = new String(jarInfo.getName(j));
                        destNames.addElement(name);
                        destBeans.addElement(new BeanFileData(jarInfo, j));
                    }

                }
                else if (beanNames[i].endsWith(".class"))
                {
                    j = beanNames[i].lastIndexOf(".class");
                    name = beanNames[i].substring(0, j);
                    destNames.addElement(new String(name));
                    destBeans.addElement(new BeanFileData(name, true));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return totalNames;
    }

    /**
     *  Find all beans in a directory.
     */
    private static String[] findBeansInDir(String dir)
    {
        String[] fileNames;
        File f;

        f = new File(dir);
        // File.list returns null if dir does not exist or is not a directory: no beans then.
        fileNames = f.list(new BeanFilter());

        // An empty array lets callers loop without a null check.
        return (fileNames != null) ? fileNames : new String[0];
    }

    public static void main(String[] args)
    {
    }
}
