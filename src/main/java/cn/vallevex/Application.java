/*
 * Starts the Spring Boot application and builds a CascadedServer bean from the injected
 * ZollConfig. Spring calls its start once the bean is built and its shutdown when the context
 * closes, and each event the server reports is logged at info level.
 */
package cn.vallevex;

import cn.vallevex.config.ZollConfig;
import cn.vallevex.service.CascadedServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 启动：12导联接口和按 zoll.cron 定时拉取数据的 CascadedServer
 */
@SpringBootApplication
public class Application {

    private static final Logger log = LoggerFactory.getLogger(Application.class);

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    @Bean(initMethod = "start", destroyMethod = "shutdown")
    public CascadedServer cascadedServer(ZollConfig zollConfig) {
        return new CascadedServer(zollConfig, event -> log.info("device event: {}", event));
    }
}
