/*
 * Runs a scheduled device data pull and offers twelve-lead lookups, giving one Apache HTTP client
 * to both a PullDataService and a TwelveLeadController at construction. start() builds a
 * thread-pool scheduler once and schedules PullDataService.startPullDataTask on the configured
 * cron. shutdown() cancels that schedule, stops the pool and closes the shared client, after which
 * neither the pull nor the twelve-lead calls can use it. The twelve-lead methods only delegate and
 * do not depend on start() having run.
 */
package cn.vallevex.service;

import cn.vallevex.config.HttpClientConfig;
import cn.vallevex.config.RestTemplateConfig;
import cn.vallevex.config.ThreadPoolTaskExecutorConfig;
import cn.vallevex.config.ZollConfig;
import cn.vallevex.domain.DeviceEventListener;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

/**
 * 业务逻辑
 */
public class CascadedServer {

    private static final Logger log = LoggerFactory.getLogger(CascadedServer.class);

    /**
     * Handle returned by the scheduler in startupEventBroker; shutdown() uses it to cancel further
     * runs, and it stays null until start() has run.
     */
    private ScheduledFuture<?> scheduledFuture;

    private ThreadPoolTaskScheduler taskScheduler;

    /**
     * One client shared by the pull service and the twelve-lead RestTemplate, so closing it in
     * shutdown() affects both.
     */
    private CloseableHttpClient httpClient;

    /**
     * Volatile so that start() on one thread sees the flag set by another; once true, start() does
     * not create a second scheduler.
     */
    private volatile boolean enable = false;

    private PullDataService pullDataService;

    private ZollConfig config;

    private TwelveLeadController twelveLeadController;

    public CascadedServer() {
        this(new ZollConfig(), null);
    }

    public CascadedServer(DeviceEventListener deviceEventListener) {
        this(new ZollConfig(), deviceEventListener);
    }

    public CascadedServer(ZollConfig config, DeviceEventListener deviceEventListener) {
        this.config = config;
        // The client must exist before the two collaborators are built, because both receive this
        // same instance.
        httpClient = new HttpClientConfig().httpClient();
        this.pullDataService = new PullDataService(httpClient, config, deviceEventListener);
        this.twelveLeadController = new TwelveLeadController(config, new RestTemplateConfig(httpClient).restTemplate());
    }

    /**
     * 启动
     */
    public void start() {
        if (!enable) {
            startupEventBroker();
            enable = true;
        }
    }

    /**
     * 停止
     */
    public void shutdown() {
        // This cancels the repeating task, interrupts a running pull, stops the scheduler's thread
        // and closes the HTTP client. The enable flag is not reset, so calling start() again
        // afterwards does not reschedule.
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }
        if (taskScheduler != null) {
            taskScheduler.shutdown();
        }
        try {
            httpClient.close();
        } catch (IOException e) {
            log.error("{}", e.getMessage(), e);
        }
    }

    /**
     * 所有12导联描述
     */
    public String twelveLeadList() {
        return twelveLeadController.list();
    }

    /**
     * @param id 12导联ID
     */
    public String findTwelveLeadById(String id) {
        return twelveLeadController.findById(id);
    }

    /**
     * 创建任务调度线程池，按配置的cron表达式定时执行拉取数据任务
     */
    private void startupEventBroker() {
        taskScheduler = new ThreadPoolTaskScheduler();
        initThreadPoolTaskScheduler(taskScheduler);
        // Each run wraps the pull in its own catch, so an exception is logged instead of reaching
        // the scheduler and later cron runs still happen.
        scheduledFuture = taskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    pullDataService.startPullDataTask();
                } catch (Exception e) {
                    log.error("{}", e.toString(), e);
                }
            }
        }, new Trigger() {
            @Override
            public Date nextExecutionTime(TriggerContext triggerContext) {
                // A new CronTrigger is built from config.getCron() each time the next run is
                // computed, so the expression is read again on every cycle instead of being fixed
                // at start.
                return new CronTrigger(config.getCron()).nextExecutionTime(triggerContext);
            }
        });
    }

    private void initThreadPoolTaskScheduler(ThreadPoolTaskScheduler taskScheduler) {
        ThreadPoolTaskExecutorConfig executorConfig = new ThreadPoolTaskExecutorConfig();
        taskScheduler.setThreadNamePrefix(executorConfig.getThreadNamePrefix());
        taskScheduler.setRejectedExecutionHandler(executorConfig.getRejectedExecutionHandler());
        // The pool size comes from the executor config's maximum pool size; the scheduler can be
        // used only after initialize() below.
        taskScheduler.setPoolSize(executorConfig.getMaxPoolSize());
        taskScheduler.setWaitForTasksToCompleteOnShutdown(executorConfig.isWaitForTasksToCompleteOnShutdown());
        taskScheduler.setAwaitTerminationSeconds(executorConfig.getAwaitTerminationSeconds());
        taskScheduler.initialize();
    }

}
