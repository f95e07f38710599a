/*
 * Starts the Spring Boot application with asynchronous method execution enabled, then logs a
 * startup message.
 */
package c.u.support.center;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Broker 服务入口。
 */
@SpringBootApplication
@EnableAsync
public class SupportCenterBrokerApplication {
    private static final Logger log = LoggerFactory.getLogger(SupportCenterBrokerApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(SupportCenterBrokerApplication.class, args);
        // Runs only after SpringApplication.run has returned, meaning the context has already
        // started.
        log.info("Broker 启动完成");
    }
}
