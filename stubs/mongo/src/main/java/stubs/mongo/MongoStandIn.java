// Stands in for a MongoDB server: an in-memory de.bwaldvogel mongo-java-server on the host and port
// of the mongoDB section of ./conf/application.conf, plus the filemd5 command that GridFS saves ask for.
package stubs.mongo;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

public class MongoStandIn {

    private static MongoServer server;

    /** Starts the server unless this JVM or another process already serves the configured port. */
    public static synchronized void start() {
        if (server != null) return;
        Config conf = ConfigFactory.parseFile(new File("conf/application.conf")).getConfig("mongoDB");
        String host = conf.getString("host");
        int port = conf.getInt("port");
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 500);
            System.out.println("Mongo stand-in: " + host + ":" + port + " is already served");
            return;
        } catch (Exception notServed) {
            // free: bind below
        }
        MongoServer srv = new MongoServer(new Backend());
        srv.bind(host, port);
        server = srv;
        System.out.println("Mongo stand-in listening on " + host + ":" + port);
    }

    public static synchronized void stop() {
        if (server != null) server.shutdownNow();
        server = null;
    }

    public static void main(String[] args) throws InterruptedException {
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT")).setLevel(ch.qos.logback.classic.Level.INFO);
        start();
        Thread.currentThread().join();
    }

    static class Backend extends MemoryBackend {
        @Override
        public CompletionStage<Document> handleCommandAsync(Channel channel, String db, String command, Document query) {
            if (command.equalsIgnoreCase("filemd5")) return CompletableFuture.completedFuture(fileMd5(db, query));
            // MongoDB's drivers take dropping a missing collection as done; the 2.x driver throws on this server's answer
            if (command.equalsIgnoreCase("drop") && resolveDatabase(db).resolveCollection(String.valueOf(query.get(command)), false) == null)
                return CompletableFuture.completedFuture(new Document("ok", 1.0));
            return super.handleCommandAsync(channel, db, command, query);
        }

        // {filemd5: files_id, root: bucket}: md5 of the file's chunks in order, as MongoDB answers it.
        private Document fileMd5(String db, Document query) {
            Object root = query.get("root");
            MongoCollection<?> chunks = resolveDatabase(db).resolveCollection((root == null ? "fs" : root) + ".chunks", false);
            List<Document> parts = new ArrayList<Document>();
            if (chunks != null) {
                for (Document d : chunks.handleQuery(new Document("files_id", query.get("filemd5")))) parts.add(d);
            }
            parts.sort((a, b) -> Integer.compare(((Number) a.get("n")).intValue(), ((Number) b.get("n")).intValue()));
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                for (Document d : parts) {
                    Object data = d.get("data");
                    md5.update(data instanceof BinData ? ((BinData) data).getData() : (byte[]) data);
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : md5.digest()) hex.append(String.format("%02x", b));
                return new Document("numChunks", parts.size()).append("md5", hex.toString()).append("ok", 1.0);
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
