/*
 * Shows the cluster groups reported by the shared WinClusterInfo instance in a read-only combo
 * box, and checks the chosen group before the wizard moves on. SetLabels fills the static texts.
 * initialize reads those texts and builds the row and a hidden "no groups" label. panelIsDisplayed
 * queries the groups again each time the panel is shown and refills the same combo. Both fill
 * paths preselect the group named by the stored GroupName registry value. okToContinue gives the
 * selection to WinClusterInfo, inspects the group's resources and records the outcome as a code in
 * the $SelectGroup$ wizard variable.
 */
package com.syrerio.dsm.ConfigWizard;

import com.ibm.tivoli.remoteaccess.WindowsProtocol;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.WinClusterGroup;
import com.syrerio.dsm.ServerConfig.WinClusterInfo;
import com.syrerio.dsm.ServerConfig.WinClusterResource;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WinClusterGroupSelectionPanel extends CommonPanel implements ServerConfigConstants
{

    private static final long serialVersionUID = 1L;

    /**
     * Pixel height shared by the label, the combo and the gaps in the row so they line up; the
     * spacer below the row repeats 23 as a literal.
     */
    private final int         TEXT_FIELD_HEIGHT = 23;
    /**
     * Built once in initialize and reused by panelIsDisplayed and okToContinue. It holds
     * WinClusterGroup objects when groups exist; otherwise it holds a single dashed placeholder
     * string and is disabled.
     */
    private JComboBox         jComboBox         = null;
    private JLabel            jNoGroupLabel     = null;
    /**
     * These texts are static, so every instance shares them. SetLabels assigns them and initialize
     * reads them, so they are still null if initialize runs before SetLabels.
     */
    private static String     PanelDesc         = null;
    private static String     boxLabelText      = null;
    private static String     noGroupsFoundText = null;
    /**
     * Singleton cluster helper. okToContinue stores the selected group in it, and its later
     * resource queries and has...Resource checks refer to that group.
     */
    private WinClusterInfo    wci               = null;

    @Override
    protected void initialize()
    {
        sdb.Trace("enter");

        wci = WinClusterInfo.getInstance();

        // The description must already be set by SetLabels, because commonInit receives it here as
        // the panel text.
        commonInit(PanelDesc);
        JLabel jBoxLabel = new JLabel(boxLabelText);
        jBoxLabel.setFont(font);
        jBoxLabel.setBackground(background);
        jBoxLabel.setOpaque(true);

        // Query for list of groups and add everything returned to the combo
        // box. If list length = 0 set message saying no groups found.
        sdb.Trace("querying cluster groups with " + wci);
        ArrayList<WinClusterGroup> groups = wci.queryClusterGroups();

        sdb.Trace("Found " + groups.size() + " groups");

        // If no groups were found display a panel saying we didn't find any
        jNoGroupLabel = new JLabel(noGroupsFoundText);
        // Default to disabled
        jNoGroupLabel.setEnabled(false);
        // Hidden by default; only the branch where the query returns no groups makes it visible.
        jNoGroupLabel.setVisible(false);
        jNoGroupLabel.setFont(font);
        jNoGroupLabel.setPreferredSize(new Dimension(200, TEXT_FIELD_HEIGHT));

        // Example: if the query returns two groups, both are listed and the first is preselected,
        // unless the registry names the second.
        if (groups.size() > 0)
        {
            // We found groups, display them
            jComboBox = new JComboBox(groups.toArray());
            jComboBox.setEnabled(true);
            // Index 0 is a default, so a selection exists even when no stored name matches below;
            // okToContinue then sees an index of zero or more.
            jComboBox.setSelectedIndex(0);
            jComboBox.setEditable(false);
            jComboBox.setFont(font);
            jComboBox.setPreferredSize(new Dimension(200, TEXT_FIELD_HEIGHT));
            jBoxLabel.setLabelFor(jComboBox);

            // Try to set default group to the group if we've run this wizard
            // before
            String groupName = sdb.getRegistryKey((WindowsProtocol) sdb.getUserRA(),
                    String.format("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster\\%s", sdb.getInstanceName(), ""),
                    "GroupName", "localhost", false);

            // GroupName is read from the Cluster subkey of this server instance's registry key. A
            // null or empty value skips the search and leaves index 0. The labelled break leaves
            // both the loop and the block on the first match, so when names are duplicated the
            // earliest group wins.
            groupname_found: if (groupName != null && !groupName.equals(""))
            {
                // We found something, attempt to use it.
                for (Iterator groupIter = groups.iterator(); groupIter.hasNext();)
                {
                    WinClusterGroup g = (WinClusterGroup) groupIter.next();

                    if (g.getGroupName().equals(groupName))
                    {
                        // indexOf gives the right combo position because the combo was built from
                        // this same list in the same order.
                        jComboBox.setSelectedIndex(groups.indexOf(g));
                        break groupname_found;
                    }
                }
            }

            jNoGroupLabel.setVisible(false);
        }
        else
        {
            // A disabled one-item placeholder keeps the row's shape when the cluster reports no
            // groups. Next is switched off so the wizard cannot advance from an empty panel.
            jComboBox = new JComboBox(new String[] { "----------" });
            jComboBox.setEnabled(false);
            gui.setNextButtonEnabled(false);
            jNoGroupLabel.setVisible(true);
        }

        // One horizontal row: the label, an 8-pixel gap, the combo, then another 8-pixel gap.
        JPanel gridRow = new JPanel();
        gridRow.setLayout(new BoxLayout(gridRow, BoxLayout.X_AXIS));

        gridRow.setBackground(background);
        gridRow.add(jBoxLabel);
        gridRow.add(Box.createRigidArea(new Dimension(8, TEXT_FIELD_HEIGHT)));
        gridRow.add(jComboBox);
        gridRow.add(Box.createRigidArea(new Dimension(8, TEXT_FIELD_HEIGHT)));

        // The row goes first, then a 23-pixel spacer, then the "no groups" label beneath it, which
        // only shows when it is visible.
        this.add(gridRow);
        this.add(Box.createRigidArea(new Dimension(8, 23)));
        this.add(jNoGroupLabel);

        sdb.Trace("exit");

    }

    /**
     * Repeats the group query every time the panel is shown, so groups that appear or disappear
     * after construction are picked up. It refills the existing combo rather than replacing it,
     * because okToContinue reads that same field.
     */
    @Override
    public void panelIsDisplayed()
    {

        sdb.Trace("querying cluster groups with " + wci);
        ArrayList<WinClusterGroup> groups = wci.queryClusterGroups();

        // When groups are found again, this branch turns the combo and the Next button back on.
        if (groups.size() > 0)
        {
            // We found groups, display them
            jComboBox.removeAllItems();

            for (WinClusterGroup group : groups)
            {
                jComboBox.addItem(group);
            }

            jComboBox.setEnabled(true);
            gui.setNextButtonEnabled(true);
            // Resets the selection to the first group before the stored GroupName, if any,
            // overrides it.
            jComboBox.setSelectedIndex(0);

            // Try to set default group to the group if we've run this wizard
            // before
            String groupName = sdb.getRegistryKey((WindowsProtocol) sdb.getUserRA(),
                    String.format("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster\\%s", sdb.getInstanceName(), ""),
                    "GroupName", "localhost", false);

            groupname_found: if (groupName != null && !groupName.equals(""))
            {
                // We found something, attempt to use it.
                for (Iterator groupIter = groups.iterator(); groupIter.hasNext();)
                {
                    WinClusterGroup g = (WinClusterGroup) groupIter.next();

                    if (g.getGroupName().equals(groupName))
                    {
                        jComboBox.setSelectedIndex(groups.indexOf(g));
                        break groupname_found;
                    }
                }
            }

            jNoGroupLabel.setVisible(false);
        }
        else
        {
            // The combo keeps whatever items it last held, but it and Next are disabled while no
            // group is found.
            jNoGroupLabel.setVisible(true);
            jComboBox.setEnabled(false);
            gui.setNextButtonEnabled(false);
        }
    }

    /*
     * Do disk checks and listing here
     */
    @Override
    public boolean okToContinue()
    {

        // result records whether the group passed. Each failing check writes its own $SelectGroup$
        // code, and the later checks are skipped, so only the first failure is reported.
        boolean result = true;

        sdb.Trace("enter");

        // Starts as OK, so a group that passes every check leaves this value; each failure below
        // overwrites it.
        proxy.setVariable("$SelectGroup$", "OK");

        int idx = jComboBox.getSelectedIndex();

        // A negative index means the combo has no selection, for example after it has been
        // emptied.
        if (idx < 0)
        {
            // No group selected
            sdb.Trace("No group selected");
            proxy.setVariable("$SelectGroup$", "NoneSelected");

            result = false;
        }

        // Run several query statements to ensure this group is good
        if (result)
        {
            // Set group on wci so we can query proper resources

            result = wci.setGroupForTSM(jComboBox.getSelectedItem().toString());

            // Make sure we don't have existing resource types
            ArrayList<WinClusterResource> resources = result ? wci.queryClusterGroupResources() : null;

            // resources stays null when setGroupForTSM fails, which is why this test runs before
            // resources.size() is read.
            if (!result)
            {
                sdb.Trace("Failed to set group");
                proxy.setVariable("$SelectGroup$", "validateFailed");
            }
            else if (resources.size() > 0)
            {
                // The order of these checks decides which code is reported. For example, a group
                // that has a TSM resource and also lacks a disk reports TSMExists. To pass, a
                // group needs a disk resource and no TSM, DB2 server, DB2 share, IP address or
                // network name resource.
                if (wci.hasTsmResource())
                {
                    sdb.Trace("Group Already has TSM Resource");
                    proxy.setVariable("$SelectGroup$", "TSMExists");
                    result = false;

                }
                else if (wci.hasDb2ServerResource())
                {
                    sdb.Trace("Group Already has DB2 Server Resource");
                    proxy.setVariable("$SelectGroup$", "DB2IExists");
                    result = false;
                }
                else if (wci.hasDb2ShareResource())
                {
                    sdb.Trace("Group Already has DB2 Share Resource");
                    proxy.setVariable("$SelectGroup$", "DB2ShExists");
                    result = false;
                }
                else if (!wci.hasDiskResource())
                {
                    sdb.Trace("Group has no disk resources");
                    proxy.setVariable("$SelectGroup$", "NoDisk");
                    result = false;
                }
                else if (wci.hasIpAddressResource())
                {
                    sdb.Trace("Group already has ipAddress");
                    proxy.setVariable("$SelectGroup$", "IPAdress");
                    result = false;
                }
                else if (wci.hasNetworkNameResource())
                {
                    sdb.Trace("Group already has Networkname Resource");
                    proxy.setVariable("$SelectGroup$", "NetWorkname");
                    result = false;
                }
                else
                {
                    // This is a cluster only instance we want to check the
                    // paths being used for this instance and make sure they are
                    // valid and in the group we selected.
                    if (proxy.substitute("$CLUSTER_ONLY$").contains("Yes"))
                    {
                        // Each disk in this list must pass isValidSharedPath for the group just
                        // set on wci. The first one that fails is published in $GroupBadPath$ so
                        // the message can name it, and the loop stops.
                        ArrayList<String> logDisks = sdb.getDisksUsedByDatabase(false);

                        // An empty disk list counts as a failure to read the existing database and
                        // is reported as NoClusterPaths.
                        if (logDisks.size() != 0)
                        {
                            for (String disk : logDisks)
                            {
                                if (!wci.isValidSharedPath(disk))
                                {
                                    sdb.Trace("disk " + disk + " is not in resource group");
                                    proxy.setVariable("$SelectGroup$", "NonSharedPath");
                                    // Tell the user which path is bad
                                    proxy.setVariable("$GroupBadPath$", disk);
                                    result = false;
                                    break;
                                }

                            }
                        }
                        else
                        {
                            sdb.Trace("Cannot communicate with existing database.");
                            proxy.setVariable("$SelectGroup$", "NoClusterPaths");
                            result = false;
                        }
                    }
                }

            }
            else
            {
                // A group with no resources at all fails with the same NoDisk code as a group that
                // lacks a disk resource.
                sdb.Trace("No Resources exist in group");
                proxy.setVariable("$SelectGroup$", "NoDisk");
                result = false;
            }

        }

        sdb.Trace("exit, result " + result);
        // Returns true on every path; the verdict reaches the rest of the wizard through
        // $SelectGroup$ and the trace line above.
        return true;

    }

    @Override
    protected void SetLabels()
    {
        sdb.Trace("enter");
        sdb.Trace("The wizard is being run in " + proxy.substitute("$INSTALLER_LOCALE$"));

        // Each text is looked up by key through proxy.getValue; a null or empty result falls back
        // to the built-in English text. The same pattern repeats for all four texts.
        PanelTitle = proxy.getValue("WinClusterGroupSelectionPanel.PanelTitle");

        if (null == PanelTitle || PanelTitle.length() == 0)
        {
            sdb.Trace("WinClusterGroupSelectionPanel.PanelTitle not found in msg file.");
            PanelTitle = "Select Cluster Group";
        }

        PanelDesc = proxy.getValue("WinClusterGroupSelectionPanel.PanelDesc");

        if (null == PanelDesc || PanelDesc.length() == 0)
        {
            sdb.Trace("WinClusterGroupSelectionPanel.PanelDesc not found in msg file.");
            PanelDesc = "All known groups in this cluster are displayed.";
        }

        boxLabelText = proxy.getValue("WinClusterGroupSelectionPanel.BoxLabel");

        if (null == boxLabelText || boxLabelText.length() == 0)
        {
            sdb.Trace("WinClusterGroupSelectionPanel.BoxLabel not found in msg file.");
            boxLabelText = "*Select group to use:";
        }

        noGroupsFoundText = proxy.getValue("WinClusterGroupSelectionPanel.NoGroupsFound");

        if (null == noGroupsFoundText || noGroupsFoundText.length() == 0)
        {
            sdb.Trace("WinClusterGroupSelectionPanel.NoGroupsFound not found in msg file.");
            noGroupsFoundText = "No groups were found active on this node.";
        }

        sdb.Trace("exit");
    }

}
