package cn.vallevex.config;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import java.security.GeneralSecurityException;

/**
 * HTTPS 客户端
 */
@Configuration
public class HttpClientConfig {

    /**
     * The device serves its API at a bare IP address with its own self-signed certificate, so
     * that certificate is trusted and the host name is not checked.
     */
    @Bean
    public CloseableHttpClient httpClient() {
        try {
            return HttpClients.custom()
                    .setSSLContext(SSLContexts.custom().loadTrustMaterial(new TrustSelfSignedStrategy()).build())
                    .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                    .build();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
