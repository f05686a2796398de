/*
 * Collects the cluster IP address, subnet mask, network name and network interface, and stores
 * them in the shared WinClusterInfo instance. initialize reads the static texts set by SetLabels
 * and builds a label and an input for each value. It prefills the first three inputs from the
 * server instance's Cluster registry subkey and loads the interface combo from the cluster's
 * network interfaces. okToContinue checks the inputs in a fixed order and writes the first problem
 * as a code in $ValidateClusterNetInfo$. When the inputs are valid, it saves them and, for a
 * cluster-only setup, builds an HTML summary into $summary_html$.
 */
package com.syrerio.dsm.ConfigWizard;

import com.ibm.tivoli.remoteaccess.WindowsProtocol;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.WinClusterInfo;
import com.syrerio.dsm.ServerConfig.WinClusterNode;
import com.syrerio.dsm.ServerConfig.WinClusterResource;

import java.awt.Dimension;
import java.util.HashSet;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class WinClusterNetworkPanel extends CommonPanel implements ServerConfigConstants
{
    private static final long serialVersionUID = 1L;

    /**
     * Height used for each label's minimum size and the interface combo's size; the vertical
     * spacers use a separate 10 pixels.
     */
    private static final int  TEXT_FIELD_HEIGHT = 23;
    /**
     * These inputs are created in initialize and read back in okToContinue, so initialize must
     * have run first.
     */
    private JTextField        ipAddressTF       = null;
    private JTextField        subNetTF          = null;
    private JTextField        netNameTF         = null;
    private JComboBox         netInterfaceBox   = null;

    /**
     * These texts are static and shared by all instances. SetLabels assigns them and initialize
     * reads them, so SetLabels must run first or the labels get null text.
     */
    private static String     PanelDesc         = null;
    private static String     ipAddressLabel    = null;
    private static String     subNetMaskLabel   = null;
    private static String     networkNameLabel  = null;
    private static String     netInterfaceLabel = null;

    @Override
    protected void initialize()
    {
        WinClusterInfo wci = WinClusterInfo.getInstance();

        sdb.Trace("enter");

        commonInit(PanelDesc);

        /*******************************************************************
         * IP Address
         */
        JLabel ipLabel = new JLabel(ipAddressLabel);
        ipLabel.setFocusable(false);
        ipLabel.setFont(font);
        ipLabel.setBackground(background);
        ipLabel.setHorizontalAlignment(JTextField.LEFT);
        ipLabel.setOpaque(true);
        // A 75-pixel minimum width keeps each label from shrinking below its row height when the
        // layout is tight.
        ipLabel.setMinimumSize(new Dimension(75, TEXT_FIELD_HEIGHT));

        ipAddressTF = new JTextField(16);
        ipAddressTF.setFocusable(true);
        ipAddressTF.setFont(font);
        ipAddressTF.setHorizontalAlignment(JTextField.LEFT);
        ipAddressTF.setOpaque(true);
        ipLabel.setLabelFor(ipAddressTF);

        // Prefills from the IPAddress value under the instance's Cluster registry subkey. A null
        // or empty value leaves the field blank for the user to fill.
        String ipAddressValue = sdb.getRegistryKey((WindowsProtocol) sdb.getUserRA(),
                String.format("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster\\%s", sdb.getInstanceName(), ""),
                "IPAddress", "localhost", false);

        if (ipAddressValue != null && !ipAddressValue.equals(""))
        {

            ipAddressTF.setText(ipAddressValue);
        }

        this.add(ipLabel);
        this.add(ipAddressTF);
        // A 10-pixel vertical gap separates each label-and-input pair from the next.
        this.add(Box.createRigidArea(new Dimension(0, 10)));

        /*******************************************************************
         * Subnet MASK
         */
        JLabel subnetLabel = new JLabel(subNetMaskLabel);
        subnetLabel.setFocusable(false);
        subnetLabel.setFont(font);
        subnetLabel.setBackground(background);
        subnetLabel.setHorizontalAlignment(JTextField.LEFT);
        subnetLabel.setOpaque(true);
        subnetLabel.setMinimumSize(new Dimension(75, TEXT_FIELD_HEIGHT));

        subNetTF = new JTextField(16);
        subNetTF.setFocusable(true);
        subNetTF.setFont(font);
        subNetTF.setHorizontalAlignment(JTextField.LEFT);
        subNetTF.setOpaque(true);
        subnetLabel.setLabelFor(subNetTF);

        // The subnet mask is prefilled from the SubnetMask value in the same registry subkey,
        // under the same null-or-empty rule.
        String subNetMaskValue = sdb.getRegistryKey((WindowsProtocol) sdb.getUserRA(),
                String.format("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster\\%s", sdb.getInstanceName(), ""),
                "SubnetMask", "localhost", false);

        if (subNetMaskValue != null && !subNetMaskValue.equals(""))
        {
            subNetTF.setText(subNetMaskValue);
        }

        this.add(subnetLabel);
        this.add(subNetTF);
        this.add(Box.createRigidArea(new Dimension(0, 10)));

        /*******************************************************************
         * NETWORK NAME
         */

        JLabel netNameLabel = new JLabel(networkNameLabel);
        netNameLabel.setFocusable(false);
        netNameLabel.setFont(font);
        netNameLabel.setBackground(background);
        netNameLabel.setHorizontalAlignment(JTextField.LEFT);
        netNameLabel.setOpaque(true);
        netNameLabel.setMinimumSize(new Dimension(75, TEXT_FIELD_HEIGHT));

        // A null text with zero columns leaves this field's width to the layout, unlike the
        // 16-column address fields.
        netNameTF = new JTextField(null);
        netNameTF.setFocusable(true);
        netNameTF.setFont(font);
        netNameTF.setHorizontalAlignment(JTextField.LEFT);
        netNameTF.setOpaque(true);

        netNameLabel.setLabelFor(netNameTF);

        // The network name is prefilled from the NetworkName value in the same subkey.
        String netnameValue = sdb.getRegistryKey((WindowsProtocol) sdb.getUserRA(),
                String.format("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster\\%s", sdb.getInstanceName(), ""),
                "NetworkName", "localhost", false);

        if (netnameValue != null && !netnameValue.equals(""))
        {
            netNameTF.setText(netnameValue);
        }

        this.add(netNameLabel);
        this.add(netNameTF);
        this.add(Box.createRigidArea(new Dimension(0, 10)));

        /*******************************************************************
         * Network Interface
         */

        HashSet<String> netInts = wci.getClusterNetworkInterfaces();

        // The interfaces come from a HashSet, so duplicates are already gone, but the order in the
        // combo follows the set's iteration order, which has no defined sequence.
        netInterfaceBox = new JComboBox(netInts.toArray());

        JLabel netIntLabel = new JLabel(netInterfaceLabel);
        netIntLabel.setFocusable(false);
        netIntLabel.setFont(font);
        netIntLabel.setBackground(background);
        netIntLabel.setHorizontalAlignment(JTextField.LEFT);
        netIntLabel.setOpaque(true);
        netIntLabel.setMinimumSize(new Dimension(75, TEXT_FIELD_HEIGHT));

        netIntLabel.setLabelFor(netInterfaceBox);

        netInterfaceBox.setFocusable(true);
        netInterfaceBox.setFont(font);
        netInterfaceBox.setSize(new Dimension(25, TEXT_FIELD_HEIGHT));
        netInterfaceBox.setOpaque(true);
        // Index -1 leaves nothing selected, so getSelectedItem returns null until the user picks
        // an interface; okToContinue rejects that as InvalidNetworkInterface.
        netInterfaceBox.setSelectedIndex(-1);

        this.add(netIntLabel);
        this.add(netInterfaceBox);
        this.add(Box.createRigidArea(new Dimension(0, 10)));

        sdb.Trace("exit");
    }

    @Override
    public boolean okToContinue()
    {
        sdb.Trace("Enter");

        WinClusterInfo wci = WinClusterInfo.getInstance();

        // The checks run in a fixed order: IP address, subnet mask, network name, then interface.
        // Each is guarded by result, so only the first failure sets its code.
        boolean result = true;
        String ip = ipAddressTF.getText();
        String subnet = subNetTF.getText();

        proxy.setVariable("$ValidateClusterNetInfo$", "OK");

        // split takes a regex, so the brackets match a literal dot. Trailing empty parts are
        // dropped: "10.0.0." yields 3 parts and fails here. "10..0.1" yields 4 parts, and the
        // empty part then fails to parse.
        String[] parts = ip.split("[.]");
        if (parts.length != 4)
        {
            sdb.Trace("IP Address needs 4 numbers");
            sdb.Trace(ip);
            proxy.setVariable("$ValidateClusterNetInfo$", "InvalidIP");
            result = false;
        }

        // Check each number
        if (result)
        {
            for (String s : parts)
            {
                try
                {
                    int i = Integer.parseInt(s.trim());
                    if (i < 0 || i > 255)
                    {
                        proxy.setVariable("$ValidateClusterNetInfo$", "InvalidIP");
                        result = false;
                        break;
                    }
                }
                catch (Exception e)
                {
                    sdb.Trace("Failed to cast ip part to number");
                    proxy.setVariable("$ValidateClusterNetInfo$", "InvalidIP");
                    result = false;
                    break;
                }
            }
        }

        // Take care of subnet
        if (result)
        {
            parts = subnet.split("[.]");
            if (parts.length != 4)
            {
                sdb.Trace("Subnet needs 4 numbers");
                result = false;
                proxy.setVariable("$ValidateClusterNetInfo$", "InvalidSubnet");
            }
        }

        // Check each number
        if (result)
        {
            for (String s : parts)
            {
                try
                {
                    int i = Integer.parseInt(s.trim());
                    if (i < 0 || i > 255)
                    {
                        proxy.setVariable("$ValidateClusterNetInfo$", "InvalidSubnet");
                        result = false;
                        break;
                    }
                }
                catch (Exception e)
                {
                    sdb.Trace("Failed to cast subnet part to number");
                    proxy.setVariable("$ValidateClusterNetInfo$", "InvalidSubnet");
                    result = false;
                    break;
                }
            }
        }

        // Network name
        if (result)
        {
            // The text is not trimmed, so a name made only of spaces passes this check.
            if (netNameTF.getText() == null || netNameTF.getText().equals(""))
            {
                proxy.setVariable("$ValidateClusterNetInfo$", "InvalidNetworkName");
                result = false;
            }
        }

        // The address, mask and name are stored in WinClusterInfo before the interface is checked,
        // so they are saved even when that check then fails.
        if (result)
        {
            sdb.Trace("Setting ipAddress " + ipAddressTF.getText());
            wci.setClusterIPAddress(ipAddressTF.getText());
            sdb.Trace("Setting subNetMask " + subNetTF.getText());
            wci.setClusterIpSubnet(subNetTF.getText());
            sdb.Trace("Setting networkName " + netNameTF.getText());
            wci.setClusterNetworkName(netNameTF.getText());
        }

        // Interface
        if (result)
        {
            // A null selection means the user never moved off the -1 set in initialize.
            if (netInterfaceBox.getSelectedItem() == null || netInterfaceBox.getSelectedItem().toString().equals(""))
            {
                proxy.setVariable("$ValidateClusterNetInfo$", "InvalidNetworkInterface");
                result = false;
            }
        }

        if (result)
        {
            sdb.Trace("Setting network interface " + netInterfaceBox.getSelectedItem().toString());
            wci.setClusterNetworkInterface(netInterfaceBox.getSelectedItem().toString());
        }

        // A failure disables Next. On success, the summary is built only when $CLUSTER_ONLY$
        // contains "Yes", and it reads the values just stored in wci.
        if (result == false)
        {
            gui.setNextButtonEnabled(false);
        }
        else
        {
            // Set summary for cluster info

            if (proxy.substitute("$CLUSTER_ONLY$").contains("Yes"))
                setClusterSummary();
        }

        sdb.Trace("Exit");

        // Returns true on every path; the verdict is carried by $ValidateClusterNetInfo$ and the
        // state of the Next button.
        return true;
    }

    @Override
    protected void SetLabels()
    {
        sdb.Trace("enter");
        sdb.Trace("The wizard is being run in " + proxy.substitute("$INSTALLER_LOCALE$"));

        // Each text comes from proxy.getValue by key; a null or empty result falls back to the
        // English default and is traced.
        PanelTitle = proxy.getValue("WinClusterNetworkPanel.PanelTitle");

        if (null == PanelTitle || PanelTitle.length() == 0)
        {
            sdb.Trace("WinClusterNetworkPanel.PanelTitle not found in msg file.");
            PanelTitle = "Cluster Network Information";
        }

        PanelDesc = proxy.getValue("WinClusterNetworkPanel.PanelDesc");

        if (null == PanelDesc || PanelDesc.length() == 0)
        {
            sdb.Trace("WinClusterNetworkPanel.PanelDesc not found in msg file. ");
            PanelDesc = "Enter the network information for the IBM Spectrum Protect server. View the Networks tab in the Failover Cluster Manager to "
                    + "determine the correct network. This network must be \"Up\" and \"Enabled\".";
        }

        ipAddressLabel = proxy.getValue("WinClusterNetworkPanel.ipAddressLabel");
        if (null == ipAddressLabel || ipAddressLabel.length() == 0)
        {
            sdb.Trace("WinClusterNetworkPanel.ipAddressLabel not found in msg file.");
            ipAddressLabel = "IP Address:";
        }

        subNetMaskLabel = proxy.getValue("WinClusterNetworkPanel.subNetMaskLabel");

        if (null == subNetMaskLabel || subNetMaskLabel.length() == 0)
        {
            sdb.Trace("WinClusterNetworkPanel.subNetMaskLabel not found in msg file.");
            subNetMaskLabel = "Subnet Mask:";
        }

        networkNameLabel = proxy.getValue("WinClusterNetworkPanel.networkNameLabel");

        if (null == networkNameLabel || networkNameLabel.length() == 0)
        {
            sdb.Trace("WinClusterNetworkPanel.networkNameLabel not found in msg file.");
            networkNameLabel = "Network Name:";
        }

        netInterfaceLabel = proxy.getValue("WinClusterNetworkPanel.netInterfaceLabel");

        if (null == netInterfaceLabel || netInterfaceLabel.length() == 0)
        {
            sdb.Trace("WinClusterNetworkPanel.netInterfaceLabel not found in msg file.");
            netInterfaceLabel = "Select a network interface:";
        }

        sdb.Trace("exit");
    }

    /**
     * Builds one HTML fragment for $summary_html$. Each item is a bold heading from the message
     * file, a line break, then the value indented by two non-breaking spaces, followed by a blank
     * line. All values come from WinClusterInfo, so the network values must already be stored
     * there, as okToContinue does before calling this.
     */
    public void setClusterSummary()
    {
        String result = "<div style=\"font-family:san-serif;font-size:12\" >";

        WinClusterInfo wci = WinClusterInfo.getInstance();

        String s = "";

        // Cluster Name
        s = wci.getClusterName();
        result += "<b>" + proxy.getValue("ConfigSummary.WinClusterName") + "</b><br>&nbsp;&nbsp;" + s;
        result += "<br><br>";

        // Node Names
        s = "";
        // Every node name is followed by a break and an indent. For example, nodes A and B give
        // "A<br>&nbsp;&nbsp;B<br>&nbsp;&nbsp;", which ends the list with an extra indented empty
        // line.
        for (WinClusterNode node : wci.getNodesForTSM())
        {
            s += node.getNodeName() + "<br>&nbsp;&nbsp;";
        }
        result += "<b>" + proxy.getValue("ConfigSummary.WinClusterNodeNames") + "</b><br>&nbsp;&nbsp;" + s;
        result += "<br><br>";

        // Network Name
        s = wci.getClusterNetworkName();
        result += "<b>" + proxy.getValue("ConfigSummary.WinClusterNetworkName") + "</b><br>&nbsp;&nbsp;" + s;
        result += "<br><br>";

        // IP Address
        s = wci.getClusterIPAddress();
        result += "<b>" + proxy.getValue("ConfigSummary.WinClusterIPAddress") + "</b><br>&nbsp;&nbsp;" + s;
        result += "<br><br>";

        // Subnet
        s = wci.getClusterIpSubnet();
        result += "<b>" + proxy.getValue("ConfigSummary.WinClusterSubnetMask") + "</b><br>&nbsp;&nbsp;" + s;
        result += "<br><br>";

        // Interface
        s = wci.getClusterNetworkInterface();
        result += "<b>" + proxy.getValue("ConfigSummary.WinClusterNetworkInterface") + "</b><br>&nbsp;&nbsp;" + s;
        result += "<br><br>";

        // Disks
        s = "";
        // Lists the disk resources of the group set for the server, in the same format as the node
        // names.
        for (WinClusterResource wcr : wci.getTsmGroupDiskResources())
        {
            s += wcr.getResourceName() + "<br>&nbsp;&nbsp;";
        }
        result += "<b>" + proxy.getValue("ConfigSummary.WinClusterDiskNames") + "</b><br>&nbsp;&nbsp;" + s;
        result += "<br><br>";

        result += "</div>";

        sdb.Trace("Setting: " + result);
        // The complete fragment is traced in full and then published in the $summary_html$ wizard
        // variable.
        proxy.setVariable("$summary_html$", result);

    }

}
