/*
 * Boolean flag whose test-and-set methods run under the object's monitor, so when two threads race
 * on trySetTrue from false, exactly one of them succeeds.
 */
package com.ralverio.companionutil;

/**
 * 同期付きで切り替えを行うbooleanフラグ。<br>
 */
public final class SyncBoolean {

    public boolean value;

    /**
     * Trueチェック<br>
     */
    public final boolean isTrue()
    {
        // A plain read without a lock; the same as returning value.
        return value == Boolean.valueOf(true).booleanValue();
    }

    /**
     * Falseチェック<br>
     */
    public final boolean isFalse()
    {
        return value == Boolean.valueOf(false).booleanValue();
    }

    public final boolean trySetTrue()
    {// 値がfalseだったらtrueにする。
        // Compares and sets in one locked step, and returns true only for the call that changed
        // the value.
        synchronized(this) {
            if (! value) {
                value = true;
                return true;
            }
        }
        return false;
    }

    public final boolean trySetFalse()
    {// 値がtrueだったらfalseにする。
        synchronized(this) {
            if (value) {
                value = false;
                return true;
            }
        }
        return false;
    }

    @Override
    public final String toString()
    {
        String val = (isTrue() ?
                "True" :
                "False"
                );
        return val;
    }
}
