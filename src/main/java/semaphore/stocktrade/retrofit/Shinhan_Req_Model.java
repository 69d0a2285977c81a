/*
 * Plain holder types for a request: dataHeader carries device and app details, and dataBody
 * carries the account number, product code and password.
 */
package semaphore.stocktrade.retrofit;

public class Shinhan_Req_Model {

    /**
     * Its package-private fields are set only through the full constructor, and the no-argument
     * constructor leaves every field null.
     */
    public static class dataHeader {

        String subChannel;
        String deviceModel;
        String deviceOs;
        String carrier;
        String connectionType;
        String appName;
        String appVersion;
        String udId;
        String scrNo;

        // 생성자
        public dataHeader(){}

        public dataHeader(String subChannel,String deviceModel, String deviceOs, String carrier
                          , String connectionType, String appName, String appVersion, String udId, String scrNo) {
            this.subChannel = subChannel;
            this.deviceModel = deviceModel;
            this.deviceOs = deviceOs;
            this.carrier = carrier;
            this.connectionType = connectionType;
            this.appName = appName;
            this.appVersion = appVersion;
            this.udId = udId;
            this.scrNo = scrNo;
        }
   }

        public static class dataBody {

        String acct_no;
        String acct_gds_code;
        String acct_pwd;

        // 생성자
        public dataBody(){}

            /**
             * Each argument is stored directly without any check, so null or empty values pass
             * through unchanged.
             */
            public dataBody(String acct_no, String acct_gds_code, String acct_pwd) {
                this.acct_no = acct_no;
                this.acct_gds_code = acct_gds_code;
                this.acct_pwd = acct_pwd;
        }
   }
}
