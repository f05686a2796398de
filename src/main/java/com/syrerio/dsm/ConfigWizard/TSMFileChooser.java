package com.syrerio.dsm.ConfigWizard;

import javax.swing.JFileChooser;

/**
 * File chooser of the wizard panels, opened on a root directory ("" for the default one). Its title
 * names the instance user whose files are chosen (null on Windows).
 */
public class TSMFileChooser extends JFileChooser
{
    private static final long serialVersionUID = 1L;

    public TSMFileChooser(String userId, String root)
    {
        // An empty or null root passes null, which opens the chooser on the user's default
        // directory.
        super(root == null || root.length() == 0 ? null : root);
        if (userId != null)
            setDialogTitle(userId);
    }
}
