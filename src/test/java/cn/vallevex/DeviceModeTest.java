/*
 * Runs the application on a random port against a DeviceStub HTTPS server that serves
 * stubs/device, then checks device-mode pulls and the /TwelveLead endpoints. That server starts
 * while properties are being resolved, before any bean reads zoll.serverAddr, and all tests share
 * it until it is stopped after the last one. Pulls go through the context's CloseableHttpClient,
 * which accepts DeviceStub's self-signed key pair.
 */
package cn.vallevex;

import cn.vallevex.config.ZollConfig;
import cn.vallevex.service.CascadedServer;
import cn.vallevex.service.PullDataService;
import com.sun.net.httpserver.HttpsServer;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.HttpClientErrorException;
import stubs.DeviceStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 4, 6 and 7 against the device stand-in in stubs/, started in-process on a free port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DeviceModeTest {

    static HttpsServer device;

    @Autowired
    ZollConfig zollConfig;

    @Autowired
    CloseableHttpClient httpClient;

    @Autowired
    TestRestTemplate service;

    @DynamicPropertySource
    static void pointAtDevice(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets DeviceStub bind a free port, which the next lines read back from its
        // address.
        device = DeviceStub.start(0, Paths.get("stubs/device"));
        registry.add("zoll.enableFile", () -> "false");
        registry.add("zoll.serverAddr", () -> "localhost:" + device.getAddress().getPort());
    }

    @AfterAll
    static void stopDevice() {
        device.stop(0);
    }

    @Test
    void devicePullDeliversCurrentCase() throws Exception {
        List<String> events = new ArrayList<>();
        new PullDataService(httpClient, zollConfig, events::add).pullData();
        // Four events is the same count the file-mode test gets from case-0001.json.
        assertEquals(4, events.size());
        assertTrue(events.get(0).contains("\"deviceSerialNumber\":\"SN-00012345\""));
    }

    @Test
    void noCurrentCaseRequestsNothing(@TempDir Path empty) throws Exception {
        // An empty folder has no Case subfolder, so DeviceStub lists no cases and the pull must
        // deliver nothing.
        HttpsServer emptyDevice = DeviceStub.start(0, empty);
        try {
            ZollConfig config = new ZollConfig();
            config.setEnableFile(false);
            config.setZoolServerAddr("localhost:" + emptyDevice.getAddress().getPort());
            List<String> events = new ArrayList<>();
            new PullDataService(httpClient, config, events::add).pullData();
            assertTrue(events.isEmpty());
        } finally {
            emptyDevice.stop(0);
        }
    }

    @Test
    void twelveLeadEndpointsReturnDeviceBodies() throws Exception {
        String list = service.getForObject("/TwelveLead", String.class);
        // DeviceStub builds each list item from a record's file name and its first Description
        // field, so the endpoint must pass these through unchanged.
        assertTrue(list.contains("{\"ID\":\"tl-0001\",\"Description\":\"12-lead at 08:00:05, sinus rhythm\"}"), list);
        assertTrue(list.contains("\"ID\":\"tl-0002\""), list);
        // The single-record endpoint must return the file body exactly as DeviceStub sends it.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/device/TwelveLead/tl-0002.json"))),
                service.getForObject("/TwelveLead/tl-0002", String.class));
    }

    @Test
    void unknownTwelveLeadIdFails() {
        CascadedServer server = new CascadedServer(zollConfig, null);
        // DeviceStub answers 404 for an id with no file, which the lookup must surface as
        // HttpClientErrorException.NotFound.
        assertThrows(HttpClientErrorException.NotFound.class, () -> server.findTwelveLeadById("tl-9999"));
    }
}
