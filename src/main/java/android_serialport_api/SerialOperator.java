/*
 * Uses a serial port as a request/reply channel. The constructor opens the port. Each send method
 * takes this object's lock, wraps the port's streams and writes a message. sendmessageInit then
 * reads a fixed 10-byte reply through readMessageInit, sendmessage reads a length-prefixed frame
 * through readMessage, and sendPrint only writes. The two reading methods also store their reply
 * in buffer.
 */
package android_serialport_api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import unnamed.ByteTransform;

public class SerialOperator {

	public SerialPort mSerialPort = null;
	/**
	 * Last reply read by sendmessageInit or sendmessage; null when that read returned nothing.
	 */
	public byte[] buffer;

	public String path;
	public int baudrate;
	public int timeout;
	public DataOutputStream out;
	public DataInputStream in;
	public boolean goOnFlag=true;
	public boolean timeoutFlag=false;

	public SerialOperator() {}

	public SerialOperator(String path, int baudrate, int timeout) throws IOException {
		super();
		this.path = path;
		this.baudrate = baudrate;
		this.timeout = timeout;
		// If the device file cannot be opened, the IOException declared here ends construction.
		mSerialPort = new SerialPort(new File(path), baudrate, 0);
	}

	public byte[] sendmessageInit(byte[] msg) throws Exception{
		byte[] bytes = null;
		synchronized(this){
			try {
				out = new DataOutputStream(mSerialPort.getOutputStream());
				in = new DataInputStream(mSerialPort.getInputStream());
				out.write(msg);
				out.flush();
				// Calling wait inside synchronized releases this lock for up to 1500 ms, giving
				// the device time to answer; a notify on this object ends the pause early.
				wait(1500);
				bytes = readMessageInit(in);
				buffer = bytes;
			} catch (UnknownHostException e){
				throw new Exception(e);
			} catch (IOException e) {
				throw new Exception(e);
			}
		}
		return bytes;
	}

	/**
	 * Reads one reply of exactly 10 bytes that starts with 0x02; anything else gives null.
	 */
	public static byte[] readMessageInit(DataInputStream in) throws IOException{
		// Counts only bytes already buffered, so with nothing available the method returns null at
		// once instead of blocking.
		int available = in.available();
		if (available <= 0) {
			return null;
		}
		byte[] received = new byte[256];
		// Uses a single read call, so a reply split across reads, or longer than 10 bytes, gives a
		// size other than 10 and therefore null.
		int size = in.read(received);
		if(size != 10){
			return null;
		}
		if(received[0] != 0x02){
			return null;
		}
		byte[] reply=new byte[10];
		System.arraycopy(received, 0, reply, 0, 10);
		return reply;
	}

	public void closeSerialPort() {
		if (mSerialPort != null) {
			mSerialPort.close();
			mSerialPort = null;
		}
	}

	public void sendPrint(byte[] msg) throws Exception{
		synchronized(this){
			try {
				out = new DataOutputStream(mSerialPort.getOutputStream());
				out.write(msg);
				out.flush();
			} catch (UnknownHostException e){
				throw new Exception(e);
			} catch (IOException e) {
				throw new Exception(e);
			}
		}
	}
	
	public byte[] sendmessage(byte[] msg) throws Exception{
		byte[] bytes = null;
		synchronized(this){
			try {
				out = new DataOutputStream(mSerialPort.getOutputStream());
				in = new DataInputStream(mSerialPort.getInputStream());
				out.write(msg);
				// Pauses up to 1000 ms, with the lock released, before flushing and reading.
				wait(1000);
				out.flush();
				bytes=readMessage(in);
				buffer=bytes;
			} catch (UnknownHostException e){
				throw new Exception(e);
			} catch (IOException e) {
				throw new Exception(e);
			}
		}
		return bytes;
	}
	
	/**
	 * Reads a three-byte header, then the rest of the frame whose length the header's
	 * last two bytes give (plus 5 bytes).
	 * A stream that ends before the whole frame has come throws EOFException.
	 */
	public static byte[] readMessage(DataInputStream in) throws IOException{
		byte[] head = new byte[3];
		byte[] oneByte = new byte[1];
		int size = 0;
		int pos = 0;
		byte[] packet = null;
		// With a one-byte buffer, s is 0 or 1, and 0 just loops, so head always ends holding
		// exactly three bytes.
		while (size < 3) {
			int s = in.read(oneByte);
			if (s < 0) throw new EOFException();
			if (s > 0) {
				if (s == 1) {
					head[pos] = oneByte[0];
					pos++;
				}
				size += s;
			}
		}
		// If the first byte does not render as "2", packet stays null and no body is read.
		if ("2".equals(ByteTransform.bytesToDecimalString(new byte[] { head[0] }))&&size ==3) {
			int lengthHigh = Integer.parseInt(ByteTransform.bytesToDecimalString(new byte[] { head[1] }));
			int lengthLow = Integer.parseInt(ByteTransform.bytesToDecimalString(new byte[] { head[2] }));
			// For example, if head[1] and head[2] parse to 0 and 10, frameLength is 15 and 12 more
			// bytes follow the header.
			int frameLength = lengthLow + lengthHigh * 256 + 5;
			packet = new byte[frameLength];
			pos = 0;
			for(int i=0;i<3;i++){
				packet[pos]=head[i];
				pos++;
			}
			byte[] bodyBuffer = new byte[frameLength];
			while (size < frameLength) {
				int s = in.read(bodyBuffer);
				if (s < 0) throw new EOFException();
				if (s > 0) {
					// size counts every byte read, but the pos guard drops any bytes one read
					// returns beyond frameLength.
					for (int i = 0; i < s && pos < frameLength; i++) {
						packet[pos] = bodyBuffer[i];
						pos++;
					}
					size += s;
				}
			}
		}
		return packet;
	}

}
