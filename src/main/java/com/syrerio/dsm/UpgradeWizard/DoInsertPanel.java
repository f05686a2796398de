package com.syrerio.dsm.UpgradeWizard;

import com.syrerio.dsm.ConfigWizard.CommonPanel;
import com.syrerio.dsm.ServerConfig.ServerConfig;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.ServerDB;
import com.syrerio.dsm.ServerConfig.StatusNotifier;

import java.awt.Dimension;
import java.io.File;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * Wizard panel that runs the database insert and, for a network upgrade, the extract from the
 * other server, showing each one's output in its own box. Next stays disabled until signalDone
 * sees both finish or either fail.
 */
public class DoInsertPanel extends CommonPanel implements ServerConfigConstants, LoadDoneNotifier, UpgradeConstants
{

  private static final long serialVersionUID = 1L;
  private JTextArea insertOutputArea; // output text area for the loading messages
  private JTextArea extractOutputArea; // output text area for the loading messages
  private String PanelDesc = null;
  private String insertLabelText = null;
  private String extractLabelText = null;
  private String endExtractText = null;
  private String endInsertText = null;
  private String waitingForInsertText = null;

  private UpgradeStatus statusObj = null;

  private boolean extractStarted = false;
  private boolean extractDone = false, insertDone = false;
  private boolean isNetworkUpgrade = false;
  private StatusNotifier insertSN = null;
  private StatusNotifier extractSN = null;
  /**
   * -1 means no return code has been reported yet; signalDone replaces each with the real code.
   */
  private int extractRc = -1, insertRc = -1;


  @Override
  protected void initialize()
  {
    String method = "initialize";
    sdb.Trace(this, method, "enter");

    // Taken once here and reused by panelIsDisplayed and startExtract, so the current status entry
    // must be set before this panel is built.
    statusObj = UpgradeStatusList.getInstance().getCurrent(); // acquire reference to current status object

    if (proxy.substitute("$UpgradeMethod$").equals(UPGRADE_METHOD_NETWORK))
      isNetworkUpgrade = true;

    // A network upgrade gets no description text, which leaves vertical room for the second output
    // box.
    if (isNetworkUpgrade)
      commonInit();
    else
      commonInit(PanelDesc);

    // set up text area for messages
    insertOutputArea = new JTextArea((String) null);
    insertOutputArea.setLineWrap(false);
    insertOutputArea.setEditable(false);
    insertOutputArea.setFocusable(true);
    insertOutputArea.setWrapStyleWord(false);
    insertOutputArea.setFont(getFont());
    insertOutputArea.setBackground(background);
    // A fixed large preferred size keeps the scroll pane showing scrollbars instead of growing the
    // panel as output arrives.
    insertOutputArea.setPreferredSize(new Dimension(1600, 120000));
    insertOutputArea.setOpaque(true);

    JScrollPane jScrollPane = new JScrollPane(insertOutputArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    if (isNetworkUpgrade)
    {
      JLabel newLabel = new JLabel(insertLabelText);
      newLabel.setFont(font);
      newLabel.setBackground(background);
      newLabel.setOpaque(true);

      add(newLabel);
      jScrollPane.setPreferredSize(new Dimension(600, 170));
    }
    else
      jScrollPane.setPreferredSize(new Dimension(600, 265));

    add(jScrollPane);

    // extractOutputArea is only created on this path; on the media path it stays null, and
    // BoxHandler compares against it to tell the extract box apart.
    if (isNetworkUpgrade)
    {
      // add a little space before the next label
      add(Box.createRigidArea(new Dimension(0, 8)));

      JLabel oldLabel = new JLabel(extractLabelText);
      oldLabel.setFont(font);
      oldLabel.setBackground(background);
      oldLabel.setOpaque(true);

      add(oldLabel);

      // set up text area for messages
      extractOutputArea = new JTextArea((String) null);
      extractOutputArea.setLineWrap(false);
      extractOutputArea.setEditable(false);
      extractOutputArea.setFocusable(true);
      extractOutputArea.setWrapStyleWord(false);
      extractOutputArea.setFont(getFont());
      extractOutputArea.setBackground(background);
      extractOutputArea.setPreferredSize(new Dimension(1600, 120000));
      extractOutputArea.setOpaque(true);

      jScrollPane = new JScrollPane(extractOutputArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
          ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      jScrollPane.setPreferredSize(new Dimension(600, 170));

      add(jScrollPane);
    }

    sdb.Trace(this, method, "exit");
  }

  @Override
  public void panelIsDisplayed()
  {
    super.panelIsDisplayed();
    int rc = 0;
    sdb.Trace(this, "panelIsDisplayed", "enter");

    // Previous stays disabled for good once the load starts; Next is re-enabled only by a failed
    // start here or by signalDone.
    gui.setNextButtonEnabled(false); // disable the next button until the loading is finished
    gui.setPreviousButtonEnabled(false);

    // sdb.getOptionsFile() is read further down without a null check, so setting the instance dir
    // here must leave it non-null.
    if (sdb.getOptionsFile() == null)
    {
      // options file object is not set - update the instance dir from the current status object
      sdb.Trace(this, "panelIsDisplayed", "Updating status instance dir");
      sdb.setInstanceDir(statusObj.getInstanceDir(), false, true);
    }

    // Built before the insert starts so that messages arriving immediately already have a box to
    // go into.
    insertSN = new BoxHandler(this, sdb, insertOutputArea);

    // The extract is not started here; BoxHandler.addMessage calls startExtract once the insert
    // output shows ANR1336I.
    if (proxy.substitute("$UpgradeMethod$").equals(UPGRADE_METHOD_NETWORK))
    {
      // load from the file system first and then from the other server
      extractSN = new BoxHandler(this, sdb, extractOutputArea);

      // run the insertion command here
      sdb.Trace(this, "panelIsDisplayed", "Starting network insertion");
      rc = sdb.insertNetwork(insertSN, null, sdb.getOptionsFile().getFilename());
      sdb.Trace(this, "panelIsDisplayed", "rc " + rc + " from ServerDB.insertNetwork");
    }
    else
    {
      // run the insertion command here
      sdb.Trace(this, "panelIsDisplayed", "Starting media insertion");

      // no extract, mark it done
      extractDone = true;
      extractRc = 0;

      // use the insert status notifier
      rc = sdb.insertMedia(insertSN, MANIFEST_FILE);

      sdb.Trace(this, "panelIsDisplayed", "rc " + rc + " from ServerDB.insertMedia");
    }

    // set the dbmcomm text depending on whether the options file uses shared memory or tcp/ip
    proxy.setVariable("$DBM_COMM$",
        sdb.getOptionsFile().isDbBkupSharedMem() ? proxy.getValue("ConfigSummary.DBMCommShm") : proxy.getValue("ConfigSummary.DBMCommTCP"));

    // if it didn't start - enable the next button to move on
    if (rc != 0)
      gui.setNextButtonEnabled(true);

    sdb.Trace(this, "panelIsDisplayed", "exit, rc " + rc);
    return;
  }

  // we have started the load from the file system, we need to start the
  // extract on the other server now
  private void startExtract()
  {

    int rc = 0;

    sdb.Trace(this, "startExtract", "enter");

    // start extract on other server
    String optionsFilename = statusObj.getOptFile(); // get options file from the current status object

    // The disk file's parent directory is the working dir, e.g. a disk file C:\srv\dsmserv.dsk
    // gives C:\srv.
    String workingDir = (new File(statusObj.getDiskFile())).getParent(); // working dir is the directory of the disk file

    rc = sdb.insertNetwork(extractSN, workingDir, optionsFilename);
    sdb.Trace(this, "startExtract", "rc from extract was " + rc);
    // An extract that did not start sends no extractDbDone of its own
    if (rc != 0)
      extractSN.signalEvent("extractDbDone", rc);

    // Set even if insertNetwork returned a nonzero rc, so a failed extract is never retried.
    extractStarted = true; // so we don't start again

    sdb.Trace(this, "startExtract", "exit");
    return;
  }

  /**
   * Missing message keys are only traced; the fields stay null or empty, with no defaults as in
   * DoPreparePanel.
   */
  @Override
  protected void SetLabels()
  {

    sdb.Trace(this, "SetLabels", "enter");
    sdb.Trace(this, "SetLabels", "The wizard is being run in " + proxy.substitute("$INSTALLER_LOCALE$"));

    // get the panel title
    PanelTitle = proxy.getValue("DoLoadPanel.PanelTitle");
    if (PanelTitle == null || PanelTitle.length() == 0)
      sdb.Trace(this, "SetLabels", "DoLoadPanel.PanelTitle not found in msg file.");

    // get the description
    PanelDesc = proxy.getValue("DoLoadPanel.PanelDescMedia");
    if (PanelDesc == null || PanelDesc.length() == 0)
      sdb.Trace(this, "SetLabels", "DoLoadPanel.PanelDescMedia not found in msg file.");

    // get the label for the new output box
    insertLabelText = proxy.getValue("DoLoadPanel.NewLabel");
    if (insertLabelText == null || insertLabelText.length() == 0)
      sdb.Trace(this, "SetLabels", "DoLoadPanel.NewLabel not found in msg file.");

    // get the label for the old output box
    extractLabelText = proxy.getValue("DoLoadPanel.OldLabel");
    if (extractLabelText == null || extractLabelText.length() == 0)
      sdb.Trace(this, "SetLabels", "DoLoadPanel.OldLabel not found in msg file.");

    // get the text for end of extract
    endExtractText = proxy.getValue("DoLoadPanel.EndSourceLoad");
    if (endExtractText == null || endExtractText.length() == 0)
      sdb.Trace(this, "SetLabels", "DoLoadPanel.EndSourceLoad not found in msg file.");

    // get the text for end of insert
    endInsertText = proxy.getValue("DoLoadPanel.EndTargetLoad");
    if (endInsertText == null || endInsertText.length() == 0)
      sdb.Trace(this, "SetLabels", "DoLoadPanel.EndTargetLoad not found in msg file.");

    // get the waiting for insert text
    waitingForInsertText = proxy.getValue("DoLoadPanel.WaitingForTarget");
    if (waitingForInsertText == null || waitingForInsertText.length() == 0)
      sdb.Trace(this, "SetLabels", "DoLoadPanel.WaitingForTarget not found in msg file.");

    sdb.Trace(this, "SetLabels", "exit");
    return;
  }

  /**
   * Called once for each load. Next becomes enabled when both have finished, or as soon as either
   * one reports a nonzero rc.
   */
  @Override
  public void signalDone(boolean isExtract, int rc)
  {
    sdb.Trace(this, "signalDone", "entry, " + (isExtract ? "extract rc: " : "insert rc: ") + rc);

    if (isExtract)
    {
      extractDone = true;
      extractRc = rc;
    }
    else
    {
      insertDone = true;
      insertRc = rc;
    }

    sdb.Trace(this, "signalDone", "extractDone: " + (extractDone ? "T" : "F") + ", rc: " + extractRc);
    sdb.Trace(this, "signalDone", "insertDone: " + (insertDone ? "T" : "F") + ", rc: " + insertRc);

    if (extractDone && insertDone || extractDone && extractRc != 0 || insertDone && insertRc != 0)
    {
      gui.setNextButtonEnabled(true); // allow user to continue on
      statusObj.setStatus(extractDone && insertDone && extractRc == 0 && insertRc == 0
          ? UpgradeStatus.STATUS_LOAD_COMPLETED : UpgradeStatus.STATUS_LOAD_FAILED);
    }

    // both loads finished successfully - start the server
    if (extractDone && insertDone && extractRc == 0 && insertRc == 0)
    {
      ServerConfig sc = sdb.getServerConfig();
      if (sc != null)
      {
        sc.startServerInBackground();
      }
    }

    sdb.Trace(this, "signalDone", "exit");
    return;
  }

  /**
   * Routes one command's output into one text box and reports its finish to the panel through
   * LoadDoneNotifier.
   */
  private class BoxHandler implements StatusNotifier
  {

    JTextArea myBox;
    ServerDB sdb = null;
    boolean isExtract = false;
    LoadDoneNotifier loadNotifier = null;

    private BoxHandler(LoadDoneNotifier loadNotifier, ServerDB sdb, JTextArea box)
    {
      this.sdb = sdb;
      this.loadNotifier = loadNotifier;
      myBox = box;

      // A reference comparison with the panel's extract box; on the media path that field is null,
      // so isExtract stays false.
      if (myBox == extractOutputArea)
        isExtract = true;

      if (isExtract)
        myBox.append(waitingForInsertText + "\n");

      return;
    }

    @Override
    public void signalEvent(String event, int rc, String... args)
    {
      sdb.Trace(this, "signalEvent", "enter, event=" + event + ", rc=" + rc);

      // The result is tagged by the box's isExtract flag, not by which event name came in.
      if (event.equals("insertDbDone"))
      {
        myBox.append("\n");

        proxy.setVariable("$target_load_rc$", rc); // set the return code
        myBox.append(proxy.substitute(endInsertText) + "\n");

        loadNotifier.signalDone(isExtract, rc);
      }
      else if (event.equals("extractDbDone"))
      {
        myBox.append("\n");

        proxy.setVariable("$source_load_rc$", rc); // set the return code
        myBox.append(proxy.substitute(endExtractText) + "\n");

        loadNotifier.signalDone(isExtract, rc);
      }

      // make sure we are showing the recent output
      myBox.setCaretPosition(myBox.getDocument().getLength());

    }

    @Override
    public synchronized void addMessage(String newMsg)
    {
      // ANR0478W lines are hidden from the box but are still checked below for ANR1336I.
      if (!newMsg.trim().startsWith("ANR0478W")) // don't show ANR0478W messages
        myBox.append(newMsg);

      // Both handlers check this, but extractStarted keeps the extract from starting more than
      // once. Only a network load has an extract to start.
      if (isNetworkUpgrade && !extractStarted && (newMsg.trim().indexOf("ANR1336I") != -1)) // file system load done - start the extract
      {
        sdb.Trace(this, "addMessage", "Found ANR1336I - starting extract");
        startExtract();
      }

      myBox.setCaretPosition(myBox.getDocument().getLength());
    }
  }

}
