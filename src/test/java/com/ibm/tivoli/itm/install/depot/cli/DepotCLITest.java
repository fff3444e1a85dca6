/*
 * Drives DepotCLI end to end. run starts main in a separate JVM with the test's class path,
 * working in the temporary root, and returns its exit code. Each test checks that code and the
 * files left under the root, often chaining commands so that one run builds the depot the next one
 * reads.
 */
package com.ibm.tivoli.itm.install.depot.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.tivoli.itm.install.depot.TestImage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DepotCLI's main in a child JVM, in a temporary folder holding an install image "img" and an
 * empty depot "depot". On the image, ux needs ci, which needs gs, and takes ui as optional; nt is a
 * Windows bundle under WINDOWS/Deploy.
 */
public class DepotCLITest
{
    /**
     * A fresh folder for each test, so every test starts with the image below and an empty depot.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void writeImage() throws IOException
    {
        File img = tmp.newFolder("img");
        tmp.newFolder("depot");
        // ux and ci both list unix/shared.txt, so the export can be checked for naming a shared
        // file only once.
        TestImage.dsc(img, "unix/uxli6263.dsc", "ux", "li6263", "ci:06.20.00.000", "ui:06.20.00.000",
                      "kuxli6263.dsc,unix/ux.tar,unix/shared.txt");
        TestImage.dsc(img, "unix/cili6263.dsc", "ci", "li6263", "gs:06.20.00.000", "",
                      "kcili6263.dsc,unix/ci.tar,unix/shared.txt");
        TestImage.dsc(img, "unix/gsli6263.dsc", "gs", "li6263", "", "", "kgsli6263.dsc,unix/gs.tar");
        TestImage.dsc(img, "unix/uili6263.dsc", "ui", "li6263", "", "", "kuili6263.dsc,unix/ui.tar");
        // The nt descriptor names setup.exe as if it sat beside it, but the file is written one
        // level up in WINDOWS; addBundles still expects it copied.
        TestImage.dsc(img, "WINDOWS/Deploy/KNTWINNT.dsc", "nt", "WINNT", "", "",
                      "KNTWINNT.dsc,KNT_Silent_Install.txt,setup.exe");
        for (String name : new String[] {"ux.tar", "ci.tar", "gs.tar", "ui.tar", "shared.txt"})
        {
            TestImage.write(img, "unix/" + name, name);
        }
        TestImage.write(img, "WINDOWS/Deploy/KNT_Silent_Install.txt", "response");
        TestImage.write(img, "WINDOWS/setup.exe", "setup");
    }

    private int run(String... args) throws Exception
    {
        return run(Collections.<String, String>emptyMap(), args);
    }

    private int run(Map<String, String> env, String... args) throws Exception
    {
        // The child uses the same java binary and class path as the test, so it finds the compiled
        // classes and the message bundle.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), DepotCLI.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into standard output and both go to console.txt, so a chatty
        // child never stalls on a full pipe that the test isn't reading.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true)
            .redirectOutput(new File(tmp.getRoot(), "console.txt"));
        // Adds the given variables to the inherited environment.
        pb.environment().putAll(env);
        Process p = pb.start();
        // A child still running after two minutes is killed; the second waitFor then returns the
        // killed process's code, so the assertion fails instead of the build hanging.
        if (!p.waitFor(2, TimeUnit.MINUTES))
        {
            p.destroyForcibly();
        }
        return p.waitFor();
    }

    private File file(String path)
    {
        // Resolves against the same root that the child runs in, so "img" here and "img" in the
        // arguments name the same folder.
        return new File(tmp.getRoot(), path);
    }

    private String read(String path) throws IOException
    {
        return Files.readString(file(path).toPath());
    }

    @Test
    public void listBundlesWritesTheFilteredBundles() throws Exception
    {
        // -t and -v filter by code and nine-digit version; prerequisites are listed as
        // code:nine-digit version, though the descriptor writes 06.20.00.000.
        assertEquals(0, run("listBundles", "-i", "img", "-t", "ux", "-v", "062000000", "-f", "out.txt"));
        String listing = read("out.txt");
        assertTrue(listing.contains("Product Code: ux\n"));
        assertTrue(listing.contains("Host Type: li6263\n"));
        assertTrue(listing.contains("Prerequisites: ci:062000000\nOptional Prerequisites: ui:062000000\n"));
        assertFalse(listing.contains("Product Code: ci"));

        // No bundle on the image has arch aix533, and the test expects exit code 8; a missing
        // image gives 5.
        assertEquals(8, run("listBundles", "-i", "img", "-p", "aix533", "-f", "out.txt"));
        assertEquals(5, run("listBundles", "-i", "missing", "-f", "out.txt"));
    }

    @Test
    public void addBundlesCopiesTheBundlesAndTheirPrerequisites() throws Exception
    {
        // -t takes several codes. With -r, ux brings in ci, ci brings in gs, and the optional ui
        // is copied too.
        assertEquals(0, run("addBundles", "-i", "img", "-d", "depot", "-t", "ux", "nt", "-r", "-f", "out.txt"));
        for (String code : new String[] {"ux", "ci", "gs", "ui"})
        {
            // Depot layout: PACKAGES, archType, k plus the code, the nine-digit version, then each
            // file's path as the descriptor lists it.
            assertTrue(code, file("depot/PACKAGES/li6263/k" + code + "/062000000/unix/" + code + ".tar").isFile());
            assertTrue(code, file("depot/PACKAGES/li6263/k" + code + "/062000000/k" + code + "li6263.dsc").isFile());
        }
        assertTrue(file("depot/PACKAGES/WINNT/KNT/062000000/KNTWINNT.dsc").isFile());
        assertTrue(file("depot/PACKAGES/WINNT/KNT/062000000/KNT_Silent_Install.txt").isFile());
        assertTrue(file("depot/PACKAGES/WINNT/KNT/062000000/setup.exe").isFile());
    }

    @Test
    public void prerequisitesAreAddedOnlyAsAskedAndMustBeOnTheMedia() throws Exception
    {
        assertEquals(0, run("addBundles", "-i", "img", "-d", "depot", "-t", "ux", "-f", "out.txt"));
        assertFalse(file("depot/PACKAGES/li6263/kci").exists());

        // With -r -a the required chain reaches gs, but the optional ui is left out.
        assertEquals(0, run("addBundles", "-i", "img", "-d", "depot", "-t", "ux", "-r", "-a", "-f", "out.txt"));
        assertTrue(file("depot/PACKAGES/li6263/kgs/062000000/unix/gs.tar").isFile());
        assertFalse(file("depot/PACKAGES/li6263/kui").exists());

        // With gs's descriptor gone, ci's prerequisite is missing from the image, so the run exits
        // 6 and ci isn't copied either.
        assertTrue(file("img/unix/gsli6263.dsc").delete());
        tmp.newFolder("depot2");
        assertEquals(6, run("addBundles", "-i", "img", "-d", "depot2", "-t", "ci", "-r", "-f", "out.txt"));
        assertFalse(file("depot2/PACKAGES/li6263/kci").exists());

        // A loop of prerequisites, ux -> ci -> gs -> ux, ends.
        TestImage.dsc(file("img"), "unix/gsli6263.dsc", "gs", "li6263", "ux:06.20.00.000", "", "kgsli6263.dsc,unix/gs.tar");
        tmp.newFolder("depot3");
        // The loop must end and still copy every member, gs included.
        assertEquals(0, run("addBundles", "-i", "img", "-d", "depot3", "-t", "ux", "-r", "-f", "out.txt"));
        assertTrue(file("depot3/PACKAGES/li6263/kgs/062000000/unix/gs.tar").isFile());
    }

    @Test
    public void removeBundlesDeletesTheFilesAndEmptiedFolders() throws Exception
    {
        assertEquals(0, run("addBundles", "-i", "img", "-d", "depot", "-t", "ux", "nt", "-f", "out.txt"));
        assertEquals(0, run("removeBundles", "-i", "img", "-d", "depot", "-t", "ux", "nt", "-f", "out.txt"));
        // Removal also deletes the folders it emptied, leaving PACKAGES with nothing in it.
        assertEquals(0, file("depot/PACKAGES").list().length);

        assertEquals(9, run("removeBundles", "-i", "img", "-d", "depot", "-t", "ux", "-f", "out.txt"));
    }

    @Test
    public void listCommandsShowWhatCouldBeAddedRemovedOrExported() throws Exception
    {
        assertEquals(0, run("addBundles", "-i", "img", "-d", "depot", "-t", "ux", "-f", "out.txt"));
        assertEquals(0, run("getAddBundlesList", "-i", "img", "-d", "depot", "-t", "ci", "-f", "out.txt"));
        assertTrue(read("out.txt").contains("Product Code: ci\n"));
        // The remove list names what the depot holds: ux alone, since ux was added without -r.
        assertEquals(0, run("getRemoveBundlesList", "-i", "img", "-d", "depot", "-f", "out.txt"));
        assertTrue(read("out.txt").contains("Product Code: ux\n"));
        assertFalse(read("out.txt").contains("Product Code: ci"));
        assertEquals(9, run("getRemoveBundlesList", "-i", "img", "-d", "depot", "-t", "ci", "-f", "out.txt"));
        // gs was never added to this depot, yet with -i img the export list names it.
        assertEquals(0, run("getExportBundlesList", "-i", "img", "-d", "depot", "-t", "gs", "-f", "out.txt"));
        assertTrue(read("out.txt").contains("Product Code: gs\n"));

        // A second version in the depot: the depot's list shows the latest, or the one asked for.
        File newer = file("depot/PACKAGES/li6263/kux/063000000");
        newer.mkdirs();
        TestImage.write(newer, "kuxli6263.dsc", read("img/unix/uxli6263.dsc").replace("06.20.00.000\n", "06.30.00.000\n"));
        assertEquals(0, run("getExportBundlesList", "-d", "depot", "-t", "ux", "-f", "out.txt"));
        assertTrue(read("out.txt").contains("Version: 063000000\n"));
        assertEquals(0, run("getExportBundlesList", "-d", "depot", "-t", "ux", "-p", "li6263", "-v", "062000000", "-f", "out.txt"));
        assertTrue(read("out.txt").contains("Version: 062000000\n"));
        // Without -i, a code the depot lacks and a depot that doesn't exist both give 10.
        assertEquals(10, run("getExportBundlesList", "-d", "depot", "-t", "ci", "-f", "out.txt"));
        assertEquals(10, run("getExportBundlesList", "-d", "missing", "-t", "ux", "-f", "out.txt"));
    }

    @Test
    public void exportLocalWritesTheFilesAndASilentInstaller() throws Exception
    {
        // Exporting from an empty depot with -i img writes a folder named code_version_arch that
        // holds ux and the files of ci, gs and ui.
        assertEquals(0, run("exportBundles", "-o", "LOCAL", "-e", "exp", "-d", "depot", "-i", "img", "-t", "ux", "-f", "out.txt"));
        for (String name : new String[] {"kuxli6263.dsc", "unix/ux.tar", "unix/ci.tar", "unix/gs.tar", "unix/ui.tar"})
        {
            assertTrue(name, file("exp/ux_062000000_li6263/" + name).isFile());
        }
        assertTrue(read("exp/ux_062000000_li6263/silentInstall.sh").contains("-p $bindir/unix/uxli6263.txt\n"));
        // Reading POSIX permissions needs a file system that has them.
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(
            Files.getPosixFilePermissions(file("exp/ux_062000000_li6263/silentInstall.sh").toPath())));

        assertEquals(0, run("addBundles", "-i", "img", "-d", "depot", "-t", "nt", "-f", "out.txt"));
        // Here nt comes from the depot alone, with no -i, and the lower-case -p winnt still
        // matches WINNT.
        assertEquals(0, run("exportBundles", "-o", "LOCAL", "-e", "exp", "-d", "depot", "-t", "nt", "-p", "winnt", "-f", "out.txt"));
        assertTrue(file("exp/nt_062000000_WINNT/setup.exe").isFile());
        assertTrue(read("exp/nt_062000000_WINNT/silentInstall.bat").contains("NT_Silent_Install.txt"));
        assertEquals(10, run("exportBundles", "-o", "LOCAL", "-e", "exp", "-d", "depot", "-p", "winnt", "-f", "out.txt"));
    }

    @Test
    public void exportBundlesPropertiesChooseANestedOrFlatLayout() throws Exception
    {
        assertEquals(0, run("addBundles", "-i", "img", "-d", "depot", "-t", "ux", "-r", "-f", "out.txt"));
        // exportbundles.properties in the depot folder shapes the export: EXPORT_SUFFIXDIR alone
        // nests arch, code and version, then the suffix folder.
        TestImage.write(file("depot"), "exportbundles.properties", "EXPORT_SUFFIXDIR=tivoli\n");
        tmp.newFolder("nested");
        assertEquals(0, run("exportBundles", "-o", "LOCAL", "-e", "nested", "-d", "depot", "-t", "ux", "-f", "out.txt"));
        assertTrue(file("nested/li6263/ux/062000000/tivoli/unix/ci.tar").isFile());

        // FLATTEN_EXPORT=yes joins code, version, arch and suffix into one folder name.
        TestImage.write(file("depot"), "exportbundles.properties", "FLATTEN_EXPORT=yes\nEXPORT_SUFFIXDIR=tivoli\n");
        tmp.newFolder("flat");
        assertEquals(0, run("exportBundles", "-o", "LOCAL", "-e", "flat", "-d", "depot", "-t", "ux", "-f", "out.txt"));
        assertTrue(file("flat/ux_062000000_li6263_tivoli/unix/ci.tar").isFile());
    }

    @Test
    public void exportSpdNamesTheFilesOfTheBundleAndItsPrerequisites() throws Exception
    {
        assertEquals(0, run("exportBundles", "-o", "SPD", "-e", "exp", "-d", "depot", "-i", "img", "-t", "ux", "-f", "out.txt"));
        String spd = read("exp/uxli6263.spd");
        assertTrue(spd.contains("  name = uxli6263\n"));
        // The location is the absolute path of the bundle folder that the export wrote.
        assertTrue(spd.contains("location = " + file("exp/ux_062000000_li6263").getAbsolutePath() + "\n"));
        assertTrue(spd.contains("name = unix/ux.tar\n"));
        assertTrue(spd.contains("name = unix/ci.tar\n"));
        // shared.txt, listed by both ux and ci, must appear only once.
        assertEquals(spd.indexOf("name = unix/shared.txt"), spd.lastIndexOf("name = unix/shared.txt"));
    }

    @Test
    public void exportSpbPacksTheSpdAndItsFilesThroughTheStandIn() throws Exception
    {
        // new File("stubs") resolves against the test JVM's working directory, not the temporary
        // root; binArch names the arch folder under CANDLEHOME where wdcrtsp is looked for.
        Map<String, String> env = Map.of("CANDLEHOME", new File("stubs").getAbsolutePath(), "binArch", "li6263");
        assertEquals(0, run(env, "exportBundles", "-o", "SPB", "-e", "exp", "-d", "depot", "-i", "img", "-t", "ux", "-f", "out.txt"));
        // The .spb is a zip holding the .spd, the descriptor, and the files of the bundle and its
        // prerequisites.
        try (ZipFile spb = new ZipFile(file("exp/uxli6263.spb")))
        {
            for (String name : new String[] {"uxli6263.spd", "kuxli6263.dsc", "unix/ux.tar", "unix/ci.tar"})
            {
                assertTrue(name, spb.getEntry(name) != null);
            }
        }
        assertFalse(file("exp/uxli6263.spd").exists());
        assertFalse(file("exp/ux_062000000_li6263").exists());

        // A wdcrtsp that fills its error pipe and fails: the export fails and keeps the .spd.
        TestImage.write(file("fail"), "li6263/ui/jars/bin/wdcrtsp",
                        "#!/bin/sh\nhead -c 200000 /dev/zero | tr '\\0' x >&2\nexit 3\n");
        // The script writes 200,000 bytes to standard error, more than an OS pipe buffer usually
        // holds, so the export can finish only if that output is read while wdcrtsp runs; a file
        // written by Files.writeString must be marked executable before it can start.
        assertTrue(file("fail/li6263/ui/jars/bin/wdcrtsp").setExecutable(true));
        env = Map.of("CANDLEHOME", file("fail").getAbsolutePath(), "binArch", "li6263");
        assertEquals(6, run(env, "exportBundles", "-o", "SPB", "-e", "exp2", "-d", "depot", "-i", "img", "-t", "ux", "-f", "out.txt"));
        assertTrue(file("exp2/uxli6263.spd").isFile());
        assertFalse(file("exp2/uxli6263.spb").exists());
    }

    @Test
    public void wrongUsageEndsWithItsExitCode() throws Exception
    {
        // Command names are case-sensitive, so listbundles gives 1; -i with no value gives 2, and
        // leaving out -f gives 7.
        assertEquals(1, run("listbundles", "-i", "img", "-f", "out.txt"));
        assertEquals(2, run("listBundles", "-i"));
        assertEquals(7, run("listBundles", "-i", "img"));
    }
}
