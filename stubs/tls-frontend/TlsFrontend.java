import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for a TLS server that SslConnection talks to (the PIN pad link datackh:datajpcs with txfs=1 and
 * isSSL=1, which PinPadHost --tls serves for the app). Its certificate (server.p12 beside this file, password
 * "frontend") is signed by the test root CA that src/main/assets/rootca.bks holds. It listens on 127.0.0.1
 * only, prints "port N" once it listens, and answers each request frame (2-byte big-endian length, then the
 * body) with the same frame: there is no bank behind it.
 *
 * Run: java stubs/tls-frontend/TlsFrontend.java [port (0 = any free one)] [key store] [password]
 */
public class TlsFrontend {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String store = args.length > 1 ? args[1] : "stubs/tls-frontend/server.p12";
        char[] password = (args.length > 2 ? args[2] : "frontend").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        try (ServerSocket server = tls.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("port " + server.getLocalPort());
            System.out.flush();
            while (true) {
                Socket client = server.accept();
                new Thread(() -> answer(client)).start();
            }
        }
    }

    static void answer(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] body = new byte[in.readUnsignedShort()];
            in.readFully(body);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeShort(body.length);
            out.write(body);
            out.flush();
        } catch (IOException e) {
            System.err.println("frontend: " + e);
        }
    }
}
