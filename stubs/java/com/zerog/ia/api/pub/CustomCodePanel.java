// Stand-in for the installer's custom code panel (the installer is a host program that can't be had).
package com.zerog.ia.api.pub;

import javax.swing.JPanel;

public abstract class CustomCodePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public abstract boolean setupUI(CustomCodePanelProxy proxy);
    public void panelIsDisplayed() {}
    public boolean okToContinue() { return true; }
    public boolean okToGoPrevious() { return true; }
    public String getTitle() { return ""; }
    public String getAccessibleDescription() { return ""; }
}
