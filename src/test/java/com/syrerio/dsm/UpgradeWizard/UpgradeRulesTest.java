/*
 * Tests three rules the upgrade code relies on without running its panels. The status list keeps
 * one entry per dsk file and keeps its entries when the status file can't be read. DevConfig lists
 * the device classes other than DISK and takes the server name from SET SERVERNAME.
 * ServerDB.validateManifest rejects a manifest that names a missing volume or no volume at all.
 * Each test first creates a Wizard in upgrade mode, and freshList drops the cached
 * UpgradeStatusList so that getInstance loads it again from the status file.
 */
package com.syrerio.dsm.UpgradeWizard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrerio.dsm.ServerConfig.DevConfig;
import com.syrerio.dsm.ServerConfig.ServerDB;
import com.syrerio.dsm.Wizard;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the upgrade rests on: its status file, the old server's devconfig, the manifest. */
class UpgradeRulesTest {

    private static UpgradeStatusList freshList() throws Exception {
        Wizard.forgetUpgradeStatus();
        return UpgradeStatusList.getInstance();
    }

    @Test
    void statusFileKeepsOneEntryADiskFile() throws Exception {
        new Wizard("IsUpgrade=True");
        // Deleted so the list starts with no entries.
        Files.deleteIfExists(Paths.get("/etc/tivoli/tsm_upgrade_status"));
        UpgradeStatusList list = freshList();
        list.addNew("/a/dsmserv.dsk", "/a/dsmserv.opt");
        list.getCurrent().setUpgradeMethod("Media");
        list.getCurrent().setStatus(UpgradeStatus.STATUS_METHOD_SELECTED);
        list.addNew("/b/dsmserv.dsk", "/b/dsmserv.opt");
        // Same dsk file as the first entry, so that entry is replaced: it takes the new opt file
        // and goes back to not started.
        list.addNew("/a/dsmserv.dsk", "/a/other.opt");
        // The & must survive being written to and read back from the status file's markup.
        list.addNew("/c&d/dsmserv.dsk", "/c&d/dsmserv.opt");
        // A status file that can't be read when an entry changes: the entries held are kept.
        Files.write(Paths.get("/etc/tivoli/tsm_upgrade_status"), List.of("<StatusFile>"));
        list.getCurrent().setStatus(UpgradeStatus.STATUS_METHOD_SELECTED);

        list = freshList();
        // Three entries, not four, since the /a dsk file is kept once.
        assertEquals(3, list.getUpgradeList().length);
        list.setCurrent("/c&d/dsmserv.dsk");
        assertEquals("/c&d/dsmserv.opt", list.getCurrent().getOptFile());
        list.setCurrent("/a/dsmserv.dsk");
        assertEquals("/a/other.opt", list.getCurrent().getOptFile());
        assertEquals(UpgradeStatus.STATUS_NOT_STARTED, list.getCurrent().getStatus());
        list.setCurrent("/b/dsmserv.dsk");
        // No method was ever set for /b.
        assertEquals(null, list.getCurrent().getUpgradeMethod());
    }

    @Test
    void devconfigListsTheDeviceClassesThatCanHoldTheDatabase() throws Exception {
        new Wizard("IsUpgrade=True");
        Path file = Paths.get(Wizard.userDir("dc"), "devconf.dat");
        Files.write(file, List.of("SET SERVERNAME OLD1", "DEFINE DEVCLASS DISKDEV DEVTYPE=DISK",
                "DEFINE DEVCLASS FILEDEV DEVTYPE=FILE DIRECTORY=/x", "DEF DEVC LTODEV DEVT=LTO LIBRARY=LIB1"));
        DevConfig dc = new DevConfig(file.toString(), ServerDB.getInstance().getRootRA(), false, null);
        String[][] classes = dc.getDevClasses();
        // The DISK class is left out, while the abbreviated DEF DEVC line with DEVT=LTO counts.
        // Each entry holds the class name, then the rest of its definition.
        assertEquals(2, classes.length);
        assertArrayEquals(new String[] { "FILEDEV", "DEVTYPE=FILE DIRECTORY=/x" }, classes[0]);
        assertEquals("LTO", DevConfig.findDevType(classes[1][1]));
        assertEquals("OLD1", dc.getServerName());
    }

    @Test
    void manifestMustListVolumesThatExist() throws Exception {
        new Wizard("IsUpgrade=True");
        ServerDB sdb = ServerDB.getInstance();
        sdb.connectAsUser(Wizard.USER, "pw".toCharArray());
        String dir = Wizard.userDir("mft");
        Files.write(Paths.get(dir, "vol1.BFS"), List.of("NODE A"));
        Path manifest = Paths.get(dir, "ExtracT.mft");
        Files.write(manifest, List.of("DEVCLASS FILEDEV", "VOLUME " + dir + "/vol1.BFS", "VOLUME " + dir + "/vol2.BFS"));
        ArrayList<String> bad = new ArrayList<String>();
        // vol2.BFS doesn't exist, so the result is 407 and only that volume is added to bad.
        assertEquals(407, sdb.validateManifest(manifest.toString(), bad));
        assertEquals(List.of(dir + "/vol2.BFS"), bad);
        assertEquals(0, sdb.validateManifest(manifest.toString(), null));
        Files.write(manifest, List.of("DEVCLASS FILEDEV"));
        // A manifest with no VOLUME lines gives 407 as well.
        assertEquals(407, sdb.validateManifest(manifest.toString(), null));
    }
}
