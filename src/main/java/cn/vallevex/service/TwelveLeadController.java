/*
 * Fetches twelve-lead descriptions from the configured remote URL and returns each response body
 * unchanged as a string. It does this through the GET /TwelveLead and /TwelveLead/{id} endpoints
 * when run as a Spring controller, or through direct calls from CascadedServer, which builds it
 * with the two-argument constructor.
 */
package cn.vallevex.service;

import cn.vallevex.config.ZollConfig;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 获取12导联ID和描述
 */
@RestController
@RequestMapping("/TwelveLead")
public class TwelveLeadController {

    private static final Logger log = LoggerFactory.getLogger(TwelveLeadController.class);
    
    @Autowired
    private ZollConfig zollConfig;

    @Autowired
    private RestTemplate restTemplate;

    /**
     * Used when Spring creates the bean; both fields are then filled by field injection.
     */
    public TwelveLeadController() {
	}
    
    public TwelveLeadController(ZollConfig config, RestTemplate restTemplate) {
    	this.zollConfig = config;
    	this.restTemplate = restTemplate;
	}
    
    /**
     * 所有12导联描述
     */
    @GetMapping
    public String list() {
        return get(zollConfig.getTwelveLeadUrl(), new HashMap<>());
    }

    /**
     * @param id 12导联ID
     */
    @GetMapping("/{id}")
    public String findById(@PathVariable String id) {
        // The id is appended with no separator, so the configured URL must already end with
        // whatever delimiter the remote service expects.
        return get(zollConfig.getTwelveLeadUrl()+id, new HashMap<>());
    }

    private String get(String url, HashMap<String, Object> paramMap){
        return restTemplate.getForObject(url, String.class, paramMap);
    }
}
