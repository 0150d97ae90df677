/*
 * Builds the printable text of a payment receipt from two inputs: print settings and merchant
 * fields from transDTO, and the transaction result from data. buildReceipts chooses a branch by
 * print count and writes each copy line by line into its own StringBuffer. Each copy calls
 * formatDate and formatTime for its timestamp, turns amount strings into hundredths with
 * BigDecimal, and reads promotion entries from a Gson JsonArray. Print types 5 and 6 switch each
 * copy to a wider layout with ruled lines. Other types get a narrower layout that ends with a
 * confirmation sentence and footer bytes decoded from a hex string. The class keeps no state
 * between calls, so the returned list depends only on the arguments.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tallatix.vposzmc.trans.MIS_OUT_DATA;
import com.tallatix.vposzmc.util.TransDTO;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields. Every buffer is local to buildReceipts, so one instance can be reused and calls
 * do not affect each other.
 */
public class ReceiptBuilder {

	/**
	 * 把日期格式化成 yyyy-MM-dd
	 */
	public final String formatDate(String rawDate) {
		// Takes characters 0 to 3, 4 to 5 and 6 to 7 and joins them with hyphens, so "abcdefgh"
		// gives "abcd-ef-gh" and characters after the eighth are dropped. No digit check is made.
		// Fewer than eight characters throws StringIndexOutOfBoundsException and null throws
		// NullPointerException. Every copy prints the timestamp, so either exception stops the
		// whole build.
		return rawDate.substring(0, 4) + "-" + rawDate.substring(4, 6) + "-" + rawDate.substring(6, 8);
	}

	/**
	 * 把时间格式化成 hh:mm:ss
	 */
	public final String formatTime(String rawTime) {
		// Splits the first six characters into pairs joined by colons, so "123456" gives
		// "12:34:56". Input shorter than six characters throws StringIndexOutOfBoundsException.
		return rawTime.substring(0, 2) + ":" + rawTime.substring(2, 4) + ":" + rawTime.substring(4, 6);
	}

	/**
	 * 按打印联数构建小票文本，每一联一个字符串
	 */
	public List<String> buildReceipts(TransDTO transDTO, MIS_OUT_DATA data, String transType) throws UnsupportedEncodingException {
		// One string each for the merchant and cardholder copies, then one holding all bank
		// copies. A print count of zero or less matches no branch and returns an empty list.
		List<String> receipts = new ArrayList<String>();

		// The merchant copy is built in this buffer. Each branch captures it into the list with
		// toString, so anything appended to the buffer after that capture does not change the
		// returned strings.
		StringBuffer sbPrint = new StringBuffer();
		String payCode = data.getTrans_cardno();
		// The pay code is read once and shared by every copy. Whatever isNotEmpty rejects is
		// replaced by an empty string, so each later check sees the same value and no copy prints
		// a pay-code line for it.
		if (!StringUtils.isNotEmpty(payCode)) {
			payCode = "";
		}

		// The branch is chosen by exact print count. Each copy repeats the same field order in its
		// own block: one block here, two for count 2, and three for counts above 2. A layout
		// change has to be made in all six to keep the copies alike.
		if (transDTO.getPrintCount() == 1) {
			// Print types 5 and 6 select the wide layout: a right-padded title with no line above
			// it, equals signs after the merchant number, dashes before the amounts, and no
			// confirmation sentence or footer. Any other value, null included, gets the narrow
			// layout.
			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				sbPrint.append("                                     商户存根\n");
			} else {
				sbPrint.append("   中国工商银行\n");
				sbPrint.append("        商户存根\n");
			}

			sbPrint.append("商户名：" + transDTO.getMerchantName() + "\n");

			// Both layouts print getTradeMsg under the merchant-number label. Only types 5 and 6
			// follow it with the row of equals signs.
			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				sbPrint.append("商户号：" + transDTO.getTradeMsg() + "\n");
				sbPrint.append("==============================================\n");
			} else {
				sbPrint.append("商户号：" + transDTO.getTradeMsg() + "\n");
			}

			// transType is the method argument, printed as the transaction-type label. It is
			// separate from transDTO.getTransType(), which is printed further down under the
			// counter label.
			if (StringUtils.isNotEmpty(transType)) {
				// 交易类型
				sbPrint.append("交易类型：" + transType + "\n");
			}

			// Channel codes 91, 92, 93, 99 and 94 each map to a fixed label. Any other non-empty
			// code falls through to the generic QR label, and an empty code prints no channel
			// line. The same code later picks the pay-code label and how promotion entries are
			// read.
			if (StringUtils.isNotEmpty(data.getTrans_channle())) {
				// "交易渠道"
				if ("91".equals(data.getTrans_channle())) {
					sbPrint.append("交易渠道：微信\n");
				} else if ("92".equals(data.getTrans_channle())) {
					sbPrint.append("交易渠道：支付宝\n");
				} else if ("93".equals(data.getTrans_channle())) {
					sbPrint.append("交易渠道：银联二维码\n");
				} else if ("99".equals(data.getTrans_channle())) {
					sbPrint.append("交易渠道：工银二维码\n");
				} else if ("94".equals(data.getTrans_channle())) {
					sbPrint.append("交易渠道：数字人民币\n");
				} else {
					sbPrint.append("交易渠道：二维码\n");
				}
			}

			// Channel 94 prints the code under the wallet-ID label. Every other channel, an empty
			// one included, uses the pay-code label.
			if (StringUtils.isNotEmpty(payCode)) {
				if("94".equals(data.getTrans_channle())){
					sbPrint.append("钱包ID：" + payCode+"\n");
				}else{
					sbPrint.append("支付码：" + payCode + "\n");
				}
			}

			// The reference-number line is optional, but the timestamp after it is not. The
			// timestamp always calls formatDate and formatTime, so trans_date needs at least eight
			// characters and trans_time at least six.
			if (StringUtils.isNotEmpty(data.getTrans_referno())) {
				// "交易检索号"
				sbPrint.append("交易检索号：" + data.getTrans_referno() + "\n");
			}

			// "时  间："
			sbPrint.append("时  间：" + this.formatDate(data.getTrans_date()) + " " + this.formatTime(data.getTrans_time())
					+ "\n");

			// The cashier, receipt-number and counter lines each print only when their transDTO
			// value is non-empty, in this fixed order.
			if (StringUtils.isNotEmpty(transDTO.getCashier())) {
				// 收银员
				sbPrint.append("收银员：" + transDTO.getCashier() + "\n");
			}

			if (StringUtils.isNotEmpty(transDTO.getSettleStatus())) {
				// "小票号"
				sbPrint.append("小票号：" + transDTO.getSettleStatus() + "\n");
			}

			if (StringUtils.isNotEmpty(transDTO.getTransType())) {
				// "款台号"
				sbPrint.append("款台号：" + transDTO.getTransType() + "\n");
			}

			// In the wide layout this dashed line separates the header fields from the amounts.
			// The narrow layout runs straight on.
			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				sbPrint.append("----------------------------------------------\n");
			}

			// Amounts are treated as hundredths and divided by 100 before formatAmount gets them:
			// "12345" becomes 123.45 and "5" becomes 0.05. Dividing a BigDecimal by 100 always
			// terminates, so no rounding mode is needed. A non-numeric string throws
			// NumberFormatException from the BigDecimal constructor and ends the build.
			if (StringUtils.isNotEmpty(data.getTrans_amount())) {
				sbPrint.append("订单金额：(RMB)"
						+ StringUtils.formatAmount((new BigDecimal(data.getTrans_amount())).divide(new BigDecimal("100"))
								.toString(), 2) + "\n");
			}

			// The settled and discount amounts use the same hundredths conversion. Each of the
			// three amount lines is skipped on its own when its value is empty, so a copy may show
			// any subset of them.
			if (StringUtils.isNotEmpty(data.getTrans_settleamount())) {
				// 实扣金额
				sbPrint.append("实扣金额：(RMB)"
						+ StringUtils.formatAmount((new BigDecimal(data.getTrans_settleamount()))
								.divide(new BigDecimal("100")).toString(), 2) + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_discountamount())) {
				sbPrint.append("优惠金额：(RMB)"
						+ StringUtils.formatAmount((new BigDecimal(data.getTrans_discountamount()))
								.divide(new BigDecimal("100")).toString(), 2) + "\n");
			}

			// Both order numbers print on the line after their label rather than beside it.
			if (StringUtils.isNotEmpty(data.getTrans_orderno())) {
				// 交易订单号
				sbPrint.append("交易订单号：\n" + data.getTrans_orderno() + "\n");
			}
			if (StringUtils.isNotEmpty(data.getTrans_bankno())) {
				// 商户订单号
				sbPrint.append("商户订单号：\n" + data.getTrans_bankno() + "\n");
			}

			// Only channels 91 and 92 print anything from the promotion array. For other channels
			// the array is still walked but produces no lines. Every element must be a JSON
			// object, because Gson's getAsJsonObject throws IllegalStateException for anything
			// else.
			if (data.getPromotion_detail() != null) {
				// 优惠明细
				JsonArray array = data.getPromotion_detail();
				// For channel 92 the heading prints once, before the loop, even when the array is
				// empty. For channel 91 it prints inside the loop, once for each entry that has
				// goods_detail.
				if("92".equals(data.getTrans_channle())){
					sbPrint.append("---------------优惠商品如下---------------------" + "\n");
				}
				for (int i = 0; i < array.size(); i++) {
					JsonObject goods = array.get(i).getAsJsonObject();
					if ("91".equals(data.getTrans_channle())) {
						JsonArray goodsDetail = new JsonArray();
						// Looks for the key name in the entry's serialized JSON text before
						// fetching the member. getAsJsonArray then casts it, which throws if the
						// member is not an array.
						if (goods.toString().contains("goods_detail")) {
							sbPrint.append("---------------优惠商品如下---------------------" + "\n");
							goodsDetail = goods.getAsJsonArray("goods_detail");
							for (int n = 0; n < goodsDetail.size(); n++) {
								JsonObject goodsItem = goodsDetail.get(n).getAsJsonObject();
								// get returns a raw JsonElement and concatenation uses its JSON
								// form, so a string id prints with its double quotes and a numeric
								// id prints bare.
								sbPrint.append("商品编号:" + goodsItem.get("goods_id") + "\n");
								// discount_amount is parsed from the element's JSON text, so a
								// numeric value of 250 becomes 2.5 after the division and is then
								// passed to formatAmount with 2.
								sbPrint.append("优惠金额:" + StringUtils.formatAmount(new BigDecimal(String.valueOf(goodsItem.get("discount_amount"))).divide(new BigDecimal("100")).toString(), 2) + "\n");
							}
						}
					} else if ("92".equals(data.getTrans_channle())) {
						// For channel 92 each promotion entry holds goods_id and discount_amount
						// directly, with no nested list. Quoting and conversion work as in the
						// channel 91 branch.
						sbPrint.append("商品编号:" + goods.get("goods_id") + "\n");
						sbPrint.append("优惠金额:" + StringUtils.formatAmount(new BigDecimal(String.valueOf(goods.get("discount_amount"))).divide(new BigDecimal("100")).toString(), 2) + "\n");
					}
				}
			}

			if (StringUtils.isNotEmpty(transDTO.getOrderId())) {
				// "商户小票信息"
				String[] bill = transDTO.getOrderId().split("\\|");
				// getOrderId is split on literal pipes, escaped because split takes a regex, and
				// each piece gets its own line. "a|b|c" prints three lines. Trailing empty pieces
				// are dropped by split, so "a|b|" prints two.
				for (int i = 0; i < bill.length; i++) {
					sbPrint.append(bill[i] + "\n");
				}
			}

			// In the single-copy branch the reprint marker for transaction code 13 appears only in
			// the narrow layout. The multi-copy branches print it for both layouts, with more
			// leading spaces for types 5 and 6.
			if ("13".equals(transDTO.getTransCode())
					&& !("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType()))) {
				sbPrint.append("        *** 重 印 ***     \n");
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
			} else {
				sbPrint.append("\n");
				sbPrint.append("本人确认以上交易，同意将其记入本卡账户。\n");
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
			} else {
				// The narrow layout puts seven newlines and a form feed before the footer bytes.
				sbPrint.append("\n\n\n\n\n\n\n\f\n");
				// The byte count passed is half the hex string's length, so an eight-character
				// value asks for four bytes.
				byte[] footer = ByteTransform.hexToBytes(transDTO.getCutPaperHex().getBytes(), transDTO.getCutPaperHex().length() / 2);

				// new String(byte[]) decodes with the platform default charset before the bytes
				// are appended as text.
				sbPrint.append(new String(footer) + "\n");
			}

			// The count-1 result has just this one entry.
			receipts.add(sbPrint.toString());

		} else if (transDTO.getPrintCount() == 2) {
			/***************** 商户存根 **************************************/
			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				// Count 2 builds the same merchant copy as count 1. The only differences are that
				// the reprint marker is printed in both layouts and that the sentence and footer
				// sit in one block.
				sbPrint.append("                                     商户存根\n");
			} else {
				sbPrint.append("   中国工商银行\n");
				sbPrint.append("        商户存根\n");
			}

			sbPrint.append("商户名：" + transDTO.getMerchantName() + "\n");

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				sbPrint.append("商户号：" + transDTO.getTradeMsg() + "\n");
				sbPrint.append("==============================================\n");
			} else {
				sbPrint.append("商户号：" + transDTO.getTradeMsg() + "\n");
			}

			if (StringUtils.isNotEmpty(transType)) {
				// 交易类型
				sbPrint.append("交易类型：" + transType + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_channle())) {
				if ("91".equals(data.getTrans_channle())) {
					sbPrint.append("交易渠道：微信\n");
				} else if ("92".equals(data.getTrans_channle())) {
					sbPrint.append("交易渠道：支付宝\n");
				} else if ("93".equals(data.getTrans_channle())) {
					sbPrint.append("交易渠道：银联二维码\n");
				} else if ("99".equals(data.getTrans_channle())) {
					sbPrint.append("交易渠道：工银二维码\n");
				} else if ("94".equals(data.getTrans_channle())) {
					sbPrint.append("交易渠道：数字人民币\n");
				} else {
					sbPrint.append("交易渠道：二维码\n");
				}
			}

			if (StringUtils.isNotEmpty(payCode)) {
				if("94".equals(data.getTrans_channle())){
					sbPrint.append("钱包ID：" + payCode+"\n");
				}else{
					sbPrint.append("支付码：" + payCode + "\n");
				}
			}

			if (StringUtils.isNotEmpty(data.getTrans_referno())) {
				// "交易检索号"
				sbPrint.append("交易检索号：" + data.getTrans_referno() + "\n");
			}

			// "时  间："
			sbPrint.append("时  间：" + this.formatDate(data.getTrans_date()) + " " + this.formatTime(data.getTrans_time())
					+ "\n");

			if (StringUtils.isNotEmpty(transDTO.getCashier())) {
				// 收银员
				sbPrint.append("收银员：" + transDTO.getCashier() + "\n");
			}

			if (StringUtils.isNotEmpty(transDTO.getSettleStatus())) {
				// "小票号"
				sbPrint.append("小票号：" + transDTO.getSettleStatus() + "\n");
			}

			if (StringUtils.isNotEmpty(transDTO.getTransType())) {
				// "款台号"
				sbPrint.append("款台号：" + transDTO.getTransType() + "\n");
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				sbPrint.append("----------------------------------------------\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_amount())) {
				sbPrint.append("订单金额：(RMB)"
						+ StringUtils.formatAmount((new BigDecimal(data.getTrans_amount())).divide(new BigDecimal("100"))
								.toString(), 2) + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_settleamount())) {
				// 实扣金额
				sbPrint.append("实扣金额：(RMB)"
						+ StringUtils.formatAmount((new BigDecimal(data.getTrans_settleamount()))
								.divide(new BigDecimal("100")).toString(), 2) + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_discountamount())) {
				sbPrint.append("优惠金额：(RMB)"
						+ StringUtils.formatAmount((new BigDecimal(data.getTrans_discountamount()))
								.divide(new BigDecimal("100")).toString(), 2) + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_orderno())) {
				// 交易订单号
				sbPrint.append("交易订单号：\n" + data.getTrans_orderno() + "\n");
			}
			if (StringUtils.isNotEmpty(data.getTrans_bankno())) {
				// 商户订单号
				sbPrint.append("商户订单号：\n" + data.getTrans_bankno() + "\n");
			}

			if (data.getPromotion_detail() != null) {
				// 优惠明细
				JsonArray array = data.getPromotion_detail();
				if("92".equals(data.getTrans_channle())){
					sbPrint.append("---------------优惠商品如下---------------------" + "\n");
				}
				for (int i = 0; i < array.size(); i++) {
					JsonObject goods = array.get(i).getAsJsonObject();
					if ("91".equals(data.getTrans_channle())) {
						JsonArray goodsDetail = new JsonArray();
						if (goods.toString().contains("goods_detail")) {
							sbPrint.append("---------------优惠商品如下---------------------" + "\n");
							goodsDetail = goods.getAsJsonArray("goods_detail");
							for (int n = 0; n < goodsDetail.size(); n++) {
								JsonObject goodsItem = goodsDetail.get(n).getAsJsonObject();
								sbPrint.append("商品编号:" + goodsItem.get("goods_id") + "\n");
								sbPrint.append("优惠金额:" + StringUtils.formatAmount(new BigDecimal(String.valueOf(goodsItem.get("discount_amount"))).divide(new BigDecimal("100")).toString(), 2) + "\n");
							}
						}
					} else if ("92".equals(data.getTrans_channle())) {
						sbPrint.append("商品编号:" + goods.get("goods_id") + "\n");
						sbPrint.append("优惠金额:" + StringUtils.formatAmount(new BigDecimal(String.valueOf(goods.get("discount_amount"))).divide(new BigDecimal("100")).toString(), 2) + "\n");
					}
				}
			}

			if (StringUtils.isNotEmpty(transDTO.getOrderId())) {
				// "商户小票信息"
				String[] bill = transDTO.getOrderId().split("\\|");
				for (int i = 0; i < bill.length; i++) {
					sbPrint.append(bill[i] + "\n");
				}
			}

			// Here the reprint marker prints for every layout. Types 5 and 6 get only wider
			// padding.
			if ("13".equals(transDTO.getTransCode())) {
				if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
					sbPrint.append("                  *** 重 印 ***     \n");
				} else {
					sbPrint.append("        *** 重 印 ***     \n");
				}
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
			} else {
				sbPrint.append("\n");
				sbPrint.append("本人确认以上交易，同意将其记入本卡账户。\n");
				sbPrint.append("\n\n\n\n\n\n\n\f\n");
				byte[] footer = ByteTransform.hexToBytes(transDTO.getCutPaperHex().getBytes(), transDTO.getCutPaperHex().length() / 2);

				sbPrint.append(new String(footer) + "\n");
			}

			// The merchant copy is captured before the cardholder copy is built in a separate
			// buffer, so the two list entries are independent strings.
			receipts.add(sbPrint.toString());

			// The cardholder copy prints the same fields from the same inputs as the merchant
			// copy. Only the title text and its padding differ.
			StringBuffer cardholderCopy = new StringBuffer();

			/***************
			 * 持卡人存根，数据同商户联数据
			 *****************************/

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				cardholderCopy.append("                                   持卡人存根\n");
			} else {
				cardholderCopy.append("   中国工商银行\n");
				cardholderCopy.append("               持卡人存根\n");
			}

			cardholderCopy.append("商户名：" + transDTO.getMerchantName() + "\n");

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				cardholderCopy.append("商户号：" + transDTO.getTradeMsg() + "\n");
				cardholderCopy.append("==============================================\n");
			} else {
				cardholderCopy.append("商户号：" + transDTO.getTradeMsg() + "\n");
			}

			if (StringUtils.isNotEmpty(transType)) {
				// 交易类型
				cardholderCopy.append("交易类型：" + transType + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_channle())) {
				// "交易渠道"
				if ("91".equals(data.getTrans_channle())) {
					cardholderCopy.append("交易渠道：微信\n");
				} else if ("92".equals(data.getTrans_channle())) {
					cardholderCopy.append("交易渠道：支付宝\n");
				} else if ("93".equals(data.getTrans_channle())) {
					cardholderCopy.append("交易渠道：银联二维码\n");
				} else if ("99".equals(data.getTrans_channle())) {
					cardholderCopy.append("交易渠道：工银二维码\n");
				} else if ("94".equals(data.getTrans_channle())) {
					cardholderCopy.append("交易渠道：数字人民币\n");
				} else {
					cardholderCopy.append("交易渠道：二维码\n");
				}
			}

			// Same pay-code label rule as on the merchant copy: channel 94 uses the wallet-ID
			// label.
			if (StringUtils.isNotEmpty(payCode)) {
				if("94".equals(data.getTrans_channle())){
					cardholderCopy.append("钱包ID：" + payCode+"\n");
				}else{
					cardholderCopy.append("支付码：" + payCode + "\n");
				}
			}

			if (StringUtils.isNotEmpty(data.getTrans_referno())) {
				cardholderCopy.append("交易检索号：" + data.getTrans_referno() + "\n");
			}

			// "时  间："
			cardholderCopy.append("时  间：" + this.formatDate(data.getTrans_date()) + " "
					+ this.formatTime(data.getTrans_time()) + "\n");

			if (StringUtils.isNotEmpty(transDTO.getCashier())) {
				// 收银员
				cardholderCopy.append("收银员：" + transDTO.getCashier() + "\n");
			}

			if (StringUtils.isNotEmpty(transDTO.getSettleStatus())) {
				// "小票号"
				cardholderCopy.append("小票号：" + transDTO.getSettleStatus() + "\n");
			}

			if (StringUtils.isNotEmpty(transDTO.getTransType())) {
				// "款台号"
				cardholderCopy.append("款台号：" + transDTO.getTransType() + "\n");
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				cardholderCopy.append("----------------------------------------------\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_amount())) {
				cardholderCopy.append("订单金额：(RMB)"
						+ StringUtils.formatAmount((new BigDecimal(data.getTrans_amount()))
								.divide(new BigDecimal("100")).toString(), 2) + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_settleamount())) {
				// 实扣金额
				cardholderCopy.append("实扣金额：(RMB)"
						+ StringUtils.formatAmount((new BigDecimal(data.getTrans_settleamount()))
								.divide(new BigDecimal("100")).toString(), 2) + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_discountamount())) {
				cardholderCopy.append("优惠金额：(RMB)"
						+ StringUtils.formatAmount((new BigDecimal(data.getTrans_discountamount()))
								.divide(new BigDecimal("100")).toString(), 2) + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_orderno())) {
				// 交易订单号
				cardholderCopy.append("交易订单号：\n" + data.getTrans_orderno() + "\n");
			}
			if (StringUtils.isNotEmpty(data.getTrans_bankno())) {
				// 商户订单号
				cardholderCopy.append("商户订单号：\n" + data.getTrans_bankno() + "\n");
			}

			if (data.getPromotion_detail() != null) {
				// 优惠明细
				JsonArray array = data.getPromotion_detail();
				if("92".equals(data.getTrans_channle())){
					cardholderCopy.append("---------------优惠商品如下---------------------" + "\n");
				}
				for (int i = 0; i < array.size(); i++) {
					JsonObject goods = array.get(i).getAsJsonObject();
					if ("91".equals(data.getTrans_channle())) {
						JsonArray goodsDetail = new JsonArray();
						if (goods.toString().contains("goods_detail")) {
							cardholderCopy.append("---------------优惠商品如下---------------------" + "\n");
							goodsDetail = goods.getAsJsonArray("goods_detail");
							for (int n = 0; n < goodsDetail.size(); n++) {
								JsonObject goodsItem = goodsDetail.get(n).getAsJsonObject();
								cardholderCopy.append("商品编号:" + goodsItem.get("goods_id") + "\n");
								cardholderCopy.append("优惠金额:" + StringUtils.formatAmount(new BigDecimal(String.valueOf(goodsItem.get("discount_amount"))).divide(new BigDecimal("100")).toString(), 2) + "\n");
							}
						}
					} else if ("92".equals(data.getTrans_channle())) {
						cardholderCopy.append("商品编号:" + goods.get("goods_id") + "\n");
						cardholderCopy.append("优惠金额:" + StringUtils.formatAmount(new BigDecimal(String.valueOf(goods.get("discount_amount"))).divide(new BigDecimal("100")).toString(), 2) + "\n");
					}
				}
			}
			if (StringUtils.isNotEmpty(transDTO.getOrderId())) {
				// "商户小票信息"
				String[] bill = transDTO.getOrderId().split("\\|");
				for (int i = 0; i < bill.length; i++) {
					cardholderCopy.append(bill[i] + "\n");
				}
			}

			// The reprint rule matches the merchant copy of this branch, so both copies carry the
			// marker or neither does.
			if ("13".equals(transDTO.getTransCode())) {
				if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
					cardholderCopy.append("                  *** 重 印 ***     \n");
				} else {
					cardholderCopy.append("        *** 重 印 ***     \n");
				}
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
			} else {
				cardholderCopy.append("\n");
				cardholderCopy.append("本人确认以上交易，同意将其记入本卡账户。\n");
				cardholderCopy.append("\n\n\n\n\n\n\n\f\n");
				// Each copy decodes its own footer bytes from getCutPaperHex in the same way.
				byte[] footer = ByteTransform.hexToBytes(transDTO.getCutPaperHex().getBytes(), transDTO.getCutPaperHex().length() / 2);
				cardholderCopy.append(new String(footer) + "\n");
			}
			// For a count of 2 this is the second and last list entry.
			receipts.add(cardholderCopy.toString());
			// 追加到整体打印字串中
			sbPrint.append(cardholderCopy);
		} else if (transDTO.getPrintCount() > 2) {
			/***************
			 * 商户存根
			 *****************************/
			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				// Counts above 2 build the merchant and cardholder copies exactly as count 2 does,
				// then add the bank copies.
				sbPrint.append("                                     商户存根\n");
			} else {
				sbPrint.append("   中国工商银行\n");
				sbPrint.append("        商户存根\n");
			}

			sbPrint.append("商户名：" + transDTO.getMerchantName() + "\n");

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				sbPrint.append("商户号：" + transDTO.getTradeMsg() + "\n");
				sbPrint.append("==============================================\n");
			} else {
				sbPrint.append("商户号：" + transDTO.getTradeMsg() + "\n");
			}

			if (StringUtils.isNotEmpty(transType)) {
				// 交易类型
				sbPrint.append("交易类型：" + transType + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_channle())) {
				// "交易渠道"
				if ("91".equals(data.getTrans_channle())) {
					sbPrint.append("交易渠道：微信\n");
				} else if ("92".equals(data.getTrans_channle())) {
					sbPrint.append("交易渠道：支付宝\n");
				} else if ("93".equals(data.getTrans_channle())) {
					sbPrint.append("交易渠道：银联二维码\n");
				} else if ("99".equals(data.getTrans_channle())) {
					sbPrint.append("交易渠道：工银二维码\n");
				} else if ("94".equals(data.getTrans_channle())) {
					sbPrint.append("交易渠道：数字人民币\n");
				} else {
					sbPrint.append("交易渠道：二维码\n");
				}
			}

			if (StringUtils.isNotEmpty(payCode)) {
				if("94".equals(data.getTrans_channle())){
					sbPrint.append("钱包ID：" + payCode+"\n");
				}else{
					sbPrint.append("支付码：" + payCode + "\n");
				}
			}

			if (StringUtils.isNotEmpty(data.getTrans_referno())) {
				// "交易检索号"
				sbPrint.append("交易检索号：" + data.getTrans_referno() + "\n");
			}

			// "时  间："
			sbPrint.append("时  间：" + this.formatDate(data.getTrans_date()) + " " + this.formatTime(data.getTrans_time())
					+ "\n");

			if (StringUtils.isNotEmpty(transDTO.getCashier())) {
				// 收银员
				sbPrint.append("收银员：" + transDTO.getCashier() + "\n");
			}

			if (StringUtils.isNotEmpty(transDTO.getSettleStatus())) {
				// "小票号"
				sbPrint.append("小票号：" + transDTO.getSettleStatus() + "\n");
			}

			if (StringUtils.isNotEmpty(transDTO.getTransType())) {
				// "款台号"
				sbPrint.append("款台号：" + transDTO.getTransType() + "\n");
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				sbPrint.append("----------------------------------------------\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_amount())) {
				sbPrint.append("订单金额：(RMB)"
						+ StringUtils.formatAmount((new BigDecimal(data.getTrans_amount())).divide(new BigDecimal("100"))
								.toString(), 2) + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_settleamount())) {
				// 实扣金额
				sbPrint.append("实扣金额：(RMB)"
						+ StringUtils.formatAmount((new BigDecimal(data.getTrans_settleamount()))
								.divide(new BigDecimal("100")).toString(), 2) + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_discountamount())) {
				sbPrint.append("优惠金额：(RMB)"
						+ StringUtils.formatAmount((new BigDecimal(data.getTrans_discountamount()))
								.divide(new BigDecimal("100")).toString(), 2) + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_orderno())) {
				// 交易订单号
				sbPrint.append("交易订单号：\n" + data.getTrans_orderno() + "\n");
			}
			if (StringUtils.isNotEmpty(data.getTrans_bankno())) {
				// 商户订单号
				sbPrint.append("商户订单号：\n" + data.getTrans_bankno() + "\n");
			}

			if (data.getPromotion_detail() != null) {
				// 优惠明细
				JsonArray array = data.getPromotion_detail();
				if("92".equals(data.getTrans_channle())){
					sbPrint.append("---------------优惠商品如下---------------------" + "\n");
				}
				for (int i = 0; i < array.size(); i++) {
					JsonObject goods = array.get(i).getAsJsonObject();
					if ("91".equals(data.getTrans_channle())) {
						JsonArray goodsDetail = new JsonArray();
						if (goods.toString().contains("goods_detail")) {
							sbPrint.append("---------------优惠商品如下---------------------" + "\n");
							goodsDetail = goods.getAsJsonArray("goods_detail");
							for (int n = 0; n < goodsDetail.size(); n++) {
								JsonObject goodsItem = goodsDetail.get(n).getAsJsonObject();
								sbPrint.append("商品编号:" + goodsItem.get("goods_id") + "\n");
								sbPrint.append("优惠金额:" + StringUtils.formatAmount(new BigDecimal(String.valueOf(goodsItem.get("discount_amount"))).divide(new BigDecimal("100")).toString(), 2) + "\n");
							}
						}
					} else if ("92".equals(data.getTrans_channle())) {
						sbPrint.append("商品编号:" + goods.get("goods_id") + "\n");
						sbPrint.append("优惠金额:" + StringUtils.formatAmount(new BigDecimal(String.valueOf(goods.get("discount_amount"))).divide(new BigDecimal("100")).toString(), 2) + "\n");
					}
				}
			}
			if (StringUtils.isNotEmpty(transDTO.getOrderId())) {
				// "商户小票信息"
				String[] bill = transDTO.getOrderId().split("\\|");
				for (int i = 0; i < bill.length; i++) {
					sbPrint.append(bill[i] + "\n");
				}
			}

			if ("13".equals(transDTO.getTransCode())) {
				if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
					sbPrint.append("                  *** 重 印 ***     \n");
				} else {
					sbPrint.append("        *** 重 印 ***     \n");
				}
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
			} else {
				sbPrint.append("\n");
				sbPrint.append("本人确认以上交易，同意将其记入本卡账户。\n");
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
			} else {
				sbPrint.append("\n\n\n\n\n\n\n\f\n");
				byte[] footer = ByteTransform.hexToBytes(transDTO.getCutPaperHex().getBytes(), transDTO.getCutPaperHex().length() / 2);

				sbPrint.append(new String(footer) + "\n");
			}

			// The merchant copy is the first list entry for counts above 2 as well.
			receipts.add(sbPrint.toString());

			StringBuffer cardholderCopy = new StringBuffer();
			// 持卡人存根
			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				cardholderCopy.append("                                   持卡人存根\n");
			} else {
				cardholderCopy.append("   中国工商银行\n");
				cardholderCopy.append("               持卡人存根\n");
			}

			cardholderCopy.append("商户名：" + transDTO.getMerchantName() + "\n");

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				cardholderCopy.append("商户号：" + transDTO.getTradeMsg() + "\n");
				cardholderCopy.append("==============================================\n");
			} else {
				cardholderCopy.append("商户号：" + transDTO.getTradeMsg() + "\n");
			}

			if (StringUtils.isNotEmpty(transType)) {
				// 交易类型
				cardholderCopy.append("交易类型：" + transType + "\n");
			}

			// Channel labels here must be kept in step with the merchant copy's list, since each
			// block holds its own copy of the mapping.
			if (StringUtils.isNotEmpty(data.getTrans_channle())) {
				// "交易渠道"
				if ("91".equals(data.getTrans_channle())) {
					cardholderCopy.append("交易渠道：微信\n");
				} else if ("92".equals(data.getTrans_channle())) {
					cardholderCopy.append("交易渠道：支付宝\n");
				} else if ("93".equals(data.getTrans_channle())) {
					cardholderCopy.append("交易渠道：银联二维码\n");
				} else if ("99".equals(data.getTrans_channle())) {
					cardholderCopy.append("交易渠道：工银二维码\n");
				} else if ("94".equals(data.getTrans_channle())) {
					cardholderCopy.append("交易渠道：数字人民币\n");
				} else {
					cardholderCopy.append("交易渠道：二维码\n");
				}
			}

			if (StringUtils.isNotEmpty(payCode)) {
				if("94".equals(data.getTrans_channle())){
					cardholderCopy.append("钱包ID：" + payCode+"\n");
				}else{
					cardholderCopy.append("支付码：" + payCode + "\n");
				}
			}

			if (StringUtils.isNotEmpty(data.getTrans_referno())) {
				cardholderCopy.append("交易检索号：" + data.getTrans_referno() + "\n");
			}

			// "时  间："
			cardholderCopy.append("时  间：" + this.formatDate(data.getTrans_date()) + " "
					+ this.formatTime(data.getTrans_time()) + "\n");

			if (StringUtils.isNotEmpty(transDTO.getCashier())) {
				// 收银员
				cardholderCopy.append("收银员：" + transDTO.getCashier() + "\n");
			}

			if (StringUtils.isNotEmpty(transDTO.getSettleStatus())) {
				// "小票号"
				cardholderCopy.append("小票号：" + transDTO.getSettleStatus() + "\n");
			}

			if (StringUtils.isNotEmpty(transDTO.getTransType())) {
				// "款台号"
				cardholderCopy.append("款台号：" + transDTO.getTransType() + "\n");
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				cardholderCopy.append("----------------------------------------------\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_amount())) {
				cardholderCopy.append("订单金额：(RMB)"
						+ StringUtils.formatAmount((new BigDecimal(data.getTrans_amount()))
								.divide(new BigDecimal("100")).toString(), 2) + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_settleamount())) {
				// 实扣金额
				cardholderCopy.append("实扣金额：(RMB)"
						+ StringUtils.formatAmount((new BigDecimal(data.getTrans_settleamount()))
								.divide(new BigDecimal("100")).toString(), 2) + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_discountamount())) {
				cardholderCopy.append("优惠金额：(RMB)"
						+ StringUtils.formatAmount((new BigDecimal(data.getTrans_discountamount()))
								.divide(new BigDecimal("100")).toString(), 2) + "\n");
			}

			if (StringUtils.isNotEmpty(data.getTrans_orderno())) {
				// 交易订单号
				cardholderCopy.append("交易订单号：\n" + data.getTrans_orderno() + "\n");
			}
			if (StringUtils.isNotEmpty(data.getTrans_bankno())) {
				// 商户订单号
				cardholderCopy.append("商户订单号：\n" + data.getTrans_bankno() + "\n");
			}

			// Promotion handling repeats the merchant copy's rules, including the different
			// heading placement for channels 91 and 92.
			if (data.getPromotion_detail() != null) {
				// 优惠明细
				JsonArray array = data.getPromotion_detail();

				if("92".equals(data.getTrans_channle())){
					cardholderCopy.append("---------------优惠商品如下---------------------" + "\n");
				}

				for (int i = 0; i < array.size(); i++) {
					JsonObject goods = array.get(i).getAsJsonObject();
					if ("91".equals(data.getTrans_channle())) {
						JsonArray goodsDetail = new JsonArray();
						if (goods.toString().contains("goods_detail")) {
							cardholderCopy.append("---------------优惠商品如下---------------------" + "\n");
							goodsDetail = goods.getAsJsonArray("goods_detail");
							for (int n = 0; n < goodsDetail.size(); n++) {
								JsonObject goodsItem = goodsDetail.get(n).getAsJsonObject();
								cardholderCopy.append("商品编号:" + goodsItem.get("goods_id") + "\n");
								cardholderCopy.append("优惠金额:" + StringUtils.formatAmount(new BigDecimal(String.valueOf(goodsItem.get("discount_amount"))).divide(new BigDecimal("100")).toString(), 2) + "\n");
							}
						}
					} else if ("92".equals(data.getTrans_channle())) {
						cardholderCopy.append("商品编号:" + goods.get("goods_id") + "\n");
						cardholderCopy.append("优惠金额:" + StringUtils.formatAmount(new BigDecimal(String.valueOf(goods.get("discount_amount"))).divide(new BigDecimal("100")).toString(), 2) + "\n");
					}
				}
			}
			if (StringUtils.isNotEmpty(transDTO.getOrderId())) {
				// "商户小票信息"
				String[] bill = transDTO.getOrderId().split("\\|");
				for (int i = 0; i < bill.length; i++) {
					cardholderCopy.append(bill[i] + "\n");
				}
			}

			if ("13".equals(transDTO.getTransCode())) {
				if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
					cardholderCopy.append("                  *** 重 印 ***     \n");
				} else {
					cardholderCopy.append("        *** 重 印 ***     \n");
				}
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
			} else {
				cardholderCopy.append("\n");
				cardholderCopy.append("本人确认以上交易，同意将其记入本卡账户。\n");
			}

			if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
			} else {
				cardholderCopy.append("\n\n\n\n\n\n\n\f\n");
				byte[] footer = ByteTransform.hexToBytes(transDTO.getCutPaperHex().getBytes(), transDTO.getCutPaperHex().length() / 2);
				cardholderCopy.append(new String(footer) + "\n");
			}
			// 持卡人存根加入到列表中
			receipts.add(cardholderCopy.toString());
			// 持卡人存根追加到整体打印字串中
			sbPrint.append(cardholderCopy);

			// All bank copies go into this one buffer, separated by the page break below, and
			// are added to the list once after the loop.
			StringBuffer bankCopies = new StringBuffer();
			// 第三联起打印银行存根
			for (int i = 2; i < transDTO.getPrintCount(); i++) {

				// 将每一联加入分隔符
				if (i > 2) {
					// With a print count of 4 the loop runs for i = 2 and 3, giving two bank
					// copies with one separator between them. A count of 3 gives one copy and no
					// separator.
					bankCopies.append("\n\n\f\n\n");
				}

				// Bank copies always use the narrow header lines, whatever the print type. The
				// equals and dashed lines below still follow types 5 and 6.
				bankCopies.append("   中国工商银行\n");
				bankCopies.append("               银行存根\n");

				bankCopies.append("商户名：" + transDTO.getMerchantName() + "\n");

				if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
					bankCopies.append("商户号：" + transDTO.getTradeMsg() + "\n");
					bankCopies.append("==============================================\n");
				} else {
					bankCopies.append("商户号：" + transDTO.getTradeMsg() + "\n");
				}

				if (StringUtils.isNotEmpty(transType)) {
					// 交易类型
					bankCopies.append("交易类型：" + transType + "\n");
				}

				// Same channel mapping as the other copies, repeated for each bank copy.
				if (StringUtils.isNotEmpty(data.getTrans_channle())) {
					// "交易渠道"
					if ("91".equals(data.getTrans_channle())) {
						bankCopies.append("交易渠道：微信\n");
					} else if ("92".equals(data.getTrans_channle())) {
						bankCopies.append("交易渠道：支付宝\n");
					} else if ("93".equals(data.getTrans_channle())) {
						bankCopies.append("交易渠道：银联二维码\n");
					} else if ("99".equals(data.getTrans_channle())) {
						bankCopies.append("交易渠道：工银二维码\n");
					} else if ("94".equals(data.getTrans_channle())) {
						bankCopies.append("交易渠道：数字人民币\n");
					} else {
						bankCopies.append("交易渠道：二维码\n");
					}
				}

				if (StringUtils.isNotEmpty(payCode)) {
					if("94".equals(data.getTrans_channle())){
						bankCopies.append("钱包ID：" + payCode+"\n");
					}else{
						bankCopies.append("支付码：" + payCode + "\n");
					}
				}

				if (StringUtils.isNotEmpty(data.getTrans_referno())) {
					// "交易检索号"
					bankCopies.append("交易检索号：" + data.getTrans_referno() + "\n");
				}

				// "时  间："
				bankCopies.append("时  间：" + this.formatDate(data.getTrans_date()) + " "
						+ this.formatTime(data.getTrans_time()) + "\n");

				if (StringUtils.isNotEmpty(transDTO.getCashier())) {
					// 收银员
					bankCopies.append("收银员：" + transDTO.getCashier() + "\n");
				}

				if (StringUtils.isNotEmpty(transDTO.getSettleStatus())) {
					// "小票号"
					bankCopies.append("小票号：" + transDTO.getSettleStatus() + "\n");
				}

				if (StringUtils.isNotEmpty(transDTO.getTransType())) {
					// "款台号"
					bankCopies.append("款台号：" + transDTO.getTransType() + "\n");
				}

				if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
					bankCopies.append("----------------------------------------------\n");
				}

				// Same hundredths conversion as the other copies. Each bank copy re-parses the
				// amount strings.
				if (StringUtils.isNotEmpty(data.getTrans_amount())) {
					bankCopies.append("订单金额：(RMB)"
							+ StringUtils.formatAmount(
									(new BigDecimal(data.getTrans_amount())).divide(new BigDecimal("100")).toString(),
									2) + "\n");
				}

				if (StringUtils.isNotEmpty(data.getTrans_settleamount())) {
					// 实扣金额
					bankCopies.append(
							"实扣金额：(RMB)" + StringUtils
									.formatAmount((new BigDecimal(data.getTrans_settleamount()))
											.divide(new BigDecimal("100")).toString(), 2)
									+ "\n");
				}

				if (StringUtils.isNotEmpty(data.getTrans_discountamount())) {
					bankCopies.append(
							"优惠金额：(RMB)" + StringUtils
									.formatAmount((new BigDecimal(data.getTrans_discountamount()))
											.divide(new BigDecimal("100")).toString(), 2)
									+ "\n");
				}

				if (StringUtils.isNotEmpty(data.getTrans_orderno())) {
					// 交易订单号
					bankCopies.append("交易订单号：\n" + data.getTrans_orderno() + "\n");
				}
				if (StringUtils.isNotEmpty(data.getTrans_bankno())) {
					// 商户订单号
					bankCopies.append("商户订单号：\n" + data.getTrans_bankno() + "\n");
				}

				// The promotion array is read again from data for each bank copy, so every bank
				// copy lists the same details.
				if (data.getPromotion_detail() != null) {
					// 优惠明细
					JsonArray array = data.getPromotion_detail();

					if("92".equals(data.getTrans_channle())){
						bankCopies.append("---------------优惠商品如下---------------------" + "\n");
					}

					for (int j = 0; j < array.size(); j++) {
						JsonObject goods = array.get(j).getAsJsonObject();
						if ("91".equals(data.getTrans_channle())) {
							JsonArray goodsDetail = new JsonArray();
							if (goods.toString().contains("goods_detail")) {
								bankCopies.append("---------------优惠商品如下---------------------" + "\n");
								goodsDetail = goods.getAsJsonArray("goods_detail");
								for (int n = 0; n < goodsDetail.size(); n++) {
									JsonObject goodsItem = goodsDetail.get(n).getAsJsonObject();
									bankCopies.append("商品编号:" + goodsItem.get("goods_id") + "\n");
									bankCopies.append("优惠金额:" + StringUtils.formatAmount(new BigDecimal(String.valueOf(goodsItem.get("discount_amount"))).divide(new BigDecimal("100")).toString(), 2) + "\n");
								}
							}
						} else if ("92".equals(data.getTrans_channle())) {
							bankCopies.append("商品编号:" + goods.get("goods_id") + "\n");
							bankCopies.append("优惠金额:" + StringUtils.formatAmount(new BigDecimal(String.valueOf(goods.get("discount_amount"))).divide(new BigDecimal("100")).toString(), 2) + "\n");
						}
					}
				}
				// Uses the same pipe split as the other copies. The loop index is m because i and
				// j are already taken by the enclosing loops.
				if (StringUtils.isNotEmpty(transDTO.getOrderId())) {
					// "商户小票信息"
					String[] bill = transDTO.getOrderId().split("\\|");
					for (int m = 0; m < bill.length; m++) {
						bankCopies.append(bill[m] + "\n");
					}
				}

				if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				}

				// Unlike the other copies, bank copies never print the reprint marker. For types 5
				// and 6 they also end with no sentence or footer, so consecutive bank copies are
				// divided only by the separator.
				if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				} else {
					bankCopies.append("\n");
					bankCopies.append("本人确认以上交易，同意将其记入本卡账户。\n");
				}

				if ("5".equals(transDTO.getPrintType()) || "6".equals(transDTO.getPrintType())) {
				} else {
					bankCopies.append("\n\n\n\n\n\n\n\f\n");
					// Each bank copy gets its own footer, decoded the same way as on the other
					// copies.
					byte[] footer = ByteTransform.hexToBytes(transDTO.getCutPaperHex().getBytes(), transDTO.getCutPaperHex().length() / 2);

					bankCopies.append(new String(footer) + "\n");
				}

			}
			// All bank copies go in as one string, so for any count above 2 the list has three
			// entries however many bank copies were built.
			receipts.add(bankCopies.toString());
			// 追加到整体打印字串中
			sbPrint.append(bankCopies);

		}

		// The list is always ordered merchant, cardholder, bank, so whenever it is non-empty index
		// 0 is the merchant copy.
		return receipts;
	}

}
