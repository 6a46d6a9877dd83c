/*
 * Pulls a device case document, either from a local file or over HTTP, and streams through its
 * JSON. Trend readings, patient details, treatment snapshots and the device serial number go into
 * a new DeviceDataContext bound to the configured listener. startPullDataTask is the scheduled
 * entry point: it calls pullData, which computes a cutoff time with getLatestCaseRecordTime, finds
 * the current case with getLatestCaseID in HTTP mode, then passes a reader to parseJsonStream.
 * Parsing walks the records in document order and stops at the first TrendRpt whose device time
 * reaches the cutoff. Date parsing uses one thread-local SimpleDateFormat per thread.
 */
package cn.vallevex.service;

import cn.vallevex.config.ZollConfig;
import cn.vallevex.domain.DeviceDataContext;
import cn.vallevex.domain.DeviceEventListener;
import cn.vallevex.domain.TreatmentInfo;
import cn.vallevex.domain.TrendData;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 拉取数据任务
 */
public class PullDataService {

    private static final Logger log = LoggerFactory.getLogger(PullDataService.class);

    /**
     * Client shared with CascadedServer; this class closes responses and streams but never the
     * client itself.
     */
    private CloseableHttpClient client;

    private ZollConfig zollConfig;

    /**
     * Attached to every DeviceDataContext created in parseJsonStream; it is null when
     * CascadedServer is built with its no-argument constructor.
     */
    private DeviceEventListener deviceEventListener;

    public PullDataService(CloseableHttpClient client, ZollConfig zollConfig, DeviceEventListener deviceEventListener) {
        this.client = client;
        this.zollConfig = zollConfig;
        this.deviceEventListener = deviceEventListener;
    }

    /**
     * 日期时间格式化线程非安全的静态变量(采用ThreadLocal使线程安全)
     */
    private static final ThreadLocal<DateFormat> timeFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            // No time zone is set, so device timestamps are read and formatted in the JVM default
            // zone; parse(String) also ignores any text after the seconds field, such as
            // fractional seconds or an offset.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        }
    };

    /**
     * 开始从设备中获取数据
     */
    public void startPullDataTask() {
        // Every exception from pullData is logged here, including a ParseException thrown before
        // pullData's own try block, so a scheduled run never fails; the elapsed time is logged in
        // either case.
        log.info(" Thread：{},任务开始 : {}", Thread.currentThread(), new Date());
        long start = System.currentTimeMillis();
        try {
            pullData();
        } catch (Exception e) {
            log.error("{}", e.getMessage(), e);
        }
        log.info("Thread:  {},任务结束，共耗时:{} ms", Thread.currentThread(), System.currentTimeMillis() - start);
    }

    /**
     * 获取当前时间向下取整到30秒的时刻（去掉毫秒）
     *
     * @return 用来对比的时间
     * @throws ParseException
     */
    public Date getLatestCaseRecordTime() throws ParseException {
        // Example: at 10:15:47.812 the seconds become 30 and the format/parse round trip drops the
        // milliseconds, giving 10:15:30; at 10:15:12 the result is 10:15:00. When the seconds are
        // exactly 0 or 30, neither branch runs and only the milliseconds are removed.
        Date time = new Date();
        int seconds = time.getSeconds();
        if (seconds > 0 && seconds < 30) {
            time.setSeconds(0);
        }
        if (seconds > 30 && seconds < 60) {
            time.setSeconds(30);
        }
        // The pattern has no millisecond field, so formatting and then parsing truncates the
        // milliseconds.
        String format = timeFormat.get().format(time);
        return timeFormat.get().parse(format);
    }

    /**
     * 请求数据
     *
     * @throws IOException
     */
    public void pullData() throws IOException, ParseException {
        // The cutoff is computed once, before any I/O, so a slow download does not move it.
        Date latestCaseRecordTime = getLatestCaseRecordTime();
        InputStream inputStream = null;
        BufferedReader in = null;
        CloseableHttpResponse response = null;
        try {
            long stepStart = System.currentTimeMillis();
            // File mode reads the configured path with the platform default charset and skips the
            // case lookup entirely.
            if (zollConfig.isEnableFile()) {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(zollConfig.getFilePath())));
                parseJsonStream(latestCaseRecordTime, in);
                log.info("parse 耗时：{}", (System.currentTimeMillis() - stepStart));
            } else {
                // In HTTP mode, a first request finds the current case ID and a second request to
                // the case URL plus that ID fetches the full document; a null or empty ID skips
                // the second request.
                String latestCaseID = getLatestCaseID();
                if (!StringUtils.isEmpty(latestCaseID)) {
                    stepStart = System.currentTimeMillis();
                    HttpGet httpGet = new HttpGet(zollConfig.getCaseUrl() + latestCaseID);
                    response = client.execute(httpGet);
                    log.info("httpGet 耗时：{}", (System.currentTimeMillis() - stepStart));
                    inputStream = response.getEntity().getContent();
                    in = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));
                    stepStart = System.currentTimeMillis();
                    parseJsonStream(latestCaseRecordTime, in);
                    log.info("parse耗时：{}", (System.currentTimeMillis() - stepStart));
                    //关闭流
                    httpGet.abort();
                } else {
                    log.warn("latestCaseID is empty!!!");
                }
            }
        } catch (Exception e) {
            // Any failure while reading or parsing is logged and swallowed, so a malformed
            // document ends this run quietly and the next scheduled run starts over.
            log.error("{}", e.getMessage(), e);
        } finally {
            // The response, reader and raw stream are each closed if they were opened; the reader
            // and stream closes each catch their own IOException, so one failing does not skip the
            // other.
            if (response != null) {
                response.close();
            }
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {
                    log.error("{}", e.getMessage(), e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e) {
                    log.error("{}", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 获取状态为current的病例ID
     *
     * @return 最新CaseID
     * @throws IOException
     */
    public String getLatestCaseID() throws IOException {
        // Expects a top-level object whose member values are objects holding a CaseList array. The
        // first entry whose Status is exactly "current" wins and its CaseID is returned at once,
        // with the finally block still closing the response and streams.
        HttpGet httpGet = new HttpGet(zollConfig.getCaseUrl());

        InputStream inputStream = null;
        BufferedReader in = null;
        CloseableHttpResponse response = null;
        JSONReader jsonReader = null;
        try {
            response = client.execute(httpGet);
            inputStream = response.getEntity().getContent();
            in = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));
            jsonReader = new JSONReader(in);
            jsonReader.startObject();
            while (jsonReader.hasNext()) {
                // The member name is read and discarded; only its value is inspected.
                jsonReader.readObject(String.class);
                JSONObject caseList = jsonReader.readObject(JSONObject.class);
                JSONArray jsonArray = caseList.getJSONArray("CaseList");
                for (Object obj : jsonArray) {
                    JSONObject jsonObject = (JSONObject) obj;
                    // The comparison calls equals on the literal, so it is case sensitive and a
                    // null Status never matches.
                    if ("current".equals(jsonObject.getString("Status"))) {
                        String caseID = jsonObject.getString("CaseID");
                        return caseID;
                    }
                }
            }
        } catch (Exception e) {
            // Errors, including a missing CaseList that makes the loop throw, are logged and lead
            // to the null return below.
            log.error("{}", e.getMessage(), e);
        } finally {
            if (response != null) {
                response.close();
            }
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {
                    log.error("{}", e.getMessage(), e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e) {
                    log.error("{}", e.getMessage(), e);
                }
            }
        }
        // Null means either that no current case was found or that the request failed; pullData
        // treats both as empty and logs a warning.
        return null;
    }

    /**
     * 解析数据流
     *
     * @param latestCaseRecordTime 用来对比的最新采集的设备告警数据的时间
     * @param in                   数据流
     * @throws ParseException
     */
    public void parseJsonStream(Date latestCaseRecordTime, BufferedReader in) throws ParseException {
        // One context per parse: every record in this document updates the same object, and the
        // cutoff time and listener are set before any data arrives.
        DeviceDataContext deviceDataContext = new DeviceDataContext();
        deviceDataContext.setTime(latestCaseRecordTime);
        deviceDataContext.setEventListener(this.deviceEventListener);
        JSONReader jsonReader = new JSONReader(in);
        // Expected shape: a top-level object whose values are objects. Inside, a FullDisclosure
        // array holds single-key objects whose values are arrays of record objects, and each
        // record's keys name the record type.
        jsonReader.startObject();
        boolean finished = false;
        int trendCount = 0;
        int totalCount = 0;
        while (jsonReader.hasNext()) {
            // The outer member name is not checked, so any name is accepted.
            jsonReader.readString();
            jsonReader.startObject();
            while (jsonReader.hasNext()) {
                String fullDisclosureKey = jsonReader.readString();
                if ("FullDisclosure".equals(fullDisclosureKey)) {
                    jsonReader.startArray();
                    while (jsonReader.hasNext()) {
                        jsonReader.startObject();
                        jsonReader.readString();
                        jsonReader.startArray();
                        while (jsonReader.hasNext()) {
                            jsonReader.startObject();
                            while (jsonReader.hasNext()) {
                                // totalCount counts every record key seen and trendCount counts
                                // only TrendRpt keys; both are logged whether parsing stops early
                                // or reaches the end.
                                totalCount++;
                                String fullDisclosureRecordItem = jsonReader.readString();
                                if ("TrendRpt".equals(fullDisclosureRecordItem)) {
                                    trendCount++;
                                    // Records are handled in document order, so patient, treatment
                                    // and configuration records that come before the stopping
                                    // TrendRpt reach the context, and nothing after it is read.
                                    finished = parseTrendRpt(jsonReader, latestCaseRecordTime, deviceDataContext);
                                    if (finished) {
                                        log.info("latestCaseRecordTime:{},totalCount:{},trendCount:{}", latestCaseRecordTime, totalCount, trendCount);
                                        // Returning here leaves the rest of the stream unread; the
                                        // caller's finally block closes it.
                                        return;
                                    }
                                } else if ("PatientInfo".equals(fullDisclosureRecordItem)) {
                                    parsePatientInfo(jsonReader, deviceDataContext);
                                } else if ("TreatmentSnapshotEvt".equals(fullDisclosureRecordItem)) {
                                    parseTreatmentSnapshotEvt(jsonReader, deviceDataContext);
                                } else if ("DeviceConfiguration".equals(fullDisclosureRecordItem)) {
                                    parseDeviceConfiguration(jsonReader, deviceDataContext);
                                } else {
                                    // For any other record type the value is consumed with
                                    // readString, so the reader moves on to the next key.
                                    jsonReader.readString();
                                }
                            }
                            jsonReader.endObject();
                        }
                        jsonReader.endArray();
                        jsonReader.endObject();
                    }
                    jsonReader.endArray();
                } else if ("@SchemaVersion".equals(fullDisclosureKey)) {
                    // The schema version is read only to move past it; its value is not used.
                    jsonReader.readInteger();
                }
            }
            jsonReader.endObject();
        }
        log.info("latestCaseRecordTime:{},totalCount:{},trendCount:{}", latestCaseRecordTime, totalCount, trendCount);
    }

    /**
     * 解析趋势数据（HR、Fico2、SpO2、SpCO、SpMet、PVi、PI、Spoc、Sphb、Nbpm、Nbpd、Nbps、Etco2、Resp），
     * 并判断数据时间是否已到达对比时间。
     *
     * @param jsonReader           JSONReader
     * @param latestCaseRecordTime 用来对比的最新采集的设备告警数据的时间
     * @param deviceDataContext    设备数据
     * @return 是否终止
     * @throws ParseException
     */
    public boolean parseTrendRpt(JSONReader jsonReader, Date latestCaseRecordTime, DeviceDataContext deviceDataContext) throws ParseException {
        TrendData trendData = new TrendData();
        // The whole TrendRpt value is built as a JSONObject, so the nested getters below work on
        // the in-memory tree rather than on the stream.
        JSONObject trendRpt = jsonReader.readObject(JSONObject.class);
        String devDateTime = trendRpt.getJSONObject("StdHdr").getString("DevDateTime");
        // StdHdr.DevDateTime must match the thread-local pattern; a parse failure leaves
        // parseJsonStream as a ParseException and is caught in pullData.
        Date parseDevDateTime = timeFormat.get().parse(devDateTime);
        trendData.setTrendDataTime(parseDevDateTime);
        // Each helper below follows a fixed path under Trend; if a level is missing, getJSONObject
        // returns null, the next call throws, and the whole parse ends.
        JSONObject trend = trendRpt.getJSONObject("Trend");
        // HR
        parseHR(trendData, trend);
        // Fico2
        parseFico2(trendData, trend);
        // Spo2
        parseSpo2(trendData, trend);
        // Spco
        parseSpco(trendData, trend);
        // SpMet
        parseSpMet(trendData, trend);
        // Pvi
        parsePvi(trendData, trend);
        // Pi
        parsePi(trendData, trend);
        // Spoc
        parseSpoc(trendData, trend);
        // Sphb
        parseSphb(trendData, trend);
        // Nbpm
        parseNbpm(trendData, trend);
        // Nbpd
        parseNbpd(trendData, trend);
        // Nbps
        parseNbps(trendData, trend);
        // Etco2
        parseEtco2(trendData, trend);
        // Resp
        parseResp(trendData, trend);

        // The reading goes to the context before the cutoff check, so the record that causes the
        // stop is still recorded.
        deviceDataContext.setData(trendData);
        // Parsing stops once the record's time is at or after the cutoff. Example with cutoff
        // 10:15:30: a record at 10:15:29 gives compareTo 1 and parsing continues; records at
        // 10:15:30 or 10:15:31 give 0 or -1 and parsing stops.
        return latestCaseRecordTime.compareTo(parseDevDateTime) <= 0;
    }

    /**
     * PatientInfo （体重、体重单位、年龄、PatientId、性别）
     *
     * @param jsonReader        jsonReader
     * @param deviceDataContext 设备数据
     */
    public void parsePatientInfo(JSONReader jsonReader, DeviceDataContext deviceDataContext) {
        JSONObject patientInfo = jsonReader.readObject(JSONObject.class);
        // 体重
        Integer weight = patientInfo.getJSONObject("PatientData").getJSONObject("Weight").getInteger("#text");
        deviceDataContext.setWeight(weight);

        // 体重单位
        String weightUnit = patientInfo.getJSONObject("PatientData").getJSONObject("Weight").getString("@Units");
        deviceDataContext.setWeightUnit(weightUnit);

        // 年龄
        Integer age = patientInfo.getJSONObject("PatientData").getInteger("Age");
        deviceDataContext.setAge(age);

        // PatientId
        String patientId = patientInfo.getJSONObject("PatientData").getString("PatientId");
        deviceDataContext.setPatientId(patientId);

        // 性别
        Integer gender = patientInfo.getJSONObject("PatientData").getInteger("Gender");
        deviceDataContext.setGender(gender);
    }

    /**
     * TreatmentSnapshotEvt:TreatmentLbl
     *
     * @param jsonReader        jsonReader
     * @param deviceDataContext deviceDataContext
     */
    public void parseTreatmentSnapshotEvt(JSONReader jsonReader, DeviceDataContext deviceDataContext) throws ParseException {
        JSONObject treatmentSnapshotEvt = jsonReader.readObject(JSONObject.class);
        String devDateTime = treatmentSnapshotEvt.getJSONObject("StdHdr").getString("DevDateTime");
        Date treatmentTime = timeFormat.get().parse(devDateTime);
        // TreatmentLbl sits directly on the event object next to StdHdr, unlike trend values,
        // which are nested under Val.
        String treatmentLbl = treatmentSnapshotEvt.getString("TreatmentLbl");
        deviceDataContext.setData(new TreatmentInfo(treatmentTime, treatmentLbl));
    }

    /**
     * 设置设备序列号
     *
     * @param jsonReader        jsonReader
     * @param deviceDataContext deviceDataContext
     */
    public void parseDeviceConfiguration(JSONReader jsonReader, DeviceDataContext deviceDataContext) {
        JSONObject deviceConfiguration = jsonReader.readObject(JSONObject.class);
        // Only the serial number is taken from the configuration record; its other members are
        // dropped along with the object.
        String deviceSerialNumber = deviceConfiguration.getString("DeviceSerialNumber");
        deviceDataContext.setDeviceSerialNumber(deviceSerialNumber);
    }

    /**
     * 心率
     *
     * @param trendData
     * @param trend
     */
    public void parseHR(TrendData trendData, JSONObject trend) {
        // Heart rate is read at Trend.Hr.TrendData.Val.#text; the oximetry readings further down
        // nest one level deeper under Spo2.
        Integer hr = trend.getJSONObject("Hr").getJSONObject("TrendData").getJSONObject("Val").getInteger("#text");
        trendData.setHr(hr);
    }

    /**
     * Fico2：
     *
     * @param trendData
     * @param trend
     */
    public void parseFico2(TrendData trendData, JSONObject trend) {
        Integer fico2 = trend.getJSONObject("Fico2").getJSONObject("TrendData").getJSONObject("Val").getInteger("#text");
        trendData.setFico2(fico2);
    }

    /**
     * Spo2
     *
     * @param trendData
     * @param trend
     */
    public void parseSpo2(TrendData trendData, JSONObject trend) {
        Integer spo2 = trend.getJSONObject("Spo2").getJSONObject("TrendData").getJSONObject("Val").getInteger("#text");
        trendData.setSpo2(spo2);
    }

    /**
     * Spco
     *
     * @param trendData
     * @param trend
     */
    private void parseSpco(TrendData trendData, JSONObject trend) {
        // SpCo is read from inside the Spo2 object, not from a top-level SpCo key.
        Integer spco = trend.getJSONObject("Spo2").getJSONObject("SpCo").getJSONObject("TrendData").getJSONObject("Val").getInteger("#text");
        trendData.setSpco(spco);
    }

    /**
     * SpMet
     *
     * @param trendData
     * @param trend
     */
    private void parseSpMet(TrendData trendData, JSONObject trend) {
        // SpMet, PI, SpOC and SpHb are read as Doubles, while the other vitals are Integers.
        Double spMet = trend.getJSONObject("Spo2").getJSONObject("SpMet").getJSONObject("TrendData").getJSONObject("Val").getDouble("#text");
        trendData.setSpmet(spMet);
    }

    /**
     * Pvi
     *
     * @param trendData
     * @param trend
     */
    private void parsePvi(TrendData trendData, JSONObject trend) {
        Integer pvi = trend.getJSONObject("Spo2").getJSONObject("PVI").getJSONObject("TrendData").getJSONObject("Val").getInteger("#text");
        trendData.setPvi(pvi);
    }

    /**
     * Pi
     *
     * @param trendData
     * @param trend
     */
    private void parsePi(TrendData trendData, JSONObject trend) {
        Double pi = trend.getJSONObject("Spo2").getJSONObject("PI").getJSONObject("TrendData").getJSONObject("Val").getDouble("#text");
        trendData.setPi(pi);
    }

    /**
     * Spoc
     *
     * @param trendData
     * @param trend
     */
    private void parseSpoc(TrendData trendData, JSONObject trend) {
        Double spOC = trend.getJSONObject("Spo2").getJSONObject("SpOC").getJSONObject("TrendData").getJSONObject("Val").getDouble("#text");
        trendData.setSpoc(spOC);
    }

    /**
     * Sphb
     *
     * @param trendData
     * @param trend
     */
    private void parseSphb(TrendData trendData, JSONObject trend) {
        Double spHb = trend.getJSONObject("Spo2").getJSONObject("SpHb").getJSONObject("TrendData").getJSONObject("Val").getDouble("#text");
        trendData.setSphb(spHb);
    }

    /**
     * Nbpm
     *
     * @param trendData
     * @param trend
     */
    private void parseNbpm(TrendData trendData, JSONObject trend) {
        // The three non-invasive pressure values share the Nibp parent and differ only in the Map,
        // Sys or Dia child.
        Integer nbpm = trend.getJSONObject("Nibp").getJSONObject("Map").getJSONObject("TrendData").getJSONObject("Val").getInteger("#text");
        trendData.setNbpm(nbpm);
    }

    /**
     * Nbps
     *
     * @param trendData
     * @param trend
     */
    private void parseNbps(TrendData trendData, JSONObject trend) {
        Integer nbps = trend.getJSONObject("Nibp").getJSONObject("Sys").getJSONObject("TrendData").getJSONObject("Val").getInteger("#text");
        trendData.setNbps(nbps);
    }

    /**
     * Nbpd
     *
     * @param trendData
     * @param trend
     */
    private void parseNbpd(TrendData trendData, JSONObject trend) {
        Integer nbpd = trend.getJSONObject("Nibp").getJSONObject("Dia").getJSONObject("TrendData").getJSONObject("Val").getInteger("#text");
        trendData.setNbpd(nbpd);
    }

    /**
     * Abpm
     *
     * @param trendData
     * @param trend
     */
    private void parseAbpm(TrendData trendData, JSONObject trend) {
        // Reads from the Ibp parent, with the same Map, Sys and Dia layout as the Nibp readers.
        Integer abpm = trend.getJSONObject("Ibp").getJSONObject("Map").getJSONObject("TrendData").getJSONObject("Val").getInteger("#text");
        trendData.setAbpm(abpm);
    }

    /**
     * Abpd
     *
     * @param trendData
     * @param trend
     */
    private void parseAbpd(TrendData trendData, JSONObject trend) {
        Integer abpd = trend.getJSONObject("Ibp").getJSONObject("Dia").getJSONObject("TrendData").getJSONObject("Val").getInteger("#text");
        trendData.setAbpd(abpd);
    }

    /**
     * Abps
     *
     * @param trendData
     * @param trend
     */
    private void parseAbps(TrendData trendData, JSONObject trend) {
        Integer abps = trend.getJSONObject("Ibp").getJSONObject("Sys").getJSONObject("TrendData").getJSONObject("Val").getInteger("#text");
        trendData.setAbps(abps);
    }

    /**
     * Etco2
     *
     * @param trendData
     * @param trend
     */
    private void parseEtco2(TrendData trendData, JSONObject trend) {
        // Etco2 and Resp are top-level entries under Trend and use the same TrendData.Val.#text
        // path as heart rate.
        Integer etco2 = trend.getJSONObject("Etco2").getJSONObject("TrendData").getJSONObject("Val").getInteger("#text");
        trendData.setEtco2(etco2);
    }

    /**
     * Resp
     *
     * @param trendData
     * @param trend
     */
    private void parseResp(TrendData trendData, JSONObject trend) {
        Integer resp = trend.getJSONObject("Resp").getJSONObject("TrendData").getJSONObject("Val").getInteger("#text");
        trendData.setResp(resp);
    }
}
