/*
 * Checks UrlRouter's static registry: a registered key routes a fragment of the form key{...},
 * passing the text inside the outer braces with nested braces kept.
 */
package jp.pjbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import jp.pelleria.router.UrlRouter;

public class UrlRouterTest {
    @Test
    public void registeredKeyRoutesItsBracedValueAndOthersDoNot() {
        List<String> routed = new ArrayList<>();
        UrlRouter.register("GIFTcheck", routed::add);
        assertTrue(UrlRouter.route("https://game.example/box#GIFTcheck{12,{a}}"));
        assertEquals(List.of("12,{a}"), routed);
        // A bare key without braces, or an unregistered key, is not routed and the handler is not
        // called.
        assertFalse(UrlRouter.route("https://game.example/box#GIFTcheck"));
        assertFalse(UrlRouter.route("https://game.example/box#OTHERcheck{1}"));
        assertEquals(1, routed.size());
    }
}
