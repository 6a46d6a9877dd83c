/*
 * Serializable record of one treatment: when it happened and which drug was given.
 */
package cn.vallevex.domain;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;
import java.util.Date;

@AllArgsConstructor
@NoArgsConstructor
@ToString
@Data
public class TreatmentInfo implements Serializable {

    /**
     * The ordinals put treatmentTime first and drugName second in fastjson output.
     */
    @JSONField(ordinal = 1)
    private Date treatmentTime;

    @JSONField(ordinal = 2)
    private String drugName;

}
