/*
 * Pins the numeric codes that TSMObjValidator returns: 0 for an accepted admin name or password,
 * and 601 to 604 for the rejected inputs shown here, such as an empty name, a 4-character
 * password, 65 characters, a space, or the word password.
 */
package com.syrerio.dsm.ConfigWizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TSMObjValidatorTest {

    @Test
    void adminNames() {
        assertEquals(0, TSMObjValidator.validateAdmin("admin_1.x"));
        assertEquals(601, TSMObjValidator.validateAdmin(""));
        assertEquals(602, TSMObjValidator.validateAdmin("a".repeat(65)));
        assertEquals(603, TSMObjValidator.validateAdmin("ad min"));
    }

    @Test
    void passwords() {
        assertEquals(0, TSMObjValidator.validatePw("passw0rd!"));
        assertEquals(601, TSMObjValidator.validatePw("pa55"));
        assertEquals(602, TSMObjValidator.validatePw("1".repeat(65)));
        assertEquals(603, TSMObjValidator.validatePw("pass w0rd"));
        assertEquals(604, TSMObjValidator.validatePw("password"));
    }
}
