/*
 * Tests that CheckRoot.install records its result in installer variables read back through
 * substitute. A fresh install sets CheckRoot to OK, copies Limits.Text into limits_text and writes
 * a trace file that ends with the install exit line. An upgrade run with the dsm.host property
 * naming a host that cannot be reached gives Connect and leaves limits_text empty.
 */
package com.syrerio.dsm.ConfigWizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.ServerConfig.ServerDB;
import com.zerog.ia.api.pub.Installer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CheckRootTest {

    @Test
    void startsTraceAndSetsOk() throws Exception {
        Installer ip = new Installer(Map.of("IsUpgrade", "False", "EXTRACTOR_DIR", "/tmp"));
        new CheckRoot().install(ip);
        assertEquals("OK", ip.substitute("$CheckRoot$"));
        assertEquals(ip.getValue("Limits.Text"), ip.substitute("$limits_text$"));
        String trace = ServerDB.getInstance().getTraceFile();
        assertTrue(trace.endsWith("dsmicfgx.trc"));
        // The exit line shows that install ran to its end and flushed its trace, not just that the
        // file was created.
        assertTrue(Files.readString(Paths.get(trace)).contains("CheckRoot.install(): exit"));
    }

    @Test
    void unreachableHostGivesConnect() {
        Installer ip = new Installer(Map.of("IsUpgrade", "True"));
        // The .invalid top-level name is reserved and never resolves, so the connection attempt
        // fails the same way on every machine.
        System.setProperty("dsm.host", "no-such-host.invalid");
        try {
            new CheckRoot().install(ip);
        } finally {
            System.clearProperty("dsm.host");
        }
        assertEquals("Connect", ip.substitute("$CheckRoot$"));
        assertEquals("", ip.substitute("$limits_text$"));
    }
}
