/*
 * serialize writes the object with ObjectOutputStream, encodes the bytes as Base64 without line
 * breaks, and stores the string under a key built from the runtime class name. deserialize
 * reverses these steps for a requested class. Because the key uses the runtime class, a subclass
 * saved here is not found when its superclass is read.
 */
package com.mivaria.operate.support.persist;

import android.util.Base64;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;

/**
 * 以类名为键，把 {@link java.io.Serializable} 对象以 Java 序列化（Base64）存入 {@link SdkPreference}，
 * 每个类只保存最近的一个对象
 */
public class SdkSerialize {

    public static void serialize(Object object) {
        serialize(object, false);
    }

    /**
     * @param commitNow true 时同步写入磁盘后返回，false 时内存立即更新、磁盘异步写入
     */
    public static void serialize(Object object, boolean commitNow) {
        // Without an application Context nothing is written, and no error is logged.
        if (object == null || com.mivaria.operate.support.AlContext.appContext() == null) {
            return;
        }
        SdkPreference pref = SdkPreference.instance(SdkPreference.PREF_NAME);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.flush();
            String value = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            android.content.SharedPreferences.Editor editor =
                    pref.preferences.edit().putString(key(object.getClass()), value);
            if (commitNow) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception e) {
            AlLog.e(e, "serialize %s failed", object.getClass().getName());
        } finally {
            Misc.close(out);
        }
    }

    /** 读取保存的对象；没有保存或读取失败时返回该类新建的空对象（无参构造） */
    public static <T> T deserialize(Class<T> clazz) {
        // Without a Context, SdkPreference.get yields the empty default, which leads straight to a
        // new instance.
        String value = SdkPreference.get(key(clazz), "");
        if (value != null && value.length() > 0) {
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
                Object object = in.readObject();
                // A stored object of another class is ignored, and a new instance is returned
                // instead.
                if (clazz.isInstance(object)) {
                    return clazz.cast(object);
                }
            } catch (Exception e) {
                AlLog.e(e, "deserialize %s failed", clazz.getName());
            } finally {
                Misc.close(in);
            }
        }
        try {
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            // setAccessible allows a private no-arg constructor to be used; a class without one
            // returns null after logging.
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            AlLog.e(e, "create %s failed", clazz.getName());
            return null;
        }
    }

    private static String key(Class<?> clazz) {
        return "serialize_" + clazz.getName();
    }
}
