/*
 * Checks TrendData's range checks. After 0 and then 499 are set, the out-of-range 500 and -1 and a
 * null leave hr at 499. Likewise, 500.0 and -0.1 leave pi at 499.9.
 */
package cn.vallevex.domain;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TrendDataTest {

    @Test
    void keepsValuesInRangeAndDropsTheRest() {
        TrendData trendData = new TrendData();
        trendData.setHr(0);
        trendData.setHr(499);
        trendData.setHr(500);
        trendData.setHr(-1);
        trendData.setHr(null);
        assertEquals(499, trendData.getHr());

        trendData.setPi(499.9);
        trendData.setPi(500.0);
        trendData.setPi(-0.1);
        assertEquals(499.9, trendData.getPi());
    }
}
