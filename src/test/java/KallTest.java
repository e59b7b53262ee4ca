/*
 * Integration tests that drive one running Kall only through what it watches: the cdr and server
 * tables, the queue_log file, stubbed command outputs and the cmds directories. arrancar prepares
 * directories and set.conf, starts Kall once, then opens db, the test's own connection, which
 * insertarCdr and valor use. Each test plants its input, polls with esperar until the service's
 * loops have acted, then asserts on the result. Random UUID prefixes keep each test's rows apart
 * from rows left by other tests or earlier runs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs as root, with MariaDB on this machine holding the schema and the user named below (see
 * .ci/run). One Kall, started as main starts it, serves every test.
 */
class KallTest {

    /**
     * Path that Kall reads its database settings from; one test moves it aside for a while.
     */
    static final File SETUP = new File("/var/www/htdocs/lib/set.conf");
    static final String CMDS = "/var/www/htdocs/cmds/";
    /**
     * Separate from Kall's own connection, so the tests see only what Kall has committed.
     */
    static Connection db;

    @BeforeAll
    static void arrancar() throws Exception {
        // Kall expects these directories to exist, so they are created before it starts.
        SETUP.getParentFile().mkdirs();
        new File(CMDS + "ivr").mkdirs();
        new File(CMDS + "hold").mkdirs();
        new File("/var/log/asterisk").mkdirs();
        // The three keys use different spacing around the equals sign, a plain space and a tab,
        // and Kall must still read each one to reach the database.
        Files.writeString(SETUP.toPath(), "host = 127.0.0.1\nusr=\tkall\npwd=kall\n");
        // main returns with its loops still running; every later test waits on their work.
        Kall.main(new String[0]);
        db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1/kerberus", "kall", "kall");
    }

    @Test
    void sinConfiguracionNoArrancaNada() throws Exception {
        // The file is renamed, not deleted, so finally can put it back for the tests that follow.
        File aparte = new File(SETUP.getPath() + ".aparte");
        // The handler runs on whatever thread logs, so the list must accept adds from other
        // threads.
        final List<LogRecord> registros = new CopyOnWriteArrayList<LogRecord>();
        Handler h = new Handler() {
            public void publish(LogRecord r) { registros.add(r); }
            public void flush() { }
            public void close() { }
        };
        Logger.getLogger(Kall.class.getName()).addHandler(h);
        // Checked, because if the rename failed Kall would still find its settings.
        assertTrue(SETUP.renameTo(aparte));
        try {
            // Without settings the constructor logs the missing file at SEVERE and leaves
            // connector and agentes null.
            Kall k = new Kall();
            assertNull(k.connector);
            assertNull(k.agentes);
            assertTrue(registros.stream().anyMatch(r -> r.getLevel() == Level.SEVERE && r.getThrown() instanceof FileNotFoundException));
        } finally {
            aparte.renameTo(SETUP);
            Logger.getLogger(Kall.class.getName()).removeHandler(h);
        }
    }

    @Test
    void llamadasSinRespuestaPasanAO() throws Exception {
        // Only a NO ANSWER row with accountcode A changes: row 1 goes from A 15 to O 0, while the
        // answered A row keeps 30 and the NO ANSWER B row keeps 20.
        String id = UUID.randomUUID().toString();
        insertarCdr(id + "-1", "NO ANSWER", "A", 15, "x");
        insertarCdr(id + "-2", "ANSWERED", "A", 30, "x");
        insertarCdr(id + "-3", "NO ANSWER", "B", 20, "x");
        esperar(() -> "O 0".equals(valor("SELECT CONCAT(accountcode, ' ', billsec) FROM cdr WHERE uniqueid = ?", id + "-1")));
        assertEquals("A 30", valor("SELECT CONCAT(accountcode, ' ', billsec) FROM cdr WHERE uniqueid = ?", id + "-2"));
        assertEquals("B 20", valor("SELECT CONCAT(accountcode, ' ', billsec) FROM cdr WHERE uniqueid = ?", id + "-3"));
    }

    @Test
    void mantenimientoReparaServer() throws Exception {
        // Makes the server close and write out server.MYD, so truncating it leaves a damaged table
        // for the maintenance loop to find.
        db.createStatement().execute("FLUSH TABLES");
        final File myd = new File(valor("SELECT @@datadir"), "kerberus/server.MYD");
        RandomAccessFile f = new RandomAccessFile(myd, "rw");
        f.setLength(0);
        f.close();
        // The data file only grows again once the loop has repaired the table and inserted its rows.
        esperar(() -> myd.length() > 0);
        // Any row with Msg_type error fails the test, with Msg_text as the message.
        ResultSet rs = db.createStatement().executeQuery("CHECK TABLE server");
        while (rs.next()) {
            assertFalse(rs.getString("Msg_type").equals("error"), rs.getString("Msg_text"));
        }
        // After the repair the loop must have written rows into server again.
        assertTrue(Integer.parseInt(valor("SELECT COUNT(*) FROM server")) > 0, "server has no rows");
    }

    @Test
    void colaMarcaAbandonadasYCompletas() throws Exception {
        String id = UUID.randomUUID().toString();
        insertarCdr(id + "-1", "ANSWERED", "A", 0, "entrante");
        insertarCdr(id + "-2", "ANSWERED", "A", 0, "entrante");
        insertarCdr(id + "-3", "ANSWERED", "A", 0, "entrante");
        // Written under another name and then moved, so the loop never reads half of queue_log.
        Path tmp = Path.of("/var/log/asterisk/cola.tmp");
        // Expected mapping: ABANDON sets dcontext to Abandonada, COMPLETECALLER sets Completa, and
        // CONNECT leaves entrante unchanged.
        Files.writeString(tmp, "1700000000|" + id + "-1|SOPORTE|NONE|ABANDON|1|1|10\n"
                + "1700000001|" + id + "-2|SOPORTE|SIP/100|COMPLETECALLER|5|30|1\n"
                + "1700000002|" + id + "-3|SOPORTE|SIP/100|CONNECT|5|1700000001.1|2\n");
        Files.move(tmp, Path.of("/var/log/asterisk/queue_log"));
        // The wait also requires that no file starting with queue_log remains, so the loop must
        // take the file away after it is read.
        esperar(() -> "Completa".equals(valor("SELECT dcontext FROM cdr WHERE uniqueid = ?", id + "-2"))
                && new File("/var/log/asterisk").list((d, n) -> n.startsWith("queue_log")).length == 0);
        assertEquals("Abandonada", valor("SELECT dcontext FROM cdr WHERE uniqueid = ?", id + "-1"));
        assertEquals("entrante", valor("SELECT dcontext FROM cdr WHERE uniqueid = ?", id + "-3"));
    }

    @Test
    void estadoDeLaCentralEnServer() throws Exception {
        // Each file is named after a command and holds the output the stub returns for it.
        File dir = new File(System.getenv("ASTERISK_STUB_DIR"));
        dir.mkdirs();
        escribir(dir, "sip show peers", "Name/username  Host  Status\n  [0;37m100/100  127.0.0.1  OK (5 ms)[0m  \n");
        escribir(dir, "iax2 show peers", "200  127.0.0.1  OK\n");
        escribir(dir, "queue show TIMESHARE", "TIMESHARE has 0 calls\n");
        escribir(dir, "queue show SOPORTE", "  SOPORTE has 1 calls\n");
        escribir(dir, "dahdi_scan", "[1]\ntype=analog\nport=1,FXS\nport=2,FXO\n");
        escribir(dir, "dahdi show channels", "   Chan Extension  Context\n      2            from-pstn\n");
        escribir(dir, "core show channels concise", "SIP/100-1!from-internal!200!1!Up\nDAHDI/2-1!from-pstn!s!1!Up\n");
        escribir(dir, "database show", "/CF/100  : 300\n/FORW/101  : 301\n/FORW/102  : 302\n");
        // Output lines are joined with '<'; the colour codes and edge spaces of the sip line are
        // dropped, and the dahdi ports add the last two entries in exactly this form.
        final String agentes = "Name/username  Host  Status<100/100  127.0.0.1  OK (5 ms)<200  127.0.0.1  OK<601/  Zap1 <2/  ON<";
        esperar(() -> agentes.equals(valor("SELECT agentes FROM server LIMIT 1")));
        assertEquals("SIP/100-1!from-internal!200!1!Up<DAHDI/2-1!from-pstn!s!1!Up<", valor("SELECT canales FROM server LIMIT 1"));
        assertEquals("TIMESHARE has 0 calls<SOPORTE has 1 calls<", valor("SELECT queue FROM server LIMIT 1"));
        // Only the /FORW/ entries reach des; the /CF/ line is left out.
        assertEquals("/FORW/101  : 301</FORW/102  : 302<", valor("SELECT des FROM server LIMIT 1"));
    }

    @Test
    void audioSubidoSeConvierte() throws Exception {
        String id = UUID.randomUUID().toString().substring(0, 8);
        File tmp = new File(CMDS + "ivr-tmp");
        // ivr-tmp is made by Kall, so files are only moved in once it exists.
        esperar(() -> tmp.isDirectory());
        // Each file is made beside ivr-tmp and moved in whole, so the loop never sees half of one.
        wav(new File(CMDS + "saludo" + id + ".wav"));
        wav(new File(CMDS + "espera-wait" + id + ".wav"));
        // The MP3 is encoded from the WAV, so the loop must decode MP3 input as well.
        assertEquals(0, new ProcessBuilder("lame", "--quiet", CMDS + "saludo" + id + ".wav", CMDS + "menu" + id + ".mp3").start().waitFor());
        Files.writeString(Path.of(CMDS + "nota" + id + ".txt"), "no es audio");
        for (String n : new String[]{"menu" + id + ".mp3", "nota" + id + ".txt", "espera-wait" + id + ".wav", "saludo" + id + ".wav"}) {
            Files.move(Path.of(CMDS + n), Path.of(CMDS + "ivr-tmp/" + n));
        }
        // Names containing -wait go to hold, the rest to ivr, and the MP3 comes out as a WAV.
        final File[] salidas = {new File(CMDS + "ivr/saludo" + id + ".wav"), new File(CMDS + "ivr/menu" + id + ".wav"), new File(CMDS + "hold/espera-wait" + id + ".wav")};
        // Done means all three outputs exist and, of this test's files, only the text file is left
        // in ivr-tmp.
        esperar(() -> salidas[0].exists() && salidas[1].exists() && salidas[2].exists()
                && Arrays.equals(new String[]{"nota" + id + ".txt"}, tmp.list((d, n) -> n.contains(id))));
        for (File salida : salidas) {
            AudioFormat formato = AudioSystem.getAudioFileFormat(salida).getFormat();
            // Each output must be converted to 8 kHz mono.
            assertEquals(8000f, formato.getSampleRate(), salida.getName());
            assertEquals(1, formato.getChannels(), salida.getName());
        }
    }

    /** Half a second of silence, 44.1 kHz stereo. */
    static void wav(File f) throws Exception {
        // 16-bit stereo frames take 4 bytes, so 22050 frames of zero bytes last 0.5 s at 44100 Hz.
        AudioFormat formato = new AudioFormat(44100f, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[22050 * 4]), formato, 22050), AudioFileFormat.Type.WAVE, f);
    }

    static void escribir(File dir, String nombre, String texto) throws Exception {
        Files.writeString(new File(dir, nombre).toPath(), texto);
    }

    static void insertarCdr(String uniqueid, String disposition, String accountcode, int billsec, String dcontext) throws Exception {
        // Columns not named here take the table's defaults.
        PreparedStatement ps = db.prepareStatement("INSERT INTO cdr (uniqueid, disposition, accountcode, billsec, dcontext) VALUES (?, ?, ?, ?, ?)");
        ps.setString(1, uniqueid);
        ps.setString(2, disposition);
        ps.setString(3, accountcode);
        ps.setInt(4, billsec);
        ps.setString(5, dcontext);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Returns the first column of the first row, or null if there is no row; parameters are bound
     * as strings in order.
     */
    static String valor(String sql, String... parametros) throws Exception {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < parametros.length; i++) {
            ps.setString(i + 1, parametros[i]);
        }
        ResultSet rs = ps.executeQuery();
        String v = rs.next() ? rs.getString(1) : null;
        // Closing the statement also closes its result set, so v is read before this.
        ps.close();
        return v;
    }

    /** Waits up to 45 seconds, a few passes of the slowest loop, for the condition. */
    static void esperar(Callable<Boolean> condicion) throws Exception {
        // Deadline for the whole wait; an exception thrown by the condition, such as an SQL error,
        // ends the wait at once.
        long fin = System.currentTimeMillis() + 45000;
        while (!condicion.call()) {
            if (System.currentTimeMillis() > fin) {
                fail("the service did not do its job in time");
            }
            // Polls four times a second, so a condition already true on the first call returns at
            // once.
            Thread.sleep(250);
        }
    }
}
