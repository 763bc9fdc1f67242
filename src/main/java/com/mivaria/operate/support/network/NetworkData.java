package com.mivaria.operate.support.network;

import com.mivaria.operate.support.data.DataListener;

/**
 * 可由 {@link NetworkDataProvider} 按键加载并缓存的网络数据
 */
public abstract class NetworkData {

    /** 加载数据，完成后回调 listener（code 为 0 表示成功） */
    public abstract void load(DataListener<Object> listener);
}
