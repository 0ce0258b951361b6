/*
 * Tests the async connector end to end: send runs one request and waits until the render callback
 * fires, then returns the map it got, or null. Online answers are checked against the store's
 * rows. With the network off and the backend stopped, only a request matching an earlier one's API
 * name and parameters is answered from the on-device databank, until deleteData empties it. A
 * second test opens the databank's SQLite file directly to check what it stores.
 */
package cn.bratatro.common.conn;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CommonAsyncConnectorTest extends AppTestBase {

    /**
     * Both fields are written by the callback; rendered is reset before each send so that an
     * earlier answer cannot end the wait.
     */
    private Map<String, Object> result;
    private boolean rendered;

    private Map<String, Object> send(CommonRequest request) {
        rendered = false;
        new CommonAsyncConnector(RuntimeEnvironment.getApplication(), new IConnectorToRenderListener() {
            @Override
            public void toRender(Map<String, Object> r) {
                result = r;
                rendered = true;
            }
        }).execute(request);
        // Blocks until toRender has run, whether with a result or with null.
        waitFor(() -> rendered);
        return result;
    }

    /**
     * The type parameter makes each category request a separate databank entry; only type 1 is
     * ever fetched online here.
     */
    private CommonRequest categories(int type) {
        CommonRequest request = new CommonRequest();
        request.setRequestApiName("/category/fetch");
        request.addRequestParam("offset", 0);
        request.addRequestParam("page_size", 100);
        request.addRequestParam("type", type);
        request.addRequestParam("status", 1);
        return request;
    }

    private CommonRequest search(String keyword, List<Object> categories) {
        CommonRequest request = new CommonRequest();
        request.setRequestApiName("/video/search");
        request.addRequestParam("keyword", keyword);
        request.addRequestParam("category_id", categories);
        request.addRequestParam("offset", 0);
        return request;
    }

    @Test
    public void requestReachesTheBackendAndOfflineOnlyTheSameRequestIsAnsweredFromTheDatabankUntilEmptied() {
        send(categories(1));
        assertEquals(0, (int) TypeUtil.getInteger(result.get("status"), -1));
        List<Map<String, Object>> online = TypeUtil.getList(TypeUtil.getMap(result.get("result")).get("categories"));
        // The online answer holds every store category with type 1.
        assertEquals(store.rows("category").stream().filter(c -> c.get("type").getAsInt() == 1).count(), online.size());
        // Category ids are mixed, one as text and one as a number, to check the offline lookup
        // below.
        Map<String, Object> found = send(search("近视 防控&眼", Arrays.<Object>asList("10", 11)));
        assertEquals(0, (int) TypeUtil.getInteger(found.get("status"), -1));

        // network(-1) plus the stopped backend leave only the databank to answer.
        network(-1);
        backend.stop();
        send(categories(1));
        assertEquals(online, TypeUtil.getList(TypeUtil.getMap(result.get("result")).get("categories")));
        // Type 2 was never fetched, so offline there is no answer.
        assertNull(send(categories(2)));
        // The same parameters, given as numbers or as text, are the same request.
        assertEquals(found, send(search("近视 防控&眼", Arrays.<Object>asList(10, "11"))));
        // A different category list or keyword is a different request and gets null offline.
        assertNull(send(search("近视 防控&眼", Arrays.<Object>asList(10, 12))));
        assertNull(send(search("近视", Arrays.<Object>asList(10, 11))));
        // Once the databank is emptied, even the request it answered before gets null.
        new ConnectorDatabank(RuntimeEnvironment.getApplication()).deleteData();
        assertNull(send(search("近视 防控&眼", Arrays.<Object>asList(10, 11))));
    }

    @Test
    public void aPasswordIsNotKeptInTheDatabankAndAnErrorStatusIsNoResult() {
        CommonRequest logon = new CommonRequest();
        logon.setRequestApiName("/user/logon");
        logon.addRequestParam("username", "明亮眼睛");
        logon.addRequestParam("password", "kangshi2024");
        assertEquals(0, (int) TypeUtil.getInteger(send(logon).get("status"), -1));
        SQLiteDatabase databank = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath(ConnectorDatabank.class.getName() + ".db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Data keys are searched with LIKE for the password text; none may contain it.
        Cursor keys = databank.rawQuery("SELECT data_key FROM databank WHERE data_key LIKE ?", new String[]{"%kangshi2024%"});
        assertEquals(0, keys.getCount());
        keys.close();
        databank.close();

        CommonRequest unknown = new CommonRequest();
        unknown.setRequestApiName("/nothing/fetch");
        // An API the backend does not know returns an error status, and the callback receives null
        // instead of a map.
        assertNull(send(unknown));
    }
}
