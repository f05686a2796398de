/*
 * Drives the configuration and upgrade wizards with the remote OS property set to Windows, against
 * a directory tree under dsm.win.root whose C and E folders receive what the wizard writes to
 * drives C: and E:. Before each test, windowsHost empties that tree and creates a server folder
 * holding three empty DLL files. It also writes a registry file for the local host name and for
 * localhost, creates the instance and disk directories, and clears WinClusterInfo's static state.
 * The registry files and cluster.txt hold tab-separated lines; the tests seed them and read them
 * back to see what the wizard recorded. configure sets up a plain instance that two tests build
 * on, and describeCluster adds a two-node cluster whose only disk, E:, sits in one group.
 */
package com.syrerio.dsm.ConfigWizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.ServerConfig.WinClusterInfo;
import com.syrerio.dsm.UpgradeWizard.DoPreparePanel;
import com.syrerio.dsm.UpgradeWizard.RemoteConnectPanel;
import com.syrerio.dsm.UpgradeWizard.SelectServerPanelWin;
import com.syrerio.dsm.UpgradeWizard.SelectUpgradePanel;
import com.syrerio.dsm.UpgradeWizard.VerifyServerPanel;
import com.syrerio.dsm.Wizard;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs W1 to W7: the configuration wizard on the Windows stand-in, with its failover cluster. */
class WindowsTest {
    /**
     * Read once when the class loads; if dsm.win.root is unset, Paths.get receives null and class
     * initialisation fails.
     */
    private static final Path ROOT = Paths.get(System.getProperty("dsm.win.root"));
    /**
     * Prefix of the keys for the server's path and level and for each instance's entries in the
     * registry files.
     */
    private static final String SERVER_KEY = "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server";
    /**
     * Lower-cased local host name, set in windowsHost; it names this node's registry file and the
     * first node and group owner in cluster.txt.
     */
    private String host;

    /** A Windows host with the server installed, two nodes of the same machine, disk E: shared. */
    @BeforeEach
    void windowsHost() throws Exception {
        System.setProperty("dsm.remote.os", "Windows");
        // Sorting the walk in reverse puts children before their parents, so each directory is
        // already empty when its own delete runs.
        if (Files.exists(ROOT))
            try (Stream<Path> files = Files.walk(ROOT)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        Path bin = ROOT.resolve("C/Program Files/Tivoli/TSM/server");
        Files.createDirectories(bin);
        for (String dll : new String[] { "tsmsvrrscX64.dll", "tsmsvrrscexX64.dll", "dsmdb2pw64.dll" })
            Files.createFile(bin.resolve(dll));
        host = InetAddress.getLocalHost().getHostName().toLowerCase();
        for (String node : new String[] { host, "localhost" })
            Files.write(ROOT.resolve("registry-" + node + ".txt"), List.of(SERVER_KEY + "\\Path\tC:\\Program Files\\Tivoli\\TSM\\server",
                    SERVER_KEY + "\\PTFLevel\t8.1.0.0"));
        // The instance directory is on C while the database, active log and archive log are on E,
        // the disk that describeCluster places in a cluster group.
        for (String dir : new String[] { "C/tsm/inst", "E/tsm/db", "E/tsm/act", "E/tsm/arch" })
            Files.createDirectories(ROOT.resolve(dir));
        // isClusterEnv is reset to null and the private static myInstance is cleared through
        // reflection, so no cluster state from an earlier test carries over.
        WinClusterInfo.isClusterEnv = null;
        Field cluster = WinClusterInfo.class.getDeclaredField("myInstance");
        cluster.setAccessible(true);
        cluster.set(null, null);
    }

    @AfterEach
    void unixHost() {
        // Only the property is cleared; the tree under ROOT stays until the next windowsHost
        // empties it.
        System.clearProperty("dsm.remote.os");
    }

    /**
     * Returns the text after the first tab of the first line in this host's registry file whose
     * key equals name, ignoring case, or null when there is none. Because the tab must follow the
     * key directly, a longer key that merely begins with name is skipped, e.g. ...\Server1\Paths
     * when ...\Server1\Path is asked for.
     */
    private String registry(String name) throws Exception {
        for (String line : Files.readAllLines(ROOT.resolve("registry-" + host + ".txt")))
            if (line.toLowerCase().startsWith(name.toLowerCase() + "\t")) return line.substring(line.indexOf('\t') + 1);
        return null;
    }

    /** W7: an instance named Server1 is configured, registered and its service started. */
    private Wizard configure() throws Exception {
        Wizard w = new Wizard();
        InstUserPanel user = new InstUserPanel();
        w.run(user);
        Wizard.fill(user, "Server1", "DOM\\" + Wizard.USER, "secret");
        w.ip.next();
        assertEquals("OK", w.var("ValidateUser"));
        assertEquals("Server1", w.var("inst_name"));
        // These directories exist under ROOT from windowsHost, so both the instance directory and
        // the logs validate.
        w.directoryPanels("C:\\tsm\\inst", "E:\\tsm\\db", "E:\\tsm\\act", "E:\\tsm\\arch");
        assertEquals("OK", w.var("ValidateInstDir"));
        assertEquals("OK", w.var("ValidateLogs"));
        DoFormatPanel format = new DoFormatPanel();
        w.run(format);
        String out = Wizard.waitFor(format, "Configuration step complete.");
        assertTrue(out.contains("A windows service has been created for this server instance."), out);
        assertEquals("0", w.var("final_rc"));
        return w;
    }

    @Test
    void instanceIsRegisteredAndItsServiceStarted() throws Exception {
        configure();
        assertEquals("C:\\tsm\\inst", registry(SERVER_KEY + "\\Server1\\Path"));
        // The service is started after the format reports completion, so this polls server.db for
        // STARTED up to 50 times at 100 ms, about 5 seconds.
        for (int i = 0; i < 50 && !Files.readString(ROOT.resolve("E/tsm/db/TSMDB1/server.db")).contains("STARTED"); i++) Thread.sleep(100);
        String server = Files.readString(ROOT.resolve("E/tsm/db/TSMDB1/server.db"));
        assertTrue(server.contains("ADMIN ADMIN") && server.contains("STARTED"), server);
        // Only the \State<tab>Running suffix is checked, so the whole file is searched instead of
        // looking up a full key with registry().
        assertTrue(Files.readString(ROOT.resolve("registry-" + host + ".txt")).contains("\\State\tRunning"));
    }

    /** Two nodes of this machine, a group with disk E: and an empty group. */
    private void describeCluster() throws Exception {
        // Tab-separated records: the cluster, two nodes, three groups owned by this host, one
        // Physical Disk resource E: belonging to TSM Group, and one network. Only TSM Group holds
        // a disk.
        Files.write(ROOT.resolve("cluster.txt"), List.of("CLUSTER\tCLUSTER1", "NODE\t" + host + "\t0", "NODE\tlocalhost\t0",
                "GROUP\tTSM Group\t" + host + "\t0", "GROUP\tCluster Group\t" + host + "\t0", "GROUP\tEmpty Group\t" + host + "\t0",
                "RESOURCE\tTSM Group\tDisk E:\tPhysical Disk\t2\tE:", "NETWORK\tPublic"));
        // Reset after the file is written, so the next cluster check reads this cluster.txt
        // instead of an earlier answer.
        WinClusterInfo.isClusterEnv = null;
    }

    /** W2 to W5 and the format of a new instance in the cluster, whose directories must be on its disks. */
    @Test
    void newInstanceIsFormattedInTheCluster() throws Exception {
        describeCluster();
        Wizard w = new Wizard();
        InstUserPanel user = new InstUserPanel();
        w.run(user);
        Wizard.fill(user, "Server1", "DOM\\" + Wizard.USER, "secret");
        w.ip.next();
        // With a cluster described, the user panel routes the new instance into cluster setup.
        assertEquals("YES", w.var("NEW_CLUSTER_ENV"));
        w.run(new WinClusterSelectionPanel());
        w.ip.next();
        WinClusterNodeSelectionPanel nodes = new WinClusterNodeSelectionPanel();
        w.run(nodes);
        // Selects both nodes, indices 0 to 1.
        Wizard.find(nodes, JList.class).get(0).setSelectionInterval(0, 1);
        w.ip.next();
        w.run(new WinClusterGroupSelectionPanel());
        w.ip.next();
        WinClusterNetworkPanel network = new WinClusterNetworkPanel();
        w.run(network);
        Wizard.fill(network, "10.1.1.5", "255.255.255.0", "TSMNET");
        Wizard.find(network, JComboBox.class).get(0).setSelectedIndex(0);
        w.ip.next();
        assertEquals("OK", w.var("ValidateClusterNetInfo"));
        InstDirPanel instDir = new InstDirPanel();
        w.run(instDir);
        Wizard.fill(instDir, "C:\\tsm\\inst");
        w.ip.next();
        // C: is not a resource of any cluster group, so an instance directory there is refused.
        assertEquals("DirectoryNotShared", w.var("ValidateInstDir"));
        // Created before the retry so that the E: instance path exists when it is validated.
        Files.createDirectories(ROOT.resolve("E/tsm/inst"));
        w.directoryPanels("E:\\tsm\\inst", "E:\\tsm\\db", "E:\\tsm\\act", "E:\\tsm\\arch");
        assertEquals("OK", w.var("ValidateInstDir"));
        DoFormatPanel format = new DoFormatPanel();
        w.run(format);
        String out = Wizard.waitFor(format, "Configuration step complete.");
        assertTrue(out.contains("The db2 configuration for automatic failover completed successfully.")
                && out.contains("The automatic failover configuration completed successfully."), out);
        assertEquals("0", w.var("final_rc"));
    }

    /** W2 and W3 report that there is no cluster to pick, or no node in it. */
    @Test
    void emptyClusterIsReported() throws Exception {
        // An empty cluster.txt offers no cluster, so SelectCluster is NoneSelected. A file with
        // only a CLUSTER line then gives a cluster but no NODE lines, so SelectNode is
        // NoneSelected.
        Files.write(ROOT.resolve("cluster.txt"), List.of());
        Wizard w = new Wizard();
        InstUserPanel user = new InstUserPanel();
        w.run(user);
        Wizard.fill(user, "Server1", "DOM\\" + Wizard.USER, "secret");
        w.ip.next();
        w.run(new WinClusterSelectionPanel());
        w.ip.next();
        assertEquals("NoneSelected", w.var("SelectCluster"));
        Files.write(ROOT.resolve("cluster.txt"), List.of("CLUSTER\tCLUSTER1"));
        w.run(new WinClusterSelectionPanel());
        w.ip.next();
        assertEquals("OK", w.var("SelectCluster"));
        w.run(new WinClusterNodeSelectionPanel());
        w.ip.next();
        assertEquals("NoneSelected", w.var("SelectNode"));
    }

    /** W1 to W6: the configured instance is clustered, panel by panel, each after one mistake. */
    @Test
    void existingInstanceIsClustered() throws Exception {
        // configure runs before describeCluster, so the instance already exists when the host
        // gains a cluster.
        configure();
        describeCluster();
        // Built with false so the instance made by configure is kept; the user panel then offers
        // to cluster it, which shows as RECLUSTER_TSM Yes.
        Wizard w = new Wizard(false);
        InstUserPanel user = new InstUserPanel();
        w.run(user);
        Wizard.fill(user, "Server1", "DOM\\" + Wizard.USER, "secret");
        w.ip.next();
        assertEquals("Yes", w.var("RECLUSTER_TSM"));
        WinClusterReclusterCheckPanel recluster = new WinClusterReclusterCheckPanel();
        w.run(recluster);
        // The panel's second text area names the instance that will be clustered.
        assertTrue(Wizard.find(recluster, JTextArea.class).get(1).getText().contains("cluster the Server1 instance."));
        w.ip.next();
        assertEquals("OK", w.var("VALIDATE_RECLUSTER"));
        assertEquals("Yes", w.var("CLUSTER_ONLY"));

        WinClusterSelectionPanel cluster = new WinClusterSelectionPanel();
        w.run(cluster);
        // Index -1 clears the combo selection, so Next reports NoneSelected before index 0 is
        // chosen.
        Wizard.find(cluster, JComboBox.class).get(0).setSelectedIndex(-1);
        w.ip.next();
        assertEquals("NoneSelected", w.var("SelectCluster"));
        Wizard.find(cluster, JComboBox.class).get(0).setSelectedIndex(0);
        w.ip.next();
        assertEquals("OK", w.var("SelectCluster"));

        WinClusterNodeSelectionPanel nodes = new WinClusterNodeSelectionPanel();
        w.run(nodes);
        // Next is pressed once with no node selected, then again with both nodes.
        w.ip.next();
        assertEquals("NoneSelected", w.var("SelectNode"));
        Wizard.find(nodes, JList.class).get(0).setSelectionInterval(0, 1);
        w.ip.next();
        assertEquals("OK", w.var("SelectNode"));

        WinClusterGroupSelectionPanel group = new WinClusterGroupSelectionPanel();
        w.run(group);
        // The group at index 1 has no disk resource and is refused as NoDisk; index 0, TSM Group,
        // is then accepted.
        Wizard.find(group, JComboBox.class).get(0).setSelectedIndex(1);
        w.ip.next();
        assertEquals("NoDisk", w.var("SelectGroup"));
        Wizard.find(group, JComboBox.class).get(0).setSelectedIndex(0);
        w.ip.next();
        assertEquals("OK", w.var("SelectGroup"));

        WinClusterNetworkPanel network = new WinClusterNetworkPanel();
        w.run(network);
        // 10.1.1 has only three parts and is refused as InvalidIP; afterwards only the first field
        // is refilled, and the mask and name stay as entered.
        Wizard.fill(network, "10.1.1", "255.255.255.0", "TSMNET");
        Wizard.find(network, JComboBox.class).get(0).setSelectedIndex(0);
        w.ip.next();
        assertEquals("InvalidIP", w.var("ValidateClusterNetInfo"));
        Wizard.fill(network, "10.1.1.5");
        w.ip.next();
        assertEquals("OK", w.var("ValidateClusterNetInfo"));

        DoWinClusterPanel configure = new DoWinClusterPanel();
        w.run(configure);
        // This panel's output ends with a return-code line, not the format panel's completion
        // text.
        String out = Wizard.waitFor(configure, "completed with return code");
        assertTrue(out.contains("The automatic failover configuration completed successfully."), out);
        assertEquals("0", w.var("final_rc"));
        String clusterFile = Files.readString(ROOT.resolve("cluster.txt"));
        // Clustering adds the server resources to cluster.txt and writes the group name into the
        // registry files of both nodes.
        assertTrue(clusterFile.contains("\tDB2 Server\t") && clusterFile.contains("Server1 Group Server\tTSM Server"), clusterFile);
        assertEquals("TSM Group", registry(SERVER_KEY + "\\Server1\\Cluster\\GroupName"));
        assertTrue(Files.readString(ROOT.resolve("registry-localhost.txt")).contains("Server1\\Cluster\\GroupName\tTSM Group"));

        // Running the recluster check again on the instance that is now clustered reports
        // INUSEINSTANCE.
        w.run(recluster);
        w.ip.next();
        assertEquals("INUSEINSTANCE", w.var("VALIDATE_RECLUSTER"));
    }

    /** U1 and U3 on Windows: the old servers come from the registry, the status file from its path. */
    @Test
    void upgradeFindsTheOldServerInTheRegistry() throws Exception {
        Path old = ROOT.resolve("C/old");
        Files.createDirectories(old);
        Files.write(old.resolve("db1.dsm"), List.of("NODE CLIENT1"));
        Files.write(old.resolve("dsmserv.dsk"), List.of("C:\\old\\db1.dsm"));
        Files.write(old.resolve("dsmserv.opt"), List.of("COMMMETHOD TCPIP"));
        // Appended to the lines from windowsHost: an install path C:\Tivoli, the old SERVER1
        // instance with its directory and options file, and an upgrade tool path.
        Files.write(ROOT.resolve("registry-" + host + ".txt"), List.of("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Path\tC:\\Tivoli",
                SERVER_KEY + "\\SERVER1\\Path\tC:\\old", SERVER_KEY + "\\SERVER1\\Options\\Filename\tC:\\old\\dsmserv.opt",
                "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\UpgradeTool\\Path\tC:\\Tivoli\\upgrade"), StandardOpenOption.APPEND);
        // Dropping the cached upgrade status list makes UpgradeStatusList.getInstance build a new
        // one for this wizard.
        Wizard.forgetUpgradeStatus();
        Wizard w = new Wizard("IsUpgrade=True");
        w.run(new SelectUpgradePanel());
        w.ip.next();
        w.run(new RemoteConnectPanel());
        w.ip.next();
        assertEquals("OK", w.var("RemoteConnect"));
        w.run(new SelectServerPanelWin());
        w.ip.next();
        assertEquals("OK", w.var("SelectServer"));
        // The dsk file is found in C:\old, the directory the registry gives for SERVER1.
        assertEquals("C:\\old\\dsmserv.dsk", w.var("DsmservDskFile"));
        w.run(new VerifyServerPanel());
        w.ip.next();
        DoPreparePanel prepare = new DoPreparePanel();
        w.run(prepare);
        Wizard.waitFor(prepare, "Preparation completed");
        w.ip.next();
        assertEquals("0", w.var("prepare_rc"));
        // Preparation writes its status file under the registry's install path, C:\Tivoli, and
        // records the registry instance key.
        assertTrue(Files.readString(ROOT.resolve("C/Tivoli/supgrade.sts")).contains("<InstanceKey>SERVER1</InstanceKey>"));

        Wizard.forgetUpgradeStatus();
        // A second run with false: the select panel comes up with SERVER1 already chosen from the
        // status file and leads to the same dsk file.
        w = new Wizard(false, "IsUpgrade=True");
        SelectUpgradePanel select = new SelectUpgradePanel();
        w.run(select);
        assertEquals("SERVER1", Wizard.find(select, JComboBox.class).get(0).getSelectedItem());
        w.ip.next();
        assertEquals("C:\\old\\dsmserv.dsk", w.var("DsmservDskFile"));
    }
}
