/*
 * Static builders for XML request bodies, all going through build. Each public method pairs a
 * fixed list of element names with its arguments in the same order. Names are written as given and
 * only values are escaped, so a null argument becomes an empty element.
 */
package com.lanmenix.utility;

/**
 * Builds the request bodies: {@code <Request><Name>value</Name>...</Request>}, values XML-escaped.
 */
public class RequestBuilder {

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        // & is replaced first; replacing it later would turn the & of &lt; into &amp;lt;. For
        // example, a<b&c becomes a&lt;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String build(String[] names, String... values) {
        StringBuilder builder = new StringBuilder("<Request>");
        // names drives the loop, so values needs at least as many entries: extra values are
        // ignored, and too few throw ArrayIndexOutOfBoundsException. Names {AccNum} with value 7
        // give <Request><AccNum>7</AccNum></Request>.
        for (int i = 0; i < names.length; i++) {
            builder.append('<').append(names[i]).append('>').append(escape(values[i]))
                    .append("</").append(names[i]).append('>');
        }
        return builder.append("</Request>").toString();
    }

    private static String accNum(String accNum) {
        // Used by every body that holds only the account number.
        return build(new String[]{"AccNum"}, accNum);
    }

    public static String logIn(String type, String user, String password, String deviceId) {
        // Element order follows the names array, so callers must pass the arguments in that order
        // too.
        return build(new String[]{"AccType", "UserNumber", "Password", "DeviceID"}, type, user, password, deviceId);
    }

    public static String queryAccInfo(String accNum) {
        // This and the following account-number builders produce identical bodies. The endpoint is
        // told apart by the type given to request, not by the body.
        return accNum(accNum);
    }

    public static String queryAccPhoto(String accNum) {
        return accNum(accNum);
    }

    public static String getCommonFunction(String accNum) {
        return accNum(accNum);
    }

    public static String buildGetRandomNum(String accNum) {
        return accNum(accNum);
    }

    public static String buildGetOrderNum(String accNum) {
        return accNum(accNum);
    }

    public static String buildGetCarInfo(String accNum) {
        return accNum(accNum);
    }

    public static String queryAccWallet(String accNum) {
        return accNum(accNum);
    }

    public static String queryOutWallet(String accNum) {
        return accNum(accNum);
    }

    public static String queryAccAuth(String accNum) {
        return accNum(accNum);
    }

    public static String getKailuInfo(String accNum) {
        return accNum(accNum);
    }

    public static String buildDelPhoneMac(String accNum) {
        return accNum(accNum);
    }

    public static String queryOptRecord(String accNum) {
        return accNum(accNum);
    }

    public static String queryDoorAuth(String accNum) {
        return accNum(accNum);
    }

    public static String addAccPhoto(String accNum, String photo) {
        // A Base64 photo passes through escape unchanged, because Base64 uses none of &, <, >,
        // quote or apostrophe.
        return build(new String[]{"AccNum", "Photo"}, accNum, photo);
    }

    public static String buildSetCommonFunction(String accNum, String codes) {
        // codes is a comma list of menu codes, the same form getMenuCodes returns.
        return build(new String[]{"AccNum", "CommonFunction"}, accNum, codes);
    }

    public static String queryVersion() {
        // With no names, the body is just <Request></Request>, and build receives an empty varargs
        // array.
        return build(new String[0]);
    }

    public static String buildQueryNotice(String pageIndex, String pageSize) {
        // Page values are strings and are sent as given, without any number check.
        return build(new String[]{"PageIndex", "PageSize"}, pageIndex, pageSize);
    }

    public static String buildOrderInfo(String orderNum) {
        return build(new String[]{"OrderNum"}, orderNum);
    }

    public static String getRechargeStatus(String orderNum) {
        return build(new String[]{"OrderNum"}, orderNum);
    }

    public static String queryInWallet(String accNum, String outAccNum, String outWalletNum) {
        return build(new String[]{"AccNum", "OutAccNum", "OutWalletNum"}, accNum, outAccNum, outWalletNum);
    }

    public static String buildWalletTransfer(String outAccNum, String outWalletNum, String inAccNum,
                                             String inWalletNum, String amount, String password) {
        // Six names in a fixed order. Swapping the out and in arguments at the call site would
        // reverse the transfer direction, since nothing here checks them.
        return build(new String[]{"OutAccNum", "OutWalletNum", "InAccNum", "InWalletNum", "Amount", "Password"},
                outAccNum, outWalletNum, inAccNum, inWalletNum, amount, password);
    }

    public static String bankTransfer(String accNum, String amount, String password) {
        return build(new String[]{"AccNum", "Amount", "Password"}, accNum, amount, password);
    }

    public static String rechargeKailu(String accNum, String amount, String password, String accId, String loginCode) {
        return build(new String[]{"AccNum", "Amount", "Password", "AccID", "LoginCode"},
                accNum, amount, password, accId, loginCode);
    }

    public static String reportLost(String accNum, String status, String password) {
        return build(new String[]{"AccNum", "Status", "Password"}, accNum, status, password);
    }

    public static String buildMonthBill(String accNum, String month) {
        return build(new String[]{"AccNum", "Month"}, accNum, month);
    }

    public static String buildQueryPhone(String user, String password) {
        return build(new String[]{"UserNumber", "Password"}, user, password);
    }

    public static String buildBindPhone(String user, String password, String deviceId) {
        return build(new String[]{"UserNumber", "Password", "DeviceID"}, user, password, deviceId);
    }

    public static String queryDealRec(String accNum, String type, String beginDate, String endDate,
                                      String walletAccNum, String walletNum) {
        // Dates and wallet fields are sent exactly as passed; DatePopupWindow produces dates as
        // yyyy-MM-dd.
        return build(new String[]{"AccNum", "Type", "BeginDate", "EndDate", "WalletAccNum", "WalletNum"},
                accNum, type, beginDate, endDate, walletAccNum, walletNum);
    }

    public static String modifyPwd(String accNum, String type, String oldPassword, String newPassword) {
        return build(new String[]{"AccNum", "Type", "OldPassword", "NewPassword"},
                accNum, type, oldPassword, newPassword);
    }
}
