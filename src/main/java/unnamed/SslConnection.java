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
     * connectTimeout is in seconds. Streams and the socket are closed in finally, even when the
     * call fails. IO and unknown-host errors are rethrown wrapped in a plain Exception.
     */
    public byte[] sendAndReceive(String ipAddr, int port, int connectTimeout,
                                 byte[] outMessage, AssetManager assets) throws Exception {
        SSLSocket sock1 = null;
        try {
            String sendStr = "";
            for (int j2 = 0; j2 < outMessage.length; j2++){
                sendStr += ByteTransform.intToHexPadded(outMessage[j2], 2) + " ";
            }
            sock1 = connect(ipAddr, port, connectTimeout, assets);
            output = new DataOutputStream(sock1.getOutputStream());
            input = new DataInputStream(sock1.getInputStream());
            output.write(outMessage);
            output.flush();
            String dateTime = DateUtil.getDate()+":"+DateUtil.getTime();
            byte[] response = readFrame(input);

            String str = "";
            for (int i = 0; i < response.length; i++){
                str += ByteTransform.intToHexPadded(response[i], 2) + " ";
            }
            return response;
        } catch (UnknownHostException ue){
            throw new Exception(ue);
        } catch (IOException ie){
            throw new Exception(ie);
        } finally {
            // Streams of a socket that has closed are not flushed: that would hide the real failure.
            if (output != null && !sock1.isClosed()) {
                output.close();
            }
            if (input != null && !sock1.isClosed()) {
                input.close();
            }
            if (sock1 != null) {
                sock1.close();
            }
        }
    }

    public SSLSocket connect(String ipAddr, int port, int connectTimeout,
                             AssetManager assets) throws IOException, KeyManagementException,
                                 KeyStoreException, NoSuchAlgorithmException, CertificateException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The assets must be stored before RootCaTrustManager is built, because its constructor
        // opens the trust store through getAssets.
        this.assets = assets;
        RootCaTrustManager rootCa = new RootCaTrustManager();
        // From Android 7 the store's own trust manager is given the socket, so it can check the host
        // name as well, which the parameters below ask for; earlier versions have no such check.
        sslContext.init(null, new TrustManager[] { Build.VERSION.SDK_INT >= 24 ? rootCa.defaultTrustManager : rootCa }, null);
        SSLSocketFactory sslFactory = sslContext.getSocketFactory();
        socket = (SSLSocket) sslFactory.createSocket(ipAddr, port);
        SSLParameters parameters = new SSLParameters();
        parameters.setCipherSuites(null);
        if (Build.VERSION.SDK_INT >= 24) parameters.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(parameters);
        int secMultiple = 1000;
        // Converts seconds to milliseconds, so 30 becomes 30,000 ms. This is a read timeout,
        // because createSocket has already connected.
        socket.setSoTimeout(connectTimeout * secMultiple);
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
        byte[] len = new byte[2];
        byte[] bt1 = new byte[1];
        
        int len1 = 0, cur = 0;
        int temp = 0;
        // Reads one byte at a time until both header bytes have arrived.
        while (len1 < 2){
        	cur = in.read(bt1);
        	if (cur < 0) throw new EOFException();
        	if (cur == 1){
        		len[temp++] = bt1[0];
        	}
        	len1 += cur;
        }
        
        byte[] ret = null;
        // High byte times 256 plus low byte. For example, header values 1 and 44 give 300 body
        // bytes and a 302-byte result.
        int ii = Integer.parseInt(ByteTransform.bytesToDecimalString(new byte[]{len[0]}))*256+Integer.parseInt(ByteTransform.bytesToDecimalString(new byte[]{len[1]}));
        ret = new byte[ii+2];
        temp = 0;
        for (int i = 0; i < 2; i++){
        	ret[temp++] = len[i];
        }
        byte[] buff = new byte[ii];
        // A single read may return fewer bytes than asked, so this loops until header plus body
        // are counted.
        while (len1 < (ii+2)){
        	cur = in.read(buff);
        	if (cur < 0) throw new EOFException();
        	for (int i = 0; i < cur; i++){
        		ret[temp++] = buff[i];
        	}
        	len1 += cur;
        }
        return ret;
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
            InputStream is = SslConnection.getAssets(SslConnection.this).open("rootca.bks");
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
        public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String arg1) throws CertificateException {
            try {
                defaultTrustManager.checkServerTrusted(chain, arg1);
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

   

	/**
	 * Used by the inner trust manager. Returns null until connect has stored the assets.
	 */
	public static AssetManager getAssets(SslConnection sslConnection) {
		return sslConnection.assets;
	}

}
