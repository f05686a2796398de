// Stand-in for the remote-access library's result of a command run on the target host.
package com.ibm.tivoli.remoteaccess;

public class ProgramOutput {
    private final String commandLine;
    private final int returnCode;
    private final byte[] stdout;
    private final String stderr;

    ProgramOutput(String commandLine, int returnCode, byte[] stdout, String stderr) {
        this.commandLine = commandLine;
        this.returnCode = returnCode;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    public int getReturnCode() { return returnCode; }
    public String getStdout() { return new String(stdout); }
    public byte[] getStdoutBytes() { return stdout; }
    public String getStderr() { return stderr; }
    public String getCommandLine() { return commandLine; }
}
