/*
 * Tests InstUserPanel validation of the instance user and password. A valid existing user gives
 * OK, sets inst_userid and proposes that user's home directory as inst_dir. Each kind of bad input
 * gives its own error code.
 */
package com.syrerio.dsm.ConfigWizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrerio.dsm.Wizard;

import org.junit.jupiter.api.Test;

class InstUserPanelTest {

    @Test
    void existingUserIsValidAndSuggestsItsHome() {
        Wizard w = new Wizard();
        InstUserPanel panel = new InstUserPanel();
        w.run(panel);
        Wizard.fill(panel, Wizard.USER, "secret");
        w.ip.next();
        assertEquals("OK", w.var("ValidateUser"));
        assertEquals(Wizard.USER, w.var("inst_userid"));
        assertEquals("/home/" + Wizard.USER, w.var("inst_dir"));
    }

    @Test
    void userChecksReportTheirCodes() {
        Wizard w = new Wizard();
        InstUserPanel panel = new InstUserPanel();
        w.run(panel);
        // Each row holds the user, the password and the expected code, all entered on one panel so
        // each row replaces the last.
        String[][] cases = { { "nosuchusr", "pw", "InvalidUser" }, { "root", "pw", "RootNotAllowed" },
                { Wizard.USER, "", "PwMissing" }, { "", "pw", "UserMissing" } };
        for (String[] c : cases) {
            Wizard.fill(panel, c[0], c[1]);
            w.ip.next();
            // The user name is the assertion message, so a failure shows which row broke.
            assertEquals(c[2], w.var("ValidateUser"), c[0]);
        }
    }
}
