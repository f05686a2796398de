// Stand-in for the remote-access library's session to a Windows host. Windows can't be had here: a
// drive path such as C:\dir lives under the folder the setting dsm.win.root names (C:\dir is
// <root>/C/dir), the registry is kept in the file that dsm.win.registry names, and commands run
// through /bin/sh with the stand-ins of stubs/bin (cmd, cluster, ...) on PATH. The user may be
// given as DOMAIN\account: the account must exist here.
package com.ibm.tivoli.remoteaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class WindowsProtocol extends RemoteAccess {
    private static final String ROOT = System.getProperty("dsm.win.root", System.getProperty("java.io.tmpdir") + "/dsm-windows");
    private static final String REGISTRY = System.getProperty("dsm.win.registry", ROOT + "/registry.properties");
    private final Map<String, String> env = new HashMap<String, String>();
    private int timeout = 0;

    public WindowsProtocol(String username, char[] password, String hostname) {
        super(username, hostname, OSResourceType.Windows);
        env.put("SystemRoot", "C:\\Windows");
    }

    @Override
    protected String localUser() {
        String user = super.localUser();
        return user.substring(user.lastIndexOf('\\') + 1);
    }

    /** The folder on this machine that stands for a Windows path. */
    public static String localPath(String winPath) {
        if (winPath.length() > 1 && winPath.charAt(1) == ':')
            return ROOT + "/" + Character.toUpperCase(winPath.charAt(0)) + winPath.substring(2).replace('\\', '/');
        return winPath.replace('\\', '/');
    }

    @Override
    protected File file(String path) {
        return super.file(localPath(path));
    }

    @Override
    public void beginSession() throws ConnectException, RemoteAccessAuthException {
        super.beginSession();
        new File(ROOT + "/C/Windows/cluster").mkdirs();
    }

    public ProgramOutput run(String cmd, String dir, int timeoutMs, boolean b1, boolean b2) throws ConnectException {
        return runIn(cmd, dir == null ? getCurrentDirectory() : localPath(dir), timeoutMs == 0 ? timeout : timeoutMs);
    }

    @Override
    public ProgramOutput run(String cmd, int timeoutMs) throws ConnectException {
        return runIn(cmd, getCurrentDirectory(), timeoutMs);
    }

    @Override
    protected ProgramOutput runIn(String cmd, String dir, int timeoutMs) throws ConnectException {
        StringBuilder exports = new StringBuilder("export DSM_WIN_ROOT=" + quote(ROOT) + " DSM_WIN_REGISTRY=" + quote(REGISTRY) + ";");
        for (Map.Entry<String, String> e : env.entrySet())
            exports.append(" export ").append(e.getKey()).append('=').append(quote(e.getValue())).append(';');
        return super.runIn(exports + " " + cmd.replace("\\", "\\\\"), dir, timeoutMs);
    }

    public void setTimeout(int ms) { timeout = ms; }
    public void setEnv(String name, String value) { env.put(name, value); }
    public String getEnvValue(String name) { return env.get(name); }
    public String getEnvValueUser(String name) { return env.get(name); }
    public String getTempDir() { return "C:\\Windows\\Temp"; }

    public void mkDirs(String path) throws IOException {
        File f = file(path);
        if (!f.isDirectory() && !f.mkdirs()) throw new IOException("Cannot create " + path);
    }

    // The registry: one entry a value, "KEY\NAME=data"; a key that holds no value yet is kept as "KEY\".
    private static synchronized Properties registry() throws ConnectException {
        Properties p = new Properties();
        File f = new File(REGISTRY);
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new ConnectException("Cannot read the registry: " + e.getMessage());
            }
        }
        return p;
    }

    private static synchronized void save(Properties p) throws ConnectException {
        File f = new File(REGISTRY);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            p.store(out, "Windows registry stand-in");
        } catch (IOException e) {
            throw new ConnectException("Cannot write the registry: " + e.getMessage());
        }
    }

    public String getRegistryKeyString(String key) throws ConnectException {
        String value = registry().getProperty(key);
        if (value == null) throw new ConnectException("CTGRI0012E The registry value " + key + " does not exist.");
        return value;
    }

    public byte[] getRegistryKeyBin(String key) throws ConnectException {
        String value = getRegistryKeyString(key);
        byte[] b = new byte[value.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public boolean registryKeyExists(String key) throws ConnectException {
        for (String name : registry().stringPropertyNames())
            if (name.equals(key) || name.startsWith(key + "\\")) return true;
        return false;
    }

    public String[] listRegistrySubkeys(String key) throws ConnectException {
        TreeSet<String> subkeys = new TreeSet<String>();
        String prefix = key.endsWith("\\") ? key : key + "\\";
        for (String name : registry().stringPropertyNames())
            if (name.startsWith(prefix) && name.indexOf('\\', prefix.length()) > 0)
                subkeys.add(name.substring(prefix.length(), name.indexOf('\\', prefix.length())));
        return new ArrayList<String>(subkeys).toArray(new String[0]);
    }

    public void createRegistryKey(String key) throws ConnectException {
        Properties p = registry();
        if (!registryKeyExists(key)) p.setProperty(key + "\\", "");
        save(p);
    }

    public void setRegistryValue(String key, String data, RegistryValueType type) throws ConnectException {
        Properties p = registry();
        p.setProperty(key, data);
        save(p);
    }

    public void setRegistryValue(String key, byte[] data) throws ConnectException {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02x", b));
        setRegistryValue(key, hex.toString(), RegistryValueType.BINARY);
    }
}
