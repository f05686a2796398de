package com.syrerio.dsm.ServerConfig;

import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.syrerio.dsm.ServerConfig.util.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

//   DevConfig class which handles the devconfig file associated with an instance.
public class DevConfig implements ServerConfigConstants {

  //   Array of lines from the devconfig file.
  private ArrayList<String> lines;
  //   Array of integers with the lines number of all the device classes that were seen.
  private ArrayList<Integer> dcLines;
  //   Name of the devconfig file.
  private String dcFile;
  //   Remote access connection if needed.
  private RemoteAccess ra;

  private OptionsFile optionsFile;

  /**
   * These are prefixes, matched with startsWith against upper-cased, trimmed lines, so DEFINE,
   * DEFI and DEF all match DEF.
   */
  private static final String DEFINE = "DEF";
  private static final String DEVCLASS = "DEVC";
  private static final String SET = "SET";
  private static final String SERVERNAME = "SERVERN";
  private static final String SERVERPASSWORD = "SERVERP";
  /**
   * Device classes of these types are left out of getDevClasses.
   */
  private static final String DISK = "DISK";
  private static final String NAS = "NAS";
  private static final String CENTERA = "CENTERA";

  //   SERVERNAME SET line number
  private int SNLine;
  //   SERVERPASSWORD SET line number
  private int SPLine;


  /**
   * Constructor for the DevConfig file class.
   * @param devconfFile - Name of the devconfig file.
   * @param ra - Remote access connection info.
   * @param create - Indicates whether we should create a new one if it doesn't exist already.
   * @param optionsFile - Options file used to find the language decoder, may be null.
   * @throws IOException
   */
  public DevConfig(String devconfFile, RemoteAccess ra, Boolean create, OptionsFile optionsFile) throws IOException {
    String method = "Constructor";
    Trace.trEntry(Trace.CONFIG, this, method, "devconfFile: " + devconfFile);

    //   Initialize data.
    this.dcFile = devconfFile;
    this.ra = ra;
    this.optionsFile = optionsFile;
    // initialize and the new list must come before read, because read appends to lines and records
    // indexes into it.
    initialize();

    //   Create the lines array list.
    lines = new ArrayList<String>();

    //   Trace the type of connection being used.
    if (ra.getHostname() == null) {
      Trace.trPrintf(Trace.CONFIG, this, method, "Using connection to local machine.");
    } else {
      Trace.trPrintf(Trace.CONFIG, this, method, "Using connection to " + ra.getHostname() + " with user " + ra.getUsername());
    }

    // When create is set, a read failure is swallowed, and lines keeps whatever was read before
    // the failure, possibly nothing.
    try {
      //   Read the file's existing contents.
      read();
    } catch (IOException ioe) {
      //   Trace that we hit an exception while reading.
      Trace.trPrintf(Trace.CONFIG, this, method, "Exception reading file " + devconfFile);
      //   If we should create the file then don't throw the exception.
      if (!create) {
        throw ioe;
      }
      Trace.trPrintf(Trace.CONFIG, this, method, "Creating new file");
    }

    Trace.trExit(Trace.CONFIG, this, method);
    return;
  }
  /** 
   * Method to initialize fields in the class.
   */
  private void initialize() {
    dcLines = null;
    SNLine = -1;
    SPLine = -1;
    return;
  }

  /** 
   *   Method to read the contents of a devconfig file.
   * @throws IOException
   */
  private void read() throws IOException {
    String method = "read";
    int lineNum = 0;
    Trace.trEntry(Trace.CONFIG, this, method);

    BufferedReader reader;

    // The language decoder is used only when an options file supplies one.
    CharsetDecoder decoder = (optionsFile == null)? null: optionsFile.getLanguageDecoder();
    if (decoder != null) {
      reader = new BufferedReader(ra.getFileReader(dcFile, decoder, ra.getLineSeparator()));
    } else {
      reader = new BufferedReader(ra.getFileReader(dcFile));
    }

    //   Read the first line.
    String line = reader.readLine();
    //   Loop until we run out of lines
    while (line != null) {
      //   The line will always be upshifted and have leading and trailing blanks removed.
      ExamineLine(line.toUpperCase(Locale.ENGLISH).trim(), lineNum);
      //   Add the original line to our lines array.
      lines.add(line);

      //   Read the next line.
      line = reader.readLine();
      // lineNum is advanced after add, so it always equals the index the examined line receives in
      // lines. Since ExamineLine runs before add, only earlier lines are in the list while a line
      // is examined.
      ++lineNum;
    }
    reader.close();

    Trace.trExit(Trace.CONFIG, this, method);
    return;
  }

  /**
   * Method used to write out the lines that we read from the devconfig file
   * and any modifications that were made to them.
   * @return boolean True if we were successful at writing the file out, 
   * false if we were not.
   */
  public boolean write() {
    String method = "write";
    int lineCount = 0;
    Boolean result = true;
    Trace.trEntry(Trace.CONFIG, this, method);

    try {
      //   Get a BufferedWriter for the write.
      BufferedWriter writer = new BufferedWriter(ra.getFileWriter(dcFile, false));

      //  Write each line out on its own line.
      for (int i = 0; i < lines.size(); ++i) {
        // newLine uses this JVM's line separator, whatever separator the file was read with.
        writer.write(lines.get(i));
        writer.newLine();
        ++lineCount;
      }

      //  Write all the data out.
      writer.flush();
      //  Close the file.
      writer.close();
    } catch (IOException ioe) {
      //   We received an IOException, write the information out to the
      //   trace file and set the return code to false.
      Trace.trPrintf(Trace.CONFIG, this, method, "IOException received writing devconfig file");
      Trace.trPrintf(Trace.CONFIG, this, method, ioe.toString());
      // The "Wrote" trace below then counts only the lines written before the failure.
      result = false;
    }
    //   Write the number of lines written and a normal exit trace record.
    Trace.trPrintf(Trace.CONFIG, this, method, "Wrote " + lineCount + " lines");
    Trace.trExit(
        Trace.CONFIG,
        this,
        method,
        "result: " + result);
    return result;
  }	

  public String getServerName() {
    String method = "getServerName";
    String name = null;
    Trace.trEntry(Trace.CONFIG, this, method, "SNLine is " + SNLine);
    if (SNLine != -1) {
      // The original line is read, not the upper-cased copy, so the name keeps its case. The value
      // is the last blank-separated token, e.g. "set servername Srv1" gives "Srv1".
      name = (lines.get(SNLine)).trim();
      name = name.substring(name.lastIndexOf(" ")+1);
    }
    Trace.trExit(Trace.CONFIG, this, method, "Returning " + name);
    return name;
  }

  public String getServerPassword() {
    String method = "getServerPassword";
    String pw = null;
    Trace.trEntry(Trace.CONFIG, this, method, "SPLine is " + SPLine);
    if (SPLine != -1) {
      // The same rule applies as in getServerName: the last blank-separated token of the original
      // line.
      pw = (lines.get(SPLine)).trim();
      pw = pw.substring(pw.lastIndexOf(" ")+1);
    }
    Trace.trExit(Trace.CONFIG, this, method, "Returning " + (pw == null ? null : "********"));
    return pw;
  }

  public String[][] getDevClasses() {
    String method = "getDevClasses";
    Trace.trEntry(Trace.CONFIG, this, method);
    String[][] result;
    // An empty array, never null, is returned when no supported device class was seen.
    if (dcLines == null) {
      result = new String[0][2];
    } else {
      result = new String[dcLines.size()][2];
      for (int i=0; i<dcLines.size(); i++) {
        // Each row is {class name, remaining parameters joined by single blanks}. For example,
        // "define devclass LTOC devtype=lto  library=L1" gives {"LTOC", "devtype=lto library=L1"}.
        // The first two tokens are skipped unchecked, because ExamineLine records only DEF...
        // DEVC... lines.
        StringTokenizer st = new StringTokenizer(lines.get(dcLines.get(i).intValue()));
        st.nextToken(); // DEF
        st.nextToken(); // DEVC
        result[i][0] = st.nextToken();
        String s2 = "";
        while (st.hasMoreTokens()) {
          s2 = s2 + " " + st.nextToken();
        }
        Trace.trPrintf(Trace.CONFIG, this, method, "Line " + dcLines.get(i) + " is devclass " + result[i][0]);
        result[i][1] = s2.trim();
      }
    }
    Trace.trExit(Trace.CONFIG, this, method, "Returning " + result.length + " lines");
    return result;
  }

  /**
   * Look at this line to see if it has information we want to remember
   * @param line - The String with the whole line in it.
   * @param lineNum - The line number.
   */
  private void ExamineLine(String line, int lineNum) {
    String method = "ExamineLine";
    Trace.trEntry(Trace.CONFIG, this, method, "Line " + lineNum + " is: "+ line);

    // The line here is upper-cased and trimmed. Only DEFINE DEVCLASS and SET lines are examined,
    // and every line is kept unchanged in lines.
    if (line.startsWith(DEFINE)) {
      // Get the part of the line after DEFINE
      line = line.substring(line.indexOf(" ")).trim();

       Trace.trPrintf(Trace.CONFIG, this, method, "Found DEFINE: " + line);
      // Only want to handle the define device-class lines
      if (line.startsWith(DEVCLASS)) {
        // Handle this line if this is a supported devtype
        String devType = findDevType(line);
        // Lines without a devtype, and DISK, NAS and CENTERA classes, are not recorded.
        if (devType != null &&
            !devType.equals(DISK) &&
            !devType.equals(NAS) &&
            !devType.equals(CENTERA)) {
          // Add this line to the array list of device ecalsses lines
          if (dcLines == null) dcLines = new ArrayList<Integer>();
          // This records the index the line will get in lines, as set up by read and copy.
          dcLines.add(new Integer(lineNum));
        } else {
          Trace.trPrintf(Trace.CONFIG, this, method, "Skipping unsupported devtype: " + devType);
        }

      }
    } else if (line.startsWith(SET)) {
      // Extract the server name or password from the line
      StringTokenizer st = new StringTokenizer(line, " ");
      // Only SET lines with exactly three tokens are considered. A value containing blanks makes
      // the line ignored.
      if (st.countTokens() == 3) {
        st.nextToken(); // SET
        String token = st.nextToken();
        Trace.trPrintf(Trace.CONFIG, this, method, "Found SET: " + token);
        if (token.startsWith(SERVERNAME)) {
          // When the name is set more than once, the earlier line gets a "*" prefix, so it no
          // longer starts with SET and only the last setting is returned. The edit is made in
          // lines and is stored by write.
          if (SNLine != -1) {
            String s1 = "*" + lines.get(SNLine);
            lines.set(SNLine, s1);
          }
          SNLine = lineNum;
        }
        else if (token.startsWith(SERVERPASSWORD)) {
          // Duplicate password lines are handled the same way.
          if (SPLine != -1) {
            String s1 = "*" + lines.get(SPLine);
            lines.set(SPLine, s1);
          }
          SPLine = lineNum;
        }
      }
    }

    Trace.trExit(Trace.CONFIG, this, method);
    return;
  }

  /**
   * This method isolates and returns the devtype from the 
   * define devclass devconfig file command.
   * @param line - the line to isolate the devtype from.
   * @return String with the devtype.  If there is no devtype then
   * it will be null.
   */
  public static String findDevType(String line) {

    // The line must already be upper-cased, because the search is for the literal DEVT. For
    // example, "DEVCLASS LTOC DEVTYPE=LTO LIBRARY=L1" gives "LTO".
    String result = null;

    //   Look for the devtype parameter.
    int idx = line.indexOf(" DEVT");
    //   If it isn't preceded by a blank, only accept it at the start of the line.
    if (idx == -1) {
      idx = line.indexOf("DEVT");
      if (idx != 0) {
        //   We didn't find it starting at the beginning of the line, that
        //   isn't right.
        idx = -1;
      }
    }
    if (idx != -1) {
      //   Get the rest of the line after the DEVT parameter name.
      String devt = line.substring(idx);

      //   Find the equal sign that should be next.
      idx = devt.indexOf("=");
      // The first '=' after DEVT is used. With no '=', the result stays null.
      if (idx != -1) {
        //   Get the string portion after the equal sign.
        devt = devt.substring(idx + 1);

        //   Look for a trailing parameter.
        idx = devt.indexOf(" ");
        // A blank directly after '=' cuts devt to empty, so "DEVTYPE= LTO" yields null.
        if (idx != -1) {
          //   Extract just the devtype.
          devt = devt.substring(0, idx);
        }
        //   Trim the leading and trailing blanks off of the devtype.
        result = devt.trim();
        if (result.length() == 0) result = null;
      }
    }

    return result;
  }

  public void copy(DevConfig old) {
    String method = "copy";
    int lineNum = 0;
    Trace.trEntry(Trace.CONFIG, this, method, "Copying from " + old.dcFile);

    // This starts over, so indexes and the duplicate SET handling are rebuilt for the copied lines
    // and old.lines is not edited. Only lines come from old, so write stores the copy at this
    // object's own dcFile.
    initialize();
    lines = new ArrayList<String>(old.lines.size());

    Trace.trPrintf(Trace.CONFIG, this, method, old.lines.size() + " lines are being copied");

    //   Copy each line.  'old'is the original set of lines and lines is the
    //   new set of lines that we are creating.
    for (int i = 0; i < old.lines.size(); ++i) {
      String line = new String(old.lines.get(i));

      //   The line will always be upshifted and have leading and trailing
      //   blanks removed.
      ExamineLine(line.toUpperCase(Locale.ENGLISH).trim(), lineNum);
      //   Add the line to our lines array list.
      lines.add(line);
      ++lineNum;
    }

    Trace.trExit(Trace.CONFIG, this, method);
    return;

  }


}
