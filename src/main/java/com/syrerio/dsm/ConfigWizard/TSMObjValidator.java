/*
 * Checks administrator names and passwords: validate tests length first, then the whole string
 * against a character class, and returns the first failing code; validatePw also requires a digit.
 */
package com.syrerio.dsm.ConfigWizard;

import com.syrerio.dsm.ServerConfig.ServerConfigConstants;

/**
 * Checks the names and passwords of the server's objects against the server's rules.
 */
public class TSMObjValidator implements ServerConfigConstants
{
    private static final int MAX_NAME_LENGTH = 64;
    private static final int MIN_PW_LENGTH = 8;
    private static final int MAX_PW_LENGTH = 64;
    private static final String NAME_CHARS = "[A-Za-z0-9_.\\-+&]*";
    private static final String PW_CHARS = "[A-Za-z0-9~!@#$%^&*_\\-+=`|(){}\\[\\]:;<>,.?/]*";

    /**
     * @return 0, RC_IDENTIFIER_TOO_SHORT, RC_IDENTIFIER_TOO_LONG or RC_INVALID_CHARACTER
     */
    public static int validateAdmin(String name)
    {
        return validate(name, 1, MAX_NAME_LENGTH, NAME_CHARS);
    }

    /**
     * @return 0, RC_IDENTIFIER_TOO_SHORT, RC_IDENTIFIER_TOO_LONG, RC_INVALID_CHARACTER or
     *         RC_PASSWORD_MISSING_NUMERAL
     */
    public static int validatePw(String pw)
    {
        int rc = validate(pw, MIN_PW_LENGTH, MAX_PW_LENGTH, PW_CHARS);
        // Runs only after validate passes, so "abcdefgh" gets RC_PASSWORD_MISSING_NUMERAL, while
        // "abc1" stops earlier at RC_IDENTIFIER_TOO_SHORT.
        if (rc == RC_OK && !pw.matches(".*[0-9].*"))
            rc = RC_PASSWORD_MISSING_NUMERAL;
        return rc;
    }

    private static int validate(String s, int min, int max, String chars)
    {
        // A null string throws NullPointerException here; an over-long string with bad characters
        // reports RC_IDENTIFIER_TOO_LONG, since length is checked first.
        if (s.length() < min)
            return RC_IDENTIFIER_TOO_SHORT;
        if (s.length() > max)
            return RC_IDENTIFIER_TOO_LONG;
        if (!s.matches(chars))
            return RC_INVALID_CHARACTER;
        return RC_OK;
    }
}
