/*
 * Value object for the progress of an incoming BLE message: the index of the latest chunk and the
 * total, with a percentage and value equality so equal progress values compare as equal.
 */
package com.jalmetia.ble.invoker;

import java.util.Objects;

public class BlePacketsStatus {
    public Integer current;
    public Integer total;

    public BlePacketsStatus(Integer current, Integer total) {
        this.current = current;
        this.total = total;
    }

    /**
     * Integer percentage, e.g. current 3 and total 8 give 300/8 = 37; both must be non-null and
     * total non-zero.
     */
    public Integer getProgress() {
        return current * 100 / total;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || BlePacketsStatus.class != obj.getClass()) return false;
        BlePacketsStatus that = (BlePacketsStatus) obj;
        return Objects.equals(current, that.current) &&
                Objects.equals(total, that.total);
    }

    @Override
    public int hashCode() {
        return Objects.hash(current, total);
    }
}
