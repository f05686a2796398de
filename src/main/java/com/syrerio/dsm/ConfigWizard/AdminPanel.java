/*
 * Builds the wizard panel that takes an administrator name and a password typed twice, and checks
 * them when the user moves on. CommonPanel.setupUI calls SetLabels before initialize, so the label
 * texts below are loaded before the fields are built. okToContinue runs its checks in a fixed
 * order, each guarded by rc, so only the first failure is recorded. It writes that result code to
 * the installer variable $ValidateAdmin$ and stores the credentials in the shared ServerConfig
 * only when every check passes.
 */
package com.syrerio.dsm.ConfigWizard;

import com.syrerio.dsm.ServerConfig.ServerConfig;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.UpgradeWizard.UpgradeConstants;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AdminPanel extends CommonPanel implements ServerConfigConstants,
        UpgradeConstants
{
    private static final long serialVersionUID = 1L;

    /**
     * Created in initialize, so okToContinue needs initialize to have run first.
     */
    private JTextField jAdminId = null;
    private JPasswordField jPassword1 = null;
    private JPasswordField jPassword2 = null;
    
    /**
     * Set by SetLabels from the message file and passed to commonInit as the description text; no
     * fallback is applied when the key is missing.
     */
    private String PanelDesc = null;;
    private String adminIdLabel = null;;
    private String password1Label = null;;
    private String password2Label = null;;

    /**
     * Used as the column count of each field. This does not cap how many characters can be typed,
     * and the explicit 200 by 23 preferred size set afterwards replaces the width the columns
     * would give.
     */
    private final static int MAX_NUM_CHARS = 64;
    
    protected void initialize()
    {
        String method = "initialize";
        sdb.Trace(this, method, "enter");
        
        // Must run first because it sets the font and background that every component below reads,
        // and installs the vertical layout the add calls rely on.
        commonInit(PanelDesc);

        // Administrator Id (with label and text field)
        JLabel jAdminIdLabel = new JLabel(adminIdLabel);
        jAdminIdLabel.setFocusable(false);
        jAdminIdLabel.setFont(font);
        jAdminIdLabel.setBackground(background);
        jAdminIdLabel.setOpaque(true);
        
        jAdminId = new JTextField(MAX_NUM_CHARS);
        jAdminId.setFocusable(true);
        jAdminId.setFont(font);
        jAdminId.setPreferredSize(new Dimension(200, 23)); 
        jAdminId.setOpaque(true);
        
        // Ties the label to its field so the label's mnemonic and accessible name refer to that
        // field.
        jAdminIdLabel.setLabelFor(jAdminId);
        add(jAdminIdLabel);
        add(jAdminId);
        // 10-pixel gap between label/field groups; none is added after the last field.
        add(Box.createRigidArea(new Dimension(0,10)));

        // Administrator Password (with label and password field)
        JLabel jPassword1Label = new JLabel(password1Label);
        jPassword1Label.setFocusable(false);
        jPassword1Label.setFont(font);
        jPassword1Label.setBackground(background);
        jPassword1Label.setOpaque(true);
        
        jPassword1 = new JPasswordField(MAX_NUM_CHARS);
        jPassword1.setFocusable(true);
        jPassword1.setFont(font);
        jPassword1.setPreferredSize(new Dimension(200, 23));
        jPassword1.setOpaque(true);
        
        jPassword1Label.setLabelFor(jPassword1);
        add(jPassword1Label);
        add(jPassword1);
        add(Box.createRigidArea(new Dimension(0,10)));
        
        // Verify Administrator Password (with label and password field)
        JLabel jPassword2Label = new JLabel(password2Label);
        jPassword2Label.setFocusable(false);
        jPassword2Label.setFont(font);
        jPassword2Label.setBackground(background);
        jPassword2Label.setOpaque(true);
        
        jPassword2 = new JPasswordField(MAX_NUM_CHARS);
        jPassword2.setFocusable(true);
        jPassword2.setFont(font);
        jPassword2.setPreferredSize(new Dimension(200, 23));
        jPassword2.setOpaque(true);
        
        jPassword2Label.setLabelFor(jPassword2);
        add(jPassword2Label);
        add(jPassword2);
    }

    public boolean okToContinue()
    {
        String method = "okToContinue";
        
        int rc = 0;
        sdb.Trace(this, method, "enter");
        
        String admin = jAdminId.getText();
        // getPassword returns char arrays, so the comparison below works on characters and no
        // String is built until the password is validated.
        char[] pw1 = jPassword1.getPassword();
        char[] pw2 = jPassword2.getPassword();
        String pwStr = null;
        
        // Starts at "OK" so that a failure code from an earlier attempt does not remain once all
        // checks pass.
        proxy.setVariable("$ValidateAdmin$", "OK");
        
        // Check that Admin name is not blank
        if (admin == null || admin.length() == 0)
        {
            sdb.Trace(this, method, "Administrator name is blank");
            proxy.setVariable("$ValidateAdmin$", "AdminMissing");
            rc = -1;
        }
        
        // Validate admin name
        if (rc == 0)
        {
            // The trimmed name is what gets validated and, on success, stored.
            admin = admin.trim();   // eliminate potential leading/trailing blanks
            sdb.Trace(this, method, "Validating administrator <" + admin + ">");
            // Only RC_IDENTIFIER_TOO_LONG and RC_INVALID_CHARACTER have named results here. Any
            // other nonzero result is passed on as its number, for example 605 becomes "605".
            int tmpRc = TSMObjValidator.validateAdmin(admin);
            switch (tmpRc)
            {
                case RC_OK:
                    break;
                case RC_IDENTIFIER_TOO_LONG:
                    sdb.Trace(this, method, "Administrator name is too long");
                    proxy.setVariable("$ValidateAdmin$", "AdminTooLong");
                    rc = -1;
                    break;
                case RC_INVALID_CHARACTER:
                    sdb.Trace(this, method, "Administrator name has an invalid char");
                    proxy.setVariable("$ValidateAdmin$", "AdminInvalidChar");
                    rc = -1;
                    break;
                default:
                    sdb.Trace(this, method, "Unknown error " + tmpRc + " validating administrator");
                    proxy.setVariable("$ValidateAdmin$", Integer.toString(tmpRc));
                    rc = -1;
                    break;
            }
        }
        
        // Check that Pw1 is not blank
        if (rc == 0)
        {
            if (pw1 == null || pw1.length == 0)
            {
                sdb.Trace(this, method, "Administrator password is blank");
                proxy.setVariable("$ValidateAdmin$", "Pw1Missing");
                rc = -1;                
            }
        }
            
        // Check that Pw2 is not blank
        if (rc == 0)
        {
            if (pw2 == null || pw2.length == 0)
            {
                sdb.Trace(this, method, "Administrator password verification is blank");
                proxy.setVariable("$ValidateAdmin$", "Pw2Missing");
                rc = -1;                
            }
        }
            
        // Check that Pw1 and Pw2 match (case sensitive)
        if (rc == 0)
        {
            boolean misMatch = false;
            // Unequal lengths mark a mismatch before the loop, so the loop only indexes pw2 when
            // both arrays are the same length. For "abc1" against "abC1", the lengths match and
            // k=2 flags the mismatch.
            if (pw1.length != pw2.length)
                misMatch = true;
                
            for (int k=0; k<pw1.length && !misMatch; k++)
            {
                if (pw1[k] != pw2[k])
                    misMatch = true;
            }
            if (misMatch)
            {
                sdb.Trace(this, method, "Administrator passwords don't match");
                proxy.setVariable("$ValidateAdmin$", "PwMismatch");
                rc = -1;                
            }
        }
            
        // Validate Pw1
        if (rc == 0)
        {
            sdb.Trace(this, method, "Validating password");
            // pwStr is created only here and reused when the password is stored, so it is non-null
            // whenever rc is still 0 below.
            pwStr = new String(pw1);
            // The password validator has two extra outcomes that the name check lacks: too short
            // and missing a numeral.
            int tmpRc = TSMObjValidator.validatePw(pwStr);
            switch (tmpRc)
            {
                case RC_OK:
                    break;
                case RC_IDENTIFIER_TOO_SHORT:
                    sdb.Trace(this, method, "Password is too short");
                    proxy.setVariable("$ValidateAdmin$", "PwTooShort");
                    rc = -1;
                    break;
                case RC_IDENTIFIER_TOO_LONG:
                    sdb.Trace(this, method, "Password is too long");
                    proxy.setVariable("$ValidateAdmin$", "PwTooLong");
                    rc = -1;
                    break;
                case RC_INVALID_CHARACTER:
                    sdb.Trace(this, method, "Password has an invalid char");
                    proxy.setVariable("$ValidateAdmin$", "PwInvalidChar");
                    rc = -1;
                    break;
                case RC_PASSWORD_MISSING_NUMERAL:
                    sdb.Trace(this, method, "Password missing a numeral");
                    proxy.setVariable("$ValidateAdmin$", "PwMissingNumeral");
                    rc = -1;
                    break;
                default:
                    sdb.Trace(this, method, "Unknown error " + tmpRc + " validating password");
                    proxy.setVariable("$ValidateAdmin$", Integer.toString(tmpRc));
                    rc = -1;
                    break;
            }
        }
            
        // If all the above passed, set the admin credentials
        if (rc == 0)
        {
            // Reached only when every check passed, so on any failure ServerConfig keeps whatever
            // it held before.
            ServerConfig sc = sdb.getServerConfig();
            sc.setAdminName(admin);
            sc.setAdminPassword(pwStr);
        }
        
        sdb.Trace(this, method, "exit, rc " + rc);
        // The validation outcome reaches the installer only through $ValidateAdmin$; this return
        // value does not depend on rc.
        return true;
    }

    /**
     * Loads the panel texts through the proxy. A missing title or description is only traced,
     * while each missing field label gets a built-in English fallback.
     */
    protected void SetLabels()
    {
        String method = "SetLabels";
        sdb.Trace(this, method, "enter");
        
        // Sets the labels and descriptions for all the objects on the panel.

        PanelTitle = proxy.getValue("AdminPanel.PanelTitle");
        // The value returned by getValue replaces CommonPanel's default title even when it is null
        // or empty.
        if (PanelTitle == null || PanelTitle.length() == 0)  {
            sdb.Trace(this, method, "AdminPanel.PanelTitle not found in msg file.");
        } 
        
        PanelDesc = proxy.getValue("AdminPanel.PanelDesc");
        if (PanelDesc == null || PanelDesc.length() == 0)  {
            sdb.Trace(this, method, "AdminPanel.PanelDesc not found in msg file.");
        }
          
        adminIdLabel = proxy.getValue("AdminPanel.AdminId");
        if (adminIdLabel == null || adminIdLabel.length() == 0)
        {
            adminIdLabel = "*Administrator Name:";
        }
        
        password1Label = proxy.getValue("AdminPanel.Password1");
        if (password1Label == null || password1Label.length() == 0)
        {
            sdb.Trace(this, method, "AdminPanel.Password1 not found in msg file.");
            password1Label = "*Administrator Password:";
        }
        
        password2Label = proxy.getValue("AdminPanel.Password2");
        if (password2Label == null || password2Label.length() == 0)
        {
            sdb.Trace(this, method, "AdminPanel.Password2 not found in msg file.");
            password2Label = "*Verify Administrator Password:";
        }

        sdb.Trace(this, method, "exit");
    }
}
