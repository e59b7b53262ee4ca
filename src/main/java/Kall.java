/*
 * Runs a background service that reads database settings from a config file and then starts five
 * endless worker threads that share one database connector. Three of them wrap this object itself,
 * and run picks each one's loop by comparing the current thread with the agentes, queuelog and
 * sqlMtto fields. Those loops write a snapshot of Asterisk peers, queues and channels into the
 * server table, mark cdr rows from the queue log, and check and repair that table. Two anonymous
 * runnables convert uploaded audio files and re-mark unanswered call records. Nothing starts
 * unless the settings file is read first.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Kall implements Runnable {

    /**
     * Read by setParametros, which takes only the host, usr and pwd keys from it.
     */
    final String SETUPFILE = "/var/www/htdocs/lib/set.conf";
    /**
     * One connector is shared by every worker thread; the database name is fixed as "kerberus".
     */
    SqlCon connector = null;
    /**
     * Stays empty when the config file has no host= line; the same holds for usuario and pwd.
     */
    String ipHost = "";
    String usuario = "";
    String pwd = "";
    String idServidor = "";
    /**
     * These three thread references are how run tells its workers apart, so they must be assigned
     * before any of them starts.
     */
    Thread agentes = null;
    Thread sqlMtto = null;
    Thread queuelog = null;

    public Kall() {
        // If the config file cannot be read, no connector or thread is created and the constructor
        // returns with nothing running.
        if (setParametros()) {
            connector = new SqlCon(ipHost, usuario, pwd, "kerberus");
            // All three threads run this same object; assigning them here before the starts below
            // lets run see its own thread in the matching field.
            agentes = new Thread(this);
            sqlMtto = new Thread(this);
            queuelog = new Thread(this);
            System.out.print("Iniciando el servicio.");
            agentes.start();
            System.out.print(".");
            sqlMtto.start();
            queuelog.start();
            // Polls the ivr-tmp upload folder once a second and turns each audio file into a .wav
            // for the telephony server.
            Thread conversor = new Thread(new Runnable() {

                public void run() {

                    while (true) {
                        try {
                            String dir = "/var/www/htdocs/cmds/ivr-tmp/";
                            File contenedor = new File(dir);
                            // Creating the folder first keeps list() working on a folder that
                            // exists.
                            if (!contenedor.exists()) {
                                contenedor.mkdir();
                            }
                            String wavs[] = contenedor.list();

                            for (String wav : wavs) {
                                // The output folder is ivr-tmp with its name swapped for ivr, or
                                // for hold when the file name contains "wait"; so wait1.wav goes
                                // to /var/www/htdocs/cmds/hold/wait1.wav.
                                String replace = "ivr";
                                // Files with any other extension keep this empty command, so they
                                // are skipped and left where they are.
                                String cmd[] = new String[0];
                                File f = new File(dir + wav);
                                if (wav.contains("wait")) {
                                    replace = "hold";
                                }
                                if (wav.toLowerCase().endsWith(".wav") || wav.toLowerCase().endsWith(".gsm")) {
                                    // Resamples to 8000 Hz mono; greet.gsm becomes
                                    // /var/www/htdocs/cmds/ivr/greet.wav.
                                    cmd = new String[]{"/usr/bin/sox", dir + wav, "-r", "8000", "-c1", dir.replace("ivr-tmp", replace) + wav.substring(0, wav.lastIndexOf(".")) + ".wav"};
                                } else if (wav.toLowerCase().endsWith(".mp3")) {
                                    // An mp3 is decoded into a .wav in ivr-tmp itself, so a later
                                    // pass picks that .wav up and sox moves it on; an mp3 takes
                                    // two passes.
                                    cmd = new String[]{"mpg123", "-w", dir + wav.substring(0, wav.lastIndexOf(".")) + ".wav", dir + wav};
                                }
                                // Echoes the command to standard output before it runs.
                                for (String s : cmd) {
                                    System.out.print(s + " ");
                                }
                                if (cmd.length > 0) {
                                    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                                    String line = null;
                                    // drain the converter's output and errors until it finishes
                                    while ((line = in.readLine()) != null) {
                                    }

                                    in.close();
                                    // A failed conversion keeps the upload for the next pass.
                                    if (p.waitFor() == 0) {
                                        f.delete();
                                    }
                                    p.destroy();
                                }
                            }
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            // Errors are logged and the outer loop starts the next pass.
                            Logger.getLogger(Kall.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IOException ex) {
                            Logger.getLogger(Kall.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            });
            conversor.start();
            System.out.print(".");
            // Once a second, takes up to 2000 unanswered cdr rows still marked 'A', sets them to
            // 'O' with billsec 0, and so keeps them from being selected again.
            Thread noContestadas = new Thread(new Runnable() {

                public void run() {
                    try {
                        while (true) {
                            StringBuilder sb = new StringBuilder();
                            ResultSet rs = connector.execQuery("SELECT * FROM cdr WHERE disposition = 'NO ANSWER' and accountcode = 'A' LIMIT 2000");
                            // Builds one OR-joined condition, e.g. "uniqueid='1' OR uniqueid='2'
                            // OR ".
                            if (rs.first()) {
                                do {
                                    sb.append("uniqueid='");
                                    sb.append(escapeSqlText(rs.getString("uniqueid")));
                                    sb.append("' OR ");
                                } while (rs.next());
                            }
                            rs.close();
                            if (sb.length() > 0) {
                                // Cutting the last three characters drops the trailing "OR ",
                                // leaving "uniqueid='1' OR uniqueid='2' ".
                                String st = sb.toString().substring(0, sb.length() - 3);
                                connector.execConsulta("UPDATE cdr SET accountcode='O', billsec=0 WHERE " + st);
                            }
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Kall.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (SQLException ex) {
                        Logger.getLogger(Kall.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            noContestadas.start();
            System.out.println("Servicios iniciados...\r\nBienvenido\r\n\r\n");
        }
    }

    /**
     * Each loop runs only while the current thread equals its field, so a thread skips the loops
     * that are not its own and stays in its own.
     */
    public void run() {
        Thread hilo = Thread.currentThread();
        while (hilo == agentes) {
            try {
                // Each command's output is read to the end, and its trimmed lines are joined with
                // '<'; sips gathers SIP and then IAX2 peers.
                Process p = Runtime.getRuntime().exec(new String[]{"asterisk", "-rx", "sip show peers"});
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = null;
                StringBuilder sips = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    sips.append(line.trim());
                    sips.append("<");
                }
                in.close();
                p.destroy();
                p = Runtime.getRuntime().exec(new String[]{"asterisk", "-rx", "iax2 show peers"});
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                line = "";
                while ((line = in.readLine()) != null) {
                    sips.append(line.trim());
                    sips.append("<");
                }
                in.close();
                p.destroy();
                // Holds the members and callers of the TIMESHARE and SOPORTE queues, in the same
                // '<'-joined form.
                StringBuilder queues = new StringBuilder();
                p = Runtime.getRuntime().exec(new String[]{"asterisk", "-rx", "queue show TIMESHARE"});
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                line = "";
                while ((line = in.readLine()) != null) {
                    queues.append(line.trim());
                    queues.append("<");
                }
                in.close();
                p.destroy();
                p = Runtime.getRuntime().exec(new String[]{"asterisk", "-rx", "queue show SOPORTE"});
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                line = "";
                while ((line = in.readLine()) != null) {
                    queues.append(line.trim());
                    queues.append("<");
                }
                in.close();
                p.destroy();
                // Analog ports are listed only when a DAHDI or Zaptel scan tool is installed, and
                // DAHDI is preferred.
                if (new File("/usr/sbin/dahdi_scan").exists() || new File("/sbin/ztscan").exists()) {
                    try {
                        if (new File("/usr/sbin/dahdi_scan").exists()) {
                            p = Runtime.getRuntime().exec(new String[]{"dahdi_scan"});
                        } else {
                            p = Runtime.getRuntime().exec(new String[]{"ztscan"});
                        }
                        in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        line = "";
                        StringBuilder zapBuilder = new StringBuilder();
                        while ((line = in.readLine()) != null) {
                            int zapReal = 0;
                            // "port=3,FXS" gives 3, written as "603/  Zap3 <"; FXS ports are
                            // numbered from 600.
                            if (line.startsWith("port") && line.contains("FXS")) {
                                zapReal = Integer.parseInt(line.trim().replace("port=", "").replace(",FXS", ""));
                                zapBuilder.append(zapReal + 600);
                                zapBuilder.append("/  Zap");
                                zapBuilder.append(zapReal);
                                zapBuilder.append(" <");
                            } else if (line.startsWith("port") && (line.contains("FXO") || line.contains("none"))) {
                                // "port=5,FXO" or "port=5,none" is written as "5/  Zap5 <", with
                                // no offset.
                                zapReal = Integer.parseInt(line.trim().replace("port=", "").replace(",FXO", "").replace(",none", ""));
                                zapBuilder.append(zapReal);
                                zapBuilder.append("/  Zap");
                                zapBuilder.append(zapReal);
                                zapBuilder.append(" <");
                            }
                        }
                        in.close();
                        p.destroy();
                        int zapOn;
                        String zap = zapBuilder.toString();
                        if (new File("/usr/sbin/dahdi_scan").exists()) {
                            p = Runtime.getRuntime().exec(new String[]{"asterisk", "-rx", "dahdi show channels"});
                        } else {
                            p = Runtime.getRuntime().exec(new String[]{"asterisk", "-rx", "zap show channels"});
                        }
                        in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        line = "";
                        while ((line = in.readLine()) != null) {
                            try {
                                // The first seven characters of a channel line are read as a
                                // channel number; header lines fail to parse and are skipped. A
                                // match turns "603/  Zap3 <" into "603/  ON<", and the space after
                                // the number keeps Zap3 from matching Zap30.
                                zapOn = Integer.parseInt(line.substring(0, 7).replace(" ", ""));
                                zap = zap.replace("Zap" + zapOn + " ", "ON");
                            } catch (Exception ex) {
                            }
                        }
                        in.close();
                        p.destroy();
                        // The analog list is appended to the peer list, so both go into the
                        // agentes column.
                        sips.append(zap);
                    } catch (Exception ex) {
                    }
                }
                // Concise channel lines are stored untrimmed.
                p = Runtime.getRuntime().exec(new String[]{"asterisk", "-rx", "core show channels concise"});
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                line = null;
                StringBuilder canales = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    canales.append(line);
                    canales.append("<");
                }
                in.close();
                p.destroy();
                p = Runtime.getRuntime().exec(new String[]{"asterisk", "-rx", "database show"});
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                line = null;
                StringBuilder fwd = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    // Only database entries containing FORW are kept, and they go into the des
                    // column.
                    if (line.contains("FORW")) {
                        fwd.append(line);
                        fwd.append("<");
                    }
                }
                in.close();
                p.destroy();
                // The UPDATE has no WHERE, so it writes every row of server. The text "[0m" and
                // "[0;37m" is stripped from the command output, and each value is escaped before
                // it is put in double quotes.
                connector.execConsulta("UPDATE server SET agentes=\"" + escapeSqlText(sips.toString().replaceAll("\\[0m", "").replaceAll("\\[0;37m", "")) + "\", canales=\"" + escapeSqlText(canales.toString().replaceAll("\\[0m", "").replaceAll("\\[0;37m", "")) + "\", queue=\"" + escapeSqlText(queues.toString().replaceAll("\\[0m", "").replaceAll("\\[0;37m", "")) + "\", des=\"" + escapeSqlText(fwd.toString()) + "\"");
                Thread.sleep(900);
            } catch (IOException ex) {
                Logger.getLogger(Kall.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(Kall.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // The queue log is renamed to a name with a fresh UUID, so each pass reads a file that
        // nothing else is appending to.
        while (hilo == queuelog) {
            try {
                String guid = UUID.randomUUID().toString();
                if (new File("/var/log/asterisk/queue_log").exists()) {
                    // The log is renamed to a name with a fresh UUID, so each pass reads a file
                    // that nothing else is appending to. waitFor lets mv finish before the file is
                    // opened.
                    Runtime.getRuntime().exec("mv /var/log/asterisk/queue_log /var/log/asterisk/queue_log" + guid).waitFor();
                    BufferedReader br = new BufferedReader(new FileReader("/var/log/asterisk/queue_log" + guid));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Every '|' is turned into '<' and the line is then split on it, so
                        // "t|uid|q|agent|ABANDON|..." gives campo[1]="uid" and campo[4]="ABANDON".
                        while (line.indexOf("|") > -1) {
                            line = line.substring(0, line.indexOf("|")) + "<" + line.substring(line.indexOf("|") + 1);
                        }
                        String[] campo = line.split("<");
                        // Abandoned and completed queue calls label the cdr row that has the same
                        // uniqueid; all other events are ignored.
                        if (campo[4].equals("ABANDON")) {
                            connector.execConsulta("UPDATE cdr SET dcontext = 'Abandonada' WHERE uniqueid = '" + escapeSqlText(campo[1]) + "'");
                        } else if (campo[4].equals("COMPLETECALLER")) {
                            connector.execConsulta("UPDATE cdr SET dcontext = 'Completa' WHERE uniqueid = '" + escapeSqlText(campo[1]) + "'");
                        }
                    }
                    br.close();
                    // The renamed copy is removed once every line has been applied.
                    new File("/var/log/asterisk/queue_log" + guid).delete();
                }
                Thread.sleep(1500);
            } catch (InterruptedException ex) {
                Logger.getLogger(Kall.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(Kall.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Every ten seconds, asks the database to check the server table. Any result row of type
        // error leads to a repair and the insertion of an empty row, so the agentes loop again has
        // a row to update.
        while (hilo == sqlMtto) {
            try {
                ResultSet res = connector.execQuery("CHECK TABLE server");
                if (res.first()) {
                    do {
                        if (res.getString("Msg_type").equals("error")) {
                            connector.execConsulta("REPAIR TABLE server");
                            connector.execConsulta("INSERT INTO server (agentes, canales, queue) VALUES ('','','')");
                        }
                    } while (res.next());
                }
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
            } catch (SQLException ex) {
            }
        }
    }

    /**
     * Strips every space and tab from each line, so "host = db" yields "db", and any spaces inside
     * a value are removed too. A key seen later overrides an earlier one. The method returns true
     * even when keys are missing, and false only when reading the file throws.
     */
    private boolean setParametros() {
        try {
            FileInputStream fstream = new FileInputStream(SETUPFILE);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                strLine = strLine.replace(" ", "");
                strLine = strLine.replace("\t", "");
                if (strLine.startsWith("host=")) {
                    ipHost = strLine.substring(5);
                } else if (strLine.startsWith("usr=")) {
                    usuario = strLine.substring(4);
                } else if (strLine.startsWith("pwd=")) {
                    pwd = strLine.substring(4);
                } 
            }
            br.close();
            in.close();
            fstream.close();
            return true;
        } catch (IOException ex) {
            Logger.getLogger(Kall.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Backslashes are doubled first, so the backslashes added for NUL are not doubled again;
     * quotes are doubled, so O'Neil becomes O''Neil. Null input comes back as null.
     */
    private static String escapeSqlText(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\\", "\\\\").replace("'", "''").replace("\"", "\"\"").replace("\0", "\\0");
    }

    /**
     * All work starts in the constructor; the process then lives on through the worker threads,
     * which are not daemon threads.
     */
    public static void main(String[] args) {
        new Kall();
    }
}
