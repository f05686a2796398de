/*
 * Runs the upgrade wizard end to end on an old server made of plain files: a dsk file listing a
 * log volume and a database volume, an options file, and a devconfig with a FILE device class.
 * oldServer writes these files, records an upgrade package in the rpmdb file under DSM_STATE,
 * deletes the status file and starts a wizard. restart starts another wizard with the cached
 * status list dropped, so a later run sees only what the status file saved. prepare, newInstance
 * and continueAt chain the panels in the order the wizard needs, and status reads the phase of the
 * current entry.
 */
package com.syrerio.dsm.UpgradeWizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.ConfigWizard.DoFormatPanel;
import com.syrerio.dsm.ConfigWizard.InstUserPanel;
import com.syrerio.dsm.ConfigWizard.TSMRadioButton;
import com.syrerio.dsm.Wizard;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JPasswordField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs U1 to U13: the upgrade of an old server's database into a new instance. */
class UpgradeWizardTest {
    /**
     * Current wizard; restart replaces it, and every helper acts on it.
     */
    private Wizard w;
    /**
     * Directory of the old server's files; paths under it are written into the dsk and devconfig
     * files.
     */
    private String old;

    /** Makes the old server's files and starts the upgrade wizard anew. */
    @BeforeEach
    void oldServer() throws Exception {
        Files.deleteIfExists(Paths.get("/etc/tivoli/tsm_upgrade_status"));
        old = Wizard.userDir("old");
        Path dir = Paths.get(old);
        Files.createDirectories(dir.resolve("vols"));
        Files.write(dir.resolve("db1.dsm"), List.of("NODE CLIENT1 DOMAIN=STANDARD", "ADMIN OLDADMIN 0123abcd"));
        Files.write(dir.resolve("log1.dsm"), List.of("# recovery log"));
        Files.write(dir.resolve("dsmserv.dsk"), List.of("# volumes", old + "/log1.dsm", old + "/db1.dsm"));
        Files.write(dir.resolve("dsmserv.opt"), List.of("COMMMETHOD TCPIP", "TCPPORT 1500", "DEVCONFIG devconf.dat"));
        // The FILE device class points at old/vols, where extraction later writes 00000001.BFS.
        Files.write(dir.resolve("devconf.dat"), List.of("DEFINE DEVCLASS FILEDEV DEVTYPE=FILE DIRECTORY=" + old + "/vols MAXCAPACITY=2G"));
        Path rpmdb = Paths.get(System.getenv("DSM_STATE"), "rpmdb");
        Files.createDirectories(rpmdb.getParent());
        // This package line lets the local connect check pass; panelsReportMistakes deletes it to
        // get UpgradeUtilityNotInstalled.
        Files.write(rpmdb, List.of("TIVsm-upgrade-5.5.0-0"));
        restart(true);
    }

    /** Starts the wizard again, as a user does to continue an upgrade; newHost: without instances. */
    private void restart(boolean newHost) throws Exception {
        Wizard.forgetUpgradeStatus();
        w = new Wizard(newHost, "IsUpgrade=True");
    }

    /** U1, U2 and U5 of a run that continues the upgrade at the phase that SelectPhasePanel selects. */
    private void continueAt(String phase) throws Exception {
        next(new SelectUpgradePanel(), null);
        // The dsk file comes from the saved status entry without SelectServerPanel being shown.
        assertEquals(old + "/dsmserv.dsk", w.var("DsmservDskFile"));
        next(new RemoteConnectPanel(), null);
        next(new SelectPhasePanel(), null);
        assertEquals(phase, w.var("NextPhase"));
    }

    /** Shows a panel and presses Next, once the output text shows when one is given. */
    private void next(Container panel, String waitFor) throws Exception {
        w.run(panel);
        // Next is pressed only after the given text appears, so a panel's background work finishes
        // first.
        if (waitFor != null) Wizard.waitFor(panel, waitFor);
        w.ip.next();
    }

    /** U1 to U7: begins an upgrade of the old server, prepares it and selects the method. */
    private void prepare(boolean network) throws Exception {
        next(new SelectUpgradePanel(), null);
        next(new RemoteConnectPanel(), null);
        assertEquals("OK", w.var("RemoteConnect"));
        SelectServerPanel server = new SelectServerPanel();
        w.run(server);
        // Paths of the dsk file and the options file, in that order.
        Wizard.fill(server, old + "/dsmserv.dsk", old + "/dsmserv.opt");
        w.ip.next();
        assertEquals("OK", w.var("SelectServer"));
        next(new VerifyServerPanel(), null);
        next(new SelectPhasePanel(), null);
        assertEquals("Prepare", w.var("NextPhase"));
        next(new DoPreparePanel(), "Preparation completed");
        assertEquals("0", w.var("prepare_rc"));
        next(new UpgradeMethodIntroPanel(), null);
        SelectUpgradeMethodPanel method = new SelectUpgradeMethodPanel();
        w.run(method);
        // Button 0 selects the media method and button 1 the network method, as the UpgradeMethod
        // checks in the tests show.
        Wizard.find(method, TSMRadioButton.class).get(network ? 1 : 0).setSelected(true);
        w.ip.next();
    }

    /** The new instance's panels, CopyFiles and the format; returns the database directory. */
    private String newInstance() throws Exception {
        String db = Wizard.userDir("db"), inst = Wizard.userDir("inst");
        w.instancePanels(inst, db, Wizard.userDir("act"), Wizard.userDir("arch"));
        DoFormatPanel format = new DoFormatPanel();
        w.run(new CopyFiles(), format);
        Wizard.waitFor(format, "Format completed");
        assertEquals("0", w.var("format_rc"));
        List<String> opt = Files.readAllLines(Paths.get(inst, "dsmserv.opt"));
        // The instance's options file must end up with the old DEVCONFIG commented out and a
        // DEVCONFIG devconfig.upg line added.
        assertTrue(opt.contains("* DEVCONFIG devconf.dat") && opt.contains("DEVCONFIG devconfig.upg"), opt.toString());
        return db;
    }

    private static int status() {
        // Status of the entry the list currently points at, e.g. STATUS_EXTRACT_COMPLETED after
        // extraction.
        return UpgradeStatusList.getInstance().getCurrent().getStatus();
    }

    /** The media upgrade, one phase a run: its load continues at the Load phase. */
    @Test
    void mediaUpgradeLoadsTheOldDatabase() throws Exception {
        prepare(false);
        assertEquals("Media", w.var("UpgradeMethod"));
        next(new SpecifyMediaPanel(), null);
        // Next is pressed without choosing, and FILEDEV, the only device class in the devconfig,
        // is taken.
        assertEquals("FILEDEV", w.var("SpecifyMedia_dc"));
        next(new DoExtractPanel(), "Extraction completed");
        assertEquals("0", w.var("extract_rc"));
        assertTrue(Files.exists(Paths.get(old, "vols", "00000001.BFS")));
        assertEquals(UpgradeStatus.STATUS_EXTRACT_COMPLETED, status());

        // The next run is on a host without instances and continues at ConfigInstance from the
        // saved status.
        restart(true);
        continueAt("ConfigInstance");
        String db = newInstance();
        w.run(new MarkInstanceCreated());

        // false keeps the instance just made, and this run continues at Load.
        restart(false);
        continueAt("Load");
        InstUserPanel user = new InstUserPanel();
        w.run(user);
        // Only the password field is set before Next.
        Wizard.find(user, JPasswordField.class).get(0).setText("secret");
        w.ip.next();
        assertEquals("OK", w.var("ValidateUser"));
        DoInsertPanel insert = new DoInsertPanel();
        // The manifest is validated before the load panel runs.
        w.run(new ValidateManifest(), insert);
        Wizard.waitFor(insert, "The load completed");
        assertEquals("0", w.var("target_load_rc"));
        String loaded = Files.readString(Paths.get(db, "TSMDB1", "server.db"));
        // The loaded database holds the same text that oldServer wrote to db1.dsm.
        assertTrue(loaded.contains("NODE CLIENT1 DOMAIN=STANDARD") && loaded.contains("ADMIN OLDADMIN 0123abcd"), loaded);
        assertEquals(UpgradeStatus.STATUS_LOAD_COMPLETED, status());
    }

    @Test
    void networkUpgradeLoadsTheOldDatabase() throws Exception {
        prepare(true);
        assertEquals("Network", w.var("UpgradeMethod"));
        String db = newInstance();
        DoInsertPanel insert = new DoInsertPanel();
        // The status is already CONFIG_INSTANCE_COMPLETED before the load output is awaited.
        w.run(new MarkInstanceCreated(), insert);
        assertEquals(UpgradeStatus.STATUS_CONFIG_INSTANCE_COMPLETED, status());
        Wizard.waitFor(insert, "The load completed");
        assertEquals("0", w.var("target_load_rc"));
        // A network load sets a return code for both the source and the target, and each must be
        // 0.
        assertEquals("0", w.var("source_load_rc"));
        assertTrue(Files.readString(Paths.get(db, "TSMDB1", "server.db")).contains("NODE CLIENT1 DOMAIN=STANDARD"));
        assertEquals(UpgradeStatus.STATUS_LOAD_COMPLETED, status());
    }

    @Test
    void panelsReportMistakes() throws Exception {
        RemoteConnectPanel remote = new RemoteConnectPanel();
        w.run(remote);
        // Button 1 with a host in the reserved .invalid domain, which never resolves, gives
        // CantConnect. Button 0 then fails with UpgradeUtilityNotInstalled because the rpmdb file
        // was deleted just before.
        Wizard.find(remote, TSMRadioButton.class).get(1).setSelected(true);
        Wizard.fill(remote, "no-such-host.invalid", "root", "pw");
        w.ip.next();
        assertEquals("CantConnect", w.var("RemoteConnect"));
        Files.delete(Paths.get(System.getenv("DSM_STATE"), "rpmdb"));
        Wizard.find(remote, TSMRadioButton.class).get(0).setSelected(true);
        w.ip.next();
        assertEquals("UpgradeUtilityNotInstalled", w.var("RemoteConnect"));

        SelectServerPanel server = new SelectServerPanel();
        w.run(server);
        // A dsk file that doesn't exist gives DskError; the real one is then accepted.
        Wizard.fill(server, old + "/missing.dsk", old + "/dsmserv.opt");
        w.ip.next();
        assertEquals("DskError", w.var("SelectServer"));
        Wizard.fill(server, old + "/dsmserv.dsk", old + "/dsmserv.opt");
        w.ip.next();
        next(new VerifyServerPanel(), null);
        SpecifyMediaPanel media = new SpecifyMediaPanel();
        w.run(media);
        // Choosing the second option without listing any volume gives NoVolsSpecified.
        Wizard.find(media, TSMRadioButton.class).get(1).setSelected(true);
        w.ip.next();
        assertEquals("NoVolsSpecified", w.var("SpecifyMedia"));

        w.instancePanels(Wizard.userDir("inst"), Wizard.userDir("db"), Wizard.userDir("act"), Wizard.userDir("arch"));
        // No prepare or extract ran here, so the entry gets its instance directory and device type
        // directly; ValidateManifest then looks for ExtracT.mft in inst_dir.
        UpgradeStatus us = UpgradeStatusList.getInstance().getCurrent();
        us.setInstanceDir(w.var("inst_dir"));
        us.setDeviceType("FILE");
        Files.write(Paths.get(w.var("inst_dir"), "ExtracT.mft"), List.of("DEVTYPE FILE", "VOLUME " + old + "/vols/gone.BFS"));
        ValidateManifest validate = new ValidateManifest();
        w.run(validate);
        assertTrue(Wizard.waitFor(validate, "gone.BFS").contains("These volumes of the manifest cannot be found:"));
        // Next returns false, so the wizard stays on this panel while a manifest volume is
        // missing.
        assertEquals(false, w.ip.next());
    }
}
