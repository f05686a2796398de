// Stand-in for the remote-access library's session to a Windows host. Windows can't be had here: a
// drive path such as C:\dir lives under the folder the setting dsm.win.root names (C:\dir is
// <root>/C/dir), each host's registry is kept in the file <root>/registry-HOST.txt (a line
// "KEY<TAB>VALUE" a value, names compared without regard to case), and commands run through the
// cmd stand-in of stubs/bin (with cluster, cscript, ... on PATH), as this process: Windows has no
// su. The user may be given as DOMAIN\account: the account must exist here (it is checked at
// sign-in); its profile is C:\Users\account.
package com.ibm.tivoli.remoteaccess;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class WindowsProtocol extends RemoteAccess {
    private static final String ROOT = System.getProperty("dsm.win.root", System.getProperty("java.io.tmpdir") + "/dsm-windows");
    private final String registry;
    private final Map<String, String> env = new HashMap<String, String>();
    private int timeout = 0;

    public WindowsProtocol(String username, char[] password, String hostname) {
        super(username, hostname, OSResourceType.Windows);
        registry = ROOT + "/registry-" + (hostname == null ? "localhost" : hostname.toLowerCase()) + ".txt";
        env.put("SystemRoot", "C:\\Windows");
        env.put("USERPROFILE", "C:\\Users\\" + localUser());
    }

    @Override
    protected String localUser() {
        String user = super.localUser();
        return user.substring(user.lastIndexOf('\\') + 1);
    }

    @Override
    protected boolean runsAsOther() {
        return false;
    }

    /** The file of this machine that a Windows path names. */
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
        try {
            mkDirs(env.get("USERPROFILE"));
            setCurrentDirectory(env.get("USERPROFILE"));
        } catch (IOException e) {
            throw new ConnectException("Cannot make the user profile: " + e.getMessage());
        }
    }

    public ProgramOutput run(String cmd, String dir, int timeoutMs, boolean b1, boolean b2) throws ConnectException {
        return runIn(cmd, dir == null ? getCurrentDirectory() : localPath(dir), timeoutMs == 0 ? timeout : timeoutMs);
    }

    @Override
    protected ProgramOutput runIn(String cmd, String dir, int timeoutMs) throws ConnectException {
        StringBuilder exports = new StringBuilder("export DSM_WIN_ROOT=" + quote(ROOT) + " DSM_WIN_REGISTRY=" + quote(registry) + ";");
        for (Map.Entry<String, String> e : env.entrySet())
            exports.append(" export ").append(e.getKey()).append('=').append(quote(e.getValue())).append(';');
        return super.runIn(exports + " cmd /c " + quote(cmd), dir, timeoutMs);
    }

    public void setTimeout(int ms) { timeout = ms; }
    public void setEnv(String name, String value) { env.put(name, value); }
    public String getEnvValue(String name) { return env.get(name); }

    /** A variable of the user's own environment (set with SETX), null when unset. */
    public String getEnvValueUser(String name) throws ConnectException {
        return registry().get(find("Environment\\" + name));
    }

    public String getTempDir() { return "C:\\Windows\\Temp"; }

    public void mkDirs(String path) throws IOException {
        File f = file(path);
        if (!f.isDirectory() && !f.mkdirs()) throw new IOException("Cannot create " + path);
    }

    private synchronized Map<String, String> registry() throws ConnectException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        try {
            if (new File(registry).exists())
                for (String line : Files.readAllLines(Paths.get(registry)))
                    if (line.contains("\t")) values.put(line.substring(0, line.indexOf('\t')), line.substring(line.indexOf('\t') + 1));
        } catch (IOException e) {
            throw new ConnectException("Cannot read the registry: " + e.getMessage());
        }
        return values;
    }

    /** The registry's own spelling of a name, or the name itself when it holds none. */
    private String find(String name) throws ConnectException {
        for (String key : registry().keySet())
            if (key.equalsIgnoreCase(name)) return key;
        return name;
    }

    private synchronized void save(String name, String value) throws ConnectException {
        Map<String, String> values = registry();
        values.remove(find(name));
        values.put(name, value);
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, String> e : values.entrySet()) lines.add(e.getKey() + "\t" + e.getValue());
        try {
            Files.createDirectories(Paths.get(registry).getParent());
            Files.write(Paths.get(registry), lines);
        } catch (IOException e) {
            throw new ConnectException("Cannot write the registry: " + e.getMessage());
        }
    }

    public String getRegistryKeyString(String key) throws ConnectException {
        String value = registry().get(find(key));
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
        String prefix = (key.endsWith("\\") ? key : key + "\\").toLowerCase();
        for (String name : registry().keySet())
            if (name.toLowerCase().startsWith(prefix)) return true;
        return false;
    }

    public String[] listRegistrySubkeys(String key) throws ConnectException {
        TreeSet<String> subkeys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        String prefix = key.endsWith("\\") ? key : key + "\\";
        for (String name : registry().keySet())
            if (name.toLowerCase().startsWith(prefix.toLowerCase()) && name.indexOf('\\', prefix.length()) > 0)
                subkeys.add(name.substring(prefix.length(), name.indexOf('\\', prefix.length())));
        return subkeys.toArray(new String[0]);
    }

    public void createRegistryKey(String key) throws ConnectException {
        if (!registryKeyExists(key)) save(key.endsWith("\\") ? key : key + "\\", "");
    }

    public void setRegistryValue(String key, String data, RegistryValueType type) throws ConnectException {
        save(key, data);
    }

    public void setRegistryValue(String key, byte[] data) throws ConnectException {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02x", b));
        save(key, hex.toString());
    }
}
