package cn.bratatro.common.conn;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CommonAsyncConnectorTest extends AppTestBase {

    private Map<String, Object> result;
    private boolean rendered;

    private void send(CommonRequest request) {
        rendered = false;
        Context context = RuntimeEnvironment.getApplication();
        new CommonAsyncConnector(context, new IConnectorToRenderListener() {
            @Override
            public void toRender(Map<String, Object> r) {
                result = r;
                rendered = true;
            }
        }).execute(request);
        waitFor(() -> rendered);
    }

    private CommonRequest categories() {
        CommonRequest request = new CommonRequest();
        request.setRequestApiName("/category/fetch");
        request.addRequestParam("offset", 0);
        request.addRequestParam("page_size", 100);
        request.addRequestParam("type", 1);
        request.addRequestParam("status", 1);
        return request;
    }

    @Test
    public void requestReachesTheBackendAndIsAnsweredFromTheDatabankOffline() {
        send(categories());
        assertEquals(0, (int) TypeUtil.getInteger(result.get("status"), -1));
        List<Map<String, Object>> online = TypeUtil.getList(TypeUtil.getMap(result.get("result")).get("categories"));
        assertEquals(store.rows("category").stream().filter(c -> c.get("type").getAsInt() == 1).count(), online.size());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        backend.stop();
        send(categories());
        assertEquals(online, TypeUtil.getList(TypeUtil.getMap(result.get("result")).get("categories")));

        CommonRequest other = categories();
        other.addRequestParam("type", 2);
        send(other);
        assertNull(result);
    }
}
