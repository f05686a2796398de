package com.syrerio.dsm;

import com.syrerio.dsm.ConfigWizard.AdminPanel;
import com.syrerio.dsm.ConfigWizard.CheckRoot;
import com.syrerio.dsm.ConfigWizard.DbDirPanel;
import com.syrerio.dsm.ConfigWizard.InstDirPanel;
import com.syrerio.dsm.ConfigWizard.InstUserPanel;
import com.syrerio.dsm.ConfigWizard.LogDirPanel;
import com.syrerio.dsm.ConfigWizard.ServerCommPanel;
import com.syrerio.dsm.ConfigWizard.TSMRadioButton;
import com.syrerio.dsm.UpgradeWizard.UpgradeStatusList;
import com.zerog.ia.api.pub.Installer;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextArea;
import javax.swing.JTextField;

/** Drives the wizards through the installer stand-in as a user would, for the tests. */
public class Wizard {
    /** The Linux user that the tests use as the instance owner (.ci/run makes it). */
    public static final String USER = "tsminst1";

    public final Installer ip;

    /** Starts a wizard with CheckRoot and the given NAME=value variables, on a host without instances. */
    public Wizard(String... vars) {
        this(true, vars);
    }

    /** Starts a wizard with CheckRoot; newHost: on a host without instances. */
    public Wizard(boolean newHost, String... vars) {
        try {
            if (newHost)
                new ProcessBuilder("sh", "-c", "rm -rf ~" + USER + "/sqllib \"${DSM_STATE:-/var/tmp/dsm-standin}\"/db2instances").start().waitFor();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        Map<String, String> map = new LinkedHashMap<String, String>();
        // Put first, so an IsUpgrade=... among vars replaces it.
        map.put("IsUpgrade", "False");
        // Splits at the first '=' ("A=b=c" sets A to "b=c"), and a later duplicate name wins. An
        // entry without '=' throws StringIndexOutOfBoundsException.
        for (String v : vars) map.put(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
        ip = new Installer(map);
        run(new CheckRoot());
    }

    /** Runs actions and shows the first panel among the steps. */
    public void run(Object... steps) {
        // The steps go after any already run, and actions run until the first panel, which is
        // shown.
        ip.start(Arrays.asList(steps));
    }

    public String var(String name) {
        // An unset variable gives "", never null.
        return ip.substitute("$" + name + "$");
    }

    /** The components of a type inside a container, in the order they are laid out. */
    public static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            // Depth first: a matching container comes before its own contents, and those come
            // before its later siblings.
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }

    /** Types the values into the text and password fields of a panel, in order. */
    public static void fill(Container panel, String... values) {
        List<JTextField> fields = find(panel, JTextField.class);
        // Password fields count too, being JTextFields. More values than fields throws; fewer
        // leaves the rest as they are.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }

    /** Forgets the upgrade status list read before, as a new run of the wizard does. */
    public static void forgetUpgradeStatus() throws ReflectiveOperationException {
        Field list = UpgradeStatusList.class.getDeclaredField("_myInstance");
        list.setAccessible(true);
        // Clears the static field, so the next use builds the list again.
        list.set(null, null);
    }

    /** Walks the panels that make a new instance, from the instance user to the administrator. */
    public void instancePanels(String inst, String db, String act, String arch) {
        InstUserPanel user = new InstUserPanel();
        run(user);
        fill(user, USER, "secret");
        ip.next();
        directoryPanels(inst, db, act, arch);
    }

    /** Walks the panels from the instance directory to the administrator. */
    public void directoryPanels(String inst, String db, String act, String arch) {
        InstDirPanel instDir = new InstDirPanel();
        run(instDir);
        fill(instDir, inst);
        ip.next();
        DbDirPanel dbDir = new DbDirPanel();
        run(dbDir);
        // Index 1 is the second button and the second area in layout order.
        find(dbDir, TSMRadioButton.class).get(1).setSelected(true);
        find(dbDir, JTextArea.class).get(1).setText(db);
        ip.next();
        LogDirPanel logs = new LogDirPanel();
        run(logs);
        fill(logs, "2", act, arch);
        ip.next();
        run(new ServerCommPanel());
        ip.next();
        AdminPanel admin = new AdminPanel();
        run(admin);
        fill(admin, "admin", "passw0rd", "passw0rd");
        ip.next();
    }

    /** Waits until the output box (the second text area) of a panel holds the text, and returns it. */
    public static String waitFor(Container panel, String text) throws InterruptedException {
        JTextArea output = find(panel, JTextArea.class).get(1);
        // At most 300 polls 100 ms apart, about 30 s. The text is returned even when it never
        // came, so callers must check it.
        for (int i = 0; i < 300 && !output.getText().contains(text); i++) Thread.sleep(100);
        return output.getText();
    }

    /** A new empty directory that the instance user owns. */
    public static String userDir(String name) throws IOException, InterruptedException {
        Path base = Paths.get("/tmp/dsmtest");
        Files.createDirectories(base);
        Path dir = Files.createTempDirectory(base, name);
        // createTempDirectory leaves the directory owner-only on POSIX, so both it and the base
        // are opened to the instance user.
        new ProcessBuilder("chmod", "755", base.toString(), dir.toString()).start().waitFor();
        new ProcessBuilder("chown", USER, dir.toString()).start().waitFor();
        return dir.toString();
    }
}
