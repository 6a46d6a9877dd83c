package cn.vallevex.config;

import lombok.Data;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 拉取数据任务调度线程池的配置
 */
@Data
public class ThreadPoolTaskExecutorConfig {

    private String threadNamePrefix = "pull-data-";

    private RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();

    /**
     * A trigger runs one pull at a time, so one thread is enough.
     */
    private int maxPoolSize = 1;

    private boolean waitForTasksToCompleteOnShutdown = false;

    private int awaitTerminationSeconds = 0;
}
