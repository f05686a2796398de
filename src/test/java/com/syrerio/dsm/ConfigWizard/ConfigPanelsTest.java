/*
 * Drives the configuration panels in the order the wizard shows them, through a Wizard test helper
 * that runs each panel, fills its fields and presses Next. Each test first validates the instance
 * user and makes fresh directories, then repeats only the earlier panels it needs, because later
 * checks read state those panels left in the ServerDB singleton. Validation results are read back
 * as wizard variables. Each check feeds bad input first, then good input on the same panel, to
 * show a rejected value does not stick.
 */
package com.syrerio.dsm.ConfigWizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.ServerConfig.EncryptPW;
import com.syrerio.dsm.ServerConfig.OptionsFile;
import com.syrerio.dsm.ServerConfig.ServerDB;
import com.syrerio.dsm.Wizard;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs C2 to C7: the configuration panels, each after the ones before it. */
class ConfigPanelsTest {
    /**
     * Rebuilt before every test, so no test depends on another's panel state.
     */
    private Wizard w;
    /**
     * Each directory comes from its own userDir call, so db1 and db2 are separate directories even
     * with the same prefix.
     */
    private String inst, db1, db2, active, archive;

    @BeforeEach
    void connect() throws Exception {
        w = new Wizard();
        InstUserPanel user = new InstUserPanel();
        w.run(user);
        Wizard.fill(user, Wizard.USER, "secret");
        w.ip.next();
        inst = Wizard.userDir("inst");
        db1 = Wizard.userDir("db");
        db2 = Wizard.userDir("db");
        active = Wizard.userDir("act");
        archive = Wizard.userDir("arch");
    }

    /**
     * Runs InstDirPanel with a single directory, which also selects the options file later panels
     * write to.
     */
    private void instDir(String dir) {
        InstDirPanel panel = new InstDirPanel();
        w.run(panel);
        Wizard.fill(panel, dir);
        w.ip.next();
    }

    private void dbDirs(String dirs) {
        DbDirPanel panel = new DbDirPanel();
        w.run(panel);
        // Selects the second radio button and types into the second text area, one directory per
        // line.
        Wizard.find(panel, TSMRadioButton.class).get(1).setSelected(true);
        JTextArea area = Wizard.find(panel, JTextArea.class).get(1);
        area.setText(dirs);
        w.ip.next();
    }

    private void logDirs(String act, String arch) {
        LogDirPanel panel = new LogDirPanel();
        w.run(panel);
        Wizard.fill(panel, "2", act, arch);
        w.ip.next();
    }

    @Test
    void instanceDirectoryLoadsItsOptionsFile() {
        instDir(inst + "/missing");
        assertEquals("NotFound", w.var("ValidateInstDir"));
        instDir(inst);
        assertEquals("OK", w.var("ValidateInstDir"));
        assertEquals(inst, w.var("inst_dir"));
        assertEquals(inst + "/dsmserv.opt", ServerDB.getInstance().getOptionsFile().getFilename());
        // Before ServerCommPanel runs, the loaded options file reports -1 for its TCP port.
        assertEquals(-1, ServerDB.getInstance().getOptionsFile().getTcpPort());
    }

    @Test
    void databaseDirectoriesAreChecked() throws Exception {
        instDir(inst);
        // The same directory listed twice is rejected before any emptiness check.
        dbDirs(db1 + "\n" + db1);
        assertEquals("DuplicateDir", w.var("ValidateDbDirs"));
        // A stray file in db2 makes it non-empty, and ValidateDbDirs_dir names that directory
        // rather than the first one in the list.
        Files.createFile(Paths.get(db2, "leftover"));
        dbDirs(db1 + "\n" + db2);
        assertEquals("NotEmpty", w.var("ValidateDbDirs"));
        assertEquals(db2, w.var("ValidateDbDirs_dir"));
        dbDirs(db1);
        assertEquals("OK", w.var("ValidateDbDirs"));
    }

    @Test
    void logDirectoriesAreChecked() {
        instDir(inst);
        dbDirs(db1);
        logDirs("", archive);
        assertEquals("ActiveMissing", w.var("ValidateLogs"));
        // Reusing a database directory as the active log is also reported as DuplicateDir, so log
        // directories are checked against the database list.
        logDirs(db1, archive);
        assertEquals("DuplicateDir", w.var("ValidateLogs"));
        logDirs(active, archive);
        assertEquals("OK", w.var("ValidateLogs"));
        // With a log size of 1 << 30 bytes (1073741824), a direct validateLogDirs(true) call
        // returns code 203.
        ServerDB.getInstance().setLogSize(1L << 30);
        assertEquals(203, ServerDB.getInstance().validateLogDirs(true));
    }

    @Test
    void portsGoToTheOptionsFileAndSummary() {
        instDir(inst);
        dbDirs(db1);
        logDirs(active, archive);
        ServerCommPanel panel = new ServerCommPanel();
        w.run(panel);
        // A single port of 80 is rejected as BadPort, and the panel stays on screen so it can be
        // filled again.
        Wizard.fill(panel, "80");
        w.ip.next();
        assertEquals("BadPort", w.var("ValidateServerComm"));
        Wizard.fill(panel, "1600", "1601");
        w.ip.next();
        assertEquals("OK", w.var("ValidateServerComm"));
        OptionsFile opt = ServerDB.getInstance().getOptionsFile();
        assertEquals(1600, opt.getTcpPort());
        assertEquals(1601, opt.getTcpAdminPort());
        String summary = w.var("summary_html");
        // Passing the summary as the failure message shows the full HTML when a part is missing.
        assertTrue(summary.contains("Database directories:") && summary.contains(db1) && summary.contains(active), summary);
    }

    @Test
    void administratorIsKeptEncrypted() {
        instDir(inst);
        AdminPanel panel = new AdminPanel();
        w.run(panel);
        Wizard.fill(panel, "admin", "password", "password");
        // next returns false while validation fails; here the password has no digit.
        assertFalse(w.ip.next());
        assertEquals("PwMissingNumeral", w.var("ValidateAdmin"));
        Wizard.fill(panel, "admin", "passw0rd", "passw0rd");
        assertTrue(w.ip.next());
        assertEquals("OK", w.var("ValidateAdmin"));
        // The admin name is stored upper-cased.
        assertEquals("ADMIN", ServerDB.getInstance().getServerConfig().getAdminName());
        // The encrypted form of this name and password pair is 16 characters long.
        assertEquals(16, EncryptPW.encrypt("admin", "passw0rd").length());
    }
}
