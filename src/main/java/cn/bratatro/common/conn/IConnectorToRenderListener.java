/*
 * One callback that takes a result in the same Map<String, Object> shape that
 * CommonJSONParser.parse returns.
 */
package cn.bratatro.common.conn;

import java.util.Map;

/**
 * Receives the parsed result of a {@link CommonAsyncConnector} request on the UI thread; the
 * result is null when there was no usable response.
 */
public interface IConnectorToRenderListener {

    void toRender(Map<String, Object> result);
}
