/*
 * Runs the database preparation step of the upgrade and shows its output in a scrolling text area.
 * panelIsDisplayed locks navigation, clears the area and starts sdb.prepare with this panel as the
 * StatusNotifier, so output lines come back through addMessage and completion through signalEvent.
 * On prepareDbDone the return code is stored in $prepare_rc$ and Next is enabled; okToContinue
 * later reads that variable to mark the current upgrade status as prepare completed or failed.
 * SetLabels fills the message texts and falls back to built-in English when a key is missing.
 */
package com.syrerio.dsm.UpgradeWizard;

import com.syrerio.dsm.ConfigWizard.CommonPanel;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.StatusNotifier;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class DoPreparePanel extends CommonPanel implements ServerConfigConstants, StatusNotifier, UpgradeConstants
{

  private static final long serialVersionUID = 1L;
  private JTextArea outputArea; // output text area
  /**
   * Static, so the texts loaded by SetLabels are shared by every instance of this panel;
   * initialize passes PanelDesc on as it stands, which is null if SetLabels has not filled it yet.
   */
  private static String PanelDesc = null;
  private static String beginPrepareText = null;
  private static String endPrepareText = null;

  @Override
  protected void initialize()
  {
    String method = "initialize";

    sdb.Trace(this, method, "enter");

    // common panel setup
    commonInit(PanelDesc);

    // set up text area for panel messages
    outputArea = new JTextArea((String) null);
    outputArea.setLineWrap(false);
    outputArea.setEditable(false);
    outputArea.setFocusable(true);
    outputArea.setWrapStyleWord(false);
    outputArea.setFont(getFont());
    outputArea.setBackground(background);
    // The large fixed preferred size gives the scroll pane a scrollable extent of 1600 by 120000
    // pixels, rather than one that tracks the amount of text.
    outputArea.setPreferredSize(new Dimension(1600, 120000));
    outputArea.setOpaque(true); // don't grab the color from the panel

    JScrollPane jScrollPane = new JScrollPane(outputArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    jScrollPane.setPreferredSize(new Dimension(600, 265));

    add(jScrollPane);

    sdb.Trace(this, method, "exit");
    return;
  }

  // this method is called by the install process each time the panel is displayed
  @Override
  public void panelIsDisplayed()
  {
    super.panelIsDisplayed(); // making sure this gets called
    int rc = 0;

    sdb.Trace(this, "panelIsDisplayed", "enter");

    // disable navigation while the preparation runs
    gui.setPreviousButtonEnabled(false);
    gui.setNextButtonEnabled(false);

    // Clearing first keeps output from an earlier showing of the panel from piling up above the
    // new run.
    outputArea.setText(null); // clear the panel
    outputArea.append(beginPrepareText + "\n\n");

    // run the preparation command here
    rc = sdb.prepare(this, proxy.substitute("$DsmservDskFile$"), proxy.substitute("$OptionsFile$"));

    // With rc 0, Next stays disabled until signalEvent sees prepareDbDone; Previous stays disabled
    // either way.
    if (rc != 0)
      gui.setNextButtonEnabled(true); // preparation did not start - allow them to click next

    sdb.Trace(this, "panelIsDisplayed", "exit, rc " + rc);
    return;
  }

  // we change the status to either completed or failed
  @Override
  public boolean okToContinue()
  {

    sdb.Trace(this, "okToContinue", "enter");

    sdb.Trace(this, "okToContinue", "getting current upgrade object");
    UpgradeStatus statusObj = UpgradeStatusList.getInstance().getCurrent();

    sdb.Trace(this, "okToContinue", "$prepare_rc$ is " + proxy.substitute("$prepare_rc$"));

    statusObj.setInstanceKey(sdb.getWinInstanceKey());
    // Compares the text of $prepare_rc$, so only exactly "0" counts as success; "4" or any other
    // text records a failure. The method returns true whatever the outcome, so navigation is never
    // blocked here.
    if (proxy.substitute("$prepare_rc$").equals("0"))
      statusObj.setStatus(UpgradeStatus.STATUS_PREPARE_COMPLETED);
    else
      statusObj.setStatus(UpgradeStatus.STATUS_PREPARE_FAILED);

    sdb.Trace(this, "okToContinue", "exit");
    return true;
  }

  @Override
  protected void SetLabels()
  {

    sdb.Trace(this, "SetLabels", "enter");
    sdb.Trace(this, "SetLabels", "The wizard is being run in " + proxy.substitute("$INSTALLER_LOCALE$"));

    // get the panel title
    PanelTitle = proxy.getValue("DoPreparePanel.PanelTitle");
    if (PanelTitle == null || PanelTitle.length() == 0)
    {
      sdb.Trace(this, "SetLabels", "DoPreparePanel.PanelTitle not found in msg file.");
      PanelTitle = "Prepare Database";
    }

    // get the description for the panel
    PanelDesc = proxy.getValue("DoPreparePanel.PanelDesc");
    if (PanelDesc == null || PanelDesc.length() == 0)
    {
      sdb.Trace(this, "SetLabels", "DoPreparePanel.PanelDesc not found in msg file.");
      PanelDesc = "The current database will not be prepared for upgrade.  " + "See the output from the preparation in the box below.";
    }

    // get the begin text
    beginPrepareText = proxy.getValue("DoPreparePanel.BeginPrepare");
    if (beginPrepareText == null || beginPrepareText.length() == 0)
    {
      sdb.Trace(this, "SetLabels", "DoPreparePanel.BeginPrepare not found in msg file.");
      beginPrepareText = "Beginning database preparation...";
    }

    // get the end text
    endPrepareText = proxy.getValue("DoPreparePanel.EndPrepare");
    if (endPrepareText == null || endPrepareText.length() == 0)
    {
      sdb.Trace(this, "SetLabels", "DoPreparePanel.EndPrepare not found in msg file.");
      endPrepareText = "Preparation completed with return code $prepare_rc$";
    }

    sdb.Trace(this, "SetLabels", "exit");
    return;
  }

  @Override
  public void signalEvent(String event, int rc, String... args)
  {
    sdb.Trace(this, "signalEvent", "enter, event=" + event + ", rc=" + rc);
    if (event.equals("prepareDbDone"))
    {
      outputArea.append("\n");
      // Set before substituting endPrepareText so its $prepare_rc$ placeholder resolves; with the
      // fallback text, rc 4 gives "Preparation completed with return code 4".
      proxy.setVariable("$prepare_rc$", Integer.toString(rc));
      outputArea.append(proxy.substitute(endPrepareText) + "\n");
      gui.setNextButtonEnabled(true); // allow user to continue on or cancel
    }
    // Runs for every event, so any event other than prepareDbDone only scrolls to the end.
    outputArea.setCaretPosition(outputArea.getDocument().getLength());
  }

  @Override
  public void addMessage(String newMsg)
  {
    // No line break is added, so each message must carry its own.
    outputArea.append(newMsg);
    outputArea.setCaretPosition(outputArea.getDocument().getLength());
  }

}
