/*
 * Registers a server instance to start at boot on Linux, working through a root remote-access
 * session. add copies the server's dsmserv.rc template into /etc/init.d under the instance user's
 * name and rewrites the instance-specific lines. It then tries chkconfig, falls back to insserv on
 * SUSE, and finally falls back to hand-made rc symlinks. remove undoes this, and add calls it
 * first when a script already exists. Both return a boolean and leave failure text in errString,
 * which getErrorString exposes.
 */
package com.syrerio.dsm.ServerConfig;

import com.ibm.tivoli.remoteaccess.ConvertingWriter;
import com.ibm.tivoli.remoteaccess.OSResourceType;
import com.ibm.tivoli.remoteaccess.ProgramOutput;
import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.ibm.tivoli.remoteaccess.RemoteAccessAuthException;
import com.syrerio.dsm.ServerConfig.util.Trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.ConnectException;

/**
 * One object serves one instance user, whose id is also the service name and the script file name,
 * so two instances with the same user id share one init.d script.
 */
public class LinuxAutoStarter implements AutoStarter {

    /**
     * Trimmed in the constructor; used as the service name, the script file name, the instance and
     * user values in the script, and part of the pid file name.
     */
    private String userid;
    private String instanceDir;
    /**
     * Holds the message from the latest failure; starts empty, and a later successful call leaves
     * it as it is.
     */
    private String errString;
    /**
     * Every file and command operation goes through this session, and both add and remove call
     * beginSession on it before using it.
     */
    private RemoteAccess rootRA;
    /**
     * Supplies the server install directory, where the template is found, and the bin directory
     * written into the script.
     */
    private ServerDB serverdb = ServerDB.getInstance();

    private static final String INITD = "/etc/init.d";

    /**
     * userid and instanceDir must not be null, since both are trimmed; for example " tsminst1 "
     * becomes tsminst1, giving the script /etc/init.d/tsminst1 and the command "chkconfig --add
     * tsminst1".
     */
    LinuxAutoStarter(String userid, String instanceDir, RemoteAccess rootRA) {

        String method = "Constructor";
        Trace.trEntry(Trace.CONFIG, this, method, "userid: " + userid + ", instance dir: " + instanceDir);
        this.userid = userid.trim();
        this.instanceDir = instanceDir.trim();
        this.errString = "";
        this.rootRA = rootRA;
        Trace.trExit(Trace.CONFIG, this, method);

    }

    /**
     * Returns the message of the most recent failure from add or remove, or the empty string if
     * neither has failed yet.
     */
    public String getErrorString() {

        return (this.errString);

    }

    /**
     * Returns false if the template or /etc/init.d is missing, if the last registration command
     * ends with a nonzero code, or if an exception is caught; in the first two cases errString is
     * not changed.
     */
    public boolean add() {

        String method = "add";
        String serviceName = this.userid;
        String scriptName = INITD + "/" + serviceName;
        ProgramOutput po = null;
        int rc = -1;
        // The template shipped with the server, for example <tsmDir>/server/bin/dsmserv.rc; it is
        // only read, never changed.
        String scriptToCopy = serverdb.getServerTsmDir() + "/server/bin/dsmserv.rc";
        boolean result = true;

        try {

            // Begin the root session.

            rootRA.beginSession();

            // If file exists, delete it.

            if (rootRA.exists(scriptName)) {
                // remove deregisters the service, deletes its links and deletes the old script so
                // the copy below starts fresh; its result is ignored, so a failed remove only
                // leaves its message in errString while add carries on.
                this.remove();
            }

            // Make sure the /etc/init.d directory exists and dsmserv.rc file exists
            if (!rootRA.exists(scriptToCopy)) {
                Trace.trPrintf(Trace.CONFIG, this, method, "dsmserv.rc does not exist in server bin directory.");
                Trace.trPrintf(Trace.CONFIG, this, method, "Cannot configure autostart for tsm instance");
                result = false;
            } else if (!rootRA.exists(INITD)) {
                Trace.trPrintf(Trace.CONFIG, this, method, INITD + " does not exist.");
                Trace.trPrintf(Trace.CONFIG, this, method, "Cannot configure autostart for tsm instance");
                result = false;
            } else { // Continue trying to configure autostart

                // Get the init.d rc file writer.

                ConvertingWriter cw = rootRA.getFileWriter(scriptName, false);
                // Taken from the writer so the copied script uses the target system's line endings
                // rather than the template's.
                String nl = cw.getLineSeparator();

                // Copy the dsmserv.rc file from the server bin dir.

                BufferedReader br = new BufferedReader(
                        rootRA.getFileReader(scriptToCopy));
                String line = null;
                // Each template line is copied as is unless it starts with one of the five
                // prefixes below, in which case the whole line is replaced; a template that
                // repeats a key gets one replaced line per occurrence.
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("# pidfile: ")) {
                        // For user tsminst1 this writes "# pidfile:
                        // /var/run/dsmserv_tsminst1_su.pid", giving each instance its own pid
                        // file.
                        cw.write("# pidfile: " + "/var/run/dsmserv_" + this.userid + "_su.pid" + nl);
                    } else if (line.startsWith("instance_dir=")) {
                        cw.write("instance_dir=" + this.instanceDir + nl);
                    } else if (line.startsWith("instance_user=")) {
                        cw.write("instance_user=" + this.userid + nl);
                    } else if (line.startsWith("instance=")) {
                        cw.write("instance=" + this.userid + nl);
                    } else if (line.startsWith("serverBinDir=")) {
                        // The value is written in double quotes so a bin directory containing
                        // spaces stays a single shell word.
                        cw.write("serverBinDir=\"" + serverdb.getServerBinDir() + "\"" + nl);
                    } else {
                        cw.write(line + nl);
                    }
                }
                br.close();
                // The writer is closed before chmod and chkconfig so the full script is on disk
                // when they read it.
                cw.close();

                // Set permissions for the rc file.

                rootRA.chmod(scriptName, "755");

                // Add the service.

                Trace.trPrintf(Trace.CONFIG, this, method, "Attempting to add server to autostart with chkconfig");
                // chkconfig finds the script by its bare name in /etc/init.d, which is why the
                // file is named after the service.
                po = rootRA.run("chkconfig --add " + serviceName);
                rc = po.getReturnCode();
                Trace.trPrintf(Trace.CONFIG, this, method, "chkconfig add finished with return code:" + rc);
                Trace.trPrintf(Trace.CONFIG, this, method, "chkconfig add stdout:" + po.getStdout());
                Trace.trPrintf(Trace.CONFIG, this, method, "chkconfig add stdout:" + po.getStderr());

                // Run levels are set only if the add succeeded; the return code of whichever
                // command ran last decides whether the fallbacks below run.
                if (rc == 0) {
                    po = rootRA.run("chkconfig --level 35 " + serviceName + " on");
                    rc = po.getReturnCode();
                    Trace.trPrintf(Trace.CONFIG, this, method, "chkconfig level finished with return code:" + rc);
                    Trace.trPrintf(Trace.CONFIG, this, method, "chkconfig level stdout:" + po.getStdout());
                    Trace.trPrintf(Trace.CONFIG, this, method, "chkconfig level stdout:" + po.getStderr());
                }

                // On SUSE Linux, if chkconfig failed,
                // try insserv instead.

                if (rc != 0 && rootRA
                        .getOS()
                        .getOSResourceType()
                        .equals(
                                OSResourceType.SUSELinux)) {
                    // insserv is given the full script path rather than the service name.
                    po = rootRA.run("insserv -d " + scriptName);
                    rc = po.getReturnCode();
                    Trace.trPrintf(Trace.CONFIG, this, method, "insserv -d finished with return code:" + rc);
                    Trace.trPrintf(Trace.CONFIG, this, method, "insserv -d stdout:" + po.getStdout());
                    Trace.trPrintf(Trace.CONFIG, this, method, "insserv -d stdout:" + po.getStderr());
                }

                // If still no success, use linux symlinks.
                // Start links use sequence number 80, kill links use 20.

                if (rc != 0) {
                    // Last resort: start links S80<user> in rc3.d and rc5.d, kill links K20<user>
                    // in rc0.d, rc1.d and rc6.d; the directory is changed first because ln is
                    // given a relative link name.
                    if (rootRA.exists("/etc/rc3.d")) {
                        rootRA.setCurrentDirectory("/etc/rc3.d");
                        // For user tsminst1 this creates /etc/rc3.d/S80tsminst1 pointing to
                        // /etc/init.d/tsminst1.
                        po = rootRA.run("ln -s " + scriptName + " S80" + serviceName);
                        rc = po.getReturnCode();
                        Trace.trPrintf(Trace.CONFIG, this, method, "running command: ln -s " + scriptName + " S80" + serviceName);
                        Trace.trPrintf(Trace.CONFIG, this, method, "cmd rc:" + rc);
                        Trace.trPrintf(Trace.CONFIG, this, method, "cmd stdout:" + po.getStdout());
                        Trace.trPrintf(Trace.CONFIG, this, method, "cmd stdout:" + po.getStderr());
                    } else {
                        Trace.trPrintf(Trace.CONFIG, this, method, "/etc/rc3.d does not exist. Cannot configure autostart for run level 3.");
                    }

                    // This overwrites rc from the rc3.d link; if rc5.d is missing, rc keeps the
                    // code from rc3.d, or the earlier nonzero code if rc3.d was missing as well.
                    if (rootRA.exists("/etc/rc5.d")) {
                        rootRA.setCurrentDirectory("/etc/rc5.d");
                        po = rootRA.run("ln -s " + scriptName + " S80" + serviceName);
                        rc = po.getReturnCode();
                        Trace.trPrintf(Trace.CONFIG, this, method, "running command: ln -s " + scriptName + " S80" + serviceName);
                        Trace.trPrintf(Trace.CONFIG, this, method, "cmd rc:" + rc);
                        Trace.trPrintf(Trace.CONFIG, this, method, "cmd stdout:" + po.getStdout());
                        Trace.trPrintf(Trace.CONFIG, this, method, "cmd stdout:" + po.getStderr());
                    } else {
                        Trace.trPrintf(Trace.CONFIG, this, method, "/etc/rc5.d does not exist. Cannot configure autostart for run level 5.");
                    }

                    // Kill links are made only while rc is 0, so the first failed link skips the
                    // rest and makes add fail.
                    if (rc == 0 && rootRA.exists("/etc/rc0.d")) {
                        rootRA.setCurrentDirectory("/etc/rc0.d");
                        po = rootRA.run("ln -s " + scriptName + " K20" + serviceName);
                        rc = po.getReturnCode();
                        Trace.trPrintf(Trace.CONFIG, this, method, "running command: ln -s " + scriptName + " K20" + serviceName);
                        Trace.trPrintf(Trace.CONFIG, this, method, "cmd rc:" + rc);
                        Trace.trPrintf(Trace.CONFIG, this, method, "cmd stdout:" + po.getStdout());
                        Trace.trPrintf(Trace.CONFIG, this, method, "cmd stdout:" + po.getStderr());
                    }

                    if (rc == 0 && rootRA.exists("/etc/rc1.d")) {
                        rootRA.setCurrentDirectory("/etc/rc1.d");
                        po = rootRA.run("ln -s " + scriptName + " K20" + serviceName);
                        rc = po.getReturnCode();
                        Trace.trPrintf(Trace.CONFIG, this, method, "running command: ln -s " + scriptName + " K20" + serviceName);
                        Trace.trPrintf(Trace.CONFIG, this, method, "cmd rc:" + rc);
                        Trace.trPrintf(Trace.CONFIG, this, method, "cmd stdout:" + po.getStdout());
                        Trace.trPrintf(Trace.CONFIG, this, method, "cmd stdout:" + po.getStderr());
                    }

                    if (rc == 0 && rootRA.exists("/etc/rc6.d")) {
                        rootRA.setCurrentDirectory("/etc/rc6.d");
                        po = rootRA.run("ln -s " + scriptName + " K20" + serviceName);
                        rc = po.getReturnCode();
                        Trace.trPrintf(Trace.CONFIG, this, method, "running command: ln -s " + scriptName + " K20" + serviceName);
                        Trace.trPrintf(Trace.CONFIG, this, method, "cmd rc:" + rc);
                        Trace.trPrintf(Trace.CONFIG, this, method, "cmd stdout:" + po.getStdout());
                        Trace.trPrintf(Trace.CONFIG, this, method, "cmd stdout:" + po.getStderr());
                    }
                }

                // po is the output of the last command run, so the error text is that command's
                // stdout and stderr joined by a colon.
                if (rc != 0) {
                    errString = (po.getStdout() + ":" + po.getStderr());
                    result = false;
                }
            }
        } catch (ConnectException ce) {

            // ConnectException is a subclass of IOException, so it has to be caught before the
            // IOException handler to get its own message.
            errString = ce.getMessage();
            Trace.trPrintf(Trace.CONFIG, this, method, "ConnectException getting local connection to machine.");
            Trace.trPrintf(Trace.CONFIG, this, method, errString);
            result = false;

        } catch (RemoteAccessAuthException raae) {

            errString = raae.getMessage();
            Trace.trPrintf(Trace.CONFIG, this, method,
                    "RemoteAccessAuthException getting local connection to machine.");
            Trace.trPrintf(Trace.CONFIG, this, method, errString);
            result = false;

        } catch (IOException ioe) {

            // Covers failures reading the template, writing the script or running commands; a
            // partly written script or partly created links are not cleaned up here.
            errString = ioe.getMessage();
            Trace.trPrintf(Trace.CONFIG, this, method, "IOException writing init.d rc file");
            Trace.trPrintf(Trace.CONFIG, this, method, errString);
            result = false;

        }

        Trace.trExit(Trace.CONFIG, this, method);
        return result;

    }

    /**
     * Acts only if the init.d script exists, so it returns true without doing anything when there
     * is no script.
     */
    public boolean remove() {

        String method = "remove";
        String scriptName = INITD + "/" + this.userid;
        String serviceName = this.userid;
        boolean result = true;
        int rc = 0;

        try {

            // Begin root session.

            rootRA.beginSession();

            // Remove the service.

            if (rootRA.exists(scriptName)) {
                // The return codes of chkconfig and insserv only choose whether insserv is tried;
                // they never change the result.
                ProgramOutput po = rootRA.run("chkconfig --del " + serviceName);
                rc = po.getReturnCode();
                Trace.trPrintf(Trace.CONFIG, this, method, "Running command: chkconfig --del " + serviceName + " .");
                Trace.trPrintf(Trace.CONFIG, this, method, "cmd rc:" + rc);
                Trace.trPrintf(Trace.CONFIG, this, method, "cmd stdout:" + po.getStdout());
                Trace.trPrintf(Trace.CONFIG, this, method, "cmd stderr:" + po.getStderr());
                
                // Try a SUSE only command if the above does not succeed

                if (rc != 0 && rootRA
                        .getOS()
                        .getOSResourceType()
                        .equals(
                                OSResourceType.SUSELinux)) {
                    po = rootRA.run("insserv -r " + scriptName);
                    rc = po.getReturnCode();
                    Trace.trPrintf(Trace.CONFIG, this, method, "Running command: insserv -r " + scriptName + " .");
                    Trace.trPrintf(Trace.CONFIG, this, method, "cmd rc:" + rc);
                    Trace.trPrintf(Trace.CONFIG, this, method, "cmd stdout:" + po.getStdout());
                    Trace.trPrintf(Trace.CONFIG, this, method, "cmd stderr:" + po.getStderr());
                }

                // Delete the start and kill links that add makes when neither tool registers the
                // service, while they still point at the script.

                String[] links = { "/etc/rc3.d/S80", "/etc/rc5.d/S80", "/etc/rc0.d/K20", "/etc/rc1.d/K20", "/etc/rc6.d/K20" };
                // Each possible link name is deleted whatever registration path add took, because
                // a link that does not exist simply gets an rm call.
                for (int i = 0; i < links.length; i++) {
                    rootRA.rm(links[i] + serviceName, false, true);
                }

                // Delete the init.d rc file.

                rootRA.rm(scriptName, false, false);
            } // If rc file exists.
        } // Try
        catch (ConnectException ce) {

            // Only the three caught exceptions set errString and make remove return false.
            errString = ce.getMessage();
            Trace.trPrintf(Trace.CONFIG, this, method,
                    "ConnectException while trying to remove init.d dsmserv.rc file.");
            Trace.trPrintf(Trace.CONFIG, this, method, errString);
            result = false;

        } catch (RemoteAccessAuthException raae) {

            errString = raae.getMessage();
            Trace.trPrintf(Trace.CONFIG, this, method,
                    "RemoteAccessAuthException while trying to remove init.d dsmserv.rc file");
            Trace.trPrintf(Trace.CONFIG, this, method, errString);
            result = false;

        } catch (IOException ioe) {

            errString = ioe.getMessage();
            Trace.trPrintf(Trace.CONFIG, this, method, "IOException removing init.d rc file");
            Trace.trPrintf(Trace.CONFIG, this, method, errString);
            result = false;

        }

        // A true result means no exception was caught, not that deregistration succeeded.
        Trace.trExit(Trace.CONFIG, this, method, "result: " + result);
        return result;

    }

} // LinuxAutoStarter
