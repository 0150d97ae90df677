package unnamed;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Sends one message over TLS and reads one length-prefixed reply. Server certificates are checked
 * against the rootca.bks store bundled in assets.
 * From Android 7 on they must also name the host that was dialled.
 */
public class SslConnection {

    public SSLSocket socket;

    public DataOutputStream output = null;

    public DataInputStream input = null;
    
    public AssetManager assets = null;
    

    /**
     * readTimeout is in seconds. Streams and the socket are closed in finally, even when the
     * call fails. IO and unknown-host errors are rethrown wrapped in a plain Exception.
     */
    public byte[] sendAndReceive(String ipAddr, int port, int readTimeout,
                                 byte[] outMessage, AssetManager assets) throws Exception {
        SSLSocket sslSocket = null;
        try {
            sslSocket = connect(ipAddr, port, readTimeout, assets);
            output = new DataOutputStream(sslSocket.getOutputStream());
            input = new DataInputStream(sslSocket.getInputStream());
            output.write(outMessage);
            output.flush();
            return readFrame(input);
        } catch (UnknownHostException ue){
            throw new Exception(ue);
        } catch (IOException ie){
            throw new Exception(ie);
        } finally {
            // Streams of a socket that has closed are not flushed: that would hide the real failure.
            if (output != null && !sslSocket.isClosed()) {
                output.close();
            }
            if (input != null && !sslSocket.isClosed()) {
                input.close();
            }
            if (sslSocket != null) {
                sslSocket.close();
            }
        }
    }

    public SSLSocket connect(String ipAddr, int port, int readTimeout,
                             AssetManager assets) throws IOException, KeyManagementException,
                                 KeyStoreException, NoSuchAlgorithmException, CertificateException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The assets must be stored before RootCaTrustManager is built, because its constructor
        // opens the trust store from them.
        this.assets = assets;
        RootCaTrustManager rootCa = new RootCaTrustManager();
        // From Android 7 the store's own trust manager is given the socket, so it can check the host
        // name as well, which the parameters below ask for; earlier versions have no such check.
        sslContext.init(null, new TrustManager[] { Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? rootCa.defaultTrustManager : rootCa }, null);
        SSLSocketFactory sslFactory = sslContext.getSocketFactory();
        socket = (SSLSocket) sslFactory.createSocket(ipAddr, port);
        SSLParameters parameters = new SSLParameters();
        parameters.setCipherSuites(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) parameters.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(parameters);
        // Converts seconds to milliseconds, so 30 becomes 30,000 ms. This is a read timeout,
        // because createSocket has already connected.
        socket.setSoTimeout(readTimeout * 1000);
        return socket;
    }

    /**
     * Each step is skipped when that part was never opened, so this can run after a partial
     * connect.
     */
    public void close() throws IOException {
        if (output != null) {
            output.close();
        }
        if (input != null) {
            input.close();
            
        }
        if (socket != null) {
            if (socket.isConnected()) {
                socket.close();
            }
        }
        socket = null;
    }

    // Reads one frame: a two-byte length header followed by the body; the header is kept in the result
    public static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] header = new byte[2];
        byte[] oneByte = new byte[1];
        
        int count = 0, cur = 0;
        int pos = 0;
        // Reads one byte at a time until both header bytes have arrived.
        while (count < 2){
        	cur = in.read(oneByte);
        	if (cur < 0) throw new EOFException();
        	if (cur == 1){
        		header[pos++] = oneByte[0];
        	}
        	count += cur;
        }
        
        byte[] frame = null;
        // High byte times 256 plus low byte. For example, header values 1 and 44 give 300 body
        // bytes and a 302-byte result.
        int bodyLength = Integer.parseInt(ByteTransform.bytesToDecimalString(new byte[]{header[0]}))*256+Integer.parseInt(ByteTransform.bytesToDecimalString(new byte[]{header[1]}));
        frame = new byte[bodyLength+2];
        pos = 0;
        for (int i = 0; i < 2; i++){
        	frame[pos++] = header[i];
        }
        byte[] buff = new byte[bodyLength];
        // A single read may return fewer bytes than asked, so this loops until header plus body
        // are counted.
        while (count < (bodyLength+2)){
        	cur = in.read(buff);
        	if (cur < 0) throw new EOFException();
        	for (int i = 0; i < cur; i++){
        		frame[pos++] = buff[i];
        	}
        	count += cur;
        }
        return frame;
    }
    
    /**
     * Checks server chains with the first X509TrustManager that the factory builds from the
     * bundled store.
     */
    public class RootCaTrustManager implements X509TrustManager {

        public X509TrustManager defaultTrustManager;

        public RootCaTrustManager() throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
            KeyStore localTrustStore = KeyStore.getInstance("BKS");
            InputStream is = assets.open("rootca.bks");
            localTrustStore.load(is, "123456".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    "X509");
            tmf.init(localTrustStore);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            for (int i = 0; i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) trustManagers[i];
                    System.out.println("xtm"+defaultTrustManager.getAcceptedIssuers());
                    break;
                }
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                defaultTrustManager.checkServerTrusted(chain, authType);
            }catch(CertificateException ce){
                System.out.println(ce.getMessage());
                throw ce;
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

    }

}
