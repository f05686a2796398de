package com.syrerio.dsm.ServerConfig;

import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.ibm.tivoli.remoteaccess.UNIXProtocol;
import com.ibm.tivoli.remoteaccess.WindowsProtocol;
import com.syrerio.dsm.ServerConfig.util.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class OptionsFile implements ServerConfigConstants {
    // The options file being edited
    private ArrayList<String> lines;

    // Line numbers for interesting keywords
    private ArrayList<Integer> dcLines;
    private ArrayList<Integer> vhLines;

    // The options file
    private String optFile;
    private String optFileLocation;

    // How to get to the options file
    private RemoteAccess ra;

    // Keywords recognized by OptionsFile
    private static final String COMMMETHOD = "COMM";
    private static final String TCPPORT = "TCPP";
    private static final String SSLTCPPORT = "SSLTCPP";
    private static final String TCPADMINPORT = "TCPADMINP";
    private static final String SSLTCPADMINPORT = "SSLTCPADMINP";
    private static final String SHMPORT = "SHMP";
    private static final String DEVCONFIG = "DEVCONF";
    private static final String VOLHIST1 = "VOLUMEH";
    private static final String VOLHIST2 = "VOLHIST";
    private static final String LANGUAGE = "LANG";
    private static final String UNIX_CLIENT_OPT_FILE = "tsmdbmgr.opt";
    private static final String UNIX_PASSWORD_FILE = "tsmdbmgr.pwd";
    private static final String WINDOWS_CLIENT_OPT_FILE = "tsmdbmgr.opt";
    private static final String WINDOWS_ENV_FILE = "tsmdbmgr.env";
    private static final String USERPROFILE = "/sqllib/userprofile";
    private static final String USERCSHRC = "/sqllib/usercshrc";
    private static final String LOGFILE = "tsmdbmgr.log";

    private static final int RC_OBSOLETE_OPTION = -1;

    private char fileSep; // Determine directory separator char
    private Boolean isWindows; // Windows?
    private int platform = -1; // Default

    private String langList[][] = null;
    private int langIndex = -1;
    private static final String obsoleteOptions[] = new String[] { "DBMIRRORR", "LOGMIRRORR", "LOGMIRRORW", "LOGFULLWARNP", "DBPAGES", "DBPAGESHADOWFILE", "SELFTUNEBUF", "NUMBUFPR", "MIRRORR", "MIRRORWR", "DBPAGE" };

    // Line numbers for the options file
    private int CMTCPLine; // Comm method TCPIP line
    private int CMSHMLine; // Comm method SHAREDMEM line
    private int CMV6Line; // Comm method V6TCPIP line
    private int TCPPLine; // TCPPORT line
    private int TCPAPLine; // TCPAdminPort line
    private int SSLPLine; // SSLTCPPORT line
    private int SSLAPLine; // SSLTCPADMINPORT line
    private int SHMPLine; // SHMPORT line
    private int LANGLine; // LANGUAGE line

    private boolean isDbBkupSharedMem = false; // flag used to indicate if we
    // should reset options to
    // shared mem setting

    /**
     * This creates an OptionsFile object, which represents an options file for
     * DSMC commands. No editing operations are performed until the instance is
     * instructed to read/write the file.
     * 
     * @param optionsFile
     *            The file to be edited
     * @param userRA
     *            Protocol to perform file operations
     */
    OptionsFile(String optionsFile, RemoteAccess userRA, int platform) {
        String method = "Constructor";
        Trace.trEntry(Trace.CONFIG, this, method, "optionsFile: " + optionsFile);
        optFile = optionsFile;
        optFileLocation = new File(optFile).getParent();
        ra = userRA;
        lines = new ArrayList<String>();
        initialize();
        if (ra.getHostname() == null) {
            Trace.trPrintf(Trace.CONFIG, this, method, "Using connection to local machine.");
        } else {
            Trace.trPrintf(Trace.CONFIG, this, method, "Using connection to " + ra.getHostname() + " with user " + ra.getUsername());
        }
        // Determine directory separator char
        try {
            fileSep = ra.getOS().getSeparator();
        } catch (Exception e) {
            fileSep = '/';
        }
        // Determine if Windows
        if (fileSep == '\\') {
            isWindows = true;
        } else {
            isWindows = false;
        }
        this.platform = platform;
        switch (platform) {
        case PLATFORM_AIX:
            langList = AIXLanguages;
            break;
        case PLATFORM_LINUX:
            langList = LinuxLanguages;
            break;
        case PLATFORM_HP:
            langList = HPLanguages;
            break;
        case PLATFORM_SUN:
            langList = SunLanguages;
            break;
        case PLATFORM_WINDOWS:
            langList = WinLanguages;
            break;
        default:
            Trace.trPrintf(Trace.CONFIG, this, method, "Unsupported platform: " + platform);
            langList = NoLanguages;
            break;
        }
        Trace.trExit(Trace.CONFIG, this, method);
    }

    /**
     * Initialize the object for reading/copying an options file
     */
    private void initialize() {
        // Initialize line numbers
        CMTCPLine = CMSHMLine = CMV6Line = -1;
        TCPPLine = TCPAPLine = SSLPLine = SSLAPLine = SHMPLine = LANGLine = -1;
        dcLines = null;
        vhLines = null;
    }

    /**
     * Returns the filename represented by this OptionsFile instance.
     */
    public String getFilename() {
        return optFile;
    }

    public String getOptFileLocation() {
        return optFileLocation;
    }

    /**
     * Returns the list of supported languages for the platform
     */
    public String[][] getLanguageList() {
        return langList;
    }

    /**
     * Reads the options file represented by this OptionsFile instance. Data
     * from the file is processed to identify interesting keywords.
     * 
     * @param useDefault
     *            If the file could not be read, call buildDefaultOptionsFile
     * @return The number of lines read from the file
     */
    public int read(boolean useDefault) {
        String method = "read";
        BufferedReader reader; // Reader
        int lineNum = 0; // Current line
        int rc; // Return code
        boolean found = false; // File found?
        Trace.trEntry(Trace.CONFIG, this, method);
        Trace.trPrintf(Trace.CONFIG, this, method, "Reading options file from remote system");
        // Read the client options file
        try {
            if (ra.exists(optFile)) {
                reader = new BufferedReader(ra.getFileReader(optFile));
                String line = reader.readLine();
                while (line != null) {
                    // Process keywords
                    rc = ExamineLine(line.toUpperCase(Locale.ENGLISH).trim(), lineNum);
                    if (rc == RC_OBSOLETE_OPTION) {
                        line = "* " + line; // Comment out obsolete option
                    }
                    lines.add(line);
                    line = reader.readLine();
                    lineNum++;
                }
                reader.close();
                found = true;
            } else {
                Trace.trPrintf(Trace.CONFIG, this, method, "Options file does not exist.");
            }
        } catch (IOException ioe) {
            Trace.trPrintf(Trace.CONFIG, this, method, "IOException reading options file");
            Trace.trFFDC(Trace.CONFIG, this, method, ioe);
        }
        // Define default if necessary
        if (useDefault == true) {
            if (found == false) {
                Trace.trPrintf(Trace.CONFIG, this, method, "Using default options file");
                BuildDefaultOptionsFile();
            }
        }
        Trace.trExit(Trace.CONFIG, this, method, "Read " + lineNum + " lines from options file");
        return lineNum;
    }

    /**
     * Writes the options file represented by this OptionsFile instance. If the
     * file exists it is overwritten.
     * 
     * @return true if successful
     */
    public boolean write() {
        String method = "write";
        BufferedWriter writer; // File writer
        int lineCount = 0; // Current line
        Boolean result = true; // Return code
        Trace.trEntry(Trace.CONFIG, this, method);
        // Write the client options file
        try {
            writer = new BufferedWriter(ra.getFileWriter(optFile, false));
            for (int i = 0; i < lines.size(); i++) {
                writer.write(lines.get(i));
                writer.newLine();
                lineCount++;
            }
            writer.flush();
            writer.close();
            doClientOptions(optFile.substring(0, optFile.lastIndexOf(fileSep)));
        } catch (IOException ioe) {
            Trace.trPrintf(Trace.CONFIG, this, method, "IOException received writing options file");
            Trace.trFFDC(Trace.CONFIG, this, method, ioe);
            result = false;
        }
        Trace.trPrintf(Trace.CONFIG, this, method, "Wrote " + lineCount + " lines");
        Trace.trExit(Trace.CONFIG, this, method, "result: " + result);
        return result;
    }

    /**
     * Returns the value of the TCPPORT option, -1 if undefined.
     */
    public int getTcpPort() {
        String method = "getTcpPort";
        int portNum = -1; // Return value
        Trace.trEntry(Trace.CONFIG, this, method, "" + TCPPLine);
        if (TCPPLine != -1) {
            String s = lines.get(TCPPLine).trim();
            String value = getValue(s);
            Trace.trPrintf(Trace.CONFIG, this, method, "Parsing as int: " + value);
            try {
                portNum = Integer.parseInt(value);
            } catch (Exception e) {
                Trace.trFFDC(Trace.CONFIG, this, method, " exception parsing " + s + " " + e);
                Trace.trPrintf(Trace.CONFIG, this, method, "TCPPort set to default");
                portNum = -1;
            }
        }
        Trace.trExit(Trace.CONFIG, this, method, "Returning " + portNum);
        return portNum;
    }

    /**
     * Returns the value of the TCPPORT option, 1500 if undefined.
     */
    int getTcpPortWithDefault() {
        String method = "getTcpPortWithDefault";
        Trace.trEntry(Trace.CONFIG, this, method);
        int portNum = getTcpPort();
        // Default value is 1500
        if (portNum == -1) {
            portNum = 1500;
        }
        Trace.trExit(Trace.CONFIG, this, method, "Returning " + portNum);
        return portNum;
    }

    /**
     * Sets the value of the TCPPORT option. If -1 the option is commented out.
     */
    public void setTcpPort(int portNum) {
        String method = "setTcpPort";
        String s = "TCPPORT " + portNum; // Option line
        Trace.trEntry(Trace.CONFIG, this, method, TCPPLine + ", port: " + portNum);
        if (TCPPLine == -1) {
            if (portNum != -1) {
                lines.add(s);
                TCPPLine = lines.size() - 1;
            }
        } else {
            if (portNum != -1) {
                lines.set(TCPPLine, s);
            } else {
                s = "*" + lines.get(TCPPLine);
                lines.set(TCPPLine, s);
                TCPPLine = -1;
            }
        }
        Trace.trExit(Trace.CONFIG, this, method);
    }

    /**
     * Returns the value of the TCPADMINPORT option, -1 if undefined.
     */
    public int getTcpAdminPort() {
        String method = "getTcpAdminPort";
        int portNum = -1; // Return value
        Trace.trEntry(Trace.CONFIG, this, method, TCPAPLine + "");
        if (TCPAPLine != -1) {
            String s = lines.get(TCPAPLine).trim();
            String value = getValue(s);
            Trace.trPrintf(Trace.CONFIG, this, method, "Parsing as int: " + value);
            try {
                portNum = Integer.parseInt(value);
            } catch (Exception e) {
                Trace.trFFDC(Trace.CONFIG, this, method, " exception parsing " + s + " " + e);
                Trace.trPrintf(Trace.CONFIG, this, method, "TCPAdminPort ignored");
                portNum = -1;
            }
        }
        Trace.trExit(Trace.CONFIG, this, method, "Returning " + portNum);
        return portNum;
    }

    /**
     * Sets the value of the TCPADMINPORT option. If -1 the option is commented
     * out.
     */
    public void setTcpAdminPort(int portNum) {
        String method = "setTcpAdminPort";
        String s = "TCPADMINPORT " + portNum; // Option line
        Trace.trEntry(Trace.CONFIG, this, method, TCPAPLine + ", port: " + portNum);
        if (TCPAPLine == -1) {
            if (portNum != -1) {
                lines.add(s);
                TCPAPLine = lines.size() - 1;
            }
        } else {
            if (portNum != -1) {
                lines.set(TCPAPLine, s);
            } else {
                s = "*" + lines.get(TCPAPLine);
                lines.set(TCPAPLine, s);
                TCPAPLine = -1;
            }
        }
        Trace.trExit(Trace.CONFIG, this, method);
    }

    /**
     * Returns the value of the SHMPORT option, -1 if undefined.
     */
    public int getShmPort() {
        String method = "getShmPort";
        int portNum = -1; // Return value
        Trace.trEntry(Trace.CONFIG, this, method, SHMPLine + "");
        if (SHMPLine != -1) {
            String s = lines.get(SHMPLine).trim();
            String value = getValue(s);
            Trace.trPrintf(Trace.CONFIG, this, method, "Parsing as int: " + s);
            try {
                portNum = Integer.parseInt(value);
            } catch (Exception e) {
                Trace.trFFDC(Trace.CONFIG, this, method, " exception parsing " + s + " " + e);
                Trace.trPrintf(Trace.CONFIG, this, method, "ShmPort set to default");
                portNum = -1;
            }
        }
        Trace.trExit(Trace.CONFIG, this, method, "Returning " + portNum);
        return portNum;
    }

    /**
     * Returns the value of the SHMPORT option, 1510 if undefined.
     */
    private int getShmPortWithDefault() {
        String method = "getShmPortWithDefault";
        Trace.trEntry(Trace.CONFIG, this, method);
        int portNum = getShmPort();
        // Default value is 1510
        if (portNum == -1) {
            portNum = 1510;
        }
        Trace.trExit(Trace.CONFIG, this, method, "Returning " + portNum);
        return portNum;
    }

    /**
     * Sets the value of the SHMPORT option. If -1 the option is commented out.
     */
    public void setShmPort(int portNum) {
        String method = "setShmPort";
        String s = "SHMPORT " + portNum; // Option line
        Trace.trEntry(Trace.CONFIG, this, method, SHMPLine + ", port: " + portNum);
        if (SHMPLine == -1) {
            if (portNum != -1) {
                lines.add(s);
                SHMPLine = lines.size() - 1;
            }
        } else {
            if (portNum != -1) {
                lines.set(SHMPLine, s);
            } else {
                s = "*" + lines.get(SHMPLine);
                lines.set(SHMPLine, s);
                SHMPLine = -1;
            }
        }
        Trace.trExit(Trace.CONFIG, this, method);
    }

    /**
     * Returns the value of the SSLTCPPORT option, -1 if undefined.
     */
    public int getSslPort() {
        String method = "getSslPort";
        int portNum = -1; // Return value
        Trace.trEntry(Trace.CONFIG, this, method, SSLPLine + "");
        if (SSLPLine != -1) {
            String s = lines.get(SSLPLine).trim();
            String value = getValue(s);
            Trace.trPrintf(Trace.CONFIG, this, method, "Parsing as int: " + value);
            try {
                portNum = Integer.parseInt(value);
            } catch (Exception e) {
                Trace.trFFDC(Trace.CONFIG, this, method, " exception parsing " + s + " " + e);
                Trace.trPrintf(Trace.CONFIG, this, method, "SslPort ignored");
                portNum = -1;
            }
        }
        Trace.trExit(Trace.CONFIG, this, method, "Returning " + portNum);
        return portNum;
    }

    /**
     * Sets the value of the SSLTCPPORT option. If -1 the option is commented
     * out.
     */
    public void setSslPort(int portNum) {
        String method = "setSslPort";
        String s = "SSLTCPPORT " + portNum; // Option line
        Trace.trEntry(Trace.CONFIG, this, method, SSLPLine + ", port: " + portNum);
        if (SSLPLine == -1) {
            if (portNum != -1) {
                lines.add(s);
                SSLPLine = lines.size() - 1;
            }
        } else {
            if (portNum != -1) {
                lines.set(SSLPLine, s);
            } else {
                s = "*" + lines.get(SSLPLine);
                lines.set(SSLPLine, s);
                SSLPLine = -1;
            }
        }
        Trace.trExit(Trace.CONFIG, this, method);
    }

    /**
     * Returns the value of the SSLTCPADMINPORT option, -1 if undefined.
     */
    public int getSslAdminPort() {
        String method = "getSslAdminPort";
        int portNum = -1; // Return value
        Trace.trEntry(Trace.CONFIG, this, method, SSLAPLine + "");
        if (SSLAPLine != -1) {
            String s = lines.get(SSLAPLine).trim();
            String value = getValue(s);
            Trace.trPrintf(Trace.CONFIG, this, method, "Parsing as int: " + value);
            try {
                portNum = Integer.parseInt(value);
            } catch (Exception e) {
                Trace.trFFDC(Trace.CONFIG, this, method, " exception parsing " + s + " " + e);
                Trace.trPrintf(Trace.CONFIG, this, method, "SslAdminPort ignored");
                portNum = -1;
            }
        }
        Trace.trExit(Trace.CONFIG, this, method, "Returning " + portNum);
        return portNum;
    }

    /**
     * Sets the value of the SSLTCPADMINPORT option. If -1 the option is
     * commented out.
     */
    public void setSslAdminPort(int portNum) {
        String method = "setSslAdminPort";
        String s = "SSLTCPADMINPORT " + portNum; // Option line
        Trace.trEntry(Trace.CONFIG, this, method, SSLAPLine + ", port: " + portNum);
        if (SSLAPLine == -1) {
            if (portNum != -1) {
                lines.add(s);
                SSLAPLine = lines.size() - 1;
            }
        } else {
            if (portNum != -1) {
                lines.set(SSLAPLine, s);
            } else {
                s = "*" + lines.get(SSLAPLine);
                lines.set(SSLAPLine, s);
                SSLAPLine = -1;
            }
        }
        Trace.trExit(Trace.CONFIG, this, method);
    }

    /*
     * Is SSL enabled in this options file
     */
    public boolean isSslEnabled() {
        return (getSslPort() > 0 || getSslAdminPort() > 0);
    }

    /**
     * Returns a list of strings with the devconfig files used by this options
     * file.
     */
    public String[] getDevConfig() {
        String method = "getDevConfig";
        String[] result; // Return value
        Trace.trEntry(Trace.CONFIG, this, method, "for " + this);
        if (dcLines == null) {
            result = new String[0];
        } else {
            result = new String[dcLines.size()];
            for (int i = 0; i < dcLines.size(); i++) {
                String s = new String(lines.get(dcLines.get(i)).replace('\t', ' ').trim());
                s = getValue(s);
                if ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'"))) {
                    // Quoted file name
                    s = s.substring(1, s.length() - 1).trim();
                }
                result[i] = s;
                Trace.trPrintf(Trace.CONFIG, this, method, "Line " + dcLines.get(i) + " is file: " + result[i]);
            }
        }
        Trace.trExit(Trace.CONFIG, this, method, "Returning " + result.length + " lines");
        return result;
    }

    /**
     * Trims down a line to a single space turns it into an array of strings
     * 
     * @return the last part(value) of the string s
     */
    private String getValue(String s) {
        String method = "getValue";
        String value = null;

        Trace.trPrintf(Trace.CONFIG, this, method, "Triming: " + s);

        // value follows the first blank
        if (s.indexOf(' ') != -1) {
            value = s.substring(s.indexOf(' ')).trim();
        }
        // no blank, split the line instead
        else {
            String line[] = s.split("\\s+");
            if (line.length > 0) {
                value = line[1].trim();
            }
            Trace.trPrintf(Trace.CONFIG, this, method, "SplitOff: " + line[0]);
        }

        return value;
    }

    /**
     * Inserts a device config file into the options file.
     * 
     * @param dcFile
     *            The name of the file to include.
     */
    public void addDevConfig(String dcFile) {
        String method = "addDevConfig";
        String s = "DEVCONFIG " + dcFile;
        Trace.trEntry(Trace.CONFIG, this, method, "Adding " + dcFile);
        lines.add(s);
        int lineNum = lines.size() - 1;
        Trace.trPrintf(Trace.CONFIG, this, method, "Added as line " + lineNum);
        if (dcLines == null) {
            // Allocate array for list of line numbers
            dcLines = new ArrayList<Integer>();
        }
        dcLines.add(new Integer(lineNum));
        Trace.trPrintf(Trace.CONFIG, this, method, "There are now " + dcLines.size() + " devconfig lines");
        Trace.trExit(Trace.CONFIG, this, method);
    }

    /**
     * Finds a devconfig statement in the options file and removes it. The
     * devconfig options are commented out where existing.
     * 
     * @param dcLine
     *            The actual line to remove, or the file name it names.
     * @return True if the devconfig file name is found and commented out
     */
    public boolean removeDevConfig(String dcLine) {
        String method = "removeDevConfig";
        boolean result = false; // return code
        Trace.trEntry(Trace.CONFIG, this, method, "for " + this);
        Trace.trPrintf(Trace.CONFIG, this, method, "Commenting out line: " + dcLine);
        for (int i = 0; dcLines != null && i < dcLines.size(); i++) {
            int lineNum = dcLines.get(i);
            String line = lines.get(lineNum);

            if (line.equals(dcLine) || getDevConfig()[i].equals(dcLine)) {
                line = "* " + line;
                lines.set(lineNum, line);
                dcLines.remove(i);
                result = true;
                Trace.trPrintf(Trace.CONFIG, this, method, "Removed line " + lineNum);
                // If last devconfig was removed, deallocate list
                if (dcLines.size() == 0)
                    dcLines = null;
                break;
            }
        }
        Trace.trPrintf(Trace.CONFIG, this, method, "There are now " + (dcLines == null ? "0" : dcLines.size()) + " devconfig lines");
        Trace.trExit(Trace.CONFIG, this, method, "result: " + result);
        return result;
    }

    /**
     * Returns list of the volume history files used by this options file.
     */
    public String[] getVolHistory() {
        String method = "getVolHistory";
        String[] result; // Return value
        Trace.trEntry(Trace.CONFIG, this, method, "for " + this);
        if (vhLines == null) {
            result = new String[0];
        } else {
            result = new String[vhLines.size()];
            for (int i = 0; i < vhLines.size(); i++) {
                Trace.trPrintf(Trace.CONFIG, this, method, "Line " + vhLines.get(i) + "" + lines.get(vhLines.get(i)));
                result[i] = new String(lines.get(vhLines.get(i)));
            }
        }
        Trace.trExit(Trace.CONFIG, this, method, "Returning " + result.length + " lines");
        return result;
    }

    /**
     * Inserts a volume history file into the options file.
     */
    public void addVolHistory(String vhFile) {
        String method = "addVolHistory";
        String s = "VOLHISTORY " + vhFile;
        Trace.trEntry(Trace.CONFIG, this, method, "Adding " + vhFile);
        lines.add(s);
        int lineNum = lines.size() - 1;
        Trace.trPrintf(Trace.CONFIG, this, method, "Added as line " + lineNum);
        if (vhLines == null) {
            // Allocate array for list of line numbers
            vhLines = new ArrayList<Integer>();
        }
        vhLines.add(new Integer(lineNum));
        Trace.trPrintf(Trace.CONFIG, this, method, "There are now " + vhLines.size() + " volhistory lines");
        Trace.trExit(Trace.CONFIG, this, method);
    }

    /**
     * Finds a volhistory statement in the options file and comments it out.
     * 
     * @param vhLine
     *            The actual line to remove.
     * @return True if the volhistory file name is found and commented out
     */
    public boolean removeVolHistory(String vhLine) {
        String method = "removeVolHistory";
        boolean result = false; // return code
        Trace.trEntry(Trace.CONFIG, this, method, "Removing " + vhLine);
        for (int i = 0; vhLines != null && i < vhLines.size(); i++) {
            int lineNum = vhLines.get(i);
            String line = lines.get(lineNum);
            if (line.equals(vhLine)) {
                line = "* " + line;
                lines.set(lineNum, line);
                vhLines.remove(i);
                result = true;
                Trace.trPrintf(Trace.CONFIG, this, method, "Removed line " + lineNum);
                // If last volhist was removed, deallocate list
                if (vhLines.size() == 0)
                    vhLines = null;
                break;
            }
        }
        Trace.trPrintf(Trace.CONFIG, this, method, "There are now " + (vhLines == null ? "0" : vhLines.size()) + " volhistory lines");
        Trace.trExit(Trace.CONFIG, this, method, "result: " + result);
        return result;
    }

    /**
     * Enables a communication method.
     */
    public void enableCommMethod(String commMethod) {
        String method = "enableCommMethod";
        String s = "COMMMETHOD ";
        Trace.trEntry(Trace.CONFIG, this, method, "Enabling " + commMethod);
        if (commMethod.startsWith("SHARE")) {
            s += "SHAREDMEM";
            if (CMSHMLine == -1) {
                lines.add(s);
                CMSHMLine = lines.size() - 1;
            } else {
                lines.set(CMSHMLine, s);
            }
        } else if (commMethod.startsWith("TCP")) {
            s += "TCPIP";
            if (CMTCPLine == -1) {
                lines.add(s);
                CMTCPLine = lines.size() - 1;
            } else {
                lines.set(CMTCPLine, s);
            }
        } else if (commMethod.startsWith("V6")) {
            s += "V6TCPIP";
            if (CMV6Line == -1) {
                lines.add(s);
                CMV6Line = lines.size() - 1;
            } else {
                lines.set(CMV6Line, s);
            }
        } else {
            Trace.trPrintf(Trace.CONFIG, this, method, "Unsupported comm method: " + commMethod);
        }
        Trace.trExit(Trace.CONFIG, this, method);
    }

    /**
     * Disables a communication method.
     */
    public void disableCommMethod(String commMethod) {
        String method = "disableCommMethod";
        int lineNum = -1; // Line number to disable
        Trace.trEntry(Trace.CONFIG, this, method, "Disabling " + commMethod);
        if (commMethod.startsWith("SHARE")) {
            lineNum = CMSHMLine;
        } else if (commMethod.startsWith("TCP")) {
            lineNum = CMTCPLine;
        } else if (commMethod.startsWith("V6")) {
            lineNum = CMV6Line;
        }
        Trace.trPrintf(Trace.CONFIG, this, method, "lineNum is " + lineNum);
        if (lineNum != -1 && !lines.get(lineNum).startsWith("*")) {
            // Comment out the line; the line number is kept, so enabling it again reuses the line
            String s = "* " + lines.get(lineNum);
            lines.set(lineNum, s);
        }
        Trace.trExit(Trace.CONFIG, this, method);
    }

    /**
     * Returns the language.
     */
    public String getLanguage() {
        String method = "getLanguage";
        String lang = null;
        Trace.trEntry(Trace.CONFIG, this, method, LANGLine + "");
        if (LANGLine != -1) {
            lang = lines.get(LANGLine).trim();
        }
        Trace.trExit(Trace.CONFIG, this, method, "Returning " + lang);
        return lang;
    }

    /**
     * Returns the language decoder.
     */
    public CharsetDecoder getLanguageDecoder() {
        String method = "getLanguageDecoder";
        String line;
        String lang;
        String decoder = null;
        CharsetDecoder result = null;
        Trace.trEntry(Trace.CONFIG, this, method, "" + LANGLine);
        if (langIndex >= 0 && langIndex < langList.length) {
            decoder = langList[langIndex][3];
            Trace.trEntry(Trace.CONFIG, this, method, "Using decoder from setLanguage: " + decoder);
        } else if (LANGLine != -1) {
            line = lines.get(LANGLine).trim();
            String[] tokens = line.split(" ");
            if (tokens.length >= 2 && tokens[0].trim().toUpperCase().startsWith("LANG")) {
                lang = tokens[1].trim();
                Trace.trPrintf(Trace.CONFIG, this, method, "Looking for lang " + lang);
                for (int i = 0; i < langList.length; i++) {
                    if (lang != null && lang.length() > 0 && langList[i][1].equals(lang)) {
                        Trace.trPrintf(Trace.CONFIG, this, method, "Found it, using decoder " + langList[i][3]);
                        decoder = langList[i][3];
                        break;
                    }
                }
            }
        }
        if (decoder != null) {
            result = Charset.forName(decoder).newDecoder();
        }
        if (result != null) {
            result.onUnmappableCharacter(CodingErrorAction.IGNORE);
        }
        Trace.trExit(Trace.CONFIG, this, method, "Returning " + (result == null ? "null" : result.charset().name()));
        return result;
    }

    /**
     * Sets the language.
     */
    public void setLanguage(int index) {
        String method = "setLanguage";
        Trace.trEntry(Trace.CONFIG, this, method, "Setting language to index " + index);
        if (index >= 0 && index < langList.length) {
            String newLang = langList[index][1];
            Trace.trPrintf(Trace.CONFIG, this, method, "Setting language to " + newLang + ", LANGline is " + LANGLine);
            langIndex = index;
            if (newLang.equals("") || newLang.equals("AMENG") || newLang.equals("ameng")) {
                // Default language
                if (LANGLine != -1) {
                    lines.set(LANGLine, "* " + lines.get(LANGLine));
                }
            } else {
                String s = "LANGUAGE " + newLang;
                if (LANGLine == -1) {
                    lines.add(s);
                    LANGLine = lines.size() - 1;
                } else {
                    lines.set(LANGLine, s);
                }
            }
        } else {
            Trace.trPrintf(Trace.CONFIG, this, method, "Illegal value of index - max is " + langList.length);
        }
        Trace.trExit(Trace.CONFIG, this, method);
    }

    /**
     * Examines a line of the options file for interesting keywords.
     * 
     * @param line
     *            The line from the file (already in uppercase)
     * @param lineNum
     *            The line (0-based)
     * @return The return code (zero if not obsolete entry)
     */

    private int ExamineLine(String line, int lineNum) {
        String method = "ExamineLine";
        int rc = 0; // Return code
        Trace.trEntry(Trace.CONFIG, this, method, "Line " + lineNum + "" + line);
        if (line.startsWith("TCPP")) {
            // Found TCPPORT
            Trace.trPrintf(Trace.CONFIG, this, method, "Found TCPPORT");
            if (TCPPLine != -1) {
                // Comment out previous line
                String s = "*" + lines.get(TCPPLine);
                lines.set(TCPPLine, s);
            }
            TCPPLine = lineNum;
        } else if (line.startsWith("TCPADMINP")) {
            // Found TCPADMINPORT
            Trace.trPrintf(Trace.CONFIG, this, method, "Found TCPADMINPORT");
            if (TCPAPLine != -1) {
                // Comment out previous line
                String s = "*" + lines.get(TCPAPLine);
                lines.set(TCPAPLine, s);
            }
            TCPAPLine = lineNum;
        } else if (line.startsWith("SSLTCPP")) {
            // Found SSLTCPPORT
            Trace.trPrintf(Trace.CONFIG, this, method, "Found SSLTCPPORT");
            if (SSLPLine != -1) {
                // Comment out previous line
                String s = "*" + lines.get(SSLPLine);
                lines.set(SSLPLine, s);
            }
            SSLPLine = lineNum;
        } else if (line.startsWith("SSLTCPADMINP")) {
            // Found SSLTCPADMINPORT
            Trace.trPrintf(Trace.CONFIG, this, method, "Found SSLTCPADMINPORT");
            if (SSLAPLine != -1) {
                // Comment out previous line
                String s = "*" + lines.get(SSLAPLine);
                lines.set(SSLAPLine, s);
            }
            SSLAPLine = lineNum;
        } else if (line.startsWith("SHMP")) {
            // Found SHMPORT
            Trace.trPrintf(Trace.CONFIG, this, method, "Found SHMPORT");
            if (SHMPLine != -1) {
                // Comment out previous line
                String s = "*" + lines.get(SHMPLine);
                lines.set(SHMPLine, s);
            }
            SHMPLine = lineNum;
        } else if (line.startsWith("COMM")) {
            // Found COMMMETHOD
            StringTokenizer st = new StringTokenizer(line);
            st.nextToken();
            String commMethod = st.nextToken();
            if (commMethod.startsWith("SHARE")) {
                Trace.trPrintf(Trace.CONFIG, this, method, "Found COMMMETHOD SHAREDMEM");
                if (CMSHMLine != -1) {
                    // Comment out previous line
                    String s = "*" + lines.get(CMSHMLine);
                    lines.set(CMSHMLine, s);
                }
                CMSHMLine = lineNum;
            } else if (commMethod.startsWith("TCP")) {
                Trace.trPrintf(Trace.CONFIG, this, method, "Found COMMMETHOD TCPIP");
                if (CMTCPLine != -1) {
                    // Comment out previous line
                    String s = "*" + lines.get(CMTCPLine);
                    lines.set(CMTCPLine, s);
                }
                CMTCPLine = lineNum;
            } else if (commMethod.startsWith("V6")) {
                Trace.trPrintf(Trace.CONFIG, this, method, "Found COMMMETHOD V6TCPIP");
                if (CMV6Line != -1) {
                    // Comment out previous line
                    String s = "*" + lines.get(CMV6Line);
                    lines.set(CMV6Line, s);
                }
                CMV6Line = lineNum;
            }
        } else if (line.startsWith("DEVCONF")) {
            if (dcLines == null) {
                // Allocate array for list of line numbers
                dcLines = new ArrayList<Integer>();
            }
            dcLines.add(new Integer(lineNum));
        } else if (line.startsWith("VOLUMEH") || line.startsWith("VOLHIST")) {
            if (vhLines == null) {
                // Allocate array for list of line numbers
                vhLines = new ArrayList<Integer>();
            }
            vhLines.add(new Integer(lineNum));
        } else if (line.startsWith("LANG")) {
            Trace.trPrintf(Trace.CONFIG, this, method, "Found LANGUAGE");
            if (LANGLine != -1) {
                // Comment out previous line
                String s = "*" + lines.get(LANGLine);
                lines.set(LANGLine, s);
            }
            LANGLine = lineNum;
        } else {
            // Check for obsolete entries that should be commented out
            for (int i = 0; i < obsoleteOptions.length && rc == 0; i++) {
                if (line.startsWith(obsoleteOptions[i])) {
                    Trace.trPrintf(Trace.CONFIG, this, method, "Commenting out obsolete option");
                    rc = RC_OBSOLETE_OPTION; // Mark as needing to be commented
                }
            }
        }
        Trace.trExit(Trace.CONFIG, this, method, "" + rc);
        return rc;
    }

    public boolean getCommMethodStatus(String commMethod) {
        String method = "getCommMethodStatus";
        int lineNum = -1;
        boolean result = false;
        Trace.trEntry(Trace.CONFIG, this, method, "Querying " + commMethod);
        if (commMethod.startsWith("SHARE")) {
            lineNum = CMSHMLine;
        } else if (commMethod.startsWith("TCP")) {
            lineNum = CMTCPLine;
        } else if (commMethod.startsWith("V6")) {
            lineNum = CMV6Line;
        } else {
            Trace.trPrintf(Trace.CONFIG, this, method, "Unrecognized comm method");
        }
        if (lineNum == -1) {
            result = false;
        } else {
            // A line that disableCommMethod commented out keeps its number
            result = !lines.get(lineNum).startsWith("*");
        }
        Trace.trExit(Trace.CONFIG, this, method, "result: " + result);
        return result;
    }

    /**
     * SSL is always supported.
     */
    public boolean isSSLSupported() {
        return (true);
    }

    /**
     * Copies the contents of the old file into this OptionsFile instance.
     * Options that are obsolete are commented out.
     */
    public void copy(OptionsFile old) {
        String method = "copy";
        int lineNum = 0; // Current line
        Trace.trEntry(Trace.CONFIG, this, method, "Copying contents from " + old.optFile);
        initialize();
        lines = new ArrayList<String>(old.lines.size());
        Trace.trPrintf(Trace.CONFIG, this, method, old.lines.size() + " lines are being copied");
        for (int i = 0; i < old.lines.size(); i++) {
            String line = new String(old.lines.get(i));
            // Process keywords
            int rc = ExamineLine(line.toUpperCase(Locale.ENGLISH).trim(), lineNum);
            if (rc == RC_OBSOLETE_OPTION) {
                line = "* " + line; // Comment out obsolete option
            }
            lines.add(line);
            lineNum++;
        }
        Trace.trExit(Trace.CONFIG, this, method);
    }

    /**
     * Creates the various option files and environment files used for the
     * API/commline session. This method creates the following files:
     * <ul>
     * <li><b>Unix</b>: Generated client options file
     * <li><b>Unix</b>: System options file
     * <li><b>Unix</b>: User password file
     * <li><b>Unix</b>: userprofile file
     * <li><b>Windows</b>: Generated client options file
     * <li><b>Windows</b>: Generated environment file
     * <ul>
     * 
     * @param instanceDir
     *            Name of the DB2 instance directory (with path)
     * @return true if successful
     */
    private boolean doClientOptions(String instanceDir) {
        return (isWindows ? doClientOptionsWindows(instanceDir) : doClientOptionsUnix(instanceDir));
    }

    /**
     * Creates the various option files and environment files used for the
     * API/commline session on a Unix system. This method creates the following
     * files:
     * <ul>
     * <li>Generated client options file
     * <li>System options file
     * <li>User password file
     * <li>userprofile file
     * <ul>
     * 
     * @param instanceDir
     *            Name of the DB2 instance directory (with path)
     * @return true if successful
     */
    private boolean doClientOptionsUnix(String instanceDir) {
        String method = "doClientOptionsUnix";
        String optFileName = instanceDir + fileSep + UNIX_CLIENT_OPT_FILE;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        ServerDB sdb = ServerDB.getInstance();
        Trace.trEntry(Trace.CONFIG, this, method);
        // Create the client options file in the instance directory
        boolean result = true;
        String stanzaName = "" + sdb.getInstanceUser();
        int port = -1;
        if (sdb.isWindows())
            isDbBkupSharedMem = false;
        else if (sdb.isUpgrade() && getShmPort() != -1) {
            isDbBkupSharedMem = true;
        }
        if (isDbBkupSharedMem) {
            port = getShmPortWithDefault();
        } else {
            port = getTcpPortWithDefault();
        }
        String optFileLines[] = { "* ------------------------------------------------------------------------- *", "* This file was created by the TSM Instance Configuration Utility           *",
                "* ------------------------------------------------------------------------- *", "", "SERVERNAME   " + stanzaName };
        String sysFileLines[];
        if (isDbBkupSharedMem) {
            sysFileLines = new String[] { "", "SERVERNAME       " + stanzaName, "  * ----------------------------------------------------------------------- *",
                    "  * This stanza was added by the TSM Instance Configuration Utility         *", "  * ----------------------------------------------------------------------- *",
                    "  COMMMETHOD       SHAREDMEM", "  SHMPORT          " + port, "", "  ERRORLOGNAME     " + instanceDir + fileSep + LOGFILE };
        } else {
            sysFileLines = new String[] { "", "SERVERNAME       " + stanzaName, "  * ----------------------------------------------------------------------- *",
                    "  * This stanza was added by the TSM Instance Configuration Utility         *", "  * ----------------------------------------------------------------------- *", "  COMMMETHOD       TCPIP",
                    "  TCPPORT          " + port, "  TCPSERVERADDRESS 127.0.0.1", "", "  ERRORLOGNAME     " + instanceDir + fileSep + LOGFILE };
        }
        Trace.trPrintf(Trace.CONFIG, this, method, "Creating options file " + optFileName);
        try {
            writer = new BufferedWriter(ra.getFileWriter(optFileName, false));
            for (int i = 0; i < optFileLines.length; i++) {
                writer.write(optFileLines[i]);
                writer.newLine();
            }
            writer.flush();
            writer.close();
            writer = null;
        } catch (IOException ioe) {
            Trace.trPrintf(Trace.CONFIG, this, method, "IOException received writing options file");
            Trace.trFFDC(Trace.CONFIG, this, method, ioe);
            result = false;
        }
        // Update the system options file (keeping other stanzas, removing any
        // existing stanza if it exists)
        if (result) {
            ArrayList<String> tmpLines = new ArrayList<String>();
            boolean absorb = false;
            String sysFileName = null;
            String line = null;
            String mLine = null;
            RemoteAccess rootRA = sdb.getRootRA();
            try {
                sysFileName = sdb.getServerBinDir() + fileSep + "dbbkapi" + fileSep + "dsm.sys";
                Trace.trPrintf(Trace.CONFIG, this, method, "Updating system options file " + sysFileName);
                Trace.trPrintf(Trace.CONFIG, this, method, "stanzaName is " + stanzaName);
                try {
                    reader = new BufferedReader(rootRA.getFileReader(sysFileName));
                    line = reader.readLine();
                    while (line != null) {
                        if (line.trim().toUpperCase().startsWith("SERVERNAME")) {
                            // Cleanup the line
                            String currentStanza = "";
                            mLine = line.trim();
                            int firstBlank = mLine.indexOf(' ');
                            int firstTab = mLine.indexOf('\t');
                            int firstOne = -1;
                            try {
                                if (!(firstBlank == -1 && firstTab == -1)) {
                                    // at least one of these is not -1
                                    if (firstBlank == -1) {
                                        firstOne = firstTab;
                                    } else if (firstTab == -1) {
                                        firstOne = firstBlank;
                                    } else {
                                        firstOne = (firstBlank < firstTab ? firstBlank : firstTab);
                                    }
                                    currentStanza = mLine.substring(firstOne).trim();
                                }
                            } catch (Exception e) {
                                Trace.trPrintf(Trace.CONFIG, this, method, "Had an error with the following line: >" + mLine + "<");
                                Trace.trFFDC(Trace.CONFIG, this, method, e);
                            }
                            Trace.trPrintf(Trace.CONFIG, this, method, "Current stanza: " + currentStanza);
                            if (currentStanza.equalsIgnoreCase(stanzaName)) {
                                absorb = true;
                                Trace.trPrintf(Trace.CONFIG, this, method, "Found a match in dsm.sys");
                            } else {
                                absorb = false;
                            }
                        }
                        if (!absorb) {
                            // This stanza is not being replaced.
                            tmpLines.add(line);
                        }
                        line = reader.readLine();
                    }
                    reader.close();
                    reader = null;
                } catch (FileNotFoundException fnfe) {
                    Trace.trPrintf(Trace.CONFIG, this, method, "System options file not found");
                } // End of try block to read old file (if it exists)
                // tmp list contains old file lines (less our stanza if it was
                // there)
                writer = new BufferedWriter(rootRA.getFileWriter(sysFileName, false));
                // Write out the old file contents
                for (int i = 0; i < tmpLines.size(); i++) {
                    writer.write(tmpLines.get(i));
                    writer.newLine();
                }
                Trace.trPrintf(Trace.CONFIG, this, method, "Wrote " + tmpLines.size() + " lines from old file contents");
                // Write out our stanza lines
                for (int i = 0; i < sysFileLines.length; i++) {
                    writer.write(sysFileLines[i]);
                    writer.newLine();
                }
                Trace.trPrintf(Trace.CONFIG, this, method, "Appended " + sysFileLines.length + " lines for new stanza");
                writer.flush();
                writer.close();
                writer = null;
            } catch (IOException ioe) {
                Trace.trPrintf(Trace.CONFIG, this, method, "IOException editing system options file");
                Trace.trFFDC(Trace.CONFIG, this, method, ioe);
                result = false;
            }
        }
        // Create the password file
        if (!writePasswordFile(instanceDir, stanzaName)) result = false;
        if (!writeUserProfile(instanceDir)) result = false;
        Trace.trExit(Trace.CONFIG, this, method, "result: " + result);
        return result;
    }

    // Write the DSMI_CONFIG, DSMI_DIR and DSMI_LOG statements to userprofile
    // and usercshrc
    protected boolean writeUserProfile(String instanceDir) {
        String method = "writeUserProfile";
        String instFileLines[];
        ArrayList<String> tmpLines = new ArrayList<String>();
        String instFileName;
        String optFileName = instanceDir + fileSep + UNIX_CLIENT_OPT_FILE;
        String line;
        String libVar;
        ServerDB sdb = ServerDB.getInstance();
        boolean libPathInUse = true;
        boolean result = true;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        String apiBinDir = sdb.getServerBinDir() + fileSep + "dbbkapi";

        UNIXProtocol unixRA;
        if (ra instanceof UNIXProtocol) {
            unixRA = (UNIXProtocol) ra;
        } else {
            unixRA = null;
        }
        Trace.trEntry(Trace.CONFIG, this, method);
        try {
            String gskPath;
            switch (platform) {
            case PLATFORM_AIX:
                if (unixRA != null) {
                    try {
                        String libpath = unixRA.getEnvValue("LIBPATH");
                        libPathInUse = (libpath != null && libpath.length() != 0);
                    } catch (Exception e) {
                    }
                }
                gskPath = aixGskDir;
                libVar = libPathInUse ? "LIBPATH" : "LD_LIBRARY_PATH";
                break;
            case PLATFORM_LINUX:
                gskPath = linuxGskDir;
                libVar = "LD_LIBRARY_PATH";
                break;
            case PLATFORM_HP:
                gskPath = hpuxSolarisGskDir;
                libVar = "LD_LIBRARY_PATH";
                break;
            case PLATFORM_SUN:
                gskPath = hpuxSolarisGskDir;
                libVar = "LD_LIBRARY_PATH";
                break;
            default:
                gskPath = linuxGskDir;
                libVar = "LD_LIBRARY_PATH";
            }
            // Write to userprofile first
            instFileLines = new String[] { "DSMI_CONFIG=" + optFileName, "export DSMI_CONFIG", "DSMI_DIR=" + apiBinDir, "export DSMI_DIR", "DSMI_LOG=" + instanceDir, "export DSMI_LOG",
                    libVar + "=" + apiBinDir + ":" + gskPath + ":$" + libVar, "export " + libVar };
            instFileName = sdb.getHomeDirectory() + USERPROFILE;
            Trace.trPrintf(Trace.CONFIG, this, method, "Updating user profile " + instFileName);
            // Read the existing userprofile
            reader = new BufferedReader(ra.getFileReader(instFileName));
            line = reader.readLine();
            while (line != null) {
                if (line.indexOf("DSMI_CONFIG=") == -1 && line.indexOf("DSMI_DIR=") == -1 && line.indexOf("DSMI_LOG=") == -1) {
                    tmpLines.add(line);
                }
                line = reader.readLine();
            }
            reader.close();
            reader = null;
            // Open the file for writing
            writer = new BufferedWriter(ra.getFileWriter(instFileName, false));
            // Write the old contents
            for (int i = 0; i < tmpLines.size(); i++) {
                writer.write(tmpLines.get(i));
                writer.newLine();
            }
            // Write the new entries
            for (int i = 0; i < instFileLines.length; i++) {
                writer.write(instFileLines[i]);
                writer.newLine();
            }
            writer.flush();
            writer.close();
            writer = null;
            // Now for usercshrc file
            instFileLines = new String[] { "setenv DSMI_CONFIG " + optFileName, "setenv DSMI_DIR " + apiBinDir, "setenv DSMI_LOG " + instanceDir,
                    "setenv " + libVar + " " + apiBinDir + ":" + gskPath + ":$" + libVar };
            instFileName = sdb.getHomeDirectory() + USERCSHRC;
            Trace.trPrintf(Trace.CONFIG, this, method, "Updating user profile " + instFileName);
            // Read the existing file
            reader = new BufferedReader(ra.getFileReader(instFileName));
            tmpLines = new ArrayList<String>();
            line = reader.readLine();
            while (line != null) {
                if (line.indexOf("DSMI_CONFIG") == -1 && line.indexOf("DSMI_DIR") == -1 && line.indexOf("DSMI_LOG") == -1) {
                    tmpLines.add(line);
                }
                line = reader.readLine();
            }
            reader.close();
            reader = null;
            // Open for writing
            writer = new BufferedWriter(ra.getFileWriter(instFileName, false));
            // Write old contents
            for (int i = 0; i < tmpLines.size(); i++) {
                writer.write(tmpLines.get(i));
                writer.newLine();
            }
            // Write new entries
            for (int i = 0; i < instFileLines.length; i++) {
                writer.write(instFileLines[i]);
                writer.newLine();
            }
            writer.flush();
            writer.close();
            writer = null;
        } catch (IOException ioe) {
            Trace.trPrintf(Trace.CONFIG, this, method, "IOException editing userprofile: " + ioe.getMessage());
            result = false;
        }
        Trace.trExit(Trace.CONFIG, this, method, "result: " + result);
        return (result);
    }

    /**
     * Write the password file for the instance user
     */
    protected boolean writePasswordFile(String instanceDir, String stanzaName) {
        String method = "writePasswordFile";
        String HEADER_LINE = "This file contains an encrypted TSM password, do not change or delete.";
        String userId = "NULL";
        String nodeName = "";
        char encryptedNode[] = {};
        char pw[] = {};
        Trace.trEntry(Trace.CONFIG, this, method);
        String pwFileName = instanceDir + fileSep + UNIX_PASSWORD_FILE;
        ServerDB sdb = ServerDB.getInstance();
        RemoteAccess rootRA = sdb.getRootRA();
        boolean result = true;
        BufferedWriter writer = null;
        Trace.trEntry(Trace.CONFIG, this, method);
        try {
            writer = new BufferedWriter(rootRA.getFileWriter(pwFileName, false).getWriter());
            writer.write(HEADER_LINE);
            writer.newLine();
            char myChars[] = new char[23];
            myChars[0] = (char) (0x00);
            myChars[1] = (char) (0xEF);
            myChars[2] = (char) (0x03);
            // Next fields contain the lengths of the various fields, four
            // bytes each
            int offset = 3;
            offset = SetFour(myChars, offset, userId.length());
            offset = SetFour(myChars, offset, stanzaName.length());
            offset = SetFour(myChars, offset, nodeName.length());
            offset = SetFour(myChars, offset, encryptedNode.length);
            offset = SetFour(myChars, offset, pw.length);
            // Then write out the fields themselves
            writer.write(myChars);
            writer.write(userId);
            writer.write(stanzaName.toUpperCase(Locale.ENGLISH));
            writer.write(nodeName);
            writer.write(encryptedNode);
            writer.write(pw);
            writer.flush();
            writer.close();
            rootRA.chmod(pwFileName, "600");
        } catch (IOException ioe) {
            Trace.trPrintf(Trace.CONFIG, this, method, "IOException writing password file");
            Trace.trFFDC(Trace.CONFIG, this, method, ioe);
            result = false;
        }
        Trace.trExit(Trace.CONFIG, this, method, "result: " + result);
        return result;
    }

    // Stores an int as four big-endian bytes at idx, returns the next index
    private int SetFour(char[] out, int idx, int in) {
        out[idx] = (char) ((in >> 24) & 0xFF);
        out[idx + 1] = (char) ((in >> 16) & 0xFF);
        out[idx + 2] = (char) ((in >> 8) & 0xFF);
        out[idx + 3] = (char) (in & 0xFF);
        return (idx + 4);
    }

    /**
     * Creates the various option file used for the API/commline session on a
     * Windows system. This method creates the following files:
     * <ul>
     * <li>Generated client options file
     * <li>Generated environment file
     * <ul>
     * 
     * @param instanceDir
     *            Name of the DB2 instance directory (with path)
     * @return true if successful
     */
    private boolean doClientOptionsWindows(String instanceDir) {
        String method = "doClientOptionsWindows";
        ServerDB sdb = ServerDB.getInstance();
        String shortInstanceDir = sdb.getShortPath(instanceDir);
        String optFileName = shortInstanceDir + fileSep + WINDOWS_CLIENT_OPT_FILE;
        String envFileName = shortInstanceDir + fileSep + WINDOWS_ENV_FILE;
        String nodeName = "";
        BufferedWriter writer = null;
        WindowsProtocol rootRA = (WindowsProtocol) sdb.getRootRA();
        Trace.trEntry(Trace.CONFIG, this, method);
        // Create the options file in the instance directory
        boolean result = true;
        int port = -1;
        if (sdb.isUpgrade() && getShmPort() != -1) {
            isDbBkupSharedMem = true;
        }
        String optFileLines[];
        if (isDbBkupSharedMem) {
            port = getShmPortWithDefault();
            optFileLines = new String[] { "* ----------------------------------------------------------------------- *", "* This file was created by the TSM Instance Configuration Utility         *",
                    "* ----------------------------------------------------------------------- *", "",
                    "COMMMETHOD       SHAREDMEM", "SHMPORT          " + port, "ERRORLOGNAME     " + shortInstanceDir + fileSep + LOGFILE };
        } else {
            port = getTcpPortWithDefault();
            optFileLines = new String[] { "* ----------------------------------------------------------------------- *", "* This file was created by the TSM Instance Configuration Utility         *",
                    "* ----------------------------------------------------------------------- *", "",
                    "COMMMETHOD       TCPIP", "TCPPORT          " + port, "TCPSERVERADDRESS 127.0.0.1", "ERRORLOGNAME     " + shortInstanceDir + fileSep + LOGFILE };
        }
        Trace.trPrintf(Trace.CONFIG, this, method, "Creating options file " + optFileName);
        try {
            writer = new BufferedWriter(ra.getFileWriter(optFileName, false));
            for (int i = 0; i < optFileLines.length; i++) {
                writer.write(optFileLines[i]);
                writer.newLine();
            }
            writer.flush();
            writer.close();
            writer = null;
        } catch (Exception e) {
            Trace.trPrintf(Trace.CONFIG, this, method, "Exception received writing options file");
            Trace.trFFDC(Trace.CONFIG, this, method, e);
            result = false;
        }
        // Create environment file
        if (result) {
            Trace.trPrintf(Trace.CONFIG, this, method, "Creating env file " + envFileName);
            String envFileLines[] = { "DSMI_CONFIG=" + optFileName, "DSMI_LOG=" + shortInstanceDir };
            try {
                writer = new BufferedWriter(ra.getFileWriter(envFileName, false));
                for (int i = 0; i < envFileLines.length; i++) {
                    writer.write(envFileLines[i]);
                    writer.newLine();
                }
                writer.flush();
                writer.close();
                writer = null;
            } catch (Exception e) {
                Trace.trPrintf(Trace.CONFIG, this, method, "Exception received writing env file");
                Trace.trFFDC(Trace.CONFIG, this, method, e);
                result = false;
            }
        }
        Trace.trExit(Trace.CONFIG, this, method, "result: " + result);
        return (result);
    }

    /**
     * Since we could not find an options file, we are going to build one from
     * a set of default lines.
     */
    private void BuildDefaultOptionsFile() {
        String method = "BuildDefaultOptionsFile";
        Trace.trEntry(Trace.CONFIG, this, method);
        String[] defaultLines = new String[] { "* --------------------------------------------------------------- *", "* This file was created by the TSM Instance Configuration Utility *",
                "* --------------------------------------------------------------- *", "", "", "", "", "", "DEVCONFIG     devconf.dat", "VOLUMEHISTORY volhist.dat" };

        for (int lineNum = 0; lineNum < defaultLines.length; lineNum++) {
            ExamineLine(defaultLines[lineNum].toUpperCase(Locale.ENGLISH).trim(), lineNum);
            lines.add(defaultLines[lineNum]);
        }

        Trace.trExit(Trace.CONFIG, this, method);
    }

    /**
     * Returns a string displaying the name of the file. Useful for traces.
     * 
     * @return returns the options file name
     */
    @Override
    public String toString() {
        return "Options file " + optFile;
    }

    public void setDbBkupSharedMem(boolean b) {
        isDbBkupSharedMem = b;
    }

    public boolean isDbBkupSharedMem() {
        return isDbBkupSharedMem;
    }
}
