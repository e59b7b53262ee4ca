import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One connection to the MariaDB database, shared by all the loops of Kall.
 */
public class SqlCon {

    Connection con = null;

    public SqlCon(String host, String usuario, String pwd, String base) {
        try {
            // A failed connection is only logged, not thrown; con then stays null for the life of
            // this object.
            con = DriverManager.getConnection("jdbc:mariadb://" + host + "/" + base, usuario, pwd);
        } catch (SQLException ex) {
            Logger.getLogger(SqlCon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The result can be scrolled, since the callers start with first(). Closing it closes its
     * statement too.
     */
    public ResultSet execQuery(String sql) throws SQLException {
        Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        // The statement is closed when its ResultSet is, so callers need to close only the
        // ResultSet they get back.
        st.closeOnCompletion();
        return st.executeQuery(sql);
    }

    /**
     * Runs an UPDATE, INSERT or REPAIR statement. An SQL error is logged, not thrown.
     */
    public void execConsulta(String sql) {
        try {
            Statement st = con.createStatement();
            // execute rather than executeUpdate, because REPAIR returns a result set.
            st.execute(sql);
            st.close();
        } catch (SQLException ex) {
            Logger.getLogger(SqlCon.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
