/*
 * Checks that a second wizard run on a new host, given the directory of an instance that already
 * exists, catalogues its database and names the file systems the database needs. When it can't
 * work those out, the summary must say so instead. The test builds the instance with
 * DoFormatPanelTest.walk and reads the mount point of its database directory with df. It then
 * calls secondary twice: once with every directory in place and once after the archive directory
 * is removed. secondary sets a JVM-wide remote OS property for its run and clears it again in
 * finally.
 */
package com.syrerio.dsm.ConfigWizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.Wizard;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

/** Job C9: a secondary node of a cluster, on an AIX host, takes over an instance made on another. */
class SecondaryNodeTest {

    /** Starts the wizard on a new AIX node and sets it up as a secondary node of the instance. */
    private static Wizard secondary(String inst) throws Exception {
        System.setProperty("dsm.remote.os", "AIX");
        try {
            Wizard w = new Wizard();
            InstUserPanel user = new InstUserPanel();
            w.run(user);
            Wizard.fill(user, Wizard.USER, "secret");
            w.ip.next();
            InstDirPanel dir = new InstDirPanel();
            w.run(dir);
            Wizard.find(dir, JCheckBox.class).get(0).setSelected(true);
            Wizard.fill(dir, inst);
            w.ip.next();
            assertEquals("OK", w.var("ValidateInstDir"));
            DoFormatPanel panel = new DoFormatPanel();
            w.run(panel);
            String out = Wizard.waitFor(panel, "Configuration step complete.");
            assertTrue(out.contains("The database manager instance was created successfully.")
                    && out.contains("Catalog database step complete."), out);
            // The cluster summary can arrive after the format output reports completion, so this
            // polls up to 50 times at 100 ms, about 5 seconds, before final_rc is checked.
            for (int i = 0; i < 50 && w.var("final_cluster_summary").isEmpty(); i++) Thread.sleep(100);
            assertEquals("0", w.var("final_rc"));
            return w;
        } finally {
            // Cleared in finally because system properties are shared by the whole JVM; a failed
            // assertion above would otherwise leave later tests on this OS setting.
            System.clearProperty("dsm.remote.os");
        }
    }

    @Test
    void secondaryNodeCataloguesTheDatabaseAndNamesItsFileSystems() throws Exception {
        Wizard primary = new Wizard();
        String inst = Wizard.userDir("inst"), db = Wizard.userDir("db"), arch = Wizard.userDir("arch");
        DoFormatPanel format = DoFormatPanelTest.walk(primary, inst, db, Wizard.userDir("act"), arch);
        Wizard.waitFor(format, "Configuration step complete.");
        Process df = new ProcessBuilder("sh", "-c", "df -P " + db + " | awk 'NR==2 {print $6}'").start();
        String fs = new String(df.getInputStream().readAllBytes()).trim();

        String summary = secondary(inst).var("final_cluster_summary");
        assertTrue(summary.contains("File systems required for the DB2 database: </b>" + fs), summary);

        // The entry inside the archive directory goes first, because Files.delete throws on a
        // directory that is not empty.
        Files.delete(Paths.get(arch, "archive"));
        Files.delete(Paths.get(arch));
        // With the archive path gone the run still ends with final_rc 0, but the summary reports
        // that the file systems can't be detected.
        summary = secondary(inst).var("final_cluster_summary");
        assertTrue(summary.contains("unable to detect the filesystems"), summary);
    }
}
