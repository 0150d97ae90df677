/*
 * Drives one exchange with a pin pad. The POS fields in transData are framed into a request
 * packet. A worker thread starts a reader thread that sends the packet and waits for the reply,
 * then the worker validates the reply and turns it into a fixed-width result record. Worker and
 * reader share state through this object's fields: the reader fills the worker's received buffer,
 * clears its running flag and leaves any failure text in reason, while the worker polls that flag
 * once a second. The outcome of every worker run reaches the caller through listener.showMessage
 * followed by listener.setRunning(false); callers set the request, listener and settings, call
 * openConnection, then startTransaction.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;

import com.tallatix.vposzmc.util.TransDTO;

import java.io.UnsupportedEncodingException;

/**
 * 密码键盘通讯类
 */
@SuppressLint("NewApi")
public class PinPadClient {
	/**
	 * Copied into the connection's prefix by openConnection; a later change does not reach a
	 * connection already opened.
	 */
	public String sendPrefix = "";  //发送数据前缀
	/**
	 * Serves two roles: it is copied into the connection's timeout by openConnection, and the
	 * worker reads it live as the number of one-second waits allowed before declaring a timeout.
	 */
	public int timeoutSeconds = 30;  //通讯超时时间（秒）
	public PinPadConnection connection ;
	public int deviceType;//设备类型
	/**
	 * Created fresh by each worker run; the worker interrupts it whenever its polling loop is
	 * left.
	 */
	public PinPadReader readerThread ;
	/**
	 * Written only by the reader, which clears it when it starts and sets it to the exception
	 * message if sending or receiving fails; the worker treats a non-empty value as a failure once
	 * polling ends.
	 */
	public String reason = "";
	/**
	 * Must be set through setRequest before startTransaction; the reader sends exactly these
	 * bytes.
	 */
	public byte[] request;  //发送给密码键盘的数据包
	public String errorMessage;  //错误信息
	/**
	 * Called without a null check on failure and success paths, so it must be set before a
	 * transaction starts or a connection is closed.
	 */
	public PinPadListener listener;  //回调接口句柄
	/**
	 * These fields are reset and refilled by each parseResponse call and hold the padded values
	 * that make up its result record.
	 */
	public String amount = "";  //记录支付脚本返回的字段
	public String cardNumber = "";
	public String responseCode = "";
	public String referenceNumber = "";
	public String traceNumber = "";
	public String merchantId = "";
	public String terminalNumber = "";
	public String date = "";
	public String time = "";
	public String issuer = "";
	public String responseText = "";
	public String track2 = "";
	public String track3 = "";
	public String currency = "";
	public String orderNumber = "";
	//从Pos传入的交易字段
	public TransDTO transData = new TransDTO();
	public PinPadWorker workerThread;  //线程句柄
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	public static PinPadClient instance;
	/**
	 * Gates the LogWriter output in the worker.
	 */
	public boolean debugEnabled = false; //是否输出通讯过程日志

	public PinPadClient(){
		BluetoothAdapter.getDefaultAdapter();
	}
	/**
	 * Accepts the reply only if it is non-empty, its first byte reads as 2, and, when byte 5 reads
	 * as 1, bytes 6 and 7 decode to the same transaction code as transData. Each rejection reports
	 * a message and stops the listener before returning false; the caller then closes the
	 * connection.
	 */
	public final boolean checkPacket(byte[] recvPacket){
		if(recvPacket==null || recvPacket.length==0)
		{
			listener.showMessage("TF\u4ea4\u6613\u5904\u7406\u5931\u8d25\uff0c\u63a5\u6536\u5bc6\u7801\u952e\u76d8\u6570\u636e\u5305\u5f02\u5e38!");
			listener.setRunning(false);
			return false;
		}
		//首字节为STX
		if(!"2".equals(ByteTransform.bytesToDecimalString(new byte[]{recvPacket[0]}))){
			listener.showMessage("TF\u4ea4\u6613\u5904\u7406\u5931\u8d25\uff0cSTX\u6821\u9a8c\u5931\u8d25!");
			listener.setRunning(false);
			return false;
		}
		//长度比较的结果不参与校验
		ByteTransform.bytesToDecimalString(new byte[]{recvPacket[1],recvPacket[2]}).equals(String.valueOf(recvPacket.length-5));

		// Only replies whose type byte reads as 1 carry a transaction code to compare; replies of
		// other types pass this check and are left to the worker.
		if("1".equals(ByteTransform.bytesToDecimalString(new byte[]{recvPacket[5]})))
		{
			if(!transData.getTransCode().equals(ByteTransform.decode(new byte[]{recvPacket[6],recvPacket[7]})))
			{
				listener.showMessage("TF\u4ea4\u6613\u5904\u7406\u5931\u8d25\uff0c\u5bc6\u7801\u952e\u76d8\u8fd4\u56de\u6570\u636e\u5305\u4ea4\u6613\u7c7b\u578b\u9519!");
				listener.setRunning(false);
				return false;
			}

		}
		return true;
	}

	/**
	 * Returns the same object on every call after the first.
	 */
	public static PinPadClient getInstance() {
		if(instance == null)
		{
			instance = new PinPadClient();
		}
		return instance;
	}

	/**
	 * XOR checksum over every byte from index 1 to the end, so the leading STX byte is excluded.
	 * For {0x02, 0x00, 0x05, 0x31} the result is 0x00 ^ 0x05 ^ 0x31 = 0x34. The buffer needs at
	 * least two bytes because buffer[1] seeds the result.
	 */
	public static byte[] xColCrc(byte[] buffer){
		byte[] u8XCOL = new byte[]{buffer[1]};  //初始XCOL
		for(int n=2;n<buffer.length;n++){
			u8XCOL[0] = (byte) (u8XCOL[0] ^ buffer[n]);
		}
		return u8XCOL;
	}
	/**
	 * 关闭Socket连接
	 */
	public void closeConnection(){
		// If close throws, the field keeps its old value and the failure goes to the listener,
		// which must therefore be non-null.
		try{
			if(connection!=null){
				connection.close();
				// Clearing the field makes a repeated call, such as the worker's final one, do
				// nothing.
				connection = null;
			}

		}catch(Exception e){
			listener.showMessage("TF\u5bc6\u7801\u952e\u76d8Socket\u5173\u95ed\u5931\u8d25\uff1a"+e.getMessage());
			listener.setRunning(false);
		}
	}

	/**
	 * 发送给密码键盘交易数据
	 * @return 请求数据包（STX + 长度 + 长度 + 类型 + 数据体 + ETX + XCOL）
	 * @throws java.io.UnsupportedEncodingException
	 */
	public byte[] buildRequest() throws UnsupportedEncodingException{
		// The body comes from transData, so setTransData must be called first for the right fields
		// to be sent.
		String businessData = transData.buildBody();
		return frame(businessData);
	}

	/** The request frame around businessData (see buildRequest). */
	public static byte[] frame(String businessData) throws UnsupportedEncodingException{
		byte[] msg = null;
		// Both lengths count the body in GBK bytes, not characters; bodyLen adds 3 and bodyLen1
		// adds 1. Each is written as a high part (divided by 256) then a low part (remainder), so
		// a 10-byte body gives 0,13 then 0,11, and a 300-byte body gives 1,47 then 1,45.
		int bodyLen = businessData.getBytes("GBK").length + 1 + 2;
		int bodyLen1 = businessData.getBytes("GBK").length  + 1;
		//拼接数据体
		msg = ByteUtil.concat(ByteTransform.intToBytes(2),ByteTransform.intToBytes(bodyLen/256));
		msg = ByteUtil.concat(msg,ByteTransform.intToBytes(bodyLen%256));
		msg = ByteUtil.concat(msg,ByteTransform.intToBytes(bodyLen1/256));
		msg = ByteUtil.concat(msg,ByteTransform.intToBytes(bodyLen1%256));
		// The literal "1" follows the length fields as the packet type, then come the body and the
		// value 3 as ETX.
		msg = ByteUtil.concat(msg,ByteTransform.toGbkBytes("1"));
		msg = ByteUtil.concat(msg,ByteTransform.toGbkBytes(businessData));
		msg = ByteUtil.concat(msg,ByteTransform.intToBytes(3));
		// The checksum covers everything assembled so far, ETX included, and is appended last.
		return ByteUtil.concat(msg,xColCrc(msg));
	}

	/**
	 * 解析支付返回的脚本
	 *
	 * @return 按固定长度拼接的返回字段
	 * @throws java.io.UnsupportedEncodingException
	 */
	public String parseResponse(byte[] data) throws UnsupportedEncodingException {
		// The whole packet, header bytes included, is decoded as text and searched by tag; the
		// appended bar guarantees that the last field also ends in a bar.
		String reply = ByteTransform.decode(data);
		reply += "|";
		// Fields are cleared first so a tag missing from this reply cannot leave a value from an
		// earlier transaction.
		responseCode = "";
		amount = "";
		cardNumber = "";
		referenceNumber = "";
		traceNumber = "";
		merchantId = "";
		terminalNumber = "";
		date = "";
		time = "";
		issuer = "";
		responseText = "";
		track2 = "";
		track3 = "";
		currency = "";
		orderNumber = "";
			// Each field follows the same pattern: find the bar plus tag, skip four characters
			// (the bar and three more, so tags are taken as three characters long), cut at the
			// next bar, then pad to a fixed width. Only the first occurrence of a tag is used.
			if (reply.indexOf("|" + TransDTO.TAG_AMOUNT) != -1) {
				amount = reply
						.substring(reply.indexOf("|" + TransDTO.TAG_AMOUNT) + 4);
				amount = amount.substring(0, amount.indexOf("|"));
			}
			// Amount is left-padded with zeros to 12: "100" is 3 GBK bytes, so substring(3)
			// supplies nine zeros and gives "000000000100". A value of 12 bytes or more gets no
			// padding and is not shortened.
			if (StringUtils.isNotEmpty(amount)) {
				amount = ("000000000000".substring(amount.getBytes("GBK").length >= 12 ? 12
						: amount.getBytes("GBK").length)) + amount;
			} else {
				amount = "000000000000";
			}
			if (reply.indexOf("|" + TransDTO.TAG_CARD_OR_WALLET_NO) != -1) {
				cardNumber = reply
						.substring(reply.indexOf("|" + TransDTO.TAG_CARD_OR_WALLET_NO) + 4);
				cardNumber = cardNumber.substring(0, cardNumber.indexOf("|"));
			}
			// The card or wallet number is preferred; only when it is empty is the plain card
			// number tag tried, and either one is right-padded with spaces to 19.
			if (StringUtils.isNotEmpty(cardNumber)) {
				cardNumber = cardNumber
						+ ("                   ".substring(cardNumber
								.getBytes("GBK").length < 19 ? cardNumber
								.getBytes("GBK").length : 19));
			} else {
				if (reply.indexOf("|" + TransDTO.TAG_CARD_NO) != -1) {
					cardNumber = reply
							.substring(reply.indexOf("|" + TransDTO.TAG_CARD_NO) + 4);
					cardNumber = cardNumber.substring(0, cardNumber
							.indexOf("|"));
				}
				if (StringUtils.isNotEmpty(cardNumber)) {
					cardNumber = cardNumber
							+ ("                   ".substring(
									cardNumber.getBytes("GBK").length < 19 ? cardNumber.getBytes("GBK").length
											: 19));
				} else {
					cardNumber = "                   ";
				}
			}
			if (reply.indexOf("|" + TransDTO.TAG_RESP_CODE) != -1) {
				responseCode = reply
						.substring(reply.indexOf("|" + TransDTO.TAG_RESP_CODE) + 4);
				responseCode = responseCode.substring(0, responseCode.indexOf("|"));
			}
			// Response code is right-padded to 2 and defaults to two spaces when the tag is absent
			// or empty.
			if (StringUtils.isNotEmpty(responseCode)) {
				responseCode = responseCode
						+ ("  ".substring(responseCode.getBytes("GBK").length < 2 ? responseCode
								.getBytes("GBK").length
								: 2));
			} else {
				responseCode = "  ";
			}
			if (reply.indexOf("|" + TransDTO.TAG_REF_NO) != -1) {
				referenceNumber = reply.substring(reply
						.indexOf("|" + TransDTO.TAG_REF_NO) + 4);
				referenceNumber = referenceNumber.substring(0, referenceNumber
						.indexOf("|"));
			}
			if (StringUtils.isNotEmpty(referenceNumber)) {
				referenceNumber = referenceNumber
						+ ("            ".substring(
								referenceNumber.getBytes("GBK").length < 12 ? referenceNumber.getBytes("GBK").length
										: 12));
			} else {
				referenceNumber = "            ";
			}
			if (reply.indexOf("|" + TransDTO.TAG_TRACE_NO) != -1) {
				traceNumber = reply
						.substring(reply.indexOf("|" + TransDTO.TAG_TRACE_NO) + 4);
				traceNumber = traceNumber.substring(0, traceNumber.indexOf("|"));
			}
			if (StringUtils.isNotEmpty(traceNumber)) {
				traceNumber = traceNumber
						+ ("      ".substring(traceNumber.getBytes("GBK").length >= 6 ? 6
								: traceNumber.getBytes("GBK").length));
			} else {
				traceNumber = "      ";
			}
			if (reply.indexOf("|" + TransDTO.TAG_MERCHANT_NO) != -1) {
				merchantId = reply.substring(reply
						.indexOf("|" + TransDTO.TAG_MERCHANT_NO) + 4);
				merchantId = merchantId.substring(0, merchantId
						.indexOf("|"));
			}
			if (StringUtils.isNotEmpty(merchantId)) {
				merchantId = merchantId
						+ ("               ".substring(
								merchantId.getBytes("GBK").length >= 15 ? 15
										: merchantId.getBytes("GBK").length));
			} else {
				merchantId = "               ";
			}
			if (reply.indexOf("|" + TransDTO.TAG_TERMINAL_NO) != -1) {
				terminalNumber = reply.substring(reply
						.indexOf("|" + TransDTO.TAG_TERMINAL_NO) + 4);
				terminalNumber = terminalNumber.substring(0,
						terminalNumber.indexOf("|"));
			}
			if (StringUtils.isNotEmpty(terminalNumber)) {
				terminalNumber = terminalNumber
						+ ("               ".substring(terminalNumber
								.getBytes("GBK").length < 15 ? terminalNumber
								.getBytes("GBK").length : 15));
			} else {
				terminalNumber = "               ";
			}
			if (reply.indexOf("|" + TransDTO.TAG_TRANS_DATE) != -1) {
				date = reply.substring(reply.indexOf("|"
						+ TransDTO.TAG_TRANS_DATE) + 4);
				date = date.substring(0, date.indexOf("|"));
			}
			if (StringUtils.isNotEmpty(date)) {
				date = date + ("        ".substring(date.getBytes("GBK").length < 8 ? date.getBytes("GBK").length : 8));
			} else {
				date = "        ";
			}
			if (reply.indexOf("|" + TransDTO.TAG_TRANS_TIME) != -1) {
				time = reply.substring(reply
						.indexOf("|" + TransDTO.TAG_TRANS_TIME) + 4);
				time = time.substring(0, time.indexOf("|"));
			}
			if (StringUtils.isNotEmpty(time)) {
				time = time
						+ ("      ".substring(time.getBytes("GBK").length < 6 ? time
						.getBytes("GBK").length : 6));
			} else {
				time = "      ";
			}
			// The issuer field is filled from the card type tag and padded to 20.
			if (reply.indexOf("|" + TransDTO.TAG_CARD_TYPE) != -1) {
				issuer = reply.substring(reply
						.indexOf("|" + TransDTO.TAG_CARD_TYPE) + 4);
				issuer = issuer.substring(0, issuer.indexOf("|"));
			}
			if (StringUtils.isNotEmpty(issuer)) {
				issuer = issuer
						+ ("                    ".substring(issuer
						.getBytes("GBK").length < 20 ? issuer
						.getBytes("GBK").length : 20));
			} else {
				issuer = "                    ";
			}
			if (reply.indexOf("|" + TransDTO.TAG_RESP_TEXT) != -1) {
				responseText = reply.substring(reply.indexOf("|"
						+ TransDTO.TAG_RESP_TEXT) + 4);
				responseText = responseText.substring(0, responseText.indexOf("|"));
			}
			// Widths are counted in GBK bytes but used as character indexes into the space string,
			// so the field ends up fixed in bytes. Four two-byte characters count as 8, so 24
			// spaces are appended to make 32 bytes.
			if (StringUtils.isNotEmpty(responseText)) {
				responseText = responseText
						+ ("                                ".substring(
								responseText.getBytes("GBK").length >= 32 ? 32 : responseText
										.getBytes("GBK").length));
			} else {
				responseText = "                                ";
			}
			if (reply.indexOf("|" + TransDTO.TAG_TRACK2) != -1) {
				track2 = reply.substring(reply
						.indexOf("|" + TransDTO.TAG_TRACK2) + 4);
				track2 = track2.substring(0, track2.indexOf("|"));
			}
			if (StringUtils.isNotEmpty(track2)) {
				track2 = track2
						+ ("                                     ".substring(
						track2.getBytes("GBK").length >= 37 ? 37 : track2
						.getBytes("GBK").length));
			} else {
				track2 = "                                     ";
			}
			if (reply.indexOf("|" + TransDTO.TAG_TRACK3) != -1) {
				track3 = reply.substring(reply
						.indexOf("|" + TransDTO.TAG_TRACK3) + 4);
				track3 = track3.substring(0, track3.indexOf("|"));
			}
			if (StringUtils.isNotEmpty(track3)) {
				track3 = track3
						+ ("                                                                                                        "
								.substring(
										track3.getBytes("GBK").length >= 104 ? 104
												: track3.getBytes("GBK").length));
			} else {
				track3 = "                                                                                                        ";
			}
			// The currency field is taken from the order-id tag and, like the amount, left-padded
			// with zeros to 3, so "56" becomes "056".
			if (reply.indexOf("|" + TransDTO.TAG_ORDER_ID) != -1) {
				currency = reply.substring(reply.indexOf("|"
						+ TransDTO.TAG_ORDER_ID) + 4);
				currency = currency.substring(0, currency.indexOf("|"));
			}
			if (StringUtils.isNotEmpty(currency)) {
				currency = ("000".substring(
						currency.getBytes("GBK").length >= 3 ? 3 : currency
								.getBytes("GBK").length)) + currency;
			} else {
				currency = "000";
			}
			// The QR order number is neither padded nor defaulted, so it is the only
			// variable-width part and sits at the end of the record.
			if (reply.indexOf("|" + TransDTO.TAG_QR_ORDER_NO) != -1) {
				orderNumber = reply.substring(reply.indexOf("|"
						+ TransDTO.TAG_QR_ORDER_NO) + 4);
				orderNumber = orderNumber.substring(0, orderNumber.indexOf("|"));
			}
			if (StringUtils.isNotEmpty(orderNumber)) {
				orderNumber = orderNumber;
			} else {
				orderNumber = "";
			}
			// Parsed values are written back into transData: card number through setBatchNo,
			// amount through setAmount, reference number through setPinInfo, date through
			// setMobileNo and time through setOrdersNo.
			this.transData.setBatchNo(cardNumber);
			this.transData.setAmount(amount);
			this.transData.setPinInfo(referenceNumber);
			this.transData.setMobileNo(date);
			this.transData.setOrdersNo(time);
		// When every value fits its width, the record before the order number is 291 GBK bytes:
		// 2+12+19+12+6+15+15+8+6+20+32+37+104+3.
		return responseCode + amount + cardNumber + referenceNumber
					+ traceNumber + merchantId + terminalNumber + date + time
					+ issuer + responseText + track2 + track3 + currency + orderNumber;
	}
	/**
	 * 创建密码键盘连接
	 */
	public void openConnection(){
	    // Settings are copied at this moment, so setDeviceType, setTimeoutSeconds and sendPrefix
	    // changes must come before this call to reach the connection.
	    connection = new PinPadConnection();
	    connection.prefix = sendPrefix;
	    connection.deviceType = deviceType;
	    connection.timeout = timeoutSeconds;
	}

	public void setDeviceType(int type){
	    this.deviceType = type;
	}

	public void setTimeoutSeconds(int seconds){
	    this.timeoutSeconds = seconds;
	}

	public void setListener(PinPadListener listener){
	    this.listener = listener;
	}

	public void setRequest(byte[] request){
	    this.request = request;
	}

	/**
	 * 设置初始交易字段信息
	 * @param transData
	 */
	public void setTransData(TransDTO transData){
		this.transData = transData;
	}

	/**
	 * 启动交易
	 */
	public void startTransaction(){
	    // The connection, request and listener must already be in place, since both threads read
	    // those fields directly.
	    this.errorMessage = "";
	    this.workerThread = new PinPadWorker();
	    this.workerThread.start();
	}


	/**
	 * 与密码键盘通讯的线程
	 */
	public class PinPadWorker extends Thread {
		public boolean running = true;
        public byte[] received = null;
        @Override
        public void run() {
            // Holding the worker's own monitor is what makes this.wait(1000) legal; nothing
            // notifies it, so each wait lasts the full second.
            synchronized(this){
            	try{
            		if(debugEnabled)
                    {
                    	LogWriter.writeVposLog("SEND TO LIP293 ", "\u5237\u5361\uff1a" + request);
                    }
                    try{
                        // The reader does the blocking send and receive; this thread only polls
                        // the running flag that the reader clears.
                        readerThread = new PinPadReader();
                        readerThread.start();
                        int n = 0;
                        // With timeoutSeconds of 30 the loop waits 30 times, and on the 31st check
                        // n equals 30 and the timeout path runs, about 30 seconds after start.
                        // Because the reader never notifies, a finished reply is noticed up to a
                        // second late.
                        for(;;) {
                            if (!running) {
                                break;
                            }
                            if (n == timeoutSeconds) {
                                closeConnection();
                                if (debugEnabled)
	                            {
	                            	LogWriter.writeVposLog("RECEIVE FROM LIP293 ", "\u4ea4\u6613\u5904\u7406\u5931\u8d25\uff1a\u8fde\u63a5\u5bc6\u7801\u952e\u76d8\u8d85\u65f6\uff01");
	                            }
                                errorMessage = "TF\u4ea4\u6613\u5904\u7406\u5931\u8d25\uff1a\u8fde\u63a5\u5bc6\u7801\u952e\u76d8\u8d85\u65f6\uff01";
                                listener.showMessage(errorMessage);
                                listener.setRunning(false);
                                readerThread.interrupt();
                                return;
                            }
                            n++;
                            this.wait(1000);  //等待1秒钟
                        }
                        // A reader exception ends polling the same way a reply does, so reason is
                        // what tells the two apart.
                        if (StringUtils.isNotEmpty(reason)) {
                            closeConnection();
                            if (debugEnabled)
                            {
                            	LogWriter.writeVposLog("RECEIVE FROM LIP293 ", "\u4ea4\u6613\u5904\u7406\u5931\u8d25\uff1a"+reason);
                            }
                            errorMessage = "TF\u4ea4\u6613\u5904\u7406\u5931\u8d25\uff1a" + reason;
                            listener.showMessage(errorMessage);
                            listener.setRunning(false);
                            readerThread.interrupt();
                            return;
                        }
                    }
                    catch(Exception e) {
                    	//等待被中断时继续检查已收到的数据
                    }
                    finally{
                    	// Interrupting the reader on every exit from the loop keeps it from
                    	// outliving this run.
                    	if(readerThread!=null){
                    		try {
                    			readerThread.interrupt();
                    		} catch (Exception e) {
                    		}
                    	}
                    	
                    }

            		if(debugEnabled)
            		{
            			LogWriter.writeVposHexLog("RECEIVE FROM LIP293 ", received);
            		}
                    
                    // A null buffer means the reader returned no reply or had not finished when
                    // polling stopped.
                    if(received==null){
                        listener.showMessage("TF\u4ea4\u6613\u5904\u7406\u5931\u8d25\uff1a\u5bc6\u7801\u952e\u76d8\u8fd4\u56de\u503c\u4e3a\u7a7a\uff01");
                        listener.setRunning(false);
						return;
                    }
                    // Packets shorter than 7 bytes are rejected before checkPacket, which reads up
                    // to byte 5 for every packet.
                    if(received.length<7){
                        closeConnection();
                        listener.showMessage("TF\u4ea4\u6613\u5904\u7406\u5931\u8d25\uff1a\u5bc6\u7801\u952e\u76d8\u8fd4\u56de\u5305\u957f\u5ea6\u9519,\u5c0f\u4e8e7\uff01");
                        listener.setRunning(false);
						return;
                    }
                    // checkPacket has already reported its failure to the listener, so only the
                    // connection is closed here.
                    boolean isChecked = checkPacket(received);
                    if(!isChecked)
                    {
                    	closeConnection();
                    	return;
                    }
                    // Only a reply whose type byte decodes to "1" is parsed, and the fixed-width
                    // record is handed to the listener through showMessage.
                    if("1".equals(ByteTransform.decode(new byte[]{received[5]}))&&isChecked){
                        String result = parseResponse(received);
                        try {
                        	// The one-second pause comes before the result is shown; an
                        	// interruption just cuts it short.
                        	Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }

                        listener.showMessage(result);
                        listener.setRunning(false);
						return;
                    }

					if(debugEnabled)
					{
						LogWriter.writeVposLog("RECEIVE FROM LIP293 ", "\u4ea4\u6613\u5904\u7406\u5931\u8d25\uff0c\u5bc6\u7801\u952e\u76d8\u8fd4\u56de\u5305\u7c7b\u578b\u9519!");
					}

					// Any other reply type is reported as a type error.
					listener.showMessage("TF\u4ea4\u6613\u5904\u7406\u5931\u8d25\uff0c\u5bc6\u7801\u952e\u76d8\u8fd4\u56de\u5305\u7c7b\u578b\u9519!");
					listener.setRunning(false);
            	}catch(Exception ex){
					if(debugEnabled)
					{
						LogWriter.writeVposLog("RECEIVE FROM LIP293 ", "\u4ea4\u6613\u5904\u7406\u5931\u8d25\uff1a"+ex.getMessage());
					}

					listener.showMessage("TF\u4ea4\u6613\u5904\u7406\u5931\u8d25\uff1a"+ex.getMessage());
					listener.setRunning(false);
            	} finally {
                	// Runs after every return above, so the connection is closed whenever the
                	// worker ends.
                	closeConnection();
                }
            }
        }
	}

    /**
     * 调用读线程读密码键盘返回的数据
     *
     */
    public class PinPadReader extends Thread{
        @Override
        public void run() {
            // Thread.run with no Runnable does nothing, so only the code below has effect.
            super.run();
            // Cleared first so a failure from an earlier transaction is not seen by the current
            // worker.
            reason = "";
            try {
                if(workerThread==null)
                	return;
                if(workerThread!=null){
                    workerThread.received = null;
                    // Blocks until the connection returns a reply or throws; the buffer is filled
                    // before running is cleared, so polling ends only after the exchange has
                    // returned.
                    workerThread.received = connection.sendAndReceive(request);
                    workerThread.running = false;
                }
            }catch(Exception ex){
                // Any failure, a missing connection included, is recorded in reason and still ends
                // the worker's polling.
                reason = ex.getMessage();
                workerThread.running = false;
            }
        }
    }

}
