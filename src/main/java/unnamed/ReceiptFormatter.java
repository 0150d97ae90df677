/*
 * Turns a POS transaction message into printable slip text. The message is read as text in which
 * each field starts with "|" followed by a three-character tag. buildReceipts reads the fields
 * through getField, getTradeName, parseDetails, formatDate and formatTime, and chooses a layout
 * from the print count, print type and transaction type. It returns one string per slip: the
 * merchant stub, then the cardholder stub for two or more copies, then, for more than two, one
 * string holding every bank stub. buildSettlementSlip pulls header fields with extractField and
 * appends the totals that buildTradeSummary reads from JSON in field 990. The class keeps no
 * fields, so its methods can be called in any order.
 */
package unnamed;

import com.tallatix.vposzmc.util.TransDTO;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state. Every method works only from its arguments, the TransDTO getters and
 * static helpers.
 */
public class ReceiptFormatter {

    // ========================
    // Utility Functions
    // ========================

    public final String formatDate(String s) {
        // Inserts dashes after the fourth and sixth characters, so "12345678" becomes
        // "1234-56-78". Characters past the eighth are dropped. A string shorter than eight
        // characters makes substring throw StringIndexOutOfBoundsException, so callers must pass a
        // full eight-character value.
        return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8);
    }

    public final String formatTime(String s) {
        // Inserts colons after the second and fourth characters, so "123456" becomes "12:34:56"
        // and anything after the sixth character is dropped. A string shorter than six characters
        // makes substring throw StringIndexOutOfBoundsException.
        return s.substring(0, 2) + ":" + s.substring(2, 4) + ":" + s.substring(4, 6);
    }

    // Value between "|" + tag (three characters) and the next '|'
    public String getField(byte[] msg, String tag) {
        // The whole message is decoded again on every call, so each of the many getField calls in
        // buildReceipts rescans msg from the start. Only the first occurrence of "|" plus the tag
        // is used.
        String data = ByteTransform.decode(msg);
        if (data.indexOf("|" + tag) != -1) {
            // The offset 4 skips the bar and the three tag characters. For example, in
            // "|001AB|002XY|" the tag "002" is found at index 6, so the text taken starts at index
            // 10 with "XY|".
            String tmp = data.substring(data.indexOf("|" + tag) + 4);
            // The value runs up to the next bar, so a field must be followed by another "|". If
            // the tagged field is the last thing in the message with no closing bar, indexOf
            // returns -1 and substring throws. Two adjacent bars give an empty value.
            tmp = tmp.substring(0, tmp.indexOf("|"));
            return tmp;
        }
        // A missing tag yields the empty string rather than null, which is why callers test the
        // result with isNotEmpty instead of a null check.
        return "";
    }

    public byte[] extractField(byte[] data, byte[] marker) {
        // Hands the marker and its full byte length to ByteTransform.extract and returns that
        // result unchanged. buildSettlementSlip passes markers built as "|" plus a tag in GBK
        // bytes, and it treats a null or empty result as "field absent".
        byte[] tmp = ByteTransform.extract(data, marker, marker.length);
        return tmp;
    }

    // ========================
    // Main Receipt Builder
    // ========================

    public List<String> buildReceipts(byte[] msg, TransDTO trans) throws UnsupportedEncodingException {

        // The copy count selects the branch. Exactly 1 gives one merchant stub, exactly 2 gives a
        // merchant stub and a cardholder stub, and more than 2 gives those two plus one string
        // holding every bank stub. Zero or a negative count matches no branch, and an empty list
        // is returned.
        int copies = trans.getPrintCount();
        List<String> result = new ArrayList<>();
        // Collects the merchant stub. In every branch its text is added to result before the
        // cardholder text is built, so the first list entry is always the merchant slip.
        StringBuffer print = new StringBuffer();

        // The card or wallet number comes from the TAG_CARD_OR_WALLET_NO field. When that field is missing
        // or empty, the TAG_CARD_NO field is used instead, and the same value is printed on every
        // copy.
        String cardNo = getField(msg, TransDTO.TAG_CARD_OR_WALLET_NO);

        if (!StringUtils.isNotEmpty(cardNo)) {
            cardNo = getField(msg, TransDTO.TAG_CARD_NO);
        }

        // Single-copy branch: only the merchant stub is produced. Print types "5" and "6" use the
        // layout with 46-character rule lines. Every other print type gets the bank heading,
        // separate merchant-number and terminal-number lines, a signature area and the cut-paper
        // footer.
        if (copies == 1) {

            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {
                print.append("                  商户存根\n");
            } else {
                print.append("   中国工商银行\n");
                print.append("        商户存根\n");
            }

            print.append("商户名：" + (getField(msg, TransDTO.TAG_MERCHANT_NAME) == null ? trans.getMerchantName() : getField(msg, TransDTO.TAG_MERCHANT_NAME)) + "\n");

            // In the "5"/"6" layout the merchant number and terminal number share one line, and a
            // rule of equals signs closes the header.
            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {
                print.append("商户号：" + getField(msg, TransDTO.TAG_MERCHANT_NO) + "  终端号：" + getField(msg, TransDTO.TAG_TERMINAL_NO) + "\n");
                print.append("==============================================\n");
            } else {
                print.append("商户号：" + getField(msg, TransDTO.TAG_MERCHANT_NO) + "\n");
                print.append("终端号：" + getField(msg, TransDTO.TAG_TERMINAL_NO) + "\n");
            }

            // The card-type line appears only when the trimmed TAG_CARD_TYPE field has text. A
            // blank field prints no card-type or channel line at all in this branch.
            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_TYPE).trim())) {

                // The card-type text is everything before the first "908" in the TAG_CARD_TYPE
                // field. It is then shortened bytewise in GBK before printing.
                String cardtype = getField(msg, TransDTO.TAG_CARD_TYPE).trim();
                byte[] tmp, originData;

                // Without a "908" in the field, the trimmed text is printed unchanged, with no
                // byte shortening.
                if (cardtype.contains("908")) {
                    cardtype = cardtype.split("908")[0];
                    // GBK is used because the shortening below works on bytes. In GBK a Chinese
                    // character takes two bytes, and its lead byte is above 128.
                    originData = cardtype.getBytes("GBK");

                    String len = originData.length + "";
                    // This reads the second byte, so only card-type text of at least two bytes is
                    // shortened; shorter text is kept as it is.
                    if (originData.length > 1 && originData[1] != 0) {
                        // The output holds two bytes fewer than the input. The "89" loop fills
                        // only the first n-3 slots, so its last slot stays a zero byte. new String
                        // keeps that zero byte as a U+0000 character, and the later trim() strips
                        // it because it is below a space.
                        tmp = new byte[originData.length - 2];
                        // j is the write position in tmp. l flips between 0 and 1 on each byte
                        // above 128, so l is 1 just after the first byte of a two-byte character
                        // and back to 0 after its second byte.
                        int j = 0, l = 0;
                        len = originData.length + "";
                        int length = originData.length - 3;

                        // Transaction type "89" keeps n-3 bytes of the card-type text. Every other
                        // type keeps n-2 bytes. In both loops only the last kept position gets the
                        // half-character check.
                        if ("89".equals(trans.getTransType())) {
                            for (int i = 0; i < length; i++) {
                                // At the last kept byte, a high byte that flips l to 1 would start
                                // a character whose second byte is being cut off, so a space is
                                // written instead. A byte that completes a pair (l back to 0), or
                                // any low byte, is copied as it is.
                                if (i == (originData.length - 1) - 3) {
                                    len = l + "";
                                    // For example, "银联卡" is six high bytes with n=6, and the loop
                                    // runs i=0..2. After i=0 and i=1, l is back to 0. At i=2, l
                                    // flips to 1, so a space is written. tmp is then the two bytes
                                    // of "银", a space and a zero byte, which prints as "银" after
                                    // trim.
                                    if ((originData[i] & 0xff) > 128) {
                                        l += 1;
                                        l = l % 2;
                                        if (l == 0) {
                                            tmp[j++] = originData[i];
                                        } else {
                                            tmp[j++] = ' ';
                                        }
                                    } else {
                                        tmp[j++] = originData[i];
                                    }
                                } else {
                                    tmp[j++] = originData[i];
                                    // Every byte before the last kept position is copied without a
                                    // check and only updates the parity in l.
                                    if ((originData[i] & 0xff) > 128) {
                                        l += 1;
                                        l = l % 2;
                                        len = l + "";
                                    }
                                }
                            }
                        } else {
                            // The non-"89" path fills all n-2 slots. For "银联卡" (n=6), positions 0
                            // to 2 are copied and position 3 completes a pair, giving "银联". For
                            // "A银B" (n=4), position 1 is a lone lead byte and becomes a space,
                            // giving "A ".
                            for (int i = 0; i < originData.length - 2; i++) {
                                if (i == (originData.length - 1) - 2) {
                                    len = l + "";
                                    if ((originData[i] & 0xff) > 128) {
                                        l += 1;
                                        l = l % 2;
                                        if (l == 0) {
                                            tmp[j++] = originData[i];
                                        } else {
                                            tmp[j++] = ' ';
                                        }
                                    } else {
                                        tmp[j++] = originData[i];
                                    }
                                } else {
                                    tmp[j++] = originData[i];
                                    if ((originData[i] & 0xff) > 128) {
                                        l += 1;
                                        l = l % 2;
                                        len = l + "";
                                    }
                                }
                            }
                        }

                        // The shortened bytes are decoded back with the same GBK charset. A space
                        // written in place of a lone lead byte therefore shows as an ordinary
                        // space.
                        cardtype = new String(tmp, "GBK");
                    }
                }

                // Transaction type "89" labels the text as a transaction channel. Other types
                // print it as the card type, with the first character removed through substring(1,
                // ...).
                if ("89".equals(trans.getTransType())) {
                    print.append("交易渠道：" + cardtype.trim() + "\n");
                } else {
                    // The end index is the trimmed length, applied to the untrimmed string. Text
                    // that is blank prints an empty card type.
                    print.append("卡类型：" + (cardtype.trim().isEmpty() ? "" : cardtype.substring(1, cardtype.trim().length()).trim()) + "\n");
                }
            }

            // These two values decide whether the account line is labelled as a wallet ID or as a
            // card number. errorCode is the whole trimmed TAG_CARD_TYPE field, not the shortened
            // card-type text built above.
            String reserved = getField(msg, TransDTO.TAG_RESERVED);
            String errorCode = getField(msg, TransDTO.TAG_CARD_TYPE).trim();

            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {

                // Wallet wording is used when TAG_RESERVED is exactly "5". It is also used when
                // TAG_RESERVED is a single space and the whole trimmed card-type field equals the
                // digital-renminbi text. Any other value, including an empty reserved field, uses
                // the card-number wording.
                if (("5".equals(reserved)) || (" ".equals(reserved) && errorCode.equals("数字人民币"))) {
                    // In the "5"/"6" layout a non-empty card sequence is printed with the account
                    // line in one append. Without a sequence, the account line appears only when
                    // cardNo is non-empty.
                    if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_SEQ))) {
                        print.append("钱包ID：" + cardNo + "\n" + "IC卡序号:" + getField(msg, TransDTO.TAG_CARD_SEQ) + "\n");
                    } else {
                        if (StringUtils.isNotEmpty(cardNo)) {
                            print.append("钱包ID：" + cardNo + "\n");
                        } else if (StringUtils.isNotEmpty(cardNo)) {
                            print.append("钱包ID：" + cardNo + "\n");
                        }
                    }
                } else {
                    if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_SEQ))) {
                        print.append("卡  号：" + cardNo + "\n" + "IC卡序号:" + getField(msg, TransDTO.TAG_CARD_SEQ) + "\n");
                    } else {
                        if (StringUtils.isNotEmpty(cardNo)) {
                            print.append("卡  号：" + cardNo + "\n");
                        } else if (StringUtils.isNotEmpty(cardNo)) {
                            print.append("卡  号：" + cardNo + "\n");
                        }
                    }
                }

            } else {

                // In the other layouts the account line is printed even when cardNo is empty. The
                // IC sequence line follows only when TAG_CARD_SEQ has a value.
                if (("5".equals(reserved)) || (" ".equals(reserved) && errorCode.equals("数字人民币"))) {
                    print.append("钱包ID：" + cardNo + "\n");
                    if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_SEQ))) {
                        print.append("IC卡序号:" + getField(msg, TransDTO.TAG_CARD_SEQ) + "\n");
                    }
                } else {
                    print.append("卡  号：" + cardNo + "\n");
                    if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_SEQ))) {
                        print.append("IC卡序号:" + getField(msg, TransDTO.TAG_CARD_SEQ) + "\n");
                    }
                }

            }

            // The expiry line needs a non-blank TAG_EXPIRY_DATE and a transaction type other than
            // "89". In the "5"/"6" layout it is joined in one append with the trade-name line that
            // follows.
            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {

                if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_EXPIRY_DATE).trim()) && !"89".equals(trans.getTransType())) {
                    // The trade name comes from getTradeName, which reads its own field pair
                    // rather than TAG_CARD_TYPE.
                    print.append("有效期：" + getField(msg, TransDTO.TAG_EXPIRY_DATE) + "\n" + "交  易：" + getTradeName(msg) + "\n");
                } else {
                    print.append("交  易：" + getTradeName(msg) + "\n");
                }

                print.append("批次号：" + getField(msg, TransDTO.TAG_BATCH_NO) + "\n" + "流水号：" + getField(msg, TransDTO.TAG_TRACE_NO) + "\n");
                print.append("检索号：" + getField(msg, TransDTO.TAG_REF_NO) + "\n" + "授权号：" + getField(msg, TransDTO.TAG_AUTH_CODE) + "\n");

            } else {

                if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_EXPIRY_DATE).trim()) && !"89".equals(trans.getTransType())) {
                    print.append("有效期：" + getField(msg, TransDTO.TAG_EXPIRY_DATE) + "\n");
                }

                print.append("交  易：" + getTradeName(msg) + "\n");
                print.append("批次号：" + getField(msg, TransDTO.TAG_BATCH_NO) + "\n");
                print.append("流水号：" + getField(msg, TransDTO.TAG_TRACE_NO) + "\n");
                print.append("检索号：" + getField(msg, TransDTO.TAG_REF_NO) + "\n");
                print.append("授权号：" + getField(msg, TransDTO.TAG_AUTH_CODE) + "\n");

            }

            // The date comes from the TAG_TRANS_DATE field and the time from the TAG_TRANS_TIME field.
            // They must hold at least 8 and 6 characters, or formatDate or formatTime throws.
            print.append("时  间：" + formatDate(getField(msg, TransDTO.TAG_TRANS_DATE)) + " " + formatTime(getField(msg, TransDTO.TAG_TRANS_TIME)) + "\n");

            // The cashier, order ID and device serial come from the TransDTO rather than the
            // message, and each line is skipped when its value is empty.
            if (StringUtils.isNotEmpty(trans.getCashier())) {
                print.append("收银员：" + trans.getCashier() + "\n");
            }

            if (StringUtils.isNotEmpty(trans.getOrderId())) {
                print.append("小票号：" + trans.getOrderId() + "\n");
            }

            if (StringUtils.isNotEmpty(trans.getDeviceSerial())) {
                print.append("款台号：" + trans.getDeviceSerial() + "\n");
            }

            // The "5"/"6" layout separates the reference block from the amount with a dash rule.
            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {
                print.append("----------------------------------------------\n");
            }

            // The TAG_AMOUNT field holds the amount in minor units, for example "12345" ->
            // 123.45. An empty field counts as "0", while a non-numeric value makes BigDecimal
            // throw NumberFormatException. Dividing by 100 always terminates, so no rounding mode
            // is needed.
            print.append("金  额：(RMB)" + StringUtils.formatAmount(new BigDecimal(StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_AMOUNT)) ? getField(msg, TransDTO.TAG_AMOUNT) : "0").divide(new BigDecimal("100")).toString(), 2) + "\n");

            // The detail lines are printed only when TAG_ORDER_NO has a value. parseDetails finds
            // its data through its own hex marker, not through TAG_ORDER_NO, and an empty list
            // adds nothing.
            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ORDER_NO))) {
                List<String> list = parseDetails(msg);
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        print.append(list.get(i) + "\n");
                    }
                }
            }

            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ECASH_BALANCE))) {
                print.append("电子现金可用余额:" + getField(msg, TransDTO.TAG_ECASH_BALANCE) + "\n");
            }

            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ICC_DATA))) {
                print.append("IC卡数据:" + getField(msg, TransDTO.TAG_ICC_DATA) + "\n");
            }

            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_REMARK))) {
                print.append("备注：" + getField(msg, TransDTO.TAG_REMARK));
            }

            // Transaction type "13" adds a reprint banner. Its indentation depends on the layout:
            // 18 leading spaces in the "5"/"6" layout and 8 in the others.
            if ("13".equals(trans.getTransType())) {
                if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {
                    print.append("                  *** 重 印 ***     \n");
                } else {
                    print.append("        *** 重 印 ***     \n");
                }
            }

            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {
                print.append("\n----------------------------------------------");
            }

            // Print types other than "5" and "6" finish with the signature prompt (skipped for
            // "89"), the cardholder confirmation, a paper feed and the cut-paper footer.
            if (!"5".equals(trans.getPrintType()) && !"6".equals(trans.getPrintType())) {

                if (!"89".equals(trans.getTransType())) {
                    print.append("\n");
                    print.append("持卡人签名：\n");
                    print.append("\n");
                }

                print.append("\n本人确认以上交易，同意将其记入本卡账户。\n");

                // Seven newlines and a form feed come before the footer bytes.
                print.append("\n\n\n\n\n\n\n\f\n");

                // The cut-paper hex text is turned into bytes with a count of half its length, so
                // 6 hex digits give 3 bytes. new String reads those bytes with the platform
                // default charset. getCutPaperHex must not be null here.
                byte[] footer = ByteTransform.hexToBytes(trans.getCutPaperHex().getBytes(), (trans.getCutPaperHex().length() / 2));
                print.append(new String(footer) + "\n");

            } else {

                if (!"89".equals(trans.getTransType())) {
                    print.append("\n");
                    print.append("持卡人签名：\n");
                    print.append("\n");
                }

                print.append("==============================================\n");
                print.append("    本人确认以上交易，同意将其记入本卡账户。\n");
            }

            // Every slip in the one- and two-copy branches ends with this newline and form-feed
            // sequence, after the footer where there is one.
            print.append("\n\n\f\n");
            result.add(print.toString());

        } else if (copies == 2) {

            // Two slips: the merchant copy first, then the cardholder copy built from scratch in
            // cardholderCopy with the same fields. Their order in the list is the print order.
            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {
                print.append("              商户存根\n");
            } else {
                print.append("   中国工商银行\n");
                print.append("        商户存根\n");
            }

            print.append("商户名：" + (getField(msg, TransDTO.TAG_MERCHANT_NAME) == null ? trans.getMerchantName() : getField(msg, TransDTO.TAG_MERCHANT_NAME)) + "\n");

            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {
                print.append("商户号：" + getField(msg, TransDTO.TAG_MERCHANT_NO) + "  终端号：" + getField(msg, TransDTO.TAG_TERMINAL_NO) + "\n");
                print.append("==============================================\n");
            } else {
                print.append("商户号：" + getField(msg, TransDTO.TAG_MERCHANT_NO) + "\n");
                print.append("终端号：" + getField(msg, TransDTO.TAG_TERMINAL_NO) + "\n");
            }

            // The same GBK shortening is written out four times: here, in the single-copy branch,
            // in the cardholder copy and in the branch for more than two copies. A change to it
            // must be repeated in each place to keep the slips consistent.
            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_TYPE).trim())) {

                String cardtype = getField(msg, TransDTO.TAG_CARD_TYPE).trim();
                byte[] tmp, originData;

                if (cardtype.contains("908")) {
                    cardtype = cardtype.split("908")[0];
                    originData = cardtype.getBytes("GBK");

                    String len = originData.length + "";

                    if (originData.length > 1 && originData[1] != 0) {
                        tmp = new byte[originData.length - 2];
                        int j = 0, l = 0;

                        len = originData.length + "";
                        int length = originData.length - 3;

                        if ("89".equals(trans.getTransType())) {
                            for (int i = 0; i < length; i++) {
                                if (i == (originData.length - 1) - 3) {
                                    len = l + "";
                                    if ((originData[i] & 0xff) > 128) {
                                        l += 1;
                                        l = l % 2;
                                        if (l == 0) {
                                            tmp[j++] = originData[i];
                                        } else {
                                            tmp[j++] = ' ';
                                        }
                                    } else {
                                        tmp[j++] = originData[i];
                                    }
                                } else {
                                    tmp[j++] = originData[i];
                                    if ((originData[i] & 0xff) > 128) {
                                        l += 1;
                                        l = l % 2;
                                        len = l + "";
                                    }
                                }
                            }
                        } else {
                            for (int i = 0; i < originData.length - 2; i++) {
                                if (i == (originData.length - 1) - 2) {
                                    len = l + "";
                                    if ((originData[i] & 0xff) > 128) {
                                        l += 1;
                                        l = l % 2;
                                        if (l == 0) {
                                            tmp[j++] = originData[i];
                                        } else {
                                            tmp[j++] = ' ';
                                        }
                                    } else {
                                        tmp[j++] = originData[i];
                                    }
                                } else {
                                    tmp[j++] = originData[i];
                                    if ((originData[i] & 0xff) > 128) {
                                        l += 1;
                                        l = l % 2;
                                        len = l + "";
                                    }
                                }
                            }
                        }

                        cardtype = new String(tmp, "GBK");
                    }
                }

                if ("89".equals(trans.getTransType())) {
                    print.append("交易渠道：" + cardtype.trim() + "\n");
                } else {
                    print.append("卡类型：" + (cardtype.trim().isEmpty() ? "" : cardtype.substring(1, cardtype.trim().length()).trim()) + "\n");
                }
            }

            // The wallet-versus-card decision here follows the same rule as the single-copy
            // branch, again testing the whole trimmed card-type field.
            String reserved = getField(msg, TransDTO.TAG_RESERVED);
            String errorCode = getField(msg, TransDTO.TAG_CARD_TYPE).trim();

            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {

                if (("5".equals(reserved)) || (" ".equals(reserved) && errorCode.equals("数字人民币"))) {
                    if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_SEQ))) {
                        print.append("钱包ID：" + cardNo + "\n" + "IC卡序号:" + getField(msg, TransDTO.TAG_CARD_SEQ) + "\n");
                    } else {
                        if (StringUtils.isNotEmpty(cardNo)) {
                            print.append("钱包ID：" + cardNo + "\n");
                        } else if (StringUtils.isNotEmpty(cardNo)) {
                            print.append("钱包ID：" + cardNo + "\n");
                        }
                    }
                } else {
                    if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_SEQ))) {
                        print.append("卡  号：" + cardNo + "\n" + "IC卡序号:" + getField(msg, TransDTO.TAG_CARD_SEQ) + "\n");
                    } else {
                        if (StringUtils.isNotEmpty(cardNo)) {
                            print.append("卡  号：" + cardNo + "\n");
                        } else if (StringUtils.isNotEmpty(cardNo)) {
                            print.append("卡  号：" + cardNo + "\n");
                        }
                    }
                }

            } else {

                if (("5".equals(reserved)) || (" ".equals(reserved) && errorCode.equals("数字人民币"))) {
                    print.append("钱包ID：" + cardNo + "\n");
                    if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_SEQ))) {
                        print.append("IC卡序号:" + getField(msg, TransDTO.TAG_CARD_SEQ) + "\n");
                    }
                } else {
                    print.append("卡  号：" + cardNo + "\n");
                    if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_SEQ))) {
                        print.append("IC卡序号:" + getField(msg, TransDTO.TAG_CARD_SEQ) + "\n");
                    }
                }

            }

            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {

                if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_EXPIRY_DATE).trim()) && !"89".equals(trans.getTransType())) {
                    print.append("有效期：" + getField(msg, TransDTO.TAG_EXPIRY_DATE) + "\n" + "交  易：" + getTradeName(msg) + "\n");
                } else {
                    print.append("交  易：" + getTradeName(msg) + "\n");
                }

                print.append("批次号：" + getField(msg, TransDTO.TAG_BATCH_NO) + "\n" + "流水号：" + getField(msg, TransDTO.TAG_TRACE_NO) + "\n");
                print.append("检索号：" + getField(msg, TransDTO.TAG_REF_NO) + "\n" + "授权号：" + getField(msg, TransDTO.TAG_AUTH_CODE) + "\n");

            } else {

                if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_EXPIRY_DATE).trim()) && !"89".equals(trans.getTransType())) {
                    print.append("有效期：" + getField(msg, TransDTO.TAG_EXPIRY_DATE) + "\n");
                }

                print.append("交  易：" + getTradeName(msg) + "\n");
                print.append("批次号：" + getField(msg, TransDTO.TAG_BATCH_NO) + "\n");
                print.append("流水号：" + getField(msg, TransDTO.TAG_TRACE_NO) + "\n");
                print.append("检索号：" + getField(msg, TransDTO.TAG_REF_NO) + "\n");
                print.append("授权号：" + getField(msg, TransDTO.TAG_AUTH_CODE) + "\n");

            }

            // As in the single-copy slip, the date and time fields need at least eight and six
            // characters, or formatDate or formatTime throws before the slip is stored.
            print.append("时  间：" + formatDate(getField(msg, TransDTO.TAG_TRANS_DATE)) + " " + formatTime(getField(msg, TransDTO.TAG_TRANS_TIME)) + "\n");

            if (StringUtils.isNotEmpty(trans.getCashier())) {
                print.append("收银员：" + trans.getCashier() + "\n");
            }

            if (StringUtils.isNotEmpty(trans.getOrderId())) {
                print.append("小票号：" + trans.getOrderId() + "\n");
            }

            if (StringUtils.isNotEmpty(trans.getDeviceSerial())) {
                print.append("款台号：" + trans.getDeviceSerial() + "\n");
            }

            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {
                print.append("----------------------------------------------\n");
            }

            print.append("金  额：(RMB)" + StringUtils.formatAmount(new BigDecimal(StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_AMOUNT)) ? getField(msg, TransDTO.TAG_AMOUNT) : "0").divide(new BigDecimal("100")).toString(), 2) + "\n");

            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ORDER_NO))) {
                List<String> list = parseDetails(msg);
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        print.append(list.get(i) + "\n");
                    }
                }
            }

            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ECASH_BALANCE))) {
                print.append("电子现金可用余额:" + getField(msg, TransDTO.TAG_ECASH_BALANCE) + "\n");
            }

            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ICC_DATA))) {
                print.append("IC卡数据:" + getField(msg, TransDTO.TAG_ICC_DATA) + "\n");
            }

            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_REMARK))) {
                print.append("备注：" + getField(msg, TransDTO.TAG_REMARK));
            }

            if ("13".equals(trans.getTransType())) {
                if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {
                    print.append("                  *** 重 印 ***     \n");
                } else {
                    print.append("        *** 重 印 ***     \n");
                }
            }

            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {
                print.append("\n----------------------------------------------");
            }

            if (!"5".equals(trans.getPrintType()) && !"6".equals(trans.getPrintType())) {

                if (!"89".equals(trans.getTransType())) {
                    print.append("\n");
                    print.append("持卡人签名：\n");
                    print.append("\n");
                }

                print.append("\n本人确认以上交易，同意将其记入本卡账户。\n");

                print.append("\n\n\n\n\n\n\n\f\n");

                byte[] footer = ByteTransform.hexToBytes(trans.getCutPaperHex().getBytes(), (trans.getCutPaperHex().length() / 2));
                print.append(new String(footer) + "\n");

            } else {

                if (!"89".equals(trans.getTransType())) {
                    print.append("\n");
                    print.append("持卡人签名：\n");
                    print.append("\n");
                }

                print.append("==============================================\n");
                print.append("    本人确认以上交易，同意将其记入本卡账户。\n");
            }

            print.append("\n\n\f\n");
            // The merchant copy is stored before cardholderCopy is built, so result gets exactly two
            // entries in this branch.
            result.add(print.toString());

            // ===== second copy =====
            StringBuffer cardholderCopy = new StringBuffer();

            // The cardholder stub is built in its own buffer from the same message fields. Its
            // heading is indented differently from the merchant heading.
            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {
                cardholderCopy.append("                                   持卡人存根\n");
            } else {
                cardholderCopy.append("  中国工商银行\n");
                cardholderCopy.append("               持卡人存根\n");
            }

            cardholderCopy.append("商户名：" + (getField(msg, TransDTO.TAG_MERCHANT_NAME) == null ? trans.getMerchantName() : getField(msg, TransDTO.TAG_MERCHANT_NAME)) + "\n");

            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {
                cardholderCopy.append("商户号：" + getField(msg, TransDTO.TAG_MERCHANT_NO) + "  终端号：" + getField(msg, TransDTO.TAG_TERMINAL_NO) + "\n");
                cardholderCopy.append("==============================================\n");
            } else {
                cardholderCopy.append("商户号：" + getField(msg, TransDTO.TAG_MERCHANT_NO) + "\n");
                cardholderCopy.append("终端号：" + getField(msg, TransDTO.TAG_TERMINAL_NO) + "\n");
            }

            // The cardholder copy repeats the card-type shortening with its own variables
            // (cardtype2, tmp2, j2, l2). Nothing computed for the merchant stub is reused.
            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_TYPE).trim())) {

                String cardtype2 = getField(msg, TransDTO.TAG_CARD_TYPE).trim();
                byte[] tmp2, originData2;

                if (cardtype2.contains("908")) {
                    cardtype2 = cardtype2.split("908")[0];
                    originData2 = cardtype2.getBytes("GBK");

                    String len2 = originData2.length + "";

                    if (originData2.length > 1 && originData2[1] != 0) {
                        tmp2 = new byte[originData2.length - 2];
                        int j2 = 0, l2 = 0;

                        len2 = originData2.length + "";
                        int length2 = originData2.length - 3;

                        if ("89".equals(trans.getTransType())) {
                            for (int i = 0; i < length2; i++) {
                                if (i == (originData2.length - 1) - 3) {
                                    len2 = l2 + "";
                                    if ((originData2[i] & 0xff) > 128) {
                                        l2 += 1;
                                        l2 = l2 % 2;
                                        if (l2 == 0) {
                                            tmp2[j2++] = originData2[i];
                                        } else {
                                            tmp2[j2++] = ' ';
                                        }
                                    } else {
                                        tmp2[j2++] = originData2[i];
                                    }
                                } else {
                                    tmp2[j2++] = originData2[i];
                                    if ((originData2[i] & 0xff) > 128) {
                                        l2 += 1;
                                        l2 = l2 % 2;
                                        len2 = l2 + "";
                                    }
                                }
                            }
                        } else {
                            for (int i = 0; i < originData2.length - 2; i++) {
                                if (i == (originData2.length - 1) - 2) {
                                    len2 = l2 + "";
                                    if ((originData2[i] & 0xff) > 128) {
                                        l2 += 1;
                                        l2 = l2 % 2;
                                        if (l2 == 0) {
                                            tmp2[j2++] = originData2[i];
                                        } else {
                                            tmp2[j2++] = ' ';
                                        }
                                    } else {
                                        tmp2[j2++] = originData2[i];
                                    }
                                } else {
                                    tmp2[j2++] = originData2[i];
                                    if ((originData2[i] & 0xff) > 128) {
                                        l2 += 1;
                                        l2 = l2 % 2;
                                        len2 = l2 + "";
                                    }
                                }
                            }
                        }

                        cardtype2 = new String(tmp2, "GBK");
                    }
                }

                if ("89".equals(trans.getTransType())) {
                    cardholderCopy.append("交易渠道：" + cardtype2.trim() + "\n");
                } else {
                    cardholderCopy.append("卡类型：" + (cardtype2.trim().isEmpty() ? "" : cardtype2.substring(1, cardtype2.trim().length()).trim()) + "\n");
                }
            }

            // The wallet decision is made again from the message, with the same rule and inputs as
            // for the merchant copy.
            String reserved2 = getField(msg, TransDTO.TAG_RESERVED);
            String errorCode2 = getField(msg, TransDTO.TAG_CARD_TYPE).trim();

            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {

                if (("5".equals(reserved2)) || (" ".equals(reserved2) && errorCode2.equals("数字人民币"))) {
                    if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_SEQ))) {
                        cardholderCopy.append("钱包ID：" + cardNo + "\n" + "IC卡序号:" + getField(msg, TransDTO.TAG_CARD_SEQ) + "\n");
                    } else {
                        if (StringUtils.isNotEmpty(cardNo)) {
                            cardholderCopy.append("钱包ID：" + cardNo + "\n");
                        } else if (StringUtils.isNotEmpty(cardNo)) {
                            cardholderCopy.append("钱包ID：" + cardNo + "\n");
                        }
                    }
                } else {
                    if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_SEQ))) {
                        cardholderCopy.append("卡  号：" + cardNo + "\n" + "IC卡序号:" + getField(msg, TransDTO.TAG_CARD_SEQ) + "\n");
                    } else {
                        if (StringUtils.isNotEmpty(cardNo)) {
                            cardholderCopy.append("卡  号：" + cardNo + "\n");
                        } else if (StringUtils.isNotEmpty(cardNo)) {
                            cardholderCopy.append("卡  号：" + cardNo + "\n");
                        }
                    }
                }

            } else {

                if (("5".equals(reserved2)) || (" ".equals(reserved2) && errorCode2.equals("数字人民币"))) {
                    cardholderCopy.append("钱包ID：" + cardNo + "\n");
                    if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_SEQ))) {
                        cardholderCopy.append("IC卡序号:" + getField(msg, TransDTO.TAG_CARD_SEQ) + "\n");
                    }
                } else {
                    cardholderCopy.append("卡  号：" + cardNo + "\n");
                    if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_SEQ))) {
                        cardholderCopy.append("IC卡序号:" + getField(msg, TransDTO.TAG_CARD_SEQ) + "\n");
                    }
                }

            }

            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {

                if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_EXPIRY_DATE).trim()) && !"89".equals(trans.getTransType())) {
                    cardholderCopy.append("有效期：" + getField(msg, TransDTO.TAG_EXPIRY_DATE) + "\n" + "交  易：" + getTradeName(msg) + "\n");
                } else {
                    cardholderCopy.append("交  易：" + getTradeName(msg) + "\n");
                }

                cardholderCopy.append("批次号：" + getField(msg, TransDTO.TAG_BATCH_NO) + "\n" + "流水号：" + getField(msg, TransDTO.TAG_TRACE_NO) + "\n");
                cardholderCopy.append("检索号：" + getField(msg, TransDTO.TAG_REF_NO) + "\n" + "授权号：" + getField(msg, TransDTO.TAG_AUTH_CODE) + "\n");

            } else {

                if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_EXPIRY_DATE).trim()) && !"89".equals(trans.getTransType())) {
                    cardholderCopy.append("有效期：" + getField(msg, TransDTO.TAG_EXPIRY_DATE) + "\n");
                }

                cardholderCopy.append("交  易：" + getTradeName(msg) + "\n");
                cardholderCopy.append("批次号：" + getField(msg, TransDTO.TAG_BATCH_NO) + "\n");
                cardholderCopy.append("流水号：" + getField(msg, TransDTO.TAG_TRACE_NO) + "\n");
                cardholderCopy.append("检索号：" + getField(msg, TransDTO.TAG_REF_NO) + "\n");
                cardholderCopy.append("授权号：" + getField(msg, TransDTO.TAG_AUTH_CODE) + "\n");

            }

            cardholderCopy.append("时  间：" + formatDate(getField(msg, TransDTO.TAG_TRANS_DATE)) + " " + formatTime(getField(msg, TransDTO.TAG_TRANS_TIME)) + "\n");

            if (StringUtils.isNotEmpty(trans.getCashier())) {
                cardholderCopy.append("收银员：" + trans.getCashier() + "\n");
            }

            if (StringUtils.isNotEmpty(trans.getOrderId())) {
                cardholderCopy.append("小票号：" + trans.getOrderId() + "\n");
            }

            if (StringUtils.isNotEmpty(trans.getDeviceSerial())) {
                cardholderCopy.append("款台号：" + trans.getDeviceSerial() + "\n");
            }

            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {
                cardholderCopy.append("----------------------------------------------\n");
            }

            cardholderCopy.append("金  额：(RMB)" + StringUtils.formatAmount(new BigDecimal(StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_AMOUNT)) ? getField(msg, TransDTO.TAG_AMOUNT) : "0").divide(new BigDecimal("100")).toString(), 2) + "\n");

            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ORDER_NO))) {
                List<String> list2 = parseDetails(msg);
                if (list2.size() > 0) {
                    for (int i = 0; i < list2.size(); i++) {
                        cardholderCopy.append(list2.get(i) + "\n");
                    }
                }
            }

            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ECASH_BALANCE))) {
                cardholderCopy.append("电子现金可用余额:" + getField(msg, TransDTO.TAG_ECASH_BALANCE) + "\n");
            }

            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ICC_DATA))) {
                cardholderCopy.append("IC卡数据:" + getField(msg, TransDTO.TAG_ICC_DATA) + "\n");
            }

            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_REMARK))) {
                cardholderCopy.append("备注：" + getField(msg, TransDTO.TAG_REMARK));
            }

            if ("13".equals(trans.getTransType())) {
                if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {
                    cardholderCopy.append("                  *** 重 印 ***     \n");
                } else {
                    cardholderCopy.append("        *** 重 印 ***     \n");
                }
            }

            // The cardholder copy has no signature prompt in either layout. The "5"/"6" layout
            // opens its closing rule with a blank line, and other print types still get the feed
            // and the cut-paper footer.
            if ("5".equals(trans.getPrintType()) || "6".equals(trans.getPrintType())) {

                cardholderCopy.append("\n==============================================\n");
                cardholderCopy.append("    本人确认以上交易，同意将其记入本卡账户。\n");

            } else {

                cardholderCopy.append("\n");
                cardholderCopy.append("本人确认以上交易，同意将其记入本卡账户。\n");

                cardholderCopy.append("\n\n\n\n\n\n\n\f\n");

                // The footer bytes are decoded the same way as on the merchant copy: half the hex
                // length as the byte count, read with the default charset.
                byte[] footer2 = ByteTransform.hexToBytes(trans.getCutPaperHex().getBytes(), (trans.getCutPaperHex().length() / 2));
                cardholderCopy.append(new String(footer2) + "\n");

            }

            cardholderCopy.append("\n\n\f\n");
            // This becomes the second and last entry of the list for a two-copy print.
            result.add(cardholderCopy.toString());

            print.append(cardholderCopy);

        } else if (copies > 2) {

            // Here the card type is worked out once, before any slip is built, and the merchant,
            // cardholder and bank stubs all reuse it. It stays null when the trimmed TAG_CARD_TYPE
            // field is blank.
            String reserved2 = getField(msg, TransDTO.TAG_RESERVED);
            String cardtype = null;
            // Same shortening as in the other branches: the text before the first "908", with two
            // bytes dropped (three for type "89") and a trailing lone lead byte replaced by a
            // space.
            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_TYPE).trim())) {
                cardtype = getField(msg, TransDTO.TAG_CARD_TYPE).trim();
                byte[] originData, tmp;
                if (cardtype.contains("908")) {
                    cardtype = cardtype.split("908")[0];
                    originData = cardtype.getBytes("GBK");
                    String len = originData.length + "";
                    if (originData.length > 1 && originData[1] != 0) {
                        tmp = new byte[originData.length - 2];
                        int j = 0, l = 0;
                        len = originData.length + "";
                        int length = originData.length - 3;
                        if ("89".equals(trans.getTransType())) {
                            for (int i = 0; i < length; i++) {
                                if (i == (originData.length - 1) - 3) {
                                    len = l + "";
                                    if ((originData[i] & 0xff) > 128) {
                                        l += 1;
                                        l = l % 2;
                                        if (l == 0) {
                                            tmp[j++] = originData[i];
                                        } else {
                                            tmp[j++] = ' ';
                                        }
                                    } else {
                                        tmp[j++] = originData[i];
                                    }
                                } else {
                                    tmp[j++] = originData[i];
                                    if ((originData[i] & 0xff) > 128) {
                                        l += 1;
                                        l = l % 2;
                                        len = l + "";
                                    }
                                }
                            }
                        } else {
                            for (int i = 0; i < originData.length - 2; i++) {
                                if (i == (originData.length - 1) - 2) {
                                    len = l + "";
                                    if ((originData[i] & 0xff) > 128) {
                                        l += 1;
                                        l = l % 2;
                                        if (l == 0) {
                                            tmp[j++] = originData[i];
                                        } else {
                                            tmp[j++] = ' ';
                                        }
                                    } else {
                                        tmp[j++] = originData[i];
                                    }
                                } else {
                                    tmp[j++] = originData[i];
                                    if ((originData[i] & 0xff) > 128) {
                                        l += 1;
                                        l = l % 2;
                                        len = l + "";
                                    }
                                }
                            }
                        }
                        cardtype = new String(tmp, "GBK");
                    }
                }
            }

            // This branch uses a fixed heading and one line per header field whatever the print
            // type. The "5"/"6" header rules and merged lines are not used here.
            print.append("  中国工商银行\n");
            print.append("               商户存根\n");

            print.append("商户名：" + (getField(msg, TransDTO.TAG_MERCHANT_NAME) == null ? trans.getMerchantName() : getField(msg, TransDTO.TAG_MERCHANT_NAME)) + "\n");

            print.append("商户号：" + getField(msg, TransDTO.TAG_MERCHANT_NO) + "\n");
            print.append("终端号：" + getField(msg, TransDTO.TAG_TERMINAL_NO) + "\n");
            // Unlike the one- and two-copy branches, the digital-renminbi comparison here uses the
            // processed cardtype. This is the text before "908", shortened whenever the field held
            // "908". It is written with the literal first, so a null cardtype simply fails the
            // match.
            if ("5".equals(reserved2) || (" ".equals(reserved2) && "数字人民币".equals(cardtype))) {
                print.append("交易类型：" + cardtype + "\n");
                print.append("钱包ID：" + cardNo + "\n");
            } else {
                print.append("卡类型：" + cardtype + "\n");
                print.append("卡  号：" + cardNo + "\n");
            }
            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_SEQ))) {
                print.append("IC卡序号:" + getField(msg, TransDTO.TAG_CARD_SEQ));
            }
            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_EXPIRY_DATE).trim()) && !"89".equals(trans.getTransType())) {
                print.append("有效期：" + getField(msg, TransDTO.TAG_EXPIRY_DATE) + "\n");
            }

            print.append("交  易：" + getTradeName(msg) + "\n");
            print.append("批次号：" + getField(msg, TransDTO.TAG_BATCH_NO) + "\n");
            print.append("流水号：" + getField(msg, TransDTO.TAG_TRACE_NO) + "\n");
            print.append("检索号：" + getField(msg, TransDTO.TAG_REF_NO) + "\n");
            print.append("授权号：" + getField(msg, TransDTO.TAG_AUTH_CODE) + "\n");
            // The date and time are concatenated raw, without formatDate or formatTime, so short
            // values do not throw here. For example, "12345678" and "123456" print as
            // "12345678123456".
            print.append("时  间：" + getField(msg, TransDTO.TAG_TRANS_DATE) + getField(msg, TransDTO.TAG_TRANS_TIME) + "\n");

            // These three lines are printed unconditionally, unlike the other branches, which skip
            // empty values.
            print.append("收银员：" + trans.getCashier() + "\n");
            print.append("小票号：" + trans.getOrderId() + "\n");
            print.append("款台号：" + trans.getDeviceSerial() + "\n");
            print.append("金  额：(RMB)" + StringUtils.formatAmount(new BigDecimal(StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_AMOUNT)) ? getField(msg, TransDTO.TAG_AMOUNT) : "0").divide(new BigDecimal("100")).toString(), 2) + "\n");

            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ORDER_NO))) {
                List<String> list = parseDetails(msg);
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        print.append(list.get(i) + "\n");
                    }
                }
            }
            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ECASH_BALANCE))) {
                print.append("电子现金可用余额:" + getField(msg, TransDTO.TAG_ECASH_BALANCE));
            }
            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ICC_DATA))) {
                print.append("IC卡数据:" + getField(msg, TransDTO.TAG_ICC_DATA));
            }
            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_REMARK))) {
                print.append("备注：" + getField(msg, TransDTO.TAG_REMARK));
            }
            if ("13".equals(trans.getTransType())) {
                print.append("        *** 重 印 ***     \n");
            }
            // The merchant stub keeps the signature prompt unless the transaction type is "89".
            if (!"89".equals(trans.getTransType())) {
                print.append("\n");
                print.append("持卡人签名：\n");
                print.append("\n");
            }

            // The confirmation text is split over two lines in this layout, unlike the single-line
            // form in the other branches.
            print.append("\n本人确认以上交易，同意将其记入\n");
            print.append("本卡账户。\n");

            // The feed and cut-paper footer are left out only when the print type is "5". Every
            // other print type, including "6", gets them.
            if ("5".equals(trans.getPrintType()) && !"6".equals(trans.getPrintType())) {

            } else {
                print.append("\n\n\n\n\n\n\n\f\n");
                byte[] footer = ByteTransform.hexToBytes(trans.getCutPaperHex().getBytes(), (trans.getCutPaperHex().length() / 2));
                print.append(new String(footer) + "\n");
            }

            // The merchant stub is stored first, so it is entry 0 of the three-entry result.
            result.add(print.toString());

            // The cardholder stub uses the same fields as the merchant stub but has no signature
            // prompt.
            StringBuffer cardholderCopy = new StringBuffer();

            cardholderCopy.append("  中国工商银行\n");
            cardholderCopy.append("               持卡人存根\n");

            cardholderCopy.append("商户名：" + (getField(msg, TransDTO.TAG_MERCHANT_NAME) == null ? trans.getMerchantName() : getField(msg, TransDTO.TAG_MERCHANT_NAME)) + "\n");

            cardholderCopy.append("商户号：" + getField(msg, TransDTO.TAG_MERCHANT_NO) + "\n");
            cardholderCopy.append("终端号：" + getField(msg, TransDTO.TAG_TERMINAL_NO) + "\n");
            if ("5".equals(reserved2) || (" ".equals(reserved2) && "数字人民币".equals(cardtype))) {
                cardholderCopy.append("交易类型：" + cardtype + "\n");
                cardholderCopy.append("钱包ID：" + cardNo + "\n");
            } else {
                cardholderCopy.append("卡类型：" + cardtype + "\n");
                cardholderCopy.append("卡  号：" + cardNo + "\n");
            }
            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_SEQ))) {
                cardholderCopy.append("IC卡序号:" + getField(msg, TransDTO.TAG_CARD_SEQ));
            }
            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_EXPIRY_DATE).trim()) && !"89".equals(trans.getTransType())) {
                cardholderCopy.append("有效期：" + getField(msg, TransDTO.TAG_EXPIRY_DATE) + "\n");
            }

            cardholderCopy.append("交  易：" + getTradeName(msg) + "\n");
            cardholderCopy.append("批次号：" + getField(msg, TransDTO.TAG_BATCH_NO) + "\n");
            cardholderCopy.append("流水号：" + getField(msg, TransDTO.TAG_TRACE_NO) + "\n");
            cardholderCopy.append("检索号：" + getField(msg, TransDTO.TAG_REF_NO) + "\n");
            cardholderCopy.append("授权号：" + getField(msg, TransDTO.TAG_AUTH_CODE) + "\n");
            cardholderCopy.append("时  间：" + getField(msg, TransDTO.TAG_TRANS_DATE) + getField(msg, TransDTO.TAG_TRANS_TIME) + "\n");

            cardholderCopy.append("收银员：" + trans.getCashier() + "\n");
            cardholderCopy.append("小票号：" + trans.getOrderId() + "\n");
            cardholderCopy.append("款台号：" + trans.getDeviceSerial() + "\n");
            cardholderCopy.append("金  额：(RMB)" + StringUtils.formatAmount(new BigDecimal(StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_AMOUNT)) ? getField(msg, TransDTO.TAG_AMOUNT) : "0").divide(new BigDecimal("100")).toString(), 2) + "\n");

            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ORDER_NO))) {
                List<String> list = parseDetails(msg);
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        cardholderCopy.append(list.get(i) + "\n");
                    }
                }
            }
            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ECASH_BALANCE))) {
                cardholderCopy.append("电子现金可用余额:" + getField(msg, TransDTO.TAG_ECASH_BALANCE));
            }
            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ICC_DATA))) {
                cardholderCopy.append("IC卡数据:" + getField(msg, TransDTO.TAG_ICC_DATA));
            }
            if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_REMARK))) {
                cardholderCopy.append("备注：" + getField(msg, TransDTO.TAG_REMARK));
            }
            if ("13".equals(trans.getTransType())) {
                cardholderCopy.append("        *** 重 印 ***     \n");
            }

            cardholderCopy.append("\n");
            cardholderCopy.append("本人确认以上交易，同意将其记入\n");
            cardholderCopy.append("本卡账户。\n");

            if ("5".equals(trans.getPrintType()) && !"6".equals(trans.getPrintType())) {

            } else {
                cardholderCopy.append("\n\n\n\n\n\n\n\f\n");
                byte[] footer2 = ByteTransform.hexToBytes(trans.getCutPaperHex().getBytes(), (trans.getCutPaperHex().length() / 2));
                cardholderCopy.append(new String(footer2) + "\n");
            }

            result.add(cardholderCopy.toString());

            print.append(cardholderCopy);
            StringBuffer bankCopies = new StringBuffer();

            // Builds printCount minus 2 bank stubs into one buffer. For example, a count of 4 runs
            // copy=2 and copy=3, so one list entry holds two bank stubs, and the result has three
            // entries in total.
            for (int copy = 2; copy < trans.getPrintCount(); copy++) {
                if (copy > 2) {
                    // A break with a form feed goes before every bank stub except the first, so
                    // the stubs are separated without a leading break.
                    bankCopies.append("\n\n\f\n\n");
                }

                bankCopies.append("  中国工商银行\n");
                bankCopies.append("               银行存根\n");

                bankCopies.append("商户名：" + (getField(msg, TransDTO.TAG_MERCHANT_NAME) == null ? trans.getMerchantName() : getField(msg, TransDTO.TAG_MERCHANT_NAME)) + "\n");

                bankCopies.append("商户号：" + getField(msg, TransDTO.TAG_MERCHANT_NO) + "\n");
                bankCopies.append("终端号：" + getField(msg, TransDTO.TAG_TERMINAL_NO) + "\n");
                if ("5".equals(reserved2) || (" ".equals(reserved2) && "数字人民币".equals(cardtype))) {
                    bankCopies.append("交易类型：" + cardtype + "\n");
                    bankCopies.append("钱包ID：" + cardNo + "\n");
                } else {
                    bankCopies.append("卡类型：" + cardtype + "\n");
                    bankCopies.append("卡  号：" + cardNo + "\n");
                }
                if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_CARD_SEQ))) {
                    bankCopies.append("IC卡序号:" + getField(msg, TransDTO.TAG_CARD_SEQ));
                }
                if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_EXPIRY_DATE).trim()) && !"89".equals(trans.getTransType())) {
                    bankCopies.append("有效期：" + getField(msg, TransDTO.TAG_EXPIRY_DATE) + "\n");
                }

                bankCopies.append("交  易：" + getTradeName(msg) + "\n");
                bankCopies.append("批次号：" + getField(msg, TransDTO.TAG_BATCH_NO) + "\n");
                bankCopies.append("流水号：" + getField(msg, TransDTO.TAG_TRACE_NO) + "\n");
                bankCopies.append("检索号：" + getField(msg, TransDTO.TAG_REF_NO) + "\n");
                bankCopies.append("授权号：" + getField(msg, TransDTO.TAG_AUTH_CODE) + "\n");
                bankCopies.append("时  间：" + getField(msg, TransDTO.TAG_TRANS_DATE) + getField(msg, TransDTO.TAG_TRANS_TIME) + "\n");

                bankCopies.append("收银员：" + trans.getCashier() + "\n");
                bankCopies.append("小票号：" + trans.getOrderId() + "\n");
                bankCopies.append("款台号：" + trans.getDeviceSerial() + "\n");
                bankCopies.append("金  额：(RMB)" + StringUtils.formatAmount(new BigDecimal(StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_AMOUNT)) ? getField(msg, TransDTO.TAG_AMOUNT) : "0").divide(new BigDecimal("100")).toString(), 2) + "\n");

                if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ORDER_NO))) {
                    List<String> list = parseDetails(msg);
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            bankCopies.append(list.get(i) + "\n");
                        }
                    }
                }
                if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ECASH_BALANCE))) {
                    bankCopies.append("电子现金可用余额:" + getField(msg, TransDTO.TAG_ECASH_BALANCE));
                }
                if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_ICC_DATA))) {
                    bankCopies.append("IC卡数据:" + getField(msg, TransDTO.TAG_ICC_DATA));
                }
                if (StringUtils.isNotEmpty(getField(msg, TransDTO.TAG_REMARK))) {
                    bankCopies.append("备注：" + getField(msg, TransDTO.TAG_REMARK));
                }
                if ("13".equals(trans.getTransType())) {
                    bankCopies.append("        *** 重 印 ***     \n");
                }

                bankCopies.append("\n");
                bankCopies.append("本人确认以上交易，同意将其记入\n");
                bankCopies.append("本卡账户。\n");
            }

            // The feed and footer are added once, after the last bank stub, and are skipped only
            // for print type "5", as for the other two stubs.
            if ("5".equals(trans.getPrintType()) && !"6".equals(trans.getPrintType())) {

            } else {
                bankCopies.append("\n\n\n\n\n\n\n\f\n");
                byte[] footer3 = ByteTransform.hexToBytes(trans.getCutPaperHex().getBytes(), (trans.getCutPaperHex().length() / 2));
                bankCopies.append(new String(footer3) + "\n");
            }

            // All bank stubs together form the third list entry. The list for more than two copies
            // therefore always has exactly three strings.
            result.add(bankCopies.toString());
            print.append(bankCopies);
        }

        return result;
    }

    // ========================
    // Details Parser
    // ========================

    public final List parseDetails(byte[] msg) {
        // The search works on the hex text of the raw bytes rather than on decoded text, so each
        // byte is two hex digits and byte boundaries fall at even offsets.
        String data = ByteTransform.toHex(msg);
        String tmp = null;
        List values = new ArrayList<>();

        // Only the first occurrence of the eight-digit marker is used. Without it, tmp stays null
        // and an empty list is returned.
        if (data.indexOf("7c303539") != -1) {
            // Adding 8 skips the whole marker, so tmp starts at the first hex digit after it.
            tmp = data.substring(data.indexOf("7c303539") + 8);
            // The value stops at the next "7c" in the hex text, and such a "7c" must exist or
            // substring throws. This match can start at an odd offset, where it spans two bytes,
            // which is why the length check follows.
            tmp = tmp.substring(0, tmp.indexOf("7c"));

            // extend until the hex text has an even number of digits
            while ((tmp.length() % 2) == 1) {
                // An odd length means the match straddled a byte boundary, so tmp is extended to
                // the next "7c" that starts at least one digit later. For example, with "a7c3017c"
                // after the marker, tmp is first "a". The extension adds "7c301", making "a7c301",
                // three whole bytes. tmp is located by its first occurrence in data.
                String end = data.substring(data.indexOf(tmp) + tmp.length());
                tmp += end.substring(0,
                        data.substring(data.indexOf(tmp) + tmp.length() + 1).indexOf("7c") + 1);
            }
        }

        // Parsing is skipped both when the marker is missing (tmp null) and when the value is
        // empty. The caller then gets an empty list rather than an exception.
        if (StringUtils.isNotEmpty(tmp)) {
            // The even-length hex value is handed to ListParser.parseTlv, whose list becomes the
            // detail lines printed on the slips.
            values = ListParser.parseTlv(tmp);
        }

        return values;
    }

    // ========================
    // QR + Bank Summary
    // ========================

    public String buildTradeSummary(byte[] msg) throws org.json.JSONException {
        // A bar is appended so that field 990 is still closed when it is the last field in the
        // message. Without it, the substring search for the closing bar would fail.
        String data = ByteTransform.decode(msg) + "|";
        String tmp = "";
        String summary = "";

        // The JSON text starts after the four characters "|990" and runs to the next bar.
        if (data.indexOf("|990") != -1) {
            tmp = data.substring(data.indexOf("|990") + 4);
            tmp = tmp.substring(0, tmp.indexOf("|"));
        }

        // When field 990 is missing, tmp is still empty, and org.json rejects the empty text with
        // a JSONException, which this method declares.
        JSONObject jsonObject = new JSONObject(tmp);
        // optString returns an empty string when "org" is absent, so both card-transaction
        // sections below are skipped in that case.
        String org = jsonObject.optString("org");

        if (StringUtils.isNotEmpty(org)) {
            // The "org" value is parsed again as a JSON array. Its first element feeds the
            // domestic card section, and a second element, if present, feeds the foreign-card
            // section further down.
            JSONArray orgArray = new JSONArray(org);
            JSONObject orgObject = orgArray.getJSONObject(0);
            String orgTrans = orgObject.optString("trans");
            String orgTransAmt, orgTransCnt;
            String trans_name, trans_amt, trans_cnt;

            if (StringUtils.isNotEmpty(orgTrans)) {
                JSONArray orgTransArray = new JSONArray(orgTrans);
                summary += "" + "银行卡交易：\n";
                // Entries are printed in array order. get() throws JSONException when an entry
                // lacks trans_name, trans_amt or trans_cnt. Names other than PURCHASE, REFUND and
                // POS_VOID are skipped without output.
                for (int i = 0; i < orgTransArray.length(); i++) {
                    JSONObject orgTransObject = orgTransArray.getJSONObject(i);
                    trans_name = orgTransObject.get("trans_name").toString();
                    trans_amt = orgTransObject.get("trans_amt").toString();
                    trans_cnt = orgTransObject.get("trans_cnt").toString();

                    if (trans_name.equals("PURCHASE")) {
                        summary += "    消费";
                        summary += ":笔数:" + trans_cnt;
                        // Amounts arrive in minor units and are divided by 100, then printed as a
                        // double. For example, "12345" prints as 123.45, while "100" prints as 1.0
                        // because of the double formatting.
                        summary += " 金额:" + new BigDecimal(trans_amt).divide(new BigDecimal("100")).doubleValue() + "\n";
                    } else if (trans_name.equals("REFUND")) {
                        summary += "    退货";
                        summary += ":笔数:" + trans_cnt;
                        // Refunds and voids get a minus sign in front of the converted amount. The
                        // amount value itself is not negated.
                        summary += " 金额:-" + new BigDecimal(trans_amt).divide(new BigDecimal("100")).doubleValue() + "\n";
                    } else if (trans_name.equals("POS_VOID")) {
                        summary += "    撤销";
                        summary += ":笔数:" + trans_cnt;
                        summary += " 金额:-" + new BigDecimal(trans_amt).divide(new BigDecimal("100")).doubleValue() + "\n";
                    }
                }
            }
            // The totals line needs both org_cnt and org_amt to be non-empty. A missing total
            // therefore drops the whole line, not just one number.
            orgTransAmt = orgObject.optString("org_amt");
            orgTransCnt = orgObject.optString("org_cnt");

            if (StringUtils.isNotEmpty(orgTransCnt) && StringUtils.isNotEmpty(orgTransAmt)) {
                summary += "合计";
                summary += ":笔数:" + orgTransCnt;
                summary += " 金额:" + new BigDecimal(orgTransAmt).divide(new BigDecimal("100")).doubleValue() + "\n";
            }

        }

        // The foreign-card section parses "org" a second time and reads element 1 with the same
        // rules as element 0. Any further array elements are never read.
        if (StringUtils.isNotEmpty(org)) {
            JSONArray orgArray = new JSONArray(org);

            // A single-element array stops here, so only the domestic section is printed.
            if (orgArray.length() > 1) {
                String orgLength = orgArray.length() + "";

                JSONObject orgObject = orgArray.getJSONObject(1);

                String orgTrans = orgObject.optString("trans");
                String orgTransAmt;
                String orgTransCnt;
                String trans_name;
                String trans_amt;
                String trans_cnt;

                if (StringUtils.isNotEmpty(orgTrans)) {
                    JSONArray orgTransArray = new JSONArray(orgTrans);
                    summary += "银行卡外卡交易：\n";
                    for (int i = 0; i < orgTransArray.length(); i++) {
                        JSONObject orgTransObject = orgTransArray.getJSONObject(i);
                        trans_name = orgTransObject.get("trans_name").toString();
                        trans_amt = orgTransObject.get("trans_amt").toString();
                        trans_cnt = orgTransObject.get("trans_cnt").toString();

                        if (trans_name.equals("PURCHASE")) {
                            summary += "    消费";
                            summary += ":笔数:" + trans_cnt;
                            summary += " 金额:" + new BigDecimal(trans_amt).divide(new BigDecimal("100")).doubleValue() + "\n";
                        } else if (trans_name.equals("REFUND")) {
                            summary += "    退货";
                            summary += ":笔数:" + trans_cnt;
                            summary += " 金额:-" + new BigDecimal(trans_amt).divide(new BigDecimal("100")).doubleValue() + "\n";
                        } else if (trans_name.equals("POS_VOID")) {
                            summary += "    撤销";
                            summary += ":笔数:" + trans_cnt;
                            summary += " 金额:-" + new BigDecimal(trans_amt).divide(new BigDecimal("100")).doubleValue() + "\n";
                        }
                    }
                }

                orgTransAmt = orgObject.optString("org_amt");
                orgTransCnt = orgObject.optString("org_cnt");

                if (StringUtils.isNotEmpty(orgTransCnt) && StringUtils.isNotEmpty(orgTransAmt)) {
                    summary += "合计";
                    summary += ":笔数:" + orgTransCnt;
                    summary += " 金额:" + new BigDecimal(orgTransAmt).divide(new BigDecimal("100")).doubleValue() + "\n";
                }
            }
        }

        // The QR-code section is independent of "org", so a summary can hold card sections, a QR
        // section, both or neither.
        String qrcode = jsonObject.optString("qrcode");

        if (StringUtils.isNotEmpty(qrcode)) {
            JSONArray qrcodeArray = new JSONArray(qrcode);
            String qr_type;
            String qr_amt;
            String qr_cnt;
            String qr_refund_amt;
            String qr_refund_cnt;
            summary += "二维码交易：\n";
            String qrTotals = "";

            // Each QR entry must carry all five keys, or get() throws JSONException. Entries are
            // processed in array order.
            for (int i = 0; i < qrcodeArray.length(); i++) {
                JSONObject qrcodeObject = qrcodeArray.getJSONObject(i);

                qr_type = qrcodeObject.get("qr_type").toString();
                qr_amt = qrcodeObject.get("qr_amt").toString();

                qr_cnt = qrcodeObject.get("qr_cnt").toString();
                qr_refund_amt = qrcodeObject.get("qr_refund_amt").toString();
                qr_refund_cnt = qrcodeObject.get("qr_refund_cnt").toString();

                // Types "1" to "4" each print a sale line with their own label. Any other type
                // except "0" is skipped.
                if (qr_type.equals("1")) {
                    summary += "    融e联消费";
                    summary += ":笔数:" + qr_cnt;
                    summary += " 金额:" + new BigDecimal(qr_amt).divide(new BigDecimal("100")).doubleValue() + "\n";

                    // The refund line is printed unless the refund count is exactly the text "0".
                    // Its amount is converted like the sale amount and shown with a minus sign.
                    if (!(qr_refund_cnt.equals("0"))) {
                        summary += "    融e联退货";
                        summary += ":笔数:" + qr_refund_cnt;
                        summary += " 金额:-" + new BigDecimal(qr_refund_amt).divide(new BigDecimal("100")).doubleValue() + "\n";
                    }
                } else if (qr_type.equals("2")) {
                    summary += "    云闪付消费";
                    summary += ":笔数:" + qr_cnt;
                    summary += " 金额:" + new BigDecimal(qr_amt).divide(new BigDecimal("100")).doubleValue() + "\n";

                    if (!(qr_refund_cnt.equals("0"))) {
                        summary += "    云闪付退货";
                        summary += ":笔数:" + qr_refund_cnt;
                        summary += " 金额:-" + new BigDecimal(qr_refund_amt).divide(new BigDecimal("100")).doubleValue() + "\n";
                    }
                } else if (qr_type.equals("3")) {
                    summary += "    微信消费";
                    summary += ":笔数:" + qr_cnt;
                    summary += " 金额:" + new BigDecimal(qr_amt).divide(new BigDecimal("100")).doubleValue() + "\n";

                    if (!(qr_refund_cnt.equals("0"))) {
                        summary += "    微信退货";
                        summary += ":笔数:" + qr_refund_cnt;
                        summary += " 金额:-" + new BigDecimal(qr_refund_amt).divide(new BigDecimal("100")).doubleValue() + "\n";
                    }
                } else if (qr_type.equals("4")) {
                    summary += "    支付宝消费";
                    summary += ":笔数:" + qr_cnt;
                    summary += " 金额:" + new BigDecimal(qr_amt).divide(new BigDecimal("100")).doubleValue() + "\n";

                    if (!(qr_refund_cnt.equals("0"))) {
                        summary += "    支付宝退货";
                        summary += ":笔数:" + qr_refund_cnt;
                        summary += " 金额:-" + new BigDecimal(qr_refund_amt).divide(new BigDecimal("100")).doubleValue() + "\n";
                    }
                } else if (qr_type.equals("0")) {
                    qrTotals = "二维码合计消费";
                    qrTotals += ":笔数:" + qr_cnt;
                    qrTotals += " 金额:" + new BigDecimal(qr_amt).divide(new BigDecimal("100")).doubleValue() + "\n";

                    if (!(qr_refund_cnt.equals("0"))) {
                        qrTotals += "二维码合计退货";
                        qrTotals += ":笔数:" + qr_refund_cnt;
                        qrTotals += " 金额:-" + new BigDecimal(qr_refund_amt).divide(new BigDecimal("100")).doubleValue() + "\n";
                    }

                }
            }
            summary += qrTotals;
        }

        return summary;
    }

    // ========================
    // Trade Name
    // ========================

    public final String getTradeName(byte[] msg) {
        // Returns the empty string when field 907 is absent.
        String result = "";
        String data = ByteTransform.decode(msg);
        if (data.indexOf("|907") != -1) {
            String tmp = data.substring(data.indexOf("|907") + 4);
            // Field 907 is cut at the next bar, so it must be followed by one.
            tmp = tmp.substring(0, tmp.indexOf("|"));

            // When field 907 itself contains "908", the trade name is the text after its first
            // "908". This is the counterpart of the card-type handling in buildReceipts, which
            // keeps the text before it.
            if (tmp.indexOf("908") != -1) {
                result = tmp.substring(tmp.indexOf("908") + 3);
            } else {
                // Otherwise the name comes from a separate field tagged "908", taken after its
                // four-character prefix up to the next bar.
                result = data.substring(data.indexOf("|908") + 4);
                result = result.substring(0, result.indexOf("|"));
            }
        }
        return result;
    }

    // ========================
    // Settlement Slip
    // ========================

    public List<String> buildSettlementSlip(byte[] msg, TransDTO trans) throws UnsupportedEncodingException, org.json.JSONException {
        List<String> result = new ArrayList<>();
        StringBuffer print = new StringBuffer();

        // The bank heading, title and print date are added for every print type except "4".
        if (!"4".equals(trans.getPrintType())) {
            print.append("        中国工商银行\n");
            print.append("          结算单\n");
            // The print date comes from DateUtil.getDate at build time, not from the message.
            print.append("      打印日期：" + DateUtil.getDate() + "\n");
        }

        if (StringUtils.isNotEmpty(TransDTO.TAG_MERCHANT_NAME)) {
            // Header values are found with extractField, using "|" plus the tag in GBK bytes as
            // the marker, and are decoded back to text for printing.
            print.append("商户名称：" + ByteTransform.decode(extractField(msg, ByteTransform.toGbkBytes("|" + TransDTO.TAG_MERCHANT_NAME))) + "\n");
        }
        if (StringUtils.isNotEmpty(TransDTO.TAG_MERCHANT_NO)) {
            print.append("商户编号：" + ByteTransform.decode(extractField(msg, ByteTransform.toGbkBytes("|" + TransDTO.TAG_MERCHANT_NO))) + "\n");
        }
        if (StringUtils.isNotEmpty(TransDTO.TAG_TERMINAL_NO)) {
            print.append("终端号：" + ByteTransform.decode(extractField(msg, ByteTransform.toGbkBytes("|" + TransDTO.TAG_TERMINAL_NO))) + "\n");
        }

        // The settlement-date line joins the session key and session random from the TransDTO with
        // a dash. It is printed only when both are non-empty.
        if (StringUtils.isNotEmpty(trans.getSessionKey()) && StringUtils.isNotEmpty(trans.getSessionRandom())) {
            print.append("结算日期：" + trans.getSessionKey() + "-" + trans.getSessionRandom() + "\n");
        }

        print.append("交易信息:\n");

        // The summary is built only when extract finds something for the TAG_SETTLE_TOTALS marker.
        byte[] endField = extractField(msg, ByteTransform.toGbkBytes("|" + TransDTO.TAG_SETTLE_TOTALS));

        // buildTradeSummary is called only when extract finds something for the settle-totals
        // marker. The summary itself is read from field 990 regardless of which tag that marker
        // holds.
        if (endField != null && endField.length > 0) {
            String summary = buildTradeSummary(msg);
            // The slip is stored only when the summary has text. Without card or QR data the
            // header is discarded, and the returned list is empty.
            if (summary.length() > 0) {
                print.append("" + summary);
                result.add(print.toString());
            }
        }

        // Print type "4" gets a closing rule of equals signs.
        if ("4".equals(trans.getPrintType())) {
            print.append("==============================================\n");
        }

        // The returned list holds at most one entry, the settlement slip as it stood when the
        // summary was added.
        return result;
    }
}
