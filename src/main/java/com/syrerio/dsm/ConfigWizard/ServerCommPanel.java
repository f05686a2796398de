/*
 * Builds a wizard panel where the user sets the server's client, admin, shared memory and SSL
 * ports and turns the IPv6 and shared memory communication methods on or off. initialize lays out
 * the controls and seeds them from the options file held by ServerDB, reading label text that
 * SetLabels stores in static fields. okToContinue calls validateFields, which resets the five port
 * fields to -1 and refills only the ones it checks; it then publishes the ports as proxy variables
 * and writes them and the checkbox choices into the options file. formatSummary assembles an HTML
 * summary from values gathered across the wizard and stores it in a proxy variable.
 */
package com.syrerio.dsm.ConfigWizard;

import com.syrerio.dsm.ServerConfig.OptionsFile;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.ServerDB;
import com.syrerio.dsm.ServerConfig.WinClusterInfo;
import com.syrerio.dsm.ServerConfig.WinClusterNode;
import com.syrerio.dsm.ServerConfig.WinClusterResource;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Panel to allow editing by the user of the various connection parameters
 * necessary for Server configuration
 * 
 */
public class ServerCommPanel extends CommonPanel implements ServerConfigConstants {
   private static final long serialVersionUID = 1L;

   private JTextField jCPText = null;
   private JTextField jAPText = null;
   private JTextField jSMPText = null;
   private JTextField jSSLPText = null;
   private JTextField jSSLAPText = null;

   /**
    * Parsed port values. initialize seeds them from the options file, and validateFields resets
    * them to -1 before parsing, so -1 marks a port that is unset, invalid or not enabled.
    * validatePort returns -1 for empty, non-numeric or out-of-range text.
    */
   private int tcpPort;
   private int tcpAdminPort;
   private int shmPort;
   private int sslPort;
   private int sslAdminPort;
   
   /**
    * jDbSharedMem is created on every platform but placed on the panel only off Windows. jSSL is
    * placed only when the options file reports SSL support.
    */
   private JCheckBox jIPv6 = null;
   private JCheckBox jSharedMem = null;
   private JCheckBox jDbSharedMem = null;
   private JCheckBox jSSL = null;
   
   /**
    * Localized strings filled by SetLabels. They are static, so every instance shares them, and
    * they stay null until SetLabels has run; initialize reads them when it creates the labels and
    * checkboxes.
    */
   private static String PanelDesc = null;
   private static String ClientPortLabel = null;
   private static String AdminPortLabel = null;
   private static String ShmPortLabel = null;
   private static String SslPortLabel = null;
   private static String SslAdminPortLabel = null;
   private static String enableIPv6Text = null;
   private static String enableShmText = null;
   private static String enableDbShmText = null;
   private static String SslInfoText = null;
   private static String enableSslText = null;

   // Sizes
   private static final int GRID1_HEIGHT = 40;
   /**
    * Pixel heights of the three port rows. The second row stacks up to three controls, the label,
    * the field and the database checkbox, against two in the other rows.
    */
   private static final int GRID2_HEIGHT = 60;
   private static final int GRID3_HEIGHT = 40;

   private static final int TEXT_FIELD_HEIGHT = 23;

   /*
    * (non-Javadoc)
    * 
    * @see com.syrerio.dsm.ConfigWizard.CommonPanel#initialize()
    */
   @Override
   protected void initialize() {
      final String method = "initialize";
      sdb.Trace(this, method, "enter");
      
      // commonInit receives the description before any control is added. The controls below are
      // then added to this panel in order: the TCP port row, IPv6, shared memory, the shared
      // memory port row and finally the SSL block.
      commonInit(PanelDesc);

      // Create the grid
      // Create client port
      JLabel jCPLabel = new JLabel(ClientPortLabel);
      jCPLabel.setFocusable(false);
      jCPLabel.setFont(font);
      jCPLabel.setBackground(background);
      jCPLabel.setPreferredSize(new Dimension(75, 16));
      jCPLabel.setHorizontalAlignment(SwingConstants.LEFT);
      jCPLabel.setOpaque(true);
      jCPText = new JTextField(null);          // should be int, but need to check for empty string.
      jCPText.setFocusable(true);
      jCPText.setFont(font);
      jCPText.setSize(new Dimension(75, TEXT_FIELD_HEIGHT));
      jCPText.setHorizontalAlignment(SwingConstants.LEFT);
      jCPText.setOpaque(true);
      jCPLabel.setLabelFor(jCPText);
      // Each port is a label stacked above its field in a Y-axis box. grid1 then places the client
      // and admin columns side by side with a 60-pixel strut between them.
      JPanel grid1Col1 = new JPanel();
      grid1Col1.setLayout(new BoxLayout(grid1Col1, BoxLayout.Y_AXIS));
      grid1Col1.setBackground(background);
      grid1Col1.setSize(new Dimension(75, GRID1_HEIGHT));
      grid1Col1.add(jCPLabel);
      grid1Col1.add(jCPText);
      
      // Create admin port
      JLabel jAPLabel = new JLabel(AdminPortLabel);
      jAPLabel.setFocusable(false);
      jAPLabel.setFont(font);
      jAPLabel.setBackground(background);
      jAPLabel.setPreferredSize(new Dimension(75, 16));
      jAPLabel.setHorizontalAlignment(SwingConstants.LEFT);
      jAPLabel.setOpaque(true);
      jAPText = new JTextField(null);          // should be int, but need to check for empty text
      jAPText.setFocusable(true);
      jAPText.setFont(font);
      jAPText.setSize(new Dimension(75, TEXT_FIELD_HEIGHT));
      jAPText.setHorizontalAlignment(SwingConstants.LEFT);
      jAPText.setOpaque(true);
      jAPLabel.setLabelFor(jAPText);
      JPanel grid1Col2 = new JPanel();
      grid1Col2.setLayout(new BoxLayout(grid1Col2, BoxLayout.Y_AXIS));
      grid1Col2.setBackground(background);
      grid1Col2.setSize(new Dimension(100, GRID1_HEIGHT));
      grid1Col2.add(jAPLabel);
      grid1Col2.add(jAPText);
      
      // Add the two labels and fields to the panel
      JPanel grid1 = new JPanel();
      grid1.setLayout(new BoxLayout(grid1, BoxLayout.X_AXIS));
      grid1.setSize(400, GRID1_HEIGHT);
      grid1.setBackground(background);
      grid1.add(grid1Col1);
      grid1.add(Box.createRigidArea(new Dimension(60, GRID1_HEIGHT)));
      grid1.add(grid1Col2);
      add(grid1);
      add(Box.createRigidArea(new Dimension(0,5)));
      // Starts unchecked, and is ticked below only if the options file reports the V6 method
      // enabled.
      jIPv6 = new JCheckBox(enableIPv6Text);
      jIPv6.setFocusable(true);
      jIPv6.setFont(font);
      jIPv6.setHorizontalAlignment(SwingConstants.LEFT);
      jIPv6.setBackground(background);
      jIPv6.setOpaque(true);
      add(jIPv6);
      add(Box.createRigidArea(new Dimension(0,5)));
      
      // Shared Memory
      jSharedMem = new JCheckBox(enableShmText);
      // Starts selected, but the options file check below may clear it and disable the related
      // controls.
      jSharedMem.setSelected(true);
      jSharedMem.setFocusable(true);
      jSharedMem.setFont(font);
      jSharedMem.setHorizontalAlignment(SwingConstants.LEFT);
      jSharedMem.setBackground(background);
      jSharedMem.setOpaque(true);
      add(jSharedMem);
   
      // Shared memory port
      JLabel jSMPLabel = new JLabel(ShmPortLabel);
      jSMPLabel.setFocusable(false);
      jSMPLabel.setFont(font);
      jSMPLabel.setBackground(background);
      jSMPLabel.setPreferredSize(new Dimension(200, 16));
      jSMPLabel.setHorizontalAlignment(SwingConstants.LEFT);
      jSMPLabel.setOpaque(true);
      jSMPText = new JTextField(null);          // should be int, but need to check for empty text
      jSMPText.setFocusable(true);
      jSMPText.setFont(font);
      jSMPText.setPreferredSize(new Dimension(100, TEXT_FIELD_HEIGHT));
      jSMPText.setHorizontalAlignment(SwingConstants.LEFT);
      jSMPText.setOpaque(true);
      jSMPLabel.setLabelFor(jSMPText);
      // Starts selected. The shared memory item listener and the options file check can later
      // disable or clear it.
      jDbSharedMem = new JCheckBox(enableDbShmText);
      jDbSharedMem.setSelected(true);
      jDbSharedMem.setFocusable(true);
      jDbSharedMem.setFont(font);
      jDbSharedMem.setHorizontalAlignment(SwingConstants.LEFT);
      jDbSharedMem.setBackground(background);
      jDbSharedMem.setOpaque(true);

      JPanel grid2Col1 = new JPanel();
      grid2Col1.setLayout(new BoxLayout(grid2Col1, BoxLayout.Y_AXIS));
      grid2Col1.setBackground(background);
      grid2Col1.setPreferredSize(new Dimension(400, GRID2_HEIGHT));
      grid2Col1.add(jSMPLabel);
      grid2Col1.add(jSMPText);
      // On Windows this checkbox is never shown, and okToContinue turns shared memory database
      // backup off whatever its state.
      if (!sdb.isWindows())
         grid2Col1.add(jDbSharedMem);
      
      // Add the two labels and fields to the panel, which looks like:
      // Server Shared Memory port [Port TextBox]
      JPanel grid2 = new JPanel();
      grid2.setLayout(new BoxLayout(grid2, BoxLayout.X_AXIS));
      grid2.setSize(550, GRID2_HEIGHT);
      grid2.setBackground(background);
      // The 18-pixel strut indents the port column. The 190-pixel strut after it pads the row to
      // the right.
      grid2.add(Box.createRigidArea(new Dimension(18, GRID2_HEIGHT)));
      grid2.add(grid2Col1);
      grid2.add(Box.createRigidArea(new Dimension(190, GRID2_HEIGHT)));
      add(grid2);
      add(Box.createRigidArea(new Dimension(0,5)));

      // Create text area for SSL information
      JTextArea jSSLInfo = new JTextArea(SslInfoText);
      jSSLInfo.setFocusable(false);
      jSSLInfo.setLineWrap(true);              // Wrap long lines.
      jSSLInfo.setWrapStyleWord(true);         // Only wrap words
      jSSLInfo.setFont(font);
      jSSLInfo.setBackground(background);
      jSSLInfo.setPreferredSize(new Dimension(400, 45));  // 3 lines of text plus a bit of filler
      jSSLInfo.setOpaque(true);

      // Checkbox to enable SSL support
      jSSL = new JCheckBox(enableSslText);
      jSSL.setFocusable(true);
      jSSL.setFont(font);
      jSSL.setBackground(background);
      jSSL.setOpaque(true);
      
      // Create the grid
      // Create SSL port label and field
      JLabel jSSLPLabel = new JLabel(SslPortLabel);
      jSSLPLabel.setFocusable(false);
      jSSLPLabel.setFont(font);
      jSSLPLabel.setBackground(background);
      jSSLPLabel.setPreferredSize(new Dimension(90, 16));
      jSSLPLabel.setHorizontalAlignment(SwingConstants.LEFT);
      jSSLPLabel.setOpaque(true);
      jSSLPText = new JTextField(null);          // should be int, but need to check for empty string.
      jSSLPText.setFocusable(true);
      jSSLPText.setFont(font);
      jSSLPText.setSize(new Dimension(90, TEXT_FIELD_HEIGHT));
      jSSLPText.setHorizontalAlignment(SwingConstants.LEFT);
      jSSLPText.setOpaque(true);
      jSSLPLabel.setLabelFor(jSSLPText);
      JPanel grid3Col1 = new JPanel();
      grid3Col1.setLayout(new BoxLayout(grid3Col1, BoxLayout.Y_AXIS));
      grid3Col1.setBackground(background);
      grid3Col1.setSize(new Dimension(90, GRID3_HEIGHT));
      grid3Col1.add(jSSLPLabel);
      grid3Col1.add(jSSLPText);
      
      // Create SSL admin port
      JLabel jSSLAPLabel = new JLabel(SslAdminPortLabel);
      jSSLAPLabel.setFocusable(false);
      jSSLAPLabel.setFont(font);
      jSSLAPLabel.setBackground(background);
      jSSLAPLabel.setPreferredSize(new Dimension(90, 16));
      jSSLAPLabel.setHorizontalAlignment(SwingConstants.LEFT);
      jSSLAPLabel.setOpaque(true);
      jSSLAPText = new JTextField(null);          // should be int, but need to check for empty text
      jSSLAPText.setFocusable(true);
      jSSLAPText.setFont(font);
      jSSLAPText.setSize(new Dimension(90, TEXT_FIELD_HEIGHT));
      jSSLAPText.setHorizontalAlignment(SwingConstants.LEFT);
      jSSLAPText.setOpaque(true);
      jSSLAPLabel.setLabelFor(jSSLAPText);
      JPanel grid3Col2 = new JPanel();
      grid3Col2.setLayout(new BoxLayout(grid3Col2, BoxLayout.Y_AXIS));
      grid3Col2.setBackground(background);
      grid3Col2.setSize(new Dimension(80, GRID2_HEIGHT));
      grid3Col2.add(jSSLAPLabel);
      grid3Col2.add(jSSLAPText);
      
      // Add the two labels and fields to the panel
      JPanel grid3 = new JPanel();
      grid3.setLayout(new BoxLayout(grid3, BoxLayout.X_AXIS));
      grid3.setSize(400, GRID3_HEIGHT);
      grid3.setBackground(background);
      // grid3 is always built, but it is added to the panel only inside the SSL support check
      // below.
      grid3.add(Box.createRigidArea(new Dimension(18, GRID3_HEIGHT)));
      grid3.add(grid3Col1);
      grid3.add(Box.createRigidArea(new Dimension(60, GRID3_HEIGHT)));
      grid3.add(grid3Col2);

      // Check to see if SSL is supported by the server
      OptionsFile optFile = sdb.getOptionsFile();
      if (optFile != null) {
         if (optFile.isSSLSupported()) {
            add(jSSLInfo);                      // SSL description
            add(jSSL);                          // SSL checkbox
            add(grid3);
         } else {
            // Keeping jSSL cleared makes validateFields skip both SSL fields. sslPort and
            // sslAdminPort then stay -1, and okToContinue reports them as "Not Enabled".
            jSSL.setSelected(false);            // SSL not supported, its controls are not shown
         }

         // Default to the current ports
         tcpPort = optFile.getTcpPort();
         if (tcpPort == -1)
            tcpPort = 1500;       // Default port if not set
         jCPText.setText(Integer.toString(tcpPort));
         tcpAdminPort = optFile.getTcpAdminPort();
         if (tcpAdminPort == -1)
            tcpAdminPort = 1500;       // Default port if not set
         jAPText.setText(Integer.toString(tcpAdminPort));

         // Is IPv6 enabled
         if (optFile.getCommMethodStatus("V6"))
            jIPv6.setSelected(true);

         // Is SHMEM enabled
         boolean shmEnabled = optFile.getCommMethodStatus("SHARE");
         // When shared memory is off, the port field and the database checkbox are disabled, but
         // the checkbox keeps its selected state. okToContinue therefore requires it to be both
         // selected and enabled before it turns database backup on.
         if (shmEnabled)
            jSharedMem.setSelected(true);
         else {
            jSharedMem.setSelected(false);
            jDbSharedMem.setEnabled(false);
            jSMPText.setEnabled(false);
         }

         // Set default port numbers
         shmPort = optFile.getShmPort();
         // An unset shared memory port only shows 1510 in the field. The shmPort field keeps -1
         // until validateFields parses the text.
         if (shmPort == -1)
            jSMPText.setText(Integer.toString(1510));
         else
            jSMPText.setText(Integer.toString(shmPort));

         // An unset SSL port or SSL admin port leaves its field empty. If the user then ticks SSL
         // without typing a port, validation fails on the SSL port.
         sslPort = optFile.getSslPort();
         if (sslPort != -1)
            jSSLPText.setText(Integer.toString(sslPort));
         sslAdminPort = optFile.getSslAdminPort();
         if (sslAdminPort != -1)
            jSSLAPText.setText(Integer.toString(sslAdminPort));
      }

      // The listener is registered after the seeding above, so the setSelected calls made while
      // reading the options file do not run it. Registering it earlier would run it during
      // seeding, and its enable and select changes would then apply there too.
      jSharedMem.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e) {
            // Off Windows, checking shared memory enables and ticks the database backup checkbox,
            // and unchecking disables and clears it. On every platform the port field is enabled
            // or disabled with the main checkbox.
            if (jSharedMem.isSelected()) {
               if (!sdb.isWindows()) {
                  jDbSharedMem.setEnabled(true);
                  jDbSharedMem.setSelected(true);
               }
               jSMPText.setEnabled(true);
            } else {
               if (!sdb.isWindows()) {
                  jDbSharedMem.setEnabled(false);
                  jDbSharedMem.setSelected(false);
               }
               jSMPText.setEnabled(false);
            }
         }
      });

      sdb.Trace(this, method, "exit");
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.syrerio.dsm.ConfigWizard.CommonPanel#okToContinue()
    */
   @Override
   public boolean okToContinue() {
      final String method = "okToContinue";

      boolean result = true;
      sdb.Trace(this, "okToContinue", "enter");

      // validateFields resets all ports to -1 and parses only the fields it reaches. The values
      // published below are therefore either parsed ports or -1.
      result = validateFields();

      if (result) {
         // On failure this block is skipped. validatePort has then already set
         // $ValidateServerComm$ to BadPort and stored the failing field's label in $BadPort$.
         proxy.setVariable("$ValidateServerComm$", "OK");

         // Set iswrapper variable substitution values for the ports
         proxy.setVariable("$tcp_port$", Integer.toString(tcpPort));
         proxy.setVariable("$tcp_admin_port$", Integer.toString(tcpAdminPort));
         // shmPort is -1 when shared memory was unchecked, because validateFields skipped that
         // field. For example, an unchecked box publishes "Not Enabled" here.
         if (shmPort != -1)
            proxy.setVariable("$shm_port$", Integer.toString(shmPort));
         else
            proxy.setVariable("$shm_port$", "Not Enabled");
         // Once validation has passed, the SSL admin port is parsed only when the SSL port is
         // valid. Both are therefore real ports or both are -1, and one test covers the pair.
         if (sslPort != -1) {
            proxy.setVariable("$ssl_port$", Integer.toString(sslPort));
            proxy.setVariable("$ssl_admin_port$", Integer.toString(sslAdminPort));
         } else {
            proxy.setVariable("$ssl_port$", "Not Enabled");
            proxy.setVariable("$ssl_admin_port$", "Not Enabled");
         }
         
         OptionsFile opt = sdb.getOptionsFile();
         // The V6 and SHARE communication methods in the options file follow the checkbox states,
         // whether enabling or disabling.
         if (jIPv6.isSelected())
            opt.enableCommMethod("V6");
         else
            opt.disableCommMethod("V6");
         if (jSharedMem.isSelected())
            opt.enableCommMethod("SHARE");
         else
            opt.disableCommMethod("SHARE");
         
         // On Windows, database backup over shared memory is switched off. Off Windows it is only
         // ever switched on here, so an unchecked or disabled box leaves the options file setting
         // as it was.
         if (sdb.isWindows()) {
            opt.setDbBkupSharedMem(false);
            sdb.Trace("Disabling sharedmem db backup for windows");
         } else if (jDbSharedMem.isSelected() && jDbSharedMem.isEnabled()) {
            opt.setDbBkupSharedMem(true);
            sdb.Trace(this, "okToContinue", "Configuring database backup and restore using shared memory.");
         }
         
         // Ports not enabled are written as -1. For example, with SSL unchecked, setSslPort and
         // setSslAdminPort both receive -1.
         opt.setTcpPort(tcpPort);
         opt.setTcpAdminPort(tcpAdminPort);
         opt.setShmPort(shmPort);
         opt.setSslPort(sslPort);
         opt.setSslAdminPort(sslAdminPort);
         // Set the summary variable - gathered from multiple panels
         proxy.setVariable("$summary_html$", formatSummary());
      }

      // substitute reads back the variable, so the trace shows OK or BadPort as set during this
      // call.
      sdb.Trace(this, "okToContinue", "$ValidateServerComm$ is " + proxy.substitute("$ValidateServerComm$"));
      sdb.Trace(this, "okToContinue", "exit");

      // True is returned whether or not validation passed. A failed check shows only in
      // $ValidateServerComm$ and $BadPort$, and in that case nothing is written to the options
      // file.
      return true;
   }

   /**
    * Validate the input the user entered into each field
    * 
    * @return true if all checked fields hold valid ports
    */
   private boolean validateFields() {

      boolean result = true;
      sdb.Trace(this, "validateFields", "enter");

      // Resetting first makes any field skipped below hold -1 rather than a value from an earlier
      // call or from the options file.
      resetPorts();

      String port = jCPText.getText();
      tcpPort = validatePort(ClientPortLabel, port);
      // Each later check runs only while result is true, so validation stops at the first bad
      // field and $BadPort$ names it. For example, a client port of "80" gives tcpPort -1, and
      // tcpAdminPort is never parsed, so it stays -1.
      if (tcpPort == -1)
         result = false;
      if (result) {
         port = jAPText.getText();
         tcpAdminPort = validatePort(AdminPortLabel, port);
         if (tcpAdminPort == -1)
            result = false;
      }
      // The shared memory port is checked only while its checkbox is selected. Text left in the
      // disabled field is otherwise ignored.
      if (jSharedMem.isSelected() && result) {
         port = jSMPText.getText();
         shmPort = validatePort(ShmPortLabel, port);
         if (shmPort == -1)
            result = false;
      }
      // The SSL admin port is parsed only after the SSL port passes. A bad SSL port therefore
      // leaves both fields at -1.
      if (jSSL.isSelected() && result) {
         port = jSSLPText.getText();
         sslPort = validatePort(SslPortLabel, port);
         if (sslPort == -1)
            result = false;
         else {
            port = jSSLAPText.getText();
            sslAdminPort = validatePort(SslAdminPortLabel, port);
            if (sslAdminPort == -1)
               result = false;
         }
      }
      
      sdb.Trace(this, "validateFields", "exit, result: " + result);

      return result;
   }

   /**
    * Validate the port the user entered
    * 
    * - must not be empty
    * - must be numeric
    * - 1024 <= port <= 32767
    * 
    * @param field
    */
   private int validatePort(String field, String port) {

      sdb.Trace(this, "validatePort", "enter");
      sdb.Trace(this, "validatePort", "Validating field \"" + field + "\", port: " + port);

      int portNum;

      // Check for empty
      if (port == null || port.length() == 0)
         portNum = -1;
      else {
         // parseInt accepts a leading sign. "+2000" gives 2000, and "-5" gives -5, which the range
         // check then rejects. Surrounding spaces make it throw, and that counts as bad input.
         try {
            portNum = Integer.parseInt(port);
         } catch (NumberFormatException nfe) {
            sdb.Trace(this, "validatePort", "Bad integer for port");
            portNum = -1;
         }
      }

      // Check the value is within range
      if (portNum < 1024 || portNum > 32767)
         portNum = -1;

      // Set variables for iswrapper if there is an error
      if (portNum == -1) {
         // This branch is reached from the empty check, a parse failure or the range check. For
         // example, "1023" and "40000" both end here, while "1024" and "32767" pass. Each failure
         // overwrites both proxy variables.
         sdb.Trace(this, "validatePort", "Setting indicator for bad port");
         proxy.setVariable("$ValidateServerComm$", "BadPort");
         proxy.setVariable("$BadPort$", field);
      }

      sdb.Trace(this, "validatePort", "exit, port: " + portNum);

      return portNum;
   }

   /**
    * Sets every port to the -1 sentinel that validatePort also returns for bad input. After this,
    * okToContinue can treat an unparsed port the same way as a port that is not enabled.
    */
   private void resetPorts() {
      sdb.Trace(this, "resetPorts", "enter");

      tcpPort = -1;
      tcpAdminPort = -1;
      shmPort = -1;
      sslPort = -1;
      sslAdminPort = -1;
      
      sdb.Trace(this, "resetPorts", "enter");
   }

   /**
    * Format the summary information for the various fields and buttons on each of
    * the ServerDirectoryPanel panels
    * 
    * The format of the summary information is HTML.
    * 
    * @return String HTML formatted summary information
    */
   private String formatSummary() {
      // This local sdb comes from ServerDB.getInstance() and supplies the directory and autostart
      // getters below.
      ServerDB sdb = ServerDB.getInstance();
      // The HTML is built by concatenation. Each section is a bold heading from proxy.getValue,
      // then the value on a new line indented by two non-breaking spaces, then a blank line made
      // of two breaks.
      String result = "<div style=\"font-family:san-serif;font-size:12\" >";

      //Instance id
      String s = proxy.substitute("$inst_userid$");
      result += "<b>" + proxy.getValue("ConfigSummary.InstanceId") + "</b><br>&nbsp;&nbsp;" + s;
      result += "<br><br>";

      // Instance directory section
      s = sdb.getInstanceDir();
      result += "<b>" + proxy.getValue("ConfigSummary.InstanceDir") + "</b><br>&nbsp;&nbsp;" + s;
      result += "<br><br>";

      // Database directory section
      String[] dirs = sdb.getDbDirs();
      result += "<b>" + proxy.getValue("ConfigSummary.DBDir") + "</b>";
      // Each database directory gets its own indented line. An empty array leaves the heading with
      // no entries.
      for (int i = 0; i < dirs.length; i++) {
         result += "<br>&nbsp;&nbsp;" + dirs[i];
      }
      result += "<br><br>";

      // Active Log directory section
      s = sdb.getActiveLogDir();
      result += "<b>" + proxy.getValue("ConfigSummary.ActiveLogDir") + "</b><br>&nbsp;&nbsp;" + s;
      result += "<br><br>";

      // Mirror Log directory section
      s = sdb.getMirrorLogDir();
      // The mirror log section is omitted when the directory is null or only whitespace. The
      // failover archive section below follows the same rule.
      if (s != null && s.trim().length() > 0) {
         result += "<b>" + proxy.getValue("ConfigSummary.MirrorLogDir") + "</b><br>&nbsp;&nbsp;" + s;
         result += "<br><br>";
      }

      // Archive Log directory section
      s = sdb.getArchiveLogDir();
      result += "<b>" + proxy.getValue("ConfigSummary.ArchiveLogDir") + "</b><br>&nbsp;&nbsp;" + s;
      result += "<br><br>";

      // Failover Archive Log directory section
      s = sdb.getArchFailLogDir();
      if (s != null && s.trim().length() > 0) {
         result += "<b>" + proxy.getValue("ConfigSummary.SecondaryArchiveLogDir") + "</b><br>&nbsp;&nbsp;" + s;
         result += "<br><br>";
      }

      // Windows Clustering
      if (proxy.substitute("$CLUSTER_TSM$").contains("Yes")) {
         // Cluster node names
         WinClusterInfo wci = WinClusterInfo.getInstance();
         // The cluster section is included only when the $CLUSTER_TSM$ substitution contains
         // "Yes". All of its values come from the WinClusterInfo instance.
         s = wci.getClusterName();
         result += "<b>" + proxy.getValue("ConfigSummary.WinClusterName") + "</b><br>&nbsp;&nbsp;" + s;
         result += "<br><br>";

         s = "";
         // Every node name is followed by a break and an indent. For example, nodes A and B give
         // "A<br>&nbsp;&nbsp;B<br>&nbsp;&nbsp;", so the list ends with a spare indent.
         for (WinClusterNode node : wci.getNodesForTSM())
            s += node.getNodeName() + "<br>&nbsp;&nbsp;";
         result += "<b>" + proxy.getValue("ConfigSummary.WinClusterNodeNames") + "</b><br>&nbsp;&nbsp;" + s;
         result += "<br><br>";

         // Cluster network name
         s = wci.getClusterNetworkName();
         result += "<b>" + proxy.getValue("ConfigSummary.WinClusterNetworkName") + "</b><br>&nbsp;&nbsp;" + s;
         result += "<br><br>";

         s = wci.getClusterIPAddress();
         result += "<b>" + proxy.getValue("ConfigSummary.WinClusterIPAddress") + "</b><br>&nbsp;&nbsp;" + s;
         result += "<br><br>";

         s = wci.getClusterIpSubnet();
         result += "<b>" + proxy.getValue("ConfigSummary.WinClusterSubnetMask") + "</b><br>&nbsp;&nbsp;" + s;
         result += "<br><br>";
         
         // Cluster network interface
         s = wci.getClusterNetworkInterface();
         result += "<b>" + proxy.getValue("ConfigSummary.WinClusterNetworkInterface") + "</b><br>&nbsp;&nbsp;" + s;
         result += "<br><br>";

         // Cluster disk names
         s = "";
         // Disk resource names use the same break-and-indent pattern as the node names.
         ArrayList<WinClusterResource> disks = wci.getTsmGroupDiskResources();
         for (WinClusterResource wcr : disks)
            s += wcr.getResourceName() + "<br>&nbsp;&nbsp;";
         result += "<b>" + proxy.getValue("ConfigSummary.WinClusterDiskNames") + "</b><br>&nbsp;&nbsp;" + s;
         result += "<br><br>";
      }

      // The autostart section appears only when isAutoStartSupported is true. "instance" maps to
      // Autostart1, "none" to Autostart3, and any other value prints "** Unknown **".
      if(sdb.isAutoStartSupported()) {
      // Autostart
      result += "<b>" + proxy.getValue("ConfigSummary.Autostart") + "</b><br>&nbsp;&nbsp;";
      if (proxy.substitute("$auto_start$").equals("instance"))
         result += proxy.getValue("ConfigSummary.Autostart1");
      else if (proxy.substitute("$auto_start$").equals("none"))
         result += proxy.getValue("ConfigSummary.Autostart3");
      else
         result += "** Unknown **";
      result += "<br><br>";
      }
      // The div opened at the top is closed here, and the complete HTML is traced before it is
      // returned.
      result += "</div>";
      sdb.Trace(this, "formatSummary", "Returning: " + result);
      return result;
   }

   // Set the labels based on the locale in effect
   @Override
   protected void SetLabels() {
      sdb.Trace(this, "SetLabels", "enter");
      // $INSTALLER_LOCALE$ is traced because it is the locale the proxy.getValue lookups below are
      // expected to match.
      sdb.Trace(this, "SetLabels", "The wizard is being run in " + proxy.substitute("$INSTALLER_LOCALE$"));

      // Each string is read through proxy.getValue. A missing or empty value is only traced and
      // kept as returned, so the matching control is created with null or empty text.
      PanelTitle = proxy.getValue("ServerCommPanel.PanelTitle");
      if (PanelTitle == null || PanelTitle.length() == 0)
         sdb.Trace(this, "SetLabels", "ServerCommPanel.PanelTitle not found in msg file.");

      PanelDesc = proxy.getValue("ServerCommPanel.PanelDesc");
      if (PanelDesc == null || PanelDesc.length() == 0)
         sdb.Trace(this, "SetLabels", "ServerCommPanel.PanelDesc not found in msg file.");

      ClientPortLabel = proxy.getValue("ServerCommPanel.ClientPort");
      if (ClientPortLabel == null || ClientPortLabel.length() == 0)
         sdb.Trace(this, "SetLabels", "ServerCommPanel.ClientPort not found in msg file.");

      AdminPortLabel = proxy.getValue("ServerCommPanel.AdminPort");
      if (AdminPortLabel == null || AdminPortLabel.length() == 0)
         sdb.Trace(this, "SetLabels", "ServerCommPanel.AdminPort not found in msg file.");

      enableIPv6Text = proxy.getValue("ServerCommPanel.enableIPv6");
      if (enableIPv6Text == null || enableIPv6Text.length() == 0)
         sdb.Trace(this, "SetLabels", "ServerCommPanel.enableIPv6 not found in msg file.");

      enableShmText = proxy.getValue("ServerCommPanel.enableSHM");
      if (enableShmText == null || enableShmText.length() == 0)
         sdb.Trace(this, "SetLabels", "ServerCommPanel.enableSHM not found in msg file.");

      enableDbShmText = proxy.getValue("ServerCommPanel.enableDbSHM");
      if (enableDbShmText == null || enableDbShmText.length() == 0)
         sdb.Trace(this, "SetLabels", "ServerCommPanel.enableDbSHM not found in msg file.");

      ShmPortLabel = proxy.getValue("ServerCommPanel.ShmPort");
      if (ShmPortLabel == null || ShmPortLabel.length() == 0)
         sdb.Trace(this, "SetLabels", "ServerCommPanel.ShmPort not found in msg file.");

      SslInfoText = proxy.getValue("ServerCommPanel.SslText");
      if (SslInfoText == null || SslInfoText.length() == 0)
         sdb.Trace(this, "SetLabels", "ServerCommPanel.SslText not found in msg file.");

      enableSslText = proxy.getValue("ServerCommPanel.enableSSL");
      if (enableSslText == null || enableSslText.length() == 0)
         sdb.Trace(this, "SetLabels", "ServerCommPanel.enableSSL not found in msg file.");
      
      SslPortLabel = proxy.getValue("ServerCommPanel.SslPort");
      if (SslPortLabel == null || SslPortLabel.length() == 0)
         sdb.Trace(this, "SetLabels", "ServerCommPanel.SslPort not found in msg file.");

      SslAdminPortLabel = proxy.getValue("ServerCommPanel.SslAdminPort");
      if (SslAdminPortLabel == null || SslAdminPortLabel.length() == 0)
         sdb.Trace(this, "SetLabels", "ServerCommPanel.SslAdminPort not found in msg file.");
      
      sdb.Trace(this, "SetLabels", "exit");
   }
}
