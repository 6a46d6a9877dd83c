/*
 * Callback contract for reacting to a device event identified by name.
 */
package cn.vallevex.domain;

import lombok.NonNull;

public interface DeviceEventListener {

    /**
     * 处理名为 name 的设备事件
     */
    void on(@NonNull String name);
}
