/*
 * Tests ConnectionManager.ClientPostV2 against the mock server. It checks that the JSON body is
 * posted with the signed-in skey as a query parameter and that the callback runs on the main
 * thread. It also checks how the parsed JsonMap answers for missing keys and nested values, and
 * that a reply which is not JSON, or an unreachable server, gives an empty map with a non-null
 * error. post() records the callback's thread, error and reply, and waits on the reply, which the
 * listener never passes as null.
 */
package com.ixvenor.wzb.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.ixvenor.wzb.AppTestBase;
import com.kongzue.baseokhttp.util.JsonMap;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.RecordedRequest;

public class ConnectionManagerTest extends AppTestBase {
    /**
     * Atomic references, because the callback writes them on the main thread while the test thread
     * reads them.
     */
    private final AtomicReference<JsonMap> reply = new AtomicReference<>();
    private final AtomicReference<Exception> error = new AtomicReference<>();
    private final AtomicReference<Thread> thread = new AtomicReference<>();

    private void post(String path) {
        new ConnectionManager().ClientPostV2("{\"limit\":20}", path, (response, e) -> {
            thread.set(Thread.currentThread());
            error.set(e);
            reply.set(response);
        });
        await(() -> reply.get() != null);
        // Compares the callback's thread to the main looper's thread, so a callback left on a
        // network thread fails here.
        assertSame(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void postsTheBodyWithTheSkeyAndParsesNestedLists() throws Exception {
        signIn("K1", "U1");
        replies.put("Zibo/getlist", "{\"n\":3,\"list\":[{\"title\":\"a\",\"sub\":{\"k\":\"v\"},\"tags\":[1,2]}]}");
        post("Zibo/getlist");
        RecordedRequest request = take("Zibo/getlist");
        assertEquals("POST", request.getMethod());
        assertEquals("K1", request.getRequestUrl().queryParameter("skey"));
        assertEquals("{\"limit\":20}", request.getBody().readUtf8());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));

        JsonMap map = reply.get();
        assertNull(error.get());
        assertEquals(3, map.getInt("n"));
        // Missing keys give defaults instead of null: "" for a string, 0 for an int and an empty
        // list.
        assertEquals("", map.getString("missing"));
        assertEquals(0, map.getInt("missing"));
        assertTrue(map.getList("missing").isEmpty());
        // Nested values keep their types after conversion: "sub" stays a JsonMap, and "tags"
        // prints back as the array text "[1,2]".
        List<HashMap<String, Object>> rows = new ConnectionManager().jsonToArrayList(map.getList("list"));
        assertEquals("a", rows.get(0).get("title"));
        assertEquals("v", ((JsonMap) rows.get(0).get("sub")).getString("k"));
        assertEquals("[1,2]", rows.get(0).get("tags").toString());
    }

    @Test
    public void aReplyThatIsNotJsonGivesAnEmptyMapAndTheError() {
        // The HTML body fails to parse, and ClientPostV2 still calls back with an empty map and
        // the error.
        replies.put("JJ/getlist", "<html>busy</html>");
        post("JJ/getlist");
        assertTrue(reply.get().isEmpty());
        assertNotNull(error.get());
    }

    @Test
    public void anUnreachableServerGivesAnEmptyMapAndTheError() throws Exception {
        // Shutting the server down makes the connection itself fail before any reply.
        server.shutdown();
        post("JJ/getlist");
        assertTrue(reply.get().isEmpty());
        assertNotNull(error.get());
    }
}
