package unnamed;

import com.landicorp.android.eptapi.device.Printer;

/**
 * The messages of the print service's own error codes (1000-1006); any other code is a printer status, which
 * the printer describes.
 */
public class ErrorMessages {
    public static String getMessage(int code) {
        switch (code) {
            case 1000:
                return "打印服务异常";
            case 1001:
                return "参数错误";
            case 1002:
                return "打印机初始化失败";
            case 1003:
                return "打印启动失败";
            case 1004:
                return "未进入缓冲模式";
            case 1005:
                return "不支持此功能";
            case 1006:
                return "缓冲区已满";
            default:
                // Every other code, 0 included, is passed to Printer.s unchanged.
                return Printer.s(code);
        }
    }
}
