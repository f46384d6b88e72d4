/*
 * Runs forever as a workload: it seeds an in-memory H2 table, then starts a loopback echo socket,
 * an embedded Tomcat servlet and three daemon threads that call the HBase, MongoDB and Cassandra
 * clients by reflection. After that, main loops doing a JDBC update and a 30 ms sleeping query,
 * eight pooled queries, a file write and read, a socket round trip, an HTTP GET and a burst of
 * allocations, then pauses 200 ms. Every background body goes through daemon and quietly, so its
 * failure ends only that thread. The state the threads share is the named H2 database, which
 * direct connections and the Druid pool reach by the same URL.
 */
package com.huawei.thor.profiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import com.alibaba.druid.pool.DruidDataSource;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * The JVM the profiling jobs attach to: in a loop it runs SQL on H2 directly and through a Druid
 * pool, reads and writes a file, talks to a local socket, calls its own embedded servlet, and
 * calls the HBase, MongoDB and Cassandra clients against ports where no server answers. The
 * argument is the servlet container's working directory.
 */
public class ProfilingJobsTarget {
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
     * so the table created in the first try block still exists for the loop and the pool.
     */
    private static final String URL = "jdbc:h2:mem:target;DB_CLOSE_DELAY=-1";

    /**
     * Each array of the allocation burst is stored here, replacing the previous one, which then
     * becomes garbage.
     */
    static volatile Object sink;

    public static void main(String[] args) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement()) {
            s.execute("create table t(id int primary key, v varchar(20))");
            // The alias exposes Thread.sleep as an SQL function, so "select pause(30)" later keeps
            // one statement busy inside the driver for about 30 ms.
            s.execute("create alias pause for \"java.lang.Thread.sleep\"");
            // Seeds ids 0 to 9, the same range the loop's i % 10 produces, so every update hits an
            // existing row.
            for (int i = 0; i < 10; i++) {
                s.executeUpdate("insert into t values(" + i + ", 'a')");
            }
        }
        DruidDataSource pool = new DruidDataSource();
        pool.setUrl(URL);
        pool.setUsername("sa");
        pool.setPassword("");
        // At most four pooled connections, one of them opened up front; the loop borrows and
        // returns a single connection at a time.
        pool.setMaxActive(4);
        pool.setInitialSize(1);
        // Port 0 lets the system choose a free port on the loopback address, and the loop later
        // reads it back with getLocalPort.
        ServerSocket echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon("echo", () -> {
            while (true) {
                try (Socket s = echo.accept()) {
                    // Each connection is read once for up to 64 bytes; the reply is that many zero
                    // bytes, and Math.max turns an end-of-stream -1 into an empty reply.
                    int n = s.getInputStream().read(new byte[64]);
                    s.getOutputStream().write(new byte[Math.max(n, 0)]);
                }
            }
        });
        // args[0] must be present: without it this throws before any caller thread starts.
        int httpPort = startServlet(args[0]);
        File file = File.createTempFile("profiling-jobs-target", ".dat");
        file.deleteOnExit();
        // The callers are daemon threads, so they never keep the JVM alive, and their exceptions
        // are swallowed.
        daemon("hbase-caller", ProfilingJobsTarget::callHbase);
        daemon("mongodb-caller", ProfilingJobsTarget::callMongodb);
        daemon("cassandra-caller", ProfilingJobsTarget::callCassandra);
        // i only feeds the value written and the row chosen, for example round 13 writes "v13" to
        // id 3.
        for (int i = 0; ; i++) {
            try (Connection c = DriverManager.getConnection(URL, "sa", "");
                 PreparedStatement p = c.prepareStatement("update t set v = ? where id = ?");
                 Statement s = c.createStatement()) {
                p.setString(1, "v" + i);
                p.setInt(2, i % 10);
                p.executeUpdate();
                try (ResultSet rs = s.executeQuery("select pause(30)")) {
                    rs.next();
                }
            }
            // Eight borrow-and-return cycles through the pool per round, each running a trivial
            // query.
            for (int k = 0; k < 8; k++) {
                try (Connection c = pool.getConnection(); Statement s = c.createStatement();
                     ResultSet rs = s.executeQuery("select 1")) {
                    rs.next();
                }
            }
            // Overwrites the temp file with 4096 zero bytes and then reads it back; the count the
            // read returns is ignored.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[4096]);
            }
            try (FileInputStream in = new FileInputStream(file)) {
                in.read(new byte[4096]);
            }
            // A fresh connection each round: four bytes of "ping" go out and four zero bytes come
            // back from the echo thread.
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), echo.getLocalPort())) {
                s.getOutputStream().write("ping".getBytes());
                s.getInputStream().read(new byte[64]);
            }
            // A new connection to the embedded servlet each round; the body "hi" is drained so the
            // request completes.
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/hello").openConnection();
            try (InputStream in = http.getInputStream()) {
                in.readAllBytes();
            }
            // 200 arrays of 64 KiB, that is 13,107,200 bytes, are allocated each round.
            for (int k = 0; k < 200; k++) {
                sink = new byte[64 * 1024];
            }
            Thread.sleep(200);
        }
    }

    /**
     * Builds an embedded Tomcat with a root context whose only servlet answers GET /hello with
     * "hi", starts it and returns the port the system assigned.
     */
    private static int startServlet(String baseDir) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(baseDir);
        tomcat.setPort(0);
        // Root context path with a null docBase, so no directory of static files is served.
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "hello", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.getWriter().write("hi");
            }
        });
        context.addServletMappingDecoded("/hello", "hello");
        // getConnector creates the default connector if none exists yet; calling it before start
        // makes start open the HTTP port.
        tomcat.getConnector();
        tomcat.start();
        // With port 0, only the started connector knows its real port.
        return tomcat.getConnector().getLocalPort();
    }

    /**
     * HTable.get and put through the client's own connection; the quorum port has no server.
     */
    private static void callHbase() throws Exception {
        // All HBase types are reached by reflection, so this class compiles without the client; if
        // the client is missing, Class.forName throws and the thread ends inside daemon's quietly.
        Class<?> configuration = Class.forName("org.apache.hadoop.conf.Configuration");
        Object conf = Class.forName("org.apache.hadoop.hbase.HBaseConfiguration").getMethod("create").invoke(null);
        Method set = configuration.getMethod("set", String.class, String.class);
        // Zero retries and timeouts of a few hundred milliseconds make each call against the
        // unanswered quorum port fail quickly.
        String[][] settings = {{"hbase.zookeeper.quorum", "127.0.0.1"}, {"hbase.zookeeper.property.clientPort", "1"},
            {"hbase.client.retries.number", "0"}, {"hbase.rpc.timeout", "200"}, {"hbase.client.operation.timeout", "300"},
            {"hbase.client.meta.operation.timeout", "300"}, {"zookeeper.recovery.retry", "0"},
            {"zookeeper.session.timeout", "300"}};
        for (String[] setting : settings) {
            set.invoke(conf, setting[0], setting[1]);
        }
        Object connection = Class.forName("org.apache.hadoop.hbase.client.ConnectionFactory")
            .getMethod("createConnection", configuration).invoke(null, conf);
        Class<?> tableName = Class.forName("org.apache.hadoop.hbase.TableName");
        Object table = Class.forName("org.apache.hadoop.hbase.client.Connection").getMethod("getTable", tableName)
            .invoke(connection, tableName.getMethod("valueOf", String.class).invoke(null, "items"));
        Class<?> get = Class.forName("org.apache.hadoop.hbase.client.Get");
        Method tableGet = Class.forName("org.apache.hadoop.hbase.client.Table").getMethod("get", get);
        while (true) {
            // The cast makes the byte array the single constructor argument of Get; the failure of
            // each get is swallowed so the loop continues.
            quietly(() -> tableGet.invoke(table, get.getConstructor(byte[].class).newInstance((Object) "row1".getBytes())));
            Thread.sleep(300);
        }
    }

    /**
     * MongoCollection.insertOne and countDocuments; server selection gives up after 100 ms.
     */
    private static void callMongodb() throws Exception {
        // serverSelectionTimeoutMS=100 bounds how long each insert waits for a server before it
        // throws.
        Object client = Class.forName("com.mongodb.client.MongoClients").getMethod("create", String.class)
            .invoke(null, "mongodb://127.0.0.1:1/?serverSelectionTimeoutMS=100");
        Object database = Class.forName("com.mongodb.client.MongoClient").getMethod("getDatabase", String.class)
            .invoke(client, "db");
        Class<?> collectionType = Class.forName("com.mongodb.client.MongoCollection");
        Object collection = Class.forName("com.mongodb.client.MongoDatabase").getMethod("getCollection", String.class)
            .invoke(database, "items");
        Class<?> document = Class.forName("org.bson.Document");
        // insertOne is looked up with Object.class, the erased type of its generic document
        // parameter.
        Method insertOne = collectionType.getMethod("insertOne", Object.class);
        while (true) {
            quietly(() -> insertOne.invoke(collection,
                document.getConstructor(String.class, Object.class).newInstance("name", "a")));
            Thread.sleep(300);
        }
    }

    /**
     * Session.execute of the 3.x driver on a session that never reaches a node.
     */
    private static void callCassandra() throws Exception {
        // A new cluster is built, used once and closed every round; an exception from build or
        // newSession escapes quietly and ends this thread.
        Class<?> builderType = Class.forName("com.datastax.driver.core.Cluster$Builder");
        Class<?> clusterType = Class.forName("com.datastax.driver.core.Cluster");
        Method execute = Class.forName("com.datastax.driver.core.Session").getMethod("execute", String.class);
        while (true) {
            Object builder = clusterType.getMethod("builder").invoke(null);
            builderType.getMethod("addContactPoint", String.class).invoke(builder, "127.0.0.1");
            builderType.getMethod("withPort", int.class).invoke(builder, 1);
            // Metrics and JMX reporting are turned off for each short-lived cluster.
            builderType.getMethod("withoutMetrics").invoke(builder);
            builderType.getMethod("withoutJMXReporting").invoke(builder);
            Object cluster = builderType.getMethod("build").invoke(builder);
            Object session = clusterType.getMethod("newSession").invoke(cluster);
            quietly(() -> execute.invoke(session, "select * from ks.items where id = 1"));
            // Closing releases this round's cluster before the next round builds another.
            clusterType.getMethod("close").invoke(cluster);
            Thread.sleep(300);
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so reflective bodies can be passed as
     * method references or lambdas.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Swallows any Exception; Errors still propagate.
     */
    private static void quietly(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            // no database server answers: only the client call itself matters
        }
    }

    /**
     * Marked daemon so the thread never keeps the JVM alive; the body is wrapped in quietly, so an
     * exception ends only this thread.
     */
    private static void daemon(String name, Call body) {
        Thread thread = new Thread(() -> quietly(body), name);
        thread.setDaemon(true);
        thread.start();
    }
}
