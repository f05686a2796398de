/*
 * Keeps one process-wide list of UpgradeStatus entries, mirrored to an XML status file through
 * ServerDB's upgrade file helpers, plus an index marking the current entry. The private
 * constructor picks the file path and loads the file: a fixed path on Unix, or a directory read
 * from the Windows registry. getInstance creates that single instance on first use. addNew and
 * UpgradeStatus.setStatus both lead to writeStatusFile, which rereads the file, merges in the
 * changed entry by disk file, writes header, entries and trailer, then swaps in the merged list.
 * currentIndex points into that list, so it is looked up again after every rewrite.
 */
package com.syrerio.dsm.UpgradeWizard;

import com.ibm.tivoli.remoteaccess.WindowsProtocol;
import com.syrerio.dsm.ServerConfig.ServerDB;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.net.ConnectException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class UpgradeStatusList {

    private static final String STATUS_FILE_UNIX = "/etc/tivoli/tsm_upgrade_status";
    private static final String STATUS_FILE_WIN = "\\supgrade.sts";
    private static final String STATUS_FILE_TAG = "StatusFile";
    private static final String COMMENT_TAG = "Comment";
    /**
     * Chosen once in the constructor and used for every read and write.
     */
    private String statusFile = null;
    private static UpgradeStatusList _myInstance = null;
    private ArrayList<UpgradeStatus> list = null;
    private ServerDB sdb = null;
    /**
     * Index into list, with -1 meaning no current entry. Because writeStatusFile replaces list,
     * the index is recomputed there by disk file.
     */
    private int currentIndex = -1;

    /**
     * The result of readStatusFile is ignored here, so an unreadable file leaves the list empty or
     * holding only the entries parsed before the failure.
     */
    private UpgradeStatusList() {
        sdb = ServerDB.getInstance();
        _myInstance = this;
        list = new ArrayList<UpgradeStatus>();

        if (sdb.isWindows()) {
            statusFile = getWinStatusFile();
        } else {
            statusFile = STATUS_FILE_UNIX;
        }

        readStatusFile(list);
    }

    /**
     * Synchronized so concurrent first calls build only one instance and read the file only once.
     */
    public static synchronized UpgradeStatusList getInstance() {
        if (_myInstance == null) {
            _myInstance = new UpgradeStatusList();
        }

        return _myInstance;
    }

    /**
     * Returns a new array on each call; the array is separate from the list but holds the same
     * UpgradeStatus objects.
     */
    public UpgradeStatus[] getUpgradeList() {

        // Instantiate an UpgradeStatus array of the list's size, and then call .toArray()
        // with it, which will assign the ArrayList values to the UpgradeStatus array.
        UpgradeStatus[] us = new UpgradeStatus[list.size()];
        us = list.toArray(us);

        return us;
    }

    public boolean addNew(String diskFile, String optFile) {
        String method = "addNew";
        boolean result = true;
        sdb.Trace(this, method, "enter");
        sdb.Trace(this, method, "dskFile is " + diskFile);
        sdb.Trace(this, method, "optFile is " + optFile);

        // Remove entry if it already exists
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getDiskFile().equals(diskFile)) {
                sdb.Trace(this, method, "Entry already exists...removing");
                list.remove(i);
                i--;
            }
        }

        // writeStatusFile merges by disk file, so any entry for this disk file still in the file
        // is replaced by newEntry there too.
        UpgradeStatus newEntry = new UpgradeStatus(this, diskFile, optFile);
        list.add(newEntry);
        writeStatusFile(newEntry);
        // Done after the write because writeStatusFile swaps in a new list, and the index must
        // refer to it.
        setCurrent(diskFile);
        sdb.Trace(this, method, "Setting currentIndex to " + currentIndex);

        sdb.Trace(this, method, "exit, result " + result);
        return result;
    }

    /**
     * Returns null when no entry is current.
     */
    public UpgradeStatus getCurrent() {
        String method = "getCurrent";
        UpgradeStatus result = null;
        sdb.Trace(this, method, "enter");
        if (currentIndex != -1) {
            result = list.get(currentIndex);
        }
        sdb.Trace(this, method, "exit, returning: " + result);
        return result;
    }

    /**
     * Linear scan by disk file; if several entries match, the last one wins, and null or no match
     * leaves -1.
     */
    public void setCurrent(String entry) {
        String method = "setCurrent";
        sdb.Trace(this, method, "enter, entry: " + entry);
        currentIndex = -1;
        if (entry != null) {
            for (int i = 0; i < list.size(); i++) {
                if (entry.equals(list.get(i).getDiskFile())) {
                    currentIndex = i;
                }
            }
        }
        sdb.Trace(this, method, "exit, index is " + currentIndex);
    }

    /**
     * Same as setCurrent but matched on instance key; entries whose key is the placeholder return
     * null from getInstanceKey and never match.
     */
    public void setCurrentKey(String entry) {
        String method = "setCurrentKey";
        sdb.Trace(this, method, "enter, entry: " + entry);
        currentIndex = -1;
        if (entry != null) {
            for (int i = 0; i < list.size(); i++) {
                if (entry.equals(list.get(i).getInstanceKey())) {
                    currentIndex = i;
                }
            }
        }
        sdb.Trace(this, method, "exit, index is " + currentIndex);
    }

    /**
     * Fills the list passed in and never throws. Any read or parse failure is traced, leaving
     * whatever entries were already added.
     * @return false when the file exists but could not be read or parsed
     */
    private boolean readStatusFile(ArrayList<UpgradeStatus> list) {
        String method = "readStatusFile";
        NodeList comments;
        boolean result = true;

        // try-with-resources skips closing a null resource. A null reader means nothing was
        // opened: the result is true when the file does not exist (empty list) and false when it
        // exists but could not be opened.
        try (Reader reader = sdb.openUpgradeFileForReadingAR(statusFile)) {
            if (reader != null) {
                sdb.Trace(this, method, "reader is " + reader);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // The status file never has a DOCTYPE; refusing one keeps external entities out
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException pce) {
                    sdb.Trace(this, method, pce);
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(new InputSource(reader));
                sdb.Trace(this, method, "doc is " + doc);
                // Merges adjacent text nodes, so the single item(0) that UpgradeStatus reads holds
                // the whole value, including escaped characters.
                doc.getDocumentElement().normalize();
                // The Comment element only carries the header's timestamp, which is traced and not
                // stored.
                NodeList commentList = doc.getElementsByTagName(COMMENT_TAG);
                if (commentList != null && commentList.getLength() > 0) {
                    comments = ((Element) commentList.item(0)).getChildNodes();
                    if (comments.getLength() > 0) {
                        sdb.Trace(this, method, comments.item(0).getNodeValue().trim());
                    }
                }

                NodeList upgradeList = doc.getElementsByTagName(UpgradeStatus.STATUS_ENTRY_TAG);
                if (upgradeList != null && upgradeList.getLength() > 0) {
                    sdb.Trace(this, method, "There are " + (upgradeList.getLength()) +
                            " upgrades in progress");
                    // Add an entry for each status element
                    for (int i = 0; i < upgradeList.getLength(); i++) {
                        Node node = upgradeList.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element upgradeElement = (Element) node;
                            try {
                                // A rejected entry is skipped and loading continues. Any other
                                // exception from the constructor reaches the outer catch, which
                                // stops loading the remaining entries and returns false.
                                list.add(new UpgradeStatus(this, upgradeElement));
                            } catch (FileNotFoundException fnfe) {
                                // Error already traced by the constructor, skip this entry
                            }

                        }
                    }
                }
            } else {
                // No reader: the file is not there, or it is there and can't be opened
                result = !sdb.getUpgradeRootRA().exists(statusFile);
            }
        } catch (FileNotFoundException fnf) {
            // result stays true, so a missing file reads as an empty list.
            sdb.Trace(this, method, "File " + statusFile + " was not found");
        } catch (SAXParseException SAXpe) {
            sdb.Trace(this, method, "Error parsing upgrade XML file at line " +
                    SAXpe.getLineNumber());
            sdb.Trace(this, method, "Error: " + SAXpe.getMessage());
            sdb.Trace(this, method, SAXpe);
            // Returning false makes writeStatusFile fall back to the in-memory entries instead of
            // what was parsed.
            result = false;
        } catch (Exception e) {
            sdb.Trace(this, method, "Error parsing upgrade XML file");
            sdb.Trace(this, method, e);
            result = false;
        }

        sdb.Trace(this, method, "Exit");
        return result;
    }

    /**
     * Rereads the file and rewrites every entry, replacing the one whose disk file matches
     * changedEntry, so changes made by other holders of the file are kept. When the file can't be
     * read, the entries held here are written instead.
     */
    public synchronized boolean writeStatusFile(UpgradeStatus changedEntry) {
        // Synchronized so two rewrites from this process cannot interleave their read, write and
        // list swap.
        String method = "writeStatusFile";
        boolean result = true;
        boolean wroteChangedEntry = false;
        BufferedWriter writer = null;

        // Read existing status if any from file
        ArrayList<UpgradeStatus> tmpList = new ArrayList<UpgradeStatus>();
        sdb.Trace(this, method, "enter");
        if (!readStatusFile(tmpList)) {
            // Copies the entries held here so the list can be replaced below without sharing the
            // ArrayList.
            tmpList = new ArrayList<UpgradeStatus>(list);
        }

        // Write out new status content
        writer = sdb.openUpgradeFileForWritingAR(statusFile);
        writeHeader(writer);
        // Stops at the first entry whose write fails, but the trailer is still written and the
        // file closed.
        for (int i = 0; i < tmpList.size() && result == true; i++) {
            // Every file entry with the same disk file is replaced by the changedEntry object
            // itself. Callers holding that object, such as the result of getCurrent, keep a live
            // reference into the new list.
            if (tmpList.get(i).equals(changedEntry)) {
                result = changedEntry.write(writer);
                tmpList.set(i, changedEntry);
                wroteChangedEntry = true;
            } else {
                result = tmpList.get(i).write(writer);
            }
        }

        // The changed entry was not in the file, as with a new entry from addNew, so it is
        // appended at the end.
        if (result == true && !wroteChangedEntry) {
            result = changedEntry.write(writer);
            tmpList.add(changedEntry);
        }

        writeTrailer(writer);
        sdb.closeFile(writer);
        // The current entry is found again by its disk file in the list just read.
        UpgradeStatus current = currentIndex != -1 && currentIndex < list.size() ? list.get(currentIndex) : null;
        // Apart from changedEntry, the new list holds freshly parsed objects, so entries from
        // earlier getUpgradeList arrays are no longer in it.
        list = tmpList;
        if (current != null) setCurrent(current.getDiskFile());
        sdb.Trace(this, method, "enter");
        return result;
    }
    /**
     * Writes out header of XML file.
     */
    private void writeHeader(BufferedWriter writer) {
        String method = "writeHeader";

        // LONG date and time in the English locale, independent of the system locale; the text is
        // only traced when read back.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.ENGLISH);
        Date now = new Date();

        String[] headerLines = {
            "<" + STATUS_FILE_TAG + ">",
            "  <" + COMMENT_TAG + ">",
            "    Last updated on " + df.format(now),
            "  </" + COMMENT_TAG + ">"
        };

        // Each line's IOException is traced and the loop continues with the next line.
        for (int i = 0; i < headerLines.length; i++) {
            try {
                writer.write(headerLines[i]);
                writer.newLine();
            } catch (IOException ioe) {
                sdb.Trace(this, method, ioe);
            }
        }
    }

    private void writeTrailer(BufferedWriter writer) {
        String method = "writeTrailer";

        try {
            writer.write("</" + STATUS_FILE_TAG + ">");
            writer.newLine();
        } catch (IOException ioe) {
            sdb.Trace(this, method, ioe);
        }
    }

    /**
     * Reads the install path from a registry value over the upgrade root's remote protocol. The
     * cast requires that root to be a WindowsProtocol, which holds because this runs only when
     * isWindows is true.
     */
    private String getWinStatusFile() {
        String method = "getWinStatusFile";
        String key = "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Path";
        String baseDir = null;
        sdb.Trace(this, method, "enter");
        WindowsProtocol wp = (WindowsProtocol) sdb.getUpgradeRootRA();

        try {
            baseDir = wp.getRegistryKeyString(key);
            sdb.Trace(this, method, "baseDir is " + baseDir);
        } catch (ConnectException ce) {
            // One message code is left untraced and the others are traced; in every case baseDir
            // stays null and the default below is used.
            if (!ce.getMessage().startsWith("CTGRI0012E")) {
                sdb.Trace(this, method, ce);
            }
        }

        if (baseDir == null) {
            baseDir = "C:\\Program Files\\Tivoli\\TSM";
        }

        try {
            // Creates the directory if it is missing; a failure is only traced and the path is
            // still returned.
            if (!wp.exists(baseDir)) {
                wp.mkDirs(baseDir);
            }
        } catch (Exception ce) {
            sdb.Trace(this, method, ce);
        }

        sdb.Trace(this, method, "exit, returning " + baseDir + STATUS_FILE_WIN);
        // baseDir carries no trailing separator and STATUS_FILE_WIN starts with one, so "D:\x"
        // becomes "D:\x\supgrade.sts".
        return baseDir + STATUS_FILE_WIN;
    }
}
