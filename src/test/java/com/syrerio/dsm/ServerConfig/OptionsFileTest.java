/*
 * Checks that OptionsFile reads a server options file into ports, communication methods and file
 * lists, and writes changes back. read writes the given lines to dsmserv.opt in a user directory
 * and parses them using the ServerDB singleton's user access and platform. A Wizard is therefore
 * created and ServerDB connected before the first read. The written file is read a second time to
 * confirm that the changes survive the round trip.
 */
package com.syrerio.dsm.ServerConfig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.Wizard;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

class OptionsFileTest {

    private OptionsFile read(String dir, String... lines) throws Exception {
        Files.write(Paths.get(dir, "dsmserv.opt"), List.of(lines));
        ServerDB sdb = ServerDB.getInstance();
        OptionsFile opt = new OptionsFile(dir + "/dsmserv.opt", sdb.getUserRA(), sdb.getPlatform());
        opt.read(false);
        return opt;
    }

    @Test
    void readKeepsOptionsAndCommentsObsoleteOnes() throws Exception {
        new Wizard();
        ServerDB.getInstance().connectAsUser(Wizard.USER, "pw".toCharArray());
        String dir = Wizard.userDir("opt");
        // TCPADMINPORT is separated from its value by a tab, so the tab must be read like a space.
        OptionsFile opt = read(dir, "COMMMETHOD TCPIP", "COMMMETHOD V6TCPIP", "TCPPORT 1500", "TCPADMINPORT\t1520",
                "SHMPORT 1510", "SSLTCPPORT 1543", "DEVCONFIG devconf.dat", "VOLUMEHISTORY volhist.dat", "DBPAGESHADOW YES");
        assertEquals(1500, opt.getTcpPort());
        assertEquals(1520, opt.getTcpAdminPort());
        assertEquals(1510, opt.getShmPort());
        assertEquals(1543, opt.getSslPort());
        assertTrue(opt.getCommMethodStatus("TCP") && opt.getCommMethodStatus("V6"));
        assertFalse(opt.getCommMethodStatus("SHARE"));
        assertArrayEquals(new String[] { "devconf.dat" }, opt.getDevConfig());
        // getDevConfig yields bare file names, while getVolHistory keeps the whole option line.
        assertEquals("VOLUMEHISTORY volhist.dat", opt.getVolHistory()[0]);

        opt.setTcpPort(1600);
        // -1 drops the shared-memory port: the write comments its line as *SHMPORT 1510, and the
        // second read reports -1.
        opt.setShmPort(-1);
        opt.enableCommMethod("SHARE");
        opt.disableCommMethod("V6");
        // A second disable of a method that is already off is accepted and leaves it off.
        opt.disableCommMethod("V6");
        assertFalse(opt.getCommMethodStatus("V6"));
        assertTrue(opt.write());
        List<String> written = Files.readAllLines(Paths.get(dir, "dsmserv.opt"));
        // The obsolete DBPAGESHADOW is kept but commented with a star and a space, unlike the star
        // with no space on the dropped SHMPORT.
        assertTrue(written.contains("* DBPAGESHADOW YES"));
        assertTrue(written.contains("TCPPORT 1600"));
        assertTrue(written.contains("*SHMPORT 1510"));
        assertTrue(written.contains("* COMMMETHOD V6TCPIP"), written.toString());
        assertTrue(written.contains("COMMMETHOD SHAREDMEM"));
        Path clientOpt = Paths.get(dir, "tsmdbmgr.opt");
        // Writing also produces tsmdbmgr.opt beside dsmserv.opt, with a SERVERNAME line naming the
        // user.
        assertTrue(Files.readAllLines(clientOpt).contains("SERVERNAME   " + Wizard.USER));
        OptionsFile again = read(dir, written.toArray(new String[0]));
        assertEquals(1600, again.getTcpPort());
        assertEquals(-1, again.getShmPort());
        assertTrue(again.getCommMethodStatus("SHARE"));
    }
}
