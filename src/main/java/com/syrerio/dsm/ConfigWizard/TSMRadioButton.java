package com.syrerio.dsm.ConfigWizard;

import javax.swing.JRadioButton;

/**
 * Radio button of the wizard panels.
 */
public class TSMRadioButton extends JRadioButton
{
    private static final long serialVersionUID = 1L;

    public TSMRadioButton(String text)
    {
        // Same as JRadioButton(text): unselected, with no icon.
        super(text);
    }
}
