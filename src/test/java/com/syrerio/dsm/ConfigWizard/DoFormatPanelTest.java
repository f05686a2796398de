/*
 * Tests DoFormatPanel, the step that creates and formats the instance, then configures and starts
 * the server. Each test walks the earlier panels with fresh directories, shows the panel, and
 * waits for its output text. Results come back as the format_rc and final_rc variables and as
 * files in the instance and database directories. Further checks cover the boot links, a failed
 * format followed by a rerun, and events signalled straight to the panel.
 */
package com.syrerio.dsm.ConfigWizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.ServerConfig.ServerDB;
import com.syrerio.dsm.Wizard;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Job C8: create and format the instance, then configure and start the server. */
class DoFormatPanelTest {

    /** Walks the configuration panels with the given directories and shows DoFormatPanel. */
    static DoFormatPanel walk(Wizard w, String inst, String db, String act, String arch) {
        // The earlier panels must run first, since DoFormatPanel formats with the directories they
        // stored in ServerDB.
        w.instancePanels(inst, db, act, arch);
        DoFormatPanel format = new DoFormatPanel();
        w.run(format);
        return format;
    }

    @Test
    void formatsConfiguresAndStartsTheServer() throws Exception {
        // The constructor argument presets a wizard variable that turns on automatic start, which
        // the rc link checks below rely on.
        Wizard w = new Wizard("auto_start=instance");
        String inst = Wizard.userDir("inst"), db = Wizard.userDir("db");
        DoFormatPanel panel = walk(w, inst, db, Wizard.userDir("act"), Wizard.userDir("arch"));
        // waitFor blocks until the panel output contains the text and returns the whole output for
        // the later checks.
        String out = Wizard.waitFor(panel, "Configuration step complete.");
        assertTrue(out.contains("ANR0000I The server database is formatted.") && out.contains("ANR2068I"), out);
        assertEquals("0", w.var("format_rc"));
        assertEquals("0", w.var("final_rc"));
        assertTrue(Files.readString(Paths.get(inst, "dsmserv.opt")).contains("TCPPORT 1500"));
        Path serverDb = Paths.get(db, "TSMDB1", "server.db");
        // The server starts asynchronously, so this polls up to 50 times, 100 ms apart (about 5
        // seconds), for STARTED.
        for (int i = 0; i < 50 && !Files.readString(serverDb).contains("STARTED"); i++) Thread.sleep(100);
        String server = Files.readString(serverDb);
        assertTrue(server.contains("ADMIN ADMIN ") && server.contains("GRANT ADMIN SYS") && server.contains("STARTED"), server);
        assertTrue(Files.notExists(Path.of(inst, "Runfile.In")));

        // Started at boot through the rc links here (no chkconfig), which a later run replaces
        // and a run without autostart removes.
        Path link = Paths.get("/etc/rc3.d/S80" + Wizard.USER);
        assertTrue(Files.isSymbolicLink(link));
        ServerDB sdb = ServerDB.getInstance();
        // A second enable returns true after replacing the existing link, and disabling removes
        // both the link and the init script.
        assertTrue(sdb.setAutoStart(true));
        assertTrue(sdb.setAutoStart(false));
        // NOFOLLOW_LINKS checks the link itself, so a link left dangling would still count as
        // present.
        assertTrue(Files.notExists(link, LinkOption.NOFOLLOW_LINKS) && Files.notExists(Paths.get("/etc/init.d", Wizard.USER)));
    }

    /**
     * Treats the second JButton found in the frame as Next.
     */
    private static boolean nextEnabled(Wizard w) {
        return Wizard.find(w.ip.getFrame(), JButton.class).get(1).isEnabled();
    }

    @Test
    void failedFormatReportsItsRcAndRerunFindsTheInstance() throws Exception {
        Wizard w = new Wizard();
        String inst = Wizard.userDir("inst"), db = Wizard.userDir("db"), arch = Wizard.userDir("arch");
        DoFormatPanel panel = walk(w, inst, db, Wizard.userDir("act"), arch);
        // Removing the active log directory after it was validated makes the format fail with rc
        // 401, even though the instance was already created.
        Files.delete(Paths.get(ServerDB.getInstance().getActiveLogDir()));
        String out = Wizard.waitFor(panel, "Format completed");
        assertTrue(out.contains("The database manager instance was created successfully."), out);
        assertEquals("401", w.var("format_rc"));
        assertEquals("401", w.var("final_rc"));
        // Next stays enabled after a failed format, so the user can still move on.
        assertTrue(nextEnabled(w));

        // The rerun keeps the same instance and database directories but gets a new active log, so
        // it finds the existing instance and completes with rc 0.
        panel = walk(w, inst, db, Wizard.userDir("act"), arch);
        out = Wizard.waitFor(panel, "Configuration step complete.");
        assertTrue(out.contains("The database manager instance already exists."), out);
        assertEquals("0", w.var("final_rc"));
    }

    @Test
    void eventRulesSetTheFinalRc() throws Exception {
        Wizard w = new Wizard();
        DoFormatPanel panel = new DoFormatPanel();
        // setupUI is called directly, without walking the panels, and Next is disabled so the
        // first event must be the one that enables it again.
        panel.setupUI(w.ip);
        w.ip.setNextButtonEnabled(false);
        panel.signalEvent("createInstanceDone", 302);
        assertEquals("302", w.var("final_rc"));
        assertTrue(nextEnabled(w));
        // A find_all_fs_done event with 704 still resets final_rc to 0 and closes the cluster
        // summary paragraph.
        panel.signalEvent("find_all_fs_done", 704);
        assertEquals("0", w.var("final_rc"));
        assertTrue(w.var("final_cluster_summary").contains("</p>"));
        // configDone passes a message that the panel shows inside its failure sentence, ended with
        // a period.
        panel.signalEvent("configDone", 499, "no session");
        assertEquals("499", w.var("final_rc"));
        assertTrue(Wizard.waitFor(panel, "no session").contains("The server configuration failed with message: no session."));
    }
}
