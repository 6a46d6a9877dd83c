/*
 * Holds one timestamped sample of vital-sign readings, with fastjson ordinals fixing the JSON key
 * order and Lombok generating the accessors. Each reading setter runs its value through verifyPass
 * first and silently drops anything rejected. A rejected value leaves the field as it was, so a
 * fresh instance keeps null for any reading that was never accepted.
 */
package cn.vallevex.domain;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Lombok skips setters that are written out below, so it generates a setter only for
 * trendDataTime, plus getters for every field, equals, hashCode and toString.
 */
@Data
public class TrendData implements Serializable {

    /**
     * The ordinals put the timestamp first and the readings after it, in declaration order from 2
     * to 19.
     */
    @JSONField(ordinal = 1)
    private Date trendDataTime;
    @JSONField(ordinal = 2)
    private Double temp;
    @JSONField(ordinal = 3)
    private Integer hr;
    @JSONField(ordinal = 4)
    private Integer fico2;
    @JSONField(ordinal = 5)
    private Integer spo2;
    @JSONField(ordinal = 6)
    private Integer spco;
    @JSONField(ordinal = 7)
    private Double spmet;
    @JSONField(ordinal = 8)
    private Integer pvi;
    @JSONField(ordinal = 9)
    private Double pi;
    @JSONField(ordinal = 10)
    private Double spoc;
    @JSONField(ordinal = 11)
    private Double sphb;
    @JSONField(ordinal = 12)
    private Integer nbps;
    @JSONField(ordinal = 13)
    private Integer nbpd;
    @JSONField(ordinal = 14)
    private Integer nbpm;
    @JSONField(ordinal = 15)
    private Integer abps;
    @JSONField(ordinal = 16)
    private Integer abpd;
    @JSONField(ordinal = 17)
    private Integer abpm;
    @JSONField(ordinal = 18)
    private Integer etco2;
    @JSONField(ordinal = 19)
    private Integer resp;

    /**
     * Every reading setter follows this early-return pattern. For example, setHr(80) followed by
     * setHr(500) leaves hr at 80, and passing null can never clear a field.
     */
    public void setSpco(Integer spco) {
        if (!verifyPass(spco)) return;
        this.spco = spco;
    }

    public void setSpmet(Double spmet) {
        if (!verifyPass(spmet)) return;
        this.spmet = spmet;
    }

    public void setPvi(Integer pvi) {
        if (!verifyPass(pvi)) return;
        this.pvi = pvi;
    }

    public void setPi(Double pi) {
        if (!verifyPass(pi)) return;
        this.pi = pi;
    }

    public void setSpo2(Integer spo2) {
        if (!verifyPass(spo2)) return;
        this.spo2 = spo2;
    }

    public void setSphb(Double sphb) {
        if (!verifyPass(sphb)) return;
        this.sphb = sphb;
    }

    public void setResp(Integer resp) {
        if (!verifyPass(resp)) return;
        this.resp = resp;
    }

    public void setEtco2(Integer etco2) {
        if (!verifyPass(etco2)) return;
        this.etco2 = etco2;
    }

    public void setNbps(Integer nbps) {
        if (!verifyPass(nbps)) return;
        this.nbps = nbps;
    }

    public void setNbpd(Integer nbpd) {
        if (!verifyPass(nbpd)) return;
        this.nbpd = nbpd;
    }

    public void setNbpm(Integer nbpm) {
        if (!verifyPass(nbpm)) return;
        this.nbpm = nbpm;
    }

    public void setHr(Integer hr) {
        if (!verifyPass(hr)) return;
        this.hr = hr;
    }

    public void setSpoc(Double spoc) {
        if (!verifyPass(spoc)) return;
        this.spoc = spoc;
    }

    public void setFico2(Integer fico2) {
        if (!verifyPass(fico2)) return;
        this.fico2 = fico2;
    }

    public void setTemp(Double temp) {
        if (!verifyPass(temp)) return;
        this.temp = temp;
    }

    // Accepts only Double/Integer values in [0, 500); anything else (including null) is ignored by the setters.
    private boolean verifyPass(Object data) {
        // The instanceof check makes the cast-then-unbox safe. NaN fails both comparisons, so it
        // is rejected.
        if (data instanceof Double) {
            double val = (double) data;
            // The upper bound is exclusive: 499.9 passes, while 500.0 and -0.1 fail.
            return val >= 0 && val < 500;
        } else if (data instanceof Integer) {
            int val = (int) data;
            return val >= 0 && val < 500;
        }
        // Boxed types other than Double and Integer, such as Long or Float, end up here and are
        // rejected.
        return false;
    }
}
