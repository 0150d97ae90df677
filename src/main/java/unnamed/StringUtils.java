/*
 * Static string helpers for local IP lookup, sorted query strings, amount formatting and zero,
 * blank and empty checks.
 */
package unnamed;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * 获取本机IP地址，并以字符串形式返回：其中IPv4地址是以字符串形式的点分十进制（如：192.168.0.121），
     * IPv6地址去除'%'后的区域后缀，并转换成大写
     *
     * @param useIPv4 true返回IPv4地址，false返回IPv6地址
     * @return IP地址
     */
    public static String getLocalIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // The first non-loopback address of the requested family wins, in the order interfaces
            // and addresses are enumerated; a string without ':' counts as IPv4.
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Android的getHostAddress在某些网络环境下会得到Ipv6地址，如：fe80::7dc8:e44:416d:a713%wlan0
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // For example "fe80::1%eth0" becomes "FE80::1".
                                return delim < 0 ? sAddr.toUpperCase()
                                        : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // exceptions are ignored
        // Reached when no address matches or when an exception was swallowed above.
        return "";
    }

    /**
     * Keys are sorted in natural String order and values are trimmed, with no URL encoding. A
     * blank value drops its pair but still leaves its '&', so {c=3, a=" ", b=2} gives "&b=2&c=3".
     * A null value throws NullPointerException at trim.
     */
    public static String buildQueryString(Map<String, String> mapData) {
        Set<String> keySet = mapData.keySet();
        String[] keys = keySet.toArray(new String[keySet.size()]);
        Arrays.sort(keys);
        StringBuilder queryString = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            if (mapData.get(keys[i]).trim().length() > 0) {
                queryString.append(keys[i]).append("=")
                        .append(mapData.get(keys[i]).trim());
            }
            if (i != keys.length - 1) {
                queryString.append("&");
            }
        }

        return queryString.toString();
    }


    /**
     * @param decimalDigits 小数位-即小数点后面有几位数字
     */
    public static String formatAmount(String amt, int decimalDigits) {
        if (amt == null || amt.length() < 1) {
            return "";
        }
        // A non-numeric string throws NumberFormatException here.
        double a = Double.parseDouble(amt);
        NumberFormat nf;
        // Zero digits drops the fraction but keeps grouping, so "1234567.6" gives "1,234,568". Two
        // digits builds "###,##0.00", which gives "1,234.50" for "1234.5" and "0.50" for "0.5".
        if (decimalDigits == 0) {
            nf = new DecimalFormat("###,###");
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("###,##0.");
            for (int j = 0; j < decimalDigits; j++) {
                sb.append("0");
            }
            nf = new DecimalFormat(sb.toString());
        }
        return nf.format(a);
    }

    /**
     * 是否全部为零
     */
    public static boolean isZeroString(String str){
        // Matches the whole string against any run of '0': "000" and the empty string give true,
        // "010" gives false, and null throws.
        Pattern pattern = Pattern.compile("[0]*");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }
    /**
     * 字符串不为空
     * @param s 字符串
     * @return 非空true, 空false
     */
    public static final boolean isNotBlank(String s) {
        // Whitespace-only strings count as blank, because trim removes characters up to the space.
        if (s != null && !"".equals(s.trim())) { return true; }
        return false;
    }

    public static boolean isNotEmpty(String s) {
        return !CommonUtils.isEmpty(s);
    }

    public static boolean isEmpty(String s) {
        return CommonUtils.isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return !isNotBlank(s);
    }

}
