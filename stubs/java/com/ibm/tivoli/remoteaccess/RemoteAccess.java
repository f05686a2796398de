// Stand-in for the remote-access library's session to a target host (the library can't be had
// here). It reaches this machine only: any other host gets a ConnectException. The user must exist
// here, and only a process running as root signs in as another user; the password is not checked
// (sign-in is a plain stand-in). Commands run through /bin/sh in the session's current directory,
// as the session's user when this process runs as root.
package com.ibm.tivoli.remoteaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public abstract class RemoteAccess {
    protected final String username;
    protected final String hostname;
    private boolean inSession = false;
    private String currentDirectory;
    private final OperatingSystem os;

    protected RemoteAccess(String username, String hostname, OSResourceType type) {
        this.username = username;
        this.hostname = hostname;
        this.os = new OperatingSystem(type);
    }

    /** True when the host names this machine (none, localhost, a loopback address, its own name). */
    public static boolean isLocalHost(String host) {
        if (host == null || host.isEmpty() || host.equalsIgnoreCase("localhost")) return true;
        try {
            InetAddress local = InetAddress.getLocalHost();
            return InetAddress.getByName(host).isLoopbackAddress() || host.equalsIgnoreCase(local.getHostName())
                    || host.equalsIgnoreCase(local.getCanonicalHostName());
        } catch (IOException e) {
            return false;
        }
    }

    public void beginSession() throws ConnectException, RemoteAccessAuthException {
        if (!isLocalHost(hostname)) throw new ConnectException("Host " + hostname + " cannot be reached");
        String home = homeOf(localUser());
        if (home == null) throw new RemoteAccessAuthException("User " + username + " is not known on " + hostname);
        String self = System.getProperty("user.name");
        if (!self.equals("root") && !self.equals(localUser()))
            throw new RemoteAccessAuthException("Only root can sign in as " + localUser() + " here");
        if (currentDirectory == null) currentDirectory = home;
        inSession = true;
    }

    public void endSession() { inSession = false; }
    public boolean inSession() { return inSession; }
    public String getHostname() { return hostname; }
    public String getUsername() { return username; }
    public OperatingSystem getOS() throws ConnectException { return os; }
    public String getLineSeparator() { return os.getSeparator() == '\\' ? "\r\n" : "\n"; }

    /** The Linux user that the session's commands run as. */
    protected String localUser() {
        return username == null ? System.getProperty("user.name") : username;
    }

    /** The home directory of a Linux user, null when the user doesn't exist. */
    protected static String homeOf(String user) {
        try {
            Process p = new ProcessBuilder("getent", "passwd", user).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            if (p.waitFor() != 0 || out.isEmpty()) return null;
            return out.split(":")[5];
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    /** The file on this machine that a path of the target host names. */
    protected File file(String path) {
        File f = new File(path);
        return f.isAbsolute() || currentDirectory == null ? f : new File(currentDirectory, path);
    }

    /** Gives a file this process made to the session's user, when this process runs as root. */
    private void giveToUser(File f) throws IOException {
        if (runsAsOther())
            Files.setOwner(f.toPath(), f.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(localUser()));
    }

    /** True when this process runs as root and the session's commands run as its user. */
    protected boolean runsAsOther() {
        return System.getProperty("user.name").equals("root") && !localUser().equals("root");
    }

    public boolean exists(String path) throws ConnectException {
        return file(path).exists();
    }

    public Reader getFileReader(String path) throws IOException {
        return new InputStreamReader(new FileInputStream(file(path)));
    }

    public Reader getFileReader(String path, CharsetDecoder decoder, String lineSeparator) throws IOException {
        return new InputStreamReader(new FileInputStream(file(path)), decoder);
    }

    public ConvertingWriter getFileWriter(String path, boolean append) throws IOException {
        File f = file(path);
        boolean isNew = !f.exists();
        ConvertingWriter w = new ConvertingWriter(new OutputStreamWriter(new FileOutputStream(f, append), Charset.defaultCharset()), getLineSeparator());
        if (isNew) giveToUser(f);
        return w;
    }

    public void setCurrentDirectory(String path) throws ConnectException, FileNotFoundException {
        File f = file(path);
        if (!f.isDirectory()) throw new FileNotFoundException(path + " is not a directory");
        currentDirectory = f.getAbsolutePath();
    }

    public String getCurrentDirectory() throws ConnectException { return currentDirectory; }

    public void rm(String path, boolean recursive, boolean force) throws IOException {
        File f = file(path);
        if (!f.exists()) {
            if (force) return;
            throw new FileNotFoundException(path);
        }
        if (recursive && f.isDirectory()) {
            try (Stream<java.nio.file.Path> walk = Files.walk(f.toPath())) {
                for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) walk.sorted(Comparator.reverseOrder())::iterator)
                    Files.delete(p);
            }
        } else {
            Files.delete(f.toPath());
        }
    }

    public void chmod(String path, String octal) throws IOException {
        StringBuilder perms = new StringBuilder();
        for (char c : octal.substring(octal.length() - 3).toCharArray()) {
            int bits = c - '0';
            perms.append((bits & 4) != 0 ? 'r' : '-').append((bits & 2) != 0 ? 'w' : '-').append((bits & 1) != 0 ? 'x' : '-');
        }
        Files.setPosixFilePermissions(file(path).toPath(), PosixFilePermissions.fromString(perms.toString()));
    }

    public void getFile(String remotePath, File local) throws IOException {
        Files.copy(file(remotePath).toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public ProgramOutput run(String cmd) throws ConnectException {
        return run(cmd, 0);
    }

    public ProgramOutput run(String cmd, int timeoutMs) throws ConnectException {
        return runIn(cmd, currentDirectory, timeoutMs);
    }

    /** Runs a command through /bin/sh in a directory; a timeout of 0 waits for its end. */
    protected ProgramOutput runIn(String cmd, String dir, int timeoutMs) throws ConnectException {
        if (!inSession) throw new ConnectException("No session to " + hostname);
        File out = null, err = null;
        try {
            out = File.createTempFile("remote", ".out");
            err = File.createTempFile("remote", ".err");
            ProcessBuilder pb;
            if (runsAsOther()) {
                String script = "export PATH=" + quote(System.getenv("PATH")) + "; cd " + quote(dir == null ? "." : dir) + " && " + cmd;
                pb = new ProcessBuilder("su", "-s", "/bin/sh", localUser(), "-c", script);
            } else {
                pb = new ProcessBuilder("/bin/sh", "-c", cmd);
                if (dir != null) pb.directory(new File(dir));
            }
            Process p = pb.redirectOutput(out).redirectError(err).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
            int rc;
            if (timeoutMs > 0 && !p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                p.descendants().forEach(ProcessHandle::destroyForcibly);
                p.destroyForcibly();
                rc = -1;
            } else {
                rc = p.waitFor();
            }
            return new ProgramOutput(cmd, rc, Files.readAllBytes(out.toPath()), new String(Files.readAllBytes(err.toPath())));
        } catch (IOException | InterruptedException e) {
            throw new ConnectException("Cannot run " + cmd + ": " + e.getMessage());
        } finally {
            if (out != null) out.delete();
            if (err != null) err.delete();
        }
    }

    protected static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /** The value of an environment variable in the session user's shell, null when unset. */
    public String getEnvValue(String name) throws ConnectException {
        String value = run("printenv " + name).getStdout().trim();
        return value.isEmpty() ? null : value;
    }
}
