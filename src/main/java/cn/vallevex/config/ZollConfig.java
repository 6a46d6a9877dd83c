/*
 * Spring-injected settings for a remote server, whose endpoint URLs are derived from the
 * configured server address.
 */
package cn.vallevex.config;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Data
public class ZollConfig {

    /**
     * https://{ip}/Case/
     * https://{ip}/TwelveLead/
     */

    private static final String HTTPS_Prefix = "https://";
    private static final String CASE_PATH = "/Case/";
    private static final String TWELVELEAD_PATH = "/TwelveLead/";

    /**
     * Spring uses the default after the colon when the property is unset.
     */
    @Value("${zoll.enableFile:true}")
    private boolean enableFile = true;

    @Value("${zoll.serverAddr:192.168.43.18}")
    private String zoolServerAddr = "192.168.43.18";

    @Value("${zoll.filePath:/Users/user/zp2/project/zoll/src/main/resources/json/case.json}")
    private String filePath = "/Users/user/zp2/project/zoll/src/main/resources/json/case.json";

    /**
     * Spring cron with seconds first: it fires at seconds 2 and 32 of every minute.
     */
    @Value("${zoll.cron:2,32 * * * * ?}")
    private String cron = "2,32 * * * * ?";

    /**
     * zoll 服务器 Case 接口的 url
     */
    private String caseUrl;

    private String twelveLeadUrl;


    public String getCaseUrl() {
        return HTTPS_Prefix + getZoolServerAddr() + CASE_PATH;
    }


    public String getTwelveLeadUrl() {
        return HTTPS_Prefix + getZoolServerAddr() + TWELVELEAD_PATH;
    }



}
