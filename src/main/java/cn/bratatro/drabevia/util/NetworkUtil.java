package cn.bratatro.drabevia.util;

/**
 * The app's name for {@link cn.bratatro.common.util.NetworkUtil}; the checks live there.
 */
public class NetworkUtil extends cn.bratatro.common.util.NetworkUtil {
}
