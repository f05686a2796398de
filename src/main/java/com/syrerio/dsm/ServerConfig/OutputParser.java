package com.syrerio.dsm.ServerConfig;

import java.nio.charset.CharsetDecoder;

/**
 * This interface defines the method a parser must implement for the parsing of
 * output.
 * 
 */

public interface OutputParser {

    /**
     * This method instructs a parser to parse the input String.
     * 
     * @param input
     *                the String that is to be parsed
     * @param errString
     *                any error output not part of the parsing
     * @param containingServiceOS
     *                the charset decoder to use
     * @return a parser-defined result code
     * 
     */

    public int parse(String input, String errString, CharsetDecoder containingServiceOS);

}
