package com.syrerio.dsm.ConfigWizard;

import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.ServerDB;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Base class for the wizard panels. Subclasses supply SetLabels and initialize, and setupUI calls
 * them in that order.
 */
public abstract class CommonPanel extends CustomCodePanel implements
        ServerConfigConstants
{
    private static final long serialVersionUID = 1L;

    // control parms for the panels
    protected GUIAccess gui = null;
    protected CustomCodePanelProxy proxy = null;
    protected Color background = null;
    protected Font font = null;
    protected String PanelTitle = "Unknown Panel";
    
    protected ServerDB sdb;
    
    // setup flag indicates if the control on the panel are setup or not
    protected boolean isSetup = false;
    
    /** The current installer locale */
    protected static final String INSTALLER_LOCALE = "$INSTALLER_LOCALE$";

    /** Performs common initialization tasks for all the panels */
    protected void commonInit()
    {
        String method = "commonInit0";
        sdb.Trace(this, method, "enter");
        
        // Needs proxy to be set, which setupUI does before initialize runs.
        gui = (GUIAccess) proxy.getService(GUIAccess.class);
        
        // On Windows the panel components use a white background
        if (sdb.isWindows())
            background = Color.WHITE;
        else
            // set the background for all components on the panel to the same as default
            background = gui.getFrame().getBackground();
    
        // save the Font for the rest of the components on the panel to use
        font = gui.getFrame().getFont();
    
        // Subclasses add components after this call, so they are stacked vertically by this
        // layout.
        setLayout(new VerticalFlowLayout());
        
        sdb.Trace(this, method, "exit");
    }

    /** Performs common initialization tasks for all the panels */
    protected void commonInit(String panelDesc)
    {
        String method = "commonInit1";
        sdb.Trace(this, method, "enter");
        
        commonInit();
    
        // describe the panel
        JTextArea jPanelDesc = new JTextArea(panelDesc);
        jPanelDesc.setLineWrap(true);
        jPanelDesc.setEditable(false);
        jPanelDesc.setFocusable(false);
        // Removing the highlighter stops text selection in this read-only description.
        jPanelDesc.setHighlighter(null);
        jPanelDesc.setWrapStyleWord(true);
        jPanelDesc.setFont(font);
        jPanelDesc.setBackground(background);
        jPanelDesc.setPreferredSize(new Dimension(650, 90));
        jPanelDesc.setOpaque(true);
        
        // use an embedded panel with a line border around the description
        JPanel jDescBorderPanel = new JPanel();
        jDescBorderPanel.setLayout(new BorderLayout());
        jDescBorderPanel.setBackground(background);
        
        jDescBorderPanel.add(Box.createRigidArea(new Dimension(4, 0)), BorderLayout.WEST);
        jDescBorderPanel.add(Box.createRigidArea(new Dimension(4, 0)), BorderLayout.EAST);
        jDescBorderPanel.add(Box.createRigidArea(new Dimension(0, 4)), BorderLayout.NORTH);
        jDescBorderPanel.add(Box.createRigidArea(new Dimension(0, 4)), BorderLayout.SOUTH);
        jDescBorderPanel.add(jPanelDesc, BorderLayout.CENTER);
        
        jDescBorderPanel.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
        
        add(jDescBorderPanel);
        add(Box.createRigidArea(new Dimension(0, 8)));
        
        sdb.Trace(this, method, "exit");
    }

    /** 
     * Sets up the components on the panel, overridden in each
     * subclass.  Also sets the initial values for the components.
     */
    protected void initialize()
    {
        sdb.Trace(this, "initialize", "YOU NEED TO OVERRIDE THIS METHOD!");
    }

    /**
     * Sets the text for each label, overridden in each subclass.
     */
    protected void SetLabels()
    {
        sdb.Trace(this, "initialize", "YOU NEED TO OVERRIDE THIS METHOD!");
    }

    public boolean setupUI(CustomCodePanelProxy arg0)
    {
        String method = "setupUI";

        // get the shared ServerDB instance
        sdb = ServerDB.getInstance();

        // save off the objects passed
        proxy = arg0;

        // set the text for all the labels
        SetLabels();

        sdb.Trace(this, method, "enter");
        // isSetUp flag is used to prevent this from running twice
        if(!isSetup)
            initialize();
        // Set after the first initialize so that showing the panel again does not add a second set
        // of components.
        isSetup = true;
        
        sdb.Trace(this, method, "exit");
        return true;
    }

    public String getTitle()
    {
        return PanelTitle;
    }

    public boolean okToContinue()
    {
        String method = "okToContinue";
        sdb.Trace(this, method, "enter");

        sdb.Trace(this, method, "exit");
        return true;
    }

    public boolean okToGoPrevious()
    {
        String method = "okToGoPrevious";
        sdb.Trace(this, method, "enter");

        sdb.Trace(this, method, "exit");
        return true;
    }

    public String getAccessibleDescription()
    {
        return "";
    }
}
