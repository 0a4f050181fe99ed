/*
 * Single-method callback that delivers two string results together.
 */
package account;

/**
 * 配对回调接口，用于返回两个字符串结果。
 */
public interface StringPairCallback {
    void onPair(String key, String value);
}
