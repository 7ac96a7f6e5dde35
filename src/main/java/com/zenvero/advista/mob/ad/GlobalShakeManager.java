/*
 * Shares one set of motion-sensor listeners among many ad views. Views register themselves, and
 * the manager keeps weak references to them. Each accelerometer or gyroscope event is forwarded to
 * the views that are shake-active, shake-enabled and visible. The sensors are registered when
 * registerView finds no SensorManager held, and unregistered once the view list becomes empty,
 * after which the next registerView registers them again.
 */
package com.zenvero.advista.mob.ad;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zenvero.advista.mob.view.BaseAdView;
import com.zenvero.advista.util.ViewVisibilityChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 全局摇一摇管理器：合并多个同屏广告的传感器监听。
 * 角色：仅做传感器事件的汇聚与转发—— 将事件分发给可见且已启用摇一摇的广告视图。
 */
public class GlobalShakeManager implements SensorEventListener {

    /**
     * Made on first use by getInstance.
     */
    public static GlobalShakeManager instance;

    /**
     * Synchronized so concurrent first calls build a single instance. Only the first caller's
     * context is used, and contexts passed later are ignored.
     */
    public static synchronized GlobalShakeManager getInstance(Context context) {
        if (instance == null) {
            instance = new GlobalShakeManager(context);
        }
        return instance;
    }

    /**
     * Holds the application context rather than the caller's context, so the singleton is not tied
     * to one Activity.
     */
    public final Context appContext;
    /**
     * Weak references let views be collected without being unregistered. Cleared references are
     * pruned on each register, unregister and sensor event.
     */
    public final ArrayList<WeakReference<BaseAdView>> views = new ArrayList<>();
    public SensorManager sensorManager;

    public GlobalShakeManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /** 注册 BaseAdView（若已经注册在 list 中则不重复；尚未注册传感器时才真正注册 sensor） */
    public final void registerView(BaseAdView view) {
        // 清理失效的弱引用
        for (Iterator<WeakReference<BaseAdView>> it = views.iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        // 保证只记录同一个 view 一次
        boolean found = false;
        for (WeakReference<BaseAdView> ref : views) {
            BaseAdView v = ref.get();
            // Compared by identity, so registering the same view twice keeps one reference.
            if (v != null && v == view) {
                found = true;
                break;
            }
        }
        if (!found) {
            views.add(new WeakReference<>(view));
        }

        // 仅第一次时注册真实传感器
        if (sensorManager == null && !views.isEmpty()) {
            sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                Sensor accelerometer = sensorManager.getDefaultSensor(
                        Sensor.TYPE_ACCELEROMETER);
                Sensor gyroscope = sensorManager.getDefaultSensor(
                        Sensor.TYPE_GYROSCOPE);
                if (accelerometer != null) {
                    // Both sensors feed this same listener, so onSensorChanged receives both kinds
                    // of events and passes either to onShake.
                    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                }
                if (gyroscope != null) {
                    sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        }
    }

    /** 反注册 BaseAdView（空时自动注销 sensor） */
    public final void unregisterView(BaseAdView view) {
        for (Iterator<WeakReference<BaseAdView>> it = views.iterator(); it.hasNext(); ) {
            BaseAdView v = it.next().get();
            // Cleared references are removed along with the given view, so passing null only
            // prunes; onSensorChanged relies on that.
            if (v == null || v == view) {
                it.remove();
            }
        }
        if (views.isEmpty() && sensorManager != null) {
            sensorManager.unregisterListener(this);
            // Nulling the manager lets the next registerView register the sensors again.
            sensorManager = null;
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // 清理失效引用
        for (Iterator<WeakReference<BaseAdView>> it = views.iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        // With every view collected, unregisterView lets the sensors go.
        if (views.isEmpty()) {
            unregisterView(null);
        }

        // Iterating over a copy keeps the loop valid if onShake registers or unregisters views
        // during dispatch.
        ArrayList<WeakReference<BaseAdView>> snapshot = new ArrayList<>(views);
        for (WeakReference<BaseAdView> ref : snapshot) {
            BaseAdView v = ref.get();
            // All four checks must pass. A hidden or disabled view gets no events but stays
            // registered.
            if (v != null && v.isShakeActive() && v.shakeEnabled && ViewVisibilityChecker.isVisible(v)) {
                v.onShake(event);
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
