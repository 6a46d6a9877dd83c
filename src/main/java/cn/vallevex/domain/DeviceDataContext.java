package cn.vallevex.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.Date;

/**
 * One pull's patient data and serial number; every record set here is reported to the listener
 * together with them.
 */
@Data
public class DeviceDataContext {

    /**
     * The cutoff time of the pull.
     */
    @JSONField(ordinal = 1)
    private Date time;

    @JSONField(ordinal = 2)
    private Integer weight;

    @JSONField(ordinal = 3)
    private String weightUnit;

    @JSONField(ordinal = 4)
    private Integer age;

    @JSONField(ordinal = 5)
    private String patientId;

    @JSONField(ordinal = 6)
    private Integer gender;

    @JSONField(ordinal = 7)
    private String deviceSerialNumber;

    /**
     * The last record reported: a {@link TrendData} or a {@link TreatmentInfo}.
     */
    @JSONField(ordinal = 8)
    private Object data;

    @JSONField(serialize = false)
    private DeviceEventListener eventListener;

    /**
     * Hands the record, with what this context holds, to the listener as fastjson JSON. With a
     * null listener nothing is reported.
     */
    public void setData(Object data) {
        this.data = data;
        if (eventListener != null) {
            eventListener.on(JSON.toJSONString(this));
        }
    }
}
