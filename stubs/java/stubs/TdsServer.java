// Stand-in for the shop's ERP SQL Server: speaks enough TDS 7.1 for the jTDS 1.3.1 driver
// (login, the initial batch, sp_prepare/sp_execute) and runs the SQL on an embedded H2 database
// seeded from stubs/erp.sql. Usage: java -cp <classes>:h2-2.5.252.jar stubs.TdsServer [seed.sql] [port]
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.time.*;
import java.util.*;

public class TdsServer {
    static final String DB = "jdbc:h2:mem:erp;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    static final byte[] COLLATION = {9, 4, (byte) 0xD0, 0, 0x34}; // CP1252
    static final LocalDate EPOCH = LocalDate.of(1900, 1, 1);

    public static void main(String[] args) throws Exception {
        String seed = args.length > 0 ? args[0] : "stubs/erp.sql";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 1433;
        Connection c = DriverManager.getConnection(DB);
        c.createStatement().execute("RUNSCRIPT FROM '" + seed + "' CHARSET 'UTF-8'");
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("TdsServer: seeded from " + seed + ", listening on 127.0.0.1:" + port);
        while (true) {
            Socket s = ss.accept();
            new Thread(() -> {
                try (s; Connection db = DriverManager.getConnection(DB)) {
                    new TdsServer().serve(s, db);
                } catch (EOFException e) { // client closed: jTDS sends nothing on close
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /** Token buffer with the little-endian writers TDS needs. */
    static class Out extends ByteArrayOutputStream {
        Out b(int v) { write(v); return this; }
        Out s2(int v) { return b(v).b(v >> 8); }
        Out i4(int v) { return s2(v).s2(v >> 16); }
        Out bytes(byte[] v) { write(v, 0, v.length); return this; }
        Out ucs(String v) { return bytes(v.getBytes(StandardCharsets.UTF_16LE)); }
        Out bvar(String v) { return b(v.length()).ucs(v); }   // B_VARCHAR
        Out usvar(String v) { return s2(v.length()).ucs(v); } // US_VARCHAR
        Out token(int type, Out body) { return b(type).s2(body.size()).bytes(body.toByteArray()); }
        Out done(int type, int status, int count) { return b(type).s2(status).s2(0).i4(count); }
    }

    final List<String> prepared = new ArrayList<>(); // sp_prepare handle n = index n-1
    DataInputStream in;
    OutputStream out;

    void serve(Socket s, Connection db) throws IOException {
        in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        out = new BufferedOutputStream(s.getOutputStream());
        while (true) {
            // A request may span several packets; join their payloads.
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            int type, status;
            do {
                type = in.readUnsignedByte();
                status = in.readUnsignedByte();
                byte[] p = new byte[in.readUnsignedShort() - 4];
                in.readFully(p);
                msg.write(p, 4, p.length - 4); // skip SPID, packet id, window
            } while ((status & 1) == 0);
            byte[] m = msg.toByteArray();
            Out o = new Out();
            if (type == 0x10) login(m, o);
            else if (type == 0x01) {
                String sql = new String(m, StandardCharsets.UTF_16LE);
                if (sql.startsWith("SELECT @@MAX_PRECISION")) // the driver's initial batch: one INTN(1) column, 38
                    o.bytes(new byte[] {(byte) 0x81, 1, 0, 0, 0, 1, 0, 0x26, 1, 0, (byte) 0xD1, 1, 38})
                     .done(0xFD, 0x10, 1);
                else exec(db, sql, List.of(), o, 0xFD);
            } else if (type == 0x03) rpc(db, m, o);
            send(o.toByteArray());
        }
    }

    /**
     * Accepts any login without checking user or password and echoes back whatever database name
     * the client asked for. SQL Server rejects bad credentials and unknown databases.
     */
    void login(byte[] m, Out o) {
        int off = u16(m, 68), len = u16(m, 70); // database name in LOGIN7
        String db = new String(m, off, len * 2, StandardCharsets.UTF_16LE);
        o.token(0xAD, new Out().b(1).b(0x71).b(0).b(0).b(1).bvar("Microsoft SQL Server").b(8).b(0).b(0x07).b(0xF7));
        o.token(0xE3, new Out().b(1).bvar(db).bvar("master"));
        o.token(0xE3, new Out().b(7).b(5).bytes(COLLATION).b(0));
        o.done(0xFD, 0, 0);
    }

    /** RPC: FF FF, procedure id, option flags, then parameters (INTN and nvarchar: what jTDS sends for setString). */
    void rpc(Connection db, byte[] m, Out o) {
        int proc = u16(m, 2), p = 6;
        List<Object> vals = new ArrayList<>();
        while (p < m.length) {
            p += 1 + 2 * (m[p] & 0xFF) + 1; // name, status
            int t = m[p++] & 0xFF, len;
            if (t == 0x26) { // INTN
                len = m[++p] & 0xFF;
                p++;
                vals.add(len == 0 ? null : (Object) (len == 1 ? m[p] & 0xFF : u16(m, p) | u16(m, p + 2) << 16));
            } else if (t == 0xE7) { // nvarchar
                len = u16(m, p += 7);
                p += 2;
                vals.add(len == 0xFFFF ? null : new String(m, p, len, StandardCharsets.UTF_16LE));
                if (len == 0xFFFF) len = 0;
            } else throw new IllegalStateException("RPC parameter type " + t);
            p += len;
        }
        if (proc == 11) { // sp_prepare(handle out, definitions, sql, options): remember the SQL, return the handle
            prepared.add((String) vals.get(2));
            o.b(0xAC).s2(0).bvar("").b(1).s2(0).s2(0).b(0x26).b(4).b(4).i4(prepared.size()).done(0xFE, 0, 0);
        } else if (proc == 12) { // sp_execute(handle, values...)
            exec(db, prepared.get((Integer) vals.get(0) - 1), vals.subList(1, vals.size()), o, 0xFE);
        } else o.done(0xFE, 0, 0);
    }

    /** Runs sql on H2, binding the values to its @Pn markers in order; writes the result set or an error. */
    void exec(Connection db, String sql, List<Object> vals, Out o, int doneToken) {
        // The SQL runs on H2 in its SQL Server mode, so T-SQL that H2 does not support fails here
        // even where SQL Server would accept it.
        try (PreparedStatement ps = db.prepareStatement(sql.replaceAll("@P\\d+", "?"))) {
            for (int i = 0; i < vals.size(); i++) ps.setObject(i + 1, vals.get(i));
            if (!ps.execute()) {
                o.done(doneToken, 0x10, ps.getUpdateCount());
                return;
            }
            ResultSet rs = ps.getResultSet();
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount(), rows = 0;
            char[] kind = new char[n];
            o.b(0x81).s2(n);
            for (int i = 0; i < n; i++) {
                o.s2(0).s2(1); // usertype, flags: nullable
                switch (md.getColumnType(i + 1)) {
                    case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
                        kind[i] = 'i'; o.b(0x26).b(4); break;
                    case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.DECIMAL: case Types.NUMERIC:
                        kind[i] = 'f'; o.b(0x6D).b(8); break;
                    case Types.DATE: case Types.TIMESTAMP:
                        kind[i] = 'd'; o.b(0x6F).b(8); break;
                    case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                        kind[i] = 'b'; o.b(0x22).i4(0x7FFFFFFF).s2(0); break; // image, no table name
                    default:
                        kind[i] = 's'; o.b(0xE7).s2(8000).bytes(COLLATION); // nvarchar
                }
                o.bvar(md.getColumnLabel(i + 1));
            }
            while (rs.next()) {
                rows++;
                o.b(0xD1);
                for (int i = 0; i < n; i++) {
                    Object v = rs.getObject(i + 1);
                    if (v == null) {
                        if (kind[i] == 's') o.s2(0xFFFF); else o.b(0);
                    } else if (kind[i] == 'i') o.b(4).i4(rs.getInt(i + 1));
                    else if (kind[i] == 'f') {
                        long d = Double.doubleToLongBits(rs.getDouble(i + 1));
                        o.b(8).i4((int) d).i4((int) (d >> 32));
                    } else if (kind[i] == 'd') { // days since 1900-01-01, 1/300 s ticks
                        LocalDateTime t = rs.getObject(i + 1, LocalDateTime.class);
                        o.b(8).i4((int) (t.toLocalDate().toEpochDay() - EPOCH.toEpochDay()))
                         .i4((int) Math.round(t.toLocalTime().toNanoOfDay() * 3 / 1e7));
                    } else if (kind[i] == 'b') { // textptr length, textptr, timestamp, data
                        byte[] b = rs.getBytes(i + 1);
                        o.b(16).bytes(new byte[24]).i4(b.length).bytes(b);
                    } else {
                        byte[] b = rs.getString(i + 1).getBytes(StandardCharsets.UTF_16LE);
                        o.s2(b.length).bytes(b);
                    }
                }
            }
            o.done(doneToken, 0x10, rows);
        } catch (SQLException e) {
            System.err.println("TdsServer: " + e.getMessage());
            // Every failure is reported as error 50000, severity 16, with H2's message. SQL Server
            // sends the real error number and severity.
            o.token(0xAA, new Out().i4(50000).b(1).b(16).usvar(String.valueOf(e.getMessage()))
                    .bvar("TdsServer").bvar("").s2(1));
            o.done(doneToken, 0x02, 0);
        }
    }

    /** Sends a reply as type-04 packets; the last one has status 01. */
    void send(byte[] r) throws IOException {
        int off = 0, id = 1;
        do {
            // Replies are split into 32000-byte chunks whatever packet size the client asked for,
            // since no packet-size change is ever sent at login.
            int n = Math.min(r.length - off, 32000);
            boolean last = off + n == r.length;
            out.write(new byte[] {4, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) id++, 0});
            out.write(r, off, n);
            off += n;
        } while (off < r.length);
        out.flush();
    }

    static int u16(byte[] m, int p) { return (m[p] & 0xFF) | (m[p + 1] & 0xFF) << 8; }
}
