/*
 * Drives PullDataService directly, without Spring, in three ways: a file-mode pull of the case
 * file, a parse cut off part-way, and a parse with no listener. Each event is the fastjson text of
 * a DeviceDataContext. Its fields are read back with JSON.parseObject: patient fields at the top
 * level and the record under data.
 */
package cn.vallevex.service;

import cn.vallevex.config.HttpClientConfig;
import cn.vallevex.config.ZollConfig;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PullDataServiceTest {

    /**
     * Package-private so that CascadedServerTest can pull from the same case file.
     */
    static final String CASE_FILE = "stubs/device/Case/case-0001.json";

    @Test
    void fileModePullDeliversRecordsWithPatientData() throws Exception {
        ZollConfig config = new ZollConfig();
        config.setFilePath(CASE_FILE);
        List<String> events = new ArrayList<>();
        // Built by hand from HttpClientConfig, since no Spring context exists here.
        new PullDataService(new HttpClientConfig().httpClient(), config, events::add).pullData();

        // three trends and one treatment; the AlarmEvt between them is skipped
        assertEquals(4, events.size());
        JSONObject first = JSON.parseObject(events.get(0));
        assertEquals("SN-00012345", first.getString("deviceSerialNumber"));
        assertEquals("P-0001", first.getString("patientId"));
        assertEquals(72, first.getIntValue("weight"));
        assertEquals("kg", first.getString("weightUnit"));
        assertEquals(58, first.getIntValue("age"));
        assertEquals(1, first.getIntValue("gender"));
        assertEquals(88, first.getJSONObject("data").getIntValue("hr"));
        assertEquals(13.9, first.getJSONObject("data").getDoubleValue("sphb"));
        assertEquals("Epinephrine", JSON.parseObject(events.get(1)).getJSONObject("data").getString("drugName"));
        assertEquals(18, JSON.parseObject(events.get(2)).getJSONObject("data").getIntValue("resp"));
        // the last trend's heart rate of 500 is out of range
        assertNull(JSON.parseObject(events.get(3)).getJSONObject("data").get("hr"));
    }

    @Test
    void parsingEndsAtFirstTrendAtOrAfterCutoffAndDeliversIt() throws Exception {
        List<String> events = new ArrayList<>();
        try (BufferedReader in = Files.newBufferedReader(Paths.get(CASE_FILE))) {
            // A null client suffices because the reader is passed in directly. The cutoff is
            // parsed in the JVM's default time zone.
            new PullDataService(null, new ZollConfig(), events::add)
                    .parseJsonStream(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2026-01-05T08:00:30"), in);
        }
        // Per the test name, parsing stops at the first trend at or after 08:00:30 and still
        // delivers it. That gives three events where the full file gives four, and the third holds
        // spo2 95.
        assertEquals(3, events.size());
        assertEquals(95, JSON.parseObject(events.get(2)).getJSONObject("data").getIntValue("spo2"));
    }

    @Test
    void nullListenerIsAllowed() {
        assertDoesNotThrow(() -> {
            try (BufferedReader in = Files.newBufferedReader(Paths.get(CASE_FILE))) {
                // With a null listener, DeviceDataContext.setData stores each record but reports
                // nothing, so the parse must not throw.
                new PullDataService(null, new ZollConfig(), null).parseJsonStream(new Date(), in);
            }
        });
    }
}
